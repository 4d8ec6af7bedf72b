/*
 * Updates the overlay countdown from a DispatchHolder. Its primary is a one-element int array
 * holding the remaining count, and its secondary is the OverlayManager. Mode 0 sets the display to
 * zero. Other modes show the current count and then decrement it.
 */
package app.ui;

import app.core2.DispatchHolder;

import app.util.AppUtils;

	public final class CountdownRunnable implements Runnable
	{
		public final int mode;
		public final DispatchHolder holder;

		public CountdownRunnable(int mode, DispatchHolder holder)
		{
			this.mode = mode;
			this.holder = holder;
		}

		@Override
		public final void run()
		{
			switch (mode)
			{
			case 0:
			{
                ((OverlayManager) holder.secondary).chronometer.setTime(0);
				break;
			}
			default:
			{
                try
                {
                    OverlayManager owner = ((OverlayManager)holder.secondary);
                    // The chronometer is null once OverlayRunnable has detached it; the decrement
                    // below still runs, so the count keeps moving.
                    if (owner.chronometer != null)
                    {
                        ((OverlayManager) holder.secondary).chronometer.setTime(((int[])holder.primary)[0]);
                    }
                }
                catch(Throwable e)
                {
                    AppUtils.logThrowable("NotifyService", e);
                }
                ((int[])holder.primary)[0]--;
                break;
			}
			}
		}

	}
