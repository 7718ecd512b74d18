package com.zalnero.android.placeandlocation.placecaching;

import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.geojson.geometry.Point;

/**
 * Aspect caching the places an Overpass search found, by search centre (rounded to about 100 m)
 * and range, for as long as the location scanner runs; tearDown forgets them.
 */
@Aspect
public class AOverpassQueryResultCache {

	private static final ConcurrentHashMap<String, List<PlaceEntity>> cache = new ConcurrentHashMap<String, List<PlaceEntity>>();

	@SuppressWarnings("unchecked")
	@Around("execution(* com.zalnero.android.serverapi.api.impl.placesAPI.OverpassApi.searchNearOsmFeatures(..))")
	public Object cachedSearch(ProceedingJoinPoint pjp) throws Throwable {
		Point centre = (Point) pjp.getArgs()[0];
		String key = Math.round(centre.getLatitude() * 1000) + "/" + Math.round(centre.getLongitude() * 1000) + "/"
				+ pjp.getArgs()[1];
		List<PlaceEntity> places = cache.get(key);
		if (places == null) {
			places = (List<PlaceEntity>) pjp.proceed();
			if (places != null) {
				cache.put(key, places);
			}
		}
		return places;
	}

	public static void tearDown() {
		cache.clear();
	}
}
