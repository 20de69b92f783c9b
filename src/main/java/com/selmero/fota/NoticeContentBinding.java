/*
 * Keeps the notice screen's two text views in step with a NoticeViewModel. Observable changes and
 * view-model swaps only set bits in dirtyFlags and request a rebind. executeBindings later takes
 * and clears those bits, reads just the observables they call for, and writes the affected views.
 * The tips line shows a fixed string resource while isDisplayVersionInfo is true and tipsContent
 * otherwise, and the release-note view mirrors releaseNote.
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

public class NoticeContentBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.sv_content, 3);
        sViewsWithIds.put(R.id.btn_click_ok, 4);
    }

    public final Button okButton;
    private final LinearLayout rootLayout;
    @Nullable
    private NoticeViewModel viewModel;
    public final MyScrollView scrollView;
    public final TextView releaseNoteText;
    public final TextView tipsText;
    /**
     * Pending-work bits: 1 isDisplayVersionInfo, 2 tipsContent, 4 releaseNote, 8 view model
     * replaced, 16 full refresh. Bits 32 and 64 are set only on the local copy inside
     * executeBindings. Every bit starts set, until the constructor's invalidateAll narrows the
     * value to 16.
     */
    private long dirtyFlags = -1L;

    public NoticeContentBinding(@NonNull DataBindingComponent component, @NonNull View view) {
        super(component, view, 3);
        // Five view slots: the tagged views 0 to 2 have their tags cleared below, and slots 3 and
        // 4 come from sViewsWithIds. The 3 passed to super is the number of observables that can
        // be registered, matching localFieldId 0 to 2.
        Object[] os = mapBindings(component, view, 5, includes, sViewsWithIds);
        this.okButton = (Button) os[4];
        this.rootLayout = (LinearLayout) os[0];
        this.rootLayout.setTag(null);
        this.scrollView = (MyScrollView) os[3];
        this.releaseNoteText = (TextView) os[2];
        this.releaseNoteText.setTag(null);
        this.tipsText = (TextView) os[1];
        this.tipsText.setTag(null);
        this.setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 16 alone hits every mask in executeBindings (31, 27, 28 and, through the flag read,
            // 32), so every view is rewritten.
            this.dirtyFlags = 16L;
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
        boolean variableSet = true;
        if (1 == variableId) {
            this.setViewModel((NoticeViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(@Nullable NoticeViewModel viewModel) {
        // The field is written before the dirty bit, so the pass requested below reads the new
        // model. A null model is accepted and leaves both texts null after the next pass.
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x8L;
        }
        this.notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return this.onChangeIsDisplayVersionInfo((ObservableBoolean) object, fieldId);
            case 1:
                return this.onChangeTipsContent((ObservableField<String>) object, fieldId);
            case 2:
                return this.onChangeReleaseNote((ObservableField<String>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeIsDisplayVersionInfo(ObservableBoolean isDisplayVersionInfo, int fieldId) {
        // Only fieldId 0 sets a bit; any other property id is ignored and returns false. The other
        // two handlers differ only in the bit they set.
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

    @Override
    protected void executeBindings() {
        String releaseNoteGet = null;
        String tipsTextValue = null;
        String tipsContentGet = null;
        boolean isDisplayVersionInfoGet = false;
        ObservableField<String> releaseNote = null;
        ObservableField<String> tipsContent = null;
        ObservableBoolean isDisplayVersionInfo = null;
        long dirtyFlags;
        // Copy and clear the bits under one lock, so a change that arrives while views are being
        // written sets a fresh bit for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        NoticeViewModel viewModel = this.viewModel;
        if ((dirtyFlags & 31L) != 0L) {
            // Mask 27 (1, 2, 8, 16) re-reads the flag also when only tipsContent changed, because
            // the flag decides whether tipsContent is shown. Example: dirtyFlags 2 re-reads the
            // flag, and if it is false, bit 32 is set so tipsContent is fetched below.
            long viewModelIsDisplayVersionInfoDirtyFlag = dirtyFlags & 27L;
            if (viewModelIsDisplayVersionInfoDirtyFlag != 0L) {
                if (viewModel != null) {
                    isDisplayVersionInfo = viewModel.isDisplayVersionInfo;
                }
                this.updateRegistration(0, isDisplayVersionInfo);
                if (isDisplayVersionInfo != null) {
                    isDisplayVersionInfoGet = isDisplayVersionInfo.get();
                }
                if (viewModelIsDisplayVersionInfoDirtyFlag != 0L) {
                    if (isDisplayVersionInfoGet) {
                        dirtyFlags |= 64L;
                    } else {
                        dirtyFlags |= 32L;
                    }
                }
            }
            // Mask 28 (4, 8, 16): releaseNote does not depend on the other two. Example:
            // dirtyFlags 4 misses masks 27 and 32, so only releaseNoteText is rewritten.
            if ((dirtyFlags & 28L) != 0L) {
                if (viewModel != null) {
                    releaseNote = viewModel.releaseNote;
                }
                this.updateRegistration(2, releaseNote);
                if (releaseNote != null) {
                    releaseNoteGet = releaseNote.get();
                }
            }
        }
        // tipsContent is fetched and registered only when the flag was just read as false; while
        // it is true this pass leaves tipsContent unread.
        if ((32L & dirtyFlags) != 0L) {
            if (viewModel != null) {
                tipsContent = viewModel.tipsContent;
            }
            this.updateRegistration(1, tipsContent);
            if (tipsContent != null) {
                tipsContentGet = tipsContent.get();
            }
        }
        if ((27L & dirtyFlags) != 0L) {

            // This uses the same mask as the flag read, so the value tested here was freshly read
            // in this pass.
            if (isDisplayVersionInfoGet) {
                tipsTextValue = this.tipsText.getResources().getString(R.string.new_version_tips);
            } else {
                tipsTextValue = tipsContentGet;
            }
        }
        if ((dirtyFlags & 28L) != 0L) {
            TextViewBindingAdapter.setText(this.releaseNoteText, releaseNoteGet);
        }
        if ((27L & dirtyFlags) != 0L) {
            TextViewBindingAdapter.setText(this.tipsText, tipsTextValue);
        }
    }
}
