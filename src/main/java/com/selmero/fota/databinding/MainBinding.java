/*
 * Connects a MainViewModel to the main screen by keeping one listener per observable of the view
 * model and copying their values into the version text, the tips button, the title text and the
 * center circle. Each change sets a bit in mDirtyFlags: one bit per observable, plus one for the
 * view model and one for a full refresh. requestRebind then schedules executeBindings, which
 * snapshots the bits, re-registers and reads only the observables whose bits are set, and writes
 * only the matching views. Until setViewModel or setVariable runs, the first pass writes every
 * view from null or 0.
 */
package com.selmero.fota.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmero.fota.mvvm.viewModel.MainViewModel;
import com.selmero.fota.ui.view.centerView.CenterCircleView;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.rp.fota.R;
import com.zhy.android.percent.support.PercentRelativeLayout;

public class MainBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    @Nullable
    private static final SparseIntArray VIEW_ID_MAP = new SparseIntArray();

    static {
        // Views that have an id but no bound expression are found through this map. The numbers
        // are their slots in the mapBindings array and come after the bound views, which sit at 1
        // to 4.
        VIEW_ID_MAP.put(R.id.btn_menu, 5);
        VIEW_ID_MAP.put(R.id.rv_center_circle, 6);
        VIEW_ID_MAP.put(R.id.iv_press, 7);
        VIEW_ID_MAP.put(R.id.btn_version_info, 8);
    }
    @NonNull
    public final ImageView menuIcon;
    @NonNull
    public final Button tipsButton;
    @NonNull
    public final Button versionInfoButton;
    @NonNull
    public final PercentRelativeLayout rootLayout;
    @NonNull
    public final TextView versionNameText;
    @NonNull
    public final ImageView pressImage;
    @NonNull
    public final PercentRelativeLayout centerCircleLayout;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final CenterCircleView centerCircle;
    /**
     * Set only through setViewModel. executeBindings copies it into a local once, so every read in
     * one pass uses the same reference even if setViewModel runs meanwhile.
     */
    @Nullable
    private MainViewModel viewModel;

    public MainBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 is the number of observable slots. It matches the localFieldId cases 0 to 4 in
        // onFieldChange and the updateRegistration calls in executeBindings.
        super(bindingComponent, root, 5);
        // 9 slots: the root at 0, the bound views at 1 to 4 and the id-only views at 5 to 8.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, INCLUDES, VIEW_ID_MAP);
        this.menuIcon = (android.widget.ImageView) bindings[5];
        this.tipsButton = (android.widget.Button) bindings[4];
        // Bound views have their layout tags cleared once mapBindings has found them.
        this.tipsButton.setTag(null);
        this.versionInfoButton = (android.widget.Button) bindings[8];
        this.rootLayout = (PercentRelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.versionNameText = (android.widget.TextView) bindings[2];
        this.versionNameText.setTag(null);
        this.pressImage = (android.widget.ImageView) bindings[7];
        this.centerCircleLayout = (PercentRelativeLayout) bindings[6];
        this.titleText = (android.widget.TextView) bindings[3];
        this.titleText.setTag(null);
        this.centerCircle = (com.selmero.fota.ui.view.centerView.CenterCircleView) bindings[1];
        this.centerCircle.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial value with the full refresh bit and schedules the first
        // pass, which writes every bound view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // 0x40 is the full refresh bit, and every mask tested in executeBindings includes
                // it. Assigning instead of OR-ing drops other pending bits, which is harmless
                // because 0x40 already covers them.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from any change until executeBindings clears the flags.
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
            // Any other id is refused, and false tells the caller that nothing was bound.
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable MainViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // Every mask in executeBindings includes 0x20, so the next pass re-reads every
            // observable of the new view model. For a null view model, all slots are unregistered
            // and the views get null or 0.
            mDirtyFlags |= 0x20L;
        }
        // Tells listeners of this binding that property id 1, the same id used in setVariable, has
        // changed.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 for version name, 1 for close
        // tips, 2 for logo and title, 3 for OTA status and 4 for download progress.
        switch (localFieldId) {
            case 0 :
                return onVersionNameChange((ObservableField<String>) object, fieldId);
            case 1 :
                return onCloseTipsChange((ObservableField<Boolean>) object, fieldId);
            case 2 :
                return onOtaLogoTitleChange((ObservableField<Pair<Drawable, String>>) object, fieldId);
            case 3 :
                return onOtaStatusChange((ObservableField<OtaStatus>) object, fieldId);
            case 4 :
                return onDlProgressChange((ObservableInt) object, fieldId);
        }
        return false;
    }
    private boolean onVersionNameChange(ObservableField<String> versionName, int fieldId) {
        // fieldId 0 means the whole observable changed, which is what ObservableField.set and
        // ObservableInt.set report. Other ids return false, so no rebind is requested.
        if (fieldId == 0) {
            synchronized(this) {
                    // Example: a new version name sets 0x1. In executeBindings, 0x1 & 0x61 is
                    // nonzero while 0x1 masked with 0x62, 0x64, 0x68 and 0x70 is zero, so only
                    // versionNameText is rewritten.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onCloseTipsChange(ObservableField<Boolean> isCloseTips, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onOtaLogoTitleChange(ObservableField<Pair<Drawable, String>> otaLogoTitle, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onOtaStatusChange(ObservableField<OtaStatus> otaStatus, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onDlProgressChange(ObservableInt dlProgress, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        android.graphics.drawable.Drawable viewModelOtaLogoTitleGetFirst = null;
        synchronized(this) {
            // The bits are copied and cleared inside the lock. A change that arrives while views
            // are being written sets its bit again for a later pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelVersionNameGet = null;
        java.lang.String viewModelCloseTipsBooleanParamView = null;
        com.selmero.iot_libs.engine.otaStatus.OtaStatus viewModelOtaStatusGet = null;
        com.selmero.fota.mvvm.viewModel.MainViewModel viewModel = this.viewModel;
        java.lang.Boolean viewModelCloseTipsGet = null;
        java.lang.String viewModelOtaLogoTitleGetSecond = null;
        int viewModelDlProgressGet = 0;
        android.databinding.ObservableField<java.lang.String> viewModelVersionName = null;
        android.databinding.ObservableField<java.lang.Boolean> viewModelCloseTips = null;
        android.databinding.ObservableField<android.util.Pair<android.graphics.drawable.Drawable, java.lang.String>> viewModelOtaLogoTitle = null;
        android.util.Pair viewModelOtaLogoTitleJavaLangObjectNull = null;
        android.databinding.ObservableField<com.selmero.iot_libs.engine.otaStatus.OtaStatus> viewModelOtaStatusObservableField = null;
        boolean viewModelCloseTipsBoolean = false;
        android.databinding.ObservableInt viewModelDlProgress = null;

        // 0x61 is the full refresh bit 0x40, the view model bit 0x20 and the version name bit 0x1
        // combined. Each later block uses its own bit in the same way.
        if ((dirtyFlags & 0x61L) != 0) {

                if (viewModel != null) {
                    // read viewModel.versionName
                    viewModelVersionName = viewModel.versionName;
                }
                // Called even when the field is null, so slot 0 follows the current view model's
                // field or is unregistered.
                updateRegistration(0, viewModelVersionName);


                if (viewModelVersionName != null) {
                    // read viewModel.versionName.get()
                    viewModelVersionNameGet = viewModelVersionName.get();
                }
        }
        if ((dirtyFlags & 0x62L) != 0) {

                if (viewModel != null) {
                    // read viewModel.isCloseTips
                    viewModelCloseTips = viewModel.isCloseTips;
                }
                updateRegistration(1, viewModelCloseTips);


                if (viewModelCloseTips != null) {
                    // read viewModel.isCloseTips.get()
                    viewModelCloseTipsGet = viewModelCloseTips.get();
                }
                if ((dirtyFlags & 0x62L) != 0) {
                    // A null Boolean unboxes to false, so the tips button shows sw_update_tips
                    // until isCloseTips holds true.
                    if (safeUnbox(viewModelCloseTipsGet)) {
                        dirtyFlags |= 0x100L;
                    } else {
                        dirtyFlags |= 0x80L;
                    }
                }
                    // read safeUnbox(viewModel.isCloseTips.get())
                    viewModelCloseTipsBoolean = safeUnbox(viewModelCloseTipsGet);


                // The text is resolved through tipsButton's own resources each time this block
                // runs.
                if((dirtyFlags & 0x62L) != 0) {
                    if(viewModelCloseTipsBoolean) {
                            // read viewModel.isCloseTips.get() ? @string/sw_open_update_tips:@string/sw_update_tips
                            viewModelCloseTipsBooleanParamView = ((tipsButton.getResources().getString(R.string.sw_open_update_tips)));
                    }
                    else {
                            // read viewModel.isCloseTips.get() ? @string/sw_open_update_tips:@string/sw_update_tips
                            viewModelCloseTipsBooleanParamView = ((tipsButton.getResources().getString(R.string.sw_update_tips)));
                    }
                }
        }
        if ((dirtyFlags & 0x64L) != 0) {

                if (viewModel != null) {
                    // read viewModel.otaLogoTitle
                    viewModelOtaLogoTitle = viewModel.otaLogoTitle;
                }
                updateRegistration(2, viewModelOtaLogoTitle);


                if (viewModelOtaLogoTitle != null) {
                    // read viewModel.otaLogoTitle.get()
                    viewModelOtaLogoTitleJavaLangObjectNull = viewModelOtaLogoTitle.get();
                }


                // A null pair leaves both the drawable and the text null. first is cast to
                // Drawable and second to String, so a pair holding other types fails here with a
                // ClassCastException.
                if (viewModelOtaLogoTitleJavaLangObjectNull != null) {
                    // read viewModel.otaLogoTitle.get().first
                    viewModelOtaLogoTitleGetFirst = (android.graphics.drawable.Drawable) viewModelOtaLogoTitleJavaLangObjectNull.first;
                    // read viewModel.otaLogoTitle.get().second
                    viewModelOtaLogoTitleGetSecond = (java.lang.String) viewModelOtaLogoTitleJavaLangObjectNull.second;
                }
        }
        if ((dirtyFlags & 0x68L) != 0) {

                if (viewModel != null) {
                    // read viewModel.otaStatusObservableField
                    viewModelOtaStatusObservableField = viewModel.otaStatusObservableField;
                }
                updateRegistration(3, viewModelOtaStatusObservableField);


                if (viewModelOtaStatusObservableField != null) {
                    // read viewModel.otaStatusObservableField.get()
                    viewModelOtaStatusGet = viewModelOtaStatusObservableField.get();
                }
        }
        // 0x70 is 0x40, 0x20 and 0x10 combined. A missing view model or field leaves progress at
        // 0.
        if ((dirtyFlags & 0x70L) != 0) {

                if (viewModel != null) {
                    // read viewModel.dlProgress
                    viewModelDlProgress = viewModel.dlProgress;
                }
                updateRegistration(4, viewModelDlProgress);


                if (viewModelDlProgress != null) {
                    // read viewModel.dlProgress.get()
                    viewModelDlProgressGet = viewModelDlProgress.get();
                }
        }
        // Views are written only after all reads, each under the same mask that guarded its read,
        // so every written value was read in this pass.
        if ((dirtyFlags & 0x62L) != 0) {

            TextViewBindingAdapter.setText(this.tipsButton, viewModelCloseTipsBooleanParamView);
        }
        if ((dirtyFlags & 0x61L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.versionNameText, viewModelVersionNameGet);
        }
        if ((dirtyFlags & 0x64L) != 0) {

            // The logo becomes the top compound drawable of titleText, and the string from the
            // pair becomes its text.
            android.databinding.adapters.TextViewBindingAdapter.setDrawableTop(this.titleText, viewModelOtaLogoTitleGetFirst);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, viewModelOtaLogoTitleGetSecond);
        }
        if ((dirtyFlags & 0x70L) != 0) {

            // Progress and status are guarded separately, so a progress change does not re-apply
            // the status.
            CenterCircleView.setProgress(this.centerCircle, viewModelDlProgressGet);
        }
        if ((dirtyFlags & 0x68L) != 0) {

            CenterCircleView.setStatus(this.centerCircle, viewModelOtaStatusGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
