package com.zalnero.generaldatatypes;

/**
 * The state of a post sent to the server: done, accepted for later, still pending, or failed.
 */
public enum PostingStates {
	POSTED, POSTED_DELAYED, POSTED_PENDING, FAILED, FAILED_DELAYED
}
