package com.mivalia.jinghao.w3.ui.test;

import androidx.lifecycle.ViewModel;

/**
 * The Test tab's ViewModel; TestFragment only obtains it.
 */
public class DashboardViewModel extends ViewModel {
}
