/*
 * Shows the signed-in user's profile, lets the user edit one field at a time and uploads a new
 * avatar. initView builds a progress dialog and calls loadInfo, which fetches the profile on an IO
 * thread. infoResult fills the views and copies the values into the stored current User. Each edit
 * sends one field through updateInfo, and a success reloads the whole profile. An avatar goes from
 * the camera or gallery through the system crop screen, is saved to external storage and is
 * uploaded as a multipart request. loadInfo uses the service that loadData creates, so loadData
 * must have run before initView calls it.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bradavan.dtlibrary.utils.PatternUtils;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.result.UpdateInfoResult;
import com.bradavan.recordingpen.result.UserResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.views.IconDialog;
import com.bradavan.recordingpen.views.SexDialog;
import com.facebook.stetho.common.LogUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Every field below that carries a BindView annotation is a view from activity_person_info, found
 * by its resource id; the row layouts are the click targets that onViewClicked handles.
 */
public class PersonInfoActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.iv_icon)
    CircleImageView mIvIcon;
    @BindView(R.id.rl_icon)
    RelativeLayout mRlIcon;
    @BindView(R.id.rl_nick)
    RelativeLayout mRlNick;
    @BindView(R.id.rl_sex)
    RelativeLayout mRlSex;
    @BindView(R.id.rl_birthday)
    RelativeLayout mRlBirthday;
    @BindView(R.id.rl_phone)
    RelativeLayout mRlPhone;
    @BindView(R.id.rl_email)
    RelativeLayout mRlEmail;
    @BindView(R.id.tv_nickname)
    TextView mTvNickname;
    @BindView(R.id.tv_sex)
    TextView mTvSex;
    @BindView(R.id.tv_birthday)
    TextView mTvBirthday;
    @BindView(R.id.tv_phone)
    TextView mTvPhone;
    @BindView(R.id.tv_email)
    TextView mTvEmail;

    /**
     * Starts at today in initView and keeps the last birthday picked, so the date picker opens on
     * that day the next time.
     */
    Calendar calendar;
    /**
     * The progress dialog shown by loadInfo; it is dismissed by infoResult or netFailure.
     */
    private MaterialDialog dialog;
    /**
     * Holds only the latest profile request; each loadInfo call replaces it.
     */
    private Observable<UserResult> mgetinfoResultObservable;

    /**
     * Holds only the latest single-field update request; each updateInfo call replaces it.
     */
    private Observable<UpdateInfoResult> msetinfoResultObservable;
    private AccessRequestService accessRequestService;
    RxPermissions rxPermissions;//动态权限

    /* 用来标识请求照相功能的activity */
    private static final int PHOTO_REQUEST_CAMERA = 1;
    /* 用来标识请求相册的activity */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    /* 用来标识请求裁剪图片后的activity */
    private static final int PHOTO_REQUEST_CUT = 3;

    /**
     * The full-size camera photo; it is set when a camera result arrives and deleted once the crop
     * result comes back.
     */
    private File tempFile;

    /* 头像文件 */
    private static final String PHOTO_FILE_NAME = "icon_photo.jpg";
    private Bitmap bitmap;
    /**
     * Path of the saved cropped avatar; saveBitmap2file writes it and onActivityResult passes it
     * to uploadAvatar.
     */
    private String iconurl;

    /**
     * Content type given to each plain-text part of the avatar upload.
     */
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";

    /**
     * Content type given to the image file part of the avatar upload.
     */
    public static final String IMGJPEG = "image/jpeg";
    String headPath = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_person_info;
    }

    @Override
    public void initView() {
        calendar = Calendar.getInstance();
        // progress(true, 0) makes the dialog an indeterminate spinner with no percentage.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在获取个人信息...");
        dialog = builder.build();
        // The profile is requested as soon as the views are set up, so the screen fills without
        // any user action.
        loadInfo();
    }

    @Override
    public void loadData() {
        rxPermissions = new RxPermissions(this);
        accessRequestService = ServiceGenerator.getRequestService();

    }

    @Override
    public void initListener() {

    }

    private void loadInfo() {
        dialog.show();
        // ParamsHelper.getInfo builds the common request parameters; uploadAvatar reuses the same
        // map for its text parts.
        mgetinfoResultObservable = accessRequestService.getInfo(ParamsHelper.getInfo());
        // The request runs on an IO thread and the result arrives on the main thread, so
        // infoResult and netFailure can touch views; addSubscription registers the subscription.
        addSubscription(mgetinfoResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::infoResult, throwable -> netFailure()));
    }

    private void updateInfo(String nickname,String sex,String birthday,String contact_mobile,String contact_email) {
        // Each caller in this class fills one argument and passes null for the rest.
        msetinfoResultObservable = accessRequestService.setUserInfo(ParamsHelper.setUserInfo(nickname,sex,birthday,contact_mobile,contact_email));
        // A success goes to updateResult, which reloads the profile; a network error goes to
        // netFailure.
        addSubscription(msetinfoResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::updateResult, throwable -> netFailure()));
    }

    /**
     * The shared error handler for loading, updating and uploading; it dismisses the progress
     * dialog in every case, even when the dialog is not showing.
     */
    public void netFailure() {
        dialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }

    final void updateResult(UpdateInfoResult updateInfoResult) {
        // Errcode 0 means success. The reload then refreshes both the views and the stored User,
        // so the screen shows the server's value rather than the text the user typed.
        if (updateInfoResult.getErrcode() == 0) {
            loadInfo();
        } else {
            ToastUtils.showToast("修改失败:" + updateInfoResult.getErrmsg());
        }
    }

    final void updateIconResult(UpdateInfoResult updateInfoResult) {
        if (updateInfoResult.getErrcode() == 0) {
            // The avatar is shown from the image URL the server returns, not from the local file
            // that was uploaded; the reload then stores the new avatar on the user.
            Glide.with(this).load(updateInfoResult.getImage()).into(mIvIcon);
            loadInfo();
        } else {
            ToastUtils.showToast("修改失败:" + updateInfoResult.getErrmsg());
        }
    }

    /**
     * Handles the profile response. It first dismisses the spinner, then either fills the screen
     * and the local User or shows the server's error message.
     */
    final void infoResult(UserResult userResult) {
        dialog.dismiss();
        if (userResult.getErrcode() == 0) {
            UserResult.DataBean data = userResult.getData();
            // A null or empty image URL leaves the current avatar in place rather than clearing
            // it.
            if (data.getImage() != null&&!data.getImage().equals("")) {
                Glide.with(this).load(data.getImage()).into(mIvIcon);
                LogUtil.e("imgurl:"+data.getImage());
            }

            mTvNickname.setText(data.getNickname());
            mTvBirthday.setText(data.getBirthday());
            mTvPhone.setText(data.getContact_mobile());
            mTvEmail.setText(data.getContact_email());
            // Only "1" shows as 男; every other value, including empty, shows as 女. getSex() must
            // not be null here; a value that is not an integer keeps the User's stored sex below.
            if (data.getSex().equals("1")) {
                mTvSex.setText("男");
            } else {
                mTvSex.setText("女");
            }
            // When no current User exists, only the views are updated.
            User user = User.getCurrentUser();
            if (user!=null){
                user.nickname = data.getNickname();
                try {
                    user.sex = Integer.parseInt(data.getSex());
                } catch (NumberFormatException ignored) {
                }
                user.phone = data.getContact_mobile();
                // The avatar is stored as the server's image URL and not as a local file path.
                user.avatar = data.getImage();
                // The User is saved first and then set as the application's current user, so the
                // stored copy and the in-memory copy match.
                user.save();
                MyApplication.getInstance().setCurrentUser(user);
            }

        } else {
            ToastUtils.showToast("获取个人信息失败:" + userResult.getErrmsg());
        }

    }

    @OnClick({R.id.iv_back, R.id.rl_nick, R.id.rl_sex, R.id.rl_birthday, R.id.rl_phone, R.id.rl_email, R.id.rl_icon})
    public void onViewClicked(View view) {
        // Each row opens its own editor, and every editor ends in updateInfo, except the avatar
        // row, which ends in onActivityResult.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_icon:
                // IconDialog gives two choices: openCamera takes a photo and openPhoto picks one
                // from the gallery.
                new IconDialog(this).setOnPicListener(new IconDialog.OnPicListener() {
                    @Override
                    public void openCamera() {
                        // Both permissions are requested together; the single Boolean is true only
                        // when both are granted.
                        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe((Boolean granted) -> {
                                    if (granted) {
                                        Log.e("dialog", "camera");
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // 判断存储卡是否可以用，可用进行存储
                                        if (hasSdcard()) {
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                    Uri.fromFile(new File(Environment
                                                            .getExternalStorageDirectory(), PHOTO_FILE_NAME)));
                                        }
                                        // The camera result comes back to onActivityResult with
                                        // PHOTO_REQUEST_CAMERA.
                                        startActivityForResult(intent, PHOTO_REQUEST_CAMERA);


                                    } else {
                                        // Each permission is checked on its own, so a denial can
                                        // show two toasts: one for the camera and one for storage.
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(PersonInfoActivity.this,
                                                Manifest.permission.CAMERA)) {//用户拒绝了权限
                                            ToastUtils.showToast("照相机权限拒绝了");

                                        } else {//用户设置了不再询问
                                            ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                        }
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(PersonInfoActivity.this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {//用户拒绝了权限
                                            ToastUtils.showToast("读写权限拒绝了");
                                        } else {//用户设置了不再询问
                                            ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                        }
                                    }
                                });

                    }

                    @Override
                    public void openPhoto() {
                        // The cropped avatar is saved to external storage, so the album asks for
                        // the storage permission as the camera does.
                        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe((Boolean granted) -> {
                                    if (granted) {
                                        Log.e("dialog", "Album");
                                        // The pick returns the chosen image's Uri in the result
                                        // intent, and onActivityResult hands that Uri to crop.
                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(PersonInfoActivity.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {//用户拒绝了权限
                                        ToastUtils.showToast("读写权限拒绝了");
                                    } else {//用户设置了不再询问
                                        ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                    }
                                });

                    }
                }).show();

                break;
            case R.id.rl_nick:
                // inputRange(1, 10) limits the nickname to between 1 and 10 characters.
                new MaterialDialog.Builder(this)
                        .title("修改昵称")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .negativeText("取消")
                        .inputRange(1, 10)
                        .input("请输入昵称", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // An empty nickname is refused with a toast and no request is
                                // sent.
                                if (input.toString().equals("")) {
                                    ToastUtils.showToast("请输入昵称");
                                } else {
                                    updateInfo(input.toString(), null, null, null, null);

                                }

                            }
                        })
                        .show();
                break;
            case R.id.rl_sex:
                new SexDialog(this).setOnPicListener(new SexDialog.OnPicListener() {
                    @Override
                    public void openCamera() {  //男

                        // The callbacks are named after the icon dialog, but here the first one is
                        // the "男" choice (sex "1") and the second is "女" (sex "2"); each is sent
                        // only when it changes the current text.
                        if (mTvSex.getText().equals("女")) {
                            updateInfo(null, "1", null, null, null);
                        }

                    }

                    @Override
                    public void openPhoto() {       //女
                        if (mTvSex.getText().equals("男")) {
                            updateInfo(null,"2" , null, null, null);
                        }

                    }
                }).show();
                break;
            case R.id.rl_birthday:

                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // The picked day is kept so the picker reopens on it.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        String date;
                        // The four branches zero-pad the month and the day. monthOfYear is
                        // zero-based, so 8 is printed as "09" and 9 as "10", and day 7 becomes
                        // "07". The result is always year-MM-dd.
                        if (dayOfMonth < 10 && monthOfYear < 9) {
                            date = year + "-0" + (monthOfYear + 1) + "-0" + dayOfMonth;
                        } else if (dayOfMonth >= 10 && monthOfYear < 9) {
                            date = year + "-0" + (monthOfYear + 1) + "-" + dayOfMonth;
                        } else if (dayOfMonth < 10 && monthOfYear >= 9) {
                            date = year + "-" + (monthOfYear + 1) + "-0" + dayOfMonth;
                        } else {
                            date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        }

                        updateInfo(null,null,date,null,null);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.rl_phone:

                new MaterialDialog.Builder(this)
                        .title("修改电话号码")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .negativeText("取消")
                        .input("请输入电话号码", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // Only text that PatternUtils.isPhone accepts is sent; anything
                                // else shows a toast and sends nothing.
                                if (!PatternUtils.isPhone(input.toString())) {
                                    ToastUtils.showToast("请输入正确的电话号码");
                                } else {
                                    updateInfo(null, null, null, input.toString(), null);
                                }

                            }
                        })
                        .show();
                break;
            case R.id.rl_email:

                new MaterialDialog.Builder(this)
                        .title("修改邮箱")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .negativeText("取消")
                        .input("请输入邮箱", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // Only text that PatternUtils.isEmail accepts is sent; anything
                                // else shows a toast and sends nothing.
                                if (!PatternUtils.isEmail(input.toString())) {
                                    ToastUtils.showToast("请输入正确的邮箱");
                                } else {
                                    updateInfo(null, null, null, null, input.toString());
                                }

                            }
                        })
                        .show();

                break;
        }
    }

    // 判断存储卡是否可以用
    final boolean hasSdcard() {
        // Storage counts as usable only in the MEDIA_MOUNTED state; a card mounted read-only gives
        // false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        // Results are routed by request code alone. A gallery result with no data intent is
        // ignored.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            // 从相册返回的数据
            if (data != null) {
                // 得到图片的Uri
                Uri uri = data.getData();
                crop(uri);
            }
        } else if (requestCode == PHOTO_REQUEST_CAMERA) {
            // 从相机返回的数据
            if (hasSdcard()) {
                // This is the same path the capture intent was given as its output, so the photo
                // taken is read back from it. Cropping starts only when that file exists and is
                // not empty.
                tempFile = new File(
                        Environment.getExternalStorageDirectory(),
                        PHOTO_FILE_NAME);
                if (tempFile.exists() && tempFile.length() > 0) {
                    crop(Uri.fromFile(tempFile));
                }
            } else {
                Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT)
                        .show();
            }

        } else if (requestCode == PHOTO_REQUEST_CUT) {
            // 从剪切图片返回的数据

            try {
                // The full-size photo is deleted before the crop result is read, because the
                // cropped bitmap arrives in the intent's "data" extra and the original file is no
                // longer needed.
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
                bitmap = data.getParcelableExtra("data");
                // saveBitmap2file sets iconurl, so it must run before uploadAvatar reads that
                // path.
                saveBitmap2file(bitmap, "head");
                uploadAvatar(iconurl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap to a file named filename plus ".jpg" in the external storage root and
     * records that path in iconurl. With "head" this gives head.jpg. It returns the result of
     * compress.
     */
    private boolean saveBitmap2file(Bitmap bmp, String filename) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        // The quality value has no effect for PNG, which is lossless.
        int quality = 100;
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/"
                    + filename + ".jpg");
            // iconurl is set only after the stream opens, so when the open fails it keeps its
            // earlier value.
            iconurl = Environment.getExternalStorageDirectory() + "/"
                    + filename + ".jpg";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        boolean result = bmp.compress(format, quality, stream);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * 剪切图片
     *
     * @param uri 待裁剪图片的Uri
     */
    private void crop(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The crop screen receives the Uri from the gallery or from the camera file.
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 裁剪框的比例，1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 裁剪后输出图片的尺寸大小
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);

        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        // Return-data asks for the cropped bitmap in the result intent's "data" extra, which
        // onActivityResult reads under PHOTO_REQUEST_CUT.
        intent.putExtra("return-data", true);
        // 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }


    /**
     * Sends the file at url as the "image" part, with the common request parameters, each as its
     * own text part under the same key.
     */
    private void uploadAvatar(String url) {
        MultipartBody.Part body = prepareFilePart("image", url);
        // These are the same parameters the profile request uses, so the upload carries the same
        // identity and signature fields.
        Map<String, String> paramMap = ParamsHelper.getInfo();

        RequestBody mac = createPartFromString(paramMap.get("mac"));
        RequestBody version = createPartFromString(paramMap.get("version"));
        RequestBody rtime = createPartFromString(paramMap.get("rtime"));
        RequestBody platform = createPartFromString(paramMap.get("platform"));
        RequestBody brand = createPartFromString(paramMap.get("brand"));
        RequestBody systemVersion = createPartFromString(paramMap.get("systemVersion"));
        RequestBody uid = createPartFromString(paramMap.get("uid"));
        RequestBody token = createPartFromString(paramMap.get("token"));
        RequestBody sign = createPartFromString(paramMap.get("sign"));

        // The map keys become the part names of the multipart request and match the keys read from
        // paramMap.
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("systemVersion", systemVersion);
        map.put("brand", brand);
        map.put("mac", mac);
        map.put("version", version);
        map.put("rtime", rtime);
        map.put("platform", platform);
        map.put("uid", uid);
        map.put("token", token);
        map.put("sign", sign);

        // A success goes to updateIconResult, which shows the returned image and reloads the
        // profile.
        Observable<UpdateInfoResult> uploadObservable = accessRequestService.uploadFile(map, body);
        addSubscription(uploadObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::updateIconResult, throwable -> netFailure()));
    }

    @NonNull
    private MultipartBody.Part prepareFilePart(String partName, String url) {
        // 创建 RequestBody，用于封装构建RequestBody
        File file = new File(url);
        // The file is labelled image/jpeg whatever bytes it holds.
        RequestBody requestFile = RequestBody.create(MediaType.parse(IMGJPEG), file
        );
        // The part's filename comes from the file itself, for example head.jpg for the path that
        // saveBitmap2file writes.
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }


    @NonNull
    private RequestBody createPartFromString(String descriptionString) {
        // Wraps one parameter value as a text part typed multipart/form-data.
        return RequestBody.create(
                MediaType.parse(MULTIPART_FORM_DATA), descriptionString);
    }
}
