/*
 * ORMLite DAO caching world annotation query results, one row per result annotation, keyed by the
 * query's hashValue. upsertQueryResult replaces every row for a hash and can append an EOF marker
 * row. getWorldAnnotationsforquery reads the rows back into a CachedWaResult, leaving out the
 * marker and deleted entries and flagging rows it cannot read. Further methods test whether an
 * annotation is referenced by any cached result, delete by hash, and page the oldest results.
 */
package com.zalnero.android.dataproviders.worldannotation.contentprovider;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.zalnero.android.dataproviders.worldannotation.entities.CachedWaQueries;
import com.zalnero.android.dataproviders.worldannotation.entities.WorldAnnotationOrmWrapper;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CachedWaQueriesDaoImpl extends BaseDaoImpl<CachedWaQueries, String> {


	public CachedWaQueriesDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, CachedWaQueries.class);
	}

	public CachedWaQueriesDaoImpl(
			ConnectionSource connectionSource,
			DatabaseTableConfig<CachedWaQueries> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}
	
	
	/**
	 * eof is set when the marker row is read, and cacheResAvailable is false when no rows exist or
	 * the lookup failed. somewasMissing is set when a row could not be read. cachingDate comes
	 * from the first kept row that has one.
	 */
	public static class CachedWaResult {
		List<WorldAnnotation> was;
		boolean eof=false;
		boolean cacheResAvailable=true;
		boolean somewasMissing=false;
		Date cachingDate;
	}	
	
	
	public CachedWaResult getWorldAnnotationsforquery(WorldAnnotationQuery query, int expectedsize)
	{
		CachedWaResult res = new CachedWaResult();
		
		queryBuilder();
		List<CachedWaQueries> cachedwas;
		try {
			// On a cache miss the method returns with was still null and cacheResAvailable false.
			cachedwas = queryForEq("queryhash", query.hashValue());
			if (cachedwas==null || cachedwas.size()==0) {
				res.cacheResAvailable=false;
				return res;
			}
			
			res.was = new ArrayList<WorldAnnotation>(cachedwas.size());
			
  		  for (CachedWaQueries queries : cachedwas) {
  			  expectedsize--;
  			  WorldAnnotation wa;
				try {
					// Any exception while extracting or checking a row marks somewasMissing and
					// skips only that row.
					wa = queries.worldAnnotationOrmWrapper.extractWorldAnnotation();
				
		  			  
	  			  // The marker row sets eof but is not added to the list.
	  			  if (queries.worldAnnotationOrmWrapper.isEOF()) {
	  				  res.eof=true;
	  				  continue;
	  			  }
	  			  
	  			 // Entries pending deletion are skipped, as are annotations whose isDeleted is the
	  			 // string "true".
	  			 if (queries.worldAnnotationOrmWrapper!=null && queries.worldAnnotationOrmWrapper.isPending && queries.worldAnnotationOrmWrapper.isdeleted) {
	  				  continue;
	  			 }
	  			 
	  			 if (wa!=null && wa.isDeleted!=null && wa.isDeleted.equals("true"))
	  				  continue;
	  			  
		  		res.was.add(wa);
		  		
		  		if (res.cachingDate==null) {
		  			if (queries.executiondate!=null)
		  				res.cachingDate=queries.executiondate;
		  		}
				} catch (JsonParseException e) {
					e.printStackTrace();
					res.somewasMissing=true;
				} catch (JsonMappingException e) {
					e.printStackTrace();
					res.somewasMissing=true;
				} catch (IOException e) {
					e.printStackTrace();
					res.somewasMissing=true;
				}
				catch (Exception e) {
					e.printStackTrace();
					res.somewasMissing=true;
				}
		  		
  		  }
  		  
			
		} catch (SQLException e) {
			e.printStackTrace();
			res.cacheResAvailable=false;
		}

		
		return res;
	}
	
	
	
	public void upsertQueryResult(WorldAnnotationQuery query, List<WorldAnnotationOrmWrapper> was, boolean eof)
	{
		// Null or empty input returns early, so the cached rows for this query stay untouched.
		if (was ==null || was.size() <=0)
			return;
		
		
		CachedWaQueries waq = new CachedWaQueries();
		waq.queryhash = query.hashValue();
		// The same object is reused for every insert, so all rows of one result share the hash and
		// this date.
		waq.executiondate = new Date();
		
		DeleteBuilder<CachedWaQueries, String> deleteBuilder = deleteBuilder();
		try {
			// Deleting first makes the new rows replace the old result. If the delete fails it is
			// logged and the inserts still go ahead.
			deleteBuilder.where().eq("queryhash", waq.queryhash);
			deleteBuilder.delete();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		for (WorldAnnotationOrmWrapper wa : was) {
			try {
				waq.worldAnnotationOrmWrapper = wa;
				// A failed insert is logged and the remaining rows are still written.
				create(waq);
			} catch (SQLException e) {
				e.printStackTrace();
			}	
		}
		
		
		if (eof)
		{
			try {
				// The marker wrapper is stored through the world annotation DAO with
				// createIfNotExists and linked as one extra row. For example, 3 annotations with
				// eof set produce 4 rows.
				final WorldAnnotationOrmWrapper wrapper = WorldAnnotationOrmWrapper.getEOFWorldAnnotationOrmWrapper();
				WorldAnnotationOrmWrapper war = WorldAnnotationContentProviderService.getWorldAnnotationDatabaseHelper().getWorldAnnotationDao().createIfNotExists(wrapper);
				waq.worldAnnotationOrmWrapper = war;
				create(waq);
			} catch (SQLException e) {
				e.printStackTrace();			
			}
		}
		
	}
	
	public boolean worldAnnotationExistsInResult(WorldAnnotationOrmWrapper war)
	{
		// Starts as true, so a failed query reports that the annotation exists.
		boolean result = true;
		try {
			QueryBuilder<CachedWaQueries, String> queryBuilder = queryBuilder();
			// Only existence matters, so a single row is fetched.
			queryBuilder.where().eq("worldannotationormwrapper_id", war);
			queryBuilder.limit(1);
			PreparedQuery<CachedWaQueries> preparedQuery = queryBuilder.prepare();
			
			List<CachedWaQueries> w = query(preparedQuery);
			
			if (w == null || w.size()==0)
				result = false;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		return result;		
	}	
	
	/**
	 * Removes every cached row for the hash. Failures are logged, not thrown.
	 */
	public void deleteQueryResults(int queryhash)
	{
		DeleteBuilder<CachedWaQueries, String> deleteBuilder = deleteBuilder();
		try {
			deleteBuilder.where().eq("queryhash", queryhash);
			deleteBuilder.delete();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}		
	}
	
	/**
	 * Can be empty or null
	 * @param pagesize
	 * @return
	 */
	public List<CachedWaQueries> getOldestQueryResults(int pagesize)
	{
		List<CachedWaQueries> list=null;
		try {
			QueryBuilder<CachedWaQueries, String> queryBuilder = queryBuilder();
			// Ascending executiondate puts the oldest cached rows first. At most pagesize rows are
			// returned, and the result is null if the query throws.
			queryBuilder.orderBy("executiondate", true);
			queryBuilder.limit(pagesize);
			PreparedQuery<CachedWaQueries> preparedQuery = queryBuilder.prepare();

			list = query(preparedQuery);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}	
		return list;
		
	}		

}
