/*
 * Shows the launch screen for two seconds, then opens the login screen when no current user is
 * stored, or the main screen otherwise, and closes itself.
 */
package com.bradavan.recordingpen.activitys;

import android.os.Handler;
import android.os.Message;

import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.User;

/**
 * 欢迎页也就是程序启动页
 */
public class SpashActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_spash;
    }

    @Override
    public void initListener() {
    }

    @Override
    public void initView() {
        final  User currentUser = MyApplication.getInstance().getCurrentUser();
        //延迟两秒,去主页或登陆页
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The user was read before the delay started, not when the message arrives.
                if(currentUser==null){
                    start(LoginActivity.class);
                }else{
                    start(MainActivity.class);
                }
                finish();
            }
        }.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    public void loadData() {
    }

}
