/*
 * Makes a ConstraintLayout visible as soon as an animation on it starts. Both modes do the same,
 * and the end and repeat events are ignored.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import androidx.constraintlayout.widget.ConstraintLayout;

	public final class VisibilityAnimationListener implements Animation.AnimationListener
	{
		public final int mode;
		public final ConstraintLayout view;

		public VisibilityAnimationListener(ConstraintLayout view, int mode)
		{
			this.mode = mode;
			this.view = view;
		}

		@Override
		public final void onAnimationStart(Animation animation)
		{
			switch (mode)
			{
			case 0:
			{
				view.setVisibility(View.VISIBLE);
				break;
			}
			default:
			{
				view.setVisibility(View.VISIBLE);
				break;
			}
			}
		}

		@Override
		public final void onAnimationEnd(Animation animation)
		{
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}

	}
