/*
 * Holds process-wide static state: the application context, the shared preferences file, a thread
 * pool, a scheduler, a JSON mapper and an event bus. Static initialisers build the pool, mapper
 * and bus when the class loads. The context and preferences stay null until onCreate assigns them.
 * onCreate then queues an early location fetch, loads the wifi flags and stored ids, initialises
 * the API helper, runs the ordered settings migration and finally the first-start setup.
 * setActivityActive(false) passes the world-annotation database cleanup to a background-execution
 * aspect through CheckCleanupDbClosure.
 */
package com.zalnero.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivadex.android.BrivaDexFormatter;
import com.brivadex.android.impl.DefaultFuzzingConfiguration;
import com.brivadex.android.impl.BrivaDexFormatterImpl;
import com.velnovan.greerobotbuscustomisation.EventBus;
import com.zalnero.Constants;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.AEnsureWorldAnnotationContentProviderBackground;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.gcm.LocationUpdateSubmitter;
import com.zalnero.android.placeandlocation.ActivityLifeCycleListener;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.utils.LogScaleConverter;
import com.zalnero.android.utils.Utils;
import com.zalnero.generaldatatypes.RGUID;
import com.zalnero.user.UserData;

import devicecustomizations.CustomConstants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Defines the main application context used everywhere in the way, for example
 * you find a global handle to the global ConnectivityManager
 *
 */
public class MainApplication extends Application {
	/**
	 * Keys into the shared preferences file; some stored key strings differ from the field names,
	 * e.g. showMigrationNewFeaturesDialog stores under "showNewFeaturesDialog".
	 */
	private static final String showMigrationNewFeaturesDialog = "showNewFeaturesDialog";
	private static final String preflastrangepref = "lastrange";
	private static final String preflastrangeauto = "lastrangeauto";
	public static final String PREF_LASTSTARTTIME = "lastactivitystarttime";
	private static final String settingsversion = "settingsVersion";
	private static final String isFirstStart = "isFirstStart";

	/**
	 * Null until onCreate assigns it, so any static helper reading it before then throws
	 * NullPointerException.
	 */
	private static SharedPreferences settings;
	/**
	 * Set to this instance in onCreate; getAppContext and getConnectivityManager depend on it.
	 */
	private static Context context;
	/**
	 * Only written by setCurrentActivityAppContext; nothing here clears it.
	 */
	private static Activity activityContext;

	public final static String SHARED_PREFS = "com.zalnero.android.app";

	public static BrivaDexFormatter mBrivaDexFormatter;

	/**
	 * Wall-clock milliseconds taken during onCreate.
	 */
	public static long applicationcontextcreation;

	public static final String PREF_ACCEPTEDTERMSOFUSEANDPRIVACY = "acceptedAcceptedTerms";
	private static final String PREF_INST_GUID = "PREF_INST_GUID";
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	public static final String adpicturesDir = "adpictures";

	// join point of the call to WorldAnnotationContentProviderService.checkcleanupDB, advised to run in the background
	private static final JoinPoint.StaticPart checkCleanupDbStaticPart = createCheckCleanupDbStaticPart();

	public final static ObjectMapper objMapper = getObjectMapper();

	public static String applicationID = "revealmoments";

	/**
	 * Written by setActivityActive; false until the first call.
	 */
	private static boolean isActivityActive = false;

