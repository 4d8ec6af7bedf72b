/*
 * Acts on an Rx result without reading it. Kind 0 copies the profile and level of
 * manager.videoEncoder into the session state and serves as the encoder chain's success hook; any
 * other kind posts a LongIntPair carrying -110008 and the current connectionId.
 */
package app.zenmeren;

import io.reactivex.rxjava3.functions.Consumer;
import app.model.LongIntPair;
import app.pc.SessionState;
import recorder.VideoEncoder;
import com.alvanor.lanberex.MainApplication;

public final class SessionResultConsumer implements Consumer {
	public final int kind;
	public final CarConnectionController manager;

	public SessionResultConsumer(CarConnectionController manager, int kind) {
		this.kind = kind;
		this.manager = manager;
	}

	@Override
	public final void accept(Object v) {
		switch (kind) {
			case 0: {
				CarConnectionController manager = this.manager;
				SessionState state = manager.sessionState;
				VideoEncoder encoder = manager.videoEncoder;
				state.videoProfile = encoder.profile;
				state.videoLevel = encoder.level;
				break;
			}
			default:
				MainApplication.eventBus.post(new LongIntPair(-110008, manager.connectionId));
				break;
		}
	}
}
