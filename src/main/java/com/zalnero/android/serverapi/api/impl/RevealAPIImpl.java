/*
 * Builds the OAuth2-authorised REST binding for the app's server and creates the per-area API
 * objects, each of which shares its configured RestTemplate. Every constructor calls initialize,
 * which adds gzip and invalid-GUID interceptors, makes Jackson read unknown enum values as null,
 * installs the shared request factory, and then builds the sub-APIs. The places API also gets a
 * second template whose converters handle plain strings and bytes before JSON. Separately, three
 * server hosts are resolved to integer addresses, so that traffic to them can be routed over the
 * high-priority mobile network.
 */
package com.zalnero.android.serverapi.api.impl;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.HttpResponseInvalidGuidInterceptor;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.HttpClientFactory;
import com.zalnero.android.serverapi.MobileConnectionStateHelper;
import com.zalnero.android.serverapi.api.RevealAPI;
import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.api.client.LocationCollectorAPI;
import com.zalnero.android.serverapi.api.client.NotificationRegistrationApi;
import com.zalnero.android.serverapi.api.client.PlacesAPI;
import com.zalnero.android.serverapi.api.client.UserAPI;
import com.zalnero.android.serverapi.api.client.WorldAnnotationAPI;
import com.zalnero.android.serverapi.api.impl.placesAPI.PlacesAPITemplate;
import com.zalnero.android.serverapi.oauth.springoauthcustomisations.CustomAbstractOAuth2ApiBinding;
import com.zalnero.debugcollector.DebugReport;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.web.client.RestTemplate;

