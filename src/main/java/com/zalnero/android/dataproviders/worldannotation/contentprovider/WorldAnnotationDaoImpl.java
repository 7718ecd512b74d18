/*
 * ORMLite data access for cached world annotations, stored as WorldAnnotationOrmWrapper rows keyed
 * by guid string. Incoming annotations go through upsert or upsertWorldAnnotation, which keep
 * whichever copy is newer while preserving the stored pending, pinned and deleted flags. Local
 * edits go through savePendingUploadWorldAnnotation, marksaved and markdeleted, which write rows
 * back with createOrUpdate. The bounding-box, date and creator queries exclude soft-deleted rows,
 * and getOldestWAQueryResults returns the least recently touched non-pending rows. Most methods
 * print caught exceptions and return null instead of throwing.
 */
package com.zalnero.android.dataproviders.worldannotation.contentprovider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.zalnero.android.dataproviders.worldannotation.entities.WorldAnnotationOrmWrapper;
import com.zalnero.worldannotation.WorldAnnotation;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.geojson.geometry.Point;
import org.magicwerk.brownies.collections.GapList;

public class WorldAnnotationDaoImpl extends BaseDaoImpl<WorldAnnotationOrmWrapper, String>{



    public WorldAnnotationDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, WorldAnnotationOrmWrapper.class);
    }

    public WorldAnnotationDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<WorldAnnotationOrmWrapper> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }


    /**
     * Returns the row now stored for the annotation's guid, or null when that row is soft-deleted
     * or any exception occurs. Example: with stored revision 2 and incoming revision 3, the
     * incoming copy replaces the row but inherits its stored flags. With incoming revision 2, no
     * newer waDate or latestChangeDate and no newer lastClientUpdateDate, nothing is written and
     * the stored row is returned.
     */
    public WorldAnnotationOrmWrapper upsertWorldAnnotation(WorldAnnotation worldAnnotation){
        try {
            WorldAnnotationOrmWrapper wawrapper = new WorldAnnotationOrmWrapper(worldAnnotation);

            //check if exists
            WorldAnnotationOrmWrapper current = this.queryForId(wawrapper.guid);
            // queryForId returns null for an unknown guid, which selects the insert path.
            if (current == null) {
                // add new item to the database
                create(wawrapper);

            } else {
                // update the existing object in the database

                if (current != null && wawrapper != null && (
                        wawrapper.revision > current.revision ||
                                (wawrapper.waDate != null && current.waDate != null && wawrapper.waDate.getTime() > current.waDate.getTime()) ||
                                (wawrapper.waDate != null && current.waDate == null) ||
                                (
                                        wawrapper.latestChangeDate != null && current.latestChangeDate != null
                                                && wawrapper.latestChangeDate.getTime() > current.latestChangeDate.getTime()
                                )
                                ||
                                (wawrapper.latestChangeDate != null && current.latestChangeDate == null)
                )
                        ||
                        (current.lastClientUpdateDate != null && wawrapper.lastClientUpdateDate != null &&
                                        current.lastClientUpdateDate.getTime() <
                                                wawrapper.lastClientUpdateDate.getTime()
                        ) //pending changes, the newer the operation the more actual it is
                        ||
                        (current.lastClientUpdateDate == null &&
                                wawrapper.lastClientUpdateDate != null) //pending changes, the newer the operation the more actual it is
                        ) {

                    // The stored flags are copied so a newer incoming copy cannot undo a pending
                    // local edit, a pin or a soft delete; without these lines, update would
                    // overwrite all three columns with the incoming values.
                    wawrapper.isPending = current.isPending;//overwrite if we have previous and local updates
                    wawrapper.ispinned = current.ispinned;//overwrite if we have previous and local updates
                    wawrapper.isdeleted = current.isdeleted;//overwrite if we have previous and local updates
                    this.update(wawrapper);

                }
                else{
                    //no update
                    wawrapper = current;//return existing version
                }
            }
            // A soft-deleted row, whether just written or kept, is reported as null so callers
            // treat it as absent.
            if (wawrapper != null && wawrapper.isdeleted==false){
                return wawrapper;
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    public List<WorldAnnotationOrmWrapper> upsert(List<WorldAnnotation> worldAnnotations){

        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (worldAnnotations != null && worldAnnotations.size() > 0) {
            List<WorldAnnotationOrmWrapper> upsertedWawrappers = new GapList<WorldAnnotationOrmWrapper>();

            for (WorldAnnotation worldAnnotation : worldAnnotations) {

                // Each item is upserted on its own, so a failure on one only drops that item from
                // the returned list.
                WorldAnnotationOrmWrapper upsertedWawrapper = this.upsertWorldAnnotation(worldAnnotation);
                if (upsertedWawrapper != null && upsertedWawrapper.isdeleted==false) {
                    upsertedWawrappers.add(upsertedWawrapper);
                }

            }
            return upsertedWawrappers;
        }
        return null;//noting to store
    }


    public List<WorldAnnotationOrmWrapper> getWorldAnnotationsByGeopoint(Point sourcegeopoint,float radiuskm,Date start,Date end,int limit,boolean chronoligcalorderorbyascending, boolean pendingonly) {
        // In the between clauses below, boundingbox[0] gives the lower and boundingbox[1] the
        // upper limit, with coordinates[0] used as longitude and coordinates[1] as latitude.
        Point[] boundingbox = Point.boundingCoordinates(sourcegeopoint, radiuskm);

        QueryBuilder<WorldAnnotationOrmWrapper, String> queryBuilder = this.queryBuilder();


        try {
            // Each between, gt, lt and ne call builds a clause, and the enclosing where.and(...)
            // joins them with AND. Both date bounds are exclusive. In the pending branch the last
            // argument is itself "not deleted AND pending".
            Where<WorldAnnotationOrmWrapper,String> where = queryBuilder.where();
            //comparison
            if (pendingonly) {
                where.and(
                                where.between("lon", boundingbox[0].coordinates[0], boundingbox[1].coordinates[0]),
                                where.between("lat", boundingbox[0].coordinates[1], boundingbox[1].coordinates[1]),
                                where.gt("date", start),
                                where.lt("date", end),
                                where.ne("isdeleted", true).and().eq("isPending", true)
                );
            }
            else{
                where.and(
                        where.between("lon", boundingbox[0].coordinates[0], boundingbox[1].coordinates[0]),
                        where.between("lat", boundingbox[0].coordinates[1], boundingbox[1].coordinates[1]),
                        where.ne("isdeleted", true),
                        where.gt("date",start),
                        where.lt("date",end));
            }

            //order
            queryBuilder.orderBy("date", chronoligcalorderorbyascending);

            //limit
            queryBuilder.limit(limit);

            PreparedQuery<WorldAnnotationOrmWrapper> resultset = queryBuilder.prepare();

            // An SQLException while building or running the query yields null, not an empty list.
            return this.query(resultset);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    public void marksaved(boolean saved,String guid) {
        QueryBuilder<WorldAnnotationOrmWrapper, String> queryBuilder = this.queryBuilder();
        try {
            // For an unknown guid, queryForId returns null, so the assignment below throws, the
            // catch absorbs it, and nothing is written.
            WorldAnnotationOrmWrapper worldAnnotationOrmWrapper = this.queryForId(guid);
            worldAnnotationOrmWrapper.ispinned=saved;
            createOrUpdate(worldAnnotationOrmWrapper);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public List<WorldAnnotationOrmWrapper> getWorldAnnotationsByDate(Date start, Date end, int limit,boolean chronoligcalorderorbyascending, boolean pendingitemsonly) {
        QueryBuilder<WorldAnnotationOrmWrapper, String> queryBuilder = this.queryBuilder();

        try {

            if (pendingitemsonly){
                // Both date bounds are exclusive; pending mode adds an ispending = true test on
                // top of the not-deleted filter.
                queryBuilder.where().gt("date", start).and().lt("date", end).and().eq("ispending",true).and().ne("isdeleted",true);
            }
            else{
            queryBuilder.where().gt("date", start).and().lt("date", end).and().ne("isdeleted",true);
            }

            //order
            queryBuilder.orderBy("date", chronoligcalorderorbyascending);

            //limit
            queryBuilder.limit(limit);

            PreparedQuery<WorldAnnotationOrmWrapper> resultset = queryBuilder.prepare();
            List<WorldAnnotationOrmWrapper> list = this.query(resultset);
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<WorldAnnotationOrmWrapper> getWorldAnnotationsByDateForUser(String fqnickname,Date start, Date end, int limit,boolean chronoligcalorderorbyascending,boolean includesaved, boolean pendingonly) {
        QueryBuilder<WorldAnnotationOrmWrapper, String> queryBuilder = this.queryBuilder();

        try {
            // With includesaved, the creator test becomes "creator OR pinned", so pinned
            // annotations by other creators are returned too. Both forms keep the exclusive date
            // range and leave out deleted rows.
            Where<WorldAnnotationOrmWrapper,String> where = queryBuilder.where();
            //comparison
            if (includesaved) {

                where.and(
                        where.gt("date", start).and().lt("date", end),
                        where.or(
                                where.eq("creator", fqnickname),
                                where.eq("ispinned", true)
                        ),
                        where.ne("isdeleted", true)
                );
            }
            else{
                where.and(where.gt("date",start).and().lt("date",end),where.eq("creator", fqnickname),where.ne("isdeleted", true));
            }
            // Appended after the grouped clause with a further AND, so pending mode narrows either
            // form.
            if (pendingonly){
                where.and().eq("isPending",true);
            }
            //order
            queryBuilder.orderBy("date", chronoligcalorderorbyascending);

            //limit
            queryBuilder.limit(limit);

            PreparedQuery<WorldAnnotationOrmWrapper> resultset = queryBuilder.prepare();
            List<WorldAnnotationOrmWrapper> list = this.query(resultset);
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }



    public List<WorldAnnotationOrmWrapper> getOldestWAQueryResults(int limit) {
        List<WorldAnnotationOrmWrapper> list = null;
        try {
            QueryBuilder<WorldAnnotationOrmWrapper, String> qb = this.queryBuilder();
            // Pending rows are left out, so rows with unsent local changes never appear here.
            // Ascending order on lastClientUpdate puts the oldest first: limit 10 gives the ten
            // least recently updated non-pending rows.
            qb.where().ne("isPending",true);
            qb.orderBy("lastClientUpdate", true);
            qb.limit(limit);
            PreparedQuery<WorldAnnotationOrmWrapper> preparedQuery = qb.prepare();
            list = this.query(preparedQuery);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    public void markdeleted(String worldAnnotationGuid) {
        try {
            WorldAnnotationOrmWrapper waorm = this.queryForId(worldAnnotationGuid);
            // Soft delete: the row stays in the table as a pending, time-stamped change, while the
            // isdeleted filter hides it from the query methods and upsertWorldAnnotation carries
            // the flag over to newer copies.
            waorm.isdeleted=true;
            waorm.lastClientUpdateDate = new Date();
            waorm.isPending =true;
            this.createOrUpdate(waorm);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void savePendingUploadWorldAnnotation(WorldAnnotation worldAnnotation) {
        try {
            WorldAnnotationOrmWrapper pendingNewWA = new WorldAnnotationOrmWrapper(worldAnnotation);
            // The annotation is stored as the user's own, pending and time-stamped; createOrUpdate
            // replaces any existing row with the same guid.
            pendingNewWA.ispinned=worldAnnotation.isSavedByYou();
            pendingNewWA.isOwnWorldannotation= true;
            pendingNewWA.lastClientUpdateDate = new Date();
            pendingNewWA.isPending=true;
            this.createOrUpdate(pendingNewWA);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }
}
