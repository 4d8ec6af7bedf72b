/*
 * Keeps the local socket clients of one special-audio stream session and shuts them down together.
 * addSession may run on any thread and appends under the instance lock; stop flips running once,
 * then under the same lock closes every client's streams and socket and empties the list, and last
 * releases the server socket if one was set. isActive combines this object's flag with the owning
 * session's flag. The fields are typed loosely and cast where they are used, and kind selects a
 * second role whose toString prints QR code fields.
 */
package app.qrcode;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import app.util.AppUtils;

import quarenia.SocketClient;
import quarenia.SpecialAudioStreamSession;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

/**
 * Holds local socket client sessions. Every access to the sessions list locks on this instance.
 */
final public class SocketSessionOrQrCode {

	/**
	 * running starts false, so stop() returns at once until something sets it true. The sample rate
	 * is kept in sampleRate.
	 */
	public SocketSessionOrQrCode(SpecialAudioStreamSession manager, int sampleRate) {
		this.kind = 1;
		this.running = new AtomicBoolean(false);
		this.owner = manager;
		this.sampleRate = sampleRate;
	}


	public final boolean isActive() {
		// Active only while both this object and its owning session are running.
		return ((AtomicBoolean) this.running).get() && ((SpecialAudioStreamSession) owner).running.get();
	}

	/**
	 * A session is added even when a stream could not be opened. Its running flag becomes true
	 * only when both streams were obtained.
	 */
	@SuppressWarnings("unchecked")
	public static void addSession(SocketSessionOrQrCode instance, LocalSocket socket) {
		// Every field is set explicitly so that a failed stream lookup below leaves it null.
		SocketClient session = new SocketClient();
		session.running = new AtomicBoolean(false);
		session.output = null;
		session.input = null;
		session.socket = socket;

		try {
			session.output = socket.getOutputStream();
		} catch (IOException e) {
		}

		try {
			session.input = socket.getInputStream();
			// Reads on this socket give up after 1000 ms instead of blocking. The timeout is never
			// set when getInputStream throws.
			socket.setSoTimeout(1000);
		} catch (IOException e) {
		}

		// Example: if getInputStream throws, input stays null and running stays false, but stop()
		// still closes the output and the socket this client holds.
		if (session.output != null && session.input != null) {
			session.running.set(true);
		}

		// Same lock as stop(), so a session cannot be added while the list is being emptied.
		synchronized (instance) {
			((List<SocketClient>) instance.sessions).add(session);
		}
	}

	/**
	 * Does work at most once per change of running from true to false; the client sweep and the
	 * server shutdown both run on the calling thread, and the server part is skipped when no
	 * server socket was set.
	 */
	@SuppressWarnings("unchecked")
	public final void stop() {

		// compareAndSet lets exactly one caller run the shutdown. Repeated or concurrent calls
		// return here.
		if (!((AtomicBoolean) this.running).compareAndSet(true, false)) {
			return;
		}

		synchronized (this) {
			Iterator<SocketClient> iterator = ((List<SocketClient>) this.sessions).iterator();
			while (iterator.hasNext()) {
				SocketClient next = iterator.next();
				// Each close has its own try, so one failure does not leave the remaining streams
				// or socket open.
				next.running.set(false);

				// 关闭Socket会话
				try {
					// The null checks cover clients whose stream lookup failed in addSession.
					if (next.output != null) {
						next.output.close();
					}
				} catch (IOException e) {
					AppUtils.logThrowableWithTag(e,"SocketTransferSession");
				}

				// 关闭Socket会话
				try {
					if (next.input != null) {
						next.input.close();
					}
				} catch (IOException e) {
					AppUtils.logThrowableWithTag(e,"SocketTransferSession");
				}

				// 关闭Socket会话
				try {
					if (next.socket != null) {
						next.socket.close();
					}
				} catch (IOException e) {
					AppUtils.logThrowableWithTag(e,"SocketTransferSession");
				}

				// Removing through the iterator avoids ConcurrentModificationException.
				iterator.remove();
			}
		}

		// 关闭Socket服务
		if (this.serverSocket != null) {
			// The throwaway connection releases a thread blocked in accept() before the server
			// socket is closed.
			try {
				// 创建一个客户端Socket连接到自己的地址
				LocalSocket socket = new LocalSocket();
				socket.connect(((LocalServerSocket) serverSocket).getLocalSocketAddress());
				socket.close();
			} catch (Exception e) {
				// A failed wake-up connect is only logged, and the server socket is still closed
				// below.
				AppUtils.logThrowableWithTag(e,"SocketTransferSession");
			}

			try {
				((LocalServerSocket) this.serverSocket).close();
			} catch (Exception e) {
				AppUtils.logThrowableWithTag(e,"SocketTransferSession");
			}

			// 解除绑定
			this.serverSocket = null;

			// Logged only when a server socket existed; the final stop line is logged in both
			// cases.
			AppUtils.logDebug("SocketTransferSession", "server stoped");
		}

		AppUtils.logDebug("SocketTransferSession", "stop");
	}

	// 重写
	@Override
	public final String toString() {
		// Case 0 reads the same fields as a QR code's mode, error correction level, version, mask
		// pattern and matrix, and prints them between << and >> markers.
		switch (kind) {
		case 0: {
			// 200 is only the builder's starting capacity; longer output makes it grow.
			StringBuilder result = new StringBuilder(200);
			result.append("<<\n mode: ");
			result.append((Mode) sessions);
			result.append("\n ecLevel: ");
			result.append((ErrorCorrectionLevel) serverSocket);
			result.append("\n version: ");
			result.append((Version) this.running);
			result.append("\n maskPattern: ");
			result.append(sampleRate);
			// A null matrix prints as "matrix: null" on one line; otherwise the matrix's own text
			// follows on a new line.
			if ((ByteMatrix) owner == null) {
				result.append("\n matrix: null\n");
			} else {
				result.append("\n matrix:\n");
				result.append((ByteMatrix) owner);
			}
			result.append(">>\n");
			return result.toString();
		}
		default: {
			return super.toString();
		}
		}
	}

	/**
	 * Set to 1 by the only constructor shown, so objects built here always take toString's default
	 * branch.
	 */
	public final int kind;

	/**
	 * The client list; it is declared Serializable but is always the ArrayList created here, and
	 * both uses in this class hold this instance's lock.
	 */
	public final Serializable sessions = new ArrayList<>();

	/**
	 * Assigned from outside this class; stop() closes it and sets it to null, so a later stop
	 * skips the server part.
	 */
	public Object serverSocket = null;

	/**
	 * Kept unchanged from the constructor; toString's QR branch prints it as the mask pattern.
	 */
	public final int sampleRate;

	/**
	 * An AtomicBoolean in this role, cast at each use; stop() does nothing unless it is true.
	 */
	public final Object running;

	/**
	 * The owning SpecialAudioStreamSession, whose own running flag isActive also requires.
	 */
	public final Object owner;

}
