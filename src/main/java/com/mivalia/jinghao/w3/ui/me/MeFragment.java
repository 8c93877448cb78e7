/*
 * Hosts the "me" tab. It inflates the tab's layout, sets the activity's status bar color, and
 * wires three rows to open the data management, help and option screens.
 */
package com.mivalia.jinghao.w3.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.ui.enhance.EnhanceViewModel;

public class MeFragment extends Fragment {

    private static final String TAG = MeFragment.class.getSimpleName();
    private EnhanceViewModel enhanceViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate]");
        super.onCreate(savedInstanceState);
        // Logs the language of the context's current configuration locale; getContext is available
        // because onCreate runs after the fragment is attached.
        Log.d(TAG, "language = "+getContext().getResources().getConfiguration().locale.getLanguage());

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        enhanceViewModel =
                new ViewModelProvider(this).get(EnhanceViewModel.class);
        View root = inflater.inflate(R.layout.fragment_me, container, false);
        // The color is set on the host activity's window, so it applies to the whole activity
        // rather than only to this fragment.
        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.red_bg_jh));
        initView(root);
        return root;
    }

    private void initView(View root) {

        // Each row only starts its screen, and no extras are passed.
        root.findViewById(R.id.rl_dm).setOnClickListener(v -> startActivity(new Intent(getContext(), DataManagerActivity.class)));
        root.findViewById(R.id.rl_help).setOnClickListener(v -> startActivity(new Intent(getContext(), HelpActivity.class)));
        root.findViewById(R.id.rl_option).setOnClickListener(v -> startActivity(new Intent(getContext(), OptionActivity.class)));
    }
}
