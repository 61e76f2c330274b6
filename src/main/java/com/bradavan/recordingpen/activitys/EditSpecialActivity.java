/*
 * Creates a new album or edits an existing one, choosing the mode from the intent's "type" extra:
 * 0 creates, and any other value edits. The user picks a cover from the camera or the gallery. The
 * system crop screen turns it into a 250x250 bitmap, and saveBitmap2file writes that bitmap to
 * external storage and stores its path in iconurl. On submit, the name, privacy (1 private, 2
 * public) and optional cover go through ParamsHelper and AccessRequestService. The result handlers
 * close the progress dialog, show a toast and, on errcode 0, finish and post an "update" EventMsg
 * on EventBus.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.beans.EventMsg;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.KeyBoardUtil;
import com.bradavan.recordingpen.views.IconDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 创建新专题/修改专辑
 * type:0 创建
 * type:1 修改
 */
public class EditSpecialActivity extends BaseActivity
{

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.iv_cover)
    ImageView mIvCover;
    @BindView(R.id.tv_des)
    TextView mTvDes;
    @BindView(R.id.et_name)
    EditText mEtName;
    @BindView(R.id.rb_public)
    RadioButton mRbPublic;
    @BindView(R.id.rb_private)
    RadioButton mRbPrivate;
    /**
     * The checked id in this group decides the privacy value sent: rb_public gives 2, while
     * rb_private or no selection gives 1.
     */
    @BindView(R.id.rg_type)
    RadioGroup mGroup;

    @BindView(R.id.btn_sure)
    Button mBtnSure;

    /**
     * Read from the "type" extra with default 0, so an intent without it opens in create mode.
     */
    int type;
    /**
     * Intent extras. The existing cover URL is domain followed by image, and mode "1" selects
     * private while "2" selects public.
     */
    String id,image,domain,mode;



    /**
     * The camera is asked to write here, in the external storage root, and the camera result
     * branch reads the same path back.
     */
    private static final String PHOTO_FILE_NAME = "icon_photo.jpg";
    /**
     * Assigned only when a camera result arrives, and deleted once the crop result comes back.
     */
    private File tempFile;//照相后图位置

    /**
     * Request codes that let onActivityResult tell the camera, gallery and crop results apart.
     */
    private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 3;// 结果

    /**
     * Path of the saved cropped cover. It stays "" until a crop is saved; create refuses to submit
     * while it is empty, and edit uses it to choose between the plain and the multipart request.
     */
    private String iconurl = "";

    /**
     * Spinner for create; edialog below is the one for edit. Both are built in initView.
     */
    private MaterialDialog dialog;

    private MaterialDialog edialog;


    private AccessRequestService accessRequestService;
    /**
     * Only the create request's observable is kept in a field; the edit observables are locals.
     */
    private Observable<BaseResult> mCreateSpecialResultObservable;

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_special;
    }

    @Override
    public void initListener() {

    }

    /**
     * Built in loadData and used by the cover dialog callbacks to ask for runtime permissions.
     */
    RxPermissions rxPermissions;

    @Override
    public void initView() {
        // While mode is null, neither radio button is touched here and the layout's default
        // selection stays.
        if (mode != null) {
            if (mode.equals("1"))
            {
                mRbPrivate.setChecked(true);
            }else if (mode.equals("2"))
            {
                mRbPublic.setChecked(true);
            }
        }

        // progress(true, 0) makes both dialogs indeterminate spinners with no percentage.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在创建新专辑...");
        dialog = builder.build();

        MaterialDialog.Builder builder1 = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在修改专辑...");
        edialog = builder1.build();
    }

    @Override
    public void loadData() {
        // name, id, image, domain and mode may all be absent, in which case they are null.
        String name = getIntent().getStringExtra("name");
        type = getIntent().getIntExtra("type", 0);

        id = getIntent().getStringExtra("id");
        image = getIntent().getStringExtra("image");
        domain=getIntent().getStringExtra("domain");
        mode=getIntent().getStringExtra("mode");
        // Only create mode rewrites the title, button, hint and placeholder cover; edit mode keeps
        // the layout's texts.
        if (type == 0) {
            mTvTitle.setText("创建新专辑");
            mBtnSure.setText("创建");
            mTvDes.setText("点击上传专辑封面");
            mIvCover.setImageResource(R.mipmap.upload_album_img);
            mEtName.setHint("专辑标题");
        }if (name != null) {
            // The name check is a separate statement, so the name is prefilled in both modes, with
            // the cursor placed after its last character.
            mEtName.setText(name);
            mEtName.setSelection(name.length());
        }
        // The old cover loads only for a non-empty image; for example, domain "d/" and image
        // "a.jpg" load "d/a.jpg".
        if (image!=null&&!image.equals(""))
        {
            Glide.with(EditSpecialActivity.this).load(domain+image).into(mIvCover);
        }
        rxPermissions=new RxPermissions(this);
        accessRequestService = ServiceGenerator.getRequestService();
    }

    /**
     * 关闭键盘事件
     */
    private void closeKeyboard() {
        // peekDecorView returns null when the window has no decor view yet, and then nothing is
        // hidden.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @OnClick({R.id.iv_back, R.id.iv_cover, R.id.btn_sure})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // SystemClock.sleep blocks the main thread for 200 ms between the hide request and
                // finish().
                if (KeyBoardUtil.isSoftShowing(this)) {
                    closeKeyboard();
                    SystemClock.sleep(200);
                }
                finish();
                break;
            case R.id.iv_cover:
                IconDialog iconDialog = new IconDialog(this) ;
                iconDialog.setOnPicListener(new IconDialog.OnPicListener() {
                    @Override
                    public void openCamera() {
                        // Both permissions are requested together, and granted is true only when
                        // both are given.
                        rxPermissions.request(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(granted -> {
                                    if (granted) {
                                        Log.e("dialog","camera");
                                        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // 判断存储卡是否可以用，可用进行存储
                                        if (hasSdcard()) {
                                            // When storage is mounted, the camera is told to write
                                            // the full image to PHOTO_FILE_NAME rather than return
                                            // a thumbnail.
                                            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME)));
                                        }
                                        startActivityForResult(intentCamera, PHOTO_REQUEST_CAMERA);
                                    } else {
                                        // On denial each permission is checked on its own, so two
                                        // toasts can appear. A false rationale result is treated
                                        // as "don't ask again" and points the user to settings.
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(EditSpecialActivity.this,
                                                Manifest.permission.CAMERA)) {
                                            ToastUtils.showToast("照相机权限拒绝了");
                                        } else {
                                            ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                        }
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(EditSpecialActivity.this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            ToastUtils.showToast("读写权限拒绝了");
                                        } else {
                                            ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                        }
                                    }
                                });
                    }

                    @Override
                    public void openPhoto() {
                        // The cropped cover is saved to external storage, so the album asks for
                        // the storage permission as the camera does.
                        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(granted -> {
                                    if (granted) {
                                        Log.e("dialog","Album");
                                        Intent i = new Intent(Intent.ACTION_PICK);
                                        i.setType("image/*");
                                        startActivityForResult(i, PHOTO_REQUEST_GALLERY);
                                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(EditSpecialActivity.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        ToastUtils.showToast("读写权限拒绝了");
                                    } else {
                                        ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                    }
                                });
                    }
                });
                iconDialog.show();

                break;
            case R.id.btn_sure:
                // An empty name blocks the request in both modes.
                if (TextUtils.isEmpty(mEtName.getText().toString())) {
                    ToastUtils.showToast("请输入专辑名称");
                    return;
                }
                if (type == 0) {
                    // Create mode needs a saved cover; edit mode does not.
                    if (iconurl.equals("")) {
                        ToastUtils.showToast("请选择专辑图片");
                    } else {
                        // This local id holds the checked radio button id and hides the album id
                        // field inside this block.
                        int id = mGroup.getCheckedRadioButtonId();
                        if (id == R.id.rb_public) {
                            createSpecial(2, mEtName.getText().toString(),  iconurl);
                        }else {
                            createSpecial(1, mEtName.getText().toString(),  iconurl);
                        }
                    }
                }else {
                    // Edit mode maps privacy the same way as create: rb_public gives 2, anything
                    // else gives 1. The local type hides the mode field.
                    int rid = mGroup.getCheckedRadioButtonId();
                    int type;
                    if (rid == R.id.rb_public) {
                        type=2;
                    }else {
                        type=1;
                    }
                    // With no new cover the plain edit is sent; otherwise the saved file goes with
                    // it as a multipart request.
                    if (iconurl.equals("")) {
                        editSpecial(id,type,mEtName.getText().toString());
                    }else {
                        editSpecialWithPhoto(id,type,mEtName.getText().toString());
                    }
                }



                break;
        }
    }

    /**
     * ParamsHelper.editSpecial builds the string parameters, including sign. Each value is wrapped
     * as a RequestBody under the same key and sent with the cover as the "image" file part.
     */
    private void editSpecialWithPhoto(String id, int type, String title) {
        edialog.show();
        MultipartBody.Part body = prepareFilePart("image", iconurl);
        Map<String, String> paramMap = ParamsHelper.editSpecial(id,type,title);
        RequestBody mac=createPartFromString(paramMap.get("mac"));
        RequestBody version=createPartFromString(paramMap.get("version"));
        RequestBody rtime=createPartFromString(paramMap.get("rtime"));
        RequestBody platform=createPartFromString(paramMap.get("platform"));
        RequestBody brand=createPartFromString(paramMap.get("brand"));
        RequestBody systemVersion=createPartFromString(paramMap.get("systemVersion"));
        RequestBody uid=createPartFromString(paramMap.get("uid"));
        RequestBody token=createPartFromString(paramMap.get("token"));
        RequestBody title1=createPartFromString(paramMap.get("title"));
        RequestBody type1=createPartFromString(paramMap.get("type"));
        RequestBody id1=createPartFromString(paramMap.get("id"));
        RequestBody sign1=createPartFromString(paramMap.get("sign"));
        // Keys mirror those read from paramMap; a key ParamsHelper did not fill reaches
        // createPartFromString as null.
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("systemVersion", systemVersion);
        map.put("brand", brand);
        map.put("mac", mac);
        map.put("version", version);
        map.put("rtime", rtime);
        map.put("platform", platform);
        map.put("uid", uid);
        map.put("token", token);
        map.put("title", title1);
        map.put("type", type1);
        map.put("id", id1);
        map.put("sign", sign1);
        Observable<BaseResult> meditWithPhotoResultObservable = accessRequestService.editSpecial(map, body);
        // The request runs on the io scheduler and its result arrives on the main thread. Success
        // goes to editResult and an error to netFailure, and both dismiss edialog.
        addSubscription(meditWithPhotoResultObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(result -> editResult(result), throwable -> netFailure()));
    }

    private void editSpecial(String id, int type, String title) {
        edialog.show();
        // Without a new cover, the ParamsHelper map is sent as-is instead of as multipart parts.
        Observable<BaseResult> meditResultObservable = accessRequestService.editSpecial(ParamsHelper.editSpecial(id,type,title));
        addSubscription(meditResultObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(result -> editResult(result), throwable -> netFailure()));
    }

    final void editResult(BaseResult baseResult)
    {
        // The dialog closes before errcode is checked, so the spinner goes away on both success
        // and failure.
        edialog.dismiss();
        if (baseResult.errcode==0)
        {
            ToastUtils.showToast("修改成功");
            finish();
            // The "update" event is posted on EventBus after finish(), so subscribers elsewhere
            // can refresh their album lists.
            EventBus.getDefault().post(new EventMsg("update"));
        }else {
            ToastUtils.showToast("修改失败:"+baseResult.errmsg);
        }
    }

    /**
     * 创建专辑
     *  @param privacy 专辑类型 : 1 私有，2公开
     * @param title   专辑标题
     * @param filePath
     */
    private void createSpecial(int privacy, String title, String filePath) {
        // Builds the same parts as editSpecialWithPhoto but with no "id" part, and sends them to
        // addSpecial.
        dialog.show();
        MultipartBody.Part body = prepareFilePart("image", filePath);
        Map<String, String> paramMap = ParamsHelper.addSpecial(privacy, title);
        RequestBody mac=createPartFromString(paramMap.get("mac"));
        RequestBody version=createPartFromString(paramMap.get("version"));
        RequestBody rtime=createPartFromString(paramMap.get("rtime"));
        RequestBody platform=createPartFromString(paramMap.get("platform"));
        RequestBody brand=createPartFromString(paramMap.get("brand"));
        RequestBody systemVersion=createPartFromString(paramMap.get("systemVersion"));
        RequestBody uid=createPartFromString(paramMap.get("uid"));
        RequestBody token=createPartFromString(paramMap.get("token"));
        RequestBody title1=createPartFromString(paramMap.get("title"));
        RequestBody type1=createPartFromString(paramMap.get("type"));
        RequestBody sign1=createPartFromString(paramMap.get("sign"));
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("systemVersion", systemVersion);
        map.put("brand", brand);
        map.put("mac", mac);
        map.put("version", version);
        map.put("rtime", rtime);
        map.put("platform", platform);
        map.put("uid", uid);
        map.put("token", token);
        map.put("title", title1);
        map.put("type", type1);
        map.put("sign", sign1);
        mCreateSpecialResultObservable = accessRequestService.addSpecial(map,body);
        addSubscription(mCreateSpecialResultObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(result -> createResult(result), throwable -> netFailure()));
    }

    /**
     * 网络访问失败
     */
    public void netFailure() {
        // The error handler is shared by create and edit, so it dismisses both dialogs; dismissing
        // one that is not showing has no visible effect.
        dialog.dismiss();
        edialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }


    final void createResult(BaseResult baseResult) {
        // edialog is dismissed here as well, matching netFailure.
        dialog.dismiss();
        edialog.dismiss();
        if (baseResult.errcode==0)
        {
            ToastUtils.showToast("创建成功");
            finish();
            EventBus.getDefault().post(new EventMsg("update"));
        }else {
            ToastUtils.showToast("创建失败:"+baseResult.errmsg);

        }

    }

    @NonNull
    private MultipartBody.Part prepareFilePart(String partName, String path) {
        // The part is always labelled image/jpeg, and its file name is the last path segment; for
        // example, ".../head.jpg" is sent as "head.jpg".
        File file = new File(path);
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    /**
     * 字符串转RequestBody
     * @param descriptionString
     * @return
     */
    @NonNull
    private RequestBody createPartFromString(String descriptionString) {
        // Every text field is sent as a body with media type multipart/form-data.
        return RequestBody.create(MediaType.parse("multipart/form-data"), descriptionString);
    }


    /**
     * 判断sdcard是否被挂载
     */
    final boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holds the bitmap from the latest crop result.
     */
    private Bitmap bitmap;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. A cancelled pick or capture is handled by the null and file
        // checks in each branch.
        switch (requestCode) {
            case PHOTO_REQUEST_GALLERY:
                // 从相册返回的数据
                if (data != null) {
                    // 得到图片的全路径
                    Uri uri = data.getData();
                    // The picked URI goes straight to the crop screen; the gallery image is never
                    // read here.
                    crop(uri);
                }
                break;
            case PHOTO_REQUEST_CAMERA:
                // 从相机返回的数据
                if (hasSdcard()) {
                    // The crop starts only if the capture file exists and is non-empty, so a
                    // capture that wrote nothing does nothing.
                    tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                    if (tempFile.exists() && tempFile.length() > 0) {
                        crop(Uri.fromFile(tempFile));
                    }

                } else {
                    Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                }
                break;
            case PHOTO_REQUEST_CUT:
                // 从剪切图片返回的数据
                try {
                    if (tempFile != null && tempFile.exists()) {
                        // The raw camera file is removed once the crop answers, because only the
                        // cropped bitmap is kept.
                        tempFile.delete();
                    }
                    // This relies on crop() setting "return-data" to true, so the cropped image
                    // arrives as a Parcelable bitmap in the "data" extra. If the crop is
                    // cancelled, data can be null; the exception is caught and iconurl keeps its
                    // previous value. A crop app that answers without the bitmap changes nothing
                    // either.
                    bitmap = data.getParcelableExtra("data");
                    if (bitmap == null) {
                        break;
                    }
                    // The preview shows first; then the bitmap is saved as "head.jpg" in the
                    // storage root, which sets iconurl.
                    mIvCover.setImageBitmap(bitmap);

                    saveBitmap2file(bitmap, "head");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private boolean saveBitmap2file(Bitmap bmp, String filename) {
        OutputStream stream = null;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        int quality = 100;
        try {
            // With filename "head" the path is the external storage root plus "/head.jpg". iconurl
            // is set only when the stream opened without throwing.
            stream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + filename + ".jpg");
            iconurl = Environment.getExternalStorageDirectory() + "/" + filename + ".jpg";

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The bitmap is written at quality 100 to the stream opened above, which is then closed;
        // the return value reports whether compress succeeded.
        boolean result = bmp.compress(format, quality, stream);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the URI to the system crop action with a 1:1 frame and a 250x250 output. Its answer
     * comes back to onActivityResult under PHOTO_REQUEST_CUT.
     */
    private void crop(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 裁剪框的比例，1：1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 裁剪后输出图片的尺寸大小
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        // "return-data" true makes the crop screen put the bitmap in the "data" extra that the
        // PHOTO_REQUEST_CUT branch reads.
        intent.putExtra("return-data", true);
        // 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
}
