/*
 * Looks up the four views of a drawer menu item layout once and exposes them as fields. It binds
 * no variables or observables, so its rebinding cycle only sets and clears one dirty bit. The
 * constructor maps the views by index, with the root at 0 and the rest taken from VIEW_ID_MAP, and
 * then calls invalidateAll to queue the first pass.
 */
package com.selmero.fota.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rp.fota.R;

public class DrawerMenuItemBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_ID_MAP = new SparseIntArray();

    static {
        VIEW_ID_MAP.put(R.id.imageView, 1);
        VIEW_ID_MAP.put(R.id.drawer_menu_tv_device, 2);
        VIEW_ID_MAP.put(R.id.textView, 3);
    }
    @NonNull
    public final TextView deviceText;
    @NonNull
    public final ImageView iconImage;
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    public final TextView titleText;

    public DrawerMenuItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 passed here gives this binding no observable slots, which is why onFieldChange has
        // nothing to handle.
        super(bindingComponent, root, 0);
        // mapBindings returns 4 views, and each slot matches a VIEW_ID_MAP value. For example,
        // R.id.textView maps to 3, and slot 3 becomes titleText.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, INCLUDES, VIEW_ID_MAP);
        this.deviceText = (android.widget.TextView) bindings[2];
        this.iconImage = (android.widget.ImageView) bindings[1];
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText = (android.widget.TextView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flag is read and cleared under the lock, which ends the pending state that
            // hasPendingBindings reports. No view is written.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
