/*
 * Lets the user rename a sound file and move it to another album. loadData reads the intent
 * extras, splits the song name into an editable base name and a kept suffix, and then requests the
 * album list. The albums fill a list inside a panel that slides up from the bottom, and tapping
 * one replaces album_id. On save, editFile sends the file id, the base name joined with the
 * suffix, and album_id. A progress dialog is shown during the save and is dismissed by either
 * editResult or netFailure.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.result.AlumResult;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.KeyBoardUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EditSongActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.et_songname)
    EditText mEtSongname;
    @BindView(R.id.tv_save)
    TextView mTvSave;
    @BindView(R.id.iv_arrow)
    ImageView mIvArrow;
    @BindView(R.id.rl_special)
    RelativeLayout mRlSpecial;
    @BindView(R.id.rl_special_choose)
    RelativeLayout mRlSpecialChoose;
    @BindView(R.id.tv_specialname)
    TextView mTvSpecialname;
    @BindView(R.id.rv_special)
    RecyclerView mRvSpecial;
    /**
     * Base name shown for editing; suffix is the trailing part from the last dot, appended back
     * unchanged on save.
     */
    private String name;
    private String suffix;
    private AccessRequestService accessRequestService;
    /**
     * Id from the "id" extra that identifies which file the edit request changes.
     */
    private String sound_file_id;
    private List<AlumResult.DataBean> mList = new ArrayList<>();
    private ComAdapter<AlumResult.DataBean> mComAdapter;
    /**
     * Starts as the "album_id" extra and is overwritten when an album row is tapped, so saving
     * without choosing keeps the original album.
     */
    private String album_id;
    /**
     * Prefix joined to each album's relative image path; it is set only by a successful
     * listResult.
     */
    private String domain;
    /**
     * Built once in initView, shown only by editFile, and dismissed by editResult or netFailure.
     */
    private MaterialDialog dialog;



    @Override
    public void initListener() {

    }

    @Override
    public void initView() {

        // Must run before setAdapter, because it is what creates mComAdapter.
        getAdapter();
        mRvSpecial.setAdapter(mComAdapter);
        mRvSpecial.setLayoutManager(new LinearLayoutManager(this));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在修改...");
        dialog = builder.build();


    }

    private void getAdapter() {
        // The adapter holds mList itself, so listResult can add to mList and call
        // notifyDataSetChanged to refresh the rows.
        mComAdapter = new ComAdapter<AlumResult.DataBean>(this, R.layout.choose_special_item, mList) {
            @Override
            public void convert(ComHolder holder, final AlumResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getTitle());
                // A cover is loaded only when the album has a non-empty image path.
                if (bean.getImage() != null && !bean.getImage().equals("")) {
                    holder.loadNetImage(R.id.iv_cover, domain + bean.getImage());
                }
                // Only the last row hides its divider; with 3 albums, position 2 hides it and
                // positions 0 and 1 show it.
                if (holder.getAdapterPosition() == mList.size() - 1) {
                    holder.setVisible(R.id.v_divider, View.GONE);
                } else {
                    holder.setVisible(R.id.v_divider, View.VISIBLE);
                }
                // The click captures this row's bean, records its id and title, and closes the
                // panel (mode 1).
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        album_id = bean.getId();
                        mTvSpecialname.setText(bean.getTitle());
                        togglePop(1);
                    }
                });
            }
        };

    }

    @Override
    public void loadData() {
        String songname = getIntent().getStringExtra("song");
        sound_file_id = getIntent().getStringExtra("id");
        album_id = getIntent().getStringExtra("album_id");
        // split at the last dot so names containing dots keep their full base name; the suffix
        // keeps its dot, and a name without one is all base name with an empty suffix
        int dot = songname.lastIndexOf('.');
        if (dot < 0) dot = songname.length();
        name = songname.substring(0, dot);
        suffix = songname.substring(dot);
        if (name != null) {
            mEtSongname.setText(name);
            mEtSongname.setSelection(name.length());
        }
        String specialname = getIntent().getStringExtra("special");
        mTvSpecialname.setText(specialname);
        // The service must be set before getSpecialList, which uses it at once.
        accessRequestService = ServiceGenerator.getRequestService();
        getSpecialList();

    }


    private void getSpecialList() {
        Observable<AlumResult> mListResultObservable = accessRequestService.getAlumList(ParamsHelper.getAlumlist(0));
        // The request runs on the io scheduler and results are delivered on the main thread,
        // because listResult and netFailure touch views.
        addSubscription(mListResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(alumResult -> listResult(alumResult),
                        throwable -> netFailure()
                )

        );
    }

    /**
     * An errcode of 0 means success; the albums are appended rather than replaced, so a second
     * call would add duplicates.
     */
    final void listResult(AlumResult alumResult) {
        if (alumResult.getErrcode() == 0) {
            mList.addAll(alumResult.getData());
            mComAdapter.notifyDataSetChanged();
            domain = alumResult.getDomain();
        } else {
            ToastUtils.showToast("获取文件列表失败:" + alumResult.getErrmsg());
        }
    }


    /**
     * Shared failure path for both requests; during the list fetch the dialog is not showing, and
     * dismiss is still called.
     */
    public void netFailure() {
        dialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_song;
    }


    /**
     * Save starts the request and hides the album panel straight away, without waiting for the
     * result.
     */
    @OnClick({R.id.iv_back, R.id.tv_save, R.id.iv_delete, R.id.rl_special})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                editFile();
                togglePop(1);
                break;
            case R.id.iv_delete:
                mEtSongname.setText("");
                break;
            case R.id.rl_special:
                // The soft keyboard is closed first so it does not cover the panel as it slides
                // in.
                if (KeyBoardUtil.isSoftShowing(EditSongActivity.this)) {
                    closeKeyboard();
                }
                togglePop(0);
                break;
        }
    }

    private void editFile() {
        // Only empty text is rejected; a name of spaces passes and is sent with the suffix.
        if (TextUtils.isEmpty(mEtSongname.getText().toString())) {
            ToastUtils.showToast("请输入文件名");
        } else {
            dialog.show();
            // The edited base name is joined again with the original suffix. For "demo.song.mp3",
            // name is "demo.song" and suffix is ".mp3"; typing "clip" saves "clip.mp3".
            String full_name = mEtSongname.getText().toString() + suffix;
            // album_id is either the original extra or the last album tapped.
            Observable<BaseResult> mEditObservable = accessRequestService.editFile(ParamsHelper.editFile(sound_file_id, full_name, album_id));
            addSubscription(mEditObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(baseResult -> editResult(baseResult),
                            throwable -> netFailure()
                    )

            );
        }
    }

    /**
     * On success the activity finishes; on failure it stays open with the edited name, so the user
     * can press save again.
     */
    final void editResult(BaseResult baseResult) {
        dialog.dismiss();
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("修改成功");
            finish();
        } else {
            ToastUtils.showToast("修改失败，请重试");
        }
    }

    /**
     * Mode 0 shows the panel with the enter animation; any other value hides it with the exit
     * animation.
     */
    private void togglePop(int mode) {
        if (mode == 0) {
            mRlSpecialChoose.setVisibility(View.VISIBLE);
            mRlSpecialChoose.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_enter_bottom));
        } else {
            mRlSpecialChoose.setVisibility(View.GONE);
            mRlSpecialChoose.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_exit_bottom));
        }
    }

    private void closeKeyboard() {
        // peekDecorView can be null before the window's decor exists, and then there is no token
        // to hide the keyboard with.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


}
