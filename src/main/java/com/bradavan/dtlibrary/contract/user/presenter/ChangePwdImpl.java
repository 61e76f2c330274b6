/*
 * Validates a password change typed into a view and, when every field passes, sends it to an
 * interactor whose reply comes back through this same object. The presenter is its own request
 * callback, so success, failure and error reach the view only while it is still attached.
 * onDestroy stops the interactor and drops both references, after which any late callback is
 * ignored by the null checks.
 */
package com.bradavan.dtlibrary.contract.user.presenter;

import com.bradavan.dtlibrary.R;
import com.bradavan.dtlibrary.contract.user.interactor.ChangePwdInteractorImpl;
import com.bradavan.dtlibrary.interfaces.RequestCallBack;
import com.bradavan.dtlibrary.interfaces.user.ChangePwdPresenter;
import com.bradavan.dtlibrary.result.BaseResult;
import com.bradavan.dtlibrary.utils.TextViewUtils;
import com.bradavan.dtlibrary.views.user.ChangePwdView;

public class ChangePwdImpl implements RequestCallBack<BaseResult>, ChangePwdPresenter {

    private ChangePwdView changePwdView;
    private ChangePwdInteractorImpl interactor;
    public ChangePwdImpl(ChangePwdView changePwdView)
    {
        this.changePwdView=changePwdView;
        interactor=new ChangePwdInteractorImpl();
    }
    @Override
    public void onSuccess(BaseResult baseResult) {
        if(changePwdView!=null)
        {
            // The view gets the server's errmsg field as its success message, not a fixed string.
            changePwdView.changePwdSuccess(baseResult.errmsg);
        }
    }

    @Override
    public void onFail(String fail) {
        if(changePwdView!=null)
        {
            changePwdView.onFail(fail);
        }
    }

    @Override
    public void onError(Throwable throwable) {

        if(changePwdView!=null)
        {
            changePwdView.onError(throwable);
        }
    }

    @Override
    public void changePwd() {
        if (changePwdView != null) {
            String oldpwd = changePwdView.getOldPwd();
            String newpwd = changePwdView.getNewPwd();
            String confirmpwd = changePwdView.getConfirmPwd();
            // Checks run in field order and stop at the first problem, so only one message shows;
            // with both old and new empty, only the old-password prompt appears.
            if (oldpwd.isEmpty()) {
                changePwdView.onFail(TextViewUtils.getTextStr(R.string.pls_old_pwd));
            } else if (newpwd.isEmpty()) {
                changePwdView.onFail(TextViewUtils.getTextStr(R.string.pls_new_pwd));
            } else if (confirmpwd.isEmpty()) {
                changePwdView.onFail(TextViewUtils.getTextStr(R.string.pls_confirm_pwd));
            } else if(!newpwd.contentEquals(confirmpwd)){
                changePwdView.onFail(TextViewUtils.getTextStr(R.string.confirm_pwd));
            }else{
                // Passing this as the callback routes the reply into onSuccess, onFail or onError
                // above.
                interactor.changePwd(oldpwd,newpwd,this);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The interactor is stopped before its field is cleared; clearing the view turns any reply
        // still in flight into a no-op.
        interactor.onDestroy();
        changePwdView=null;
        interactor=null;
    }
}