public class RevealAPIImpl extends CustomAbstractOAuth2ApiBinding implements
        RevealAPI {

    /**
     * These hold host addresses as integers from NetworkUtils.lookupHost, which is the form
     * requestRouteToHost takes. They stay 0 until resolveDNSViaCurrentConnection runs.
     */
    int revealserver=0;
    int revealoverpass=0;
    int revealcorase=0;
    /**
     * This base URL is joined directly to relative paths such as the debug report path in
     * uploadBugReport, so it needs a trailing slash.
     */
    private String revealserverurl;
    private boolean internetaccessviawifiworks = false;

    private static final int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 3000;
    private static final String mWalledGardenUrl =
            "http://clients3.google.com/generate_204";

    public RevealAPIImpl(AuthorisationChecker authorisationChecker,String revealserver,String overpasserver,String nominatinserver) {
        initialize(authorisationChecker,revealserver,overpasserver,nominatinserver);
        resolveDNSViaCurrentConnection();
    }

    @Override
    public void resolveDNSViaCurrentConnection()
    {
        // All three lookups use whatever network is current at call time. setRouteViaMobileNetwork
        // later reuses these results.
        revealserver = NetworkUtils.lookupHost(NetworkUtils.extractAddressFromUrl("https://api.backend.example/apiv1/"));
        Context ctx= MainApplication.getAppContext();
        revealoverpass = NetworkUtils.lookupHost(NetworkUtils.extractAddressFromUrl(ctx.getString(R.string.overpassinterpreter)));
        revealcorase=NetworkUtils.lookupHost(NetworkUtils.extractAddressFromUrl(ctx.getString(R.string.coarselocter)));
    }


    @Override
    public void ensureTemporaryConnectToRevealViaMobileNetwork()
    {
        // Any failure while enabling the high-priority mobile connection is swallowed, so callers
        // carry on without it.
        try
        {
            MobileConnectionStateHelper.enableHPRIMobildWakeup();
        }
        catch (Exception ex)
        {

        }
    }
    
    @Override
    public void setRouteViaMobileNetwork()
    {
        ConnectivityManager cm=MainApplication.getConnectivityManager();
        // Each call asks the system to send traffic for one resolved host over TYPE_MOBILE_HIPRI.
        // The returned booleans are not checked.
        cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, revealserver);  
    	cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, revealoverpass);
    	cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, revealcorase);

    }

    @Override
    public boolean getIsWifiWallFreeTestResult()
    {
        // Returns the stored field, which starts as false.
        return internetaccessviawifiworks;
    }


    @Override
    public boolean executeIsWifiWallFreeTest()
    {
        // Returns true directly, without contacting any server.
        return true;
    }

    /**
     * Runs after the super constructor has created the RestTemplate. The template must be fully
     * configured before the sub-APIs below are built, because each one receives it.
     */
    private void initialize(AuthorisationChecker authorisationChecker, String revealserver, String overpasserver, String nominatimserver) {
        this.revealserverurl = revealserver;
        List<ClientHttpRequestInterceptor> interceptors = getRestTemplate().getInterceptors();

        // If the template has no interceptor list yet, a new one is made here. Either list is
        // installed by setInterceptors further down.
        if (interceptors == null) {
            interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        }

        // Interceptors run in list order, so gzip handling comes before the invalid-GUID check.
        interceptors.add(new HttpGzipClientInterceptor());
        interceptors.add(new HttpResponseInvalidGuidInterceptor());
        List<HttpMessageConverter<?>> conv = getRestTemplate().getMessageConverters();
        // Only the first Jackson converter is reconfigured, because the break stops the loop
        // there. With this setting an unrecognised enum string becomes null instead of failing
        // deserialisation.
        for (HttpMessageConverter<?> messageConverter : conv) {
            if (messageConverter instanceof MappingJackson2HttpMessageConverter) {
                ((MappingJackson2HttpMessageConverter) messageConverter).setObjectMapper(
               ((MappingJackson2HttpMessageConverter) messageConverter).getObjectMapper().configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
               );
                break;
            }
        }


        getRestTemplate().setRequestFactory(HttpClientFactory.requestfactory);
        getRestTemplate().setInterceptors(interceptors);
        setRequestFactory(getRestTemplate().getRequestFactory());
        this.worldAnnotationAPI = new WorldAnnotationAPITemplate(authorisationChecker, this.getRestTemplate(),
                this.isAuthorized(),MAX_TRIES,revealserver);

        // Converters are tried in order, so String and byte[] responses are read as text or raw
        // bytes before the JSON converter is considered. The JSON converter gets the same
        // unknown-enum setting as above.
        RestTemplate n_template=new RestTemplate();
        List<HttpMessageConverter<?>> nonjsonmessageConverters = new ArrayList<HttpMessageConverter<?>>();
        nonjsonmessageConverters.add(new StringHttpMessageConverter());
        nonjsonmessageConverters.add(new ByteArrayHttpMessageConverter());
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        converter.setObjectMapper(converter.getObjectMapper().configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true));
        nonjsonmessageConverters.add(converter);

        n_template.setMessageConverters(nonjsonmessageConverters);
        n_template.setRequestFactory(HttpClientFactory.requestfactory);

        // This template is given the same interceptor list as the main one.
        n_template.setInterceptors(interceptors);

        // The places API is the only one that receives the second template, along with the
        // overpass and nominatim servers.
        this.placeAPI=new PlacesAPITemplate(authorisationChecker,this.getRestTemplate(),this.isAuthorized(),MAX_TRIES,revealserver,overpasserver,nominatimserver,n_template);

        // Unlike the others, the user API is built without the isAuthorized flag.
        this.userAPI=new UserAPITemplate(authorisationChecker,this.getRestTemplate(),revealserver,MAX_TRIES);

        this.locationCollectorAPI=new LocationUpdateCollectorAPIImpl(authorisationChecker,this.getRestTemplate(),this.isAuthorized(),MAX_TRIES,revealserver);

        this.notificationRegistrationApi=new NotificationRegistrationApiTemplate(authorisationChecker, this.getRestTemplate(),this.isAuthorized(),MAX_TRIES,revealserver);



    }

    PlacesAPI placeAPI;
    UserAPI userAPI;
    LocationCollectorAPI locationCollectorAPI;
    NotificationRegistrationApi notificationRegistrationApi;

    /**
     * Delegates with a null namespace. The host lookups run only in the constructor that takes no
     * access token.
     */
    public RevealAPIImpl(AuthorisationChecker authorisationChecker,String accessToken, String revealserver,String overpasserver,String nominatinserver) {
        this(authorisationChecker,accessToken, null,revealserver,overpasserver,nominatinserver);
    }



    WorldAnnotationAPI worldAnnotationAPI;
    AuthorisationChecker authorisationChecker;

    public RevealAPIImpl(AuthorisationChecker authorisationChecker,String accessToken, String applicationNamespace, String revealserver,String overpasserver,String nominatinserver) {
        super(accessToken);

        // The namespace is static, so the most recently constructed instance sets it for all
        // instances.
        RevealAPIImpl.applicationNamespace=applicationNamespace;

        initialize(authorisationChecker,revealserver,overpasserver,nominatinserver);

    }

    private static URI apiBaseUri;
    private static String applicationNamespace;

    /**
     * The static block sets this to 4. Every sub-API built in initialize receives it.
     */
    private static int MAX_TRIES;

    static
    {
        MAX_TRIES=4;
    }

    @Override
    public ClientHttpRequest createAuthorisedHttpRequest(URI url,
			HttpMethod method) throws IOException {
    	 // The request is created straight from the template's factory, so it shares that
    	 // factory's connection settings. Because it bypasses RestTemplate, the bearer header is
    	 // added by hand and the interceptors do not apply.
    	 ClientHttpRequestFactory requestFactory = getRestTemplate().getRequestFactory();
    	 
    	 ClientHttpRequest rq = requestFactory.createRequest(url, method);
    	 rq.getHeaders().add("Authorization", "Bearer "+ getCurrentAccessToken());
    	
    	 return rq;
    	 }

    @Override
    public NotificationRegistrationApi getNotificationRegistrationApi()
    {
        return notificationRegistrationApi;
    }

    @Override
    public WorldAnnotationAPI getWorldAnnotationAPI() {
        return worldAnnotationAPI;
    }

    @Override
	public PlacesAPI getPlacesAPI() {
		return placeAPI;
	}

	@Override
	public UserAPI getUserAPI() {
		return userAPI;
	}

    @Override
    public LocationCollectorAPI getLocationCollectorAPI() {
        return locationCollectorAPI;
    }

    @Override
    public void onAccessGrantRefresh(AccessGrant refreshedAccessGrant) {
        // Passes the refreshed grant to the helper, which stores it.
        AndroidZalneroAPIHelper.storeRefreshedAccessGrant(refreshedAccessGrant);
    }


    @Override
    public void uploadBugReport(DebugReport dbr) {
         // Posts the report to the debug endpoint under the base URL. Void.class means any
         // response body is discarded.
         getRestTemplate().postForObject(revealserverurl+"debug/debugreports/add", dbr, Void.class, new Object[0]);
    }

    @Override
    public void setRequestFactory(ClientHttpRequestFactory requestFactory) {
        // The override only delegates, but it makes the method callable from initialize and from
        // outside the class.
        super.setRequestFactory(requestFactory);
    }

    @Override
    public void adjustUploadChunkSize(int chunksizeinbytes) {
        // The size is applied only when the factory is a SimpleClientHttpRequestFactory; with any
        // other factory the call does nothing. For example, 8192 makes that factory stream request
        // bodies in 8192-byte chunks.
        ClientHttpRequestFactory rqf= getRestTemplate().getRequestFactory();
        if (rqf instanceof SimpleClientHttpRequestFactory) {
            ((SimpleClientHttpRequestFactory) rqf).setChunkSize(chunksizeinbytes);
        }
    }
}
