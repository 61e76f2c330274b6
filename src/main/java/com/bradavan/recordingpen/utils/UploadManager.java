/*
 * Uploads a local file to the app's OSS bucket under a given object key, and asks OSS to notify
 * the app's server once the object is stored. asyncPutObjectFromLocalFile builds the request with
 * a progress listener and the server-callback settings. It then starts the upload on the
 * application's shared OSS client and records the task under the local file path. The completion
 * callback reports to one registered listener and drops the record. pauseTask cancels a recorded
 * task by that same path.
 */
package com.bradavan.recordingpen.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.constant.Constants;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.facebook.stetho.common.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadManager {
    private Context mContext = null;
    /**
     * One listener for all uploads; each callback passes the local path so the listener can tell
     * uploads apart.
     */
    private uploadInterface mUploadInterface;
    // Filled on the caller's thread, emptied on the SDK's callback thread.
    private Map<String, OSSAsyncTask> map = new ConcurrentHashMap<>();

    private UploadManager(Context context) {
        mContext = context;
    }

    private static volatile UploadManager uploadManager;

    /**
     * Double-checked locking on the volatile field; only the first caller's context is stored.
     */
    public static UploadManager getInstance(Context context){
        if (uploadManager == null) {
            synchronized (UploadManager.class) {
                if (uploadManager == null) {
                    uploadManager = new UploadManager(context);
                }
            }
        }
        return uploadManager;
    }

    public void asyncPutObjectFromLocalFile(String objectKey, final String uploadFilePath) {
        // objectKey names the stored object, while uploadFilePath is the local source and also the
        // key used in map.
        PutObjectRequest put = new PutObjectRequest(MyApplication.getInstance().bucket, objectKey, uploadFilePath);

        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                System.out.println("PutObject:currentSize: " + currentSize + " totalSize: " + totalSize);
                if (mUploadInterface != null) {
                    // Both sizes are passed straight through from the SDK's progress callback.
                    mUploadInterface.onProgress(uploadFilePath, currentSize, totalSize);
                }
            }
        });
        // After storing the object, OSS posts the form body below to callbackUrl. It fills
        // ${bucket}, ${object} and the other system placeholders itself, and fills each ${x:...}
        // from the custom variables set next.
        put.setCallbackParam(new HashMap<String, String>() {
            {
                put("callbackUrl", Constants.BASE_URL + "recording_pen/App_upload/handle_app_upload_callback");
                put("callbackBodyType", "application/x-www-form-urlencoded");
                put("callbackBody", "bucket=${bucket}&object=${object}&etag=${etag}&size=${size}&mimeType=${mimeType}&mac=${x:mac}&version=${x:version}&rtime=${x:rtime}&platform=${x:platform}&brand=${x:brand}&systemVersion=${x:systemVersion}&sign=${x:sign}");
            }
        });
        // The x: names here must match the placeholders in callbackBody.
        put.setCallbackVars(new HashMap<String, String>() {
            {
                // The common parameters are fetched once, and the sign is computed from the same
                // map whose values fill the other variables.
                Map<String, String> paramsMap = ParamsHelper.addCommonParams();
                LogUtil.e("paramsMap:" + paramsMap.toString());
                put("x:mac", paramsMap.get("mac"));
                put("x:version", paramsMap.get("version"));
                put("x:rtime", paramsMap.get("rtime"));
                put("x:platform", paramsMap.get("platform"));
                put("x:brand", paramsMap.get("brand"));
                put("x:systemVersion", paramsMap.get("systemVersion"));
                put("x:sign", ParamsHelper.getSign(paramsMap));
            }
        });

        // The returned task is what pauseTask cancels.
        OSSAsyncTask<PutObjectResult> task =
                MyApplication.getInstance().oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        System.out.println("PutObject:currentSize:成功 ");
                        Log.d("ETag", result.getETag());
                        Log.d("RequestId", result.getRequestId());

                        // This is the reply the app's server gave to the OSS callback, passed back
                        // through OSS.
                        String serverCallbackReturnJson = result.getServerCallbackReturnBody();
                        Log.d("servercallback", serverCallbackReturnJson);

                        if (mUploadInterface != null) {
                            mUploadInterface.success(uploadFilePath);
                        }

                        // Once the entry is removed, a later pauseTask for this path does nothing.
                        if (map.containsKey(uploadFilePath)) {
                            map.remove(uploadFilePath);
                        }
                    }

                    // Either or both exceptions may be set; each one present produces its own fail
                    // call.
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // 请求异常
                        System.out.println("PutObject:currentSize:失败 ");
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                            if (mUploadInterface != null) {
                                mUploadInterface.fail(clientException.getMessage());
                            }
                        }
                        if (serviceException != null) {
                            // 服务异常
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());

                            if (mUploadInterface != null) {
                                mUploadInterface.fail(serviceException.getRawMessage());
                            }
                        }
                    }
                });

        //上传的任务，如需暂停，调用task.cancel()即可
        map.put(uploadFilePath, task);
        // A small file can finish before asyncPutObject returns; its success found nothing to remove.
        if (task.isCompleted()) {
            map.remove(uploadFilePath);
        }
    }

    /**
     * Paths with no recorded task are ignored; the entry is removed after cancelling, so a repeat
     * call does nothing.
     */
    public void pauseTask(String path) {
        if (map.containsKey(path)) {
            OSSAsyncTask task = map.get(path);
            task.cancel();
            map.remove(path);
        }
    }

    public void setInterface(uploadInterface uploadInterface) {
        this.mUploadInterface = uploadInterface;
    }

    /**
     * success reports only the local path; the server callback reply is logged and not passed on.
     */
    public interface uploadInterface {
        void onProgress(String path, long currentSize, long totalSize);

        void success(String path);

        void fail(String error);
    }
}
