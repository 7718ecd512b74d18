/*
 * Queries an Overpass server for named amenity ways, nodes and relations around a point and turns
 * them into PlaceEntity objects. The constructor fixes the interpreter endpoint, and
 * searchNearOsmFeatures builds an Overpass QL query, sends it through the RestTemplate and reads
 * an Overpassresponse. It then makes two passes over the elements: the first stores the
 * coordinates of unnamed nodes, and the second builds one place per named element. In that second
 * pass, ways and relations are located through those stored nodes, or through ways already placed
 * in the same pass. A failed attempt is repeated until MAX_TRIES attempts have failed.
 */
package com.zalnero.android.serverapi.api.impl.placesAPI;

import android.os.SystemClock;

import com.zalnero.android.placeandlocation.openstreetmaps.OSMTranslationAndFormattingUtil;
import com.zalnero.android.placeandlocation.openstreetmaps.OpeningHoursParser;
import com.zalnero.android.placeandlocation.placeretrival.osmdatatypes.Elemants;
import com.zalnero.android.placeandlocation.placeretrival.osmdatatypes.Members;
import com.zalnero.android.placeandlocation.placeretrival.osmdatatypes.Overpassresponse;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocationAggregate;
import com.zalnero.placeandlocation.place.Action;
import com.zalnero.placeandlocation.place.DataSourceDetails;
import com.zalnero.placeandlocation.place.EPlaceOrigin;
import com.zalnero.placeandlocation.place.EPlaceType;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geojson.geometry.Point;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class OverpassApi {
	/**
	 * Base server address with "interpreter?" already appended, so the query parameters follow it
	 * directly.
	 */
	private String overpasserver;
	private RestTemplate resttemplate;
	/**
	 * Number of failed attempts allowed before searchNearOsmFeatures gives up; the constructor
	 * replaces this default.
	 */
	private int MAX_TRIES = 4;

	public OverpassApi(String overpasserver, RestTemplate pResttemplate,
			int aMAX_TRIES) {
		super();
		// The base is expected to end with a slash: a base ending in "/api/" becomes
		// ".../api/interpreter?".
		this.overpasserver = overpasserver + "interpreter?";
		resttemplate = pResttemplate;
		MAX_TRIES = aMAX_TRIES;
	}

	@SuppressWarnings("deprecation")
	public List<PlaceEntity> searchNearOsmFeatures(Point loc, float range) {
		// Element id to the center chosen for that place, so a relation whose member is a way can
		// reuse that way's center; only ways handled earlier in the second pass can be found.
		Map<BigInteger, Point> retrivedplaces = new HashMap<BigInteger, Point>();
		class node {
			public double latitude;
			public double longitude;
		}
		// Unnamed nodes by id, filled in the first pass; these are mostly the geometry nodes
		// pulled in by the ">;" recursion in the query.
		Map<BigInteger, node> nodes = new HashMap<BigInteger, node>();
		boolean success = false;
		int count = 0;
		List<PlaceEntity> list = null;
		// Each pass of the loop is one attempt; count holds the failed attempts so far.
		while (success != true) {
			try {

				// Three clauses select ways, nodes and relations tagged with both amenity and name
				// within range metres of loc. The way and relation sets are then repeated with
				// ">;" so their member nodes are also returned. For example, range 50 gives
				// "way(around:50.0,<lat>,<lon>)["amenity"]["name"];".
				final String url = overpasserver
						+ "data="
						+ "[out:json];(way(around:"
						+ Float.toString(range)
						+ ","
						+ Double.toString(loc.getLatitude())
						+ ","
						+ Double.toString(loc.getLongitude())
						+ ")"
						+ "["
						+ "\"amenity\""
						+ "]["
						+ "\"name\""
						+ "];"
						+ "node(around:"
						+ Float.toString(range)
						+ ","
						+ Double.toString(loc.getLatitude())
						+ ","
						+ Double.toString(loc.getLongitude())
						+ ")"
						+ "["
						+ "\"amenity\""
						+ "]["
						+ "\"name\""
						+ "];"
						+ "relation(around:"
						+ Float.toString(range)
						+ ","
						+ Double.toString(loc.getLatitude())
						+ ","
						+ Double.toString(loc.getLongitude())
						+ ")"
						+ "["
						+ "\"amenity\""
						+ "]["
						+ "\"name\""
						+ "];"
						+ "(way(around:"
						+ Float.toString(range)
						+ ","
						+ Double.toString(loc.getLatitude())
						+ ","
						+ Double.toString(loc.getLongitude())
						+ ")"
						+ "["
						+ "\"amenity\""
						+ "]["
						+ "\"name\""
						+ "];"
						+ ">;);"
						+ "(relation(around:"
						+ Float.toString(range)
						+ ","
						+ Double.toString(loc.getLatitude())
						+ ","
						+ Double.toString(loc.getLongitude())
						+ ")"
						+ "["
						+ "\"amenity\""
						+ "]["
						+ "\"name\""
						+ "];"
						+ ">;););" + "out qt;";
				URL tempurl = new URL(url);
				// Build a URI from the URL parts so the query string gets
				// percent-encoded
				URI urifromurl = new URI(tempurl.getProtocol(),
						tempurl.getAuthority(), tempurl.getPath(),
						tempurl.getQuery(), null);
				// The JSON body is mapped onto Overpassresponse; a null result or an empty element
				// list leaves list null, and null is then returned.
				Overpassresponse response = resttemplate
						.getForObject(urifromurl, Overpassresponse.class);
				if (response != null && response.getElements() != null
						&& response.getElements().isEmpty() != true) {
					for (Elemants elem : response.getElements()) {
						// First pass: only unnamed nodes with an id and both coordinates are kept;
						// named nodes become places themselves in the second pass.
						if ((elem.getTags() == null || elem.getTags().getName() == null || elem
								.getTags().getName().equals("")) == true) {
							if (elem.getType() != null
									&& elem.getType().equals("node") == true
									&& elem.getLat() != null
									&& elem.getLon() != null
									&& elem.getId() != null) {
								node n = new node();
								n.latitude = elem.getLat();
								n.longitude = elem.getLon();
								nodes.put(elem.getId(), n);
							}
						}
					}
					// Initial capacity only: the element count minus the unnamed nodes gives the
					// expected number of named places.
					list = new ArrayList<PlaceEntity>(response.getElements()
							.size() - nodes.size());
					for (Elemants elem : response.getElements()) {
						if ((elem.getTags() == null || elem.getTags().getName() == null || elem
								.getTags().getName().equals("")) == false) {
							// not empty
							boolean islikelycompound = false;
							PlaceEntity current = new PlaceEntity();
							current.name = elem.getTags().getName();
							String mainWebpageURL = elem.getTags().getWebsite();
							if (mainWebpageURL == null) {
								mainWebpageURL = elem.getTags()
										.getContactwebsite();
							}
							if (mainWebpageURL != null
									&& (mainWebpageURL.contains("http://") || mainWebpageURL
											.contains("https://"))) {
							} else {
								if (mainWebpageURL != null) {
									mainWebpageURL = "http://"
											+ mainWebpageURL;
								}
							}
							if (mainWebpageURL != null) {
								// The action list exists only when a website was found, and the
								// navigate and filter actions below are guarded by the same check.
								current.actions = new ArrayList<Action>(3);
								current.actions.add(Action
										.createViewWebsiteAction(mainWebpageURL));
							}
							current.applicationScope = PlaceEntity.applicationScope_osm_page;
							current.tags = new ArrayList<Tag>();
							Tag tag = new Tag();
							tag.type = Tag.tagKindOsmTag;
							tag.name = elem.getTags().getAmenity();
							current.placePrimaryFeature = "amenity/"
									+ elem.getTags().getAmenity();
							// The description starts as the translated resource for the amenity
							// value.
							if (tag.name != null) {
								current.tags.add(tag);
								current.description = OSMTranslationAndFormattingUtil
										.getStringResourceByName(tag.name);
							}
							if (elem.getTags().getCuisine() != null) {
								// Cuisine is appended after a "; " separator when a description
								// already exists, for example "<amenity>; <cuisine label>:
								// <cuisine value>".
								current.description = (current.description == null ? ""
										: current.description + "; ")
										+ OSMTranslationAndFormattingUtil
												.getStringResourceByName("cuisine")
										+ ": "
										+ OSMTranslationAndFormattingUtil
												.getStringResourceByName(elem
														.getTags().getCuisine());
							}
							if (elem.getTags().getOpening_hours() != null) {
								// A value the parser rejects is ignored, and the description stays
								// as built so far.
								try {
									OpeningHoursParser.OpeningHours openedhours = OpeningHoursParser
											.parseOpenedHours(elem.getTags()
													.getOpening_hours());
									current.description += "; "
											+ openedhours.toLocalStringNoMonths();
								} catch (Exception e) {
								}
							}
							if (current.name == null
									|| current.name.equals("") == true) {

							} else {
								// Ways carry a node list; otherwise the members are searched,
								// which marks the place as a likely compound.
								if ((elem.getType().equals("relation") == true)
										|| elem.getType().equals("way") == true) {
									// way or relation
									if (elem.getNodes() != null
											&& elem.getNodes().size() > 0) {
										// The first node found in the map becomes the only center;
										// the Point takes longitude before latitude.
										for (BigInteger node : elem.getNodes()) {
											if (nodes.containsKey(node) == true) {
												current.locationAggregate = new ExtendedLocationAggregate();
												current.locationAggregate.centers
														.add(new org.geojson.geometry.Point(
																nodes.get(node).longitude,
																nodes.get(node).latitude,
																0));
												break;
											}
										}
									} else {
										if (elem.getMembers() != null
												&& elem.getMembers().size() > 0) {
											islikelycompound = true;
											try {
												for (Members member : elem
														.getMembers()) {
													// Member refs arrive as strings; a ref that is not a
													// number ends the member loop through the catch
													// below, and no center is set from members.
													BigInteger refint = new BigInteger(
															member.getRef());
													// A node member gives its coordinates directly,
													// while a way member reuses the center already
													// recorded for that way.
													if (member.getType()
															.equals("node") == true
															&& nodes.containsKey(refint) == true) {
														current.locationAggregate = new ExtendedLocationAggregate();
														current.locationAggregate.centers
																.add(new org.geojson.geometry.Point(
																		nodes.get(refint).longitude,
																		nodes.get(refint).latitude,
																		0));
														break;
													} else if (member.getType()
															.equals("way") == true
															&& retrivedplaces
																	.containsKey(refint)) {
														current.locationAggregate = new ExtendedLocationAggregate();
														current.locationAggregate.centers
																.add(retrivedplaces
																		.get(refint));
														break;
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								} else {
									// node
									current.locationAggregate = new ExtendedLocationAggregate();
									current.locationAggregate.centers
											.add(new org.geojson.geometry.Point(
													elem.getLon(),
													elem.getLat(),
													0));
								}
								current.dataSourceDetails = new ArrayList<DataSourceDetails>();
								DataSourceDetails dsdetails = new DataSourceDetails();
								// The OSM id and element type ("node", "way" or "relation")
								// identify the source record.
								dsdetails.sourceId = elem.getId().toString();
								dsdetails.sourceType = elem.getType();
								current.dataSourceOrigin = EPlaceOrigin.OSM_OVERPASS;
								current.dataSourceDetails.add(dsdetails);
								if (islikelycompound == true) {
									current.type = EPlaceType.COMPOUND;
								} else {
									current.type = EPlaceType.NORMAL_PLACE;
								}
								// Without a located center, the search point is used, with its
								// precision in metres as the third value. This guarantees that
								// centers.get(0) below always exists.
								if (current.locationAggregate == null) {
									current.locationAggregate = new ExtendedLocationAggregate();
									current.locationAggregate.centers.add(new org.geojson.geometry.Point(
											loc.getLongitude(), loc
													.getLatitude(),
											loc.precisionInMeters));
								}
								// Records this place's center so later relations can find it
								// through their way members.
								retrivedplaces.put(elem.getId(),
										current.locationAggregate.centers
												.get(0));
								if (mainWebpageURL != null) {
									current.actions.add(Action
											.createNavigateAction(current));
								}
								// The filter action uses the bare amenity value and the label
								// "Similar"; it is added only when that value is not empty.
								if (mainWebpageURL != null
										&& current.placePrimaryFeature != null
										&& current.placePrimaryFeature
												.replace("amenity/", "")
												.equals("") == false) {
									current.actions.add(Action
											.createFilterAction(current.placePrimaryFeature
													.replace("amenity/", ""),
													"Similar"));
								}
								list.add(current);
							}
						}
					}
				}
				// Reached only after the whole response has been processed, which ends the retry
				// loop.
				success = true;
			} catch (RestClientException e) {
				if (e instanceof HttpClientErrorException) {
					HttpClientErrorException HttpEX = (HttpClientErrorException) e;
					HttpEX.getResponseBodyAsString();
				}
				// With MAX_TRIES 4, three failures each wait 1.5 seconds and the fourth rethrows
				// the REST exception.
				if (++count == MAX_TRIES) {
					throw e;
				}
				SystemClock.sleep(1500);
			} catch (MalformedURLException e) {
				// URL and URI errors are wrapped in IllegalArgumentException once the attempts run
				// out.
				if (++count == MAX_TRIES) {
					throw new IllegalArgumentException(e);
				}
				SystemClock.sleep(1500);
			} catch (URISyntaxException e) {
				if (++count == MAX_TRIES) {
					throw new IllegalArgumentException(e);
				}
				SystemClock.sleep(1500);
			} catch (Exception e) {
				e.printStackTrace();
				if (++count == MAX_TRIES) {
					throw new RuntimeException(e);
				}
			}

		}
		// Holds the places from the successful attempt, or null when the response had no elements.
		return list;
	}
}