	/**
	 * Three-thread scheduler; migration step 13 uses it for a delayed location submit.
	 */
	public final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);

	private static int currentsettingsversion = 0;

	public static LogScaleConverter converter = new LogScaleConverter(30, 10000, Constants.minRange, Constants.maxRangeDefault);

	/**
	 * Mirrors the stored wifi preference; loaded in loadPreferences and updated by
	 * rememberDeactivateWifiWhenConnected.
	 */
	private static boolean deactivateWifiEvenWhenConnected = false;

	private static String pref_deactivateWifiEvenWhenConnected = "deactivateWifiEvenWhenConnected";

	/**
	 * True when the wifi preference key exists at all, whatever its value; only recomputed in
	 * loadPreferences.
	 */
	private static boolean rememberWifiONOFFDecision = false;

	/**
	 * Filled by loadPreferences when it decodes a stored PREF_UNIQUE_ID string.
	 */
	private static byte[] uniqueIDbytearray = null;
	private static String installGuid = null;

	/**
	 * Field initialisers run in order, so initExecutor sees executor still null here and builds
	 * the pool once.
	 */
	private static ThreadPoolExecutor executor = initExecutor();

	/**
	 * Each getApplicationEventBus call builds a new bus; this field keeps the one instance shared
	 * across the app.
	 */
	public static EventBus eventbus = getApplicationEventBus();
	/**
	 * True on API level 14 and above.
	 */
	public static boolean hasAndroid4 = hasICS();

	/**
	 * Describes the static call to WorldAnnotationContentProviderService.checkcleanupDB as a
	 * "method-call" join point; built once and reused for every cleanup request.
	 */
	private static JoinPoint.StaticPart createCheckCleanupDbStaticPart() {
		Factory factory = new Factory("MainApplication.java", MainApplication.class);
		return factory.makeSJP("method-call", factory.makeMethodSig("9", "checkcleanupDB",
				"com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService",
				"", "", "", "void"), 85);
	}

	/**
	 * Unknown enum constants in incoming JSON deserialize to null instead of failing the whole
	 * read.
	 */
	private static ObjectMapper getObjectMapper() {
		final ObjectMapper o = new ObjectMapper();

		o.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);

		return o;
	}

	/**
	 * Stores the flag. When it becomes false, it wraps the cleanup call in a closure and passes it
	 * to the aspect's ensurebackgroundexecution advice, which decides how the closure runs. Any
	 * Throwable from that path is rethrown unchanged without being declared.
	 */
	public static void setActivityActive(boolean isActivityActive) {
		try {
			MainApplication.isActivityActive = isActivityActive;

			if (!isActivityActive) {
				// the database cleanup is handed to the background execution aspect
				JoinPoint point = Factory.makeJP(checkCleanupDbStaticPart, null, null);
				AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
				Object[] state = { point };
				// Linking binds the closure to the join point, so proceeding inside the advice
				// runs CheckCleanupDbClosure.run and from there checkCleanupDbBody.
				background.ensurebackgroundexecution(new CheckCleanupDbClosure(state).linkClosureAndJoinPoint(0));
			}
		} catch (Throwable undeclared) {
			// sneakyRethrow never returns; the throw only tells the compiler this branch ends.
			throw sneakyRethrow(undeclared);
		}

	}

	/**
	 * Runs the actual cleanup when the closure proceeds; the join point argument is not read.
	 */
	static final void checkCleanupDbBody(JoinPoint point) {
		WorldAnnotationContentProviderService.checkcleanupDB();
	}

	public static boolean isActivityActive() {
		return isActivityActive;
	}

	/**
	 * Reads the package versionCode. The stored settingsVersion defaults to that code when absent,
	 * so a fresh install matches and only records it. Otherwise each numbered step runs when the
	 * stored version is below its number, in ascending order. Each step commits its number before
	 * doing its work. Example: stored 12 gives steps 13 through 32. Any exception is printed and
	 * stops the run before the final versionCode write, so the next start resumes after the last
	 * committed step.
	 */
	private static void migrateIfNecessary(SharedPreferences preferences) {
		int versionCode = -1;
		try {
			versionCode = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionCode;

			// Local variable shadowing the static field of the same name; only this local tracks
			// progress through the steps.
			int currentsettingsversion = settings.getInt(settingsversion, versionCode);

			if (versionCode == currentsettingsversion) {
				Log.i("AccountMigration", "no action required we are at the same version");
				preferences.edit().putInt(settingsversion, versionCode).commit();
			} else {

				// Step 6: for registered users, a pool task copies the nickname into the user
				// profiles once the user data has loaded.
				if (6 > currentsettingsversion) {
					Log.i("AccountMigration", "migrate to the new account manager.");
					if (AndroidZalneroAPIHelper.isRegisteredUser()) {
						// Runs on the pool instead of this thread, which is starting the app.
						getExecutor().execute(new Runnable() {

							@Override
							public void run() {
								// 40 attempts 500 ms apart give the user data up to about 20
								// seconds to load.
								int counter = 40;

								UserData ud = null;

								while (counter > 0)

								{
									try {
										ud = AndroidZalneroAPIHelper.getUserData();

										// Incomplete data counts as an attempt just like the
										// not-yet-loaded exception.
										if (ud == null || ud.userNickName == null) {
											// user data not complete yet, retry later
											SystemClock.sleep(500);
											counter--;
											continue;
										}
										break;

									} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
										Log.d("AccountMigration", "UserData Not Yet Loaded. Waiting 500....");
										SystemClock.sleep(500);
										counter--;
									}
								}

								// After all attempts fail, the profile is left unchanged.
								if (ud != null && ud.userNickName != null) {
									AndroidZalneroAPIHelper.saveInUserprofiles(ud.userNickName);
								}

								SystemClock.sleep(2000);
							}
						});
					}

					// Committed at once; it does not wait for the background task to finish.
					settings.edit().putInt(settingsversion, 6).commit();
					currentsettingsversion = 6;
				}

				else {
					Log.i("AccountMigration", "nothing + versionCode " + versionCode + "currentVersion " + currentsettingsversion);
				}

				// Step 8 copies the bundled adpictures assets to external storage.
				if (8 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 8).commit();
					currentsettingsversion = 8;
					CopyAssets();
				}

				if (9 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 9).commit();
					currentsettingsversion = 9;
					// Step 9 drops the obsolete PREF_DEV_GUID entry.
					settings.edit().remove("PREF_DEV_GUID").commit();
				}

				if (11 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 11).commit();
					currentsettingsversion = 11;

					// Step 11: an already authenticated user is treated as having accepted the
					// terms.
					if (AndroidZalneroAPIHelper.getAuthorisationChecker().hasRoleExceptionless(AuthorisationTypes.AUTHENTICATED_USER)) {
						((MainApplication) getAppContext()).setTermsAccepted();
					}
				}
				if (12 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 12).commit();
					currentsettingsversion = 12;
				}
				// Step 13 raises the range for registered users, stores that range as the last
				// range, then submits the best known location 20 seconds later if one exists.
				if (13 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 13).commit();
					currentsettingsversion = 13;

					if (AndroidZalneroAPIHelper.isRegisteredUser()) {
						AndroidZalneroAPIHelper.setNewMaxGrantedRange(Constants.maxRangeRegistered);

					}

					((MainApplication) getAppContext()).setLastRange(Constants.maxRangeRegistered);

					scheduler.schedule(new Runnable() {
						@Override
						public void run() {

							LocationUpdate lu = RevealPlaceAndLocationService.getorRequestBestLastLocation();

							// Each nested level may be null, so the submit is skipped unless a
							// current location is present.
							if (lu != null && lu.location != null && lu.location.currentlocation != null) {
								LocationUpdateSubmitter.forcesubmit(lu);
							}

						}
					}, 20, TimeUnit.SECONDS);
				}

				if (14 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 14).commit();
					currentsettingsversion = 14;
				}

				if (15 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 15).commit();
					currentsettingsversion = 15;

					// Step 15 refetches and stores the user profile on the pool, retrying up to 10
					// times 500 ms apart when a NullPointerException occurs.
					getExecutor().execute(new Runnable() {

						@Override
						public void run() {
							if (AndroidZalneroAPIHelper.isRegisteredUser()) {
								int counter = 10;

								while (counter > 0)

								{
									try {
										AndroidZalneroAPIHelper.getAndStoreUserProfile();
										break;

									} catch (NullPointerException npe) {
										Log.d("UserDataMigration", "UserDataMigration NullPointerException . Waiting 500....");
										npe.printStackTrace();

										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
										}
										counter--;
									}
								}
							}
						}
					});
				}

				if (16 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 16).commit();
					currentsettingsversion = 16;
				}

				if (17 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 17).commit();
					currentsettingsversion = 17;
				}

				if (18 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 18).commit();
					currentsettingsversion = 18;
				}

				if (19 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 19).commit();
					currentsettingsversion = 19;

				}

				if (20 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 20).commit();
					currentsettingsversion = 20;
				}

				if (21 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 21).commit();
					currentsettingsversion = 21;

					// Step 21 sets the web map grant for the current user on the pool.
					getExecutor().execute(new Runnable() {

						@Override
						public void run() {

							AndroidZalneroAPIHelper.setWebMapGrantForCurrentUser(true);

						}

					});

				}

				if (22 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 22).commit();
					currentsettingsversion = 22;

				}

				if (23 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 23).commit();
					currentsettingsversion = 23;

				}

				((MainApplication) getAppContext()).setShowMigrationNewFeaturesDialog(false);

				// The new-features dialog flag was just cleared on every migration run; only a
				// stored version below 24 sets it back to true.
				if (24 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 24).commit();
					currentsettingsversion = 24;
					
					((MainApplication) getAppContext()).setShowMigrationNewFeaturesDialog(true);
				}

				if (25 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 25).commit();
					currentsettingsversion = 25;
				}

				if (26 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 26).commit();
					currentsettingsversion = 26;
				}

				if (27 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 27).commit();
					currentsettingsversion = 27;
				}

				if (28 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 28).commit();
					currentsettingsversion = 28;
				}

				if (29 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 29).commit();
					currentsettingsversion = 29;
				}

				if (30 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 30).commit();
					currentsettingsversion = 30;
				}

				if (31 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 31).commit();
					currentsettingsversion = 31;
				}

				// The last step does not advance the local counter, because the next write
				// replaces the stored value with versionCode anyway. After a full run the key
				// holds the package version, so a later versionCode of 40 against a stored 35 runs
				// no numbered step.
				if (32 > currentsettingsversion) {
					settings.edit().putInt(settingsversion, 32).commit();
				}

				preferences.edit().putInt(settingsversion, versionCode).commit();
				
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Marks the first account of the app's type as syncable, copies the assets, and only then
	 * clears isFirstStart. An exception before that point leaves the flag true, so this runs again
	 * on the next start.
	 */
	private static void onFirstStart() {

		try {

			final Account[] accounts = AccountManager.get(getAppContext()).getAccountsByType("com.zalnero.android");

			if (accounts != null && accounts.length > 0) {
				ContentResolver.setIsSyncable(accounts[0], "com.zalnero.android.datasync.provider", 1);
			}

			CopyAssets();
			settings.edit().putBoolean(isFirstStart, false).commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each file under the adpictures asset folder to the root of external storage under the
	 * same name. A failure on one file is logged, and the loop goes on to the next.
	 */
	private static void CopyAssets() {
		AssetManager assetManager = getAppContext().getAssets();
		String[] files = null;
		try {
			files = assetManager.list(adpicturesDir);
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(adpicturesDir + "/" + filename);
				out = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/" + filename);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
				Log.e("tag", e.getMessage());
			} finally {
				// The finally block closes whichever streams are open when an exception
				// interrupted the copy.
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Streams in 1 KB chunks until read returns -1; the caller closes both streams.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Returns the epoch date (time 0) when no start time has been stored.
	 */
	public Date getLastTimeActivityStarted() {
		return new Date(settings.getLong(PREF_LASTSTARTTIME, 0));
	}

	public void setLastActivityStartTime(Date date) {
		settings.edit().putLong(PREF_LASTSTARTTIME, date.getTime()).commit();
	}

	/**
	 * Defaults to true when the key is missing; any read error yields false.
	 */
	public boolean getShowMigrationNewFeaturesDialog() {
		boolean val = false;
		try {
			val = settings.getBoolean(showMigrationNewFeaturesDialog, true);
		} catch (Exception e) {
		}

		return val;
	}

	public void setShowMigrationNewFeaturesDialog(boolean show) {
		settings.edit().putBoolean(showMigrationNewFeaturesDialog, show).commit();
	}

	/**
	 * Defaults to 20000 when the key is missing or cannot be read as an int.
	 */
	public int getLastRange() {
		int val = 20000;
		try {
			val = settings.getInt(preflastrangepref, 20000);
		} catch (Exception e) {
		}

		return val;
	}

	public boolean getLastRangeAutoChecked() {
		// per default automatically enabled
		boolean val = true;
		try {
			val = settings.getBoolean(preflastrangeauto, true);
		} catch (Exception e) {
		}

		return val;
	}

	public void setLastRangeAutoChecked(boolean lastrangeAutoChecked) {
		settings.edit().putBoolean(preflastrangeauto, lastrangeAutoChecked).commit();

	}

	public void setLastRange(int range) {
		settings.edit().putInt(preflastrangepref, range).commit();
	}

	public boolean getAcceptedTerms() {
		boolean val = false;
		try {
			val = settings.getBoolean(PREF_ACCEPTEDTERMSOFUSEANDPRIVACY, false);
		} catch (Exception e) {
		}

		return val;
	}

	/**
	 * Asks only when the terms were never stored as accepted and the user lacks the authenticated
	 * role.
	 */
	public boolean shouldAskForTermsApproval() {
		return !getAcceptedTerms() && !AndroidZalneroAPIHelper.getAuthorisationChecker().hasRoleExceptionless(AuthorisationTypes.AUTHENTICATED_USER);
	}

	public void setTermsAccepted() {
		settings.edit().putBoolean(PREF_ACCEPTEDTERMSOFUSEANDPRIVACY, true).commit();
	}

	/**
	 * The order matters: settings must be assigned before loadPreferences,
	 * AndroidZalneroAPIHelper.init and migrateIfNecessary read it, and migration runs before the
	 * first-start check. On a fresh install, migration only records versionCode and onFirstStart
	 * then runs.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		context = this;

		// start obtaining the first position as early as possible
		getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				RevealPlaceAndLocationService.getLastLocation(false);
			}
		});

		// On API 18 and above, registers ActivityLifeCycleListener with this application.
		if (Build.VERSION.SDK_INT >= 18) {
			new ActivityLifeCycleListener(this, true);
		}

		mBrivaDexFormatter = new BrivaDexFormatterImpl(DefaultFuzzingConfiguration.getInstance(), getApplicationContext());

		applicationcontextcreation = System.currentTimeMillis();
		settings = getSharedPreferences(SHARED_PREFS, 0);
		
		loadPreferences();

		CustomConstants.generateDeviceFromOsSettings();

		AndroidZalneroAPIHelper.init(settings);

		migrateIfNecessary(settings);

		// On the first start the launch the account sync account
		final boolean isfriststart = settings.getBoolean(isFirstStart, true);

		if (isfriststart) {
			onFirstStart();
		}

	}

	public static SharedPreferences getSettings() {
		return settings;
	}

	public String getCacheDirPath() {
		return getAppContext().getCacheDir().getAbsolutePath();
	}

	public static void setCurrentActivityAppContext(Activity current) {
		activityContext = current;
	}

	public static boolean isRememberWifiONOFFDecisionExisting() {
		return rememberWifiONOFFDecision;
	}

	public static boolean deactivateWifiEvenWhenConnected() {
		return deactivateWifiEvenWhenConnected;
	}

	/**
	 * Updates the in-memory flag and the stored value together; the remember flag is not
	 * recomputed here.
	 */
	public void rememberDeactivateWifiWhenConnected(boolean deactivatewifi) {
		deactivateWifiEvenWhenConnected = deactivatewifi;

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(pref_deactivateWifiEvenWhenConnected, deactivatewifi);
		editor.commit();

	}

	/**
	 * Loads the wifi flags, then the unique id and install GUID, creating and persisting each when
	 * it is missing. The unique id is stored as Arrays.toString text and parsed back; for example
	 * "[1, -2, 3]" becomes the bytes 1, -2, 3.
	 */
	private void loadPreferences() {
		rememberWifiONOFFDecision = settings.contains(pref_deactivateWifiEvenWhenConnected);
		deactivateWifiEvenWhenConnected = settings.getBoolean(pref_deactivateWifiEvenWhenConnected, false);

		if (uniqueIDbytearray == null) {
			String uniquyiD = settings.getString(PREF_UNIQUE_ID, null);

			if (uniquyiD == null) {
				byte[] uniquyIDbytearray = Utils.nextId();

				SharedPreferences.Editor editor = settings.edit();
				// Stored as text such as "[4, 5]", the same format the else branch parses.
				editor.putString(PREF_UNIQUE_ID, Arrays.toString(uniquyIDbytearray));
				editor.commit();
			} else {
				// [1, 2, 3]
				String sub = uniquyiD.substring(1, uniquyiD.length() - 1);
				// After the brackets are removed, splitting on comma-space gives one token per
				// byte.
				String[] split = sub.split(", ");

				uniqueIDbytearray = new byte[split.length];

				// Byte.parseByte throws NumberFormatException for a malformed token or a value
				// outside -128..127.
				for (int i = 0; i < split.length; i++) {
					uniqueIDbytearray[i] = (byte) Byte.parseByte(split[i]);
				}
			}
		}

		// The GUID is generated once, persisted, and kept in memory for getInstallGuid.
		if (installGuid == null) {
			String guid = settings.getString(PREF_INST_GUID, null);

			if (guid == null) {
				guid = RGUID.generateNew().toString();

				SharedPreferences.Editor editor = settings.edit();
				editor.putString(PREF_INST_GUID, guid);
				editor.commit();
			}
			installGuid = guid;
		}

	}

	public static String getInstallGuid() {
		return installGuid;
	}

	public static Context getAppContext() {
		return MainApplication.context;
	}

	public static Activity getCurrentActivityAppContext() {
		return activityContext;
	}

	public static ThreadPoolExecutor getExecutor() {
		return executor;
	}

	/**
	 * Builds the pool only when none exists. It has 20 core threads, at most 128, 7 seconds of
	 * idle time and a queue of 25. New tasks start threads up to 20, then queue, and extra threads
	 * start only when the queue is full. Example: 50 long tasks at once give 20 running, 25 queued
	 * and 5 extra threads. Past 128 threads with a full queue, the default policy throws
	 * RejectedExecutionException.
	 */
	@SuppressLint("NewApi")
	public static ThreadPoolExecutor initExecutor() {

		if (executor != null) {
			return executor;
		}

		// Sets the work queue to the thread pool
		BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(25);

		// A ThreadFactory that creates a background thread
		ThreadFactory sThreadFactory = new ThreadFactory() {
			// Numbers the threads "Background Job1", "Background Job2" and so on, starting at 1.
			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r) {
				return new Thread(r, "Background Job" + mCount.getAndIncrement());
			}
		};

		executor = new ThreadPoolExecutor(20, 128, 7, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

		return executor;

	}

	/**
	 * Builds a fresh bus on each call, with no-subscriber logging and events disabled and event
	 * inheritance off.
	 */
	public static EventBus getApplicationEventBus() {

		EventBus build = EventBus.builder().logNoSubscriberMessages(false).eventInheritance(false).sendNoSubscriberEvent(false).build();

		return build;
	}

	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Counts a WIFI or MOBILE network as connected when it is connected or connecting. If neither
	 * is, it falls back to the telephony data state (connecting or connected). Any exception in
	 * that fallback leaves the result false.
	 */
	public static boolean hasNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		final ConnectivityManager cm = MainApplication.getConnectivityManager();
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnectedOrConnecting())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnectedOrConnecting())
					haveConnectedMobile = true;
		}

		if (!haveConnectedWifi && !haveConnectedMobile) {
			try {
				TelephonyManager tm = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

				haveConnectedMobile |= (tm.getDataState() == TelephonyManager.DATA_CONNECTING);
				haveConnectedMobile |= (tm.getDataState() == TelephonyManager.DATA_CONNECTED);
			} catch (Exception e) {
			}
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	private static boolean hasICS() {
		return android.os.Build.VERSION.SDK_INT >= 14;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable propagates as it is,
		// checked or not.
		throw (T) thrown;
	}

}
