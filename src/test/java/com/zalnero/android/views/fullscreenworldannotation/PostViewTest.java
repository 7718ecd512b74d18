package com.zalnero.android.views.fullscreenworldannotation;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.Comment;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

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
	private String bens;

	@Before
	public void aStappNearby() throws Exception {
		server = AppHost.server();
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
		stapp.pictureGuids = new ArrayList<String>(Arrays.asList("picture-of-" + text.hashCode()));
		server.worldAnnotations.addPicture(stapp.pictureGuids.get(0), new byte[] { 1, 2, 3 });
		return server.worldAnnotations.add(stapp, author, new Date());
	}

	/** taps the first picture of the stapp's row in the explore list; @return the post view */
	private FullScreenWorldAnnotation open(final String text) throws Exception {
		final ListView list = (ListView) app.findViewById(R.id.view_explore_worldannotations_swipelistview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getChildCount(); i++) {
					TextView body = (TextView) list.getChildAt(i).findViewById(R.id.listitem_explore_annotationbody_textview);
					if (body != null && text.equals(body.getText().toString())) {
						list.getChildAt(i).findViewById(R.id.listitem_explore_annotationpic1_image).performClick();
						return true;
					}
				}
				return false;
			}
		});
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
		assertEquals(server.worldAnnotations.get(bens).getPictureUrls().get(0), view.getCurrentWorldAnnotation().getPictureUrls().get(0));
		assertEquals("Ben", view.postername.getText().toString());
	}

	@Test
	public void aCommentIsSentAndShownToTheNextReaderButAnEmptyOneIsNot() throws Exception {
		FullScreenWorldAnnotation view = open("Sunset from the bridge");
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
		assertEquals("anna", sent.userNickname.uniqueNickName);

		FullscreenWorldannotationWrapper.closeOpenedFullscreenWorldAnnotation();
		open("Sunset from the bridge");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View comments = shownPostView().findViewById(R.id.comments_linearlayout);
				System.out.println("DBG " + ShadowDialog.getShownDialogs().size() + " " + ((android.view.ViewGroup) comments).getChildCount() + " " + comments.findViewById(R.id.commentbody_textview));
				TextView shown = (TextView) comments.findViewById(R.id.commentbody_textview);
				return shown != null && "Beautiful!".equals(shown.getText().toString());
			}
		});
	}

	@Test
	public void pinningAndUnpinningChangesTheUsersPins() throws Exception {
		FullScreenWorldAnnotation view = open("Sunset from the bridge");
		view.pinButton.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.worldAnnotations.pinnedBy(bens).contains(anna);
			}
		});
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
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://mapshare.example/stapp/" + bens));
	}

	@Test
	public void theAuthorDeletesAStappAndItLeavesTheList() throws Exception {
		final String own = post(anna, "My breakfast");
		open("My breakfast");
		shownPostView().findViewById(R.id.popup_worldannotation_dropdown_imagebutton).performClick();
		AppHost.idle();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if ("Delete".equals(menu.getAdapter().getItem(i))) {
				menu.performItemClick(null, i, i);
			}
		}
		AppHost.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.worldAnnotations.get(own) == null;
			}
		});
	}

	@Test
	public void theStappOfTheDayFromTheMenuIsTheOneTheServerNames() throws Exception {
		server.worldAnnotations.setStappOfTheDay(bens);
		app.findViewById(R.id.menu_list_stappoftheday_button).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				FullScreenWorldAnnotation shown = FullscreenWorldannotationWrapper.getFullscreeWA();
				return shown != null && "Sunset from the bridge".equals(shown.annotationBody.getText().toString());
			}
		});
	}
}
