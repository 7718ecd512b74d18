/*
 * Drives the explore list of the main activity against a stub server seeded with two stapps by one
 * author: one near, posted 60 minutes ago, and one farther north, posted 50 minutes ago. Helpers
 * read the list adapter for the annotation texts in order, wait until a text appears, and imitate
 * a finger dragging the range slider with touch events. The tests cover the radius slider, the
 * header after a location refresh, pull to refresh, and paging on scroll.
 */
package com.zalnero.android.views.explore;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.utils.LogScaleConverter;
import com.zalnero.android.views.events.RefreshLocationEvent;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.geojson.geometry.Point;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class ExploreTest {

	private StubServer server;
	private String author;
	private ZalneroMainActivity app;

	@Before
	public void stappsNearAndFar() throws Exception {
		server = AppHost.server();
		author = server.users.addUser("ben@example.com", "secret2", "Ben", null);
		// Posted 60 minutes ago, so it sorts after the 50-minute one.
		post("near the lake", 47.3796, 8.5417, 60);
		// 0.0423 degrees of latitude north of the near stapp, about 4.7 km.
		post("out in Oerlikon", 47.4219, 8.5417, 50);
	}

	private void post(String text, double latitude, double longitude, int minutesAgo) {
		WorldAnnotation stapp = new WorldAnnotation();
		stapp.annotationBody = text;
		// Point takes longitude first, then latitude, then an altitude.
		stapp.position = new ExtendedLocation(new Point(longitude, latitude, 20));
		// The creation date is moved back by the given minutes, which fixes the order the list
		// shows.
		server.worldAnnotations.add(stapp, author, new Date(System.currentTimeMillis() - minutesAgo * 60000L));
	}

	/** @return the texts the explore list shows, top down */
	private List<String> listed() {
		ListAdapter adapter = ((ListView) app.findViewById(R.id.view_explore_worldannotations_swipelistview)).getAdapter();
		List<String> texts = new ArrayList<String>();
		// A null adapter counts as an empty list, and items that are not WorldAnnotation objects
		// are skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof WorldAnnotation) {
				texts.add(((WorldAnnotation) adapter.getItem(i)).annotationBody);
			}
		}
		return texts;
	}

	private void waitUntilListed(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return listed().contains(text);
			}
		});
	}

	/** the user drags the slider to the position of the progress and lets go */
	private static void drag(SeekBar bar, int progress) {
		// The touches travel along the vertical middle of the bar.
		float y = bar.getHeight() / 2f;
		// The x position of the current progress on the track is the left padding plus the track
		// width times progress over max. For example, width 200, no padding, max 100 and progress
		// 25 give x = 50.
		float from = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * bar.getProgress() / (float) bar.getMax();
		float to = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
		long now = SystemClock.uptimeMillis();
		// A down event at the current thumb, two moves 50 ms apart, then an up event at the
		// target, so the bar handles it as a drag that ends at the target.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, to, y, 0));
	}

	@Test
	public void theListShowsTheNearStappsAndAWiderRangeBringsInTheFarOne() throws Exception {
		app = AppHost.startApp().get();
		SeekBar range = (SeekBar) app.findViewById(R.id.panel_explore_radius_seekbar);
		// Built from the slider's max and the largest granted range, so converttologscale(1000)
		// yields the slider position for a range of 1000.
		LogScaleConverter scale = new LogScaleConverter(50, range.getMax(), 50, AndroidZalneroAPIHelper.getMaxGrantedRange());
		drag(range, Math.round(scale.converttologscale(1000)));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the near stapp may be listed; the far one must be out of this range.
				return listed().equals(Arrays.asList("near the lake"));
			}
		});

		// The full range takes in the far stapp as well.
		drag(range, range.getMax());
		waitUntilListed("out in Oerlikon");
		// Newest first: 50 minutes ago comes before 60 minutes ago.
		assertEquals(Arrays.asList("out in Oerlikon", "near the lake"), listed());
	}

	@Test
	public void theExploreHeaderOfAScreenLeftBehindNoLongerFollowsTheLocation() throws Exception {
		// A first activity, whose header is left behind once a second one is started.
		TextView left = (TextView) AppHost.startApp(false).get().findViewById(R.id.header_explore_textview);
		app = AppHost.startApp(false).get();
		final TextView shown = (TextView) app.findViewById(R.id.header_explore_textview);
		left.setText("left behind");
		shown.setText("shown");
		// The refresh must reset only the header of the activity started last.
		MainApplication.eventbus.post(new RefreshLocationEvent());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHost.string(R.string.searching_place).equals(shown.getText().toString());
			}
		});
		// The first header keeps the text that was set by hand.
		assertEquals("left behind", left.getText().toString());
	}

	@Test
	public void pullingTheListDownShowsAStappPostedMeanwhile() throws Exception {
		app = AppHost.startApp().get();
		waitUntilListed("near the lake");
		// Posted one minute ago, after the list loaded, so only a refresh can bring it in.
		post("fresh from the bridge", 47.3770, 8.5420, 1);
		AppHost.pullDown(app);
		waitUntilListed("fresh from the bridge");
		// Being the newest, it heads the list.
		assertTrue(listed().indexOf("fresh from the bridge") == 0);
	}

	@Test
	public void scrollingToTheEndLoadsPagesUntilTheLast() throws Exception {
		// Posts 25 stapps dated 100 to 124 minutes ago, so "stapp 24" is the oldest of all and
		// must come last, after the two stapps from setup as well.
		for (int i = 0; i < 25; i++) {
			post("stapp " + i, 47.3770, 8.5418, 100 + i);
		}
		app = AppHost.startApp().get();
		waitUntilListed("stapp 0");
		final ListView list = (ListView) app.findViewById(R.id.view_explore_worldannotations_swipelistview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll scrolls one list height further down, until the oldest stapp is
				// listed.
				list.scrollListBy(list.getHeight());
				return listed().contains("stapp 24");
			}
		});
		// The oldest stapp sits in the last position, so nothing was loaded after it.
		assertTrue(listed().indexOf("stapp 24") == listed().size() - 1);
	}
}
