package com.zalnero.generaldatatypes;

/**
 * Who may see a value.
 */
public enum EVisibility {
	PUBLIC, FRIENDS, PRIVATE
}
