/*
 * Names three kinds of update: totalrefresh, lazyappend and headrefresh.
 */
package com.zalnero.android.views;

public enum EUpdateTypes {
    totalrefresh,
    lazyappend,
    headrefresh
}
