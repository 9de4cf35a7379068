package com.netease.ntunisdk.base;

import android.content.Context;

/**
 * Stand-in for the host framework's channel base class (the framework is not served anywhere):
 * only what the channel calls, and the two calls through which the game drives it. The game
 * starts init through {@link #sdkInit} so that the base knows when init has answered, and hears
 * the channel through the one {@link ExtendFuncListener} that it sets.
 */
public abstract class SdkBase {
    protected Context myCtx;
    private boolean initDone = false;
    private ExtendFuncListener extendFuncListener;

    public interface ExtendFuncListener {
        void onExtendFuncCall(String json);
    }

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public void setExtendFuncListener(ExtendFuncListener listener) {
        extendFuncListener = listener;
    }

    public void sdkInit(final OnFinishInitListener listener) {
        init(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                initDone = true;
                if (null != listener) listener.finishInit(code);
            }
        });
    }

    public boolean hasInitAlready() {
        return initDone;
    }

    /**
     * The stand-in has no host features to switch, so nothing reads them.
     */
    protected void setFeature(String name, boolean on) {
    }

    /**
     * The stand-in has no sign-in service, so nobody is ever logged in.
     */
    public boolean hasLogin() {
        return false;
    }

    /**
     * The stand-in keeps no host properties.
     */
    public String getPropStr(String key) {
        return "";
    }

    protected void extendFuncCall(String json) {
        if (null != extendFuncListener) extendFuncListener.onExtendFuncCall(json);
    }

    public void exit() {
    }

    public abstract void init(OnFinishInitListener listener);

    protected abstract String getUniSDKVersion();

    public abstract void login();

    public abstract String getLoginSession();

    public abstract String getLoginUid();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract void logout();

    public abstract void openManager();

    public abstract String getChannel();

    public abstract void upLoadUserInfo();

    public abstract void setFloatBtnVisible(boolean visible);

    public abstract String getSDKVersion();

    public abstract void sdkOnStop();

    public abstract void sdkOnRestart();

    public abstract void sdkOnWindowFocusChanged(boolean hasFocus);

    public abstract void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public abstract void extendFunc(String json);
}
