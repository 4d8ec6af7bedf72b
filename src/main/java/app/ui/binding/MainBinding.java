/*
 * Binds a main screen layout to a UserConfigState. bindData and property changes set bits in
 * dirtyFlags and request a rebind. executeBindings then snapshots and clears those bits, reads
 * only the properties whose masks match, and sets visibility and text on the affected views. The
 * verified, busy and bindCode values decide which layout, image, buttons and status text show.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.alvanor.lanberex.R;

import crypto.MergedHolder;

import userconfig.handlers.UserConfigState;

public final class MainBinding extends BindingBase {
	/**
	 * Gives views found by id their slot, 10–18, in the 19-entry array from mapBindings; the
	 * constructor reads slots 0–9 from the layout's binding tags.
	 */
	public static final SparseIntArray viewIdIndices = new SparseIntArray();
	/**
	 * Bits 0x1–0x20 record model changes and 0x40 marks a full refresh. The constructor's
	 * invalidateAll replaces the initial -1 with 0x40.
	 */
	public long dirtyFlags = -1;
	public final LinearLayout loggedInLayout;
	public final TextView accountText;
	public final TextView hintView;
	public final LinearLayout loggedOutLayout;

	static {
		viewIdIndices.put(R.id.header, 10);
		viewIdIndices.put(R.id.er_img, 11);
		viewIdIndices.put(R.id.tip_container, 12);
		viewIdIndices.put(R.id.navigateToConfig, 13);
		viewIdIndices.put(R.id.centerDivider, 14);
		viewIdIndices.put(R.id.exit_login_btn, 15);
		viewIdIndices.put(R.id.check_update_btn, 16);
		viewIdIndices.put(R.id.safeModeBtn, 17);
		viewIdIndices.put(R.id.gpsTestBtn, 18);
	}

	public MainBinding(View view, DataBindingComponent component) {
		this(component, view, ViewDataBinding.mapBindings(component, view, 19,
				null, viewIdIndices));
	}

	private MainBinding(DataBindingComponent component, View view, Object[] bindings) {
		super(
				component,
				view,
				(MaterialButton) bindings[8],
				(TextView) bindings[16],
				(ImageView) bindings[1],
				(MaterialButton) bindings[15],
				(LinearLayout) bindings[17],
				bindHeader(bindings[10]), (TextView) bindings[13],
				(MaterialButton) bindings[2],
				(LinearLayout) bindings[18],
				(TextView) bindings[3],
				(LinearLayoutCompat) bindings[4]);
		// Clearing each tag removes the binding marker mapBindings used to find that view.
		this.activateButton.setTag(null);
		this.erImgView.setTag(null);
		((ConstraintLayout) bindings[0]).setTag(null);
		this.loggedInLayout = (LinearLayout) bindings[5];
		this.loggedInLayout.setTag(null);
		this.accountText = (TextView) bindings[6];
		this.accountText.setTag(null);
		this.hintView = (TextView) bindings[7];
		this.hintView.setTag(null);
		this.loggedOutLayout = (LinearLayout) bindings[9];
		this.loggedOutLayout.setTag(null);
		this.retryButton.setTag(null);
		this.statusText.setTag(null);
		this.actionsLayout.setTag(null);
		setRootTag(view);
		// The full-refresh bit makes the first pass write every bound view.
		invalidateAll();
	}

	// binds the included header layout; a missing required child view is an error
	private static MergedHolder bindHeader(Object header) {
		if (header == null) {
			return null;
		}
		View headerView = (View) header;
		// missingId tracks the child being looked up, so the exception names the first absent one:
		// with logo_img found and public_platform absent, it names public_platform.
		int missingId = R.id.logo_img;
		ImageView logoImg = (ImageView) ViewBindings.findChildViewById(headerView, R.id.logo_img);
		if (logoImg != null) {
			missingId = R.id.public_platform;
			ImageView publicPlatform = (ImageView) ViewBindings.findChildViewById(headerView, R.id.public_platform);
			if (publicPlatform != null) {
				return new MergedHolder((ConstraintLayout) headerView, logoImg, 14, publicPlatform);
			}
		}
		String resourceName = headerView.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}

	@Override
	public void bindData(UserConfigState data) {
		// Registering the model as local field 0 routes its change events to onFieldChange; bit
		// 0x1 then marks every model-derived value dirty.
		updateRegistration(0, data);
		this.viewModel = data;
		synchronized (this) {
			dirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(11);
		super.requestRebind();
	}

	@Override
	public void executeBindings() {
		int actionsVisibility = 0;
		String statusMessage = null;
		boolean busy = false;
		String account = null;
		int loggedInVisibility = 0;
		String hintText = null;
		int loggedOutVisibility = 0;
		int activateVisibility = 0;
		boolean verified = false;
		boolean busy1 = false;
		boolean bindCodeEmpty = false;
		int erImgVisibility = 0;
		int retryVisibility = 0;
		String bindCode = null;
		String statusLabel = null;
		long flags;
		// Copying and clearing under the lock means changes arriving during this pass set fresh
		// bits for another pass instead of being lost.
		synchronized (this) {
			flags = dirtyFlags;
			dirtyFlags = 0;
		}
		UserConfigState data = this.viewModel;
		// Each mask is 0x41 plus the bits of the properties a view depends on: 0x51 refreshes the
		// account text, 0x61 the hint, 0x49 the activate button, 0x43 the logged-in and logged-out
		// layouts, 0x47 the image and retry button, 0x4f the status text and 0x4b the actions.
		if ((0x7fL & flags) != 0) {
			if ((flags & 0x51L) != 0) {
				account = (data != null) ? data.account : null;
			}
			if ((flags & 0x61L) != 0) {
				hintText = (data != null) ? data.hint : null;
			}
			if ((flags & 0x49L) != 0) {
				busy = (data != null) ? data.busy : false;
				if ((flags & 0x49L) != 0) {
					flags |= busy ? 0x10000L : 0x8000L;
				}
				if ((flags & 0x400000L) != 0) {
					flags |= busy ? 0x1000000L : 0x800000L;
				}
				// The activate button is GONE while busy.
				activateVisibility = busy ? 8 : 0;
			}
			if ((flags & 0x4fL) != 0) {
				verified = (data != null) ? data.verified : false;
				if ((flags & 0x47L) != 0) {
					// Bits from 0x80 up are branch flags set here: verified adds 0x100 and 0x400,
					// unverified adds 0x80 and 0x200, which the bind-code step below tests.
					flags |= verified ? 0x500L : 0x280L;
				}
				if ((flags & 0x43L) != 0) {
					flags |= verified ? 0x5000L : 0x2800L;
				}
				if ((flags & 0x4fL) != 0) {
					// 0x400000 (verified) leads to the busy-based status message; 0x200000
					// (unverified) leads to reading bindCode for the status text.
					flags |= verified ? 0x400000L : 0x200000L;
				}
				if ((flags & 0x4bL) != 0) {
					flags |= verified ? 0x10000000L : 0x8000000L;
				}
				if ((flags & 0x43L) != 0) {
					// Verified hides loggedOutLayout and shows loggedInLayout. Unverified does the
					// reverse.
					loggedOutVisibility = verified ? 8 : 0;
					loggedInVisibility = verified ? 0 : 8;
				}
			}
		}
		if ((flags & 0x10600280L) != 0) {
			if ((flags & 0x10400000L) != 0) {
				busy = (data != null) ? data.busy : false;
				if ((flags & 0x49L) != 0) {
					flags |= busy ? 0x10000L : 0x8000L;
				}
				if ((flags & 0x400000L) != 0) {
					flags |= busy ? 0x1000000L : 0x800000L;
				}
				if ((flags & 0x400000L) != 0) {
					statusMessage = busy ? statusText.getResources().getString(
							R.string.scanToConfig) : statusText.getResources()
							.getString(R.string.scanToActiveAlvanorOS);
				}
			}
			if ((flags & 0x200280L) != 0) {
				bindCode = (data != null) ? data.bindCode : null;
				if ((flags & 0x280L) != 0) {
					// Only "" counts as empty; a null code does not, so null leaves the retry
					// button gone and the image visible.
					bindCodeEmpty = bindCode != null ? bindCode.equals("") : false;
					if ((flags & 0x200L) != 0) {
						flags |= bindCodeEmpty ? 0x40000L : 0x20000L;
					}
					if ((flags & 0x80L) != 0) {
						flags |= bindCodeEmpty ? 0x4000000L : 0x2000000L;
					}
					// When not verified, the retry button is GONE (8) if a bind code exists, and
					// the image is INVISIBLE (4) if it is empty.
					retryVisibility = ((flags & 0x200L) != 0 && !bindCodeEmpty) ? 8 : 0;
					erImgVisibility = ((flags & 0x80L) != 0 && bindCodeEmpty) ? 4 : 0;
				}
			}
		}
		// Trace: unverified with bindCode "" gives retry shown, image invisible, status showing
		// the empty code and actions hidden. Verified and busy gives image shown, retry gone, the
		// busy status message and actions shown.
		if ((flags & 0x47L) != 0) {
			// Verified overrides the bind-code result: the image is visible and the retry button is
			// gone.
			if (verified) {
				erImgVisibility = 0;
				retryVisibility = 8;
			}
		} else {
			erImgVisibility = 0;
			retryVisibility = 0;
		}
		if ((flags & 0x4fL) != 0) {
			statusLabel = verified ? statusMessage : bindCode;
		}
		if ((flags & 0x4bL) != 0) {
			busy1 = verified ? busy : false;
			if ((flags & 0x4bL) != 0) {
				flags |= busy1 ? 0x100000L : 0x80000L;
			}
			actionsVisibility = busy1 ? 0 : 8;
		}
		// A view is written only when its own mask matched, so a busy-only change (0x8) leaves the
		// account and hint text untouched.
		if ((flags & 0x49L) != 0) {
			this.activateButton.setVisibility(activateVisibility);
		}
		if ((flags & 0x47L) != 0) {
			this.erImgView.setVisibility(erImgVisibility);
			this.retryButton.setVisibility(retryVisibility);
		}
		if ((flags & 0x43L) != 0) {
			this.loggedInLayout.setVisibility(loggedInVisibility);
			this.loggedOutLayout.setVisibility(loggedOutVisibility);
		}
		if ((flags & 0x51L) != 0) {
			TextViewBindingAdapter.setText(this.accountText, account);
		}
		if ((flags & 0x61L) != 0) {
			TextViewBindingAdapter.setText(this.hintView, hintText);
		}
		if ((flags & 0x4fL) != 0) {
			TextViewBindingAdapter.setText(this.statusText, statusLabel);
		}
		if ((flags & 0x4bL) != 0) {
			this.actionsLayout.setVisibility(actionsVisibility);
		}
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			if (dirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void invalidateAll() {
		synchronized (this) {
			// Assignment, not OR: 0x40 is in every mask, so earlier bits would add nothing.
			dirtyFlags = 0x40L;
		}
		requestRebind();
	}

	@Override
	public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		switch (localFieldId) {
		case 0:
			return onChangeData((UserConfigState) object, fieldId);
		}
		return false;
	}

	private boolean onChangeData(UserConfigState data, int fieldId) {
		// Field id 0 marks the whole model, as bindData does. The other ids each set one bit, and
		// an unknown id returns false to report no change.
		if (fieldId == 0) {
			synchronized (this) {
				dirtyFlags |= 0x1L;
			}
			return true;
		} else if (fieldId == 7) {
			synchronized (this) {
				dirtyFlags |= 0x2L;
			}
			return true;
		} else if (fieldId == 4) {
			synchronized (this) {
				dirtyFlags |= 0x4L;
			}
			return true;
		} else if (fieldId == 8) {
			synchronized (this) {
				dirtyFlags |= 0x8L;
			}
			return true;
		} else if (fieldId == 1) {
			synchronized (this) {
				dirtyFlags |= 0x10L;
			}
			return true;
		} else if (fieldId == 5) {
			synchronized (this) {
				dirtyFlags |= 0x20L;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		// Only variable id 11 is accepted; any other id leaves the binding as it is and returns
		// false.
		if (11 == variableId) {
			bindData((UserConfigState) variable);
		} else {
			variableSet = false;
		}
		return variableSet;
	}
}
