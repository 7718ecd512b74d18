/*
 * Seeds several data-provider places of different kinds, each with a preview action built by
 * NearbyPagesTest.placeWithPreview, and stocks the stub server with the data each preview reads:
 * departures, fuel prices, charging points, rental cars and air measurements. It then starts the
 * app and waits, one pair at a time, until the preview of each published place contains its
 * expected fragment. A final check confirms that a departure already in the past is left out.
 */
package com.zalnero.android.placeandlocation.physicalweb;

import static com.zalnero.android.AppHost.waitFor;
import static com.zalnero.android.placeandlocation.physicalweb.NearbyPagesTest.placeWithPreview;
import static com.zalnero.android.placeandlocation.physicalweb.NearbyPagesTest.published;
import static org.junit.Assert.assertTrue;

import com.zalnero.android.AppHost;
import com.zalnero.android.AppRunner;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** the previews of the nearby pages other than the car park's (NearbyPagesTest), in a process of their own */
@RunWith(AppRunner.class)
public class NearbyPagePreviewsTest {

	private StubServer server;

	@Before
	public void stubServer() throws Exception {
		server = AppHost.server();
	}

	@Test
	public void eachPreviewShowsTheValuesTheProviderSends() throws Exception {
		// Five minutes from now in milliseconds. The second departure below lies twenty minutes
		// before this, which is fifteen minutes in the past.
		long inFiveMinutes = System.currentTimeMillis() + 5 * 60000;
		placeWithPreview(server, "Stadelhofen", 47.3771, "stop", "public_transport/stop/8503003");
		server.places.addDeparture("8503003", "S3", "SUBURBAN_TRAIN", "Wetzikon", "Gleis 2", inFiveMinutes, null);
		server.places.addDeparture("8503003", "S5", "SUBURBAN_TRAIN", "Pfaeffikon", "Gleis 3", inFiveMinutes - 20 * 60000, null);
		// Because this path starts with http, placeWithPreview keeps it as given; the other paths
		// get the provider's base prefix.
		placeWithPreview(server, "Marktplatz", 47.3772, "stop", "http://live.kvv.de/webapp/departures/bystop/de:8212:1");
		server.places.addDeparture("de:8212:1", "S1", "SUBURBAN_TRAIN", "Bad Herrenalb", "2", inFiveMinutes, null);
		placeWithPreview(server, "Tankstelle Bellerive", 47.3768, "fuel", "amenity/fuel/bellerive");
		// The prices 1.859 and 1.929 are expected back verbatim under Super and Diesel.
		server.places.setFuelStation("bellerive", "00:00", "24:00", 1.859, null, 1.929);
		placeWithPreview(server, "Ladestation Urania", 47.3767, "charging_station", "amenity/charging_station/urania");
		// The expected ": 4" is 6 minus 2, the two figures passed here.
		server.places.setChargingStation("urania", 6, 2);
		placeWithPreview(server, "Carsharing Urania", 47.3766, "car_sharing", "dbrent/urania");
		server.places.addRentalStation("urania", "Parkhaus Urania", "Uraniastrasse 3", "Zuerich", "Altstadt");
		server.places.addRentalCar("urania", "VW Golf", "Kompaktklasse", 47.3770, 8.5418);
		placeWithPreview(server, "Luft Central", 47.3765, "air_quality", "airquality/now/central");
		server.places.addAirMeasurement("central", "rs", "PM10", 30);
		server.places.addAirMeasurement("central", "rs", "NO2", 62);
		server.places.addAirMeasurement("central", "bg", "O3", 41);
		AppHost.startApp();
		// Each row pairs a place name with one fragment its preview must contain, so a place with
		// several fragments takes several rows.
		String[][] expected = { { "Stadelhofen", "</font> - S3 - Wetzikon  - Gleis 2" },
				{ "Marktplatz", " min - S1 - Bad Herrenalb - P 2" }, { "Tankstelle Bellerive", "Super: <b>1.859</b>" },
				{ "Tankstelle Bellerive", "Diesel: <b> 1.929</b>" }, { "Ladestation Urania", ": 4  (" },
				{ "Carsharing Urania", "VW Golf</font> (Kompaktklasse)" }, { "Carsharing Urania", "Uraniastrasse 3, Zuerich / Altstadt" },
				{ "Luft Central", "(NO2) sind <font color=\"15647232\">" }, { "Luft Central", "(O3) sind" } };
		for (final String[] place : expected) {
			// There is a separate wait per row, so each fragment is polled until it shows up,
			// independently of the others.
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The preview may still be null while it loads, and null counts as not there
					// yet.
					String preview = ActionPreviewRetriever.getPreview(published(place[0]));
					return preview != null && preview.contains(place[1]);
				}
			});
		}
		// The departure that left fifteen minutes ago must not be in the preview.
		assertTrue(!ActionPreviewRetriever.getPreview(published("Stadelhofen")).contains("S5"));
	}
}
