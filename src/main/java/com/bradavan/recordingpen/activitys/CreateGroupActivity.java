/*
 * Lets the user create a group by choosing a name and a square icon, then uploads both in one
 * multipart request. Tapping the icon row opens IconDialog; after RxPermissions grants access, the
 * camera or gallery result comes back to onActivityResult, goes through crop, and the cropped
 * bitmap is saved to external storage with its path kept in iconurl. The name row opens an input
 * dialog that writes into mTvName. The create button checks both values, then create() sends the
 * request off the main thread and shows the progress dialog until createResult or netFailure
 * dismisses it, so dialog and accessRequestService must be set up before that button is used.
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
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.views.IconDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.hdodenhof.circleimageview.CircleImageView;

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
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CreateGroupActivity extends BaseActivity {
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.iv_icon)
    CircleImageView mIvIcon;
    @BindView(R.id.rl_icon)
    RelativeLayout mRlIcon;
    @BindView(R.id.rl_name)
    RelativeLayout mRlName;
    @BindView(R.id.btn_create)
    Button mBtnCreate;
    @BindView(R.id.tv_name)
    TextView mTvName;
    /**
     * Request codes let onActivityResult tell the three startActivityForResult calls apart:
     * camera, gallery and crop.
     */
    private final static int PHOTO_REQUEST_CAMERA = 1;// 拍照
    private final static int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private final static int PHOTO_REQUEST_CUT = 3;// 结果
    /**
     * The camera writes its full-size picture under this name in the root of external storage, and
     * the camera branch of onActivityResult reads the same path back.
     */
    private final static String PHOTO_FILE_NAME = "icon_photo.jpg";
    /**
     * Set only when a camera result returns and deleted once a crop succeeds, so after a gallery
     * pick it is still null.
     */
    private File tempFile;
    private Bitmap bitmap;
    String headPath = "";
    RxPermissions rxPermissions;
    private MaterialDialog dialog;
    private AccessRequestService accessRequestService;
    @Override
    public int getLayoutId() {
        return R.layout.activity_create_group;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        // An indeterminate progress dialog, built once here and reused by every create() call;
        // both result paths dismiss it.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在创建群组...");
        dialog = builder.build();
    }

    @Override
    public void loadData() {
        // Bound to this activity and needed before the icon row is tapped, because both picker
        // callbacks call request on it.
        rxPermissions = new RxPermissions(this);
        accessRequestService = ServiceGenerator.getRequestService();
    }

    @OnClick({R.id.iv_back, R.id.rl_icon, R.id.rl_name, R.id.btn_create})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_icon:
                new IconDialog(this).setOnPicListener(new IconDialog.OnPicListener() {
                    @Override
                    public void openCamera() {
                        // Both permissions are asked for together, and the single Boolean is true
                        // only when every requested permission was granted.
                        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean granted) {
                                        if (granted) {
                                            Log.e("dialog", "camera");
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // 判断存储卡是否可以用，可用进行存储
                                            if (hasSdcard()) {

                                                // EXTRA_OUTPUT makes the camera write the full image
                                                // to the file instead of returning a thumbnail;
                                                // without a mounted card no extra is set, and the
                                                // camera branch of onActivityResult then only shows
                                                // a toast.
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                                        PHOTO_FILE_NAME)));
                                            }
                                            startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
                                        } else {
                                            // 勾选了对话框中”Don’t ask again”的选项, 返回false
                                            if (ActivityCompat.shouldShowRequestPermissionRationale(CreateGroupActivity.this, Manifest.permission.CAMERA)) {
                                                ToastUtils.showToast("照相机权限拒绝了");
                                            } else {
                                                ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                            }
                                            if (ActivityCompat.shouldShowRequestPermissionRationale(CreateGroupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                ToastUtils.showToast("读写权限拒绝了");
                                            } else {
                                                ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                            }
                                        }
                                    }
                                });
                    }

                    @Override
                    public void openPhoto() {
                        // The cropped icon is saved to external storage, so the album asks for the
                        // storage permission as the camera does.
                        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(granted -> {
                                    if (granted) {
                                        Log.e("dialog", "Album");
                                        Intent intent2 = new Intent(Intent.ACTION_PICK);
                                        intent2.setType("image/*");
                                        startActivityForResult(intent2, PHOTO_REQUEST_GALLERY);
                                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(CreateGroupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        ToastUtils.showToast("读写权限拒绝了");
                                    } else {
                                        ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                                    }
                                });
                    }
                }).show();
                break;
            case R.id.rl_name:
                // The input dialog only accepts 1 to 10 characters, and its callback copies the
                // text into mTvName, which is the only place create() takes the group name from.
                new MaterialDialog.Builder(this)
                        .title("请输入群名称")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .negativeText("取消")
                        .input("", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                mTvName.setText(input);
                            }
                        })
                        .inputRange(1, 10)
                        .show();
                break;
            case R.id.btn_create:
                // Name is checked before icon, so with neither set only the name toast appears;
                // iconurl stays empty until saveBitmap2file has opened its output file.
                if (TextUtils.isEmpty(mTvName.getText().toString())) {
                    ToastUtils.showToast("请输入群组名称");
                }else if (iconurl.equals("")){
                    ToastUtils.showToast("请选择群组头像");
                }else {
                    create(mTvName.getText().toString(),iconurl);
                }
                break;
        }
    }

    private void create(String groupName, String filePath) {
        dialog.show();
        // The icon goes in the part named "image", and the file's own name becomes the filename of
        // that form field.
        MultipartBody.Part body = prepareFilePart("image", filePath);
        // ParamsHelper supplies every text field, sign included; each is wrapped below as its own
        // part and put back under the same key it was read from.
        Map<String, String> paramMap = ParamsHelper.createGroup(groupName);
        RequestBody mac = createPartFromString(paramMap.get("mac"));
        RequestBody version = createPartFromString(paramMap.get("version"));
        RequestBody rtime = createPartFromString(paramMap.get("rtime"));
        RequestBody platform = createPartFromString(paramMap.get("platform"));
        RequestBody brand = createPartFromString(paramMap.get("brand"));
        RequestBody systemVersion = createPartFromString(paramMap.get("systemVersion"));
        RequestBody uid = createPartFromString(paramMap.get("uid"));
        RequestBody token = createPartFromString(paramMap.get("token"));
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
        map.put("sign", sign);
        // subscribeOn(io) keeps the upload off the main thread, and observeOn(mainThread) lets
        // createResult and netFailure touch the dialog and show toasts.
        Observable<BaseResult> mobservable = accessRequestService.createGroup(map, body);
        addSubscription(mobservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<BaseResult>() {
                               @Override
                               public void call(BaseResult baseResult) {
                                   createResult(baseResult);
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   netFailure();
                               }
                           }
                )
        );
    }

    /**
     * Any error from the request lands here, so a transport failure and an unparsable response
     * both give the same network-error toast.
     */
    public void netFailure() {
        dialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }

    final void createResult(BaseResult baseResult) {
        dialog.dismiss();
        // errcode 0 means the group was created and the screen closes; on any other code the
        // screen stays with its name and icon, so the user can retry at once.
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("创建成功");
            finish();
        } else {
            ToastUtils.showToast("创建失败:"+baseResult.errmsg);
        }
    }

    @NonNull
    private MultipartBody.Part prepareFilePart(String partName, String path) {
        // For the path built by saveBitmap2file this gives the upload filename "head.jpg".
        File file = new File(path);
        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/jpeg"), file);
        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    @NonNull
    private RequestBody createPartFromString(String descriptionString) {
        // Each text value is sent as a separate part with the multipart/form-data type.
        return RequestBody.create(
                MediaType.parse("multipart/form-data"), descriptionString);
    }

    /* 检查手机上是否存在SDcard */
    final boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts; states such as read-only mounted or unmounted return false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the user backs out of the gallery, data is null and no crop starts.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            if (data != null) {
                Uri uri = data.getData();
                crop(uri);
            }
        } else if (requestCode == PHOTO_REQUEST_CAMERA) {
            if (hasSdcard()) {
                // The camera branch ignores data and resultCode and reads the file back; the
                // exists and length > 0 check skips cropping when a cancelled capture left no
                // picture.
                tempFile = new File(Environment.getExternalStorageDirectory(),
                        PHOTO_FILE_NAME);
                if (tempFile.exists() && tempFile.length() > 0) {
                    crop(Uri.fromFile(tempFile));
                }
            } else {
                Toast.makeText(this, "未找到存储卡，无法存储照片！",
                        Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == PHOTO_REQUEST_CUT && resultCode == RESULT_OK) {
            try {
                if (tempFile != null && tempFile.exists()) {
                    // The full-size camera file is not needed once the cropped bitmap has arrived.
                    tempFile.delete();
                }
                // The crop request asks for "return-data", so the picture arrives as a small
                // bitmap extra rather than a file; a cancelled crop keeps the icon saved before,
                // and a null data intent throws here and is caught below.
                bitmap = data.getParcelableExtra("data");
                mIvIcon.setImageBitmap(bitmap);
                // With the name "head", the icon is stored as "<external storage>/head.jpg", and
                // each later crop overwrites that same file.
                saveBitmap2file(bitmap, "head");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty means no icon has been chosen; saveBitmap2file is the only place that sets it.
     */
    private String iconurl = "";

    /**
     * Writes the cropped bitmap to "<external storage>/<fileName>.jpg" and records that path in
     * iconurl, which the create button checks before uploading.
     */
    private boolean saveBitmap2file(Bitmap bmp, String fileName) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        int quality = 100;
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + fileName + ".jpg");
            iconurl = Environment.getExternalStorageDirectory() + "/" + fileName + ".jpg";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        boolean saved = bmp.compress(format, quality, stream);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    private void crop(Uri uri) {
        // The crop asks for a 1:1 aspect and a 250 by 250 output, so the returned bitmap is always
        // square and small enough to come back as an intent extra.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);// 去除人脸检测
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }
}
