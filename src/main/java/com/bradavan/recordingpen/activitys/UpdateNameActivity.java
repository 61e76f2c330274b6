/*
 * Renames a recording's stored name while keeping its extension. loadData reads the name and path
 * extras and splits the name at its last dot. Save rejects an empty field, then finds the Voice
 * record by path, stores the edited base name with the original suffix joined back on, and closes
 * the screen.
 */
package com.bradavan.recordingpen.activitys;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Voice;

public class UpdateNameActivity extends BaseActivity {


    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.et_name)
    EditText mEtName;
    @BindView(R.id.btn_save)
    Button mBtnSave;
    String name;
    String suffix;
    String path;

    @Override
    public int getLayoutId() {
        return R.layout.activity_update_name;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void loadData() {
        name = getIntent().getStringExtra("name");
        path = getIntent().getStringExtra("path");
        // The file name is split at the last dot: the part before it is edited and the part after
        // it is kept as the suffix. A name with no dot makes substring throw.
        int dot = name.lastIndexOf('.');

        mEtName.setText(name.substring(0, dot));
        // The text set above is exactly dot characters long, so the cursor lands at its end, e.g.
        // "memo.mp3" gives dot 4, the field "memo" and the suffix "mp3".
        mEtName.setSelection(dot);
        suffix = name.substring(dot + 1);
    }

    @OnClick({R.id.iv_back, R.id.iv_delete, R.id.btn_save})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_delete:
                // Only the text field is cleared; the record changes only when save is tapped.
                mEtName.setText("");
                break;
            case R.id.btn_save:
                if (TextUtils.isEmpty(mEtName.getText().toString())){
                    ToastUtils.showToast("请输入歌曲名称");
                }else {

                    edit();
                }
                break;
        }
    }

    private void edit() {

        Voice voice = Voice.getVoiceByPath(path);
        // The dot is put back between the base name and the suffix, e.g. "talk" + "." + "mp3" =
        // "talk.mp3".
        voice.name = mEtName.getText().toString()+"."+suffix;
        voice.save();
        finish();
    }
}
