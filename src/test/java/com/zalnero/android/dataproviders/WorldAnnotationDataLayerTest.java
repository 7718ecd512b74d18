/*
 * Checks the service that searches stapps against the stub server and a local cache. The tests
 * cover posting and finding a stapp by distance, answering from the cache while the server is
 * down, deleting on both sides, and paging with olderThan. Before each test the user signs in and
 * the database is cleared. search() hands the query and a Results callback to
 * searchWorldAnnotations, then blocks until one more Network completion is reported, so one
 * Results can be reused across pages.
 */
package com.zalnero.android.dataproviders;

import static com.zalnero.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService.LoadingCompleteState;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.generaldatatypes.CacheInfo;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.geojson.geometry.Point;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

@RunWith(AppRunner.class)
public class WorldAnnotationDataLayerTest {

	/**
	 * The stub server the app talks to; tests use it to seed stapps, delete them and take the
	 * server down.
	 */
	private StubServer server;
	/**
	 * The id returned by signIn, used as the author when stapps are seeded directly on the server.
	 */
	private String userId;

	/** what the data layer hands a list: the stapps in order, the stages reported, eof */
	static class Results implements ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery> {
		/**
		 * Stapps in the order they first arrived, with at most one per guid.
		 */
		final List<WorldAnnotation> stapps = new ArrayList<WorldAnnotation>();
		/**
		 * Every completion stage reported, in order; search() counts the Network entries here to
		 * know when the server's answer has arrived.
		 */
		final List<LoadingCompleteState> completed = new ArrayList<LoadingCompleteState>();
		boolean eof;

		/**
		 * A stapp whose guid is already listed is skipped, so cached and network deliveries of the
		 * same stapp keep one copy, at its first position.
		 */
		public synchronized void addData(List<WorldAnnotation> data, String adapterid, WorldAnnotationQuery query) {
			for (WorldAnnotation wa : data) {
				if (!guids().contains(wa.guid)) {
					stapps.add(wa);
				}
			}
		}

		public synchronized void onloadingcomplete(boolean success, LoadingCompleteState origin, String adapterid, WorldAnnotationQuery query,
				int resultitems) {
			completed.add(origin);
		}

		public synchronized void onEOF(LoadingCompleteState origin, String adapterid, WorldAnnotationQuery query) {
			eof = true;
		}

		public synchronized WorldAnnotation getFirstElementByCacheProperty(CacheInfo cacheprops) {
			for (WorldAnnotation wa : stapps) {
				// Compares CacheInfo by identity, not equals, and returns the first match from the
				// front.
				if (wa.cacheInfo == cacheprops) {
					return wa;
				}
			}
			return null;
		}

		public synchronized WorldAnnotation getLastElementByCacheProperty(CacheInfo cacheprops) {
			// Same identity match, walking from the end, so the last matching stapp is returned.
			for (int i = stapps.size() - 1; i >= 0; i--) {
				if (stapps.get(i).cacheInfo == cacheprops) {
					return stapps.get(i);
				}
			}
			return null;
		}

		public String getId() {
			return "test";
		}

		public synchronized void remove(String guid) {
			stapps.remove(stapps.get(guids().indexOf(guid)));
		}

		/**
		 * Builds a fresh list of guids in stapps order; tests compare these lists directly, so
		 * order matters.
		 */
		synchronized List<String> guids() {
			List<String> guids = new ArrayList<String>();
			for (WorldAnnotation wa : stapps) {
				guids.add(wa.guid);
			}
			return guids;
		}
	}

	@Before
	public void signIn() throws Exception {
		server = AppHost.server();
		userId = AppHost.signIn("anna@example.com", "secret1", "Anna Lee");
		WorldAnnotationContentProviderService.clearDatabase();
	}

	static ExtendedLocation at(double latitude, double longitude) {
		// The GeoJSON point takes longitude before latitude; at() swaps them so callers can pass
		// latitude first.
		return new ExtendedLocation(new Point(longitude, latitude, 20));
	}

	private String post(String text, double latitude, double longitude) throws Exception {
		WorldAnnotation stapp = new WorldAnnotation();
		stapp.annotationBody = text;
		stapp.position = at(latitude, longitude);
		stapp.allowComments = true;
		// Posts through the app's own API client, so the stapp reaches the server the way the app
		// sends it; returns the guid the server assigned.
		return AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().addWorldAnnotion(stapp).worldAnnotationGuid;
	}

	private Results search(WorldAnnotationQuery query, boolean refresh) throws Exception {
		return search(query, refresh, new Results());
	}

