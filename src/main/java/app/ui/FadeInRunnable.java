/*
 * Starts a 500 ms fade of the given layout from fully transparent to opaque. Both modes run the
 * same animation and differ only in the mode passed to VisibilityAnimationListener, which makes
 * the layout visible when the animation starts.
 */
package app.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.constraintlayout.widget.ConstraintLayout;

	public final class FadeInRunnable implements Runnable
	{
		public final int mode;
		public final OverlayManager owner;
		public final ConstraintLayout layout;

		public FadeInRunnable(OverlayManager owner, ConstraintLayout layout, int mode)
		{
			this.mode = mode;
			this.owner = owner;
			this.layout = layout;
		}

		@Override
		public final void run()
		{
			switch (mode)
			{
			case 0:
			{
				owner.getClass();
				// The layout may be hidden before this runs; the listener sets it VISIBLE at
				// start, so the fade is actually seen.
				final Animation animation = new AlphaAnimation(0f, 1f);
				animation.setAnimationListener(new VisibilityAnimationListener(layout, 0));
				animation.setDuration(500);
				layout.startAnimation(animation);
				break;
			}
			default:
			{
				owner.getClass();
				final Animation animation = new AlphaAnimation(0f, 1f);
				animation.setAnimationListener(new VisibilityAnimationListener(layout, 1));
				animation.setDuration(500);
				layout.startAnimation(animation);
				break;
			}
			}
		}

	}
