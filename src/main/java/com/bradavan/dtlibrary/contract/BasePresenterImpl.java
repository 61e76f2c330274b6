/*
 * Presenter base with a no-op error hook. onFail passes the failure message on to the given view.
 */
package com.bradavan.dtlibrary.contract;

import com.bradavan.dtlibrary.views.BaseView;

public class BasePresenterImpl {
    public void onError(Throwable throwable){}
    public void onFail(String error, BaseView view){
        view.onFail(error);
    }
}
