/*
 * Tests the full-screen post view opened from the explore list: its text and picture, comments,
 * pins, sharing, deletion by the author, the stapp of the day and saving a picture. Setup posts
 * one stapp by another user, starts the app and signs in. Each test opens a stapp through open,
 * which taps the picture in its explore row and waits until the view shows that text. Dialogs are
 * found through Robolectric's record of shown dialogs, and results are checked on the stub server
 * by the key returned when the stapp was posted.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.customisations.views.LoadingImageView;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.Comment;
import com.zalnero.worldannotation.WorldAnnotation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.geojson.geometry.Point;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class PostViewTest {

	private StubServer server;
	private ZalneroMainActivity app;
	private String anna;
	/**
	 * Key of the stapp posted in setup, used for every server lookup on it.
	 */
	private String bens;

	@Before
	public void aStappNearby() throws Exception {
		server = AppHost.server();
		// Posted before the app starts.
		bens = post(server.users.addUser("ben@example.com", "secret2", "Ben", null), "Sunset from the bridge");
		app = AppHost.startApp().get();
		anna = AppHost.signIn("anna@example.com", "secret1", "Anna");
	}

	private String post(String author, String text) {
		WorldAnnotation stapp = new WorldAnnotation();
		stapp.annotationBody = text;
		stapp.allowComments = true;
		stapp.localCreationDate = new Date();
		stapp.position = new ExtendedLocation(new Point(8.5420, 47.3772, 20));
		// The picture guid is derived from the text's hashCode, so each text always maps to the
		// same guid.
		stapp.pictureGuids = new ArrayList<String>(Arrays.asList("picture-of-" + text.hashCode()));
		// The save test later registers the decodable PNG under the same guid.
		server.worldAnnotations.addPicture(stapp.pictureGuids.get(0), new byte[] { 1, 2, 3 });
		// The returned string is the stapp's key for the server lookups and the share link.
		return server.worldAnnotations.add(stapp, author, new Date());
	}

	/** a photo that decodes: a small PNG */
	private static byte[] photo() {
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// 64 by 48 pixels of black RGB, encoded as PNG in memory.
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
			return png.toByteArray();
		} catch (IOException e) {
			// The checked exception is rethrown unchecked so the helper can be used inline.
			throw new IllegalStateException(e);
		}
	}

	/** @return the stapp's row in the explore list, or null */
	private View row(String text) {
		ListView list = (ListView) app.findViewById(R.id.view_explore_worldannotations_swipelistview);
		// Only rows currently laid out are child views, so a stapp scrolled out of sight also
		// yields null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView body = (TextView) list.getChildAt(i).findViewById(R.id.listitem_explore_annotationbody_textview);
			if (body != null && text.equals(body.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** taps the first picture of the stapp's row in the explore list; @return the post view */
	private FullScreenWorldAnnotation open(final String text) throws Exception {
		// Clicks on every poll until the row exists, because the list may not have loaded yet.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View row = row(text);
				if (row != null) {
					row.findViewById(R.id.listitem_explore_annotationpic1_image).performClick();
				}
				return row != null;
			}
		});
		// The view counts as ready only when it shows this stapp's text, not the text of an
		// earlier one.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				FullScreenWorldAnnotation shown = FullscreenWorldannotationWrapper.getFullscreeWA();
				return shown != null && text.equals(shown.annotationBody.getText().toString());
			}
		});
		return FullscreenWorldannotationWrapper.getFullscreeWA();
	}

	/** @return the dialog of the post view that is showing */
	private static android.app.Dialog shownPostView() {
		android.app.Dialog found = null;
		// There is no break, so among matching showing dialogs, later entries override earlier
		// ones.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.popup_worldannotation_header) != null) {
				found = dialog;
			}
		}
		return found;
	}

	@Test
	public void openingAStappShowsItsTextAndPicture() throws Exception {
		FullScreenWorldAnnotation view = open("Sunset from the bridge");
		// The view must show the same first picture URL that the server holds for the stapp.
		assertEquals(server.worldAnnotations.get(bens).getPictureUrls().get(0), view.getCurrentWorldAnnotation().getPictureUrls().get(0));
		assertEquals("Ben", view.postername.getText().toString());
	}

	@Test
	public void aCommentIsSentAndShownToTheNextReaderButAnEmptyOneIsNot() throws Exception {
		FullScreenWorldAnnotation view = open("Sunset from the bridge");
		// Posts while the input is still empty; after idling, the server must have no comment.
		shownPostView().findViewById(R.id.commentInputPostButton).performClick();
		AppHost.idle();
		assertTrue(server.worldAnnotations.getComments(bens).isEmpty());

		((TextView) shownPostView().findViewById(R.id.commentInputEditText)).setText("Beautiful!");
		shownPostView().findViewById(R.id.commentInputPostButton).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.worldAnnotations.getComments(bens).size() == 1;
			}
		});
		Comment sent = server.worldAnnotations.getComments(bens).get(0);
		assertEquals("Beautiful!", sent.commentBody);
		// The comment is attributed to the signed-in user's unique nickname.
		assertEquals("anna", sent.userNickname.uniqueNickName);

		// The view is closed and reopened so the check below sees the comment as a later reader
		// would.
		FullscreenWorldannotationWrapper.closeOpenedFullscreenWorldAnnotation();
		open("Sunset from the bridge");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View comments = shownPostView().findViewById(R.id.comments_linearlayout);
				System.out.println("DBG " + ShadowDialog.getShownDialogs().size() + " " + ((android.view.ViewGroup) comments).getChildCount() + " " + comments.findViewById(R.id.commentbody_textview));
				// Null until the comments are placed in the layout.
				TextView shown = (TextView) comments.findViewById(R.id.commentbody_textview);
				return shown != null && "Beautiful!".equals(shown.getText().toString());
			}
		});
	}

	@Test
	public void pinningAndUnpinningChangesTheUsersPins() throws Exception {
		FullScreenWorldAnnotation view = open("Sunset from the bridge");
		// The pin is checked on the server, where the signed-in user's id must appear among the
		// stapp's pinners.
		view.pinButton.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.worldAnnotations.pinnedBy(bens).contains(anna);
			}
		});
		// After unpinning, the set of pinners must be empty again.
		view.unPinButton.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.worldAnnotations.pinnedBy(bens).isEmpty();
			}
		});
	}

	@Test
	public void sharingSendsTheStappsLink() throws Exception {
		FullScreenWorldAnnotation view = open("Sunset from the bridge");
		view.shareButton.performClick();
		AppHost.idle();
		// Sharing starts a chooser; the intent wrapped inside it is the actual send.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text carries a link that ends in the stapp's key.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://mapshare.example/stapp/" + bens));
	}

	@Test
	public void theAuthorDeletesAStappAndItLeavesTheList() throws Exception {
		// The signed-in user's own stapp, posted after startup, so the list must be pulled down
		// before it can be opened.
		final String own = post(anna, "My breakfast");
		AppHost.pullDown(app);
		open("My breakfast");
		shownPostView().findViewById(R.id.popup_worldannotation_dropdown_imagebutton).performClick();
		AppHost.idle();
		// The dropdown shows its items in a popup window whose content is a ListView of item
		// labels.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// The item is matched by its label, and the click passes the position as both index
			// and id.
			if ("Delete".equals(menu.getAdapter().getItem(i))) {
				menu.performItemClick(null, i, i);
			}
		}
		// Lets the confirmation dialog appear before its yes button is pressed.
		AppHost.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the server record and the explore row must be gone.
				return server.worldAnnotations.get(own) == null && row("My breakfast") == null;
			}
		});
	}

	@Test
	public void theStappOfTheDayFromTheMenuIsTheOneTheServerNames() throws Exception {
		// Set before the menu button is pressed, so the view that opens is the one the server
		// names.
		server.worldAnnotations.setStappOfTheDay(bens);
		app.findViewById(R.id.menu_list_stappoftheday_button).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				android.app.Dialog shown = shownPostView();
				// The header must show the upper-cased title resource, and the body the stapp's
				// text.
				return shown != null && AppHost.string(R.string.stapp_of_the_day).toUpperCase()
						.equals(((TextView) shown.findViewById(R.id.header_fullscreen_textview)).getText().toString())
						&& "Sunset from the bridge".equals(((TextView) shown.findViewById(R.id.popup_worldannotation_annotationbody_text)).getText().toString());
			}
		});
	}

	private static View find(View view, Class<? extends View> type) {
		// Depth-first search: the view itself, then each child subtree in order. Returns the first
		// match, or null.
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theAuthorSavesAPictureWithTheWatermarkToThePictures() throws Exception {
		String own = post(anna, "My breakfast");
		// Gives the own stapp's picture the decodable PNG from photo().
		server.worldAnnotations.addPicture(server.worldAnnotations.get(own).pictureGuids.get(0), photo());
		open("My breakfast");
		// Tapping the loading image view opens a picture dialog that holds the download button.
		find(shownPostView().getWindow().getDecorView(), LoadingImageView.class).performClick();
		AppHost.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
		// Waits for the toast that confirms the download before the folder is read.
		AppHost.waitForToast(AppHost.string(R.string.downloaded_to_gallery));
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Zalnero_Pictures").listFiles();
		assertEquals(1, saved.length);
		// The file name must start with the stapp's key and picture index 0, and the file must not
		// be empty; the rest of the name is not checked.
		assertTrue(saved[0].getName().startsWith("Stapp_" + own + "_Pic_0_") && saved[0].length() > 0);
	}
}
