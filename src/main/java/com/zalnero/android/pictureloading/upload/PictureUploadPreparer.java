/*
 * Turns a picked or captured picture into a small JPEG and hands it to PostingService for upload.
 * downsizeandCompressImage reads the bounds, orientation and EXIF location of the source, then
 * either copies a small JPEG as it is or re-decodes, rotates, scales and re-encodes it, and
 * finally writes the location back as EXIF tags. compressPictureForUploadOnCurrentThread wraps
 * that step: it names the output after a fresh GUID and posts a sticky
 * PictureInsertedAndCompressed event. For profile pictures it also moves the file into the profile
 * cache, refreshes the cached user picture and starts the service, while startUpload does the same
 * service hand-off for a list of timeline pictures. All cache folders are static Files built once,
 * when the class loads.
 */
package com.zalnero.android.pictureloading.upload;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zalnero.android.MainApplication;
import com.zalnero.android.dataproviders.PostingService;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.pictureloading.PictureUploadFileFromShareExtractor;
import com.zalnero.android.pictureloading.events.PictureInsertedAndCompressed;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent.EUploadResultState;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor.EPictureRequestor;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.impl.WorldAnnotationAPITemplate;
import com.zalnero.generaldatatypes.RGUID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.geojson.geometry.Point;

public class PictureUploadPreparer {

	/**
	 * Sizes are in pixels and IMAGE_MAX_KB is in kilobytes. Both sides of a source must be at
	 * least IMAGE_MIN_SIZE. Below IMAGE_MAX_SIZE on both sides, a source may be copied byte for
	 * byte, as long as it stays under IMAGE_MAX_KB.
	 */
	public static int IMAGE_MAX_SIZE = 801;
	public static int IMAGE_MIN_SIZE = 100;  
	public static int IMAGE_MAX_KB = 200;
	
	/**
	 * Prefix for compressed files, so each output is named prefix + GUID + ".jpg".
	 */
	protected static String fileName = "Zalnero_Picture_";
	protected static String albumName = "Zalnero_Pictures";
	
	public static String zalnero_snapshot = "Zalnero_Snapshot";
	 
	private static String compressedCacheWaPictures = "compressedWaPictures";
	private static String uploadCacheWaPictures = "uploadCacheWaPictures"; 
	private static String uploadCacheProfilePictures = "uploadCacheProfilePictures";
	
	/**
	 * These paths are built when the class loads, so MainApplication must already have its context
	 * by then. makeCacheFolders creates the folders on disk.
	 */
	protected static File uploadCacheWaPicturesDir = new File(MainApplication.getAppContext().getCacheDir().getPath()
			+ File.separator + uploadCacheWaPictures);
	
	protected static File uploadCacheProfilePicturesDir = new File(MainApplication.getAppContext().getCacheDir().getPath()
			+ File.separator + uploadCacheProfilePictures);

