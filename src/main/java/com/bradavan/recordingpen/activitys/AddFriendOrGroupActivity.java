/*
 * Menu screen that routes to one of four screens: add a friend, add from the address book, join a
 * group, or create a group. Each option opens its screen and then finishes this one. The back icon
 * only finishes.
 */
package com.bradavan.recordingpen.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.recordingpen.R;

public class AddFriendOrGroupActivity extends BaseActivity {
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rl_add_friend)
    RelativeLayout mRlAddFriend;
    @BindView(R.id.rl_add_book)
    RelativeLayout mRlAddBook;
    @BindView(R.id.rl_add_group)
    RelativeLayout mRlAddGroup;
    @BindView(R.id.rl_create_group)
    RelativeLayout mRlCreateGroup;

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_friend_or_group;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initListener() {

    }

    @OnClick({R.id.iv_back, R.id.rl_add_friend, R.id.rl_add_book, R.id.rl_add_group, R.id.rl_create_group})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_add_friend:

                // Finishing right after opening the target means this menu is not left on the back
                // stack, so going back from the target skips it.
                start(AddFriendActivity.class);
                finish();
                break;
            case R.id.rl_add_book:
                start(AddressFriendActivity.class);
                finish();
                break;
            case R.id.rl_add_group:
                start(AddGroupActivity.class);
                finish();
                break;
            case R.id.rl_create_group:
                start(CreateGroupActivity.class);
                finish();
                break;
            default:
                break;
        }
    }
}
