package app.ui.binding;

import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * View binding of the header included in activity_user_config: the logo and the "follow us" icon.
 */
public final class HeaderBinding {
	public final ConstraintLayout root;
	public final ImageView firstIcon;
	public final ImageView secondIcon;

	public HeaderBinding(ConstraintLayout root, ImageView logoImg, ImageView publicPlatform) {
		this.root = root;
		this.firstIcon = logoImg;
		this.secondIcon = publicPlatform;
	}
}
