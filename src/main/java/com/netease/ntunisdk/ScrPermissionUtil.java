/*
 * Two static helpers that each post their work to the given handler and return at once.
 * toReqPermission makes the activity's runtime-permission request and turns any failure of that
 * call into the deny callback. showFailureHint shows a long toast naming the channel and the
 * refused permissions. The player's answer never passes through either helper.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Runtime permission helpers of the channel. Both work on the handler's thread; the answer to a
 * request comes back through the host's onRequestPermissionsResult, which forwards it to
 * sdkOnRequestPermissionsResult.
 */
public final class ScrPermissionUtil {
    private static final String TAG = "ScrPermissionUtil";

    /**
     * Called only when the request call itself throws; a player's refusal does not reach it.
     */
    public interface OnDenyCallback {
        void onDeny();
    }

    private ScrPermissionUtil() {
    }

    /**
     * Asks the activity for the permissions with the given request code. Where the request cannot
     * be made (no activity, or a system without runtime permissions), the callback is told.
     */
    public static void toReqPermission(final Activity activity, Handler handler, final int requestCode,
                                       final String[] permissions, final OnDenyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Activity.requestPermissions exists only from API 23, so on older systems
                    // this throws an Error rather than an Exception, which is why Throwable is
                    // caught.
                    activity.requestPermissions(permissions, requestCode);
                } catch (Throwable e) {
                    UniSdkUtils.w(TAG, "requestPermissions failed: " + e);
                    // The callback may be null, in which case the failure is only logged.
                    if (null != callback) callback.onDeny();
                }
            }
        });
    }

    /**
     * Tells the player that the permissions were refused, so screenshots are not caught.
     */
    public static void showFailureHint(final Activity activity, Handler handler, final String channel,
                                       final String[] permissions) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With channel c and permissions a and b this gives "c: permission refused (a, b),
                // screenshots are not caught".
                String text = channel + ": permission refused (" + TextUtils.join(", ", permissions)
                        + "), screenshots are not caught";
                // Toast.makeText needs a looper thread; posting to the handler provides one.
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
