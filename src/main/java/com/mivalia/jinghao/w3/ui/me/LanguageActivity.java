/*
 * Lets the user pick Chinese or English as the app language and apply it. The two rows map to
 * language types 2 and 1 for MultiLanguageUtil. The pending choice lives in type and in each row's
 * checked flag. The toolbar save button is enabled only while MultiLanguageUtil reports that the
 * chosen type differs from the active locale. Saving updates the language and restarts
 * MainActivity with clear flags so screens are rebuilt in the new language.
 */
package com.mivalia.jinghao.w3.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.MainActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.entity.DMEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.forrest.commonlib.util.MultiLanguageUtil;

/**
 * 语言
 */
public class LanguageActivity extends BaseToolBarActivity {

    private static final String TAG = LanguageActivity.class.getSimpleName();
    private RecyclerView rlvDataManagerInfo;
    /**
     * Always two rows: index 0 is Chinese and index 1 is English.
     */
    private final List<DMEntity> dmInfoList = new ArrayList<>(2);
    private DMLanguageQuickAdapter adapter;
    /**
     * Language type to apply on save, 2 for Chinese and 1 for English. initData seeds it from the
     * current locale.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setText(R.string.save);
        toolbarTitle.setText(R.string.app_language);
        rlvDataManagerInfo = findViewById(R.id.rlv_lan_type);


        toolbarRight.setOnClickListener(v -> {
            MultiLanguageUtil.getInstance().updateLanguage(type);

            // Passes flag 3 to MainActivity, and the clear-top and clear-task flags drop the
            // activities opened before the language change.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("flag", 3);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
        // The initial enabled state compares the saved language type with the current locale,
        // before any row is tapped.
        boolean needUpdate = MultiLanguageUtil.getInstance().needUpdateLocale(this,
                MultiLanguageUtil.getInstance().getLanguageType());
        toolbarRight.setEnabled(needUpdate);
        initData();
        adapter = new DMLanguageQuickAdapter(R.layout.item_dm_language, dmInfoList);
        rlvDataManagerInfo.setLayoutManager(new LinearLayoutManager(LanguageActivity.this, LinearLayoutManager.VERTICAL, false));
        rlvDataManagerInfo.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            // Tapping the row that is already checked does nothing. Otherwise the two checked
            // flags swap, the list redraws, and the save button state is recomputed for the new
            // type.
            if (position == 0) {
                if (!dmInfoList.get(0).checked) {
                    dmInfoList.get(0).checked = true;
                    dmInfoList.get(1).checked = false;
                    adapter.notifyDataSetChanged();
                    boolean need = MultiLanguageUtil.getInstance().needUpdateLocale(this, 2);
                    toolbarRight.setEnabled(need);
                    type = 2;
                }
            } else if (position == 1) {
                if (!dmInfoList.get(1).checked) {
                    dmInfoList.get(0).checked = false;
                    dmInfoList.get(1).checked = true;
                    adapter.notifyDataSetChanged();
                    boolean need = MultiLanguageUtil.getInstance().needUpdateLocale(this, 1);
                    toolbarRight.setEnabled(need);
                    type = 1;
                }
            }
        });
    }

    private void initData() {
        dmInfoList.clear();
        Locale userLocale = MultiLanguageUtil.getInstance().getLanguageLocale();
        Log.d(TAG, "userLocale = " + userLocale);
        dmInfoList.add(new DMEntity(false, "中文"));
        dmInfoList.add(new DMEntity(false, "English"));
        // Only the language part is compared, so any zh locale preselects Chinese and every other
        // locale preselects English.
        if (userLocale.getLanguage().equals("zh")) {
            dmInfoList.get(0).checked = true;
            type = 2;
        } else {
            dmInfoList.get(1).checked = true;
            type = 1;
        }

    }

    /**
     * Draws a row's name and shows its check icon only when the row is checked. INVISIBLE keeps
     * the icon's space, so the row layout does not shift.
     */
    private static class DMLanguageQuickAdapter extends BaseQuickAdapter<DMEntity, BaseViewHolder> {

        public DMLanguageQuickAdapter(int layoutResId, List<DMEntity> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, DMEntity item) {
            helper.setText(R.id.tv_item_dm_language, item.itemName);
            if (item.checked) {
                helper.getView(R.id.iv_item_lan_check).setVisibility(View.VISIBLE);
            } else {
                helper.getView(R.id.iv_item_lan_check).setVisibility(View.INVISIBLE);
            }
        }
    }
}