	/** runs the query into the list, as a list's load does; @return the list once the server's part is in */
	private Results search(WorldAnnotationQuery query, boolean refresh, final Results results) throws Exception {
		// Counts the Network completions already present, so a reused list waits for a new one
		// rather than an earlier page's.
		final int before = Collections.frequency(results.completed, LoadingCompleteState.Network);
		WorldAnnotationContentProviderService.searchWorldAnnotations(query, results, "test", refresh);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Locks results, which every callback method also locks, so the list is not read
				// while one is being added to.
				synchronized (results) {
					return Collections.frequency(results.completed, LoadingCompleteState.Network) > before;
				}
			}
		});
		return results;
	}

	private static WorldAnnotationQuery near(double latitude, double longitude) {
		WorldAnnotationQuery query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.NearWorldAnnotations);
		query.location = at(latitude, longitude);
		// The first test's stapp lies about 550 m from the query point (0.0049° of latitude ≈ 545
		// m, 0.0013° of longitude ≈ 98 m), inside this radius; the second query point is far
		// outside it.
		query.radius = 1000f;
		return query;
	}

	@Test
	public void aPostedStappIsFoundNearItsPlaceAndNotFarAway() throws Exception {
		String guid = post("Lunch at the lake", 47.3720, 8.5430);
		// refresh true makes the search ask the server rather than rely on the cache.
		assertEquals(List.of(guid), search(near(47.3769, 8.5417), true).guids());
		assertTrue(search(near(46.9480, 7.4474), true).guids().isEmpty());
	}

	@Test
	public void theCacheAnswersARepeatedQueryAndDropsWhatTheServerEvicts() throws Exception {
		String kept = post("Bridge", 47.3769, 8.5417);
		WorldAnnotation other = new WorldAnnotation();
		other.position = at(47.3770, 8.5420);
		// The second stapp goes straight into the stub server under another user, so the app only
		// learns of it through the search.
		String evicted = server.worldAnnotations.add(other, server.users.addUser("ben@example.com", "secret2", "Ben", null), new Date());
		Results list = search(near(47.3769, 8.5417), true);
		assertEquals(2, list.stapps.size());

		server.setDown(true);
		// With the server down and refresh false, the first stage must be Cached with the same
		// guids in the same order; search() still returns only after a Network completion has been
		// reported.
		Results cached = search(near(47.3769, 8.5417), false);
		assertEquals(LoadingCompleteState.Cached, cached.completed.get(0));
		assertEquals(list.guids(), cached.guids());

		server.setDown(false);
		server.worldAnnotations.delete(evicted);
		// A server call is made while the server is up, so the app can learn of the deletion; the
		// server then goes down again, so only the cache can answer.
		AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getMyUserProfile();
		server.setDown(true);
		// Repeats cached searches until only the kept stapp is left, so the cached result does not
		// have to drop the deleted stapp straight away.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return search(near(47.3769, 8.5417), false).guids().equals(List.of(kept));
			}
		});
	}

	@Test
	public void deletingRemovesTheStappHereAndOnTheServer() throws Exception {
		String guid = post("Gone soon", 47.3769, 8.5417);
		assertEquals(1, search(near(47.3769, 8.5417), true).stapps.size());
		WorldAnnotationContentProviderService.deleteWorldAnnotation(guid);
		// The server copy is already gone when deleteWorldAnnotation returns.
		assertNull(server.worldAnnotations.get(guid));
		Results after = search(near(47.3769, 8.5417), false);
		assertTrue(after.guids().isEmpty());
	}

	@Test
	public void pagingOlderThanTheLastStappReachesTheEnd() throws Exception {
		for (int i = 0; i < 25; i++) {
			WorldAnnotation stapp = new WorldAnnotation();
			stapp.annotationBody = "stapp " + i;
			stapp.position = at(47.3769, 8.5417);
			// The stapps are one minute apart: stapp 0 is the oldest and stapp 24 the newest.
			server.worldAnnotations.add(stapp, userId, new Date(1700000000000L + i * 60000L));
		}
		Results list = search(near(47.3769, 8.5417), true);
		// The first page holds 20 stapps, newest first, and is not the end.
		assertEquals(20, list.stapps.size());
		assertFalse(list.eof);
		assertEquals("stapp 24", list.stapps.get(0).annotationBody);

		WorldAnnotationQuery more = near(47.3769, 8.5417);
		// The 20th entry is stapp 5, so the next page brings stapps 4 to 0: five more, 25 in all,
		// ending with stapp 0 and eof.
		more.olderThan = list.stapps.get(19).date.getTime();
		search(more, false, list);
		assertEquals(25, list.stapps.size());
		assertTrue(list.eof);
		assertEquals("stapp 0", list.stapps.get(24).annotationBody);
	}
}
