/*
 * Reacts to layout changes of a view by posting a redraw for its new measured width. It skips
 * widths under 100 pixels and widths already handled.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

	public final class ImageWidthListener implements View.OnLayoutChangeListener
	{
		public final String key;
		public final ImageView imageView;

		public ImageWidthListener(String key, ImageView imageView)
		{
			this.key = key;
			this.imageView = imageView;
		}

		@Override
		public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			final int width = view.getMeasuredWidth();
			if(width < 100)
			{
				return;
			}
			// The view's tag remembers the last width handled, so repeated layouts at 720 pixels
			// post only one redraw.
			final Object tag = view.getTag();
			if(tag != null && (Integer)tag == width)
			{
				return;
			}
			view.setTag(width);

			view.post(new com.google.android.material.datepicker.QrCodeDrawRunnable(width, 1, this));
		}

	}
