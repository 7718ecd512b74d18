/*
 * Holds a cache-directory location for log files and can create it on demand; upload and save
 * methods have no body.
 */
package com.zalnero.android.debugservice;

import com.zalnero.android.MainApplication;

import java.io.File;

public class LogfileUploadService {

	private static final String crashLogDir = null;
	
	protected static File storageDir = new File(MainApplication.getAppContext().getCacheDir().getPath() + File.separator + crashLogDir);

	/**
	 * Creates the directory and any missing parent directories, doing nothing if it already
	 * exists.
	 */
	public static void makeFolder(){
		if (!storageDir.exists()){
			storageDir.mkdirs();
		}
	}

	public static void uploadLogFiles(){}
	
	public static void saveForUpload(Exception save){}

}
