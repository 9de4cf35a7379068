/*
 * Drives SdkCatchScreenshot through a fresh Host per test and checks what reaches the game's
 * listener. It covers the register and unregister echoes and reports from three sources:
 * media-store changes, the screenshot-finished broadcast and the file observers. It also covers
 * watermarking of copies or originals, stop, restart and focus handling, and device-specific cases
 * set through ShadowBuild. Helpers turn an inserted path into the reported file, write
 * solid-colour PNGs so watermark pixels can be read back exactly, and reach the private observers
 * by reflection. Every expected absence costs runUntilReport's full 5 s of looper time.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The channel driven as a host does. Display names are reported once per process, so every test
 * uses names of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCatchScreenshotTest {
    /**
     * Paths under this directory carry the screenshot keyword, so the tests expect them to pass
     * the channel's filter whatever the file name.
     */
    private static final String SHOT_DIR = "/sdcard/Pictures/Screenshots/";
    /**
     * The action broadcast to reach the receiver that init is expected to register.
     */
    private static final String ACTION_SCREENSHOT = "android.intent.action.SCREENSHOT_FINISHED";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /**
     * Granting read access first means registering is expected to echo at once without a prompt.
     * extra is spliced after methodId, so it must start with a comma: ",\"tag\":2" gives
     * {"methodId":"registerSystemScreenshot","tag":2}.
     */
    private void register(String extra) {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.sdk.extendFunc("{\"methodId\":\"registerSystemScreenshot\"" + extra + "}");
    }

    private JSONObject last() throws Exception {
        return new JSONObject(host.lastReport());
    }

    /** Adds the shot to the media store and returns the reported file, or null when none is. */
    private String reportedFile(String path) throws Exception {
        host.addShot(path);
        // An error report has no "file" key, so getString throws there instead of returning null.
        return host.runUntilReport() ? last().getString("file") : null;
    }

    private File png(String name, int w, int h, int color) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so pixels read back equal the erase colour exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int pixel(String path, int x, int y) {
        return BitmapFactory.decodeFile(path).getPixel(x, y);
    }

    private SdkCatchScreenshot.ScreenshotFileObserver fileObserver(int i) {
        // Read by field name, so renaming that private field breaks these tests; the index order
        // is the one identityAndInit checks.
        SdkCatchScreenshot.ScreenshotFileObserver[] observers = ReflectionHelpers.getField(host.sdk, "screenshotFileObservers");
        return observers[i];
    }

    private boolean watching() {
        // The tests use any observer on the external images URI as the sign that the channel is
        // watching.
        return !shadowOf(host.activity.getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty();
    }

    @Test
    public void identityAndInit() {
        // Init must have answered inside Host's constructor, since nothing is idled before this
        // check.
        assertTrue(host.sdk.hasInitAlready());
        assertEquals("catch_screenshot", host.sdk.getChannel());
        assertEquals("1.2", host.sdk.getSDKVersion());
        assertEquals("1.2(2)", host.sdk.getUniSDKVersion());
        assertEquals("not_login", host.sdk.getLoginSession());
        assertEquals("", host.sdk.getLoginUid());
        // Watching starts at init, before any register; reporting itself waits for register, as
        // the last test shows.
        assertTrue(watching());
        assertTrue(shadowOf(host.activity.getApplication()).hasReceiverForIntent(new Intent(ACTION_SCREENSHOT)));
        // The three observed directories in index order; fileObserver(i) in the other tests relies
        // on it.
        String[] dirs = {"/mnt/sdcard/Pictures/Screenshots", "/mnt/sdcard2/Pictures/Screenshots", "/mnt/sdcard/quicknote/snapshot"};
        for (int i = 0; i < dirs.length; i++) {
            assertEquals(dirs[i], ReflectionHelpers.getField(fileObserver(i), "mPath"));
        }
    }

    @Test
    public void registerWithPermissionHeldEchoesAndTurnsReportingOn() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The method id is expected to match in any case, and the echo keeps the caller's spelling
        // and fields and appends enable.
        host.sdk.extendFunc("{\"methodId\":\"REGISTERSystemScreenshot\",\"tag\":7}");
        assertEquals("{\"methodId\":\"REGISTERSystemScreenshot\",\"tag\":7,\"enable\":true}", host.lastReport());
        assertEquals(SHOT_DIR + "Screenshot_3.png", reportedFile(SHOT_DIR + "Screenshot_3.png"));
    }

    @Test
    public void permissionRefusedThenGranted() throws Exception {
        // No permission is held here, so registering must prompt, and the first permission asked
        // for is the write permission.
        host.sdk.extendFunc("{\"methodId\":\"registerSystemScreenshot\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal is expected to echo enable false, show a toast naming the permission and leave
        // reporting off.
        assertTrue(host.answerPermission(false));
        assertFalse(last().getBoolean("enable"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertNull(reportedFile(SHOT_DIR + "Screenshot_4a.png"));

        // Registering again prompts again; the echo with enable true comes only after the grant.
        host.sdk.extendFunc("{\"methodId\":\"registerSystemScreenshot\",\"tag\":2}");
        assertTrue(host.answerPermission(true));
        assertEquals("{\"methodId\":\"registerSystemScreenshot\",\"tag\":2,\"enable\":true}", host.lastReport());
        assertEquals(SHOT_DIR + "Screenshot_4b.png", reportedFile(SHOT_DIR + "Screenshot_4b.png"));
    }

    @Test
    public void unregisterStopsReporting() throws Exception {
        register("");
        host.sdk.extendFunc("{\"methodId\":\"unregisterSystemScreenshot\"}");
        // Unregistering echoes enable false, and later shots give no report.
        assertEquals("{\"methodId\":\"unregisterSystemScreenshot\",\"enable\":false}", host.lastReport());
        assertNull(reportedFile(SHOT_DIR + "Screenshot_5.png"));
    }

    @Test
    public void mediaStoreScreenshotReportedAfterOneSecond() throws Exception {
        register("");
        host.addShot(SHOT_DIR + "Screenshot_6.png");
        // The single report is the register echo; nothing arrives 900 ms after the insert, so the
        // report waits at least that long.
        shadowOf(Looper.getMainLooper()).idleFor(900, TimeUnit.MILLISECONDS);
        assertEquals(1, host.reports.size());
        assertTrue(host.runUntilReport());
        // Slashes appear as \/ because Android's org.json escapes them when it writes a string.
        assertEquals("{\"methodId\":\"systemScreenshot\",\"file\":\"\\/sdcard\\/Pictures\\/Screenshots\\/Screenshot_6.png\"}",
                host.lastReport());
    }

    @Test
    public void broadcastReportsNewestImageWithoutKeyword() throws Exception {
        register("");
        // A DCIM path without the keyword is not reported on insert, yet the broadcast reports the
        // newest row anyway.
        assertNull(reportedFile("/sdcard/DCIM/holiday_7.png"));
        host.activity.sendBroadcast(new Intent(ACTION_SCREENSHOT));
        assertTrue(host.runUntilReport());
        assertEquals("/sdcard/DCIM/holiday_7.png", last().getString("file"));
    }

    @Test
    public void fileClosedInScreenshotDirectoryReportedOnce() throws Exception {
        register("");
        // Calling onEvent directly plays the system's close-after-write event; the file is the
        // observer's directory, a slash and the name.
        fileObserver(1).onEvent(FileObserver.CLOSE_WRITE, "shot8.png");
        assertTrue(host.runUntilReport());
        assertEquals("/mnt/sdcard2/Pictures/Screenshots/shot8.png", last().getString("file"));
        // The same name in another directory is not reported again, so repeats are told apart by
        // name, not by full path.
        fileObserver(0).onEvent(FileObserver.CLOSE_WRITE, "shot8.png");
        assertFalse(host.runUntilReport());
    }

    @Test
    public void watermarkDrawnOnCopyAtBottomRight() throws Exception {
        File shot = png("Screenshot_9.png", 200, 300, Color.BLUE);
        register(",\"waterMask\":\"" + png("mark9.png", 60, 40, Color.RED) + "\"");
        String copy = reportedFile(shot.getPath());
        assertTrue(copy.startsWith(host.activity.getExternalFilesDir(null).getPath() + "/save_"));
        assertTrue(copy.endsWith(".png"));
        // The 60x40 mark at the bottom right of the 200x300 copy covers x 140..199 and y 260..299,
        // so (139, 299) just left of it stays blue.
        assertEquals(Color.RED, pixel(copy, 140, 260));
        assertEquals(Color.RED, pixel(copy, 199, 299));
        assertEquals(Color.BLUE, pixel(copy, 139, 299));
        // The original shot is left unmarked; only the copy under the app's external files
        // directory carries the mark.
        assertEquals(Color.BLUE, pixel(shot.getPath(), 199, 299));
    }

    @Test
    public void unreadableRowReportedAsError() throws Exception {
        register("");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_10.png");
        host.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        assertTrue(host.runUntilReport());
        // A row without _data is expected to give an error report carrying the exception's class
        // name instead of a file.
        assertEquals("{\"methodId\":\"systemScreenshot\",\"error\":\"java.lang.NullPointerException\"}", host.lastReport());
    }

    @Test
    public void stopDropsPendingAndSilencesUntilRestart() throws Exception {
        register("");
        host.addShot(SHOT_DIR + "Screenshot_11a.png");
        // Stopping 500 ms after the insert, before the report is due, is expected to drop that
        // pending report.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        host.sdk.sdkOnStop();
        assertFalse(host.runUntilReport());
        assertFalse(watching());
        assertNull(reportedFile(SHOT_DIR + "Screenshot_11b.png"));

        host.sdk.sdkOnRestart();
        // Idling lets any posted re-registration run before the next shot is added.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SHOT_DIR + "Screenshot_11c.png", reportedFile(SHOT_DIR + "Screenshot_11c.png"));

        host.sdk.exit();
        assertFalse(watching());
    }

    @Test
    public void keywordsInAnyCaseAndMuMuNames() throws Exception {
        register("");
        // The keyword is expected to match whatever its case; the second path uses the other
        // keyword in its directory name.
        assertEquals("/sdcard/DCIM/SCREENSHOT/a_kw.png", reportedFile("/sdcard/DCIM/SCREENSHOT/a_kw.png"));
        assertEquals("/sdcard/DCIM/截图/b_kw.png", reportedFile("/sdcard/DCIM/截图/b_kw.png"));
        // The temporary folder's path has no keyword, so this shot stays unreported.
        assertNull(reportedFile(tmp.getRoot() + "/plain_kw.png"));

        ShadowBuild.setModel("MuMu");
        long now = System.currentTimeMillis();
        // The name is "MuMu", the current minute as yyyyMMddHHmm and "_1.png", and its
        // modification time is set to now; on this model such a name is expected to pass without a
        // keyword.
        String minute = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(now));
        File mumu = tmp.newFile("MuMu" + minute + "_1.png");
        assertTrue(mumu.setLastModified(now));
        assertEquals(mumu.getPath(), reportedFile(mumu.getPath()));
        // A missing file has modification time 0, which no current name matches.
        assertNull(reportedFile(tmp.getRoot() + "/mumu" + minute + "_2.png"));
    }

    @Test
    public void nameReportedOnceAcrossSourcesAndBurstYieldsLast() throws Exception {
        register("");
        assertEquals(SHOT_DIR + "Screenshot_dup.png", reportedFile(SHOT_DIR + "Screenshot_dup.png"));
        // Same display name, different directory: not reported again, and neither is the file
        // observer's event for it.
        assertNull(reportedFile("/sdcard/DCIM/Screenshots/Screenshot_dup.png"));
        fileObserver(0).onEvent(FileObserver.CLOSE_WRITE, "Screenshot_dup.png");
        assertFalse(host.runUntilReport());

        host.addShot(SHOT_DIR + "Screenshot_burst1.png");
        // Two inserts in a row give one report, for the later row; the second wait finds nothing
        // more.
        host.addShot(SHOT_DIR + "Screenshot_burst2.png");
        assertTrue(host.runUntilReport());
        assertFalse(host.runUntilReport());
        assertEquals(SHOT_DIR + "Screenshot_burst2.png", last().getString("file"));
    }

    @Test
    public void watermarkScalingCornerReplaceAndMissingMark() throws Exception {
        // 400x100 on a 200x300 shot: halved twice to fit within 100x150.
        register(",\"waterMask\":\"" + png("big.png", 400, 100, Color.RED) + "\",\"positionMode\":0");
        String copy = reportedFile(png("Screenshot_scale.png", 200, 300, Color.BLUE).getPath());
        // Halving twice turns 400x100 into 200x50 and then 100x25, which fits within 100x150.
        // positionMode 0 places it at the top left, covering x 0..99 and y 0..24.
        assertEquals(Color.RED, pixel(copy, 99, 24));
        assertEquals(Color.BLUE, pixel(copy, 100, 0));
        assertEquals(Color.BLUE, pixel(copy, 0, 25));

        File shot = png("Screenshot_replace.png", 200, 300, Color.BLUE);
        // Registering again replaces the earlier settings. The 20x10 mark with positionMode 1 and
        // padding 5 covers x 175..194 and y 5..14, so (195, 5), (194, 4) and (174, 5) stay blue.
        register(",\"waterMask\":\"" + png("small.png", 20, 10, Color.RED)
                + "\",\"positionMode\":1,\"padding\":5,\"replaceOriginal\":true");
        // With replaceOriginal the report names the original file, which now carries the mark
        // itself.
        assertEquals(shot.getPath(), reportedFile(shot.getPath()));
        assertEquals(Color.RED, pixel(shot.getPath(), 194, 5));
        assertEquals(Color.BLUE, pixel(shot.getPath(), 195, 5));
        assertEquals(Color.BLUE, pixel(shot.getPath(), 194, 4));
        assertEquals(Color.BLUE, pixel(shot.getPath(), 174, 5));

        // A watermark path with no file behind it is expected to report the original unchanged.
        register(",\"waterMask\":\"" + tmp.getRoot() + "/none.png\"");
        File plain = png("Screenshot_nomark.png", 20, 20, Color.BLUE);
        assertEquals(plain.getPath(), reportedFile(plain.getPath()));

        // Registering without waterMask clears the earlier one, so the original path is reported,
        // not a save_ copy.
        register("");
        File unmarked = png("Screenshot_cleared.png", 20, 20, Color.BLUE);
        assertEquals(unmarked.getPath(), reportedFile(unmarked.getPath()));
    }

    @Test
    public void focusOnMuMuGatesOnly() throws Exception {
        ShadowBuild.setModel("MuMu");
        register("");
        // On this model, losing focus is expected to keep the observer but hold back reports until
        // focus returns.
        host.sdk.sdkOnWindowFocusChanged(false);
        assertTrue(watching());
        assertNull(reportedFile(SHOT_DIR + "Screenshot_mumu1.png"));
        host.sdk.sdkOnWindowFocusChanged(true);
        assertEquals(SHOT_DIR + "Screenshot_mumu2.png", reportedFile(SHOT_DIR + "Screenshot_mumu2.png"));
    }

    @Test
    public void focusOnListedHuaweiStopsAndRestarts() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setModel("NEM-AL10");
        register("");
        // On this manufacturer and model, stop is expected to keep watching, while losing focus
        // stops it and regaining focus restarts it.
        host.sdk.sdkOnStop();
        assertTrue(watching());
        host.sdk.sdkOnWindowFocusChanged(false);
        assertFalse(watching());
        host.sdk.sdkOnWindowFocusChanged(true);
        assertEquals(SHOT_DIR + "Screenshot_huawei.png", reportedFile(SHOT_DIR + "Screenshot_huawei.png"));
    }

    @Test
    public void unknownMethodAndMalformedJsonChangeNothing() throws Exception {
        host.sdk.extendFunc("{\"methodId\":\"somethingElse\"}");
        host.sdk.extendFunc("{not json");
        // Neither call echoes, and reporting stays off even though the observer set up at init is
        // still registered.
        assertEquals(0, host.reports.size());
        assertNull(reportedFile(SHOT_DIR + "Screenshot_ignored.png"));
    }
}
