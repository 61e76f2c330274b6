/*
 * Sends a change-password request built from the old and new passwords. The response is read on
 * the main thread and routed to the callback. errcode 0 calls onSuccess, any other errcode calls
 * onFail with errmsg, and a thrown error calls onError. onDestroy drops pending requests.
 */
package com.bradavan.dtlibrary.contract.user.interactor;

import com.bradavan.dtlibrary.contract.BaseInteractorImpl;
import com.bradavan.dtlibrary.interfaces.RequestCallBack;
import com.bradavan.dtlibrary.interfaces.user.ChangePwdInteractor;
import com.bradavan.dtlibrary.result.BaseResult;
import com.bradavan.dtlibrary.retrofit.ParamsHelper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Introduction: 修改密码交互处理类
 */
public class ChangePwdInteractorImpl extends BaseInteractorImpl implements ChangePwdInteractor {




    /**
     * 修改密码
     * @param oldpwd
     * @param newpwd
     * @param callBack
     */
    @Override
    public void changePwd(String oldpwd, String newpwd, final RequestCallBack callBack) {
        // ParamsHelper turns the two passwords into the request parameters. The call itself only
        // runs once subscribed below.
        Observable<BaseResult> observable = mAccessRequestService.changePwd(ParamsHelper.buildChangePwdParams(oldpwd,newpwd));
        // The network call runs on an io thread and the callbacks run on the main thread, so the
        // callBack can touch the UI. The subscription is kept so that onDestroy can drop it.
        addSubscription(
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                        new Action1<BaseResult>() {
                            @Override
                            public void call(BaseResult result) {
                                // A response that arrives is not enough for success. Only errcode
                                // 0 counts, and any other code sends the server's errmsg to
                                // onFail.
                                if (result.errcode == 0) {
                                    callBack.onSuccess(result);
                                } else {
                                    callBack.onFail(result.errmsg);
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable error) {
                                callBack.onError(error);
                            }
                        }
                )
        );
    }

    @Override
    public void onDestroy() {
        // Cancels kept subscriptions so that callbacks do not reach a destroyed view.
        unSubscription();
    }






}
