/*
 * Shows the music tab: its layout holds a container for a child album list fragment and a button
 * that opens album management. All the setup happens in initView, so the initData and initListener
 * hooks stay empty, and the click handler is bound by ButterKnife through the annotation on
 * onViewClicked.
 */
package com.bradavan.recordingpen.fragments;

import android.content.Intent;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.activitys.SpecialManagerActivity;

/**
 * Description:音乐页面，我的专辑列表，标题栏进入专辑管理
 */
public class MusicFragment extends BaseFragment {

    /**
     * Bound in BaseFragment.onCreateView; only its click is used, through the OnClick method
     * below.
     */
    @BindView(R.id.tv_manager)
    TextView mTvManager;

    @Override
    public int getLayoutID() {
        return R.layout.fragment_music;
    }

    @Override
    public void initView() {
        // The album list is type 0 (all of my albums). It is added once; a recreated fragment
        // manager already holds it.
        if (getChildFragmentManager().findFragmentById(R.id.fl_special) == null) {
            // A child fragment manager ties the album list's lifecycle to this fragment rather
            // than to the activity.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_special, new SpecialFragment(0))
                    .commit();
        }
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {

    }

    @OnClick(R.id.tv_manager)
    public void onViewClicked() {
        // Starts the management screen without extras or a result request, so any changes made
        // there are not passed back to this fragment.
        startActivity(new Intent(getActivity(), SpecialManagerActivity.class));
    }
}
