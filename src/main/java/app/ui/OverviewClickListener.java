/*
 * Handles a click on the overview overlay. When the counter is positive, it posts a
 * BooleanHolderAlt set to true on the application event bus, queues removal of the chronometer on
 * the main thread, and shows a three-second closing tip to a logged-in user. Otherwise it only
 * queues the removal.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import app.model.BooleanHolderAlt;
import usbsession.UsbNdkTool;

import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.R;

	public final class OverviewClickListener implements View.OnClickListener
	{
		public final OverlayManager owner;
		/**
		 * The counter is read at click time, so changes made through the same array after
		 * construction count.
		 */
		public final int[] counter;
		/**
		 * The constructor always sets this to false, so only the counter decides the branch in
		 * onClick.
		 */
		public final boolean locked;

		public OverviewClickListener(OverlayManager owner, int[] counter)
		{
			this.owner = owner;
			this.counter = counter;
			locked = false;
		}

		@Override
		public final void onClick(View view)
		{
			final OverlayManager parent = owner;
			if(counter[0] > 0 && !locked)
			{
				parent.getClass();
				final EventBus eventBus=MainApplication.eventBus;
				final BooleanHolderAlt holder = new BooleanHolderAlt();
				holder.value = true;
				eventBus.post(holder);

				Looper mainThreadLooper = Looper.getMainLooper();
				Handler handler = new Handler(mainThreadLooper);
				handler.post(new OverlayRunnable(owner, 4));
				if(MainApplication.getUserInfo(parent.context).isLoginIn())
				{
					UsbNdkTool hint = new UsbNdkTool(parent.context, 1);
					hint.duration = 3000;
					hint.showToast(parent.context.getString(R.string.overview_close_tip));
				}
			} else
			{
				parent.getClass();
				Looper mainThreadLooper = Looper.getMainLooper();
				Handler handler = new Handler(mainThreadLooper);
				handler.post(new OverlayRunnable(owner, 4));
			}
		}

	}
