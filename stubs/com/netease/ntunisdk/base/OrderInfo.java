package com.netease.ntunisdk.base;

/**
 * Stand-in for the host framework (not served anywhere): the order type of its payment calls,
 * which this channel takes and ignores.
 */
public class OrderInfo {
}
