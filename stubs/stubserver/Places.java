/*
 * Part of the stub server (see StubServer): places and positions, kept in memory. The app server's
 * places (query near a position, create, report a place as used) and its location collector; the
 * location data provider's places and its live data for them (car parks, public transport
 * departures, also in the live departures-by-stop form, fuel prices, charging stations, car sharing,
 * air quality); an Overpass interpreter answering "around" queries for tagged OSM nodes and ways;
 * and Nominatim's search by name and reverse look-up, over the named areas and OSM nodes.
 */
package stubserver;

import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocationAggregate;
import com.zalnero.placeandlocation.locationdatatypes.LocationUpdateNotification;
import com.zalnero.placeandlocation.place.EPlaceType;
import com.zalnero.placeandlocation.place.NearPlaces;
import com.zalnero.placeandlocation.place.PlaceEntity;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationRequest;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationResponse;
import com.zalnero.placeandlocation.place.PlaceOrHappeningUsed;
import com.zalnero.placeandlocation.place.PlaceOrHappeningUsedResponse;
import com.zalnero.placeandlocation.place.PlaceQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geojson.geometry.Point;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import static stubserver.StubServer.BACKEND;
import static stubserver.StubServer.DATAPROVIDER;
import static stubserver.StubServer.LIVE_DEPARTURES;
import static stubserver.StubServer.NOMINATIM;
import static stubserver.StubServer.OVERPASS;

/**
 * Keeps every list and map as in-memory state that the test code fills through the public add and
 * set methods and that reset clears. The route handlers registered by register read that state
 * while holding this object's lock, the same lock the adders take, so test setup and app requests
 * can run on different threads. Places the app creates through its place routes land in the same
 * list that addPlace fills.
 */
public class Places {

	/** a named area that Nominatim knows, e.g. a city: its kind, name, centre and radius */
	static class Area {
		String kind;
		String name;
		Point centre;
		double radius;
	}

	private final StubServer server;
	private final List<PlaceEntity> places = new ArrayList<PlaceEntity>();
	private final List<PlaceEntity> dataproviderPlaces = new ArrayList<PlaceEntity>();
	private final Map<Long, Map<String, Object>> osm = new LinkedHashMap<Long, Map<String, Object>>();
	private final List<Area> areas = new ArrayList<Area>();
	private final Map<String, int[]> parkings = new HashMap<String, int[]>();
	private final Map<String, int[]> chargingStations = new HashMap<String, int[]>();
	private final Map<String, List<Map<String, Object>>> departures = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, Object[]> fuelStations = new HashMap<String, Object[]>();
	private final Map<String, Map<String, Object>> rentalStations = new HashMap<String, Map<String, Object>>();
	private final Map<String, List<Map<String, Object>>> rentalCars = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, Map<String, Map<String, Integer>>> airMeasurements = new HashMap<String, Map<String, Map<String, Integer>>>();
	private final List<LocationUpdateNotification> locationUploads = new ArrayList<LocationUpdateNotification>();

	Places(StubServer server) {
		this.server = server;
	}

	synchronized void reset() {
		places.clear();
		dataproviderPlaces.clear();
		osm.clear();
		areas.clear();
		parkings.clear();
		chargingStations.clear();
		departures.clear();
		fuelStations.clear();
		rentalStations.clear();
		rentalCars.clear();
		airMeasurements.clear();
		locationUploads.clear();
	}

	/** a place the app server knows */
	public synchronized PlaceEntity addPlace(String name, double latitude, double longitude) {
		PlaceEntity place = place(name, latitude, longitude);
		place.guid = UUID.randomUUID().toString();
		places.add(place);
		return place;
	}

	/**
	 * a place the location data provider knows; its places come in the provider's format version 1
	 * @return the place, whose details (actions, tags, scope) the caller may fill in
	 */
	public synchronized PlaceEntity addDataproviderPlace(String name, double latitude, double longitude) {
		PlaceEntity place = place(name, latitude, longitude);
		place.lnsVersion = PlaceEntity.lnsVersion_1;
		dataproviderPlaces.add(place);
		return place;
	}

