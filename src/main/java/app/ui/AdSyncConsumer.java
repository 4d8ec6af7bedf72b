/*
 * Terminal callbacks of the ad sync. Mode 0 receives the resulting LocalAdItem[] and any other
 * mode receives the error. Both log a message and set AdManager.loading back to false.
 */
package app.ui;

import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.backendapi.okcaros.model.LocalAdItem;

import app.util.AppUtils;

	public final class AdSyncConsumer implements Consumer
	{
		public final int mode;
		public final AdManager parent;

		public AdSyncConsumer(AdManager parent, int mode)
		{
			this.mode = mode;
			this.parent = parent;
		}

		@Override
		public final void accept(Object arg)
		{
			switch (mode)
			{
			case 0:
			{
				LocalAdItem[] items = (LocalAdItem[])arg;
				AppUtils.logDebug("AdManager", "ActionSyncOptimalAttribute BE done");
				// Both branches reset the flag, so it does not stay true after either outcome.
				parent.loading.set(false);
				break;
			}
			default:
			{
				Throwable error = (Throwable)arg;
				AppUtils.logDebug("AdManager", error.getMessage());
				parent.loading.set(false);
				break;
			}
			}
		}

	}
