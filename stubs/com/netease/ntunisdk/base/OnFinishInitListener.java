package com.netease.ntunisdk.base;

/**
 * Stand-in for the host framework (not served anywhere): how a channel answers the end of its
 * init, 0 meaning success.
 */
public interface OnFinishInitListener {
    void finishInit(int code);
}
