/*
 * A standalone main entry point lists the three ORMLite entity classes and hands them to the
 * library's config writer.
 */
package com.zalnero.android.dataproviders.worldannotation.entities;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * Writes the ORMLite config file for the cached entity classes.
 *
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {
	
	private static final Class<?>[] classes = new Class[] { 
			WorldAnnotationOrmWrapper.class, 
			CachedWaQueries.class,
			CachedApiExecutionsUploadSyncTasks.class };
	
	
	public static void main(String[] args) throws Exception {
		// Rerun after changing any entity's DatabaseField annotations so the generated file stays
		// in step.
		writeConfigFile("ormlite_config.txt", classes);
	}
	
}
