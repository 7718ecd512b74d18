/*
 * Wraps a world annotation query result with client-side state: the expectation the query was sent
 * with, and flags for a failed network call or an unchanged result.
 */
package com.zalnero.android.serverapi.api.client;

import com.zalnero.worldannotation.WorldAnnotationQueryResponse;

public class ClientWorldAnnotationQueryResponse extends WorldAnnotationQueryResponse
{
	public ResultExpectation orginalResultExpectation = null;
	public boolean networkfailed = false;
	public boolean nothingchanged = false;
	
	public ClientWorldAnnotationQueryResponse() {}
	
	public ClientWorldAnnotationQueryResponse(WorldAnnotationQueryResponse worldAnnotationQueryResponse, ResultExpectation expectation, boolean nothingchanged)
	{
		super(worldAnnotationQueryResponse);
		this.orginalResultExpectation = expectation;
		this.nothingchanged = nothingchanged;
		// When nothingchanged is set and the expected result is a WorldAnnotationQueryResponse,
		// its eof replaces the one copied by super; otherwise eof stays as copied.
		if (nothingchanged && expectation != null
				&& expectation.expectedresult != null 
				&& expectation.expectedresult instanceof WorldAnnotationQueryResponse)
		{
			//simulate the end of the actual expectation
			this.eof = ((WorldAnnotationQueryResponse)expectation.expectedresult).eof;
		}
	}

  /**
   * Uses the superclass no-argument constructor, so only the expectation and the failure flag are
   * set.
   */
  public ClientWorldAnnotationQueryResponse(ResultExpectation exp, boolean networkfailed)
  {
    this.orginalResultExpectation = exp;
    this.networkfailed = networkfailed;
  }

  public ClientWorldAnnotationQueryResponse(WorldAnnotationQueryResponse searchResult)
  {
    super(searchResult);
  }

}
