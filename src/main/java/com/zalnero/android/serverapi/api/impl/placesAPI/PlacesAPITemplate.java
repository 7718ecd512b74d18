/*
 * Implements PlacesAPI by asking four place sources at once and merging their answers: the main
 * server (through the authenticated restTemplate) plus a dataprovider, Overpass and Nominatim (all
 * three through one credential-free template). searchNearPlaces starts one FutureTask per source
 * on MainApplication's executor, then blocks on each result in a fixed order and folds it into one
 * NearPlaces. createPlace and the server-side place query retry on RestClientException up to
 * MAX_TRIES times with 1.5 s pauses, while postPlaceUsed posts once. Every public call first asks
 * authorisationChecker for the required roles.
 */
package com.zalnero.android.serverapi.api.impl.placesAPI;

import android.os.SystemClock;
import android.util.Log;

import com.zalnero.android.MainApplication;
import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.serverapi.api.client.PlacesAPI;
import com.zalnero.generaldatatypes.PiggybackWrapper;
import com.zalnero.placeandlocation.place.DataSourceDetails;
import com.zalnero.placeandlocation.place.EPlaceType;
import com.zalnero.placeandlocation.place.NearPlaces;
import com.zalnero.placeandlocation.place.PlaceEntity;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationRequest;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationResponse;
import com.zalnero.placeandlocation.place.PlaceOrHappeningUsed;
import com.zalnero.placeandlocation.place.PlaceOrHappeningUsedResponse;
import com.zalnero.placeandlocation.place.PlaceQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class PlacesAPITemplate implements PlacesAPI {

	RestTemplate restTemplate;
	/**
	 * Base URL that request paths such as "geoposition/places/new" are appended to with plain
	 * concatenation, so it has to carry its own trailing separator.
	 */
	String revealserver;

	AuthorisationChecker authorisationChecker;

	/**
	 * Upper bound on attempts per request; the constructor overwrites it and passes the same value
	 * to all three helper APIs.
	 */
	private int MAX_TRIES = 4;

	private DataproviderApi dataproviderApi;
	private NominatimApi nominatimApi;
	private OverpassApi overpassApi;

	/**
	 * Only the server calls use restTemplate; Nominatim, Overpass and the dataprovider all share
	 * unsecureOauthCredentialFreeResttemplate.
	 */
	public PlacesAPITemplate(AuthorisationChecker authorisationChecker,
			RestTemplate restTemplate, boolean isAuthorizedForUser, int MAX_TRIES,
			String revealserver, String overpasserver,
			String nominatimserver,
			RestTemplate unsecureOauthCredentialFreeResttemplate) {
		super();
		this.authorisationChecker = authorisationChecker;
		this.MAX_TRIES = MAX_TRIES;
		this.restTemplate = restTemplate;

		this.revealserver = revealserver;

		this.nominatimApi = new NominatimApi(
				unsecureOauthCredentialFreeResttemplate, nominatimserver, MAX_TRIES);
		this.overpassApi = new OverpassApi(overpasserver,
				unsecureOauthCredentialFreeResttemplate, MAX_TRIES);
		this.dataproviderApi = new DataproviderApi(unsecureOauthCredentialFreeResttemplate, MAX_TRIES);

	}

	/**
	 * RestTemplate needs a concrete class literal to deserialize into, and a generic
	 * PiggybackWrapper<T> cannot be named that way, so each response type gets a no-argument
	 * subclass that hands an empty response object to the wrapper's constructor.
	 */
	private static class PlaceOrHappeningUsedResponsewrapper extends
			PiggybackWrapper<PlaceOrHappeningUsedResponse> {
		public PlaceOrHappeningUsedResponsewrapper() {
			super(new PlaceOrHappeningUsedResponse());
		}
	}

	private static class PlaceOrHappeningCreationResponsewrapper extends
			PiggybackWrapper<PlaceOrHappeningCreationResponse> {
		public PlaceOrHappeningCreationResponsewrapper() {
			super(new PlaceOrHappeningCreationResponse());
		}
	}

	private static class NearPlaceswrapper extends
			PiggybackWrapper<NearPlaces> {
		public NearPlaceswrapper() {
			super(new NearPlaces());
		}
	}

	/**
	 * Blocks the calling thread until all four source tasks have finished, so it must not run
	 * where blocking is not allowed. Returns null when no source yielded any place.
	 */
	@Override
	public NearPlaces searchNearPlaces(final PlaceQuery query) {

		this.authorisationChecker
				.hasAnyRole(new AuthorisationTypes[] {
						AuthorisationTypes.AUTHENTICATED_USER,
						AuthorisationTypes.AUTHENTICATED_CLIENT });

		// The Overpass search radius is query.radius plus 100, so for a radius of 400 it searches
		// 500, catching features just outside the requested circle.
		FutureTask<List<PlaceEntity>> collectOverpassFutureTask = new FutureTask<>(
				new Callable<List<PlaceEntity>>() {

					@Override
					public List<PlaceEntity> call() {
						// Each task catches its own exceptions and returns null instead, so get()
						// hands back null rather than throwing, and the merge step below then
						// fails on that null inside its own try block.
						List<PlaceEntity> list = null;
						try {
							list = PlacesAPITemplate.this.overpassApi
									.searchNearOsmFeatures(
											query.currentLocation
													.getBestPoint(),
											query.radius + 100);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return list;
					}
				});

		MainApplication.getExecutor().execute(collectOverpassFutureTask);

		FutureTask<List<PlaceEntity>> collectNominatimFutureTask = new FutureTask<>(
				new Callable<List<PlaceEntity>>() {

					@Override
					public List<PlaceEntity> call() {
						List<PlaceEntity> list = null;
						try {
							list = PlacesAPITemplate.this.nominatimApi
									.getCoarseAreaFromNominatim(query.currentLocation
											.getBestPoint());
						} catch (Exception e) {
							e.printStackTrace();
						}
						return list;
					}
				});

		MainApplication.getExecutor().execute(collectNominatimFutureTask);

		FutureTask<NearPlaces> collectZalneroPlacesFutureTask = new FutureTask<>(
				new Callable<NearPlaces>() {

					@Override
					public NearPlaces call() {
						NearPlaces list = null;
						try {
							list = PlacesAPITemplate.this
									.searchPlaceEntitiesFromZalnero(query);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return list;
					}
				});

		MainApplication.getExecutor().execute(collectZalneroPlacesFutureTask);

		FutureTask<NearPlaces> collectVelnovanCloudLocationDataFutureTask = new FutureTask<>(
				new Callable<NearPlaces>() {

					@Override
					public NearPlaces call() throws Exception {
						NearPlaces list = null;
						try {
							list = PlacesAPITemplate.this.dataproviderApi
									.searchPlaceEntities(query);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return list;
					}

				});

		MainApplication.getExecutor().execute(
				collectVelnovanCloudLocationDataFutureTask);

		// Results are merged in a fixed order: Zalnero, dataprovider, Overpass, Nominatim. Each
		// later source is matched against what the earlier ones left.
		NearPlaces collectedPlaces = new NearPlaces();
		// Becomes true if the server, dataprovider or Overpass stage fails; it ends up as
		// failureOccurred on the result. A Nominatim failure does not set it.
		boolean incomplete;
		try {
			// get() waits for the server task. A null result throws here, so the stage is counted
			// as failed and collectedPlaces keeps the list it was built with.
			NearPlaces zalneroPlaces = collectZalneroPlacesFutureTask.get();
			if (zalneroPlaces.nearPlaces != null) collectedPlaces.nearPlaces = zalneroPlaces.nearPlaces;
			incomplete = false;
		} catch (Exception e) {
			incomplete = true;
			Log.e(PlacesAPITemplate.class.toString(),
					"Errors on collecting ZALNERO Places");
			e.printStackTrace();
		}

		try {
			NearPlaces locationCloudPlaces = collectVelnovanCloudLocationDataFutureTask
					.get();
			// TODO Merge sinnvoll der GPS hat VORRANG

			if (collectedPlaces.nearPlaces.isEmpty()) {
				collectedPlaces.nearPlaces.addAll(locationCloudPlaces.nearPlaces);
			} else {
				for (PlaceEntity dataproviderPlace : locationCloudPlaces.nearPlaces) {
					boolean wasReplaced = false;
				for (PlaceEntity zalneroPlace : collectedPlaces.nearPlaces){
						if (!zalneroPlace.hasName(dataproviderPlace.name)){
							continue;
						}
						else {
							int index = collectedPlaces.nearPlaces.indexOf(zalneroPlace);
							collectedPlaces.nearPlaces.remove(zalneroPlace);
							collectedPlaces.nearPlaces.add(index, dataproviderPlace);
							Log.d("PlacesApiTemplate","Replacing duplicate Placeentity from with Dataprovider PE"+ dataproviderPlace.name);
							wasReplaced = true;
							// Leaving the loop right after remove/add stops the for-each from
							// touching its iterator again after the list was changed under it.
							break;
						}
					}
					if (!wasReplaced)collectedPlaces.nearPlaces.add(dataproviderPlace);//if not contained add;
				}
			}

		} catch (Exception e) {
			incomplete = true;
			Log.e(PlacesAPITemplate.class.toString(),
					"Errors on collecting Dataprovider Places");
			e.printStackTrace();
		}

		/**
		 * OVERPASS MERGE
		 */
		try {
			boolean alreadycontained = false;
			List<PlaceEntity> osmPlaces = collectOverpassFutureTask.get();
			// An empty or null Overpass list leaves the collected list untouched.
			if (osmPlaces != null && osmPlaces.size() > 0) {
				// Names are deduplicated by String hashCode: once a name's hash is recorded, later
				// places with that name are only added on the paths that skip this check.
				Set<Integer> addedentities = new HashSet<>(osmPlaces.size());
				Set<PlaceEntity> helpreveallist = new HashSet<>();
				if (collectedPlaces.nearPlaces.size() == 0
						&& osmPlaces != null && osmPlaces.size() > 0) {
					collectedPlaces.nearPlaces.addAll(osmPlaces);
				} else {
					//check for places from overpass that are real higher precision locations (reveal. Dataprovider,...)
					for (PlaceEntity currentPlace : collectedPlaces.nearPlaces) {
						// The first pass seeds the result with every collected place whose
						// lnsVersion equals lnsVersion_1, so these are kept ahead of same-named
						// OSM places.
						if (currentPlace.lnsVersion != null && currentPlace.lnsVersion.equals(PlaceEntity.lnsVersion_1)){
					 //same name places are merged
							addedentities.add(currentPlace.name.hashCode());
							helpreveallist.add(currentPlace);
					}
					}
					for (PlaceEntity currentPlace : collectedPlaces.nearPlaces) {
						// set once an OSM place stands for currentPlace: the same name, or the same
						// source id and type
						boolean standsForCurrentPlace = false;
						for (PlaceEntity osmPlace : osmPlaces) {
							alreadycontained = false;
							// An OSM place with exactly the same name as a collected place that
							// has an lnsVersion is added even when that name is already recorded,
							// so both entities can end up in the set.
							if (osmPlace.name.equals(currentPlace.name) && currentPlace.lnsVersion!= null) {
								addedentities.add(osmPlace.name.hashCode());
								helpreveallist.add(osmPlace);
								alreadycontained = standsForCurrentPlace = true;
							} else {
								if (osmPlace.dataSourceDetails != null && osmPlace.dataSourceDetails.size() > 0){
									for(DataSourceDetails dsdetails : osmPlace.dataSourceDetails){
										if(currentPlace.dataSourceDetails != null && currentPlace.dataSourceDetails.size() > 0){
										for (DataSourceDetails dsdetailsreveal: currentPlace.dataSourceDetails){
										// Two entities count as the same place when any pair of
										// their DataSourceDetails has equal sourceId and
										// sourceType.
										if (dsdetails != null && dsdetails.sourceId.equals(dsdetailsreveal.sourceId) && dsdetails.sourceType.equals(dsdetailsreveal.sourceType))
										{
											//both entities are the same. One is higher precision. merge into one
											alreadycontained = standsForCurrentPlace = true;
											// If the collected place is versioned and its name is
											// already recorded, the OSM place is added regardless.
											// The next check then finds the name present and does
											// nothing.
											if (currentPlace.lnsVersion != null && addedentities.contains(currentPlace.name.hashCode()))
											{	addedentities.add(osmPlace.name.hashCode());
												helpreveallist.add(osmPlace);
											}
											if (addedentities.contains(osmPlace.name.hashCode())){
											//do nothing
										}else {
												addedentities.add(osmPlace.name.hashCode());
												helpreveallist.add(osmPlace);
											}
											break;
										}
                                        }
                                        }
										// Leaves the outer details loop once a pair matched. The
										// following continue then skips the generic add for this
										// OSM place.
										if (alreadycontained)break;
									}
								 if (alreadycontained)continue;
                                }
 				// An OSM place matched neither by name nor by source is added only if its name
 				// hash is new. Because this runs once per collected place, the hash check is what
 				// keeps it from being added again on later passes.
 				if (!alreadycontained)
				{ if (!addedentities.contains(osmPlace.name.hashCode())){
				addedentities.add(osmPlace.name.hashCode());
				helpreveallist.add(osmPlace);
		}
		
						}
					}
					}

						// currentPlace is kept unless an OSM place stands for it, and only once
						if (!standsForCurrentPlace)
					{ if (!addedentities.contains(currentPlace.name.hashCode())){
								addedentities.add(currentPlace.name.hashCode());
								helpreveallist.add(currentPlace);
							}
						
						}
									
					}
					// The list is rebuilt from a HashSet, so the order built up by the Zalnero and
					// dataprovider merges is not kept after an Overpass merge.
					collectedPlaces.nearPlaces = new ArrayList<PlaceEntity>(helpreveallist);
 				}
			}
		} catch (Exception e) {
			incomplete = true;
			Log.e(PlacesAPITemplate.class.toString(),
					"Errors on collecting Overpass Places");
			e.printStackTrace();
		}

		// Nominatim areas are merged last. An area whose name hasName matches a collected place is
		// not added; instead its centers are appended to the first such place's locationAggregate.
		// Example: with [Park] collected and Nominatim giving [Park, Town], Park gains the
		// Nominatim centers and Town is appended.
		try {
			List<PlaceEntity> addedplaces = collectNominatimFutureTask.get();
			for (PlaceEntity coarse : addedplaces) {
				boolean alreadycontained = false;
				// This only holds for the first area when nothing else was collected; after that
				// add, the remaining areas go through name matching.
				if (collectedPlaces.nearPlaces.size() == 0) {
					collectedPlaces.nearPlaces.add(coarse);
				} else {
					PlaceEntity likelyrevealplace = null;
					for (PlaceEntity pvreveal : collectedPlaces.nearPlaces) {
						if (pvreveal.hasName(coarse.name)) {
							likelyrevealplace = pvreveal;
							alreadycontained = true;
							break;
						}
					}
					if (!alreadycontained) {
						collectedPlaces.nearPlaces.add(coarse);
					} else {
						//attach high precision coarseLocation
						if (coarse.locationAggregate.centers != null && 
								coarse.locationAggregate.centers
								.size() > 0){
							likelyrevealplace.locationAggregate.centers.addAll(coarse.locationAggregate.centers);
						}
					}
				}
			}
		} catch (Exception e) {

			Log.e(PlacesAPITemplate.class.toString(),
					"Errors on collecting Nominatim Places");
			e.printStackTrace();
		}

		// An empty merge is reported as null, not as an empty NearPlaces, and failureOccurred is
		// set only on a non-null result.
		if(collectedPlaces == null || collectedPlaces.nearPlaces == null || collectedPlaces.nearPlaces.size() <= 0) {
			collectedPlaces = null;
		} else {
			collectedPlaces.failureOccurred = incomplete;
		}

		return collectedPlaces;

	}

	/**
	 * A request that fails isValid gets a failure response carrying its client-side GUID, without
	 * any network call. Transport errors are retried, and the last RestClientException is rethrown
	 * to the caller.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public PlaceOrHappeningCreationResponse createPlace(PlaceOrHappeningCreationRequest place) {

		this.authorisationChecker.hasAnyRole(new AuthorisationTypes[] {  AuthorisationTypes.AUTHENTICATED_USER});

		PlaceOrHappeningCreationResponsewrapper  pcr =null;
		PlaceOrHappeningCreationResponse pcrorg = null;


		boolean success = false;
		int count = 0;
		// if not successful, it will just try it, until the maximum number of
		// tries has been
		// reached
		while (!success) {
			try {
				if (!place.isValid()) {
					throw new IllegalArgumentException(
							"neccessaryFieldsNotfilled");
				}
				pcr = restTemplate
						.postForObject(
								revealserver + "geoposition/places/new",
								place, PlaceOrHappeningCreationResponsewrapper.class);

				success = true;

			} catch (RestClientException e) {
				count++;
				// With MAX_TRIES = 4 the post is tried four times with three 1500 ms pauses (4.5 s
				// of waiting) before the error propagates.
				if (count == this.MAX_TRIES) {
					throw e;
				}
				try {
					// An interrupt during the pause is swallowed and the next attempt follows
					// immediately.
					Thread.sleep(1500);
				} catch (Exception e2) {
				}
			} catch (IllegalArgumentException e) {
				pcrorg = new PlaceOrHappeningCreationResponse();
				pcrorg.tmpCreationRequestClientSideGUID = place.tmpCreationRequestClientSideGUID;
				pcrorg.message = "neccessaryFieldsNotfilled";
				pcrorg.success = false;
				return pcrorg;
			}
		}


		// The server response is stamped with the request's client-side GUID so the caller can
		// match it to the request it sent.
		pcr.originalResponseBody.tmpCreationRequestClientSideGUID = place.tmpCreationRequestClientSideGUID;
		return pcr.originalResponseBody;
	}

	@Override
	public PlaceOrHappeningUsedResponse postPlaceUsed(
			PlaceOrHappeningUsed usedplace) {

		this.authorisationChecker
				.hasAnyRole(new AuthorisationTypes[] {
						AuthorisationTypes.AUTHENTICATED_USER,
						AuthorisationTypes.AUTHENTICATED_CLIENT });

		// Single attempt with no retry. {placeid} is filled from usedplace.placeGuid via the URI
		// variables array, and any RestClientException reaches the caller.
		PlaceOrHappeningUsedResponsewrapper pcr = restTemplate
				.postForObject(revealserver + "geoposition/places/{placeid}/used",
						usedplace,
						PlaceOrHappeningUsedResponsewrapper.class,
						new Object[] { usedplace.placeGuid });
		return pcr.originalResponseBody;
	}

	/**
	 * Runs on an executor thread for searchNearPlaces. It retries like createPlace but pauses with
	 * SystemClock.sleep, which does not stop early on interrupts. It then drops widely spread
	 * places from the answer.
	 */
	private NearPlaces searchPlaceEntitiesFromZalnero(PlaceQuery query) {

		this.authorisationChecker
				.hasAnyRole(new AuthorisationTypes[] {
						AuthorisationTypes.AUTHENTICATED_USER,
						AuthorisationTypes.AUTHENTICATED_CLIENT });

		NearPlaceswrapper nearplaces = null;
		boolean success = false;
		int count = 0;
		while (success == false) {
			try {
				nearplaces = restTemplate
						.postForObject(
								(this.revealserver + "geoposition/places/query"),
								query,
								NearPlaceswrapper.class);
				// An empty response body is replaced with an empty wrapper, so the filtering below
				// always has an object to work on.
				if (nearplaces == null) {
					nearplaces = new NearPlaceswrapper();
					nearplaces.originalResponseBody = new NearPlaces();
				}

				success = true;

			} catch (RestClientException r) {
				count++;
				if (count == MAX_TRIES) {
					throw r;
				}
				SystemClock.sleep(1500);
			}
		}

		if (success == false) {

			return null;
		}

		if (nearplaces.originalResponseBody != null
				&& nearplaces.originalResponseBody.nearPlaces != null
				&& nearplaces.originalResponseBody.nearPlaces.size() > 0) {
			List<PlaceEntity> places = new ArrayList<PlaceEntity>(
					nearplaces.originalResponseBody.nearPlaces.size());
			for (PlaceEntity p : nearplaces.originalResponseBody.nearPlaces) {

				// HIGHPRECISION_PLACE entries and places with at most one center are kept
				// unchanged. Only places with two or more centers are tested for spread, and only
				// centers 1 to 4 are measured against center 0.
				if (!p.type.equals(EPlaceType.HIGHPRECISION_PLACE)) {
					if (p.locationAggregate != null
							&& p.locationAggregate.centers != null
							&& p.locationAggregate.centers
									.size() > 1) {

						// TODO eliminate later
						// filter the placevector by number of spread
						// locations and minimum accuracy
						// a place is spread if one of the next four centers
						// lies more than 1000 away from the first one
						boolean spread = false;
						if (p.locationAggregate.centers
								.get(0)
								.distanceTo(
										p.locationAggregate.centers
												.get(1)) > 1000) {
							spread = true;
						}
						if (!spread
								&& p.locationAggregate.centers
										.size() > 2)
										if (p.locationAggregate.centers
												.get(0)
												.distanceTo(
														p.locationAggregate.centers
																.get(2)) > 1000) {
											spread = true;
										}
						if (!spread
								&& p.locationAggregate.centers
										.size() > 3)
											if (p.locationAggregate.centers
													.get(0)
													.distanceTo(
															p.locationAggregate.centers
																	.get(3)) > 1000) {
												spread = true;
											}
						if (!spread
								&& p.locationAggregate.centers
										.size() > 4)
													if (p.locationAggregate.centers
															.get(0)
															.distanceTo(
																	p.locationAggregate.centers
																			.get(4)) > 1000) {
														spread = true;
													}

						// A spread place survives only if it has an lnsVersion. Example: centers
						// c0, c1, c2 with c0 to c2 at 1500 makes the place spread, so it is
						// dropped when lnsVersion is null.
						if (!spread) {
							places.add(p);
						} else if (p.lnsVersion != null) {
							places.add(p);
						}
					}

					else {
						places.add(p);
					}
				} else {
					places.add(p);
				}

			}
			// The filtered list replaces the response's list, keeping the server's order.
			nearplaces.originalResponseBody.nearPlaces = places;
		}

		return nearplaces.originalResponseBody;
	}

}
