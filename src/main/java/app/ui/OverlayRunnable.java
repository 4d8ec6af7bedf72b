/*
 * Performs one window-manager operation on the OverlayManager's overlay views, chosen by mode.
 * Mode 0 removes the overlay view, and any unlisted mode such as 4 removes the chronometer; each
 * is guarded by an attached flag. Mode 1 adds a bottom-right hint text view if none exists. Modes
 * 2 and 3 detach and forget the hint text view and the layout.
 */
package app.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alvanor.lanberex.R;
import com.alvanor.tool.encrypter.SR;

	public final class OverlayRunnable implements Runnable
	{
		public final int mode;
		public final OverlayManager owner;

		public OverlayRunnable(OverlayManager owner, int mode)
		{
			this.mode = mode;
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			switch (mode)
			{
            case 0:
            {
                synchronized (owner)
                {
                    // compareAndSet under the lock on owner lets only one queued runnable remove
                    // the view. A second removal finds the flag false and does nothing, instead of
                    // calling removeView on a view already gone.
                    if (owner.overlayAttached.compareAndSet(true, false))
                    {
                        WindowManager wm = (WindowManager) owner.context.getSystemService(Context.WINDOW_SERVICE);
                        wm.removeView(owner.overlayView);
                        owner.overlayView = null;
                    }
                }
                break;
            }
			case 1:
			{
				OverlayManager owner=this.owner;
                // A non-null textView means the hint is already shown, so repeated posts add it
                // only once.
                if (owner.textView == null)
                {
                    owner.textView = new TextView(owner.context);
                    owner.textView.setText("👉" + SR.z4());
                    int textSize = owner.context.getResources().getDimensionPixelSize(R.dimen.dp_12);
                    owner.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    owner.textView.setTextColor(0x90FFFFFF);
                    owner.textView.setPadding(textSize,textSize,textSize,textSize);

                    owner.textView.setOnClickListener(new com.google.android.material.datepicker.HintClickListener(1, this));

                    final WindowManager wm = (WindowManager) owner.context.getSystemService(Context.WINDOW_SERVICE);
                    // TYPE_APPLICATION_OVERLAY draws above other apps and needs the overlay
                    // permission. The flags pass touches outside the hint to the windows below and
                    // keep focus off the hint.
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

                    params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

                    wm.addView(owner.textView, params);
                }
				break;
			}
			case 2:
			{
				OverlayManager owner = this.owner;
                // getParent is null when the view was never added or was already removed, and
                // removeView is skipped then. The field is cleared either way, so mode 1 can add a
                // new hint later.
                if (owner.textView != null && owner.textView.getParent() != null)
                {
                    WindowManager wm = (WindowManager) owner.context.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(owner.textView);
                }

                owner.textView = null;
				break;
			}
				case 3:
			{
                OverlayManager owner = this.owner;
                // The same guard as for the hint text view, so clearing the field always lets a
                // new layout replace this one.
                if (owner.layout != null && owner.layout.getParent() != null)
                {
                    WindowManager wm = (WindowManager) owner.context.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(owner.layout);
                }

                owner.layout = null;
                break;
			}
            default:
            {
                synchronized (owner)
                {
                    if (owner.chronometerAttached.compareAndSet(true, false))
                    {
                        WindowManager wm = (WindowManager) owner.context.getSystemService(Context.WINDOW_SERVICE);
                        wm.removeView(owner.chronometer);
                        owner.chronometer = null;
                    }
                }
                break;
            }
			}
		}

	}
