/*
 * Turns a click into overlay teardown on the main thread. Mode 0 posts a BooleanHolderAlt set to
 * true on the application event bus and then queues OverlayRunnable mode 4, which detaches the
 * chronometer. Any other mode only queues OverlayRunnable mode 0, which detaches the overlay view.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import app.model.BooleanHolderAlt;

import com.alvanor.lanberex.MainApplication;

	public final class ActionClickListener implements View.OnClickListener
	{
		public final int mode;
		public final OverlayManager owner;

		public ActionClickListener(OverlayManager owner, int mode)
		{
			this.mode = mode;
			this.owner = owner;
		}

		@Override
		public final void onClick(View v)
		{
			switch (mode)
			{
			case 0:
			{
				owner.getClass();
				final EventBus eventBus = MainApplication.eventBus;
				final BooleanHolderAlt holder = new BooleanHolderAlt();
				holder.value = true;
				eventBus.post(holder);

				// Posting to the main looper defers the window removal until this click has
				// finished dispatching, and keeps it on the UI thread.
				Looper mainThreadLooper = Looper.getMainLooper();
				Handler handler = new Handler(mainThreadLooper);
				handler.post(new OverlayRunnable(owner, 4));
				break;
			}
			default:
			{
				owner.getClass();

				Looper mainThreadLooper = Looper.getMainLooper();
				Handler handler = new Handler(mainThreadLooper);
				handler.post(new OverlayRunnable(owner, 0));
				break;
			}
			}
		}

	}
