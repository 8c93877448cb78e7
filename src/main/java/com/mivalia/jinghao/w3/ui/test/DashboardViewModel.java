package com.mivalia.jinghao.w3.ui.test;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The Test tab's ViewModel: one fixed text as read-only LiveData.
 */
public class DashboardViewModel extends ViewModel {
    private final MutableLiveData<String> mText = new MutableLiveData<>("This is test fragment");

    public LiveData<String> getText() {
        return mText;
    }
}
