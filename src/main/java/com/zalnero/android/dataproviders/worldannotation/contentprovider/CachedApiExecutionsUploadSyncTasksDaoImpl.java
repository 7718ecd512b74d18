/*
 * ORMLite DAO for CachedApiExecutionsUploadSyncTasks rows, keyed by Long. The upsert stores a task
 * only when no stored row has the same executionshash. getOldestPendingUploads returns one page
 * ordered by ascending uploadDate. Both methods log and swallow exceptions instead of propagating
 * them.
 */
package com.zalnero.android.dataproviders.worldannotation.contentprovider;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.zalnero.android.dataproviders.worldannotation.entities.CachedApiExecutionsUploadSyncTasks;

import java.sql.SQLException;
import java.util.List;

public class CachedApiExecutionsUploadSyncTasksDaoImpl extends BaseDaoImpl<CachedApiExecutionsUploadSyncTasks, Long> {

	public CachedApiExecutionsUploadSyncTasksDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, CachedApiExecutionsUploadSyncTasks.class);
	}
	
	public CachedApiExecutionsUploadSyncTasksDaoImpl(
			ConnectionSource connectionSource,
			DatabaseTableConfig<CachedApiExecutionsUploadSyncTasks> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}
	
	
	public CachedApiExecutionsUploadSyncTasks upsertCachedApiExecutionsUploadSyncTasks(CachedApiExecutionsUploadSyncTasks upload)
	{
		try {
			
			// Deduplicates by executionshash. If a matching row exists nothing is written, so its
			// other fields are not updated. The argument is returned in every case, including when
			// the query or write failed.
			List<CachedApiExecutionsUploadSyncTasks> priorrequest = queryForEq("executionshash", upload.executionshash);
			if (priorrequest==null || priorrequest.size()==0)
				createOrUpdate(upload);

			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
							
		return upload;
	}
	
	/**
	 * Can be empty or null
	 * @param pagesize
	 * @return
	 */
	public List<CachedApiExecutionsUploadSyncTasks> getOldestPendingUploads(int pagesize)
	{
		List<CachedApiExecutionsUploadSyncTasks> list=null;
		try {
			QueryBuilder<CachedApiExecutionsUploadSyncTasks, Long> queryBuilder = queryBuilder();
			// true sorts uploadDate ascending, so the page begins with the earliest uploadDate.
			// Returns null if the query throws.
			queryBuilder.orderBy("uploadDate", true);
			// Caps the page at pagesize rows.
			queryBuilder.limit(pagesize);
			PreparedQuery<CachedApiExecutionsUploadSyncTasks> preparedQuery = queryBuilder.prepare();

			list = query(preparedQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return list;
		
	}		
	
	

}
