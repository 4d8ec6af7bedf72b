// Stand-in for androidx.databinding.BaseObservable (data-binding runtime, not served here): an
// object whose property changes reach the bindings that observe it.
package androidx.databinding;

import java.util.concurrent.CopyOnWriteArrayList;

public class BaseObservable {

    /** Told of every change; ViewDataBinding.updateRegistration adds one per observed field. */
    interface PropertyListener {
        void onPropertyChanged(BaseObservable sender, int fieldId);
    }

    private final CopyOnWriteArrayList<PropertyListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The library offers public addOnPropertyChangedCallback and removeOnPropertyChangedCallback
     * through Observable; these package-private methods take their place.
     */
    void addListener(PropertyListener listener) {
        listeners.add(listener);
    }

    void removeListener(PropertyListener listener) {
        listeners.remove(listener);
    }

    /** Tells the observers that all properties changed (field id 0). */
    public void notifyChange() {
        notifyPropertyChanged(0);
    }

    /** Tells the observers that the property with this binding id changed. */
    public void notifyPropertyChanged(int fieldId) {
        for (PropertyListener listener : listeners) {
            listener.onPropertyChanged(this, fieldId);
        }
    }
}
