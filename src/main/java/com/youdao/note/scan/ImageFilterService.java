/*
 * Applies an enhancement filter to an image file on the IntentService worker thread and reports
 * the outcome by local broadcast. start packs the source path, destination path and filter type
 * into an intent. onHandleIntent reads them, runs ImageProcess.imageEnhange unless the type is
 * missing, and broadcasts ACTION_FILTER_RESULT with a success flag and the destination path.
 * Requests queue and run one at a time, so the member fields describe only the request in
 * progress.
 */
package com.youdao.note.scan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.youdao.note.tool.img.ImageProcess;

/**
 * 在单独的service里处理图片滤镜
 */
public class ImageFilterService extends IntentService {

    private static final String TAG = ImageFilterService.class.getSimpleName();
    /**
     * Marks a missing type extra; such a request is reported as failed without filtering.
     */
    private static final long DEFAULT_FILTER_TYPE = -1L;
    private static final String KEY_ORI_PATH = "key_ori_path";
    private static final String KEY_TYPE = "key_filter_type";
    private static final String KEY_RESULT_PATH = "key_result_path";

    public static final String ACTION_FILTER_RESULT = "com.youdao.note.scan.imagefilterservice.result";// 广播action
    public static final String FILTER_RESULT = "image_filter_result";// key
    public static final String FILTER_RESULT_PATH = "image_filter_result_path";

    private String mOriPath;
    private String mResultPath;
    private long mFilterType;

    public static void start(Context cxt, String oriImg, String resImg, long filterType) {
        Intent service = new Intent(cxt, ImageFilterService.class);
        service.putExtra(KEY_ORI_PATH, oriImg);
        service.putExtra(KEY_RESULT_PATH, resImg);
        service.putExtra(KEY_TYPE, filterType);
        cxt.startService(service);
    }

    public ImageFilterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            mOriPath = intent.getStringExtra(KEY_ORI_PATH);
            mResultPath = intent.getStringExtra(KEY_RESULT_PATH);
            mFilterType = intent.getLongExtra(KEY_TYPE, DEFAULT_FILTER_TYPE);

            Intent resultIntent = new Intent(ACTION_FILTER_RESULT);
            if (mFilterType != DEFAULT_FILTER_TYPE) {
                boolean isSucc = filterImg(mOriPath, mResultPath, mFilterType);
                resultIntent.putExtra(FILTER_RESULT, isSucc);
            } else {
                resultIntent.putExtra(FILTER_RESULT, false);
            }
            // The path is sent on success and on failure, so listeners can match each broadcast to
            // their request.
            resultIntent.putExtra(FILTER_RESULT_PATH, mResultPath);
            // Only receivers registered with LocalBroadcastManager in this process get the result.
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
    }

    private boolean filterImg(String path, String resultPath, long type) {
        return ImageProcess.imageEnhange(path, resultPath, type);
    }
}
