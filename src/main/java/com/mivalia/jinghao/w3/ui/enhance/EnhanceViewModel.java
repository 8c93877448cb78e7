/*
 * Keeps one LiveData string, set to a fixed message in the constructor, and exposes it read-only
 * through getText for observers.
 */
package com.mivalia.jinghao.w3.ui.enhance;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class EnhanceViewModel extends ViewModel {
    private MutableLiveData<String> mText;
    public EnhanceViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
