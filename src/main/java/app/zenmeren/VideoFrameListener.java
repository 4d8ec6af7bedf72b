/*
 * Bridges the video encoder to the sender and to the retry logic of the start chain, both through
 * state on the shared CarConnectionController. Frames reach the sender only while manager.encoding
 * is true. The first frame after both codec config buffers exist configures the sender under its
 * lock and starts its send thread; later frames go straight through.
 */
package app.zenmeren;

import io.reactivex.rxjava3.functions.Function;
import app.pc.SessionState;
import app.sender.AudioSender;
import app.jalbevia.SystemUtils;
import app.tasks.ConnectionLoop;
import app.util.AppUtils;
import com.alvanor.tool.encrypter.SR;
import java.nio.ByteBuffer;
import io.reactivex.rxjava3.core.Single;

/**
 * onFrame passes encoder output to manager.videoSender; apply decides whether the encoder start
 * chain retries.
 */
public final class VideoFrameListener implements Function {
	public final CarConnectionController manager;

	public VideoFrameListener(CarConnectionController manager) {
		this.manager = manager;
	}

	public final void onFrame(ByteBuffer byteBuffer) {
		if (manager.encoding) {
			// Frames that arrive before csd0 and csd1 are both set are dropped, not queued.
			if (!!manager.videoSender.configured) {
				manager.videoSender.sendFrame(byteBuffer);
				return;
			}

			// the sender is configured once both codec config buffers are known
			if (manager.videoEncoder.csd0 != null && manager.videoEncoder.csd1 != null) {
				AudioSender sender = manager.videoSender;
				byte[] header = manager.videoEncoder.csd0;
				byte[] config = manager.videoEncoder.csd1;
				synchronized (sender) {
					SessionState state = sender.state;
					SR.g(header, config, state.widthPx, state.heightPx, state.originWidthPixels, state.originHeightPixels, sender.nativeHandle);
					sender.configured = true;
				}

				manager.videoSender.sendFrame(byteBuffer);
				AudioSender videoSender = manager.videoSender;
				// The null check keeps a later call from starting a second send thread for the
				// same sender.
				if (videoSender.sendThread != null) {
					return;
				}

				videoSender.sendThread = new Thread(new ConnectionLoop(7, videoSender));
				videoSender.sendThread.start();
			}
		}
	}

	// an error result makes the start chain retry while the accessory is missing
	@Override
	public final Object apply(Object v) {
		Single result;

		// When stopping or no longer running, and whenever the accessory is found or attached, the
		// result is Boolean.FALSE. Only the two accessory-missing cases give an error, and only
		// the second of them also calls setUsbMode(2, service).
		if (!manager.stopRequested && manager.running.get()) {
			if (manager.usbLink.accessoryFound.get()) {
				result = Single.just(Boolean.FALSE);
			} else if (manager.usbLink.accessoryAttached) {
				result = Single.just(Boolean.FALSE);
			} else if (SystemUtils.readDeviceValue() == 2) {
				result = Single.error(new Throwable("accessory not found"));
			} else {
				AppUtils.logWarn("SM202109260630", "t u h retry");
				SystemUtils.setUsbMode(2, manager.service);
				result = Single.error(new Throwable("accessory not found"));
			}
		} else {
			result = Single.just(Boolean.FALSE);
		}

		return result;
	}
}
