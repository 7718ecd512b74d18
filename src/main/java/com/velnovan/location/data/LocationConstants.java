/*
 * Declares an empty class with no fields, constants or methods.
 */
package com.velnovan.location.data;

public class LocationConstants {

}
