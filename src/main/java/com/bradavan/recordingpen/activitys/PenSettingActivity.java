/*
 * Shows the pen's storage use and Wi-Fi name passed in by the caller, and opens the Wi-Fi setup
 * screen.
 */
package com.bradavan.recordingpen.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.recordingpen.R;

public class PenSettingActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.ll_setwifi)
    RelativeLayout mLlSetwifi;
    @BindView(R.id.tv_capital)
    TextView mTvCapital;
    @BindView(R.id.tv_wifiname)
    TextView mTvWifiname;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pen_setting;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void loadData() {
        int sum = getIntent().getIntExtra("sum", 0);
        int use = getIntent().getIntExtra("use", 0);
        // Missing extras read as 0, e.g. use 12 and sum 64 show "12M/64M".
        mTvCapital.setText(use+"M/"+sum+"M");
        String ssid = getIntent().getStringExtra("ssid");
        // An absent or empty SSID leaves the layout's default text in place.
        if (ssid != null && !ssid.equals("")){
            mTvWifiname.setText(getIntent().getStringExtra("ssid"));
        }
    }

    @OnClick({R.id.iv_back, R.id.ll_setwifi})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_setwifi:
                start(PenWifiActivity.class);
                // Finished after starting PenWifiActivity, so leaving that screen does not return
                // here.
                finish();
                break;
        }
    }
}
