/*
 * Shows a fixed list of five help topics and opens HelpIntroActivity for the tapped one. Each
 * topic's text is a localized string resource, and that same text is sent as the "title" extra.
 * HelpIntroActivity both shows the title in its toolbar and compares it against the same resources
 * to choose which page to load.
 */
package com.mivalia.jinghao.w3.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.adapter.DMInfoQuickAdapter;
import com.mivalia.jinghao.w3.entity.DMEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助
 */
public class HelpActivity extends BaseToolBarActivity {

    private static final String TAG = HelpActivity.class.getSimpleName();
    private RecyclerView rlvDataManagerInfo;
    /**
     * Capacity 5 matches the five topics added in initData.
     */
    private final List<DMEntity> dmInfoList = new ArrayList<>(5);
    private DMInfoQuickAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setVisibility(View.INVISIBLE);
        toolbarTitle.setText(R.string.help);
        rlvDataManagerInfo = findViewById(R.id.rlv_dm_info);
        initData();
        adapter = new DMInfoQuickAdapter(R.layout.item_section_dm_info, dmInfoList);
        rlvDataManagerInfo.setLayoutManager(new LinearLayoutManager(HelpActivity.this, LinearLayoutManager.VERTICAL, false));
        rlvDataManagerInfo.setAdapter(adapter);
        // The position indexes dmInfoList directly because that list is the adapter's data.
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            Intent intent = new Intent(getApplicationContext(), HelpIntroActivity.class);
            intent.putExtra("title", dmInfoList.get(position).itemName);
            startActivity(intent);
        });
    }

    /**
     * Insertion order sets display order. The titles must stay the same string resources that
     * HelpIntroActivity compares against, or the page it opens stays blank.
     */
    private void initData() {
        dmInfoList.clear();
        dmInfoList.add(new DMEntity(false, getResources().getString(R.string.home_introduction)));
        dmInfoList.add(new DMEntity(false, getResources().getString(R.string.test_introduction)));
        dmInfoList.add(new DMEntity(false, getResources().getString(R.string.enhancement_introduction)));
        dmInfoList.add(new DMEntity(false, getResources().getString(R.string.me_introduction)));
        dmInfoList.add(new DMEntity(false, getResources().getString(R.string.op_guide)));
    }
}
