/*
 * Shows the OTA status of a MainViewModel on the update state screen by making titleText visible
 * only while the status is DOWNLOADING. Three dirty bits drive it: 0x1 when the status field
 * changes, 0x2 when setViewModel runs and 0x4 for a full refresh. Any of these makes
 * executeBindings re-register slot 0, read the status and reset the visibility. The arrow, detail
 * text and circle views are only looked up and exposed.
 */
package com.selmero.fota.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmero.fota.mvvm.viewModel.MainViewModel;
import com.selmero.fota.ui.view.centerView.CommonCircleView;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.rp.fota.R;
import com.zhy.android.percent.support.PercentRelativeLayout;

public class UpdateStateBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_ID_MAP = new SparseIntArray();

    static {
        VIEW_ID_MAP.put(R.id.view_circle, 2);
        VIEW_ID_MAP.put(R.id.image_arrow, 3);
        VIEW_ID_MAP.put(R.id.tv_update_state_detail, 4);
    }
    @NonNull
    public final ImageView arrowImage;
    @NonNull
    private final PercentRelativeLayout rootLayout;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView detailText;
    @NonNull
    public final CommonCircleView circleView;
    @Nullable
    private MainViewModel viewModel;

    public UpdateStateBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // One observable slot, used for otaStatusObservableField.
        super(bindingComponent, root, 1);
        // 5 slots: the root at 0, titleText at 1 as the only bound view, and the id-only views at
        // 2 to 4.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, INCLUDES, VIEW_ID_MAP);
        this.arrowImage = (android.widget.ImageView) bindings[3];
        this.rootLayout = (PercentRelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText = (android.widget.TextView) bindings[1];
        this.titleText.setTag(null);
        this.detailText = (android.widget.TextView) bindings[4];
        this.circleView = (com.selmero.fota.ui.view.centerView.CommonCircleView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // Overwrites all pending bits with 0x4, which the 0x7 mask in executeBindings
                // covers.
                mDirtyFlags = 0x4L;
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
        // variable id 1 is the viewModel variable
        if (1 == variableId) {
            setViewModel((MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable MainViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // 0x2 makes the next pass read the status from the new view model.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onOtaStatusChange((ObservableField<OtaStatus>) object, fieldId);
        }
        return false;
    }
    private boolean onOtaStatusChange(ObservableField<OtaStatus> otaStatus, int fieldId) {
        // Only a whole-object change, fieldId 0, sets 0x1. Returning true lets a rebind follow.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.selmero.iot_libs.engine.otaStatus.OtaStatus viewModelOtaStatusObservableFieldGet = null;
        android.databinding.ObservableField<com.selmero.iot_libs.engine.otaStatus.OtaStatus> viewModelOtaStatusObservableField = null;
        boolean viewModelOtaStatusObservableFieldGetEqualsOtaStatusDOWNLOADING = false;
        int titleTextAndroidVisibility = 0;

        com.selmero.fota.mvvm.viewModel.MainViewModel viewModel = this.viewModel;

        // 0x7 covers every bit this class sets, so any pending change runs the full read and
        // write.
        if ((dirtyFlags & 0x7L) != 0) {


                if (viewModel != null) {
                    // read viewModel.otaStatusObservableField
                    viewModelOtaStatusObservableField = viewModel.otaStatusObservableField;
                }
                // Passing a null field, as happens when viewModel is null, removes the listener
                // from slot 0.
                updateRegistration(0, viewModelOtaStatusObservableField);


                if (viewModelOtaStatusObservableField != null) {
                    // read viewModel.otaStatusObservableField.get()
                    viewModelOtaStatusObservableFieldGet = viewModelOtaStatusObservableField.get();
                }


                // read (viewModel.otaStatusObservableField.get()) == (OtaStatus.DOWNLOADING)
                viewModelOtaStatusObservableFieldGetEqualsOtaStatusDOWNLOADING = (viewModelOtaStatusObservableFieldGet) == (OtaStatus.DOWNLOADING);
            if((dirtyFlags & 0x7L) != 0) {
                if(viewModelOtaStatusObservableFieldGetEqualsOtaStatusDOWNLOADING) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // read (viewModel.otaStatusObservableField.get()) == (OtaStatus.DOWNLOADING) ? View.VISIBLE : View.INVISIBLE
                titleTextAndroidVisibility = ((viewModelOtaStatusObservableFieldGetEqualsOtaStatusDOWNLOADING) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Only the visibility of titleText is written. Its text is not set here.
            this.titleText.setVisibility(titleTextAndroidVisibility);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
