/*
 * Runs the channel end to end from system properties. It registers with the given JSON, answers
 * any permission prompt, then adds each listed path to the media store and waits for a report,
 * printing the hint and any misses. It then unregisters and exits.
 */
package com.netease.ntunisdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the game's part around the channel and prints what reaches the game.
 *
 *     mvn -q test -Dtest=CatchScreenshotExample -Dregister='<json>' -Dshots=<path>,<path> [-Dallow=false]
 */
@RunWith(RobolectricTestRunner.class)
public class CatchScreenshotExample {
    @Test
    public void run() {
        Host host = new Host();
        host.sdk.extendFunc(System.getProperty("register", "{\"methodId\":\"registerSystemScreenshot\"}"));
        // answerPermission is false when registering asked for nothing, so the hint is printed
        // only after a prompt that left a toast.
        if (host.answerPermission(Boolean.parseBoolean(System.getProperty("allow", "true")))
                && null != ShadowToast.getTextOfLatestToast()) {
            System.out.println("hint " + ShadowToast.getTextOfLatestToast());
        }
        for (String path : System.getProperty("shots", "").split(",")) {
            // An empty shots property splits to one empty string, which this skips.
            if (path.isEmpty()) continue;
            host.addShot(path);
            if (!host.runUntilReport()) System.out.println("no report for " + path);
        }
        host.sdk.extendFunc("{\"methodId\":\"unregisterSystemScreenshot\"}");
        host.sdk.exit();
    }
}
