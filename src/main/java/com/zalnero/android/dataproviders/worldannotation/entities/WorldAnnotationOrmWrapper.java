package com.zalnero.android.dataproviders.worldannotation.entities;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalnero.android.MainApplication;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationDaoImpl;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.generaldatatypes.CacheInfo;
import com.zalnero.worldannotation.WorldAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
* 
* WorldAnnotationOrmWrapper objects contain the cached worldannotation(s) itself and meta data. 
* Every world annotation to be cached must be wrapped by a wawrapper object first. After this, it is object relational mappable to the database to supply us with quering and cache persitence.
*
*/
@DatabaseTable(daoClass = WorldAnnotationDaoImpl.class, tableName = "WorldAnnotationOrmWrapper")
public class WorldAnnotationOrmWrapper {
	public static final String CHANGE_DATE="lastChangeDate";

	@DatabaseField
	
	public boolean isPending;
	
	@DatabaseField(index= true)
	
	public boolean ispinned;
	
	@DatabaseField(index= true)
	public boolean isdeleted;
	
	@DatabaseField
	public boolean isCommentedByme;
	
	@DatabaseField
	public boolean isOwnWorldannotation;
	
	public static final String LAST_CLIENT_UPDATE_DATE="lastClientUpdate";
	@DatabaseField( columnName=LAST_CLIENT_UPDATE_DATE, index= true, dataType=DataType.DATE_LONG)
	
	public Date lastClientUpdateDate;
	
	public static final String DATE_FIELD_NAME="date";
	@DatabaseField( columnName=DATE_FIELD_NAME, index= true, dataType=DataType.DATE_LONG)
	public Date waDate;
	
	
	@DatabaseField( columnName=CHANGE_DATE, dataType=DataType.DATE_LONG)
	public Date latestChangeDate;
	
	/**
	 * lat 
	 */
	public static final String LAT_FIELD_NAME="lat";
	@DatabaseField( columnName=LAT_FIELD_NAME, index= true)
	public double lat;
	/**
	 * lon 
	 */
	public static final String LON_FIELD_NAME="lon";
	@DatabaseField( columnName=LON_FIELD_NAME, index= true)
	public double lon;
	
	/**
	 * username
	 */
	public static final String CREATOR_NAME="creator";
	@DatabaseField( columnName=CREATOR_NAME, index= true, dataType=DataType.STRING)
	public String creator;
	
	
	@DatabaseField
	public int revision;
	
	@DatabaseField
	public long score;
	
	/**
	 * globally unique id 
	 */
	@DatabaseField( id=true, index= true)
	public String guid;
	  
	
    /**
     * the worldannotation in full as JSON.
     */
@DatabaseField
public String completeJsonWorldannotation;

public boolean isEOF(){
	// Only the guid marks the eof element; any row with guid "eof" counts as the marker.
	return guid != null && guid.equals("eof");
}

/**
 * Creates an eof marker element.
 */
public static WorldAnnotationOrmWrapper getEOFWorldAnnotationOrmWrapper(){
	// Fields not set here keep their defaults; completeJsonWorldannotation stays null.
	WorldAnnotationOrmWrapper eof = new WorldAnnotationOrmWrapper();
	/*
	 *  eof marker
	 */
	eof.guid="eof";
	eof.creator="SY";
	eof.isPending=false;
	eof.ispinned=false;
	// Each date takes its own current time, so the three may differ by a few milliseconds; all lie
	// the same offset ahead.
	eof.lastClientUpdateDate=new Date(System.currentTimeMillis() + 2139193344L);
	// 100000 is outside every valid latitude and longitude, so no real position matches the
	// marker.
	eof.lon=100000;
	eof.lat=100000;
	eof.revision=0;
	eof.score=0;
	eof.waDate=new Date(System.currentTimeMillis() + 2139193344L);
	eof.latestChangeDate=new Date(System.currentTimeMillis() + 2139193344L);
	return eof;
}
	
	public WorldAnnotationOrmWrapper() {
	}
	
