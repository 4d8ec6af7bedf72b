/*
 * Observable view state that handlers update, then call notifyPropertyChanged so bound views
 * refresh.
 */
package userconfig.handlers;

import androidx.databinding.BaseObservable;

public final class UserConfigState extends BaseObservable {

    public boolean verified = false;
    public String account = "";
    public String bindCode = "";
    public String hint = "";
    public boolean busy = false;
}
