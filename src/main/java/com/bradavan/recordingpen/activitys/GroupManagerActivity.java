/*
 * Runs the settings screen for one group. Each time the screen resumes it sends three requests:
 * pending join applications, group info and a member preview. Each request runs on an io thread
 * and delivers its result on the main thread to a handler that fills the bound views. Renaming
 * goes from a text dialog to edit. Changing the icon goes through a chooser dialog, a permission
 * request, the camera or gallery, a crop activity, saving the bitmap and a multipart upload in
 * editWithPhoto. Both edits end in editResult, which reloads group info, while the bottom button
 * disbands or quits based on the creator id recorded by searchResult.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bradavan.dtlibrary.utils.Activitystack;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.result.ApplyResult;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.GroupMemeberResult;
import com.bradavan.recordingpen.result.GroupResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.views.IconDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The BindView fields refer to views in the activity_group_manager layout returned by getLayoutId;
 * group_id, read from the launching intent in loadData, goes with every request this screen makes.
 */
public class GroupManagerActivity extends BaseActivity {
    /* 头像名称 */
    private static final String PHOTO_FILE_NAME = "icon_photo.jpg";

    /**
     * These request codes pick the branch in onActivityResult: camera and gallery results both
     * lead to crop, and only a successful crop result leads to an upload.
     */
    private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 3;// 结果
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.iv_icon)
    CircleImageView mIvIcon;
    @BindView(R.id.rl_icon)
    RelativeLayout mRlIcon;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.iv_arrow)
    ImageView mIvArrow;
    @BindView(R.id.rl_name)
    RelativeLayout mRlName;
    @BindView(R.id.tv_group_num)
    TextView mTvGroupNum;
    @BindView(R.id.tv_member)
    TextView mTvMember;
    @BindView(R.id.tv_member_num)
    TextView mTvMemberNum;
    @BindView(R.id.rv_member)
    RecyclerView mRvMember;
    @BindView(R.id.rl_member)
    RelativeLayout mRlMember;
    /**
     * vDot is made visible by applyResult when the server reports at least one pending
     * application, and hidden otherwise.
     */
    @BindView(R.id.v_dot)
    View vDot;
    @BindView(R.id.rl_apply)
    RelativeLayout mRlApply;
    /**
     * The button label is set by searchResult from the creator check and is also copied into the
     * confirmation text shown when it is tapped.
     */
    @BindView(R.id.btn_dissolve)
    Button mBtnDissolve;
    /**
     * domain comes from the preview response and is put in front of each member's relative image
     * path when a grid cell is bound.
     */
    private String group_id, domain;
    private ComAdapter<GroupMemeberResult.DataBean> mComAdapter;
    /**
     * Backing list shared with mComAdapter; onResume clears it and previewResult appends the fresh
     * preview, so the two must stay in that order.
     */
    private List<GroupMemeberResult.DataBean> mList = new ArrayList<>();
    private AccessRequestService accessRequestService;
    private MaterialDialog editDialog;
    /**
     * Creator uid from the last successful group info response; the dissolve confirmation compares
     * it with the current user to choose disband or quit.
     */
    private String create_id;
    RxPermissions rxPermissions;
    private File tempFile;
    private Bitmap bitmap;
    String headPath = "";
    /**
     * Absolute path of the saved cropped icon; saveBitmap2file sets it and editWithPhoto reads it
     * as the file to upload.
     */
    private String iconurl = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_group_manager;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        // getAdapter creates mComAdapter, so it must run before the adapter is handed to the
        // RecyclerView.
        getAdapter();
        mRvMember.setAdapter(mComAdapter);
        // Five columns put preview positions 0 to 4 in the first row and 5 to 9 in the second, so
        // the cell at position 9 is the last one in the second row.
        mRvMember.setLayoutManager(new GridLayoutManager(this, 5));
        // The progress dialog is built once and reused for every edit; it is shown in edit and
        // editWithPhoto and dismissed in editResult or when the request fails.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0).content("正在修改...");
        editDialog = builder.build();

    }

    private void getAdapter() {
        // Binds one member avatar per cell from mList; the list object is shared, so later addAll
        // and clear calls on mList change what the adapter shows.
        mComAdapter = new ComAdapter<GroupMemeberResult.DataBean>(this, R.layout.icon_item, mList) {

            @Override
            public void convert(ComHolder holder, GroupMemeberResult.DataBean bean) {
                // Members with a null or empty image path get no image load, so the cell keeps
                // whatever the layout or an earlier bind left there.
                if (bean.getImage() != null && !bean.getImage().equals("")) {
                    holder.loadNetImage(R.id.iv_icon, domain + bean.getImage());
                }
                // With 12 loaded members, size 12 exceeds 9, so the cell at position 9 hides the
                // avatar and shows iv_more; with exactly 9 members the check fails and every cell
                // shows an avatar.
                if (mList.size() > 9) {
                    if (holder.getAdapterPosition() == 9) {
                        holder.setVisible(R.id.iv_icon, View.GONE);
                        holder.setVisible(R.id.iv_more, View.VISIBLE);

                    }
                }
                // Every cell, whichever member it shows, opens the full member list for this
                // group.
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GroupManagerActivity.this, GroupMemberListActivity.class);
                        intent.putExtra("group_id", group_id);
                        startActivity(intent);

                    }
                });
            }

        };
    }

    @Override
    public void loadData() {
        // Permission requests made through this instance are tied to this activity; the icon
        // dialog's camera and album callbacks use it.
        rxPermissions = new RxPermissions(this);

        group_id = getIntent().getStringExtra("group_id");
        accessRequestService = ServiceGenerator.getRequestService();


    }

    /**
     * Reloading on every resume means that, for example, coming back from GroupApplyActivity or
     * GroupMemberListActivity refreshes the application dot, the name and the preview grid.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadApply();
        loadInfo();
        // The clear must come before loadPreview, because previewResult appends; without it each
        // resume would add the preview again after the old entries.
        mList.clear();
        loadPreview();


    }

    private void loadPreview() {
        // subscribeOn moves the network call to an io thread and observeOn delivers to the main
        // thread, so previewResult can touch views; any error only shows the network toast.
        Observable<GroupMemeberResult> mObservable = accessRequestService.getGroupPreview(ParamsHelper.getGroupPreview(group_id));
        addSubscription(mObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::previewResult,
                        throwable -> netFailure()));
    }

    final void previewResult(GroupMemeberResult groupMemeberResult) {
        // A nonzero errcode is ignored without a message, which leaves the grid empty after the
        // clear in onResume.
        if (groupMemeberResult.getErrcode() == 0) {
            mTvMemberNum.setText(groupMemeberResult.getMember_total());
            mList.addAll(groupMemeberResult.getData());
            mComAdapter.notifyDataSetChanged();
            domain = groupMemeberResult.getDomain();
        }
    }

    /**
     * 获取群申请列表
     */
    private void loadApply() {
        // The screen only needs to know whether any application exists, so applyResult looks only
        // at whether the returned data list is empty.
        Observable<ApplyResult> mObservable = accessRequestService.getApplylist(ParamsHelper.getApplylist(group_id, 1, 1));
        addSubscription(mObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::applyResult,
                        throwable -> netFailure()));
    }

    final void applyResult(ApplyResult applyResult) {
        if (applyResult.getErrcode() == 0) {
            if (applyResult.getData().size() != 0) {
                vDot.setVisibility(View.VISIBLE);
            } else {
                vDot.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取群信息
     */
    private void loadInfo() {
        Observable<GroupResult> mObservable = accessRequestService.getGroupInfo(ParamsHelper.getGroupInfo(group_id));
        addSubscription(mObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::searchResult,
                        throwable -> netFailure()));
    }

    /**
     * Fills the name, group number and icon, and decides creator versus member; a nonzero errcode
     * shows the server message instead.
     */
    final void searchResult(GroupResult groupResult) {
        if (groupResult.getErrcode() == 0) {
            mTvName.setText(groupResult.getData().getGroup_name());
            mTvGroupNum.setText(groupResult.getData().getId());
            if (!groupResult.getData().getImage().equals("")) {
                // The group icon is loaded from the returned image value as is, without the domain
                // prefix used for member avatars.
                Glide.with(this).load(groupResult.getData().getImage()).into(mIvIcon);
            }
            // Only the creator keeps the applications row; for anyone else the row is hidden and
            // the button becomes the quit action.
            if (MyApplication.getInstance().getCurrentUser().uid.equals(groupResult.getData().getCreate_uid())) {
                mBtnDissolve.setText("解散群组");
            } else {
                mBtnDissolve.setText("退出群组");
                mRlApply.setVisibility(View.GONE);
            }
            create_id = groupResult.getData().getCreate_uid();
        } else {
            ToastUtils.showToast("获取信息失败:" + groupResult.getErrmsg());
        }
    }

    /**
     * 网络请求失败时执行的方法
     */
    public void netFailure() {
        // Shared error handler for the requests that show no progress dialog; edit and
        // editWithPhoto also dismiss editDialog before calling it.
        ToastUtils.showToast(R.string.net_error);
    }

    @OnClick({R.id.iv_back, R.id.rl_group_num, R.id.rl_icon, R.id.rl_name, R.id.rl_member, R.id.rl_apply, R.id.btn_dissolve})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_icon:
                IconDialog iconDialog = new IconDialog(GroupManagerActivity.this);
                iconDialog.setOnPicListener(new IconDialog.OnPicListener() {
                    @Override
                    public void openCamera() {
                        // The camera branch also needs storage access because the photo is written
                        // to a file at the root of external storage and read back from there.
                        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(granted -> {
                                    if (granted) {
                                        Log.e("dialog", "camera");
                                        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // Without mounted storage no output file is given, and the
                                        // camera branch of onActivityResult then shows the
                                        // no-storage toast instead of cropping.
                                        if (hasSdcard()) {
                                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME)));
                                        }
                                        startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAMERA);
                                    } else {
                                        // Each denied permission gets its own toast: a rationale
                                        // answer means a plain denial, and otherwise the user is
                                        // told to enable it in settings, so two toasts can appear
                                        // in a row.
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(GroupManagerActivity.this, Manifest.permission.CAMERA)) {
                                            ToastUtils.showToast("照相机权限拒绝了");
                                        } else {
                                            ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                        }
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(GroupManagerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            ToastUtils.showToast("读写权限拒绝了");
                                        } else {
                                            ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                        }
                                    }
                                });


                    }

                    @Override
                    public void openPhoto() {
                        // The cropped icon is saved to external storage before it is uploaded, so
                        // the album asks for the storage permission as the camera does.
                        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(granted -> {
                                    if (granted) {
                                        Log.e("dialog", "Album");
                                        // ACTION_PICK with an image type lets the user choose an
                                        // image; the returned content Uri goes to crop in
                                        // onActivityResult.
                                        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
                                        intentFromGallery.setType("image/*"); // 设置文件类型
                                        startActivityForResult(intentFromGallery,
                                                PHOTO_REQUEST_GALLERY);
                                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(GroupManagerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        ToastUtils.showToast("读写权限拒绝了");
                                    } else {
                                        ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                    }
                                });

                    }
                });
                iconDialog.show();

                break;
            case R.id.rl_name:
                // The dialog allows from 1 to 10 characters; the entered name is sent through edit
                // without an image, so the icon stays unchanged.
                new MaterialDialog.Builder(this)
                        .title("修改群名称")
                        .inputRange(1, 10)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .negativeText("取消")
                        .input("请输入群名称", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                if (input.toString().equals("")) {
                                    ToastUtils.showToast("请输入群名称");
                                } else {
                                    edit(input.toString());

                                }
                            }
                        })

                        .show();
                break;
            case R.id.rl_member:
                // Both the member row and any grid cell open the same member list screen with this
                // group's id.
                Intent intent = new Intent(this, GroupMemberListActivity.class);
                intent.putExtra("group_id", group_id);
                startActivity(intent);
                break;
            case R.id.rl_apply:
                Intent intent1 = new Intent(this, GroupApplyActivity.class);
                intent1.putExtra("group_id", group_id);
                startActivity(intent1);
                break;
            case R.id.btn_dissolve:
                // The question reuses the button's current label, so creators are asked about
                // disbanding and members about quitting.
                new MaterialDialog.Builder(this)
                        .content("确定要" + mBtnDissolve.getText() + "吗?")
                        .positiveText("确定")
                        .negativeText("取消")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // create_id is set only by a successful loadInfo. The creator
                                // disbands the group and anyone else quits it, which matches the
                                // button label chosen in searchResult; until then it is null, and
                                // the layout's label is the quit one.
                                if (MyApplication.getInstance().getCurrentUser().uid.equals(create_id)) {
                                    disbandgroup(group_id);
                                } else {
                                    quitgroup(group_id);
                                }

                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
        }
    }

    /**
     * Quitting and disbanding share disbandResult, so on success either action closes this screen
     * and GroupActivity.
     */
    private void quitgroup(String group_id) {
        Observable<BaseResult> observable = accessRequestService.quitGroup(ParamsHelper.quitGroup(group_id));
        addSubscription(observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::disbandResult, throwable -> netFailure()));
    }

    /**
     * 解散群组
     *
     * @param group_id
     */
    private void disbandgroup(String group_id) {
        Observable<BaseResult> observable = accessRequestService.disbandGroup(ParamsHelper.disbandGroup(group_id));

        addSubscription(observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::disbandResult, throwable -> netFailure()));

    }

    private void edit(String name) {
        // The progress dialog is shown before the request starts; editResult or the error handler
        // dismisses it, so every path closes it.
        editDialog.show();

        Observable<BaseResult> meditResultObservable = accessRequestService.editGroup(ParamsHelper.editGroup(name, group_id));
        addSubscription(meditResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::editResult,
                        throwable -> {
                            editDialog.dismiss();
                            netFailure();
                        }));
    }

    /**
     * The server message is shown in both cases; on success GroupActivity is closed through
     * Activitystack by its simple class name, then this screen finishes.
     */
    final void disbandResult(BaseResult baseResult) {
        if (baseResult.errcode == 0) {
            ToastUtils.showToast(baseResult.errmsg);
            Activitystack.finishActivity(GroupActivity.class.getSimpleName());
            finish();
        } else {
            ToastUtils.showToast(baseResult.errmsg);
        }

    }

    final void editResult(BaseResult baseResult) {
        editDialog.dismiss();
        if (baseResult.errcode == 0) {
            // Reloading group info shows the saved name or icon as the server now reports it,
            // rather than the local input.
            loadInfo();
        } else {
            ToastUtils.showToast("修改失败：" + baseResult.errmsg);
        }
    }

    /**
     * Sends the same fields as a plain rename, but as multipart parts next to the image file, so
     * the server receives the signed parameters that ParamsHelper.editGroup builds.
     */
    private void editWithPhoto(String name) {
        editDialog.show();
        // Uses iconurl, so saveBitmap2file must have set it first; the name passed in is the name
        // now shown, so only the icon changes.
        MultipartBody.Part body = prepareFilePart("image", iconurl);
        // add another part within the multipart request
        Map<String, String> paramMap = ParamsHelper.editGroup(name, group_id);
        // Each value from the signed parameter map is wrapped as its own text part; the keys put
        // into the map below must match these names for the server to read them.
        RequestBody mac = createPartFromString(paramMap.get("mac"));
        RequestBody version = createPartFromString(paramMap.get("version"));
        RequestBody rtime = createPartFromString(paramMap.get("rtime"));
        RequestBody platform = createPartFromString(paramMap.get("platform"));
        RequestBody brand = createPartFromString(paramMap.get("brand"));
        RequestBody systemVersion = createPartFromString(paramMap.get("systemVersion"));
        RequestBody uid = createPartFromString(paramMap.get("uid"));
        RequestBody token = createPartFromString(paramMap.get("token"));
        RequestBody id = createPartFromString(paramMap.get("id"));
        RequestBody group_name = createPartFromString(paramMap.get("group_name"));
        RequestBody sign = createPartFromString(paramMap.get("sign"));

        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("systemVersion", systemVersion);
        map.put("brand", brand);
        map.put("mac", mac);
        map.put("version", version);
        map.put("rtime", rtime);
        map.put("platform", platform);
        map.put("uid", uid);
        map.put("token", token);
        map.put("group_name", group_name);
        map.put("id", id);
        map.put("sign", sign);

        // The overload taking a part map and a file part sends a multipart request, unlike the
        // single-map editGroup call used by edit.
        Observable<BaseResult> meditWithPhotoResultObservable = accessRequestService.editGroup(map, body);
        addSubscription(meditWithPhotoResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::editResult,
                        throwable -> {
                            editDialog.dismiss();
                            netFailure();
                        }));



    }

    @NonNull
    private MultipartBody.Part prepareFilePart(String partName, String path) {
        File file = new File(path);

        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse("image/jpeg"),
                        file
                );

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    @NonNull
    private RequestBody createPartFromString(String descriptionString) {
        return RequestBody.create(
                MediaType.parse("multipart/form-data"), descriptionString);
    }

    final boolean hasSdcard() {
        // Only the MEDIA_MOUNTED state counts as available, so storage mounted read-only returns
        // false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the gallery returns no intent, as when the picker is cancelled, nothing is cropped.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            // 从相册返回的数据
            if (data != null) {
                Uri uri = data.getData();
                crop(uri);
            }
        } else if (requestCode == PHOTO_REQUEST_CAMERA) {
            // 从相机返回的数据
            // The camera writes to the fixed file named by PHOTO_FILE_NAME, which was passed
            // as EXTRA_OUTPUT in openCamera, and that file is cropped from here; a camera given
            // EXTRA_OUTPUT may answer with no intent, so data is not read.
            if (hasSdcard()) {
                tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                crop(Uri.fromFile(tempFile));
            } else {
                Toast.makeText(GroupManagerActivity.this, "未找到存储卡，无法存储照片！",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PHOTO_REQUEST_CUT && resultCode == RESULT_OK) {
            try {
                // 从剪切图片返回的数据
                bitmap = data.getParcelableExtra("data");
                // This sets iconurl to the path that editWithPhoto uploads from, so it must run
                // before that call.
                saveBitmap2file(bitmap, "head");
                editWithPhoto(mTvName.getText().toString());

            } catch (Exception e) {
                // Any failure in saving or building the upload is only printed, so the user sees
                // no message and the progress dialog may not have been shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes bmp to a fixed path at the root of external storage, records that path in iconurl for
     * editWithPhoto, and returns what Bitmap.compress reports.
     */
    private boolean saveBitmap2file(Bitmap bmp, String filename) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        // Bitmap.compress ignores the quality value for lossless PNG output.
        int quality = 100;
        OutputStream stream = null;
        try {
            // The output file name comes from the filename argument plus ".jpg" at the root of
            // external storage; each call overwrites the previous file.
            stream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + filename + ".jpg");
            iconurl = Environment.getExternalStorageDirectory() + "/" + filename + ".jpg";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The caller in onActivityResult ignores the returned flag and goes on to upload from
        // iconurl.
        return bmp.compress(format, quality, stream);
    }

    /**
     * Starts the system crop activity for the given image, and its result comes back to
     * onActivityResult under PHOTO_REQUEST_CUT.
     */
    private void crop(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // An aspect ratio of 1 to 1 with a 250 by 250 output gives a square icon, which the
        // circular image view then shows as a circle.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        // return-data asks the crop activity to put the bitmap in the result intent, which the
        // PHOTO_REQUEST_CUT branch reads from the data extra.
        intent.putExtra("return-data", true);
        // 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
}
