/*
 * Setup menu in which only the pen card does real work; the code, sound and child entries just
 * show a not-available toast. The pen path goes through three steps. It checks BLE support and
 * asks to turn Bluetooth on under BLEREQUEST_CODE. When that result returns, it requests
 * fine-location permission. Finally, on Android 6.0 and later it checks that a location provider
 * is on before starting AddPenActivity. onActivityResult also reads a scan result bundle under
 * REQUEST_CODE, keyed by "result_type" and "result_string".
 */
package com.bradavan.recordingpen.activitys;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.utils.BleUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

public class AddSetupActivity extends BaseActivity {
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rl_code)
    RelativeLayout mRlCode;
    @BindView(R.id.cv_sound)
    CardView mCvSound;
    @BindView(R.id.cv_pen)
    CardView mCvPen;
    @BindView(R.id.cv_child)
    CardView mCvChild;
    //QR code scan result
    private int REQUEST_CODE = 10001;
    //ble
    private int BLEREQUEST_CODE = 10002;
    /**
     * Created in loadData, and used in onActivityResult when the Bluetooth request returns.
     */
    private RxPermissions rxPermissions;

    @Override
    public int getLayoutId() {
        return R.layout.activity_addsetup;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void loadData() {
        rxPermissions = new RxPermissions(this);
    }

    @OnClick({R.id.iv_back, R.id.rl_code, R.id.cv_sound, R.id.cv_pen, R.id.cv_child})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_code:
                ToastUtils.showToast("该功能暂未开放,敬请期待");
                break;
            case R.id.cv_sound:
                ToastUtils.showToast("该功能暂未开放,敬请期待");
                break;
            case R.id.cv_pen:
                // Devices without BLE stop here with a toast. Otherwise the outcome of openBle
                // comes back through onActivityResult with BLEREQUEST_CODE.
                if (BleUtils.isSupportBle(this)) {
                    BleUtils.openBle(this, BLEREQUEST_CODE);
                } else {
                    ToastUtils.showToast("当前设备不支持蓝牙BLE功能");
                }
                break;
            case R.id.cv_child:
                ToastUtils.showToast("该功能暂未开放,敬请期待");
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result type 1 shows the decoded string and type 2 shows a failure toast; any other type
        // does nothing. The early return for missing extras cannot skip the Bluetooth branch,
        // because the two request codes differ.
        if (requestCode == REQUEST_CODE && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.getInt("result_type") == 1) {
                String result = bundle.getString("result_string");
                Toast.makeText(this, "解析结果:" + result, Toast.LENGTH_LONG).show();
            } else if (bundle.getInt("result_type") == 2) {
                Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == BLEREQUEST_CODE) {
            // Checks the adapter state again instead of reading resultCode, so the flow goes on
            // whenever Bluetooth ends up enabled.
            if (BleUtils.isOpenBle(this)) {
                rxPermissions.request("android.permission.ACCESS_FINE_LOCATION").subscribe(granted -> {
                    if (granted) {
                        checkAllPer();
                    } else {
                        // After a denial, a true rationale result means the user can be asked
                        // again. A false result means "don't ask again" was chosen, so the toast
                        // points to the app settings instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                            ToastUtils.showToast("请打开位置权限，否则无法添加设备");
                        } else {
                            ToastUtils.showToast("设置了不再询问，请在设置-应用中打开位置权限");
                        }
                    }
                });
            } else {
                ToastUtils.showToast("请打开蓝牙，否则无法添加设备");
            }
        }
    }

    private void checkAllPer() {

        //判断定位权限
        if (isLocationProviderRequired() && !isGps()) {
            new MaterialDialog.Builder(AddSetupActivity.this)
                    .content("需要打开定位权限")
                    .positiveText("确定")
                    .onPositive((dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // NEW_TASK opens the system location settings as a separate task; after
                        // switching location on, the user has to tap the pen card again.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    })
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    })
                    .negativeText("取消")
                    .show();
        } else {
            start(AddPenActivity.class);
        }
    }

    private boolean isLocationProviderRequired() {
        // True for API level 23 (Android 6.0) and above; older versions go straight to
        // AddPenActivity.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean isGps() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts: network alone is the battery-saving location mode.
        boolean isNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isGps || isNetwork;
    }

}
