/*
 * Holds app-wide state in the Application object: the current user, the OSS client and bucket, and
 * the cloud and local playlists. onCreate stores the instance for getInstance and starts DtLibrary
 * with a Stetho network interceptor. It then restores the last user, and builds the OSS client
 * only when an endpoint and a bucket are saved.
 */
package com.bradavan.recordingpen;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.recordingpen.constant.Constants;
import com.bradavan.recordingpen.db.Device;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.db.Voice;
import com.bradavan.recordingpen.utils.SPUtils;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局状态: 当前用户, OSS, 播放列表
 */
public class MyApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static MyApplication mInstance;

    private User mCurrentUser;
    private List<Device> mDeviceList = new ArrayList<>();

    //OSS 的 bucket 和客户端, 由 getOssBaseParams() 建立
    public String bucket;
    /**
     * Stays null, like bucket, when no endpoint or bucket is saved, so callers must check it
     * before use.
     */
    public OSS oss;

    //云端播放列表(文件 id)和当前位置
    public List<String> ids = new ArrayList<>();
    /**
     * Current index into ids; nothing here keeps it inside the list's range.
     */
    public int position;

    //本地播放列表
    public List<Voice> mVoices = new ArrayList<>();

    public static MyApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance already works during the calls below.
        mInstance = this;
        DtLibrary.init(this, new StethoInterceptor());
        //上次登录的用户
        mCurrentUser = User.getCurrentUser();
        getOssBaseParams();
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    //设置当前用户并记下 uid, 下次启动时读回; null 表示退出登录
    public void setCurrentUser(User user) {
        mCurrentUser = user;
        // Saves the uid under "uid" for the next start; logging out passes null.
        SPUtils.put(this, "uid", user == null ? null : user.uid);
    }

    public void addDeviceList(Device device) {
        mDeviceList.add(device);
    }

    /**
     * 用保存的 endpoint 和 bucket 建立 OSS 客户端, 没有保存时不建立
     */
    public void getOssBaseParams() {
        String endpoint = SPUtils.get(this, "endpoint", null);
        String bucketName = SPUtils.get(this, "bucket", null);
        // TextUtils.isEmpty treats null and "" alike, so either missing setting skips the OSS
        // setup and leaves oss and bucket as they were.
        if (TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(bucketName)) {
            return;
        }
        OSSCredentialProvider credentialProvider =
                new OSSPlainTextAKSKCredentialProvider(Constants.OSS_ACCESS_KEY_ID, Constants.OSS_ACCESS_KEY_SECRET);
        // The client is built from the access key pair in Constants and the saved endpoint.
        oss = new OSSClient(this, endpoint, credentialProvider);
        bucket = bucketName;
    }
}
