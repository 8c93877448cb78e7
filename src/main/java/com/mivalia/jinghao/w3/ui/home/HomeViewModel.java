/*
 * Holds LiveData for a text label and for the left and right battery values; observers read the
 * getters, and the setters use setValue, so they must be called on the main thread.
 */
package com.mivalia.jinghao.w3.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private MutableLiveData<Integer> mLeftBatValue;
    private MutableLiveData<Integer> mRightBatValue;

    /**
     * Only the text starts with a value; the battery values stay unset until their setters are
     * first called.
     */
    public HomeViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
        mLeftBatValue = new MutableLiveData<>();
        mRightBatValue = new MutableLiveData<>();
    }

    public LiveData<String> getText() {
        return mText;
    }

    public void setLeftBatValue(int left) {
        mLeftBatValue.setValue(left);
    }

    public LiveData<Integer> getLeftBatValue() {
        return mLeftBatValue;
    }

    public void setRightBatValue(int right) {
        mRightBatValue.setValue(right);
    }

    public LiveData<Integer> getRightBatValue() {
        return mRightBatValue;
    }





}