	/** a car park the data provider has live data for, at .../amenity/parking/{id} */
	public synchronized void setParking(String id, int totalLots, int occupiedLots) {
		parkings.put(id, new int[] { totalLots, occupiedLots });
	}

	/** a charging station the data provider has live data for, at .../amenity/charging_station/{id} */
	public synchronized void setChargingStation(String id, int totalPoints, int occupiedPoints) {
		chargingStations.put(id, new int[] { totalPoints, occupiedPoints });
	}

	/**
	 * a departure from a public transport stop, at .../public_transport/stop/{id} and in the live
	 * departures-by-stop form; times in ms, predictedTime null where no live time is known
	 */
	public synchronized void addDeparture(String stopId, String line, String product, String destination, String platform,
			long plannedTime, Long predictedTime) {
		Map<String, Object> departure = new LinkedHashMap<String, Object>();
		departure.put("plannedTime", plannedTime);
		departure.put("predictedTime", predictedTime);
		departure.put("destination", destination);
		Map<String, Object> lineJson = new LinkedHashMap<String, Object>();
		lineJson.put("label", line);
		lineJson.put("transportProduct", product);
		departure.put("line", lineJson);
		departure.put("position", Collections.singletonMap("name", platform));
		if (!departures.containsKey(stopId)) {
			departures.put(stopId, new ArrayList<Map<String, Object>>());
		}
		departures.get(stopId).add(departure);
	}

	/** a fuel station, at .../amenity/fuel/{id}: open daily from opens to closes ("HH:mm"); a null price: not sold */
	public synchronized void setFuelStation(String id, String opens, String closes, Double e5, Double e10, Double diesel) {
		fuelStations.put(id, new Object[] { opens, closes, e5, e10, diesel });
	}

	/** a car-sharing station, at .../dbrent/{id} */
	public synchronized void addRentalStation(String id, String name, String street, String city, String district) {
		Map<String, Object> address = new LinkedHashMap<String, Object>();
		address.put("street", street);
		address.put("city", city);
		address.put("district", district);
		Map<String, Object> area = new LinkedHashMap<String, Object>();
		area.put("name", name);
		area.put("address", address);
		rentalStations.put(id, area);
		rentalCars.put(id, new ArrayList<Map<String, Object>>());
	}

	/** a car parked at a car-sharing station */
	public synchronized void addRentalCar(String stationId, String name, String description, double latitude, double longitude) {
		Map<String, Object> car = new LinkedHashMap<String, Object>();
		Map<String, Object> rentalObject = new LinkedHashMap<String, Object>();
		rentalObject.put("name", name);
		rentalObject.put("description", description);
		car.put("rentalObject", rentalObject);
		Map<String, Object> position = new LinkedHashMap<String, Object>();
		position.put("type", "Point");
		position.put("coordinates", Arrays.asList(longitude, latitude));
		car.put("position", position);
		car.put("area", rentalStations.get(stationId));
		rentalCars.get(stationId).add(car);
	}

	/** an air quality index measured for a pollutant at a place's "rs" (road side) or "bg" (background) site, at .../airquality/now/{id} */
	public synchronized void addAirMeasurement(String id, String site, String pollutant, int index) {
		if (!airMeasurements.containsKey(id)) {
			airMeasurements.put(id, new HashMap<String, Map<String, Integer>>());
		}
		if (!airMeasurements.get(id).containsKey(site)) {
			airMeasurements.get(id).put(site, new LinkedHashMap<String, Integer>());
		}
		airMeasurements.get(id).get(site).put(pollutant, index);
	}

	/** an OSM node; tags are given as key, value, key, value... */
	public synchronized void addOsmNode(long id, double latitude, double longitude, String... tags) {
		Map<String, Object> node = element("node", id, tags);
		node.put("lat", latitude);
		node.put("lon", longitude);
	}

