/*
 * Declares an empty type that has no fields or methods.
 */
package com.zalnero.push;

public class PushClientEvents {
}
