/*
 * Shows a help or agreement page from the app's assets in a WebView, choosing the page from the
 * "title" and optional "jumpFlag" intent extras. Two fixed literal titles open the agreement pages
 * under the zh folder. Otherwise a non-null jumpFlag is appended to the help folder path, and
 * failing that the title is matched against the help topic string resources. The Chinese or
 * English page folder is picked by the current app locale from MultiLanguageUtil.
 */
package com.mivalia.jinghao.w3.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;

import java.util.Locale;

import me.forrest.commonlib.util.MultiLanguageUtil;

/**
 * 这里通过webview 加载 assets html
 *
 */
public class HelpIntroActivity extends BaseToolBarActivity {

    private static final String TAG = HelpIntroActivity.class.getSimpleName();
    /**
     * Both are read from the intent in onCreate before initView, which depends on them.
     */
    private String title;
    private String jumpFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_introduction);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        jumpFlag = intent.getStringExtra("jumpFlag");
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setVisibility(View.INVISIBLE);
        toolbarTitle.setText(title);

        WebView webView = findViewById(R.id.wv_intro);
        WebSettings wSet = webView.getSettings();
        // Wide viewport with overview mode fits the page to the screen width, and built-in zoom
        // with its controls hidden leaves pinch zoom only.
        wSet.setJavaScriptEnabled(true);
        wSet.setSupportZoom(true);
        wSet.setBuiltInZoomControls(true);
        wSet.setDisplayZoomControls(false);
        wSet.setUseWideViewPort(true);
        wSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wSet.setLoadWithOverviewMode(true);

        // These literal checks come before any locale check, so these two pages load from the zh
        // folder whatever the language.
        if (title.equals("服务协议")) {
            webView.loadUrl("file:///android_asset/zh/Protocol_V1.0/UserProtocol.html");
        } else if (title.equals("隐私政策")) {
            webView.loadUrl("file:///android_asset/zh/Protocol_V1.0/PrivacyProtocol.html");
        } else if (jumpFlag != null) {
            // Locale.equals needs both language and country to match Locale.SIMPLIFIED_CHINESE, so
            // any other locale, other Chinese variants included, gets the English folder.
            if (MultiLanguageUtil.getInstance().getLanguageLocale().equals(Locale.SIMPLIFIED_CHINESE)) {
                webView.loadUrl("file:///android_asset/HelpPage" + jumpFlag);
            } else {
                webView.loadUrl("file:///android_asset/HelpPageEnglish" + jumpFlag);
            }
        } else {
            if (MultiLanguageUtil.getInstance().getLanguageLocale().equals(Locale.SIMPLIFIED_CHINESE)) {
                // A title matching none of the five resources loads nothing, leaving the WebView
                // empty.
                if (title.equals(getResources().getString(R.string.home_introduction))) {
                    webView.loadUrl("file:///android_asset/HelpPage/HomePage.html");
                } else if (title.equals(getResources().getString(R.string.test_introduction))) {
                    webView.loadUrl("file:///android_asset/HelpPage/Testing.html");
                } else if (title.equals(getResources().getString(R.string.enhancement_introduction))) {
                    webView.loadUrl("file:///android_asset/HelpPage/Enhancement.html");
                } else if (title.equals(getResources().getString(R.string.me_introduction))) {
                    webView.loadUrl("file:///android_asset/HelpPage/Me.html");
                } else if (title.equals(getResources().getString(R.string.op_guide))) {
                    webView.loadUrl("file:///android_asset/HelpPage/Manual.html");
                }
            } else {
                if (title.equals(getResources().getString(R.string.home_introduction))) {
                    webView.loadUrl("file:///android_asset/HelpPageEnglish/HomePage.html");
                } else if (title.equals(getResources().getString(R.string.test_introduction))) {
                    webView.loadUrl("file:///android_asset/HelpPageEnglish/Testing.html");
                } else if (title.equals(getResources().getString(R.string.enhancement_introduction))) {
                    webView.loadUrl("file:///android_asset/HelpPageEnglish/Enhancement.html");
                } else if (title.equals(getResources().getString(R.string.me_introduction))) {
                    webView.loadUrl("file:///android_asset/HelpPageEnglish/Me.html");
                } else if (title.equals(getResources().getString(R.string.op_guide))) {
                    webView.loadUrl("file:///android_asset/HelpPageEnglish/Manual.html");
                }
            }
        }
    }

    private void initData() {

    }
}
