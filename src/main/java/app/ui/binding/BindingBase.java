/*
 * Abstract data-binding base that keeps final references to a screen's views, handed in by a
 * subclass constructor, together with the UserConfigState view model. Subclasses fill these fields
 * from the inflated layout and implement bindData to attach a new view model and schedule a
 * rebind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import crypto.MergedHolder;

import userconfig.handlers.UserConfigState;

abstract public class BindingBase extends ViewDataBinding {
	public final MaterialButton activateButton;
	public final TextView checkUpdateBtn;
	public final ImageView erImgView;
	public final MaterialButton exitLoginBtn;
	public final LinearLayout safeModeBtn;
	public final MergedHolder header;
	public final TextView navigateToConfig;
	public final MaterialButton retryButton;
	public final LinearLayout gpsTestBtn;
	public final TextView statusText;
	public final LinearLayoutCompat actionsLayout;

	/**
	 * Mutable view model: the subclass sets it in bindData and reads it while applying bindings.
	 */
	public UserConfigState viewModel;

	public BindingBase(
			Object component, View view, MaterialButton activateButton,
			TextView checkUpdateBtn, ImageView erImgView,
			MaterialButton exitLoginBtn, LinearLayout safeModeBtn,
			MergedHolder header, TextView navigateToConfig,
			MaterialButton retryButton, LinearLayout gpsTestBtn,
			TextView statusText,
			LinearLayoutCompat actionsLayout) {
		// The third ViewDataBinding argument is the number of observable local fields; one slot
		// lets the subclass register the view model as field 0.
		super(component, view, 1);
		this.activateButton = activateButton;
		this.checkUpdateBtn = checkUpdateBtn;
		this.erImgView = erImgView;
		this.exitLoginBtn = exitLoginBtn;
		this.safeModeBtn = safeModeBtn;
		this.header = header;
		this.navigateToConfig = navigateToConfig;
		this.retryButton = retryButton;
		this.gpsTestBtn = gpsTestBtn;
		this.statusText = statusText;
		this.actionsLayout = actionsLayout;
	}

	public abstract void bindData(UserConfigState data);

}
