/*
 * Shows the signed-in user's nickname and avatar, and links to the app's personal pages. Each time
 * the page resumes, setInfo reads the user held by MyApplication. If that user has no avatar,
 * loadinfo fetches the profile from the server. infoResult then draws the reply, saves it to the
 * stored User and puts that user back into MyApplication, so later resumes read the new values.
 * onViewClicked maps each bound view id to an activity to start, except the shop entry, which only
 * shows a toast.
 */
package com.bradavan.recordingpen.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.activitys.AboutUsActivity;
import com.bradavan.recordingpen.activitys.CollectActivity;
import com.bradavan.recordingpen.activitys.DownListActivity;
import com.bradavan.recordingpen.activitys.FriendOrGroupActivity;
import com.bradavan.recordingpen.activitys.MyVoiceActivity;
import com.bradavan.recordingpen.activitys.PersonInfoActivity;
import com.bradavan.recordingpen.activitys.PhoneRecordActivity;
import com.bradavan.recordingpen.activitys.SettingActivity;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.result.UserResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import de.hdodenhof.circleimageview.CircleImageView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Description:我的页面
 */
public class MyFragment extends BaseFragment{

    @BindView(R.id.iv_icon)
    CircleImageView mIvIcon;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.rl_friends)
    RelativeLayout mRlFriends;
    @BindView(R.id.rl_collect)
    RelativeLayout mRlCollect;
    @BindView(R.id.rl_shop)
    RelativeLayout mRlShop;
    @BindView(R.id.rl_set)
    RelativeLayout mRlSet;
    @BindView(R.id.rl_about)
    RelativeLayout mRlAbout;
    Unbinder unbinder;
    @BindView(R.id.iv_noise)
    ImageView mIvNoise;
    @BindView(R.id.iv_downlist)
    ImageView mIvDownlist;
    @BindView(R.id.iv_phone)
    ImageView mIvPhone;

    @Override
    public int getLayoutID() {
        return R.layout.fragment_my;
    }

    @Override
    public void initView() {
    }

    private void setInfo(){
        // The name always comes from the application's user, whatever the avatar check below
        // decides.
        mTvName.setText(MyApplication.getInstance().getCurrentUser().nickname);
        String imgurl=MyApplication.getInstance().getCurrentUser().avatar;
        // A null or empty avatar, for example "", starts a server request instead of drawing an
        // image. That happens on every resume until a non-empty image has been saved.
        if( imgurl != null && !imgurl.equals("")){
            Glide.with(this).load(imgurl).into(mIvIcon);
        }else {
            loadinfo();
        }
    }

    private void loadinfo() {
        // 网络请求服务API
        AccessRequestService accessRequestService = ServiceGenerator.getRequestService();
        Observable<UserResult> mgetinfoResultObservable = accessRequestService.getInfo(ParamsHelper.getInfo());
        // The request runs on an IO thread and its result is delivered on the main thread, so
        // infoResult and netFailure may touch views. An error goes to netFailure, not to
        // infoResult.
        addSubscription(mgetinfoResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(userResult -> infoResult(userResult), throwable -> netFailure()));
    }

    /**
     * Only errcode 0 changes anything; any other code is dropped without a message. A missing or
     * empty image leaves the current icon in place, but the nickname is always replaced.
     */
    final void infoResult(UserResult userResult) {
        if (userResult.getErrcode() == 0) {
            UserResult.DataBean bean = userResult.getData();
            if (bean.getImage() != null && !bean.getImage().equals("")) {
                Glide.with(this).load(bean.getImage()).into(mIvIcon);
            }
            mTvName.setText(bean.getNickname());
            // The User row is looked up separately from the application's copy and is only updated
            // when one exists. If none exists, the views change but nothing is saved.
            User currentUser = User.getCurrentUser();
            if (currentUser != null) {
                currentUser.nickname = bean.getNickname();
                // A sex that is not a decimal integer keeps the stored one; the rest is saved.
                try {
                    currentUser.sex = Integer.parseInt(bean.getSex());
                } catch (NumberFormatException ignored) {
                }
                currentUser.phone = bean.getContact_mobile();
                // The avatar is stored even when it is empty. In that case the next resume sends
                // the request again.
                currentUser.avatar = bean.getImage();
                currentUser.save();
                // Setting the saved user back on the application is what lets setInfo show these
                // values without another request.
                MyApplication.getInstance().setCurrentUser(currentUser);
            }
        }
    }

    private void netFailure() {
        ToastUtils.showToast(R.string.net_error);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume shows changes made to the application's user while another
        // page was on top.
        setInfo();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {

    }

    /**
     * One handler serves all nine bound ids; an id missing from the switch would do nothing.
     */
    @OnClick({R.id.iv_icon, R.id.rl_friends, R.id.rl_collect, R.id.rl_shop, R.id.rl_set, R.id.rl_about,R.id.iv_noise,R.id.iv_downlist,R.id.iv_phone})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_icon:
                startActivity(new Intent(getActivity(), PersonInfoActivity.class));
                break;
            case R.id.rl_friends:
                startActivity(new Intent(getActivity(), FriendOrGroupActivity.class));
                break;
            case R.id.rl_collect:
                startActivity(new Intent(getActivity(), CollectActivity.class));
                break;
            case R.id.rl_shop:
                // This entry opens no page; it only tells the user the feature is not open yet.
                ToastUtils.showToast(getActivity(),"该功能暂未开放");
                break;
            case R.id.rl_set:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.rl_about:
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;
            case R.id.iv_noise:
                startActivity(new Intent(getActivity(), MyVoiceActivity.class));
                break;
            case R.id.iv_downlist:
                startActivity(new Intent(getActivity(), DownListActivity.class));
                break;
            case R.id.iv_phone:
                startActivity(new Intent(getActivity(), PhoneRecordActivity.class));
                break;
        }
    }
}
