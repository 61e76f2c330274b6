/*
 * Lets the user write a comment for the item whose id arrives in the starting intent, and posts it
 * to the server. The progress dialog is built in initView, and the service and id are fetched in
 * loadData, so both must run before the publish button is tapped. The request runs on an IO
 * thread, and its result is handled on the main thread. On success it returns RESULT_OK to the
 * caller and closes the screen; otherwise it shows the server's error message.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 发表评论
 *
 */

public class PublicCommentActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.et_comment)
    EditText mEtComment;
    @BindView(R.id.btn_publish)
    Button mBtnPublish;

    private AccessRequestService accessRequestService;
    private MaterialDialog dialog;
    private Intent intent;
    /**
     * Read from the "id" extra in loadData and sent unchanged with the comment; it is null if the
     * extra is missing.
     */
    String id;

    @Override
    public int getLayoutId() {
        return R.layout.activity_public_comment;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).progress(true, 0).content("正在发布...");
        dialog = builder.build();

    }

    @Override
    public void loadData() {
        intent= getIntent();
        id = intent.getStringExtra("id");

        accessRequestService = ServiceGenerator.getRequestService();
    }


    @OnClick({R.id.iv_back, R.id.btn_publish})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_publish:
                publish();
                break;
            default:
                break;
        }
    }

    /**
     * 发表
     */
    private void publish() {
        // Only an empty field is refused; text made only of spaces passes and is sent.
        if (TextUtils.isEmpty(mEtComment.getText().toString())) {
            ToastUtils.showToast("请输入评论内容");
        } else {
            dialog.show();
            Observable<BaseResult> mpublishObservable = accessRequestService.publicComment(ParamsHelper.publicComment(id, mEtComment.getText().toString()));
            // The dialog stays up until publishResult or netFailure dismisses it, so both the
            // success and the error path of the request must reach one of them.
            addSubscription(mpublishObservable
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(baseResult -> publishResult(baseResult)
                                    , throwable -> netFailure())
            );
        }
    }

    final void publishResult(BaseResult baseResult) {
        dialog.dismiss();
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("发表成功");
            // The starting intent is passed back as the result data, so the caller receives the
            // same id extra it supplied.
            setResult(RESULT_OK,intent);
            finish();
        } else {
            ToastUtils.showToast("发表失败:" + baseResult.errmsg);
        }
    }


    public void netFailure() {
        dialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }
}
