// Stand-in for androidx.databinding.ViewDataBinding (data-binding runtime, not served here): the
// base of generated bindings. It finds the bound views of a layout, observes the bound objects and
// runs executeBindings on the UI thread after each change.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding extends BaseObservable {

    private static final String BINDING_TAG_PREFIX = "binding_";

    private final View mRoot;
    private final DataBindingComponent mBindingComponent;
    private final BaseObservable[] mObserved;
    private final BaseObservable.PropertyListener[] mListeners;
    /**
     * The library posts rebinds through Choreographer frame callbacks on API 16 and newer; here
     * every rebind is a Handler post to the main looper.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mPendingRebind = false;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            // Unlike the library, which defers the rebind until the root view is attached to a
            // window, this runs it whether the root is attached or not.
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            executePendingBindings();
        }
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mBindingComponent = (DataBindingComponent) bindingComponent;
        mRoot = root;
        mObserved = new BaseObservable[localFieldCount];
        mListeners = new BaseObservable.PropertyListener[localFieldCount];
    }

    /** The outermost view of the bound layout. */
    public View getRoot() {
        return mRoot;
    }

    public abstract boolean setVariable(int variableId, Object value);

    public abstract boolean hasPendingBindings();

    public abstract void invalidateAll();

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Writes the pending changes to the views now; call on the UI thread. */
    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /** Schedules executePendingBindings on the UI thread, once for any number of calls before it runs. */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        mUiHandler.post(mRebindRunnable);
    }

    /** The real runtime tags the root view with its binding for DataBindingUtil.getBinding, which nothing here calls. */
    protected void setRootTag(View view) {
    }

    /**
     * Observes observable as local field localFieldId: its changes go to onFieldChange and, when that
     * returns true, to a rebind. Returns false when the field already observed this object.
     */
    protected boolean updateRegistration(int localFieldId, BaseObservable observable) {
        BaseObservable old = mObserved[localFieldId];
        if (old == observable) {
            return false;
        }
        if (old != null) {
            old.removeListener(mListeners[localFieldId]);
            mListeners[localFieldId] = null;
        }
        mObserved[localFieldId] = observable;
        if (observable != null) {
            // The library registers through a weak reference to the binding; this lambda holds the
            // binding strongly until the registration is replaced.
            BaseObservable.PropertyListener listener = (sender, fieldId) -> {
                if (onFieldChange(localFieldId, sender, fieldId)) {
                    requestRebind();
                }
            };
            mListeners[localFieldId] = listener;
            observable.addListener(listener);
        }
        return true;
    }

    /**
     * Walks the view tree below root and returns the views of the layout by binding index: the root
     * tagged "layout/<name>_0" at 0, views tagged "binding_<n>" at n, and views without a binding
     * tag whose id is in viewsWithIds at the index given there. includes is not used (no included
     * layout here is data-bound).
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
            int numBindings, Object includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds,
            boolean isRoot) {
        boolean isBound = false;
        Object tagObject = view.getTag();
        String tag = (tagObject instanceof String) ? (String) tagObject : null;
        if (isRoot && tag != null && tag.startsWith("layout")) {
            int index = parseIndex(tag, tag.lastIndexOf('_') + 1);
            if (index >= 0 && index < bindings.length && bindings[index] == null) {
                bindings[index] = view;
            }
            isBound = true;
        } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
            int index = parseIndex(tag, BINDING_TAG_PREFIX.length());
            if (index >= 0 && index < bindings.length && bindings[index] == null) {
                bindings[index] = view;
            }
            isBound = true;
        }
        if (!isBound) {
            int id = view.getId();
            if (id > 0 && viewsWithIds != null) {
                int index = viewsWithIds.get(id, -1);
                if (index >= 0 && bindings[index] == null) {
                    bindings[index] = view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                mapBindings(viewGroup.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    private static int parseIndex(String tag, int start) {
        try {
            return Integer.parseInt(tag.substring(start));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
