/*
 * Signs a user in either with phone and password or through QQ, WeChat or Weibo, then stores the
 * session and opens the main screen. Account login validates the fields and calls the login
 * service. Third-party login first gets the platform user through ShareSDK, whose reply lands in
 * onComplete, then sends that openid and a type code to the third-party login service. Both
 * replies lead to loginSuccess, which saves a User, makes it current, replaces the activity stack
 * with MainActivity and fetches the OSS parameters. The type, openid, nickName and isThird fields
 * carry state from the click through the platform callback to loginSuccess.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.bradavan.dtlibrary.utils.AES256Cipher;
import com.bradavan.dtlibrary.utils.Activitystack;
import com.bradavan.dtlibrary.utils.PatternUtils;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.beans.BaseParams;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.result.AddressResult;
import com.bradavan.recordingpen.result.RegisterResult;
import com.bradavan.recordingpen.result.UpdateInfoResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.SPUtils;
import com.facebook.stetho.common.LogUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements PlatformActionListener {
    @BindView(R.id.et_phone)
    EditText mEtPhone;
    @BindView(R.id.et_psd)
    EditText mEtPsd;
    @BindView(R.id.tv_register)
    TextView mTvRegister;
    @BindView(R.id.tv_forgetnum)
    TextView mTvForgetnum;
    @BindView(R.id.btn_login)
    Button mBtnLogin;
    @BindView(R.id.iv_login_weixin)
    ImageView mIvLoginWeixin;
    @BindView(R.id.iv_login_qq)
    ImageView mIvLoginQq;
    @BindView(R.id.iv_login_weibo)
    ImageView mIvLoginWeibo;
    private AccessRequestService accessRequestService;
    private MaterialDialog dialog;
    /**
     * Holds only the latest account-login request; each press of the login button replaces it.
     */
    private Observable<RegisterResult> mLoginResultNowObservable;
    private String openid;
    /**
     * Platform code set in onViewClicked and sent by loginThird: 1 for QQ, 2 for WeChat, 3 for
     * Weibo.
     */
    private String type;
    /**
     * Set only by loginResult2, just before loginSuccess reads it to choose between saving the
     * phone and saving the nickname.
     */
    private boolean isThird = false;//是否是第三方登陆
    /**
     * Platform user name captured in onComplete, saved and sent through updateInfo after a
     * third-party login.
     */
    private String nickName = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        // progress(true, 0) gives an indeterminate spinner; this one dialog is reused by
        // showdialog, netFailure and both result handlers, so initView must run before them.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在登录...");
        dialog = builder.build();
    }

    @Override
    public void loadData() {
        // login and updateInfo call through this field, so they depend on loadData having run;
        // loginThird and getOssBaseParams fetch their own service.
        accessRequestService = ServiceGenerator.getRequestService();

    }

    @OnClick({R.id.btn_login, R.id.tv_register, R.id.tv_forgetnum, R.id.iv_login_qq, R.id.iv_login_weibo, R.id.iv_login_weixin})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_register:
                start(RegisterActivity.class);
                break;
            case R.id.tv_forgetnum:
                start(ForgetPsdActivity.class);
                break;
            case R.id.iv_login_qq://QQ
                // The type is stored now because it is only read later, in onComplete, when the
                // platform reply arrives.
                type = "1";
                loginQQ();
                break;
            case R.id.iv_login_weibo://微博
                type = "3";
                loginWeibo();
                break;
            case R.id.iv_login_weixin://微信
                type = "2";
                loginWeichat();
                break;
        }
    }

    /**
     * 登陆微博
     */
    private void loginWeibo() {
        Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
        sina.SSOSetting(true);
        authorize(sina);
    }

    /**
     * 第三方登陆
     */
    private void loginQQ() {
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.SSOSetting(true);
        authorize(qq);
    }

    /**
     * 第三方微信登陆
     */
    private void loginWeichat() {
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.SSOSetting(true);
        authorize(wechat);
    }


    /**
     * Registers this activity as the listener so the reply comes back through onComplete, onError
     * or onCancel, then asks the platform for its user. SSO is set to false here after each caller
     * set it to true, so false is the setting when showUser runs.
     */
    private void authorize(Platform plat) {
        if (plat == null) {
            return;
        }
        //监听登录
        plat.setPlatformActionListener(this);
        plat.SSOSetting(false);
        plat.showUser(null);

    }

    /**
     * 账号登录
     */
    private void login() {
        final String userName = mEtPhone.getText().toString().trim();
        final String password = mEtPsd.getText().toString();
        // Checks stop at the first failure: empty phone, phone not matching the pattern, empty
        // password, then a password under six characters. The phone is trimmed but the password is
        // not, so "12345" fails the length check while "12345 " with a trailing space passes.
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(R.string.please_input_phone);
        } else {
            if (!PatternUtils.isPhone(userName)) {
                ToastUtils.showToast(R.string.input_correct_phone);
            } else if (TextUtils.isEmpty(password)) {
                ToastUtils.showToast(R.string.input_password_please);
            } else if (password.length() < 6) {
                ToastUtils.showToast("请输入六位或以上的密码!");
            } else {
                // Posts message -1000 after 500 ms; loginResult and netFailure remove it if still
                // pending before dismissing the dialog.
                dialogHandler.sendEmptyMessageDelayed(-1000, 500);
                // The trimmed phone that passed isPhone is the one sent.
                mLoginResultNowObservable = accessRequestService.login(ParamsHelper.login(userName, password));
                // The request runs on the io scheduler and its result or error is delivered on the
                // main thread, where views and the dialog are touched.
                addSubscription(mLoginResultNowObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(registerResult -> loginResult(registerResult), throwable -> {
                    netFailure();
                }));
            }

        }

    }

    /**
     * 登陆成功
     *
     * @param uid
     * @param token
     * @param time
     */
    private void loginSuccess(String uid, String token, String time) {
        // A third-party login leaves the user's stored phone as it is.
        final String userName = mEtPhone.getText().toString().trim();
        // An existing record for this uid is updated in place; otherwise a new one is created.
        User currentUser = User.getUserById(uid);
        if (currentUser == null) {
            currentUser = new User();
        }
        currentUser.uid = uid;
        if (!isThird) {
            currentUser.phone = userName;
        }
        currentUser.type = 1;
        currentUser.token = token;
        if (isThird) {
            currentUser.nickname = nickName;
        }
        currentUser.save();
        MyApplication.getInstance().setCurrentUser(currentUser);
        // The stack is finished before MainActivity is started, so the new activity is not among
        // those finished.
        Activitystack.finishAll();
        Intent managerIntent = new Intent(this, MainActivity.class);
        startActivity(managerIntent);

        // AddressResult 请求OSS基本信息，成功后更新BaseParams
        getOssBaseParams();

        if (isThird) {
            //如果是第三方登陆，拿到的昵称
            updateInfo(nickName, null, null, null, null);
        }
    }

    /**
     * 请求OSS信息, 登录和注册成功后都调用
     */
    static void getOssBaseParams() {
        // Static and package-private so other activities here can call it without an instance. Its
        // subscription is not passed to addSubscription, so it is not tied to this activity's
        // subscriptions.
        Observable<AddressResult> mObservable = ServiceGenerator.getRequestService().getBaseParams(ParamsHelper.getInfo());
        // subscribeOn works wherever it sits in the chain, so this request also runs on io and
        // replies on the main thread.
        mObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AddressResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    // A request error is dropped with no toast; endpoint and bucket stay as
                    // previously stored.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(AddressResult addressResult) {
                        if (addressResult.getErrcode() == 0) {
                            try {
                                // The payload arrives encrypted; it is decoded to JSON text and
                                // parsed into BaseParams by fastjson.
                                String data = AES256Cipher.AES_Decode(addressResult.getData());
                                BaseParams datas = JSONArray.parseObject(data, BaseParams.class);
                                String endpoint = datas.getEndpoint();
                                String bucket = datas.getBucket();
                                // Both values are written before the application's
                                // getOssBaseParams is called.
                                SPUtils.put(MyApplication.getInstance(), "endpoint", endpoint);
                                SPUtils.put(MyApplication.getInstance(), "bucket", bucket);
                                MyApplication.getInstance().getOssBaseParams();
                                LogUtil.e("BaseParams:" + datas.toString());
                            } catch (NoSuchPaddingException e) {
                                e.printStackTrace();
                            } catch (InvalidAlgorithmParameterException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IllegalBlockSizeException e) {
                                e.printStackTrace();
                            } catch (BadPaddingException e) {
                                e.printStackTrace();
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (InvalidKeyException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.showToast("获取BaseParams失败:" + addressResult.getErrmsg());
                        }
                    }
                });
    }

    /**
     * Shared error path for account login, third-party login and profile update: cancels the
     * pending -1000 message, closes the dialog and shows the network error text.
     */
    public void netFailure() {
        dialogHandler.removeMessages(-1000);
        dialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }


    /**
     * Errcode 0 means success; any other code shows the server's errmsg. The time value is turned
     * into text by string concatenation before being passed on.
     */
    final void loginResult(RegisterResult registerResult) {
        dialogHandler.removeMessages(-1000);
        dialog.dismiss();
        if (registerResult.getErrcode() == 0) {
            final String uid = registerResult.getData().getUid();
            final String token = registerResult.getData().getToken();
            final String time = registerResult.getData().getTime() + "";
            loginSuccess(uid, token, time);
        } else {
            ToastUtils.showToast("登录失败:" + registerResult.getErrmsg());
        }
    }

    /**
     * Same as loginResult except that success first sets isThird, so loginSuccess keeps the stored
     * phone, saves the nickname and sends it through updateInfo.
     */
    final void loginResult2(RegisterResult registerResult) {
        dialogHandler.removeMessages(-1000);
        dialog.dismiss();
        if (registerResult.getErrcode() == 0) {
            isThird = true;
            final String uid = registerResult.getData().getUid();
            final String token = registerResult.getData().getToken();
            final String time = registerResult.getData().getTime() + "";
            loginSuccess(uid, token, time);
        } else {
            ToastUtils.showToast("登录失败:" + registerResult.getErrmsg());
        }
    }

    @Override
    public void showdialog() {
        super.showdialog();
        dialog.show();
    }

    /**
     * Runs once the platform returns its user: the platform user id becomes the openid and the
     * user name becomes nickName, and the type stored at click time picks the platform code.
     */
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

        LogUtil.e("login hashmap:" + hashMap.toString());
        PlatformDb platDB = platform.getDb();//获取数平台数据DB
        openid = platDB.getUserId();
        nickName = platDB.getUserName();
        dialogHandler.sendEmptyMessageDelayed(-1000, 500);
        loginThird(openid, type);
    }

    /**
     * 第三方登陆
     *
     * @param openid
     * @param type
     */
    private void loginThird(String openid, String type) {
        AccessRequestService accessRequestService = ServiceGenerator.getRequestService();
        Observable<RegisterResult> observable = accessRequestService.thirdLogin(ParamsHelper.thirdLogin(openid, type));
        addSubscription(observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(registerResult -> loginResult2(registerResult), throwable -> {
                    netFailure();
                }));
    }

    /**
     * Only a toast; no dialog message was posted yet, since that happens in onComplete.
     */
    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        ToastUtils.showToast("登录失败，请重试");
    }

    @Override
    public void onCancel(Platform platform, int i) {
        ToastUtils.showToast("登录取消");
    }

    /**
     * 更新用户信息
     *
     * @param nickname
     * @param sex
     * @param birthday
     * @param contact_mobile
     * @param contact_email
     */
    private void updateInfo(String nickname, String sex, String birthday, String contact_mobile, String contact_email) {
        // A failure goes through netFailure and shows the network error toast even though login
        // itself already succeeded; a reply is only logged by updateResult.
        Observable<UpdateInfoResult> msetinfoResultObservable = accessRequestService.setUserInfo(ParamsHelper.setUserInfo(nickname, sex, birthday, contact_mobile, contact_email));
        addSubscription(msetinfoResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(updateInfoResult -> updateResult(updateInfoResult), throwable -> {
                    netFailure();
                }));
    }


    /**
     * 更新结果
     *
     * @param updateInfoResult
     */
    final void updateResult(UpdateInfoResult updateInfoResult) {
        if (updateInfoResult.getErrcode() == 0) {
            LogUtil.e("修改成功");
        } else {
            LogUtil.e("修改失败");
        }
    }
}