	/**
	 * Needs non-null annotatingUserNickName and position; isdeleted, isCommentedByme and
	 * isOwnWorldannotation stay false.
	 */
	public WorldAnnotationOrmWrapper(WorldAnnotation wa) throws JsonProcessingException {
		completeJsonWorldannotation = MainApplication.objMapper.writeValueAsString(wa);
		creator = wa.annotatingUserNickName.uniqueNickName;
		guid = wa.guid;
		isPending = wa.isNewPosted;
		ispinned = wa.isSavedByYou();
		// Set at wrap time, not taken from the annotation.
		lastClientUpdateDate = new Date(new Date().getTime());
		lat = wa.position.getBestPoint().getLatitude();
		lon = wa.position.getBestPoint().getLongitude();
		revision = wa.revision;
		score = wa.score;
		waDate = wa.date;
		latestChangeDate=wa.latestChangeDate;
	}
	
	/**
	 * 
	 * @return the deserialized worldannotation, or null for the eof marker
	 * @throws JsonParseException 
	 * @throws JsonMappingException 
	 * @throws IOException 
	 */
	public WorldAnnotation extractWorldAnnotation() throws JsonParseException, JsonMappingException, IOException{
		WorldAnnotation wa = null;
		// Same test as isEOF; the marker returns null without parsing.
		if ( !(guid != null && guid.equals("eof")) ){
			wa = MainApplication.objMapper.readValue(completeJsonWorldannotation, WorldAnnotation.class);
			// If reading the user data throws, the annotation is still returned without
			// savedByUser.
			if (ispinned) try {
				wa.savedByUser= AndroidZalneroAPIHelper.getUserData().userNickName.uniqueNickName;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wa;
	}
	
	/**
	 * Transforms a list of ORM wrapper objects into world annotations.
	 * @param flagdirty flag the world annotations as dirty, set here if true.<br>
	 * @param ormwas a list of ORM wrapper objects
	 * @return a list of world annotations or null, if ormwas is null
	 */
	public static List<WorldAnnotation> transformFromOrmWa(List<WorldAnnotationOrmWrapper> ormwas, boolean flagdirty)
	{
		// Empty input gives a new empty list.
		List<WorldAnnotation> res = null;
		
		if (ormwas == null ) res = null;
		else if (ormwas.size() == 0) res = new ArrayList<WorldAnnotation>(0);
		else
		{
			res = new ArrayList<WorldAnnotation>(ormwas.size()); 
			// Any element that fails to parse is printed and skipped, so the result can be shorter
			// than the input; rows both pending and locally deleted, or with isDeleted "true", are
			// also dropped.
			for (WorldAnnotationOrmWrapper ormwa : ormwas) {
				try {
					WorldAnnotation wa = ormwa.extractWorldAnnotation();
					// With flagdirty false the eof marker is kept as a null entry; with flagdirty
					// true it lands in the catch below and is left out.
					if (flagdirty) wa.cacheInfo = CacheInfo.DIRTY;
					/*
					 * insert only not deleted world annotations
					 */
					if (!(ormwa.isPending && ormwa.isdeleted) &&
							
						!(wa != null && wa.isDeleted != null && wa.isDeleted.equals("true"))
							
						) res.add(wa);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					}
			}
		}
		return res;
	}
	
	/**
	 * Transforms a list of world annotations into ORM wrapper objects.
	 * @param was
	 * @return a list of ORM wrapper objects or null, if was is null
	 */
	public static List<WorldAnnotationOrmWrapper> transformToOrmWa(List<WorldAnnotation> was)
	{
		List<WorldAnnotationOrmWrapper> res = null;
		// Empty input gives a new empty list.
		if (was == null ) res = null;
		else if (was.size() == 0) res = new ArrayList<WorldAnnotationOrmWrapper>(0);
		else
		{
			res = new ArrayList<WorldAnnotationOrmWrapper>(was.size());
			for (WorldAnnotation wa : was) {
				try {
					// Only JSON failures are caught and skipped; runtime exceptions from the
					// constructor propagate to the caller.
					res.add(new WorldAnnotationOrmWrapper(wa));
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

}
