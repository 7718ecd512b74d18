/*
 * Reverse-geocodes a point through a Nominatim server and turns the named areas of the answer into
 * coarse place entities. The constructor fixes the request URL template once.
 * getCoarseAreaFromNominatim fills its lat and long placeholders and retries failed requests with
 * a 1.5 s pause. It then reads the JSON address block, making one COARSEAREA entity per area name
 * found.
 */
package com.zalnero.android.serverapi.api.impl.placesAPI;

import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocationAggregate;
import com.zalnero.placeandlocation.place.EPlaceOrigin;
import com.zalnero.placeandlocation.place.EPlaceType;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.ArrayList;
import java.util.List;

import org.geojson.geometry.Point;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class NominatimApi{

	private RestTemplate resttemplate;
	
	private String nominatimserver;
	
	private int MAX_TRIES=4;

	
	public NominatimApi(RestTemplate resttemplate,String nominatimserver,int MAX_TRIES) {
		this.MAX_TRIES=MAX_TRIES;
		this.resttemplate=resttemplate;
		// RestTemplate expands {lat} and {long} positionally from the getForObject arguments, so
		// the latitude-then-longitude order at the call must match this template.
		nominatimserver=nominatimserver+"reverse?format=json&lat={lat}&lon={long}&zoom=27&addressdetails=1";
		this.nominatimserver=nominatimserver;
	}

	public List<PlaceEntity> getCoarseAreaFromNominatim(Point currentloaction) {
		String response="";
		List<PlaceEntity> coarseareas=new ArrayList<PlaceEntity>();
		
		boolean success=false;
		int tries=0;
		while(!success)
		{
			try {
				response= (String) resttemplate.getForObject(nominatimserver, String.class,currentloaction.getLatitude(),currentloaction.getLongitude());
				success=true;
			} catch(RestClientException e)
				{
				e.printStackTrace();
				tries++;
				if(tries==MAX_TRIES) throw e;
				try {
						Thread.sleep(1500);
					} catch (InterruptedException e2) {
						// Restores the interrupt flag before giving up with the original REST
						// error.
						Thread.currentThread().interrupt();
						throw e;
					}
				}
		}
		List<PlaceEntity> ret=new ArrayList<PlaceEntity>();
		
		try {
			JSONObject jsonResponse= new JSONObject(response);
			
			// This single Point is shared by every entity built below; coordinates are set
			// longitude first, with altitude 0.
			Point center=new Point();
			if(jsonResponse.has("lon") && jsonResponse.has("lat"))
				center.setCoordinates(jsonResponse.getDouble("lon"), jsonResponse.getDouble("lat"), 0);
			
			jsonResponse=jsonResponse.getJSONObject("address");
			List<String> areas=new ArrayList<String>();
		
			// Areas are gathered finest first. For example, an address with suburb and city yields
			// [suburb, city], and state is used only when city is absent.
			if(jsonResponse.has("village"))
				areas.add(jsonResponse.getString("village"));
				if(jsonResponse.has("suburb")) areas.add(jsonResponse.getString("suburb"));
			if(jsonResponse.has("city_district")) areas.add(jsonResponse.getString("city_district"));
			
			if(jsonResponse.has("city")) areas.add(jsonResponse.getString("city"));
			else if(jsonResponse.has("state")) areas.add(jsonResponse.getString("state"));
			
			if(areas.size()>0)
			{
			for(String resp:areas)
			{
				PlaceEntity coarseareaentity=new PlaceEntity();
				coarseareaentity.locationAggregate=new ExtendedLocationAggregate();
				coarseareaentity.locationAggregate.centers.add(center);
				coarseareaentity.type=EPlaceType.COARSEAREA;
				coarseareaentity.dataSourceOrigin=EPlaceOrigin.OSM_NOMINATIM;
				// Because the center object is shared, this puts the 5000 radius on the same Point
				// for all entities.
				coarseareaentity.locationAggregate.centers.get(0).radius = 5000;
				coarseareaentity.name=resp;
				ret.add(coarseareaentity);
				
			}
			return ret;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}	
		// Reached when no area key matched or parsing threw, for example when the address object
		// is missing; such errors are only printed, never rethrown.
		return ret;
	}
}
