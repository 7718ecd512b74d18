package com.zalnero.android.serverapi.oauth.springoauthcustomisations;

import com.zalnero.android.MainApplication;
import com.zalnero.android.serverapi.ARefreshOauthTokenByUnauthorisedAccessExpiration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.core.GenericTypeResolver;
import org.springframework.social.ExpiredAuthorizationException;
import org.springframework.social.ServiceProvider;
import org.springframework.social.connect.ApiAdapter;
import org.springframework.social.connect.ConnectionData;
import org.springframework.social.connect.support.AbstractConnection;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.OAuth2ServiceProvider;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RefreshingOAuth2Connection<A> extends
		AbstractConnection<A> {

	private A apiProxy;
	private final OAuth2ServiceProvider<A> serviceProvider;
	private String accessToken;
	private String refreshToken;
	private Long expireTime;
	private A api;
	
	//minimum interval in ms between refreshes triggered by an unauthorised server response
	private final static long maxRefreshTokenInterval=60*1000;
	/**
	 * Static, so every connection shares one timestamp. It starts at 0, so the first unauthorised
	 * response can always trigger a refresh.
	 */
	private static AtomicLong latestSuccessFullRefreshAt=new AtomicLong(0);
	
	/**
	 * Creates a connection from the values of an access grant.
	 * @param serviceProvider the OAuth2 service provider that creates the api and refreshes the tokens
	 * @param apiAdapter the API Adapter for the service provider that adapts the provider's native API to the uniform API used by Spring Social
	 */
	public RefreshingOAuth2Connection(String providerId, String providerUserId, String accessToken, String refreshToken, Long expireTime, OAuth2ServiceProvider<A> serviceProvider, ApiAdapter<A> apiAdapter) {
		super(apiAdapter);
		this.serviceProvider = serviceProvider;
		initAccessTokens(accessToken, refreshToken, expireTime);
		initApi();
		initApiProxy();
		initKey(providerId, providerUserId);
	}

	public RefreshingOAuth2Connection (ConnectionData data, OAuth2ServiceProvider<A> serviceProvider, ApiAdapter<A> apiAdapter) {
		super(data, apiAdapter);
		this.serviceProvider = serviceProvider;
		initAccessTokens(data.getAccessToken(), data.getRefreshToken(), data.getExpireTime());
		initApi();
		initApiProxy();
	}

	// implementing AbstractConnection

	/**
	 * An expire time of null or 0 means the access token does not expire.
	 */
	@Override
	public boolean hasExpired() {
		synchronized (getMonitor()) {
			return expireTime != null && !expireTime.equals(0L) && System.currentTimeMillis() >= expireTime;
		}
	}
	
	/**
	 * Refreshes the access token through the service provider's OAuth operations and recreates the api.
	 */
	public void refresh() {
		synchronized (getMonitor()) {
			// The null argument requests no extra scope. Only the token fields and the api are
			// replaced; the proxy stays and delegates to the new api.
			AccessGrant accessGrant = serviceProvider.getOAuthOperations().refreshAccess(refreshToken, null);
			initAccessTokens(accessGrant.getAccessToken(), accessGrant.getRefreshToken(), accessGrant.getExpireTime());
			initApi();
		}		
	}

	/**
	 * Returns the adapted API for calling the provider.
	 */
	public A getApi() {
		// apiProxy is null only when the api type is not an interface. Callers then get the raw
		// api, and calls on it skip the token check.
		if (apiProxy != null) {
			return apiProxy;
		}
		synchronized (getMonitor()) {
			return api;
		}
	}

	/**
	 * Builds and returns a connection data object representing the current state of this connection.
	 */
	public ConnectionData createData() {
		synchronized (getMonitor()) {
			return new ConnectionData(getKey().getProviderId(), getKey().getProviderUserId(),
					getDisplayName(), getProfileUrl(), getImageUrl(), accessToken, null,
					refreshToken, expireTime);
		}
	}
	
	//private helpers
	private void initAccessTokens(String accessToken, String refreshToken, Long expireTime) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expireTime = expireTime;
	}
	
	protected boolean isrefreshing=false;
	/**
	 * Any exception, including a failed cast, yields false and leaves the tokens unchanged.
	 * Callers see only the Boolean.
	 */
	private final Callable<Boolean> refreshCallable = new Callable<Boolean>() {
		public Boolean call() {
			try {
				AccessGrant accessGrant = ((CustomAPIOAuth2OperationsTemplate)serviceProvider.getOAuthOperations()).refreshAccessTokenByRefreshToken(refreshToken);
				initAccessTokens(accessGrant.getAccessToken(), accessGrant.getRefreshToken(),accessGrant.getExpireTime() );
				((CustomAbstractOAuth2ApiBinding) api).updateAccessGrant(accessGrant);
			}catch (Exception e) {
				return false;
			}
			return true;
		}
	};
	FutureTask<Boolean> refresh = new FutureTask<Boolean>(refreshCallable);
	
	private void initApi() {
		this.api = serviceProvider.getApi(accessToken);		
	}

	private void initApiProxy() {
		Class<?> serviceProviderClass = serviceProvider.getClass();
		@SuppressWarnings("unchecked")
		Class<A> apiType = (Class<A>) GenericTypeResolver.resolveTypeArgument(serviceProviderClass, ServiceProvider.class);
		if (apiType.isInterface()) {
			ClassLoader classLoader = apiType.getClassLoader();
			Class<?>[] interfaceArray = new Class<?>[] { apiType };
			ApiInvocationHandler apiInvocationHandler=new ApiInvocationHandler();
			// The join point is built before the proxy so the aspect's onConnectionError receives
			// this call and its arguments.
			JoinPoint jp = Factory.makeJP(newProxyInstanceJoinPoint,
					this, null, new Object[] { classLoader, interfaceArray,
					apiInvocationHandler });
			try {
				this.apiProxy = (A) Proxy.newProxyInstance(classLoader, interfaceArray, apiInvocationHandler);
			} catch (ExpiredAuthorizationException e) {
				ARefreshOauthTokenByUnauthorisedAccessExpiration.aspectOf().onConnectionError(jp, e);
				throw e;
			}
		}
		
		//register this connection so that failing RestTemplate calls can trigger a refresh
		AUnauthorizedIntercepter.getInstance().setRefreshingOAuth2Connection(this);
	}
	
	/**
	 * Locks this instance. The proxy path and the 401 path both call it while already holding
	 * getMonitor().
	 */
	private synchronized void ensureAccessTokenValid(boolean serverReturnedUnauthorised) {
		if(hasExpired() || serverReturnedUnauthorised){
			//After an unauthorised response only a single refresh should occur within the interval,
			//even if there are multiple requests waiting for a refresh.
			//A failed refresh doesn't update latestSuccessFullRefreshAt.
			if(!serverReturnedUnauthorised || System.currentTimeMillis() - latestSuccessFullRefreshAt.get()>=maxRefreshTokenInterval){
				isrefreshing=true;
				// Runs on the app executor, but get() blocks this thread until the refresh
				// finishes.
				refresh = new FutureTask<Boolean>(refreshCallable);
				MainApplication.getExecutor().execute(refresh);
				try {
					if(refresh.get()){
						latestSuccessFullRefreshAt.set(System.currentTimeMillis());
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				// Cleared even when the refresh failed. While it is set, 401 errors pass through
				// untranslated.
				isrefreshing=false;
			}
		}
			
	}

	/**
	 * Dynamic proxy that intercepts calls to methods on the Api interface.
	 * It makes sure the access token is valid before delegating the call to the api.
	 */
	private class ApiInvocationHandler implements InvocationHandler{
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// Only the token check holds the monitor; the delegated call below runs outside it.
			synchronized (getMonitor()) {
				ensureAccessTokenValid(false);
			}
			try{
				// Reads the api field at call time, so an api recreated by refresh() is used.
				return method.invoke(api, args);
			}catch (InvocationTargetException e) {
				e.getTargetException().printStackTrace();
				// Unwraps the reflection wrapper so callers see the api's own exception.
				throw e.getTargetException();
			}
		}
	}
	//static join point describing the Proxy.newProxyInstance call in initApiProxy
	private static JoinPoint.StaticPart newProxyInstanceJoinPoint=null;
	static{
		// Must run before any constructor, because initApiProxy uses the static part.
		initJoinPoints();
	}
	
	/**
	 * Singleton aspect that holds one connection: each new connection replaces the one registered
	 * before it.
	 */
	@Aspect
	public static class AUnauthorizedIntercepter {
		
		public static AUnauthorizedIntercepter perSingletonInstance = null;

		private static Throwable initFailureCause;

		static {
			try {
				// A construction failure is kept and reported later by aspectOf().
				perSingletonInstance = new AUnauthorizedIntercepter();
			} catch (Throwable e) {
				initFailureCause = e;
			}
		}
		
		private static AUnauthorizedIntercepter aUnauthorizedIntercepter;

		public static AUnauthorizedIntercepter aspectOf() {
			if (perSingletonInstance == null) {
				throw new NoAspectBoundException(
						"com.zalnero.android.serverapi.oauth.springoauthcustomisations.RefreshingOAuth2Connection$AUnauthorizedIntercepter",
						initFailureCause);
			}
			return perSingletonInstance;
		}

		public static boolean hasAspect() {
			return perSingletonInstance != null;
		}

		public RefreshingOAuth2Connection getRefreshingOAuth2Connection() {
			return refreshingOAuth2Connection;
		}

		public void setRefreshingOAuth2Connection(
				RefreshingOAuth2Connection refreshingOAuth2Connection) {
			this.refreshingOAuth2Connection = refreshingOAuth2Connection;
		}

		private RefreshingOAuth2Connection refreshingOAuth2Connection;
		
		
		public AUnauthorizedIntercepter() {
			// getInstance() returns the most recently constructed instance, or null before any
			// exists.
			aUnauthorizedIntercepter=this;
		}

		public static AUnauthorizedIntercepter getInstance(){
			return aUnauthorizedIntercepter;
		}

		/**
		 *  Intercepts RestTemplate calls, except those from the physical web package
		 *  and from CustomAPIOAuth2OperationsTemplate.
		 */
		@Around("call(* org.springframework.web.client.RestTemplate.*(..)) && !within(com.zalnero.android.placeandlocation.physicalweb.*)"
				+ "&& !within(com.zalnero.android.serverapi.oauth.springoauthcustomisations.CustomAPIOAuth2OperationsTemplate)")
		public Object translateUnauthorizedException(ProceedingJoinPoint pjp) throws Throwable {
			Object target=pjp;
			try{
				pjp.getTarget();
				target=pjp.proceed(); 
			}catch (RestClientException restClientException) {

				// This call always throws, so the catch never reaches the return below. target is
				// returned only after proceed() succeeds.
				refreshingOAuth2Connection.doExceptionTranslationAndResponsibilityCheck(restClientException, null);               
			}
			return target;
		}
	}
	
	private static final void initJoinPoints(){
		Factory factory = new Factory("RefreshingOAuth2Connection.java", RefreshingOAuth2Connection.class);
		// Modifiers "9" are public|static (1+8), matching Proxy.newProxyInstance.
		newProxyInstanceJoinPoint = factory.makeSJP("method-call", factory.makeMethodSig("9", "newProxyInstance", "java.lang.reflect.Proxy", "java.lang.ClassLoader:[Ljava.lang.Class;:java.lang.reflect.InvocationHandler", "loader:interfaces:invocationHandler", "java.lang.IllegalArgumentException", "java.lang.Object"), 168);
	}

	private Object doExceptionTranslationAndResponsibilityCheck(RestClientException restclientException, RestTemplate restTemplate) throws Throwable{
		// Non-HTTP-client errors, and any error raised while a refresh is in progress, are
		// rethrown unchanged.
		if((!(restclientException instanceof HttpClientErrorException))
				||isrefreshing){
			throw restclientException;
		}
		// A 401 is detected by the message text containing "401"; the status code object is not
		// consulted.
		if(((HttpClientErrorException)restclientException).getMessage()
				.contains("401")){
			synchronized (getMonitor()) {
				ensureAccessTokenValid(true);
			}
			// Thrown whether or not a refresh actually ran. The original exception is kept as the
			// cause.
			throw new RestClientException("AspectFixed", restclientException);
		}else{
			throw restclientException;
		}
	}
}
