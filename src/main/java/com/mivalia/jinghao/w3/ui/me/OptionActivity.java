/*
 * Builds the options screen: a four-row list whose first two rows open the device and language
 * screens, plus two underlined links that open HelpIntroActivity with a title extra for the
 * service agreement or the privacy policy.
 */
package com.mivalia.jinghao.w3.ui.me;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.adapter.DMInfoQuickAdapter;
import com.mivalia.jinghao.w3.entity.DMEntity;

import java.util.ArrayList;
import java.util.List;

import me.forrest.commonlib.util.CommonUtil;

public class OptionActivity extends BaseToolBarActivity {
    private static final String TAG = "OptionActivity";
    private RecyclerView rlvDataManagerInfo;
    private DMInfoQuickAdapter adapter;
    /**
     * The order of the rows added here fixes the click positions handled in initView.
     */
    private final List<DMEntity> dmInfoList = new ArrayList<>(5);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setVisibility(View.INVISIBLE);
        toolbarTitle.setText(R.string.option);
        rlvDataManagerInfo = findViewById(R.id.rlv_dm_info);
        // The rows are filled before the adapter is created around this list, so they are present
        // when the adapter is first attached.
        initData();
        adapter = new DMInfoQuickAdapter(R.layout.item_section_dm_info, dmInfoList);
        rlvDataManagerInfo.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rlvDataManagerInfo.setAdapter(adapter);
        // Positions follow initData: 0 is my devices and 1 is language, while the version and
        // about rows (2 and 3) do nothing when clicked.
        adapter.setOnItemClickListener((adapter, view, position) -> {
            if (position == 0) {
                startActivity(new Intent(getApplicationContext(), MyDevicesActivity.class));
            } else if (position == 1) {
                startActivity(new Intent(getApplicationContext(), LanguageActivity.class));
            }
        });
        LinearLayout layout = findViewById(R.id.ll_policy);
        TextView tvUserProtocol = findViewById(R.id.tv_user_protocol);
        //给TextView或textview加下画线的方法
        tvUserProtocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // setFlags replaces every paint flag, so anti-aliasing has to be switched back on after
        // the underline is set.
        tvUserProtocol.getPaint().setAntiAlias(true);//抗锯齿
        tvUserProtocol.setOnClickListener(v -> {
            Intent intent = new Intent(this, HelpIntroActivity.class);
            // The agreement title is passed under the key "title"; the privacy link below passes
            // its own title the same way.
            intent.putExtra("title", "服务协议");
            startActivity(intent);
        });
        TextView tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
        //给TextView或textview加下画线的方法
        tvPrivacyPolicy.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // setPaintFlags also replaces all existing flags, so anti-aliasing is turned on again here
        // as well.
        tvPrivacyPolicy.getPaint().setAntiAlias(true);//抗锯齿
        tvPrivacyPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(this, HelpIntroActivity.class);
            intent.putExtra("title", "隐私政策");
            startActivity(intent);
        });
    }

    private void initData() {
        // Clearing first keeps the list at four rows if initData runs again; only the version row
        // has a value, which is the app's version name.
        dmInfoList.clear();
        dmInfoList.add(new DMEntity(false, getResources().getString(R.string.my_devices), ""));
        dmInfoList.add(new DMEntity(false, getResources().getString(R.string.language_set), ""));
        dmInfoList.add(new DMEntity(false, getResources().getString(R.string.version_update), CommonUtil.getVersionName(getApplicationContext())));
        dmInfoList.add(new DMEntity(false, getResources().getString(R.string.about), ""));
    }
}
