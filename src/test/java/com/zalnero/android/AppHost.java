package com.zalnero.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.placeandlocation.PlaceRetrieverAndSelector;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.HttpClientFactory;
import com.zalnero.android.views.userauth.UserAuth;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Test helper: the stub server on this machine with the app pointed at it, the app started as the
 * launcher starts it, and waiting for the app's background work.
 */
public class AppHost {

	private static StubServer server;
	private static final Map<Class<? extends Service>, Service> services = new HashMap<Class<? extends Service>, Service>();
	private static int startId;
	private static ActivityController<ZalneroMainActivity> activity;

	/** @return the stub server, emptied, with the app's hosts pointed at it */
	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = new StubServer().start();
			System.setProperty(HttpClientFactory.SERVER_PROPERTY, server.getUrl());
		}
		server.reset();
		newProcess();
		return server;
	}

	/**
	 * As a new process of the app starts: what the app keeps in static fields for its process, the
	 * event bus (whose main-thread delivery is bound to the looper of the run before), the database
	 * helper bound to the process's files, the places found around and the chooser's lock, starts
	 * anew, and the cache is empty as after an install. (Each test class runs in a new JVM; this is
	 * for the tests within one.)
	 */
	private static void newProcess() throws Exception {
		MainApplication.eventbus = MainApplication.getApplicationEventBus();
		Field database = WorldAnnotationContentProviderService.class.getDeclaredField("worldAnnotationDatabaseHelper");
		database.setAccessible(true);
		database.set(null, null);
		Field places = PlaceRetrieverAndSelector.class.getDeclaredField("places");
		places.setAccessible(true);
		places.set(null, null);
		WorldAnnotationContentProviderService.clearDatabase();
		UserAuth.locked = false;
	}

	/**
	 * starts the main activity at a place in Zurich, with the location service bound and started as
	 * the device would; the services of the app run before are stopped first
	 */
	public static ActivityController<ZalneroMainActivity> startApp() throws Exception {
		return startApp(true);
	}

	/** starts the app as above; unless located, the device reports no position */
	public static ActivityController<ZalneroMainActivity> startApp(final boolean located) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (activity != null) {
			try {
				activity.pause().stop().destroy();
			} catch (RuntimeException e) {
				// the app run before ends as it can
			}
		}
		for (Service previous : services.values()) {
			previous.onDestroy();
		}
		// a new process: the location service instance of the app run before is gone
		RevealPlaceAndLocationService.thisclass = null;
		services.clear();
		RevealPlaceAndLocationService service = Robolectric.buildService(RevealPlaceAndLocationService.class).create().get();
		services.put(RevealPlaceAndLocationService.class, service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RevealPlaceAndLocationService.class),
				service.onBind(null));
		connectToWifi();
		if (located) {
			placeDeviceAt(47.3769, 8.5417);
		}
		activity = Robolectric.buildActivity(ZalneroMainActivity.class).setup();
		idle();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (!located) {
					return true;
				}
				placeDeviceAt(47.3769, 8.5417);
				return RevealPlaceAndLocationService.hasLastLocationEmit();
			}
		});
		return activity;
	}

	/** the device's networks: a connected Wi-Fi and a mobile network that is not connected */
	public static void connectToWifi() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE",
				NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
	}

	private static NetworkInfo network(int type, String typeName, NetworkInfo.State state) throws Exception {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
		Field name = NetworkInfo.class.getDeclaredField("mTypeName");
		name.setAccessible(true);
		name.set(info, typeName);
		return info;
	}

	/**
	 * the device's network and GPS providers report this position; the GPS fix comes a
	 * millisecond later, as the app drops a fix no newer than the one before
	 */
	public static void placeDeviceAt(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		long time = System.currentTimeMillis();
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setAccuracy(25);
			location.setTime(time++);
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).simulateLocation(location);
		}
	}

	/** as the system does: creates each service that was started (once) and hands it the start */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				if (!services.containsKey(type)) {
					services.put(type, Robolectric.buildService(type, intent).create().get());
				}
				services.get(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Google Play services and the Play Store as a device has them: installed and signed with the
	 * Google certificate that the Play services library checks them against.
	 */
	public static void installPlayServices() throws Exception {
		Field certificates = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
		certificates.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]));
		for (String name : new String[] { "com.google.android.gms", "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = 8487000;
			info.signatures = new Signature[] { google };
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.enabled = true;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	/** signs the user in through the app's own sign-in steps; @return the user's id */
	public static String signIn(String email, String password, String nickname) throws Exception {
		String userId = server.users.addUser(email, password, nickname, null);
		AndroidZalneroAPIHelper.registerAuthenticatedConnection(
				AndroidZalneroAPIHelper.getRevealOAuthOperations().exchangeCredentialsForAccess(userId, password, null));
		return userId;
	}

	/** runs what is due on the main thread */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the main thread and the app's worker threads run until the condition holds */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runStartedServices();
			Boolean holds;
			try {
				holds = condition.call();
			} catch (RuntimeException e) {
				holds = false;
			}
			if (Boolean.TRUE.equals(holds)) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** waits until a toast with this text was shown */
	public static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** pulls the explore list down, as a user does to reload it */
	public static void pullDown(Activity app) {
		View pull = app.findViewById(R.id.view_explore_worldannotations_pullToRefreshlayout);
		long now = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 10 + pull.getHeight() / 2f, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 10 + pull.getHeight() / 2f, 0));
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** @return the showing dialog that holds the view, the last shown one if several do */
	public static Dialog waitForDialogWith(final int viewId) throws Exception {
		final Dialog[] found = new Dialog[1];
		// another dialog, such as the news shown a few seconds after the start, may open over it
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Dialog> shown = ShadowDialog.getShownDialogs();
				for (int i = shown.size() - 1; i >= 0; i--) {
					if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
						found[0] = shown.get(i);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	public static void type(Dialog dialog, int viewId, String text) {
		((TextView) dialog.findViewById(viewId)).setText(text);
	}

	public static void click(Dialog dialog, int viewId) {
		View view = dialog.findViewById(viewId);
		view.performClick();
		idle();
	}
}
