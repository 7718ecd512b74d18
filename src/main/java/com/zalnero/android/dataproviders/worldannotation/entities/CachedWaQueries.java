/*
 * Maps an ORMLite table in which each row records one cached query. A row holds the query's hash,
 * an etag string, when the query ran and until when the cached result stays valid. It also holds a
 * required link to the cached world annotation for that query. The column name constants let DAO
 * query code refer to the indexed columns by name.
 */
package com.zalnero.android.dataproviders.worldannotation.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.CachedWaQueriesDaoImpl;

import java.util.Date;

@DatabaseTable(daoClass = CachedWaQueriesDaoImpl.class, tableName = "CachedWaQueries")
public class CachedWaQueries {
	/**
	 * ORMLite fills this in on insert; it is private with no accessor.
	 */
	@DatabaseField( generatedId=true, index= true )
	private int id; 
	public static final String EXECUTIONDATE_FIELD="executiondate";
	public static final String QUERYHASH_FIELD="queryhash";
	public static final String CACHE_VADILITY_FIELD="valid_till";
	
	@DatabaseField
	public String etag;
	
	/**
	 * hashcode to address the query
	 */
	@DatabaseField(columnName= QUERYHASH_FIELD, index= true,  dataType=DataType.INTEGER  )	
	public int queryhash;
	
	@DatabaseField(columnName=EXECUTIONDATE_FIELD,dataType=DataType.DATE_LONG, index=true)
	public Date executiondate;
	
	/**
	 * Stored as epoch milliseconds, like executiondate, so date comparisons on it work
	 * numerically.
	 */
	@DatabaseField(columnName=CACHE_VADILITY_FIELD, index= true,  dataType=DataType.DATE_LONG
			)
	 public Date validtill;
	
	
	/**
	 *  each row of CachedWaQueries points to a cached world annotation
	 */
	
	@DatabaseField(canBeNull = false,foreign = true, foreignAutoRefresh = true, index=true, maxForeignAutoRefreshLevel = 3)
	public WorldAnnotationOrmWrapper worldAnnotationOrmWrapper;
	
}
