/*
 * Downloads objects from the app's OSS bucket into local files and reports progress, success and
 * failure to one registered listener. A caller sets the listener with setInterface, then calls
 * asyncGetObjectSample, which derives the object key from a URL, starts an asynchronous get on the
 * application's shared OSS client and records the task under that URL. The completion callback
 * streams the body to disk in chunks. pauseTask cancels a recorded task by the same URL.
 */
package com.bradavan.recordingpen.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.bradavan.recordingpen.MyApplication;
import com.facebook.stetho.common.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DownManager {
    private Context mContext = null;
    /**
     * Single listener shared by all downloads; setting a new one redirects the callbacks of
     * downloads already running.
     */
    private downInterface mDownInterface;
    /**
     * In-flight tasks keyed by the full URL passed to asyncGetObjectSample, so pauseTask must
     * receive that exact string.
     */
    private Map<String, OSSAsyncTask> map = new HashMap<>();

    private DownManager(Context context) {
        mContext = context;
    }

    private static volatile DownManager downManager;

    /**
     * Double-checked locking on the volatile field creates one instance; the context from the
     * first call is kept and contexts passed later are ignored.
     */
    public static DownManager getInstance(Context context){
        if (downManager == null) {
            synchronized (DownManager.class) {
                if (downManager == null) {
                    downManager = new DownManager(context);
                }
            }
        }
        return downManager;
    }

    /**
     * A URL with no recorded task is ignored; the entry is dropped after cancelling, so a second
     * call does nothing.
     */
    public void pauseTask(String url) {
        if (map.containsKey(url)) {
            OSSAsyncTask task = map.get(url);
            task.cancel();
            map.remove(url);
        }
    }

    public void setInterface(downInterface downInterface) {
        this.mDownInterface = downInterface;
    }

    public interface downInterface {
        void onProgress(String path, long currentSize, long totalSize);

        void success(String path, String filePath);

        void fail(String error);
    }

    public void asyncGetObjectSample(final String url, final String name, final String filePath) {
        // The object key is the URL-decoded text after "com/"; for example, a URL ending in
        // "com/rec/a%20b.wav" gives the key "rec/a b.wav".
        String[] parts = url.split("com/");
        String object = "";
        try {
            object = URLDecoder.decode(parts[1], "utf-8");
            LogUtil.e("object = "+ object);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        GetObjectRequest get = new GetObjectRequest(MyApplication.getInstance().bucket, object);
        OSSAsyncTask<GetObjectResult> task = MyApplication.getInstance().oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // 请求成功
                InputStream inputStream = result.getObjectContent();
                // The folder comes from VoiceManager.recAudioDir(filePath) and the file name from
                // name; opening the stream truncates any existing file of that name.
                File recDirFile = VoiceManager.recAudioDir(filePath);
                File file = new File(recDirFile, name);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    // A file that cannot be created fails the download instead of writing to null.
                    e.printStackTrace();
                    closeQuietly(inputStream);
                    if (mDownInterface != null) {
                        mDownInterface.fail(e.getMessage());
                    }
                    return;
                }
                // Each read of up to 2048 bytes is written and then reported; for a 5000-byte
                // object read in full chunks, onProgress sees 2048, 4096 and 5000 against a total
                // of 5000.
                byte[] buffer = new byte[2048];
                int len;
                int currentSize = 0;
                try {
                    // The total comes from the response's content length, not from counting the
                    // bytes read.
                    long sum = result.getContentLength();
                    while ((len = inputStream.read(buffer)) != -1) {
                        // 处理下载的数据
                        Log.d("asyncGetObjectSample", "read length: " + len);
                        fileOutputStream.write(buffer, 0, len);
                        currentSize += len;

                        if (mDownInterface != null) {
                            // Progress and success identify the download by its URL, the same key
                            // used in map.
                            mDownInterface.onProgress(url, currentSize, sum);
                        }
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    // The path reported here is built from filePath and name as given. It can
                    // differ from the File actually written, which comes from
                    // VoiceManager.recAudioDir.
                    if (mDownInterface != null) {
                        mDownInterface.success(url, filePath + "/" + name);
                    }
                    Log.d("asyncGetObjectSample", "download success,sumleng:");
                    // Once the entry is removed, a later pauseTask for this URL does nothing.
                    if (map.containsKey(url)) {
                        map.remove(url);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mDownInterface != null) {
                        mDownInterface.fail(e.getMessage());
                        System.out.println("clientfial:" + e.getMessage());
                    }
                } finally {
                    // Both streams are closed on every path; closing the file a second time after
                    // success does nothing.
                    closeQuietly(inputStream);
                    closeQuietly(fileOutputStream);
                }
            }

            // Either exception may be null; when both are set, fail is called twice, first with
            // the client message and then with the service message.
            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    if (mDownInterface != null) {
                        mDownInterface.fail(clientException.getMessage());
                        System.out.println("clientfial:" + clientException.getMessage());
                    }
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());

                    if (mDownInterface != null) {
                        mDownInterface.fail(serviceException.getRawMessage());
                    }
                }
            }
        });
        // The task is recorded only after asyncGetObject returns, and from then on pauseTask can
        // cancel it.
        map.put(url, task);
    }

    /**
     * Close errors are only printed, so cleanup in the finally block never changes the outcome
     * already reported to the listener.
     */
    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
