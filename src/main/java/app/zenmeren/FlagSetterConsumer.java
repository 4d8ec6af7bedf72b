/*
 * Ignores the received value and writes a fixed flag: kind 0 sets it true and any other kind sets
 * it false, so a paired success handler and error handler record the outcome.
 */
package app.zenmeren;

import io.reactivex.rxjava3.functions.Consumer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FlagSetterConsumer implements Consumer {
	public final int kind;
	public final AtomicBoolean flag;

	public FlagSetterConsumer(AtomicBoolean flag, int kind) {
		this.kind = kind;
		this.flag = flag;
	}

	@Override
	public final void accept(Object v) {
		switch (kind) {
			case 0:
				flag.set(true);
				break;
			default:
				flag.set(false);
				break;
		}
	}
}
