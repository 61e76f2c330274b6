/*
 * Hosts the post-login screen, where a radio group of three tabs switches a setup, a music and a
 * personal fragment inside one container. Each fragment is created and added the first time its
 * tab is chosen and afterwards only shown, while the previously visible one is hidden. The
 * activity also starts the media playback service, exits on a second back press within one second,
 * restores the chosen tab across recreation, and finishes a Bluetooth request from the setup
 * fragment by asking for location permission before connecting.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;

import com.bradavan.dtlibrary.utils.Activitystack;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.fragments.MusicFragment;
import com.bradavan.recordingpen.fragments.MyFragment;
import com.bradavan.recordingpen.fragments.SetupFragment;
import com.bradavan.recordingpen.service.MediaPlayService;
import com.bradavan.recordingpen.utils.BleUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

/**
 * 登陆后主页面
 */
public class MainActivity extends BaseActivity {


    @BindView(R.id.fl_container)
    FrameLayout mFlContainer;
    @BindView(R.id.rb_setup)
    RadioButton mRbSetup;
    @BindView(R.id.rb_music)
    RadioButton mRbMusic;
    @BindView(R.id.rb_my)
    RadioButton mRbMy;
    @BindView(R.id.rg_home)
    RadioGroup mRgHome;
    private FragmentManager manager;
    private SetupFragment mSetupFragment;
    private MusicFragment mMusicFragment;
    private MyFragment mMyFragment;
    private Fragment cacheFrag;
    /**
     * Only the bundle key under which the selected tab id is saved.
     */
    private final static String SAVED_INDEX = "10000";
    /**
     * Id of the selected radio button; it is the value saved in onSaveInstanceState.
     */
    private int checkedId;
    /**
     * Time of the last back press that showed the exit hint; starts at 0, so the first press
     * always shows it.
     */
    private long lastTime;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initListener() {
        mRgHome.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setChecked(checkedId);
            }
        });
    }

    @Override
    public void initView() {

    }

    @Override
    public void loadData() {
        //启动音频播放服务
        Intent intent = new Intent(this, MediaPlayService.class);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            // Restores the tab chosen before recreation; check fires the listener, which calls
            // setChecked, and the direct call runs it again.
            checkedId = savedInstanceState.getInt(SAVED_INDEX, checkedId);
            mRgHome.check(checkedId);
            setChecked(checkedId);
        } else {
            // With no saved state the setup tab is the default.
            mRgHome.check(R.id.rb_setup);
            setChecked(R.id.rb_setup);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super is not called, so the fragment manager's state is not saved; after recreation
        // fragments are created fresh by setChecked.
        outState.putInt(SAVED_INDEX, checkedId);
    }

    @Override
    public void onBackPressed() {
        // Two presses within 1000 ms exit. A press at 5000 shows the hint and sets lastTime to
        // 5000; a press at 5600 (600 ms later) finishes all activities, stops the playback service
        // and exits, while one at 6200 (1200 ms later) shows the hint again.
        if (System.currentTimeMillis() - lastTime > 1000) {
            lastTime = System.currentTimeMillis();
            ToastUtils.showToast(this, "再按一次退出应用");
        } else {
            //结束所有activity
            Activitystack.finishAll();
            Intent intent = new Intent(this, MediaPlayService.class);
            stopService(intent);
            super.onBackPressed();//退出应用
        }
    }

    /**
     * 切换不同界面
     *
     * @param checkedId
     */
    public void setChecked(int checkedId) {
        // The id is recorded before the switch, so an id matching no tab is still saved but shows
        // nothing.
        this.checkedId = checkedId;
        switch (checkedId) {
            case R.id.rb_setup:
                if (mSetupFragment == null) {
                    mSetupFragment = new SetupFragment();
                    showFrag(1, mSetupFragment);
                } else {
                    showFrag(2, mSetupFragment);
                }
                break;
            case R.id.rb_music:
                if (mMusicFragment == null) {
                    mMusicFragment = new MusicFragment();
                    showFrag(1, mMusicFragment);
                } else {
                    showFrag(2, mMusicFragment);
                }
                break;
            case R.id.rb_my:
                if (mMyFragment == null) {
                    mMyFragment = new MyFragment();
                    showFrag(1, mMyFragment);
                } else {
                    showFrag(2, mMyFragment);
                }
                break;
        }
    }

    /**
     * 隐藏当前页面，显示指定页面
     * flag 1 add
     * flag 2 show
     */
    private void showFrag(int flag, Fragment frag) {
        // Hides the fragment shown last, then adds the new one (flag 1) or shows the existing one
        // (flag 2), and records it as the one to hide next time, all in one transaction.
        FragmentTransaction transaction = manager.beginTransaction();
        if (cacheFrag != null) {
            transaction.hide(cacheFrag);
        }
        if (flag == 1) {
            transaction.add(R.id.fl_container, frag);
        } else {
            transaction.show(frag);
        }
        cacheFrag = frag;
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not read; Bluetooth state is checked directly. If it is on, location
        // permission is requested and granted permission lets the setup fragment connect.
        if (requestCode == mSetupFragment.BLEREQUEST_CODE) {
            if (BleUtils.isOpenBle(this)) {
                RxPermissions rxPermissions = new RxPermissions(this);
                rxPermissions
                        .request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .subscribe(granted -> {
                            if (granted) {
                                mSetupFragment.connect();
                            } else {
                                // The rationale check is false once the user chose not to be asked
                                // again, so the second toast points to the app settings.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    ToastUtils.showToast("请打开位置权限，否则无法操作设备");
                                } else {
                                    ToastUtils.showToast("设置了不再询问，请在设置-应用中打开位置权限");
                                }
                            }
                        });
            } else {
                ToastUtils.showToast("请打开蓝牙，否则连接设备");
            }
        }
    }
}
