/*
 * Part of the stub server (see StubServer): places and positions, kept in memory. The app server's
 * places (query near a position, create, report a place as used) and its location collector; the
 * location data provider's places and its live car-park data; an Overpass interpreter answering "around" queries for tagged
 * OSM nodes and ways; and Nominatim's reverse look-up of the named areas around a point.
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

import java.util.ArrayList;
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
import static stubserver.StubServer.NOMINATIM;
import static stubserver.StubServer.OVERPASS;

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
		server.route("GET", OVERPASS, "/api/interpreter", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				synchronized (Places.this) {
					return Response.json(overpass(r.param("data")));
				}
			}
		});
		server.route("GET", NOMINATIM, "/reverse", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				Point at = new Point(Double.parseDouble(r.param("lon")), Double.parseDouble(r.param("lat")), 0);
				Map<String, String> address = new LinkedHashMap<String, String>();
				Area finest = null;
				synchronized (Places.this) {
					for (Area area : areas) {
						if (Point.distance(at, area.centre) <= area.radius) {
							address.put(area.kind, area.name);
							finest = finest == null || area.radius < finest.radius ? area : finest;
						}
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
