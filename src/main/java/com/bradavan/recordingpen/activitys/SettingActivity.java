/*
 * Settings page whose only actions are going back and opening the password change page; the base
 * class hooks for data, listeners and views do nothing here.
 */
package com.bradavan.recordingpen.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.recordingpen.R;

/**
 * 设置页面：修改密码
 */
public class SettingActivity extends BaseActivity {

    /**
     * ButterKnife fills these bound fields, so they cannot be private.
     */
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rl_update_psd)
    RelativeLayout mRlUpdatePsd;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {

    }

    /**
     * ButterKnife routes clicks on both ids here. The back arrow finishes this page, and the
     * password row opens UpdatePsdActivity through start.
     */
    @OnClick({R.id.iv_back, R.id.rl_update_psd})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_update_psd:
                start(UpdatePsdActivity.class);
                break;
        }
    }
}
