/*
 * Looks up another user by phone number and sends a friend request for the user it finds. The
 * screen works in two steps: search() fills the result row and stores the found uid in friend_uid,
 * and add() later sends that uid. Each step posts a delayed handler message and records in choice
 * which progress dialog showdialog() should open. Every reply or failure path removes that pending
 * message and dismisses the matching dialog.
 */
package com.bradavan.recordingpen.activitys;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bradavan.dtlibrary.utils.PatternUtils;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.SearchResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import de.hdodenhof.circleimageview.CircleImageView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * @描述 添加好友
 */

public class AddFriendActivity extends BaseActivity {
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.et_accout)
    EditText mEtAccout;
    @BindView(R.id.rl_search)
    RelativeLayout mRlSearch;
    @BindView(R.id.iv_icon)
    CircleImageView mIvIcon;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.tv_accout)
    TextView mTvAccout;
    @BindView(R.id.btn_add)
    Button mBtnAdd;
    @BindView(R.id.rl_search_item)
    RelativeLayout mRlSearchItem;
    /**
     * Created in loadData and used by both search() and add().
     */
    private AccessRequestService accessRequestService;
    /**
     * The searching progress dialog; adialog below is the adding one. netFailure and showdialog
     * choose between them.
     */
    private MaterialDialog dialog;
    private MaterialDialog adialog;
    String friend_uid;
    /**
     * Set just before each request so that showdialog() and the result handlers use the dialog for
     * that request.
     */
    private int choice = 0;//1搜索 0添加
    @Override
    public int getLayoutId() {
        return R.layout.activity_add_friend;
    }

    @Override
    public void loadData() {
        accessRequestService = ServiceGenerator.getRequestService();
    }


    @Override
    public void initView() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在搜索...");
        dialog = builder.build();
        MaterialDialog.Builder rbuilder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在添加...");
        adialog = rbuilder.build();
    }

    @Override
    public void initListener() {

    }

    @OnClick({R.id.iv_back, R.id.rl_search, R.id.btn_add})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_search:
                // The account must be non-empty and then must pass the phone-format check; either
                // failure shows a toast and sends no request.
                if (TextUtils.isEmpty(mEtAccout.getText().toString())) {
                    ToastUtils.showToast(R.string.please_input_phone);
                    return;
                }
                boolean b = PatternUtils.isPhone(mEtAccout.getText().toString());
                if (!b) {
                    ToastUtils.showToast(R.string.input_correct_phone);
                    return;
                }
                search();
                break;
            case R.id.btn_add:
                add();
                break;
            default:
                break;
        }
    }

    private void add() {
        choice = 0;
        // Posts message -1000 with a 500 ms delay; addResult and netFailure remove it, so a reply
        // within that time cancels it before delivery.
        dialogHandler.sendEmptyMessageDelayed(-1000, 500);

        // friend_uid is assigned only in searchResult on a successful search, so the request
        // targets the user from the most recent successful search.
        Observable<BaseResult> maddResultObservable = accessRequestService.addFriend(ParamsHelper.addFriend(friend_uid));
        addSubscription(maddResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(baseResult -> addResult(baseResult),
                        throwable -> netFailure(1)
                ));
    }

    final void addResult(BaseResult baseResult) {
        dialogHandler.removeMessages(-1000);
        adialog.dismiss();
        // errcode 0 closes the screen; any other code leaves it open with the server's errmsg, so
        // the user can press add again.
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("添加成功");
            finish();
        } else {
            ToastUtils.showToast("添加失败:" + baseResult.errmsg);
        }

    }

    private void search() {
        choice = 1;
        dialogHandler.sendEmptyMessageDelayed(-1000, 500);

        Observable<SearchResult> mSearchResultObservable = accessRequestService.searchFriend(ParamsHelper.searchFriend(mEtAccout.getText().toString()));
        addSubscription(mSearchResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(searchResult -> searchResult(searchResult),
                        throwable -> netFailure(0)
                ));
    }

    final void searchResult(SearchResult searchResult) {
        dialogHandler.removeMessages(-1000);
        dialog.dismiss();
        // On success the row shows the nickname, username and avatar, and the uid is kept for
        // add(); on failure the row is hidden.
        if (searchResult.getErrcode() == 0) {
            mRlSearchItem.setVisibility(View.VISIBLE);
            mTvName.setText(searchResult.getData().getNickname());
            mTvAccout.setText(searchResult.getData().getUsername());
            Glide.with(this).load(searchResult.getData().getImage()).into(mIvIcon);
            friend_uid = searchResult.getData().getUid();
        } else {
            ToastUtils.showToast("搜索失败:" + searchResult.getErrmsg());
            mRlSearchItem.setVisibility(View.GONE);
        }
    }

    /**
     * type 0 comes from search() and dismisses the searching dialog; type 1 comes from add() and
     * dismisses the adding dialog.
     */
    public void netFailure(int type) {
        dialogHandler.removeMessages(-1000);
        if (type == 0) {
            dialog.dismiss();
        } else {
            adialog.dismiss();
        }
        ToastUtils.showToast(R.string.net_error);
    }

    @Override
    public void showdialog() {
        super.showdialog();
        // choice 0 (add) opens adialog and choice 1 (search) opens dialog; for example, search()
        // sets choice to 1, so the searching dialog appears.
        if (choice == 0) {
            adialog.show();
        } else if (choice == 1) {
            dialog.show();
        }
    }
}
