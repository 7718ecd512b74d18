/*
 * Drives the posting screen end to end against a stub server and checks what lands there. Each
 * test starts from a launched app with one signed-in user and opens the posting fragment. It fills
 * picture slots through the gallery dialog or a shared intent, types text and taps post. It then
 * polls with waitFor until the server's stores show the result, because the upload runs off the
 * test thread. Offline tests turn the server down, wait for the pending-upload alarm, and send the
 * post through that alarm, the account sync adapter or the settings dialog.
 */
package com.zalnero.android.views.poststapp;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.dataproviders.worldannotation.upload.WorldAnnotationServiceUploadUtils;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.syncandaccount.AlarmReceiver;
import com.zalnero.android.syncandaccount.ZalneroSyncAdapter;
import com.zalnero.android.views.Menu;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.WorldAnnotation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.geojson.geometry.Point;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class PostingTest {

	private StubServer server;
	private ActivityController<ZalneroMainActivity> app;
	private String userId;

	/**
	 * Runs before every test, so each test gets a fresh stub server, a started main activity and
	 * the id of the signed-in user that posted stapps are expected to carry.
	 */
	@Before
	public void signedIn() throws Exception {
		server = AppHost.server();
		app = AppHost.startApp();
		userId = AppHost.signIn("anna@example.com", "secret1", "Anna");
	}

	/** a photo on the device: a JPEG of one colour */
	static File photo(String name, Color colour) throws Exception {
		// 640 by 480 filled edge to edge with one colour, so the centre pixel sampled later keeps
		// that colour after JPEG compression.
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 640, 480);
		g.dispose();
		// Written into the application's cache directory as the name plus ".jpg", so two calls
		// with the same name overwrite one file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * Both arguments null opens the screen for a new post, while the edit test passes an existing
	 * stapp as the first; idle must run before the lookup so the fragment transaction has
	 * committed under the "postWA" tag.
	 */
	private PostingFragment openPostingScreen() {
		PostingFragment.popup_postSTAPP_Dialog(null, null);
		AppHost.idle();
		return (PostingFragment) app.get().getFragmentManager().findFragmentByTag("postWA");
	}

	/** taps a picture slot, chooses the gallery and picks the photo there */
	private void addPicture(PostingFragment screen, int slot, File photo) throws Exception {
		final int before = screen.insertedPictures[slot] == null ? 0 : 1;
		// The slot's image button opens a source chooser, and the positive button of that dialog
		// is taken as the gallery choice, which must start an ACTION_GET_CONTENT activity for
		// result.
		screen.uploadedpic[slot].performClick();
		AppHost.idle();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Intent gallery = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Answers that gallery request as if the user picked the file, returning its file URI as
		// the result data.
		shadowOf(app.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		final PostingFragment posting = screen;
		final int index = slot;
		// The picked image reaches insertedPictures asynchronously, so the helper polls until the
		// slot is filled; the locals are copied into finals for the anonymous Callable.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return posting.insertedPictures[index] != null && before == 0;
			}
		});
	}

	/**
	 * Builds a snapshot of every stapp the stub server holds from its guid list; it is called
	 * fresh inside each poll because the server fills its store from other threads.
	 */
	private List<WorldAnnotation> stappsOnServer() throws Exception {
		List<WorldAnnotation> stapps = new ArrayList<WorldAnnotation>();
		for (String guid : server.worldAnnotations.guids()) {
			stapps.add(server.worldAnnotations.get(guid));
		}
		return stapps;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photos' colours
	public void aPostWithTwoPicturesEndsOnTheServerWithBothPictures() throws Exception {
		PostingFragment screen = openPostingScreen();
		// both photos are picked within one second of the clock
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		addPicture(screen, 0, photo("lake", Color.BLUE));
		addPicture(screen, 1, photo("boat", Color.RED));
		((TextView) screen.getView().findViewById(R.id.footer_explore_input_MultiTokenMultiAutocompleteTextView)).setText("Evening at the lake #summer");
		screen.getView().findViewById(R.id.post_button).performClick();
		// Waits until exactly one stapp exists and both of its picture guids resolve to stored
		// bytes, because the stapp can appear before its pictures are stored and a count alone
		// would let the asserts run too early.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				List<WorldAnnotation> stapps = stappsOnServer();
				return stapps.size() == 1 && server.worldAnnotations.getPicture(stapps.get(0).pictureGuids.get(1)) != null
						&& server.worldAnnotations.getPicture(stapps.get(0).pictureGuids.get(0)) != null;
			}
		});
		WorldAnnotation stapp = stappsOnServer().get(0);
		assertEquals("Evening at the lake #summer", stapp.annotationBody);
		// The tag name is the hashtag from the text without its "#".
		assertEquals("summer", stapp.tags.get(0).name);
		assertEquals(userId, stapp.annotatingUserId);
		assertEquals(47.3769, stapp.position.getBestPoint().getLatitude(), 0.01);
		// Picture order is kept: slot 0 becomes pictureGuids index 0 and slot 1 index 1.
		assertPictureOnServerIs(Color.BLUE, stapp.pictureGuids.get(0));
		assertPictureOnServerIs(Color.RED, stapp.pictureGuids.get(1));
	}

	@Test
	public void aPostNamingANewPlaceCreatesItAndIsPostedWithIt() throws Exception {
		PostingFragment screen = openPostingScreen();
		addPicture(screen, 0, photo("roof", Color.CYAN));
		((TextView) screen.getView().findViewById(R.id.footer_explore_input_MultiTokenMultiAutocompleteTextView)).setText("Sunset @Rooftop_Bar");
		screen.getView().findViewById(R.id.post_button).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Polls until the stapp exists and is linked to a place; the asserts below expect
				// the "@" token to be taken out of the body and its underscore to become a space
				// in the new place's name.
				return stappsOnServer().size() == 1 && stappsOnServer().get(0).placeOrHappening != null;
			}
		});
		WorldAnnotation stapp = stappsOnServer().get(0);
		assertEquals("Sunset", stapp.annotationBody);
		assertEquals("Rooftop Bar", server.places.getPlaces().get(0).name);
		assertEquals(server.places.getPlaces().get(0).guid, stapp.placeOrHappening.guid);
		// the upload ends with the post; it does not go on waiting for the place it already has
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !WorldAnnotationServiceUploadUtils.iscurrentlyUploading();
			}
		});
	}

	/**
	 * Searches the shadow AlarmManager's scheduled alarms for the one whose PendingIntent carries
	 * AlarmReceiver's action, and returns null when there is none; the offline tests use a
	 * non-null result as the sign that the failed upload was queued for retry.
	 */
	private static ScheduledAlarm pendingUploadsAlarm() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (AlarmReceiver.actionName.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void aPostMadeWhileTheServerIsDownIsSentByTheNextRetry() throws Exception {
		PostingFragment screen = openPostingScreen();
		addPicture(screen, 0, photo("tram", Color.GREEN));
		// The picture is picked while the server is still up, and only the post itself is made
		// while it is down.
		server.setDown(true);
		((TextView) screen.getView().findViewById(R.id.footer_explore_input_MultiTokenMultiAutocompleteTextView)).setText("Tram stop");
		screen.getView().findViewById(R.id.post_button).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pendingUploadsAlarm() != null;
			}
		});
		// Checked after the alarm appears, so the failed attempt has already run and has left
		// nothing on the server.
		assertTrue(stappsOnServer().isEmpty());

		server.setDown(false);
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Fires the retry alarm at once instead of waiting for its scheduled time; the server is
		// brought back first so this retry can succeed.
		shadowOf(alarms).fireAlarm(pendingUploadsAlarm());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				List<WorldAnnotation> stapps = stappsOnServer();
				return stapps.size() == 1 && "Tram stop".equals(stapps.get(0).annotationBody)
						&& server.worldAnnotations.getPicture(stapps.get(0).pictureGuids.get(0)) != null;
			}
		});
	}

	/** a photo taken where the camera knew its position: GPS in its EXIF data */
	static File geotagged(String name, Color colour, String latitude, String longitude) throws Exception {
		File file = photo(name, colour);
		// Reopens the written JPEG and adds GPS tags, given as EXIF rational triples of degrees,
		// minutes and seconds, with the hemisphere refs fixed at north and east.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		// saveAttributes rewrites the file in place, so the returned file is the same path that
		// photo produced.
		exif.saveAttributes();
		return file;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photos' colours
	public void bulkUploadMakesAStappOfEachGeotaggedPhoto() throws Exception {
		// Opens bulk upload from the menu; the positive button of its dialog starts the picker for
		// result.
		app.get().findViewById(R.id.menu_list_massupload_button).performClick();
		AppHost.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Intent gallery = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		ArrayList<String> photos = new ArrayList<String>();
		// "47/1,22/1,3700/100" is 47 + 22/60 + 37/3600 ≈ 47.3769, which rounds to the 47.38 key
		// below; the next two give 46 + 56/60 + 53/3600 ≈ 46.948, which rounds to 46.95, and 46 +
		// 12/60 = 46.2.
		photos.add(geotagged("zurich", Color.BLUE, "47/1,22/1,3700/100", "8/1,32/1,3000/100").getPath());
		// This photo has no GPS tags, and the wait below expects exactly three stapps, one for
		// each geotagged photo.
		photos.add(photo("nowhere", Color.GRAY).getPath());
		photos.add(geotagged("bern", Color.RED, "46/1,56/1,5300/100", "7/1,26/1,3900/100").getPath());
		photos.add(geotagged("geneva", Color.GREEN, "46/1,12/1,0/100", "6/1,8/1,0/100").getPath());
		// The picker result carries the files as a list of path strings under "PHOTOS", not as a
		// data URI.
		shadowOf(app.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("PHOTOS", photos));
		AppHost.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.startUploadButton).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Returns false while any stapp's first picture is not yet stored, and only then
				// requires exactly three stapps.
				for (WorldAnnotation stapp : stappsOnServer()) {
					if (server.worldAnnotations.getPicture(stapp.pictureGuids.get(0)) == null) {
						return false;
					}
				}
				return stappsOnServer().size() == 3;
			}
		});
		// each stapp stands where its photo was taken and carries that photo
		Map<Double, Color> colourAt = new HashMap<Double, Color>();
		colourAt.put(47.38, Color.BLUE);
		colourAt.put(46.95, Color.RED);
		colourAt.put(46.2, Color.GREEN);
		for (WorldAnnotation stapp : stappsOnServer()) {
			// Rounds the latitude to two decimals, e.g. Math.round(47.3769 * 100) / 100.0 = 4738 /
			// 100.0 = 47.38, which equals the 47.38 key; remove takes each colour out so no two
			// stapps can claim the same photo, and an unmatched latitude yields a null colour that
			// makes the check throw.
			assertPictureOnServerIs(colourAt.remove(Math.round(stapp.position.getBestPoint().getLatitude() * 100) / 100.0),
					stapp.pictureGuids.get(0));
		}
	}

	/** the picture the server holds under the guid is the photo of that colour */
	private void assertPictureOnServerIs(Color colour, String guid) throws Exception {
		// Decodes the stored bytes as an image and samples the pixel at its centre, e.g. (320,
		// 240) for a 640 by 480 photo.
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(server.worldAnnotations.getPicture(guid)));
		Color seen = new Color(picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2));
		// JPEG compression shifts colours slightly, so the summed per-channel difference only has
		// to stay under 90; blue (0,0,255) seen as (4,2,249) sums to 12 and passes, while red seen
		// where blue is expected sums to 510 and fails.
		assertTrue(colour + " is " + seen, Math.abs(seen.getRed() - colour.getRed()) + Math.abs(seen.getGreen() - colour.getGreen())
				+ Math.abs(seen.getBlue() - colour.getBlue()) < 90);
	}

	@Test
	public void anImageSharedFromAnotherAppFillsAPictureSlot() throws Exception {
		final PostingFragment screen = openPostingScreen();
		// newIntent delivers a share intent to the running activity; the image arrives as
		// EXTRA_STREAM instead of through the gallery and must fill slot 0.
		app.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(photo("market", Color.ORANGE))));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.insertedPictures[0] != null;
			}
		});
	}

	@Test
	public void editingAnOwnStappChangesItOnTheServer() throws Exception {
		WorldAnnotation own = new WorldAnnotation();
		own.annotationBody = "Coffee";
		own.localCreationDate = new Date();
		own.position = new ExtendedLocation(new Point(8.5420, 47.3772, 20));
		// The stapp is stored directly on the stub server under the signed-in user's id, so it
		// counts as their own.
		final String guid = server.worldAnnotations.add(own, userId, new Date());
		// Passing the stored stapp opens the posting screen for editing it; the wait below reads
		// the body under that same guid.
		PostingFragment.popup_postSTAPP_Dialog(server.worldAnnotations.get(guid), null);
		AppHost.idle();
		PostingFragment screen = (PostingFragment) app.get().getFragmentManager().findFragmentByTag("postWA");
		((TextView) screen.getView().findViewById(R.id.footer_explore_input_MultiTokenMultiAutocompleteTextView)).setText("Coffee and cake");
		screen.getView().findViewById(R.id.post_button).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Coffee and cake".equals(server.worldAnnotations.get(guid).annotationBody);
			}
		});
	}

	@Test
	public void aPlaceTypedByNameIsOfferedInThePlaceField() throws Exception {
		// Registers an area on the stub server so that typing a prefix of its name brings it into
		// the geocoder adapter.
		server.places.addArea("city", "Winterthur", 47.4988, 8.7237, 6000);
		final PostingFragment screen = openPostingScreen();
		((TextView) screen.getView().findViewById(R.id.placesearchtextgeocoder)).setText("Winter");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any adapter entry whose name contains the full place name counts, so extra
				// suggestions do not fail the test.
				for (int i = 0; i < screen.geocoderAdapter.getCount(); i++) {
					if (screen.geocoderAdapter.getItem(i).getName().contains("Winterthur")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void textSharedFromAnotherAppLandsInThePostingField() throws Exception {
		final PostingFragment screen = openPostingScreen();
		app.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this, anna@example.com"));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The shared text's "@" is expected in the field as "(at)".
				return "Look at this, anna(at)example.com".equals(screen.commentText.getText().toString());
			}
		});
	}

	/** a post made while the server is down, left pending */
	private void postWhileTheServerIsDown() throws Exception {
		PostingFragment screen = openPostingScreen();
		addPicture(screen, 0, photo("bridge", Color.YELLOW));
		server.setDown(true);
		((TextView) screen.getView().findViewById(R.id.footer_explore_input_MultiTokenMultiAutocompleteTextView)).setText("Bridge");
		screen.getView().findViewById(R.id.post_button).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pendingUploadsAlarm() != null;
			}
		});
		// The server comes back before the helper returns, which leaves the post pending for
		// whichever retry path the caller then triggers.
		server.setDown(false);
	}

	/**
	 * Waits for exactly one stapp whose first picture is stored; both retry tests use it.
	 */
	private void waitForTheOnePost() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				List<WorldAnnotation> stapps = stappsOnServer();
				return stapps.size() == 1 && server.worldAnnotations.getPicture(stapps.get(0).pictureGuids.get(0)) != null;
			}
		});
	}

	@Test
	public void theAccountsSyncSendsAPendingPostOnce() throws Exception {
		postWhileTheServerIsDown();
		Account account = AccountManager.get(app.get()).getAccountsByType(AndroidZalneroAPIHelper.accountType)[0];
		String authority = "com.zalnero.android.datasync.provider";
		// Checks that the account syncs automatically and has exactly one periodic sync before the
		// adapter is run by hand.
		assertTrue(ContentResolver.getSyncAutomatically(account, authority));
		assertEquals(1, ContentResolver.getPeriodicSyncs(account, authority).size());
		// as the system runs the account's sync adapter
		new ZalneroSyncAdapter(app.get(), true).onPerformSync(account, new Bundle(), authority, null, new SyncResult());
		waitForTheOnePost();
		// A second sync after the post has gone through must not send it again; the sleep and
		// runStartedServices let any upload it queued run before the count is checked.
		new ZalneroSyncAdapter(app.get(), true).onPerformSync(account, new Bundle(), authority, null, new SyncResult());
		Thread.sleep(3000);
		AppHost.runStartedServices();
		assertEquals(1, stappsOnServer().size());
	}

	@Test
	public void forcingTheUploadInTheSettingsSendsAPendingPostAtOnce() throws Exception {
		postWhileTheServerIsDown();
		Menu.openSettingsDialog();
		AppHost.idle();
		app.get().getSupportFragmentManager().findFragmentByTag("settingsDialog_fragment").getView()
				.findViewById(R.id.popup_settings_force_upload_now).performClick();
		waitForTheOnePost();
	}

	@Test
	public void aPostWithoutPictureIsRefused() throws Exception {
		PostingFragment screen = openPostingScreen();
		((TextView) screen.getView().findViewById(R.id.footer_explore_input_MultiTokenMultiAutocompleteTextView)).setText("Only words");
		screen.getView().findViewById(R.id.post_button).performClick();
		AppHost.idle();
		// The refusal shows as a toast with the missing-picture string, and nothing reaches the
		// server.
		assertEquals(AppHost.string(R.string.missing_picture), ShadowToast.getTextOfLatestToast());
		assertTrue(stappsOnServer().isEmpty());
	}

	@Test
	public void aPostWithoutLocationIsRefused() throws Exception {
		PostingFragment screen = openPostingScreen();
		addPicture(screen, 0, photo("fog", Color.LIGHT_GRAY));
		// the device has no position fix yet and none was picked on the map
		screen.currentLocation = null;
		// With currentLocation cleared the post is refused; waitForToast polls for the no-location
		// message instead of reading the latest toast once.
		screen.getView().findViewById(R.id.post_button).performClick();
		AppHost.waitForToast(AppHost.string(R.string.no_location_yet));
		assertTrue(stappsOnServer().isEmpty());
	}
}
