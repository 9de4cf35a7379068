/*
 * Detects system screenshots taken while the app is in the foreground and reports the image path
 * as a JSON callback through extendFuncCall, optionally after drawing a watermark image onto it.
 * Three sources feed detection: a MediaStore content observer, a screenshot broadcast receiver,
 * and FileObservers on fixed screenshot folders. The content observer and receiver hand off to
 * background AsyncTasks, and every path ends by posting message 1 to the main-thread Handler built
 * in init. The Handler runs WaterMaskTask or goes straight to message 2, which emits the callback,
 * while message -1 reports query errors. extendFunc sets the shared enable flag after a storage
 * permission check, lifecycle hooks set foreground and start or stop the observers, and a static
 * set of seen names stops a file from being reported twice.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SdkBase subclass with no login or payment flow; it is driven only by lifecycle hooks and
 * extendFunc.
 */
public class SdkCatchScreenshot extends SdkBase {
    private static final String TAG = "SdkCatchScreenshot";
    private static final String SDK_VER = "1.2";
    private static final String CHANNEL = "catch_screenshot";

    private static final String METHOD_REGISTER = "registerSystemScreenshot";
    private static final String METHOD_UNREGISTER = "unregisterSystemScreenshot";
    private static final String METHOD_CALLBACK = "systemScreenshot";
    /**
     * Derived from the tag's hash and reduced modulo 65536 so it fits in 16 bits and stays the
     * same across runs; sdkOnRequestPermissionsResult uses it to pick out the answer to the
     * request made in extendFunc.
     */
    private static final int REQ_CODE = Math.abs(TAG.hashCode()) % 65536;

    // 截屏文件路径中可能出现的关键字
    private static final String[] KEYWORDS = new String[]{"screenshot", "snapshot", "截屏", "截图"};

    // 需要直接监听的截屏目录
    @SuppressLint("SdCardPath")
    private static final String[] OBSERVER_PATHS = new String[]{
            "/mnt/sdcard/Pictures/Screenshots",
            "/mnt/sdcard2/Pictures/Screenshots",
            "/mnt/sdcard/quicknote/snapshot"
    };

    // 需通过窗口焦点判断前后台的华为型号前缀
    private static final String[] REDICULOUS_MODELS = new String[]{"NEM", "CAM", "KIW", "RIO"};

    /**
     * Registered and unregistered together with the receiver and the file observers in startAllObs
     * and stopAllObs.
     */
    private ContentObserver observer;
    private BroadcastReceiver receiver;
    private Handler mHandler;
    /**
     * One slot per entry of OBSERVER_PATHS; startAllObs fills each slot with a new observer every
     * time it starts.
     */
    private ScreenshotFileObserver[] screenshotFileObservers;

    /**
     * Starts true so detection can work right after init; every detection path drops events while
     * it is false.
     */
    private boolean foreground = true;
    /**
     * Guards start and stop so each registration happens once; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean mObsStarted = false;

    // 开启/关闭
    private boolean enable;
    /**
     * The register request kept while the permission prompt is open, so its fields can be echoed
     * back with the final enable value.
     */
    private JSONObject cachedJsonObject;

    private File waterMaskFile = null;
    /**
     * Corner index for the watermark: 0 top left, 1 top right, 2 bottom left, 3 bottom right (the
     * default); any other value draws no mark but still saves a copy.
     */
    private int positionMode = 3;
    private int padding = 0;
    private boolean replaceOriginal = false;

