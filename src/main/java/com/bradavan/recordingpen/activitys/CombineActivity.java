/*
 * Lets the user reorder a set of recordings by dragging and merge them into one file. loadData
 * turns the passed paths into Voice items, read from Voice records when type is 0 or copied from
 * Down records otherwise, and initView shows them in a list whose drags go through an
 * ItemTouchHelper. Confirming the combine dialog runs combine, which merges the files on the io
 * scheduler while a progress dialog counts them. A non-empty merged file is then named by the user
 * and saved as a record of the same kind, and the source records and files are removed.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.adapters.CombineAdapter;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.db.Voice;
import com.bradavan.recordingpen.itemtouchhelper.OnStartDragListener;
import com.bradavan.recordingpen.itemtouchhelper.SimpleItemTouchHelperCallback;
import com.bradavan.recordingpen.utils.VoiceManager;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.bradavan.recordingpen.views.CombineDialog;
import com.bradavan.recordingpen.views.CombinedDialog;
import com.bradavan.recordingpen.views.CombiningDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CombineActivity extends BaseActivity implements OnStartDragListener {


    @BindView(R.id.tv_combine)
    TextView mTvCombine;
    @BindView(R.id.tv_cancle)
    TextView mTvCancle;
    @BindView(R.id.rv_song)
    RecyclerView mRvSong;
    private ComAdapter<Voice> mComAdapter;


    List<Voice> mList = new ArrayList<>();
    private CombineAdapter adapter;
    /**
     * 0 means the paths refer to Voice records and the merged file goes to myrecord; any other
     * value means Down records and mgtDownFile.
     */
    private int type;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    public int getLayoutId() {
        return R.layout.activity_combine;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        // The adapter gets this activity as its OnStartDragListener, so a drag it starts arrives
        // in onStartDrag and is passed on to mItemTouchHelper.
        adapter = new CombineAdapter(this, this, mList);
        mRvSong.setAdapter(adapter);
        mRvSong.setHasFixedSize(true);

        mRvSong.setLayoutManager(new LinearLayoutManager(this));

        // SimpleItemTouchHelperCallback receives the adapter that holds the items; attaching the
        // helper to the list enables the drags that onStartDrag begins.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRvSong);


    }

    private void getAdapter() {
        mComAdapter = new ComAdapter<Voice>(this, R.layout.combine_item, mList) {
            @Override
            public void convert(ComHolder holder, Voice bean) {
                holder.setText(R.id.tv_name, bean.name);
                String time = VoiceTimeUtils.getDateStrFromMillis(bean.length);
                holder.setText(R.id.tv_time, time);

            }
        };
    }

    @Override
    public void loadData() {
        type = getIntent().getIntExtra("type", 0);
        // paths is iterated without a null check, so the intent must carry a "paths" list.
        List<String> paths = getIntent().getStringArrayListExtra("paths");

        if (type == 0) {
            for (String path : paths) {
                Voice voice = Voice.getVoiceByPath(path);
                mList.add(voice);
            }
        } else {
            for (String path : paths) {
                // Paths with no Down record are skipped; the record's name, time, path and length
                // are copied into a new Voice so both kinds share one list type.
                Down down = Down.getDownedByPath(path);
                if (down != null) {
                    Voice voice = new Voice();
                    voice.name = down.name;
                    voice.time = down.time;
                    voice.path = down.path;
                    voice.length = down.length;
                    mList.add(voice);
                }

            }
        }

    }

    /**
     * Created on the first confirm and reused on later ones.
     */
    private CombiningDialog dialog;

    @OnClick({R.id.tv_combine, R.id.tv_cancle})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_combine:
                new CombineDialog(this).setOnListener(new CombineDialog.ClickListener() {
                    @Override
                    public void sureClick() {
                        if (dialog == null) {
                            dialog = new CombiningDialog(CombineActivity.this);
                        }
                        dialog.show();
                        combine();
                    }
                }).show();
                break;
            case R.id.tv_cancle:
                finish();
                break;
            default:
                break;
        }
    }


    private void combine() {
        // The files are merged in the order getItems returns the items.
        List<Voice> voices = adapter.getItems();

        // Progress is counted in files: with three items the bar's maximum is 3 and the title
        // starts at (0/3).
        dialog.setMaxPro(voices.size());
        dialog.setTitle("正在合并文件 （0/" + voices.size() + ")");
        //添加合并进度监听
        VoiceManager.getInstance(this).setCombineInterface(new VoiceManager.CombineProgressInterface() {


            @Override
            public void progress(int percent) {
                // progress may be called from the merging thread, so the dialog updates are posted
                // to the UI thread; percent is shown as the number of files done.
                runOnUiThread(() -> {
                    dialog.updatePro(percent);
                    dialog.setTitle("正在合并文件 （" + percent + "/" + voices.size() + ")");
                });
            }


        });

        ArrayList<File> files = new ArrayList<>();

        // The merged record's length is the sum of the source lengths; e.g. 30000 and 45000 give
        // 75000.
        long sumLeng = 0;
        for (Voice voice : voices) {
            files.add(new File(voice.path));
            sumLeng += voice.length;
        }
        String path;
        if (type == 0) {
            path = Environment.getExternalStorageDirectory() + "/myrecord";
        } else {
            path = Environment.getExternalStorageDirectory() + "/mgtDownFile";
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

            }

        }).start();
        // The empty Thread above does no work; the merge runs on the io scheduler and its result
        // comes back on the main thread.
        long finalSumLeng = sumLeng;
        // getOutputVoiceFile runs on the io scheduler with the ordered files and the target
        // folder; finalSumLeng holds sumLeng in a final local so the lambdas can capture it. A
        // null or zero-length result counts as failure and only a toast is shown.
        addSubscription(Observable.fromCallable(() -> VoiceManager.getInstance(this).getOutputVoiceFile(files, path))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(file -> {
            if (file != null && file.length() > 0) {
                dialog.dismiss();
                // Both objects are created, but only the one matching type is filled in and saved.
                Voice voice = new Voice();
                Down down = new Down();
                new CombinedDialog(this).setOnListener(new CombinedDialog.ClickListener() {
                    @Override
                    public void sureClick(String s) {
                        // An empty name keeps the merged file's own name; otherwise the typed text
                        // gets the part after the file name's first dot, e.g. typing "talk" for
                        // "abc.mp3" gives "talk.mp3". Only the record's name changes; the file on
                        // disk keeps its name.
                        if (s.equals("")) {
                            if (type == 0) {
                                voice.name = file.getName();
                            } else {
                                down.name = file.getName();
                            }
                        } else {
                            String[] ss = file.getName().split("\\.");
                            if (type == 0) {
                                voice.name = s + "." + ss[1];
                            } else {
                                down.name = s + "." + ss[1];
                            }
                        }
                        if (type == 0) {
                            voice.path = file.getPath();
                            voice.length = finalSumLeng;
                            voice.time = VoiceTimeUtils.getcurrentDate();
                            voice.save();
                        } else {
                            down.path = file.getPath();
                            down.length = finalSumLeng;
                            down.time = VoiceTimeUtils.getcurrentDate();
                            down.isfinish = true;
                            down.save();
                        }
                        // The sources go only once the merged file is saved under its name.
                        deleteOld(voices);

                        finish();
                    }
                }).show();
            } else {
                dialog.dismiss();
                ToastUtils.showToast("合并失败");
            }
        }));

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    private void deleteOld(List<Voice> voices) {
        // Each source's record is looked up again by its path and deleted before the storage
        // permission is requested, so the records go even if the request is denied.
        for (Voice s : voices) {
            if (type == 0) {
                Voice voice = Voice.getVoiceByPath(s.path);
                voice.delete();
            } else {
                Down down = Down.getDownedByPath(s.path);
                down.delete();
            }

        }

        RxPermissions rxPermissions = new RxPermissions(this);
        // The files are deleted on a new thread, and only when write access is granted; a denial
        // leaves them on disk.
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (Voice s : voices) {
                                    deleteFile(s.path);

                                }
                            }
                        }).start();

                    }

                });

    }

    @Override
    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

}
