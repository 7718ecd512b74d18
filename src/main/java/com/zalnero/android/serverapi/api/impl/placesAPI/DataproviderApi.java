/*
 * Posts a PlaceQuery to the remote place service and thins the returned places before handing them
 * back. A failed REST call is retried after a fixed pause. Once a post succeeds, nearPlaces is
 * rebuilt so that only places passing the center-spread check survive; the injected RestTemplate
 * does all network work.
 */
package com.zalnero.android.serverapi.api.impl.placesAPI;

import android.os.SystemClock;

import com.zalnero.placeandlocation.place.EPlaceType;
import com.zalnero.placeandlocation.place.NearPlaces;
import com.zalnero.placeandlocation.place.PlaceEntity;
import com.zalnero.placeandlocation.place.PlaceQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class DataproviderApi{

	private RestTemplate restTemplate;

	private final String	apiUrl	= "https://cloud.dataprovider.example/location-data/apiv1/";
	
	/**
	 * Number of failed attempts after which the last RestClientException is rethrown; the
	 * constructor overwrites this value.
	 */
	private int MAX_TRIES=4;
	
	
	public DataproviderApi(RestTemplate restTemplate,int MAX_TRIES) {
		this.restTemplate = restTemplate;
		this.MAX_TRIES=MAX_TRIES;
	}

	public NearPlaces searchPlaceEntities(PlaceQuery query) {
		
		boolean success=false;
		NearPlaces nearplaces=null;
		int tries=0;
		// Each pass makes one request. The loop ends on a successful post-and-filter pass, or by
		// rethrowing once tries reaches MAX_TRIES, so MAX_TRIES 4 gives at most four posts and
		// three 1.5 s pauses.
		while(!success)
		{
		try
		{
			nearplaces = (NearPlaces) restTemplate.postForObject(apiUrl + "places/query",query,NearPlaces.class);
		
		if (nearplaces == null)
		{
			nearplaces = new NearPlaces();
		}
		if (nearplaces != null && nearplaces.nearPlaces.size() > 0)
		{
			// The filtered list is built fresh and swapped in afterwards, so the list being
			// iterated is never modified inside the loop.
			List<PlaceEntity> placeentitysinthe100mradiusonly = new ArrayList<PlaceEntity>(nearplaces.nearPlaces.size());
			for (PlaceEntity place : nearplaces.nearPlaces)
			{

				if (place.type.equals(EPlaceType.HIGHPRECISION_PLACE))
				{
					placeentitysinthe100mradiusonly.add(place);
					continue;
				}

				// Only centers at indices 1 to 4 are compared with center 0. For example,
				// distances of 300 and 1200 fail at index 2, so the place then depends on
				// lnsVersion. Places with a null aggregate or at most one center fall to the else
				// branch and are kept.
				if (place.locationAggregate != null && place.locationAggregate.centers != null && place.locationAggregate.centers.size() > 1)
				{
					// a place whose first center is more than 1000 away from one of the next
					// (up to four) centers is only kept if it has an lns version
					if (!(place.locationAggregate.centers.get(0).distanceTo(place.locationAggregate.centers.get(1)) > 1000)
							&& (place.locationAggregate.centers.size() <= 2
							|| !(place.locationAggregate.centers.get(0).distanceTo(place.locationAggregate.centers.get(2)) > 1000))
							&& (place.locationAggregate.centers.size() <= 3
							|| !(place.locationAggregate.centers.get(0).distanceTo(place.locationAggregate.centers.get(3)) > 1000))
							&& (place.locationAggregate.centers.size() <= 4
							|| !(place.locationAggregate.centers.get(0).distanceTo(place.locationAggregate.centers.get(4)) > 1000)))
					{
						placeentitysinthe100mradiusonly.add(place);
					}
					else if (place.lnsVersion != null)
					{
						placeentitysinthe100mradiusonly.add(place);
					}
				}
				else
				{
					placeentitysinthe100mradiusonly.add(place);
				}
			}
			nearplaces.nearPlaces = placeentitysinthe100mradiusonly;

		}
	success=true;	
	}catch(RestClientException e)
		{
			tries++;
		if(tries==MAX_TRIES) throw e;
		SystemClock.sleep(1500);
		}
		}
	if(!success) nearplaces=null;
	
	return nearplaces;

}
}
