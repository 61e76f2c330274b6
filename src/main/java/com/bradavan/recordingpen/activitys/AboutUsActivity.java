/*
 * Shows a static about page by loading an HTML file bundled in the app's assets into a WebView
 * during initView. The back icon closes the screen, and no data loading or extra listeners are
 * needed.
 */
package com.bradavan.recordingpen.activitys;

import android.webkit.WebView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.recordingpen.R;

/**
 * @描述 关于我们
 */

public class AboutUsActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.wv)
    WebView mWv;

    @Override
    public int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initView() {
        mWv.loadUrl("file:///android_asset/about.html");
    }

    @Override
    public void initListener() {

    }

    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }
}
