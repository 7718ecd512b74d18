/*
 * Sets up two users with stapps on the stub server and checks what the profile lists show. Before
 * the app starts, the setup adds a second user and one of their stapps. It then signs the first
 * user in, posts three of their stapps, saves the other user's stapp through the API, and has the
 * second user pin one of the first user's stapps. The tests open a profile, switch its list
 * between own stapps and pins, and poll the list adapter until its stapp texts match, because the
 * lists fill from the server asynchronously.
 */
package com.zalnero.android.views.profiles;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.WorldAnnotation;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.geojson.geometry.Point;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class ProfileTest {

	private StubServer server;
	private ZalneroMainActivity app;
	private ActivityController<ZalneroMainActivity> launched;
	private String anna;
	private String ben;
	private String bensFar;

	@Before
	public void twoUsersWithStappsAndPins() throws Exception {
		server = AppHost.server();
		// Created directly on the server before startApp, so the app starts with this user and
		// their stapp already present.
		ben = server.users.addUser("ben@example.com", "secret2", "Ben", null);
		bensFar = post(ben, "Bundeshaus", 46.9466);
		launched = AppHost.startApp();
		app = launched.get();
		anna = AppHost.signIn("anna@example.com", "secret1", "Anna");
		post(anna, "Breakfast", 47.3772);
		String lunch = post(anna, "Lunch", 47.3772);
		// Saving the other user's stapp through the app's API is what the signed-in user's pins
		// list is expected to show.
		AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().addWorldAnnotationToSavingUsers(anna, bensFar, null);
		post(anna, "Cafe", 47.3772);
		server.worldAnnotations.pin(lunch, ben);
	}

	/**
	 * Builds a stapp at the fixed longitude 8.5420 and the given latitude, stores it under the
	 * author's id and returns the guid the server assigns.
	 */
	private String post(String author, String text, double latitude) {
		WorldAnnotation stapp = new WorldAnnotation();
		stapp.annotationBody = text;
		stapp.localCreationDate = new Date();
		stapp.position = new ExtendedLocation(new Point(8.5420, latitude, 20));
		return server.worldAnnotations.add(stapp, author, new Date());
	}

	/**
	 * Collects the body of each adapter item that is a WorldAnnotation and skips other item types;
	 * a list with no adapter yet yields an empty list.
	 */
	private static List<String> texts(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof WorldAnnotation) {
				texts.add(((WorldAnnotation) adapter.getItem(i)).annotationBody);
			}
		}
		return texts;
	}

	private void waitForTexts(final ListView list, final String... expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Compared as sets, so order and duplicates in the list do not matter, but any
				// extra or missing text keeps the wait going.
				return new HashSet<String>(texts(list)).equals(new HashSet<String>(Arrays.asList(expected)));
			}
		});
	}

	@Test
	public void myProfileListsMyStappsAndMyPins() throws Exception {
		app.findViewById(R.id.menu_list_profile_button).performClick();
		AppHost.idle();
		// One list view serves both tabs, and the buttons below switch what it shows.
		ListView mine = (ListView) app.getSupportFragmentManager().getFragments().get(1).getView()
				.findViewById(R.id.view_profile_worldannotations_swipelistview);
		app.findViewById(R.id.myZalnero).performClick();
		waitForTexts(mine, "Breakfast", "Lunch", "Cafe");
		app.findViewById(R.id.myPins).performClick();
		waitForTexts(mine, "Bundeshaus");
	}

	@Test
	public void anotherUsersProfileListsTheirPins() throws Exception {
		// Opens the second user's profile through an intent delivered to the running activity,
		// identified by nickname extras.
		launched.newIntent(new Intent(ZalneroMainActivity.ACTION_SHOWPROFILE).putExtra("NICKNAME", "Ben").putExtra("UNIQUENICKNAME", "ben"));
		AppHost.idle();
		final ListView pins = (ListView) app.getUserProfileView().getView().findViewById(R.id.view_profile_worldannotations_swipelistview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(pins).contains("Lunch");
			}
		});
		// Only the pinned stapp shows, and the first user's other stapps must not.
		assertFalse(texts(pins).contains("Breakfast") || texts(pins).contains("Cafe"));
	}

	@Test
	public void aNewProfilePictureIsServedBack() throws Exception {
		app.findViewById(R.id.menu_list_profile_button).performClick();
		AppHost.idle();
		app.findViewById(R.id.listitemheader_myprofile_profilepicturecamerasymbol_imagebutton).performClick();
		AppHost.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().setColor(Color.ORANGE);
		image.getGraphics().fillRect(0, 0, 200, 200);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
		ImageIO.write(image, "jpg", photo);
		Intent gallery = shadowOf(app).getNextStartedActivityForResult().intent;
		shadowOf(app).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Polls the stub server's picture endpoint for the signed-in user until it answers
				// 200 with at least one byte.
				java.net.HttpURLConnection served = (java.net.HttpURLConnection) new java.net.URL(server.getUrl()
						+ "/api.backend.example/apiv1/users/anna/picture").openConnection();
				return served.getResponseCode() == 200 && served.getInputStream().read() != -1;
			}
		});
	}
}
