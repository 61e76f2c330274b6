/*
 * Logs a user in with username and password through the request service. On errcode 0 it caches
 * the returned user data in the UserInfo singleton before it reports success. Other errcodes go to
 * onFail and exceptions go to onError, all on the main thread.
 */
package com.bradavan.dtlibrary.contract.user.interactor;

import com.bradavan.dtlibrary.UserInfo;
import com.bradavan.dtlibrary.contract.BaseInteractorImpl;
import com.bradavan.dtlibrary.interfaces.RequestCallBack;
import com.bradavan.dtlibrary.interfaces.user.LoginInteractor;
import com.bradavan.dtlibrary.result.LoginResult;
import com.bradavan.dtlibrary.retrofit.ParamsHelper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Introduction: 登录交互处理类
 */
public class LoginInteractorImpl extends BaseInteractorImpl implements LoginInteractor {


    /**
     * 登录
     * @param username
     * @param password
     * @param callBack
     */
    @Override
    public void login(String username, String password, final RequestCallBack callBack) {
        addSubscription(
                getLoginObservable(username, password)
                        // subscribeOn 指定的就是发射事件的线程。
                        .subscribeOn(Schedulers.io())//设置subscribe事件的工作线程
                        // observeOn 指定的就是订阅者接收事件的线程
                        .observeOn(AndroidSchedulers.mainThread()) // 主要用在事件的处理和UI更新在android中的体现 在UI线程处理数据
                        .subscribe(loginResult -> {
                            if (loginResult.errcode == 0) {
                                // The user data is stored before onSuccess runs, so code in the
                                // callback can already read it from UserInfo.
                                UserInfo.getInstance().setUserData(loginResult.data); //缓存用户数据
                                callBack.onSuccess(loginResult);
                            } else {
                                callBack.onFail(loginResult.errmsg);
                            }
                        }, throwable -> {
                            // Network or parsing failures end here, apart from server-reported
                            // failures, which onFail handles.
                            callBack.onError(throwable);
                        })
        );
    }


    @Override
    public void onDestroy() {
        // Releases the login subscription, so that a late response neither caches data nor calls
        // back.
        unSubscription();
    }

    /**
     * 获取登录请求
     * @param username
     * @param password
     * @return
     */
    private Observable<LoginResult> getLoginObservable(String username, String password) {
        // Returns a request that has not started yet. It only runs when login subscribes to it.
        return mAccessRequestService.login(
                ParamsHelper.buildLoginParams(username, password)
        );
    }

}