	/**
	 * Public Pictures folder on external storage. Camera captures get their gallery copy here.
	 */
	public static File storageDir = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),PictureUploadPreparer.albumName);
	 
	/**
	 * UTC formatter in EXIF's "yyyy:MM:dd HH:mm:ss" layout. It is shared by getGPSDate, getGPSTime
	 * and the GPS branch of getPhotoGeolocation.
	 */
	private static SimpleDateFormat sFormatter = getGPSTimeStampFormat();
	
	protected static File compressedCacheWaPicturesDir = new File(MainApplication.getAppContext().getCacheDir().getPath()
			+ File.separator + compressedCacheWaPictures);

	
	/**
	 * Deletes every file in the compressed cache whose path matches none of the given events'
	 * localdownsizedImageId paths. A null array keeps nothing, and null entries are skipped.
	 */
	public static void cleanCompressedCacheButKeep(PictureInsertedAndCompressed[] picturesToKeepInCache)
	{
		 
		try
		{
			
			// listFiles returns null when the folder does not exist. The loop then throws, and the
			// empty catch below swallows it, so nothing is deleted.
			File[] allFiles  = compressedCacheWaPicturesDir.listFiles();
			
			for(File file : allFiles)
			{
				boolean keepCurrentPicture = false;
				
				if(picturesToKeepInCache != null)
				for(PictureInsertedAndCompressed pictureToKeep : picturesToKeepInCache)
				{
					// Files match by their full path string, not by file identity. A kept file
					// must therefore have the exact path that Uri.fromFile produced for it.
					if(pictureToKeep != null &&  file.getPath().equals(pictureToKeep.localdownsizedImageId.getPath()))
					{
						keepCurrentPicture = true;
					}
				}
				
				if( keepCurrentPicture == false)
				{
					file.delete();
				}
				
			}
		}
		catch (Exception e)
		{
			// cache cleanup is best effort
		} 
			
		
	}
	
	//Makes sure all folders on the device are ready
	public static boolean makeCacheFolders()
	{
		if(!uploadCacheProfilePicturesDir.exists())
		{
			uploadCacheProfilePicturesDir.mkdirs(); 
		}
		
		if(!compressedCacheWaPicturesDir.exists())
		{
			compressedCacheWaPicturesDir.mkdirs();
		}
		
		if(! uploadCacheWaPicturesDir.exists())
		{
			uploadCacheWaPicturesDir.mkdirs(); 
		}
		
		if (!storageDir.exists()) {
	        storageDir.mkdirs();
	    }
		
		// Returns true whatever the mkdirs calls report, so callers learn nothing about failures
		// from the result.
		return true;
	}
	  
	
	
	/**
	 * Runs synchronously on the caller's thread with the mass-upload requestor, and never treats
	 * the source as a camera capture.
	 */
	public static void compressPictureForBulkUpload(Uri localPictureId)
	{
		compressPictureForUploadOnCurrentThread(localPictureId, EPictureRequestor.MassUploadRequestor,false);
	}
	
	public static void compressPictureForUpload(final Uri localPictureId,final EPictureRequestor uploadRequestor,  final boolean cameraorigin)
	{
		// Hands the work to the shared executor, so this returns at once. Results arrive only
		// through the event bus.
		MainApplication.getExecutor().execute(new Runnable() {
			 @Override
			public void run() {
				 compressPictureForUploadOnCurrentThread(localPictureId, uploadRequestor,cameraorigin);
			 }
		});
		
		
	}
	
	/**
	 * Order matters here: compress first, then post the sticky event, and only for profile
	 * pictures cache and start the upload. Other requestors stop after the event and are sent
	 * later through startUpload.
	 */
	private static void compressPictureForUploadOnCurrentThread(Uri localPictureId,final EPictureRequestor uploadRequestor,  final boolean cameraorigin)
	{
		makeCacheFolders();
		
		File uploadcacheFile = null;
		
		// The GUID names the files, ties both events together and is sent to the service as
		// "GUID".
		String imageguid = RGUID.generateNew().toString();
		
		PictureUploadResultEvent pictureUploadResultEvent = new PictureUploadResultEvent();
		pictureUploadResultEvent.imageGuid = imageguid;
		pictureUploadResultEvent.uploadRequestor = uploadRequestor;
		
		
		try {
				
				
				// For example, GUID abc gives compressedWaPictures/Zalnero_Picture_abc.jpg under
				// the app cache dir.
				String fullfile = fileName + imageguid + ".jpg";
			   
				File pictureFile = new File(compressedCacheWaPicturesDir,fullfile);
				 
				//Downsize and compress picture on the current thread
				Point exiflocation = downsizeandCompressImage(localPictureId, pictureFile); 
				
			    // The result event is only posted on IOException, but it carries the same URI as
			    // the started event.
			    pictureUploadResultEvent.localdownsizedImageId = Uri.fromFile(pictureFile);
			    
			    PictureInsertedAndCompressed pictureUploadStartedEvent = new PictureInsertedAndCompressed();
				pictureUploadStartedEvent.imageGuid = imageguid;
				pictureUploadStartedEvent.localdownsizedImageId = Uri.fromFile(pictureFile);
				pictureUploadStartedEvent.uploadRequestor = uploadRequestor;
				pictureUploadStartedEvent.exifImagePoint = exiflocation;
			    
			    //In camera case the original capture is replaced by a gallery copy
			    if(cameraorigin)
			    {
			    	 
			    	// For camera captures, localPictureId is taken to be a file URI whose path is
			    	// the raw capture. That capture is deleted and a copy of the compressed file
			    	// is placed in storageDir instead.
			    	File lastCameraRequest = new File(localPictureId.getPath());
			    	lastCameraRequest.delete();
			    	
			    	File pictureFilegallery = new File(storageDir,fullfile);
			    	
			    	PictureDownloader.copyFileUsingStream(pictureFile,pictureFilegallery);
			    	
			    }
			    
			    //Once picture is compressed it can be shown
			    MainApplication.eventbus.postSticky( pictureUploadStartedEvent );
			    
			    
			    //Only smaller profile pictures are cached 
			    
				if(uploadRequestor.equals(EPictureRequestor.ProfilePictureUploadRequestor))
				{
					// Profile pictures are cached as GUID + ".jpg", without the file-name prefix.
					uploadcacheFile = new File(uploadCacheProfilePicturesDir,imageguid + ".jpg");
				}
				
				//profile pictures update cache..
				if(uploadRequestor.equals(EPictureRequestor.ProfilePictureUploadRequestor))
				{
					// profile pictures must be cached
					PictureDownloader.copyFileUsingStream(pictureFile,uploadcacheFile);
					// The sticky event has already been posted, so this changes the object that
					// subscribers received. Its URI now points at the profile cache copy, because
					// the compressed file is deleted just below.
					pictureUploadStartedEvent.localdownsizedImageId = Uri.fromFile(uploadcacheFile);
					pictureUploadResultEvent.localdownsizedImageId = Uri.fromFile(uploadcacheFile);
					pictureFile.delete();
					
					//Initiate removing old cache file
					String pictureUrlString = AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getPictureUrlForUserName(AndroidZalneroAPIHelper.getUserData().userNickName);
					// The image that replaces the cache entry is the profile cache copy, since
					// localdownsizedImageId was just repointed to it.
					File image = new File(pictureUploadResultEvent.localdownsizedImageId.getPath());
					// Removing comes before adding, so the user picture URL resolves to the new
					// image rather than to an older cached one.
					PictureDownloader.removeImageFromCaches(pictureUrlString);
					PictureDownloader.addImageToDiscCache(pictureUrlString,image);
					
					// A fixed one-second pause on this thread, before the service is started.
					SystemClock.sleep(1000);
					
					// PostingService reads the action, the "GUID", the file URI string under
					// "imageiduri" and the requestor's ordinal under "REQUESTOR". Changing the
					// order of the EPictureRequestor constants changes the numbers sent here.
					Intent intent = new Intent(MainApplication.getAppContext(),PostingService.class);
					intent.setAction("com.zalnero.pictures.upload");
					intent.putExtra("GUID", pictureUploadResultEvent.imageGuid);
					intent.putExtra("imageiduri",Uri.fromFile(uploadcacheFile).toString());
					intent.putExtra("REQUESTOR", uploadRequestor.ordinal());
					MainApplication.getAppContext().startService(intent);
				}
				
			} catch (IOException e) {
				
				// Only IOExceptions produce a failure event. Any other exception is just printed,
				// so subscribers get no result for that picture.
				pictureUploadResultEvent.message = "Image upload failed because of file access";
				pictureUploadResultEvent.state = EUploadResultState.UPLOAD_FAILED;
				MainApplication.eventbus.post(pictureUploadResultEvent);
				
			}
			 
			catch(Exception ex )
			{
				//catching possible unchecked types
				ex.printStackTrace();
				
				
			}
	}
	
	
	 	
	/**
	 * Returns false for a null or empty list. Otherwise, each picture is copied into the upload
	 * cache as GUID + ".jpg" and a PostingService start is issued for it, one second apart.
	 */
	public static boolean startUpload(List<PictureInsertedAndCompressed> images) {
		boolean uploaded = false;
		
		if ((images == null) || (images.size() == 0)) {
			return uploaded;
		}
		
		for(PictureInsertedAndCompressed image : images)
		{
			try {
			 
					//We need this copied to service cache directory
					File uploadcacheFile;
					
					// Target path in the upload cache for the current image, GUID + ".jpg".
					uploadcacheFile = new File(uploadCacheWaPicturesDir,image.imageGuid + ".jpg");
					
					//file exists in picture cache, but not in the format the server expects
					PictureDownloader.copyFileUsingStream(
							new File(image.localdownsizedImageId.getPath()),uploadcacheFile);
					
					// This File is built from the URI's full string, not from getPath(). The
					// disc-cache call below still reads the compressed file through getPath().
					new File(image.localdownsizedImageId.toString()).delete();
					
					//Insert picture into the disc cache under its server url
					PictureDownloader.addImageToDiscCache(WorldAnnotationAPITemplate.getPictureURLForGUID(image.imageGuid),new File(image.localdownsizedImageId.getPath()));
			
					// Waits one second per image, so a list of five blocks this thread for at
					// least five seconds.
					SystemClock.sleep(1000);
					
					Intent intent = new Intent(MainApplication.getAppContext(),PostingService.class);
					intent.setAction("com.zalnero.pictures.upload");
					intent.putExtra("GUID", image.imageGuid);
					intent.putExtra("imageiduri",Uri.fromFile(uploadcacheFile).toString());
					// Every image in the list is sent as a timeline post, whatever requestor its
					// event carries.
					intent.putExtra("REQUESTOR",  PictureUploadRequestor.EPictureRequestor.TimeLinePostRequestor.ordinal());
					MainApplication.getAppContext().startService(intent);
			  
			} catch (IOException e) {
				e.printStackTrace();
				
				// Stops at the first copy failure and returns false. Images before it have already
				// been handed to the service, and later ones are skipped.
				return uploaded;
			} 
		
		}

		return true;
	}
	
	
	/**
	 * Writes the compressed JPEG to outputfile and returns the EXIF location of the source. That
	 * location is null when there is none, and then no GPS tags are written. The output stream is
	 * opened before anything is decoded, so every exit creates or truncates outputfile. The
	 * finally block closes it again.
	 */
	static public Point downsizeandCompressImage(Uri uri, File outputfile) throws IOException {
		
		Point point = getPhotoGeolocation(uri);
		
		OutputStream outStream = new FileOutputStream(outputfile);
		try {
		
		final BitmapFactory.Options outOptions = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, which is
		// why the stream is opened again for the real decode.
		outOptions.inJustDecodeBounds = true;
		
		InputStream is = MainApplication.getCurrentActivityAppContext().getContentResolver().openInputStream(uri);
		// getOrientation returns -1 for an unrotated EXIF source. The MediaStore path returns the
		// column value, which may be 0. Both pass the "orientation <= 0" test below.
		int orientation = getOrientation(uri);
		BitmapFactory.decodeStream(is, null, outOptions);
		is.close();
		
		int inWidth = outOptions.outWidth;
		int inHeight = outOptions.outHeight;
		
		// The target is capped at the source width. A 500 px wide source thus gets 500 as its
		// halving limit below.
		int IMAGE_MAX_SIZE_local = IMAGE_MAX_SIZE;
		
		if(IMAGE_MAX_SIZE_local > inWidth)
			IMAGE_MAX_SIZE_local = inWidth;
		
		// Both sides must reach 100 px. A 90x2000 source skips to the else branch and throws.
		if ( (inWidth >= IMAGE_MIN_SIZE && inHeight >= IMAGE_MIN_SIZE)  )
		{
 		
			//small unrotated jpg files are copied unchanged if they are small enough
			if ((inWidth < IMAGE_MAX_SIZE) && (inHeight < IMAGE_MAX_SIZE) && (orientation <= 0))
			{
				try
				{
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String extension = mime.getExtensionFromMimeType(MainApplication.getCurrentActivityAppContext().getContentResolver().getType(uri));
					
					// The fast path applies only when the content type maps to one of these
					// extensions. A null type or extension throws inside the try, and re-encoding
					// follows.
					if(extension.equals("jpg") || extension.equals("jepg"))
					{	
						is = MainApplication.getCurrentActivityAppContext().getContentResolver().openInputStream(uri);
						int totalReadFilesize = 0;
						
						 byte[] buf = new byte[1024];
						 int len;
						 while ((len = is.read(buf)) > 0) {
							 
							 outStream.write(buf, 0, len);
								
							 totalReadFilesize += len;
							 
								// Copying stops with an exception once more than 204,800 bytes
								// have been written. For example, a 250 KB JPEG of 600x400 is cut
								// off here and re-encoded instead.
								if (totalReadFilesize > IMAGE_MAX_KB * 1024)
								{
									throw new IOException();
								} 
						}
						
						 is.close(); 
						 outStream.close();
						 
						 return point;
					}
					
				}
				catch (Exception e)
				{
					is.close(); 
					outStream.close();
					// The stream is reopened, which truncates the partial copy so that the
					// re-encode starts from an empty file.
					outStream = new FileOutputStream(outputfile); 
				}
			}
		}
		else
		{
			// Too-small sources leave an empty outputfile behind.
			outStream.close();
			 
			throw new IOException("Input image to small");
		}
		  
		
		final float MAX_IMAGE_SIZE = IMAGE_MAX_SIZE;

		int scale = 1; 
		// Sets inSampleSize by halving while both halves stay above the limit. For 4000x3000:
		// 2000x1500 passes, scale 2; 1000x750 fails because 750 is not above 801, so scale stays
		// 2.
		while ((inWidth / 2 > IMAGE_MAX_SIZE_local)&& (inHeight / 2 > IMAGE_MAX_SIZE_local)){
			inWidth /= 2;
			inHeight /= 2;
			scale *= 2;
		}

		is = MainApplication.getCurrentActivityAppContext().getContentResolver().openInputStream(uri);

		// Sets the factor on the already subsampled bitmap. For the 4000x3000 case: height
		// 801/3000*2 = 0.534, width 801/4000*2 = 0.4005. The larger one, 0.534, is used unrotated,
		// so 2000x1500 becomes about 1068x801 and the shorter side lands on 801.
		float downsizePrecentageHeight = (MAX_IMAGE_SIZE / (float) outOptions.outHeight) * scale;
		float downsizePrecentageWidth = (MAX_IMAGE_SIZE / (float) outOptions.outWidth) * scale;

		float scalePrecentage;

		if (downsizePrecentageHeight > downsizePrecentageWidth) {
			// landscape
			scalePrecentage = downsizePrecentageHeight;
		} else {
			// portrait
			scalePrecentage = downsizePrecentageWidth;
		}

		// This is the real decode. RGB_565 uses two bytes per pixel and has no alpha, and inScaled
		// false keeps density scaling from changing the size.
		outOptions.inJustDecodeBounds = false;
		outOptions.inDither = false;
		outOptions.inSampleSize = scale;
		outOptions.inScaled = false;
		outOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		final  Bitmap smallBitmap = BitmapFactory.decodeStream(is, null, outOptions);

		is.close();

		Matrix matrix = new Matrix();
		// For 90 and 270 the smaller factor is used instead. The 4000x3000 case then scales by
		// 0.4005 and, once turned, gives about 600x801, so the longer side is the one capped.
		if (orientation == 90) {
			matrix.postRotate(90);
			if (downsizePrecentageHeight < downsizePrecentageWidth) {
				scalePrecentage = downsizePrecentageHeight;
			} else {
				scalePrecentage = downsizePrecentageWidth;
			}
		} else if (orientation == 180) {
			matrix.postRotate(180);
		} else if (orientation == 270) {
			matrix.postRotate(270);
			if (downsizePrecentageHeight < downsizePrecentageWidth) {
				scalePrecentage = downsizePrecentageHeight;
			} else {
				scalePrecentage = downsizePrecentageWidth;
			}
		}

		// Scaling comes after rotation in the matrix, and the same factor is applied to both axes.
		matrix.postScale(scalePrecentage, scalePrecentage);

		// createBitmap applies the rotation and scale in one pass, filtered because the last
		// argument is true.
		final Bitmap outputBitmap = Bitmap.createBitmap(smallBitmap, 0, 0, smallBitmap.getWidth(), smallBitmap.getHeight(), matrix, true); 

		// JPEG quality 70 is used whatever the source format was.
		if (!outputBitmap.compress(CompressFormat.JPEG, 70, outStream)) {
			throw new IOException("bitmap decoding problem");
		}

		is.close();
		outStream.close();
		outputBitmap.recycle();

		// Asks the media scanner to index outputfile, from the executor, so this method does not
		// wait for it.
		MainApplication.getExecutor().execute(new Runnable()
		{
		    public void run()
		    {		    
		    	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    	File f = new File(outputfile.getPath());
		 		Uri contentUri = Uri.fromFile(f);
		    	mediaScanIntent.setData(contentUri);
		    	MainApplication.getCurrentActivityAppContext().sendBroadcast(mediaScanIntent);      	
		    }
		});
		
		try
		{
			 
			//write the extracted location back into the compressed file
			ExifInterface exif = new ExifInterface(outputfile.getAbsolutePath());
			// When point is null, this first access throws and the empty catch skips all tags. The
			// location is written as degrees/minutes/seconds rationals, with the hemisphere in the
			// Ref tags.
			exif.setAttribute("GPSLatitude", toExifRational(point.getLatitude()));
			exif.setAttribute("GPSLatitudeRef", point.getLatitude() < 0 ? "S" : "N");
			exif.setAttribute("GPSLongitude", toExifRational(point.getLongitude()));
			exif.setAttribute("GPSLongitudeRef", point.getLongitude() < 0 ? "W" : "E");
			
			
	        
			// A timeStamp of 0 means none was read, so the GPS date and time tags are left out.
			if(point.timeStamp != 0)
			{
				
				exif.setAttribute("GPSDateStamp", getGPSDate(new Date(point.timeStamp)));
				exif.setAttribute("GPSTimeStamp", getGPSTime(new Date(point.timeStamp)));
				
			}
			
			exif.saveAttributes();
		}
		catch (Exception e)
		{
			
		}
		
		
		return point;
		} finally {
			// Runs on every exit. It also closes streams that the paths above have already closed.
			outStream.close();
		}
	}

	
	public static long getfreeMemory(File path) {

		StatFs stat = new StatFs(path.getPath());
		int availBlocks = stat.getAvailableBlocks();
		int blockSize = stat.getBlockSize();
		// Both values are widened before multiplying. For example, 1,000,000 blocks of 4096 bytes
		// give 4,096,000,000, which is more than an int can hold.
		long free_memory = (long) availBlocks * (long) blockSize;

		return free_memory;

	}
	
	public static long getFolderSize(File path) {
	       
		long size = 0;
		// Sums only the direct children. A path that is not a readable directory makes listFiles
		// return null, and the loop then throws.
		for(File f: path.listFiles()) {

			Log.d("PictureUploadPreparer", f.getName() + " " + f.length());
			
			size += f.length();
		}
		
		return size;
		
	} 
	

	
		/**
		 * Timestamps are formatted in UTC, in the layout EXIF uses for its date stamps.
		 */
		private static SimpleDateFormat getGPSTimeStampFormat() {
			SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sFormatter;
		}
		
		/**
		 * Keeps the part before the space. A formatted "2020:01:02 03:04:05" gives "2020:01:02"
		 * here and "03:04:05" in getGPSTime.
		 */
		private static String getGPSDate(Date date) {
			return sFormatter.format(date).split(" ")[0];
		}

		private static String getGPSTime(Date date) {
			return sFormatter.format(date).split(" ")[1];
		}

		/**
		 * Drops the sign, since the hemisphere goes into the Ref tag. For example, 10.5 gives 10
		 * degrees, then 0.5*60 = 30 minutes, then 0 seconds, which reads "10/1,30/1,0/1000".
		 * Seconds keep three decimals by using a denominator of 1000.
		 */
		private static String toExifRational(double coordinate) {
			coordinate = Math.abs(coordinate);
			int degrees = (int) coordinate;
			coordinate = (coordinate - degrees) * 60;
			int minutes = (int) coordinate;
			coordinate = (coordinate - minutes) * 60;
			long seconds = Math.round(coordinate * 1000);
			return degrees + "/1," + minutes + "/1," + seconds + "/1000";
		}
	  
	  /**
	   * Returns null when the file has no usable GPS data or anything throws. Otherwise returns a
	   * point, whose timeStamp is set only when a date string parses.
	   */
	  public static Point getPhotoGeolocation(Uri photoUri)
	  {
	    Point point = null;
	 
	    
	    try {
	    	
	    	// The EXIF data is read from a file path resolved from the URI. If that path cannot be
	    	// resolved, the exception path below returns null.
	    	ExifInterface exif = new ExifInterface(PictureUploadFileFromShareExtractor.getPath(MainApplication.getCurrentActivityAppContext(),photoUri));
	    	float[] latlong = new float[3];
	    	exif.getLatLong(latlong);
	    	
	    	// getLatLong leaves the array zeroed when there is no GPS data, so an exact 0,0 is
	    	// treated as no location.
	    	if(latlong[0] == 0 && latlong[1] == 0){
	    		point = null;
	    	}
	    	else
	    	{
	    	
	    	// getLatLong puts latitude in element 0 and longitude in element 1, so this passes
	    	// longitude first, then latitude, then 30.
	    	point = new Point(latlong[1],latlong[0],30);
	    	point.locationProviderOrigin = "exifdata";
	    	
	    	String gpstimestamp  = exif.getAttribute("GPSTimeStamp");
			String gpsdatestamp = exif.getAttribute("GPSDateStamp");
			
			String dateTimeString = null;
			// The GPS date and time are joined with a space to match the shared UTC formatter, for
			// example "2020:01:02 03:04:05".
			SimpleDateFormat dateTimeParser = sFormatter;
			
			// Falls back to DateTimeDigitized, which is local time and is parsed in the device's
			// time zone. If parsing fails, datetime is null and the exception is caught. The point
			// is still returned, with no timestamp.
			if(gpstimestamp == null || gpsdatestamp == null)
			{
				dateTimeParser = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
				dateTimeString = exif.getAttribute("DateTimeDigitized");			 
			}
			else
			{
				dateTimeString = gpsdatestamp + " " + gpstimestamp;
			}
			
			//GPS stamps are parsed with the UTC formatter
			final ParsePosition pos = new ParsePosition(0);

			Date datetime = dateTimeParser.parse(dateTimeString,pos);
			
			
			point.timeStamp = datetime.getTime();  
	    	
	    }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    
	    return point;
	  }
	
	/**
	 * Returns an angle of 90, 180 or 270, or -1 when the source reads as unrotated or cannot be
	 * read. The one exception is the MediaStore path, which returns its column value as is.
	 */
	private static int getOrientation(Uri photoUri) {
        ContentResolver contentResolver = MainApplication.getCurrentActivityAppContext().getContentResolver();
        String[] columns = {MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = contentResolver.query(photoUri, columns, null, null, null);

        // A null cursor or at most one row sends the lookup to the file's EXIF data. More rows
        // read the MediaStore column.
        if (cursor == null || cursor.getCount() <= 1) {
            // cursor == null when ImagePicker select different app
        	if (cursor!=null) cursor.close();
        	// Whenever PictureUploadRequestor.lastCameraRequest is set, its EXIF data is read in
        	// place of the file behind photoUri.
        	File imagefile = null;
        	//Either the last camera capture or a picture chosen from the gallery
        	if(PictureUploadRequestor.lastCameraRequest != null)
        	{
        		imagefile = PictureUploadRequestor.lastCameraRequest;
       
        	}
        	else
        	{
	        	String othercontentfilestring = PictureUploadFileFromShareExtractor.getPath(MainApplication.getCurrentActivityAppContext(),photoUri);
	        	    	
	        	//this is an external path/uri!!
	        	if (othercontentfilestring != null && ! othercontentfilestring.equals(""))
	        	{
	        		imagefile = new File(othercontentfilestring);        			
	        	}
        	}
        	
        	if(imagefile != null)
        	{
        		try {
        			   ExifInterface ei = new ExifInterface(imagefile.getAbsolutePath());
        			   int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
        		     ExifInterface.ORIENTATION_NORMAL);

        			   // Only the three rotation tags map to angles. Normal, flipped, transposed
        			   // or unknown values all return -1.
        			   switch(orientation) {

        			     case ExifInterface.ORIENTATION_ROTATE_90: 
        	 		          return 90;

        			     case ExifInterface.ORIENTATION_ROTATE_180:
        			    	  return 180;
        			     case ExifInterface.ORIENTATION_ROTATE_270:
        			    	  return 270;
        			     

        			     case ExifInterface.ORIENTATION_NORMAL:
        			  
        			     default: 
        			    	 return -1;
        			   }
        			  } catch(Exception e) {
        				  e.printStackTrace(); 
        			  }
        	}
        
            return -1;
        } else {
            // Takes the ORIENTATION value from the first row of a cursor that has more than one
            // row.
            cursor.moveToFirst();
            int orientation = cursor.getInt(0);

            cursor.close();
            return orientation;
        }
    }
	
	
}
