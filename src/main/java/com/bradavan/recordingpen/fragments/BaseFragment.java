package com.bradavan.recordingpen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the tab fragments. The layout is inflated and bound, then initData runs before initView
 * (views may be built from what initData reads) and initListener last.
 */
public abstract class BaseFragment extends Fragment {

    private CompositeSubscription compositeSubscription;
    private Unbinder mUnbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutID(), container, false);
        // Bound views stay valid until onDestroy, where the unbinder is released.
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
        initView();
        initListener();
    }

    public abstract int getLayoutID();

    public abstract void initView();

    public abstract void initListener();

    /**
     * 获取数据初始化
     */
    public abstract void initData();

    public void addSubscription(Subscription s) {
        // A null subscription is ignored, so callers may pass a request result directly.
        if (s == null) return;
        if (this.compositeSubscription == null) {
            // The container is created lazily, so a fragment that never subscribes never allocates
            // one.
            this.compositeSubscription = new CompositeSubscription();
        }
        this.compositeSubscription.add(s);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests are dropped so their results never reach a destroyed fragment.
        if (this.compositeSubscription != null) {
            // Once unsubscribed, the container unsubscribes anything added later at once, so a
            // late addSubscription does not run.
            this.compositeSubscription.unsubscribe();
        }
        if (mUnbinder != null) {
            mUnbinder.unbind();
            // The field is cleared so a second onDestroy does not unbind twice.
            mUnbinder = null;
        }
    }
}
