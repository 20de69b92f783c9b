/*
 * Shows or hides rows of the settings screen based on two ObservableBoolean fields of a
 * SetViewModel. Changes to either field, a new view model or invalidateAll set bits in dirtyFlags
 * and request a rebind. executeBindings then re-reads only the fields whose masks are hit and sets
 * visibility on the matching views. onlyWifiLayout and onlyWifiLine are visible only while
 * onlyWifiDownload is true, and installForceLayout only while installForce is true. The toolbar,
 * the switches and the other rows are exposed as fields, but nothing here binds them.
 */
package com.selmero.fota;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;

import com.selmero.fota.mvvm.viewModel.SetViewModel;
import com.selmero.fota.ui.view.SwitchButton;
import com.rp.fota.R;
import com.zhy.android.percent.support.PercentLinearLayout;
import com.zhy.android.percent.support.PercentRelativeLayout;

public class SettingsBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * The toolbar, the two switches and the check-cycle rows are reached by id, in slots 4 to 9.
     * Slots 0 to 3 are tagged views whose tags the constructor clears.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.settings_toolbar, 4);
        sViewsWithIds.put(R.id.set_only_wifi_switch_button, 5);
        sViewsWithIds.put(R.id.set_update_switch_button, 6);
        sViewsWithIds.put(R.id.set_auto_update_line, 7);
        sViewsWithIds.put(R.id.set_check_cycle, 8);
        sViewsWithIds.put(R.id.set_check_cycle_line, 9);
    }

    public final View autoUpdateLine;
    public final PercentRelativeLayout checkCycleLayout;
    public final View checkCycleLine;
    public final PercentRelativeLayout installForceLayout;
    public final PercentRelativeLayout onlyWifiLayout;
    public final View onlyWifiLine;
    public final SwitchButton onlyWifiSwitch;
    public final Toolbar settingsToolbar;
    public final SwitchButton updateSwitch;
    @Nullable
    private SetViewModel viewModel;
    private final PercentLinearLayout rootLayout;
    /**
     * Pending-work bits: 1 onlyWifiDownload, 2 installForce, 4 view model replaced, 8 full
     * refresh. Bits 0x10 to 0x80 appear only on the local copy in executeBindings. Every bit
     * starts set until invalidateAll sets the value to 8.
     */
    private long dirtyFlags = -1L;

    public SettingsBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        super(component, view, 2);
        // Ten view slots. The 2 passed to super is the number of observables, matching
        // localFieldId 0 and 1.
        Object[] os = mapBindings(component, view, 10, includes, sViewsWithIds);
        this.rootLayout = (PercentLinearLayout) os[0];
        this.rootLayout.setTag(null);
        this.installForceLayout = (PercentRelativeLayout) os[3];
        this.installForceLayout.setTag(null);
        this.autoUpdateLine = (View) os[7];
        this.checkCycleLayout = (PercentRelativeLayout) os[8];
        this.checkCycleLine = (View) os[9];
        this.onlyWifiLayout = (PercentRelativeLayout) os[1];
        this.onlyWifiLayout.setTag(null);
        this.onlyWifiLine = (View) os[2];
        this.onlyWifiLine.setTag(null);
        this.onlyWifiSwitch = (SwitchButton) os[5];
        this.updateSwitch = (SwitchButton) os[6];
        this.settingsToolbar = (Toolbar) os[4];
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 8 is in both masks used below (0xD and 0xE), so both fields are re-read and all
            // three views are updated.
            this.dirtyFlags = 8L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only variable id 1, the view model, is handled; any other id returns false and changes
        // nothing.
        boolean variableSet = true;
        if (1 == variableId) {
            this.setViewModel((SetViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(@Nullable SetViewModel viewModel) {
        // The field is set before bit 4. Bit 4 hits both masks, so one pass re-registers both
        // fields from the new model. A null model hides all three views.
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x4L;
        }
        this.notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return this.onChangeOnlyWifiDownload((ObservableBoolean) object, fieldId);
            case 1:
                return this.onChangeInstallForce((ObservableBoolean) object, fieldId);
        }
        return false;
    }

    private boolean onChangeOnlyWifiDownload(ObservableBoolean onlyWifiDownload, int fieldId) {
        // Only fieldId 0 sets the bit; other property ids return false. The install handler
        // differs only in using bit 2.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeInstallForce(ObservableBoolean installForce, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        int onlyWifiVisibility = 0;
        boolean onlyWifiDownloadGet = false;
        int installForceVisibility = 0;
        boolean installForceGet = false;
        ObservableBoolean installForce = null;
        ObservableBoolean onlyWifiDownload = null;
        long dirtyFlags;
        // The copy and reset happen in one locked step, so a change arriving mid-pass keeps its
        // bit for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        SetViewModel viewModel = this.viewModel;
        if ((dirtyFlags & 0xFL) != 0L) {
            // Mask 0xD (1, 4, 8). Example: dirtyFlags 1 hits this mask but misses 0xE, so the pass
            // updates only the Wi-Fi row and its line.
            long viewModelOnlyWifiDownloadDirtyFlag = dirtyFlags & 0xDL;
            if (viewModelOnlyWifiDownloadDirtyFlag != 0L) {
                if (viewModel != null) {
                    onlyWifiDownload = viewModel.onlyWifiDownload;
                }
                // Passing the current observable, or null when there is no view model, keeps slot
                // 0 attached to the field of the model now in use.
                this.updateRegistration(0, onlyWifiDownload);


                if (onlyWifiDownload != null) {
                    onlyWifiDownloadGet = onlyWifiDownload.get();
                }
                if (viewModelOnlyWifiDownloadDirtyFlag != 0L) {
                    if (onlyWifiDownloadGet) {
                        dirtyFlags |= 0x80L;
                    } else {
                        dirtyFlags |= 0x40L;
                    }
                }
                // A missing view model or observable counts as false, so the row is hidden.
                onlyWifiVisibility = onlyWifiDownloadGet ? View.VISIBLE : View.GONE;
            }
            // Mask 0xE (2, 4, 8): installForce is re-read only for its own change, a new model or
            // a full refresh.
            long viewModelInstallDirtyFlag = dirtyFlags & 0xEL;
            if (viewModelInstallDirtyFlag != 0L) {
                if (viewModel != null) {
                    installForce = viewModel.installForce;
                }
                this.updateRegistration(1, installForce);

                if (installForce != null) {
                    installForceGet = installForce.get();
                }
                if (viewModelInstallDirtyFlag != 0L) {
                    if (installForceGet) {
                        dirtyFlags |= 0x20L;
                    } else {
                        dirtyFlags |= 0x10L;
                    }
                }
                installForceVisibility = installForceGet ? View.VISIBLE : View.GONE;
            }
        }

        if ((0xEL & dirtyFlags) != 0L) {
            this.installForceLayout.setVisibility(installForceVisibility);
        }
        // The Wi-Fi layout and its separator line always take the same visibility, so they appear
        // and disappear together.
        if ((0xDL & dirtyFlags) != 0L) {
            this.onlyWifiLayout.setVisibility(onlyWifiVisibility);
            this.onlyWifiLine.setVisibility(onlyWifiVisibility);
        }
    }
}
