/*
 * SQLite open helper that owns the annotation cache database and hands out one lazily created DAO
 * per table. The framework calls onCreate on a fresh database and onUpgrade when the stored schema
 * version is below the one passed to the constructor. onUpgrade rebuilds the annotation and query
 * tables, discarding their rows, but leaves the upload sync task table untouched. clearTables
 * empties all three tables without dropping them, and getDataBaseSize reports the database file's
 * size on disk.
 */
package com.zalnero.android.dataproviders.worldannotation.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.dataproviders.worldannotation.entities.CachedApiExecutionsUploadSyncTasks;
import com.zalnero.android.dataproviders.worldannotation.entities.CachedWaQueries;
import com.zalnero.android.dataproviders.worldannotation.entities.WorldAnnotationOrmWrapper;

import java.io.File;
import java.sql.SQLException;

public class WorldAnnotationDatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Used both to open the database and, in getDataBaseSize, to locate its file, so both uses
     * always refer to the same file.
     */
    private static String DATABASE_NAME =  "WACHACHE";
    /**
     * These cached DAOs are built on first request and then reused for the life of the helper.
     */
    WorldAnnotationDaoImpl innerWorldAnnotationDaoImpl = null;
    CachedApiExecutionsUploadSyncTasksDaoImpl cachedApiExecutionsUploadSyncTasksDaoImpl = null;
    CachedWaQueriesDaoImpl innerCachedWaQueriesDaoImpl = null;
    public WorldAnnotationDatabaseHelper(Context context){
        // 31 is the schema version; raising it makes the framework call onUpgrade on existing
        // databases. The raw resource supplies the ORMLite table configuration.
        super(context, DATABASE_NAME, null, 31, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            /**
             * creates the data tables
             */

            TableUtils.createTableIfNotExists(connectionSource, WorldAnnotationOrmWrapper.class);
            // createTableIfNotExists does not fail when a table already exists. An SQLException
            // stops the remaining creations and is only printed.
            TableUtils.createTableIfNotExists(connectionSource, CachedWaQueries.class);
            TableUtils.createTableIfNotExists(connectionSource, CachedApiExecutionsUploadSyncTasks.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public long getDataBaseSize(){
        File f=MainApplication.getAppContext().getDatabasePath(DATABASE_NAME);
        // File.length returns 0 when the database file does not exist yet.
        long dbSize= f.length();
        return dbSize;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            /**
             * Recreates the annotation and query cache tables when onUpgrade is called by the framework
             */
            TableUtils.dropTable(connectionSource, WorldAnnotationOrmWrapper.class, true);
            // Passing true to dropTable ignores errors, so an absent table does not stop the
            // upgrade. Any SQLException from a later step skips the remaining steps and is only
            // printed.
            TableUtils.createTable(connectionSource, WorldAnnotationOrmWrapper.class);
            TableUtils.dropTable(connectionSource, CachedWaQueries.class, true);
            TableUtils.createTable(connectionSource, CachedWaQueries.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public WorldAnnotationDaoImpl getWorldAnnotationDao() throws SQLException {
        if (innerWorldAnnotationDaoImpl != null) {
            return innerWorldAnnotationDaoImpl;
        } else {
            // Built against the helper's connection source on the first call; every later call
            // returns this same instance.
            innerWorldAnnotationDaoImpl = new WorldAnnotationDaoImpl(getConnectionSource());
            RuntimeExceptionDao<WorldAnnotationOrmWrapper, String> runtimeDao = new RuntimeExceptionDao<WorldAnnotationOrmWrapper, String>(this.innerWorldAnnotationDaoImpl);

            return innerWorldAnnotationDaoImpl;
        }
    }
    public CachedApiExecutionsUploadSyncTasksDaoImpl getCachedApiExecutionsUploadSyncTasksDao() throws SQLException {
        if (cachedApiExecutionsUploadSyncTasksDaoImpl != null) {
            return cachedApiExecutionsUploadSyncTasksDaoImpl;
        } else {
            // Same lazy pattern as getWorldAnnotationDao: created once, then returned from the
            // field.
            cachedApiExecutionsUploadSyncTasksDaoImpl = new CachedApiExecutionsUploadSyncTasksDaoImpl(getConnectionSource());
            return cachedApiExecutionsUploadSyncTasksDaoImpl;
        }
    }
    public CachedWaQueriesDaoImpl getCachedWaQueryDao() throws SQLException {
        if (innerCachedWaQueriesDaoImpl != null) {
            return innerCachedWaQueriesDaoImpl;
        } else {
            // Created on the first call and kept in the field for reuse.
            innerCachedWaQueriesDaoImpl = new CachedWaQueriesDaoImpl(getConnectionSource());
            RuntimeExceptionDao< CachedWaQueries,String> runtimeDao = new RuntimeExceptionDao< CachedWaQueries,String>(this.innerCachedWaQueriesDaoImpl);
            return innerCachedWaQueriesDaoImpl;
        }
    }
    public void clearTables(){
        try {

        // Removes all rows but keeps the tables, unlike onUpgrade, which drops and recreates two
        // of them.
        TableUtils.clearTable(getConnectionSource(), WorldAnnotationOrmWrapper.class);
        TableUtils.clearTable(getConnectionSource(), CachedWaQueries.class);
        TableUtils.clearTable(getConnectionSource(), CachedApiExecutionsUploadSyncTasks.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



}
