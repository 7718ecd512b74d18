/*
 * Declares an empty class with no members.
 */
package com.zalnero.android.customisations.views;

public class ListPopupWindow
{
}
