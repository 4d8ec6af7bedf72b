package app.zenmeren;

import app.pc.SessionState;
import app.sender.AudioSender;
import app.jalbevia.SystemUtils;
import app.tasks.ConnectionLoop;
import app.util.AppUtils;
import com.alvanor.tool.encrypter.SR;
import java.nio.ByteBuffer;
import n3.k_2;

/**
 * onFrame passes encoder output to manager.audioSender; apply decides whether the encoder start
 * chain retries.
 */
public final class VideoFrameListener implements q3.e_2 {
	public final CarConnectionController manager;

	public VideoFrameListener(CarConnectionController manager) {
		this.manager = manager;
	}

	public final void onFrame(ByteBuffer byteBuffer) {
		// Frames that arrive before encoding is set, or before both codec config buffers exist,
		// are dropped.
		if (manager.encoding) {
			if (!!manager.audioSender.configured) {
				manager.audioSender.sendFrame(byteBuffer);
				return;
			}

			// the sender is configured once both codec config buffers are known
			if (manager.videoEncoder.csd0 != null && manager.videoEncoder.csd1 != null) {
				AudioSender sender = manager.audioSender;
				byte[] header = manager.videoEncoder.csd0;
				byte[] config = manager.videoEncoder.csd1;
				// configured is set under the sender lock together with the native setup.
				synchronized (sender) {
					SessionState state = sender.state;
					SR.g(header, config, state.widthPx, state.heightPx, state.bitDepth, state.channelCount, sender.nativeHandle);
					sender.configured = true;
				}

				// The frame that triggered the setup is still sent. The send thread is created
				// only once; later calls return early.
				manager.audioSender.sendFrame(byteBuffer);
				AudioSender sender2 = manager.audioSender;
				if (sender2.sendThread != null) {
					return;
				}

				sender2.sendThread = new Thread(new ConnectionLoop(7, sender2));
				sender2.sendThread.start();
			}
		}
	}

	// an error result makes the start chain retry while the accessory is missing
	@Override
	public final Object apply(Object v) {
		x3.a_2 wrapperTask;

		// When a stop is requested or the controller is not running, the result is FALSE with no
		// error, so nothing retries.
		if (!manager.stopRequested && manager.running.get()) {
			if (manager.pcRouter.accessoryFound.get()) {
				wrapperTask = k_2.c(Boolean.FALSE);
			} else if (manager.pcRouter.accessoryAttached) {
				wrapperTask = k_2.c(Boolean.FALSE);
			} else if (SystemUtils.readDeviceValue() == 2) {
				wrapperTask = k_2.b(new Throwable("accessory not found"));
			} else {
				AppUtils.logWarn("SM202109260630", "t u h retry");
				SystemUtils.setUsbMode(2, manager.service);
				wrapperTask = k_2.b(new Throwable("accessory not found"));
			}
		} else {
			wrapperTask = k_2.c(Boolean.FALSE);
		}

		return wrapperTask;
	}
}
