/*
 * Base class for the interactors. Each instance builds its own AccessRequestService in the
 * constructor. It gathers the Rx subscriptions of its requests in one CompositeSubscription,
 * created on the first add, so that unSubscription can cancel them together. Null subscriptions
 * are ignored, and calling unSubscription before any add does nothing.
 */
package com.bradavan.dtlibrary.contract;

import com.bradavan.dtlibrary.retrofit.AccessRequestService;
import com.bradavan.dtlibrary.retrofit.ServiceGenerator;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Introduction: 交互处理基类, 提供请求服务和订阅管理
 */
public class BaseInteractorImpl {
    protected AccessRequestService mAccessRequestService;
    private CompositeSubscription mCompositeSubscription;

    public BaseInteractorImpl() {
        mAccessRequestService = ServiceGenerator.getRequestService();
    }

    public void addSubscription(Subscription s) {
        if (s == null) return;
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new CompositeSubscription();
        }
        mCompositeSubscription.add(s);
    }

    /**
     * Cancels the pending requests; anything added afterwards is cancelled at once.
     */
    public void unSubscription() {
        if (mCompositeSubscription != null) {
            mCompositeSubscription.unsubscribe();
        }
    }
}
