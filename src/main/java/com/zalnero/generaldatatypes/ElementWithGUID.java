package com.zalnero.generaldatatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import org.springframework.data.annotation.Transient;

/**
 * An element of the app's lists: identified by its guid and sorted by its date. cacheInfo tells
 * whether the element came fresh from the server (VALID) or from the local cache (DIRTY).
 */
public abstract class ElementWithGUID {

	@JsonIgnore
	@Transient
	public CacheInfo cacheInfo = CacheInfo.VALID;

	public abstract String getGUID();

	public abstract boolean isPublished();

	public abstract Date getSortDate();
}
