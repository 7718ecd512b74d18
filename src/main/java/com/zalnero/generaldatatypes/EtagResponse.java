package com.zalnero.generaldatatypes;

import java.util.List;

/**
 * A query response that can tell whether it changed (its ETag) and that carries deleted elements,
 * which it removes from itself and reports by guid.
 */
public interface EtagResponse {

	public String computeEtag();

	public List<String> removeErasedElements();
}
