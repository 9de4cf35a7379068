package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkCatchScreenshotTest {
    private Activity activity;
    private SdkCatchScreenshot sdk;
    private final List<String> reports = new ArrayList<>();
    private final List<Integer> initCodes = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new SdkCatchScreenshot(activity);
        sdk.setExtendFuncListener(new SdkBase.ExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                reports.add(json);
            }
        });
        sdk.sdkInit(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                initCodes.add(code);
            }
        });
    }

    @Test
    public void identityAndInit() {
        assertEquals("[0]", initCodes.toString());
        assertTrue(sdk.hasInitAlready());
        assertEquals("catch_screenshot", sdk.getChannel());
        assertEquals("1.2", sdk.getSDKVersion());
        assertEquals("1.2(2)", sdk.getUniSDKVersion());
        assertEquals("not_login", sdk.getLoginSession());
        assertEquals("", sdk.getLoginUid());
    }
}