    public SdkCatchScreenshot(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener onFinishInitListener) {
        UniSdkUtils.d(TAG, "SdkCatchScreenshot init");
        // All messages run on the main thread: what 1 carries a detected path, 2 a final path to
        // report, and -1 an error text.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        if (waterMaskFile != null) {
                            // The argument order must match the casts in
                            // WaterMaskTask.doInBackground (File, File, Integer, Integer,
                            // Boolean); the task posts message 2 back to this handler when it
                            // finishes.
                            new WaterMaskTask(SdkCatchScreenshot.this, this).execute(new File(String.valueOf(msg.obj)), waterMaskFile, positionMode, padding, replaceOriginal);
                        } else {
                            // With no watermark set, the same Message is relabelled as type 2 and
                            // handled at once, so the path is reported unchanged without another
                            // post.
                            msg.what = 2;
                            handleMessage(msg);
                        }
                        break;
                    }
                    case 2: {
                        try {
                            JSONObject json = new JSONObject();
                            json.putOpt("methodId", METHOD_CALLBACK);
                            json.putOpt("file", msg.obj);
                            // Emits {"methodId":"systemScreenshot","file":path}; the error branch
                            // below uses an "error" key in place of "file".
                            extendFuncCall(json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case -1: {
                        try {
                            JSONObject json = new JSONObject();
                            json.putOpt("methodId", METHOD_CALLBACK);
                            json.putOpt("error", msg.obj);
                            extendFuncCall(json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        };

        // onChange is delivered on mHandler's main thread, so the MediaStore query is moved to
        // ObserverTask.
        observer = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                UniSdkUtils.d(TAG, "onChange " + uri.toString());
                UniSdkUtils.i(TAG, "enable: " + enable + ", foreground: " + foreground);
                // Checked before starting a task so no query runs while disabled or in the
                // background.
                if (!enable || !foreground) return;
                new ObserverTask(SdkCatchScreenshot.this, mHandler).execute(uri);
                super.onChange(selfChange, uri);
            }
        };

        // The broadcast extra is not read; ReceiverTask looks up the newest image instead.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UniSdkUtils.d(TAG, "onReceive: " + intent);
                UniSdkUtils.i(TAG, "enable: " + enable + ", foreground: " + foreground);
                if (!enable || !foreground) return;
                new ReceiverTask(SdkCatchScreenshot.this, mHandler).execute();
            }
        };

        // The array must be sized before startAllObs fills it; observers start at init, but
        // nothing is reported until extendFunc sets enable.
        screenshotFileObservers = new ScreenshotFileObserver[OBSERVER_PATHS.length];
        startAllObs();

        // Init always reports code 0 to the listener.
        if (null != onFinishInitListener) {
            onFinishInitListener.finishInit(0);
        }
    }

    /**
     * Static and synchronized because FileObserver callbacks and AsyncTask bodies add to it from
     * background threads. It holds MediaStore display names and bare file names from FileObserver.
     * The boolean from add() decides whether to report, and no entry is removed by this class.
     */
    private static Set<String> sSeenNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Returns true when the lowercased path contains any entry of KEYWORDS. Otherwise, where
     * isMuMu() holds, it returns true only if the file name starts with a fixed prefix plus the
     * file's modification time formatted as yyyyMMddHHmm. A file written one minute after the
     * stamp in its name fails that check.
     */
    private static boolean shouldConsider(String path, String fileName, long confirmedFileLastModified) {
        boolean ret = false;
        String pathLcase = path.toLowerCase();
        for (String key : KEYWORDS) {
            if (pathLcase.contains(key)) {
                ret = true;
                break;
            }
        }
        // Any failure in the device check or the formatting leaves ret false, so the file is
        // skipped.
        try {
            if (!ret && UniSdkUtils.isMuMu()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                String confirmedDate = format.format(new Date(confirmedFileLastModified));
                ret = fileName.toLowerCase().startsWith("mumu" + confirmedDate);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected String getUniSDKVersion() {
        // With SDK_VER "1.2" this returns "1.2(2)".
        return getSDKVersion() + "(2)";
    }

    private void startAllObs() {
        if (mObsStarted) {
            return;
        }
        mObsStarted = true;
        // notifyForDescendants is true so changes to single image URIs under the collection also
        // trigger onChange.
        myCtx.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREENSHOT_FINISHED");
        myCtx.registerReceiver(receiver, intentFilter);
        for (int i = 0; i != OBSERVER_PATHS.length; ++i) {
            // New observers are built on each start; the ones stopped earlier are dropped.
            screenshotFileObservers[i] = new ScreenshotFileObserver(OBSERVER_PATHS[i], mHandler);
            screenshotFileObservers[i].startWatching();
        }
    }

    private void stopAllObs() {
        if (!mObsStarted) {
            return;
        }
        mObsStarted = false;
        if (null != observer) {
            myCtx.getContentResolver().unregisterContentObserver(observer);
        }
        if (null != receiver) {
            myCtx.unregisterReceiver(receiver);
        }
        // The null checks cover slots that were never filled.
        if (null != screenshotFileObservers && screenshotFileObservers.length > 0) {
            for (ScreenshotFileObserver observer : screenshotFileObservers) {
                if (null != observer) observer.stopWatching();
            }
        }
    }

    /**
     * This channel has no login, order check, logout, manager, user upload or float button, so
     * these overrides do nothing.
     */
    @Override
    public void login() {
    }

    @Override
    public String getLoginSession() {
        // Returns the SESSION property only while SdkBase reports a login; otherwise it returns
        // the literal "not_login".
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void setFloatBtnVisible(boolean b) {
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    @Override
    public void exit() {
        // Observers are removed before the base exit so none outlive the SDK.
        stopAllObs();
        super.exit();
    }

    @Override
    public void sdkOnStop() {
        // The models matched by isRediculousDevices follow window focus in sdkOnWindowFocusChanged
        // instead.
        if (isRediculousDevices()) return;

        if (!hasInitAlready()) return;
        foreground = false;
        if (null != mHandler) {
            // Drops queued detections and errors so nothing seen before going to the background is
            // reported; queued type 2 messages and running tasks are left alone.
            mHandler.removeMessages(1);
            mHandler.removeMessages(-1);
        }
        stopAllObs();
    }

    @Override
    public void sdkOnRestart() {
        if (isRediculousDevices()) return;

        if (!hasInitAlready()) return;
        // foreground is set at once, but the observers restart only after getDelayMilSec().
        foreground = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAllObs();
            }
        }, getDelayMilSec());
    }

    /**
     * Where isMuMu() holds, only the foreground flag follows focus and the observers keep running.
     * On the listed models, focus also starts and stops the observers in place of sdkOnStop and
     * sdkOnRestart. Both branches can apply on one device.
     */
    @Override
    public void sdkOnWindowFocusChanged(boolean hasFocus) {
        if (!hasInitAlready()) return;
        try {
            if (UniSdkUtils.isMuMu()) {
                foreground = hasFocus;
                if (!foreground && null != mHandler) {
                    mHandler.removeMessages(1);
                    mHandler.removeMessages(-1);
                }
            }

            // 兼容无法感知 onStop 和 onRestart 输出 的型号
            if (isRediculousDevices()) {
                foreground = hasFocus;
                if (foreground) {
                    startAllObs();
                } else {
                    if (null != mHandler) {
                        mHandler.removeMessages(1);
                        mHandler.removeMessages(-1);
                    }
                    stopAllObs();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 600 ms below API 21 (LOLLIPOP) and 0 from API 21 on.
     */
    private static long getDelayMilSec() {
        long delay = 0L;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            delay = 600L;
        }
        return delay;
    }

    // 判断截屏
    class ScreenshotFileObserver extends FileObserver {
        private Handler handler;
        private String mPath;

        ScreenshotFileObserver(String path, Handler pHandler) {
            // Only CLOSE_WRITE is watched, so the event fires after the writer has closed the
            // file.
            super(path, FileObserver.CLOSE_WRITE);
            handler = pHandler;
            mPath = path;
        }

        /**
         * Runs on the FileObserver thread; path is the file name relative to the watched folder.
         */
        @Override
        public void onEvent(int event, String path) {
            UniSdkUtils.i(TAG, "onEvent event:" + event + " path:" + path);
            if (!enable || !foreground) return;
            // The event must equal CLOSE_WRITE exactly, and a name already in sSeenNames is not
            // reported again.
            if (FileObserver.CLOSE_WRITE == event && sSeenNames.add(path)) {
                Message msg = Message.obtain(handler);
                msg.what = 1;
                msg.obj = new File(mPath, path).getPath();
                // Removing pending 1 messages first means a burst of events within 100 ms reports
                // only the last file; pending 1 messages from other sources are cancelled as well.
                handler.removeMessages(1);
                handler.sendMessageDelayed(msg, 100);
            }
        }
    }

    private int getTargetSdkVersion() {
        // Stays 0 if the package lookup fails, which extendFunc treats as below M, so enable is
        // set without a prompt.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = myCtx.getPackageManager().getPackageInfo(
                    myCtx.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }

    private static final class ObserverTask extends AsyncTask<Uri, Void, String> {

        /**
         * The weak reference lets a pending task run without keeping the SDK instance reachable;
         * the task returns null when it is gone.
         */
        private WeakReference<SdkCatchScreenshot> mRef;
        private Handler handler;

        ObserverTask(SdkCatchScreenshot inst, Handler pHandler) {
            mRef = new WeakReference<>(inst);
            handler = pHandler;
        }

        @Override
        protected String doInBackground(Uri... params) {
            SdkCatchScreenshot inst = mRef.get();
            if (null == params || params.length == 0 || null == inst || null == handler) {
                return null;
            }
            Uri uri = params[0];

            // Only URIs under the external images collection are queried; any other URI is
            // ignored.
            if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                String[] mediaProjection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
                // Newest first by DATE_ADDED, so moveToFirst reads the most recent row when the
                // URI names the whole collection.
                String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
                Cursor cursor = null;
                try {
                    cursor = inst.myCtx.getContentResolver().query(uri, mediaProjection, null, null, sortOrder);
                    if (cursor != null && cursor.moveToFirst()) {
                        String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // File.lastModified returns 0 when the file is missing; the value is used
                        // only by the time check in shouldConsider.
                        long lastModified = new File(data).lastModified();
                        UniSdkUtils.d(TAG, "got " + displayName + " " + data + " " + lastModified + " " + System.currentTimeMillis());
                        if (shouldConsider(data, displayName, lastModified)) {
                            // Deduplication uses the display name, and the 1000 ms delay lets a
                            // later message 1 from any source replace this one.
                            if (sSeenNames.add(displayName)) {
                                Message msg = Message.obtain(handler, 1, data);
                                handler.removeMessages(1);
                                handler.sendMessageDelayed(msg, 1000);
                            }
                        }
                    }
                } catch (Throwable e) {
                    UniSdkUtils.w(TAG, "get cursor error: " + e);
                    // Any failure, such as a missing permission or an absent column, posts -1 with
                    // the exception text and replaces a pending -1.
                    Message msg = Message.obtain(handler, -1, e.toString());
                    handler.removeMessages(-1);
                    handler.sendMessageDelayed(msg, 1000);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
            return null;
        }
    }

    private static final class ReceiverTask extends AsyncTask<Void, Void, String> {

        private WeakReference<SdkCatchScreenshot> mRef;
        private Handler handler;

        ReceiverTask(SdkCatchScreenshot inst, Handler pHandler) {
            mRef = new WeakReference<>(inst);
            handler = pHandler;
        }

        @Override
        protected String doInBackground(Void... voids) {
            SdkCatchScreenshot inst = mRef.get();
            if (null == inst || null == handler) return null;
            String[] mediaProjection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
            Cursor cursor = null;
            try {
                // Same query as ObserverTask, but always over the whole collection and without
                // shouldConsider, so the newest unseen image is reported whatever its path.
                cursor = inst.myCtx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaProjection, null, null, sortOrder);
                if (cursor != null && cursor.moveToFirst()) {
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    long lastModified = new File(data).lastModified();
                    UniSdkUtils.d(TAG, "got " + displayName + " " + data + " " + lastModified + " " + System.currentTimeMillis());
                    if (sSeenNames.add(displayName)) {
                        Message msg = Message.obtain(handler, 1, data);
                        handler.removeMessages(1);
                        handler.sendMessageDelayed(msg, 1000);
                    }
                }
            } catch (Throwable e) {
                UniSdkUtils.w(TAG, "get cursor error: " + e);
                Message msg = Message.obtain(handler, -1, e.toString());
                handler.removeMessages(-1);
                handler.sendMessageDelayed(msg, 1000);
            } finally {
                if (cursor != null) cursor.close();
            }
            return null;
        }
    }

    /**
     * 加水印
     */
    private static final class WaterMaskTask extends AsyncTask<Object, Void, String> {

        /**
         * Held weakly for the same reason as in ObserverTask.
         */
        private WeakReference<SdkCatchScreenshot> mRef;
        private Handler handler;

        WaterMaskTask(SdkCatchScreenshot inst, Handler pHandler) {
            mRef = new WeakReference<>(inst);
            handler = pHandler;
        }

        /**
         * Once the instance and handler are present, this sends exactly one message 2: the
         * watermarked path on success, or the original path when a file is missing or drawing
         * fails.
         */
        @Override
        protected String doInBackground(Object... params) {
            SdkCatchScreenshot inst = mRef.get();
            if (null == inst || null == handler || null == params || params.length <= 0) return null;
            File srcFile = (File) params[0];
            File waterMaskFile = (File) params[1];
            int positionMode = (int) params[2];
            int padding = (int) params[3];
            boolean replaceOriginal = (boolean) params[4];

            Message msg = Message.obtain(handler, 2);
            if (!srcFile.exists() || !waterMaskFile.exists()) {
                msg.obj = srcFile.getPath();
            } else {
                String newFilePath = addWaterMask(inst.myCtx, srcFile, waterMaskFile, positionMode, padding, replaceOriginal);
                if (!TextUtils.isEmpty(newFilePath)) {
                    msg.obj = newFilePath;
                } else {
                    msg.obj = srcFile.getPath();
                }
            }
            msg.sendToTarget();
            return null;
        }

        /**
         * Decodes the screenshot, scales the mark down by powers of two until it fits within half
         * the screenshot in each dimension, draws it at the chosen corner on a copy, and saves
         * that copy as PNG. It returns the saved path, or null on any decode or save failure.
         */
        private static String addWaterMask(Context ctx, File srcFile, File waterFile, int positionMode, int padding, boolean replaceOriginal) {
            Bitmap src = BitmapFactory.decodeFile(srcFile.getPath());
            // After the first attempt, this retries up to six times (i from 5 down to 0), 500 ms
            // apart, about 3 s in all.
            for (int i = 5; i >= 0 && src == null; --i) {
                // 有些情况下, 此处解码源文件失败, 稍等后重试
                try {
                    Thread.sleep(500);
                } catch (Throwable ignored) {
                }
                UniSdkUtils.e(TAG, "Retry to decode image: " + srcFile + "(" + i + ")");
                src = BitmapFactory.decodeFile(srcFile.getPath());
            }
            if (null == src) {
                UniSdkUtils.e(TAG, "Image cannot be decoded: " + srcFile);
                return null;
            }

            int w = src.getWidth();
            int h = src.getHeight();
            UniSdkUtils.i(TAG, "原截图宽: " + w);
            UniSdkUtils.i(TAG, "原截图高: " + h);
            // The mark must fit within these bounds, e.g. 540 by 960 for a 1080 by 1920
            // screenshot.
            int halfW = w >> 1;
            int halfH = h >> 1;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the mark's size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(waterFile.getPath(), options);
            w = options.outWidth;
            h = options.outHeight;
            UniSdkUtils.i(TAG, "水印原图宽: " + w);
            UniSdkUtils.i(TAG, "水印原图高: " + h);

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Halves the size and doubles inSampleSize until the height fits, then does the same
            // for width. With bounds 540 by 960, a 1200 by 400 mark passes the height check, then
            // goes to 600 by 200 (size 2) and 300 by 100 (size 4).
            while (h > halfH) {
                w >>= 1;
                h >>= 1;
                options.inSampleSize <<= 1;
            }
            while (w > halfW) {
                w >>= 1;
                h >>= 1;
                options.inSampleSize <<= 1;
            }
            Bitmap markBitmap = BitmapFactory.decodeFile(waterFile.getPath(), options);
            if (null == markBitmap) {
                UniSdkUtils.e(TAG, "Water image cannot be decoded: " + waterFile);
                return null;
            }

            // The real decoded size is read back because the decoder's result may differ from the
            // shifted estimate.
            w = markBitmap.getWidth();
            h = markBitmap.getHeight();
            UniSdkUtils.i(TAG, "实际水印图宽: " + w);
            UniSdkUtils.i(TAG, "实际水印图高: " + h);

            // copy一份, 并写上水印
            Bitmap copy = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(copy);
            canvas.drawBitmap(src, 0, 0, null);
            switch (positionMode) {
                // 左上
                case 0:
                    canvas.drawBitmap(markBitmap, padding, padding, null);
                    break;

                // 右上
                case 1:
                    // Right and bottom placements subtract the mark size and padding, e.g. width
                    // 1080, mark 300, padding 20 gives x = 760.
                    canvas.drawBitmap(markBitmap, src.getWidth() - w - padding, padding, null);
                    break;

                // 左下
                case 2:
                    canvas.drawBitmap(markBitmap, padding, src.getHeight() - h - padding, null);
                    break;

                // 右下
                case 3:
                    canvas.drawBitmap(markBitmap, src.getWidth() - w - padding, src.getHeight() - h - padding, null);
                    break;
            }
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();

            // save image
            File saveFile;
            // With replaceOriginal, PNG data overwrites the screenshot file whatever its
            // extension; otherwise a new file named by the current millis goes to the app's
            // external files directory.
            if (replaceOriginal) {
                saveFile = srcFile;
            } else {
                saveFile = new File(ctx.getExternalFilesDir(null), "save_" + System.currentTimeMillis() + ".png");
            }
            // save recycles the copy, so only src and markBitmap are recycled here.
            boolean saved = save(copy, saveFile, Bitmap.CompressFormat.PNG, true);
            if (!src.isRecycled()) src.recycle();
            if (!markBitmap.isRecycled()) markBitmap.recycle();
            return saved ? saveFile.getPath() : null;
        }

        /**
         * Quality 100 has no effect for PNG, which is lossless. The stream is closed by
         * try-with-resources, and an IOException returns false.
         */
        private static boolean save(Bitmap src, File file, Bitmap.CompressFormat format, boolean recycle) {
            boolean ret = false;
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                ret = src.compress(format, 100, os);
                os.flush();
                if (recycle && !src.isRecycled()) src.recycle();
            } catch (IOException e) {
                ret = false;
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * True only when the manufacturer matches a fixed name, ignoring case, and the model starts
     * with one of the REDICULOUS_MODELS prefixes.
     */
    private boolean isRediculousDevices() {
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            String model = Build.MODEL;
            for (String s : REDICULOUS_MODELS) {
                if (model.startsWith(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only READ_EXTERNAL_STORAGE is rechecked, and grantResults is not read, so a denied write
        // permission alone still enables detection.
        if (REQ_CODE == requestCode) {
            if (PermissionChecker.checkSelfPermission(myCtx, Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) {
                enable = true;
                enableResult(cachedJsonObject);
            } else {
                doWhenPermissionDenied(permissions);
            }
        }
    }

    private void doWhenPermissionDenied(final String[] permissions) {
        enable = false;
        enableResult(cachedJsonObject);
        // Casts myCtx to Activity, so the context must be an Activity.
        ScrPermissionUtil.showFailureHint((Activity) myCtx, mHandler, getChannel(), permissions);
    }

    private void enableResult(JSONObject json) {
        // Returns at once when there is no request to echo, for example when no permission request
        // is waiting.
        if (json == null) return;
        try {
            // Echoes the caller's JSON with "enable" added, so the reply carries the same methodId
            // as the request.
            json.putOpt("enable", enable);
            extendFuncCall(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void extendFunc(String jsonStr) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);
            String methodId = json.optString("methodId");
            if (METHOD_REGISTER.equalsIgnoreCase(methodId)) {
                // Each register call replaces the watermark settings or clears them;
                // replaceOriginal defaults to false when absent.
                if (!TextUtils.isEmpty(json.optString("waterMask"))) {
                    waterMaskFile = new File(json.optString("waterMask"));
                    positionMode = json.optInt("positionMode", 3);
                    padding = json.optInt("padding", 0);
                    replaceOriginal = json.optBoolean("replaceOriginal");
                } else {
                    waterMaskFile = null;
                }

                // Enables at once when targeting or running below API 23, or when read access is
                // already granted; otherwise the request waits for the permission prompt.
                if (getTargetSdkVersion() < Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || PermissionChecker.checkSelfPermission(myCtx, Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) {
                    enable = true;
                    enableResult(json);
                } else {
                    cachedJsonObject = json;
                    // Asks for both storage permissions, though only read access decides the
                    // result.
                    final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    ScrPermissionUtil.toReqPermission((Activity) myCtx, mHandler, REQ_CODE,
                            permissions, new ScrPermissionUtil.OnDenyCallback() {
                                @Override
                                public void onDeny() {
                                    doWhenPermissionDenied(permissions);
                                }
                            });
                }
            } else if (METHOD_UNREGISTER.equalsIgnoreCase(methodId)) {
                // Observers stay registered; clearing enable is enough to stop reports. Any
                // methodId other than these two is ignored.
                enable = false;
                waterMaskFile = null;
                enableResult(json);
            }
        } catch (Exception e) {
            // Malformed JSON and other failures are only logged, and no reply is sent.
            UniSdkUtils.w(TAG, "extendFunc: " + e.getMessage());
        }
    }
}
