package com.zalnero.android.serverapi;

import android.util.Log;

import com.zalnero.android.serverapi.oauth.springoauthcustomisations.RefreshingOAuth2Connection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.social.ExpiredAuthorizationException;

/**
 * Singleton aspect advising the connection's calls: when a call fails because the authorization
 * expired, the access token of the current connection is refreshed, so that the next call is
 * authorised again.
 */
@Aspect
public class ARefreshOauthTokenByUnauthorisedAccessExpiration {

	private static ARefreshOauthTokenByUnauthorisedAccessExpiration perSingletonInstance = new ARefreshOauthTokenByUnauthorisedAccessExpiration();

	public static ARefreshOauthTokenByUnauthorisedAccessExpiration aspectOf() {
		if (perSingletonInstance == null) {
			throw new NoAspectBoundException(ARefreshOauthTokenByUnauthorisedAccessExpiration.class.getName(), null);
		}
		return perSingletonInstance;
	}

	public static boolean hasAspect() {
		return perSingletonInstance != null;
	}

	/** after-throwing advice of the advised call */
	public void onConnectionError(JoinPoint joinPoint, Throwable error) {
		if (!(error instanceof ExpiredAuthorizationException)) {
			return;
		}
		Log.i("OAuth", "authorization expired at " + joinPoint.getSignature() + ", refreshing the access token");
		RefreshingOAuth2Connection.AUnauthorizedIntercepter intercepter = RefreshingOAuth2Connection.AUnauthorizedIntercepter.getInstance();
		try {
			if (intercepter != null && intercepter.getRefreshingOAuth2Connection() != null) {
				intercepter.getRefreshingOAuth2Connection().refresh();
			}
		} catch (RuntimeException e) {
			Log.w("OAuth", "refresh after expiry failed", e);
		}
	}
}
