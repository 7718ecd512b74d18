/*
 * Holds an expected EtagResponse and derives its etag.
 */
package com.zalnero.android.serverapi.api.client;

import com.zalnero.generaldatatypes.EtagResponse;

public class ResultExpectation 
{
	public EtagResponse expectedresult = null;

	public ResultExpectation(EtagResponse elementToExpect)
	{
		expectedresult = elementToExpect;
	}
	
	/**
	 * Strips erased elements from the held result in place before computing the etag.
	 */
	public String computeEtag()
	{
		expectedresult.removeErasedElements();
		
		return expectedresult.computeEtag();
	}
}
