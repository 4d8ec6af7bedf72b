/*
 * Shows the time elapsed since the chronometer's base as hours, minutes and seconds, filled into
 * the alreadyRun string format on each tick.
 */
package app.ui;

import android.os.SystemClock;
import android.widget.Chronometer;

import com.alvanor.lanberex.R;

	public final class ChronometerTickListener implements Chronometer.OnChronometerTickListener
	{
		public ChronometerTickListener()
		{
		}

		@Override
		public final void onChronometerTick(Chronometer chronometer)
		{
			long time = SystemClock.elapsedRealtime() - chronometer.getBase();
			// Splits the milliseconds: 3725000 ms gives h 1, m 2 and s 5.
			int h = (int)(time / 3600000);
			int m = (int)(time - h * 3600000) / 60000;
			int s = (int)(time - h * 3600000 - m * 60000) / 1000;
			String format = chronometer.getResources().getString(R.string.alreadyRun);
			chronometer.setText(String.format(format, h, m, s));
		}

	}
