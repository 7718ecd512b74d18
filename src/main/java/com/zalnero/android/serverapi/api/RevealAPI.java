package com.zalnero.android.serverapi.api;

import com.zalnero.android.serverapi.api.client.LocationCollectorAPI;
import com.zalnero.android.serverapi.api.client.NotificationRegistrationApi;
import com.zalnero.android.serverapi.api.client.PlacesAPI;
import com.zalnero.android.serverapi.api.client.UserAPI;
import com.zalnero.android.serverapi.api.client.WorldAnnotationAPI;
import com.zalnero.debugcollector.DebugReport;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;

/**
 * Entry point to the server client: hands out the per-area APIs and offers connection, upload and
 * request helpers.
 */
public interface RevealAPI 
{
	public UserAPI getUserAPI();
	public LocationCollectorAPI getLocationCollectorAPI();
	public NotificationRegistrationApi getNotificationRegistrationApi();
	public WorldAnnotationAPI getWorldAnnotationAPI();
	public PlacesAPI getPlacesAPI();
	public void resolveDNSViaCurrentConnection();
	public void setRouteViaMobileNetwork();
	public void ensureTemporaryConnectToRevealViaMobileNetwork();
	public void uploadBugReport(DebugReport bugreport);

	/**
	 * Adjust the clients remembered upload chunk size
	 * @param chunkSize the correct upload chunk size.
	 */
	public void adjustUploadChunkSize(int chunkSize);

  /**
   * Builds a request to the given URI with the given HTTP method; failure to create it surfaces as
   * IOException.
   */
  public ClientHttpRequest createAuthorisedHttpRequest(URI location, HttpMethod method) throws IOException;
	
	/**
	 * ensures that the wifi wall free test was made on the current connection and returns its result.
	 * 
	 * @return true if successfull
	 */
	public boolean getIsWifiWallFreeTestResult();
	
	/**
	 * ensures that it was tested to be through a wifi wall too
	 * 
	 * @return true if successfull
	 */
	public boolean executeIsWifiWallFreeTest();
}
