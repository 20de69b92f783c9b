/*
 * Binds the notice dialog's two text views and two visibility switches to a NoticeViewModel.
 * Observable changes and view-model swaps set bits in dirtyFlags and request a rebind.
 * executeBindings takes and clears the bits, reads only the observables whose masks are hit, and
 * updates only the matching views. tipsText mirrors tipsContent and releaseNoteText mirrors
 * releaseNote. cancelButton is shown only while isChooseBtn is true, and forceLayout is hidden
 * while isForce is true.
 */
package com.selmero.fota;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmero.fota.mvvm.viewModel.NoticeViewModel;
import com.selmero.fota.ui.view.MyScrollView;
import com.rp.fota.R;

public class NoticeDialogBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.sv_new_version_content, 5);
        sViewsWithIds.put(R.id.tv_click_cancel, 6);
    }

    public final Button cancelButton;
    private final LinearLayout forceLayout;
    @Nullable
    private NoticeViewModel viewModel;
    public final Button okButton;
    public final TextView releaseNoteText;
    public final TextView tipsText;
    public final MyScrollView scrollView;
    private final LinearLayout rootLayout;
    /**
     * Pending-work bits: 1 isChooseBtn, 2 tipsContent, 4 releaseNote, 8 isForce, 16 view model
     * replaced, 32 full refresh. Bits 64 to 512 appear only on the local copy during
     * executeBindings, recording the two booleans as false or true.
     */
    private long dirtyFlags = -1L;

    public NoticeDialogBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        super(component, view, 4);
        // Seven view slots: 0 to 4 are tagged views whose tags are cleared below, and 5 and 6 come
        // from sViewsWithIds. The 4 passed to super matches localFieldId 0 to 3.
        Object[] os = mapBindings(component, view, 7, includes, sViewsWithIds);
        this.rootLayout = (LinearLayout) os[0];
        this.rootLayout.setTag(null);
        this.forceLayout = (LinearLayout) os[3];
        this.forceLayout.setTag(null);
        this.scrollView = (MyScrollView) os[5];
        this.okButton = (Button) os[6];
        this.cancelButton = (Button) os[4];
        this.cancelButton.setTag(null);
        this.tipsText = (TextView) os[1];
        this.tipsText.setTag(null);
        this.releaseNoteText = (TextView) os[2];
        this.releaseNoteText.setTag(null);
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 32 is part of every mask in executeBindings (49, 50, 52, 56), so each observable is
            // re-read and each view rewritten.
            this.dirtyFlags = 32L;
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
        // Only variable id 1, the view model, is handled; other ids change nothing and return
        // false.
        boolean variableSet = true;
        if (1 == variableId) {
            this.setViewModel((NoticeViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(@Nullable NoticeViewModel viewModel) {
        // The field is written before the bit, so the next pass sees the new model. With a null
        // model, cancelButton is hidden, forceLayout is shown and both texts become null.
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x10L;
        }
        this.notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return this.onChangeIsChooseBtn((ObservableBoolean) object, fieldId);
            case 1:
                return this.onChangeTipsContent((ObservableField<String>) object, fieldId);
            case 2:
                return this.onChangeReleaseNote((ObservableField<String>) object, fieldId);
            case 3:
                return this.onChangeIsForce((ObservableBoolean) object, fieldId);
        }
        return false;
    }

    private boolean onChangeIsChooseBtn(ObservableBoolean isChooseBtn, int fieldId) {
        // Only fieldId 0 sets a bit; other property ids return false. The other three handlers
        // differ only in the bit they set.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTipsContent(ObservableField<String> tipsContent, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeReleaseNote(ObservableField<String> releaseNote, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeIsForce(ObservableBoolean isForce, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // The copy and reset happen under one lock, so a change arriving mid-pass leaves its bit
        // set and triggers another pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        boolean isChooseBtnGet = false;
        // 0 is View.VISIBLE. These defaults are applied only when their mask is hit, and then the
        // computed value has replaced them.
        int cancelButtonVisibility = 0;
        String tipsContentGet = null;
        int forceLayoutVisibility = 0;
        NoticeViewModel viewModel = this.viewModel;
        ObservableBoolean isChooseBtn = null;
        String releaseNoteGet = null;
        ObservableField<String> releaseNote = null;
        if ((dirtyFlags & 63L) != 0L) {
            // Mask 49 (1, 16, 32). Example: dirtyFlags 1 hits only this mask, so the pass re-reads
            // isChooseBtn and changes only cancelButton's visibility.
            long viewModelIsChooseBtnCancelButtonDirtyFlag = dirtyFlags & 49L;
            if (viewModelIsChooseBtnCancelButtonDirtyFlag != 0L) {
                if (viewModel != null) {
                    isChooseBtn = viewModel.isChooseBtn;
                }
                this.updateRegistration(0, isChooseBtn);
                if (isChooseBtn != null) {
                    isChooseBtnGet = isChooseBtn.get();
                }
                if (viewModelIsChooseBtnCancelButtonDirtyFlag != 0L) {
                    if (isChooseBtnGet) {
                        dirtyFlags |= 128L;
                    } else {
                        dirtyFlags |= 64L;
                    }
                }
                // Shown while isChooseBtn is true. A missing view model or observable counts as
                // false, so the button is hidden.
                cancelButtonVisibility = isChooseBtnGet ? View.VISIBLE : View.GONE;
            }

            if ((dirtyFlags & 50L) != 0L) {
                if (viewModel != null) {
                    // The local named releaseNote holds the view model's tipsContent here; it is
                    // registered in slot 1 and written to tipsText.
                    releaseNote = viewModel.tipsContent;
                }
                this.updateRegistration(1, releaseNote);

                if (releaseNote != null) {
                    tipsContentGet = releaseNote.get();
                }
            }
            // Mask 52 (4, 16, 32) reloads the same local with the real releaseNote for slot 2.
            if ((dirtyFlags & 52L) != 0L) {
                if (viewModel != null) {
                    releaseNote = viewModel.releaseNote;
                }
                this.updateRegistration(2, releaseNote);

                if (releaseNote != null) {
                    releaseNoteGet = releaseNote.get();
                }
            }
            long isForceDirtyFlag = dirtyFlags & 56L;
            if (isForceDirtyFlag != 0L) {
                if (viewModel != null) {
                    // The local isChooseBtn is reused here to hold isForce, registered in slot 3.
                    isChooseBtn = viewModel.isForce;
                }
                this.updateRegistration(3, isChooseBtn);
                boolean isForceGet = false;
                if (isChooseBtn != null) {
                    isForceGet = isChooseBtn.get();
                }
                if (isForceDirtyFlag != 0L) {
                    if (isForceGet) {
                        dirtyFlags |= 512L;
                    } else {
                        dirtyFlags |= 256L;
                    }
                }
                // The inverse of the cancel button: forceLayout is hidden while isForce is true
                // and shown when it is false or unreadable.
                forceLayoutVisibility = isForceGet ? View.GONE : View.VISIBLE;
            }

        }

        // Each view is written under the same mask that computed its value, so no view receives a
        // default that was never computed.
        if ((56L & dirtyFlags) != 0L) {
            this.forceLayout.setVisibility(forceLayoutVisibility);
        }
        if ((dirtyFlags & 49L) != 0L) {
            this.cancelButton.setVisibility(cancelButtonVisibility);
        }
        if ((50L & dirtyFlags) != 0L) {
            TextViewBindingAdapter.setText(this.tipsText, tipsContentGet);
        }
        if ((dirtyFlags & 52L) != 0L) {
            TextViewBindingAdapter.setText(this.releaseNoteText, releaseNoteGet);
        }
    }
}
