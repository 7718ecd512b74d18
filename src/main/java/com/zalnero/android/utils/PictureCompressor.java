/*
 * Defines the PictureCompressor type in this package; it declares no members.
 */
package com.zalnero.android.utils;

public class PictureCompressor {
}
