package com.zalnero.generaldatatypes;

/**
 * Where a list element's data stands: fresh from the server, or read from the local cache.
 */
public enum CacheInfo {
	VALID, DIRTY
}
