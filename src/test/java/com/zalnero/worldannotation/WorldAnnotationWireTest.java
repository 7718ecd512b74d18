package com.zalnero.worldannotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnero.api.utils.CacheControlHeaderSerializerUtils;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.EPlaceOrHappeningSelectionType;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.geojson.geometry.Point;
import org.junit.Test;

public class WorldAnnotationWireTest {

	@Test
	public void worldAnnotationTravelsAsJsonWithPlaceAndTags() throws Exception {
		WorldAnnotation wa = new WorldAnnotation();
		wa.guid = "wa-1";
		wa.annotationBody = "Coffee at the #Market with #friends";
		wa.tags = Tag.convertHashTagStringListToWorldAnnotationHashTagList(
				Tag.dedupTagStringList(Tag.extractHashTagsFromString(wa.annotationBody + " #market")));
		wa.position = new ExtendedLocation(new Point(8.4, 49.0, 12));
		PlaceEntity market = new PlaceEntity();
		market.guid = "place-7";
		market.name = "Market";
		wa.placeOrHappening = market.getCorrespondingStub();
		wa.placeSelectionType = EPlaceOrHappeningSelectionType.USER_SELECTED_BY_POSTING;
		wa.annotatingUserNickName = new UserNickname();
		wa.annotatingUserNickName.uniqueNickName = "anna";
		wa.pictureGuids = Arrays.asList("p1");

		ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);
		String json = mapper.writeValueAsString(wa);
		WorldAnnotation back = mapper.readValue(json, WorldAnnotation.class);

		assertEquals(Arrays.asList("Market", "friends"), Tag.convertWorldAnnotationHashTagsToStringList(back));
		assertEquals("#Market #friends", Tag.convertWorldAnnotationHashTagsToHtmlString(back));
		assertEquals("place-7", back.placeOrHappening.guid);
		assertEquals("Market", back.placeOrHappening.usedName);
		assertEquals(49.0, back.position.getBestPoint().getLatitude(), 0);
		assertEquals(12, back.position.getAccuracy(), 0);
		assertEquals("anna", back.annotatingUserNickName.uniqueNickName);
		WorldAnnotationQueryResponse sent = new WorldAnnotationQueryResponse();
		sent.worldAnnotations = Arrays.asList(wa);
		WorldAnnotationQueryResponse received = new WorldAnnotationQueryResponse();
		received.worldAnnotations = Arrays.asList(back);
		assertEquals(sent.computeEtag(), received.computeEtag());
		assertTrue(sent.computeEtag().matches("W/\"0[0-9a-f]{32}\""));
		assertEquals(Arrays.asList("https://api.annotations.example/apiv1/image/p1"), back.getPictureUrls());
	}

	@Test
	public void cacheControlNamesTheGuidsToEvict() {
		List<String> guids = Arrays.asList("a-1", "b-2");
		String header = CacheControlHeaderSerializerUtils.createCacheControlHeader(guids);
		assertEquals(guids, CacheControlHeaderSerializerUtils.getInvalidGuids(header));
		assertEquals(Arrays.asList("x"), CacheControlHeaderSerializerUtils.getInvalidGuids("max-age=0, invalidguids=\"x\""));
		assertTrue(CacheControlHeaderSerializerUtils.getInvalidGuids("no-cache").isEmpty());
		assertEquals(Collections.emptyList(), CacheControlHeaderSerializerUtils.getInvalidGuids(null));
	}
}