	/** an OSM way over the given nodes */
	public synchronized void addOsmWay(long id, List<Long> nodes, String... tags) {
		element("way", id, tags).put("nodes", nodes);
	}

	/** an area such as a "city" or "suburb" that Nominatim names for the points within the radius */
	public synchronized void addArea(String kind, String name, double latitude, double longitude, double radius) {
		Area area = new Area();
		area.kind = kind;
		area.name = name;
		area.centre = new Point(longitude, latitude, 0);
		area.radius = radius;
		areas.add(area);
	}

	/** @return the positions the app uploaded to the location collector */
	public synchronized List<LocationUpdateNotification> getLocationUploads() {
		return new ArrayList<LocationUpdateNotification>(locationUploads);
	}

	/** @return the places the app server knows, oldest first */
	public synchronized List<PlaceEntity> getPlaces() {
		return new ArrayList<PlaceEntity>(places);
	}

	private static PlaceEntity place(String name, double latitude, double longitude) {
		PlaceEntity place = new PlaceEntity();
		place.name = name;
		place.type = EPlaceType.NORMAL_PLACE;
		place.locationAggregate = new ExtendedLocationAggregate();
		place.locationAggregate.centers.add(new Point(longitude, latitude, 0));
		return place;
	}

	private Map<String, Object> element(String type, long id, String... tags) {
		Map<String, Object> element = new LinkedHashMap<String, Object>();
		element.put("type", type);
		element.put("id", id);
		Map<String, String> tagMap = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < tags.length; i += 2) {
			tagMap.put(tags[i], tags[i + 1]);
		}
		element.put("tags", tagMap);
		osm.put(id, element);
		return element;
	}

	private static NearPlaces near(List<PlaceEntity> candidates, ExtendedLocation at, float radius) {
		NearPlaces near = new NearPlaces();
		for (PlaceEntity place : candidates) {
			float distance = place.locationAggregate.shortestDistanceBasedOngeoPoints(at);
			if (distance >= 0 && distance <= radius) {
				near.nearPlaces.add(place);
			}
		}
		return near;
	}

	private static Point pointOf(Map<String, Object> node) {
		return new Point(((Number) node.get("lon")).doubleValue(), ((Number) node.get("lat")).doubleValue(), 0);
	}

	/** the Overpass answer: tagged nodes and ways around the point, with the nodes of those ways */
	private Map<String, Object> overpass(String data) {
		// This reads only the first around filter and only key-only tag filters such as
		// ["amenity"]. A filter with a value, such as ["amenity"="parking"], is not matched by the
		// key pattern, so it filters nothing and every element near the point is returned, unlike
		// Overpass, which keeps only elements whose tag has that value. The statement types in the
		// query are also ignored: tagged nodes and ways are both searched here whatever the query
		// asks for.
		Matcher around = Pattern.compile("around:([-\\d.]+),([-\\d.]+),([-\\d.]+)\\)((?:\\[\"[^\"]+\"\\])*)").matcher(data);
		Map<Long, Map<String, Object>> found = new LinkedHashMap<Long, Map<String, Object>>();
		if (around.find()) {
			double radius = Double.parseDouble(around.group(1));
			Point centre = new Point(Double.parseDouble(around.group(3)), Double.parseDouble(around.group(2)), 0);
			List<String> keys = new ArrayList<String>();
			Matcher key = Pattern.compile("\\[\"([^\"]+)\"\\]").matcher(around.group(4));
			while (key.find()) {
				keys.add(key.group(1));
			}
			for (Map<String, Object> element : osm.values()) {
				@SuppressWarnings("unchecked")
				Map<String, String> tags = (Map<String, String>) element.get("tags");
				if (!tags.keySet().containsAll(keys)) {
					continue;
				}
				List<Map<String, Object>> points = new ArrayList<Map<String, Object>>();
				if ("node".equals(element.get("type"))) {
					points.add(element);
				} else {
					// A way counts as near when any one of its listed nodes lies within the
					// radius. The way is then returned with all of its known nodes, so the client
					// can build its shape.
					for (Object ref : (List<?>) element.get("nodes")) {
						points.add(osm.get(((Number) ref).longValue()));
					}
				}
				for (Map<String, Object> node : points) {
					if (node != null && Point.distance(centre, pointOf(node)) <= radius) {
						found.put(((Number) element.get("id")).longValue(), element);
						for (Map<String, Object> member : points) {
							found.put(((Number) member.get("id")).longValue(), member);
						}
						break;
					}
				}
			}
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("elements", new ArrayList<Map<String, Object>>(found.values()));
		return answer;
	}

	/** the areas around the point, the widest first */
	private List<Area> areasAround(Point at) {
		List<Area> around = new ArrayList<Area>();
		for (Area area : areas) {
			if (Point.distance(at, area.centre) <= area.radius) {
				around.add(area);
			}
		}
		Collections.sort(around, new Comparator<Area>() {
			@Override
			public int compare(Area a, Area b) {
				return Double.compare(b.radius, a.radius);
			}
		});
		return around;
	}

	/** a Nominatim search result: the named object of that kind at the point, with the areas around it */
	private Map<String, Object> searchResult(String kind, String name, Point at) {
		Map<String, String> address = new LinkedHashMap<String, String>();
		StringBuilder displayName = new StringBuilder(name);
		for (Area area : areasAround(at)) {
			address.put(area.kind, area.name);
			if (!area.name.equals(name)) {
				displayName.insert(name.length(), ", " + area.name);
			}
		}
		address.put(kind, name);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("lat", at.getLatitude());
		result.put("lon", at.getLongitude());
		result.put("display_name", displayName.toString());
		result.put("address", address);
		return result;
	}

	/** the stop's departures still to come, the next first */
	private List<Map<String, Object>> departuresFrom(String stopId) {
		List<Map<String, Object>> next = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> departure : departures.containsKey(stopId) ? departures.get(stopId) : next) {
			if (departureTime(departure) >= System.currentTimeMillis()) {
				next.add(departure);
			}
		}
		Collections.sort(next, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(departureTime(a), departureTime(b));
			}
		});
		return next;
	}

	/** when the departure leaves: its predicted time where one is known, else its planned time */
	private static long departureTime(Map<String, Object> departure) {
		return (Long) (departure.get("predictedTime") != null ? departure.get("predictedTime") : departure.get("plannedTime"));
	}

	void register() {
		server.route("POST", BACKEND, "/apiv1/geoposition/places/query", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				PlaceQuery query = server.json.readValue(r.body, PlaceQuery.class);
				synchronized (Places.this) {
					return Response.json(near(places, query.currentLocation, query.radius));
				}
			}
		});
		server.route("POST", BACKEND, "/apiv1/geoposition/places/new", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				PlaceOrHappeningCreationRequest request = server.json.readValue(r.body, PlaceOrHappeningCreationRequest.class);
				PlaceOrHappeningCreationResponse response = new PlaceOrHappeningCreationResponse();
				response.tmpCreationRequestClientSideGUID = request.tmpCreationRequestClientSideGUID;
				if (r.userId == null || !request.isValid()) {
					response.message = r.userId == null ? "only users create places" : "neccessaryFieldsNotfilled";
					return Response.json(response);
				}
				Point at = request.extendedLocation.getBestPoint();
				response.entity = addPlace(request.userEnteredName.trim(), at.getLatitude(), at.getLongitude());
				response.success = true;
				return Response.json(response);
			}
		});
		server.route("POST", BACKEND, "/apiv1/geoposition/places/{id}/used", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				PlaceOrHappeningUsed used = server.json.readValue(r.body, PlaceOrHappeningUsed.class);
				PlaceOrHappeningUsedResponse response = new PlaceOrHappeningUsedResponse();
				synchronized (Places.this) {
					for (PlaceEntity place : places) {
						if (place.guid.equals(r.param("id")) && used.currentUserLocation != null
								&& used.currentUserLocation.containsAtLeastOnePoint()) {
							place.locationAggregate.centers.add(used.currentUserLocation.getBestPoint());
							response.superset = place;
						}
					}
				}
				return Response.json(response);
			}
		});
		server.route("POST", BACKEND, "/apiv1/locationcollector/add", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				LocationUpdateNotification upload = server.json.readValue(r.body, LocationUpdateNotification.class);
				synchronized (Places.this) {
					locationUploads.add(upload);
				}
				return Response.json("stored");
			}
		});
		server.route("POST", DATAPROVIDER, "/location-data/apiv1/places/query", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				PlaceQuery query = server.json.readValue(r.body, PlaceQuery.class);
				synchronized (Places.this) {
					return Response.json(near(dataproviderPlaces, query.currentLocation, query.radius));
				}
			}
		});
		server.route("GET", DATAPROVIDER, "/velnovan-location-data/apiv1/amenity/parking/{id}", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				int[] lots;
				synchronized (Places.this) {
					lots = parkings.get(r.param("id"));
				}
				if (lots == null) {
					return Response.status(404);
				}
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("totalLots", lots[0]);
				answer.put("occupiedLots", lots[1]);
				answer.put("freeLots", lots[0] - lots[1]);
				return Response.json(answer);
			}
		});
		server.route("GET", DATAPROVIDER, "/velnovan-location-data/apiv1/amenity/charging_station/{id}", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				int[] points;
				synchronized (Places.this) {
					points = chargingStations.get(r.param("id"));
				}
				if (points == null) {
					return Response.status(404);
				}
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("totalPoints", points[0]);
				answer.put("occupiedPoints", points[1]);
				answer.put("freePoints", points[0] - points[1]);
				return Response.json(answer);
			}
		});
		server.route("GET", DATAPROVIDER, "/velnovan-location-data/apiv1/public_transport/stop/{id}", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				synchronized (Places.this) {
					return Response.json(Collections.singletonMap("departures", departuresFrom(r.param("id"))));
				}
			}
		});
		server.route("GET", LIVE_DEPARTURES, "/webapp/departures/bystop/{id}", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				List<Map<String, Object>> live = new ArrayList<Map<String, Object>>();
				synchronized (Places.this) {
					for (Map<String, Object> departure : departuresFrom(r.param("id"))) {
						long minutes = (departureTime(departure) - System.currentTimeMillis()) / 60000;
						Map<String, Object> entry = new LinkedHashMap<String, Object>();
						entry.put("route", ((Map<?, ?>) departure.get("line")).get("label"));
						entry.put("destination", departure.get("destination"));
						entry.put("time", minutes < 10 ? minutes + " min" : new SimpleDateFormat("H:mm").format(new Date(departureTime(departure))));
						entry.put("stopPosition", ((Map<?, ?>) departure.get("position")).get("name"));
						live.add(entry);
					}
				}
				return Response.json(Collections.singletonMap("departures", live));
			}
		});
		server.route("GET", DATAPROVIDER, "/velnovan-location-data/apiv1/amenity/fuel/{id}", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				Object[] station;
				synchronized (Places.this) {
					station = fuelStations.get(r.param("id"));
				}
				if (station == null) {
					return Response.status(404);
				}
				String now = new SimpleDateFormat("HH:mm").format(new Date());
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("isOpen", now.compareTo((String) station[0]) >= 0 && now.compareTo((String) station[1]) < 0);
				answer.put("wholeDay", "00:00".equals(station[0]) && "24:00".equals(station[1]));
				Map<String, Object> times = new LinkedHashMap<String, Object>();
				times.put("text", "Mo-So");
				times.put("start", station[0]);
				times.put("end", station[1]);
				answer.put("openingTimes", Collections.singletonList(times));
				String[] fuels = { "e5", "e10", "diesel" };
				for (int i = 0; i < fuels.length; i++) {
					if (station[i + 2] != null) {
						answer.put(fuels[i], station[i + 2]);
					}
				}
				return Response.json(answer);
			}
		});
		server.route("GET", DATAPROVIDER, "/velnovan-location-data/apiv1/dbrent/{id}", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				synchronized (Places.this) {
					List<Map<String, Object>> cars = rentalCars.get(r.param("id"));
					return cars == null ? Response.status(404) : Response.json(Collections.singletonMap("items", cars));
				}
			}
		});
		server.route("GET", DATAPROVIDER, "/velnovan-location-data/apiv1/airquality/now/{id}", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				synchronized (Places.this) {
					Map<String, Map<String, Integer>> sites = airMeasurements.get(r.param("id"));
					if (sites == null) {
						return Response.status(404);
					}
					// each site's index is that of its dominant pollutant, the one with the highest index
					for (Map.Entry<String, Map<String, Integer>> site : sites.entrySet()) {
						String dominant = null;
						for (Map.Entry<String, Integer> measured : site.getValue().entrySet()) {
							if (dominant == null || measured.getValue() > site.getValue().get(dominant)) {
								dominant = measured.getKey();
							}
						}
						answer.put(site.getKey() + "_value", site.getValue().get(dominant));
						answer.put(site.getKey() + "_dom_pol", dominant);
					}
				}
				return Response.json(answer);
			}
		});
		server.route("GET", OVERPASS, "/api/interpreter", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				synchronized (Places.this) {
					return Response.json(overpass(r.param("data")));
				}
			}
		});
		server.route("GET", NOMINATIM, "/search", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				// Search here is a case-insensitive substring match on the names of areas and of
				// named nodes, with all areas listed before any node. There is no ranking or
				// address parsing as in Nominatim's geocoder. A missing q parameter is not handled
				// like Nominatim's empty answer.
				String query = r.param("q").trim().toLowerCase();
				List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
				synchronized (Places.this) {
					for (Area area : areas) {
						if (area.name.toLowerCase().contains(query)) {
							found.add(searchResult(area.kind, area.name, area.centre));
						}
					}
					for (Map<String, Object> element : osm.values()) {
						@SuppressWarnings("unchecked")
						Map<String, String> tags = (Map<String, String>) element.get("tags");
						String name = tags.get("name");
						if (name != null && "node".equals(element.get("type")) && name.toLowerCase().contains(query)) {
							// A node's kind in its result is the key of its first tag, as the tags
							// were given to addOsmNode. Nominatim instead derives the kind from
							// the object's class and type.
							found.add(searchResult(tags.keySet().iterator().next(), name, pointOf(element)));
						}
					}
				}
				// Without a limit parameter, every match is returned here. Nominatim caps the
				// result list by default, at ten results.
				int limit = r.param("limit") == null ? found.size() : Math.min(found.size(), Integer.parseInt(r.param("limit")));
				return Response.json(found.subList(0, limit));
			}
		});
		server.route("GET", NOMINATIM, "/reverse", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				// The reverse answer carries only the finest area's centre and the address of the
				// areas around the point, widest first. Nominatim's reverse answer also names the
				// object found, for example in display_name, and falls back to the nearest object
				// when no area contains the point. Here, with no area around the point, the answer
				// has an empty address and no coordinates.
				Point at = new Point(Double.parseDouble(r.param("lon")), Double.parseDouble(r.param("lat")), 0);
				Map<String, String> address = new LinkedHashMap<String, String>();
				Area finest = null;
				synchronized (Places.this) {
					for (Area area : areasAround(at)) {
						address.put(area.kind, area.name);
						finest = area;
					}
				}
				// the object found is the finest area around the point
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				if (finest != null) {
					answer.put("lat", finest.centre.getLatitude());
					answer.put("lon", finest.centre.getLongitude());
				}
				answer.put("address", address);
				return Response.json(answer);
			}
		});
	}
}
