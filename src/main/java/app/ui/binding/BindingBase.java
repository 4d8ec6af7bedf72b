package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import crypto.CloudTask;

import userconfig.handlers.UserConfigState;

/**
 * Holds the views of one data-bound layout. Subclasses supply them from the mapped binding array
 * and implement bindData.
 */
abstract public class BindingBase extends ViewDataBinding {
	public final MaterialButton primaryButton;
	public final TextView titleText;
	public final ImageView logoImage;
	public final MaterialButton secondaryButton;
	public final LinearLayout container;
	/**
	 * May be null: MainBinding passes null when the layout has no header view.
	 */
	public final CloudTask logoBinding;
	public final TextView subtitleText;
	public final MaterialButton exitButton;
	public final LinearLayout footerContainer;
	public final TextView statusText;
	public final LinearLayoutCompat actionsLayout;

	public UserConfigState viewModel;

	public BindingBase(
			Object component, View view, MaterialButton primaryButton,
			TextView titleText, ImageView logoImage,
			MaterialButton secondaryButton, LinearLayout container,
			CloudTask logoBinding, TextView subtitleText,
			MaterialButton exitButton, LinearLayout footerContainer,
			TextView statusText,
			LinearLayoutCompat actionsLayout) {
		// The 1 tells ViewDataBinding to track one observable local field, which MainBinding
		// registers as field 0.
		super(component, view, 1);
		this.primaryButton = primaryButton;
		this.titleText = titleText;
		this.logoImage = logoImage;
		this.secondaryButton = secondaryButton;
		this.container = container;
		this.logoBinding = logoBinding;
		this.subtitleText = subtitleText;
		this.exitButton = exitButton;
		this.footerContainer = footerContainer;
		this.statusText = statusText;
		this.actionsLayout = actionsLayout;
	}

	/**
	 * Implementations store the new model and schedule a rebind.
	 */
	public abstract void bindData(UserConfigState data);

}
