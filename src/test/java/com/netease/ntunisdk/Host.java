/*
 * Builds the Robolectric world in a fixed order. Background tasks are made inline first, then the
 * media provider is registered, and only then are the activity and the channel created, so the
 * channel's init already finds the provider. The listener is set before sdkInit so that any report
 * sent during init is collected. Every callback lands in reports, which runUntilReport, lastReport
 * and the tests all read. Only the main looper moves time, so each wait in the tests is looper
 * time stepped here.
 */
package com.netease.ntunisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkBase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import mediastore.MediaStoreProvider;

/**
 * The game's and the system's part around the channel, in Robolectric: an activity hosts the
 * channel, the game inits it through SdkBase and collects (and prints) what extendFuncCall hands
 * it, the media-store stand-in is registered, and background tasks run when the main looper does.
 */
class Host {
    final Activity activity;
    final SdkCatchScreenshot sdk;
    final List<String> reports = new ArrayList<>();

    Host() {
        // Runs the background part of paused-looper AsyncTasks at once on the calling thread, so
        // no test waits on another thread; their post-execute steps still wait for the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        // "media" is the authority of MediaStore's content URIs, so the channel's queries and
        // observers reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new SdkCatchScreenshot(activity);
        sdk.setExtendFuncListener(new SdkBase.ExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                System.out.println("callback " + json);
                reports.add(json);
            }
        });
        sdk.sdkInit(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                System.out.println("finishInit " + code);
            }
        });
    }

    /**
     * Adds the image to the media store as the system's media scanner does.
     */
    void addShot(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.DATA, path);
        // DATE_ADDED counts seconds, hence the division: 12345 ms gives 12.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Runs the main looper until a new report arrives or 5 s of looper time pass.
     */
    boolean runUntilReport() {
        int before = reports.size();
        // Up to 500 steps of 10 ms, stopping after the first step that adds a report. A report due
        // 1 s later is seen near step 100, and a miss costs the full 5 s of looper time, not wall
        // time.
        for (int ms = 0; ms < 5000 && reports.size() == before; ms += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        return reports.size() > before;
    }

    String lastReport() {
        // Throws IndexOutOfBoundsException while no report has arrived.
        return reports.get(reports.size() - 1);
    }

    /**
     * Answers the activity's last permission request as the player would, then forwards the
     * result as a host's activity does. False when no permission was asked for.
     */
    boolean answerPermission(boolean allow) {
        // Idling first runs the posted request, so the shadow has recorded it before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (null == request) return false;
        if (allow) {
            // As since Android 8, only the permissions asked for are granted.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Every permission gets the same answer; mixed grants are not modelled.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        sdk.sdkOnRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Lets the posted reactions, such as the echo or the toast, run before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
