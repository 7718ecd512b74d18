/*
 * Owns the shared Universal Image Loader instance and a few helpers around its caches.
 * getImageLoader creates the loader on first use through initImageLoader, which installs a default
 * listener that drives LoadingImageView states. addImageToDiscCache stores a local file under an
 * image URI, and removeImageFromCaches removes a URI from the disk and memory caches.
 * copyFileUsingStream is a standalone byte copy.
 */
package com.zalnero.android.pictureloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalnero.android.MainApplication;
import com.zalnero.android.customisations.views.LoadingImageView;

import devicecustomizations.CustomImageLoaderConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class PictureDownloader {

	private static HttpClient httpClient = new DefaultHttpClient();
	/**
	 * Null until initImageLoader runs; every cache helper reaches it through getImageLoader.
	 */
	private static ImageLoader loader;

	public static ImageLoader getImageLoader(){
		if (loader == null){
			// Lazy creation uses the current activity's context, so the first call needs an
			// activity to be present.
			initImageLoader(MainApplication.getCurrentActivityAppContext());
		}
		return loader;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of file. Both streams are closed in
	 * finally, even when the copy throws.
	 */
	public static void copyFileUsingStream(File source, File dest) throws IOException {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	        is = new FileInputStream(source);
	        os = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = is.read(buffer)) > 0) {
	            os.write(buffer, 0, length);
	        }
	    } finally {
	        if (is != null) {
	            is.close();
	        }
	        // A null output stream means opening dest failed; it only logs here, and the
	        // IOException still propagates.
	        if (os == null) {
				Log.d("PictureDownloader", "sd");
			} else {
	            os.close();
			}
	    }
	}

	/**
	 * Saves the file's bytes into the loader's disk cache under the imageSource key, so later
	 * loads of that URI can use the local copy. IOExceptions are printed, not thrown.
	 */
	public static void addImageToDiscCache(String imageSource, File imageFile) {
		ImageLoader imageloader = getImageLoader();
		String filename = CustomImageLoaderConfig.filenamegenerator.generate(imageSource);
		File cacheDir = CustomImageLoaderConfig.getImageLoaderCacheDir(MainApplication.getCurrentActivityAppContext());
		File copyedFile = new File(cacheDir, filename);
		InputStream is = null;
		try {
			is = new FileInputStream(imageFile);
			imageloader.getDiskCache().save(imageSource, is, new IoUtils.CopyListener() {
				// Returning true tells the disk cache to keep copying, so the save is never
				// stopped partway.
				public boolean onBytesCopied(int current, int total) {
					return true;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeSilently(is);
		}
	}
	
	/**
	 * Deletes the cached file itself, then clears the URI's entries from the memory cache and the
	 * disk cache.
	 */
	public static void removeImageFromCaches(String imageSource){
		ImageLoader imageloader = getImageLoader();
		File file = imageloader.getDiskCache().get(imageSource);
		if (file.exists()){
			file.delete();
		}

		MemoryCacheUtils.removeFromCache(imageSource, imageloader.getMemoryCache());
		DiskCacheUtils.removeFromCache(imageSource, imageloader.getDiskCache());

	}

    /**
     * Reinitialises the singleton loader with the device-specific configuration and attaches the
     * global listener, so views loaded without their own listener still get state callbacks.
     */
    public static void initImageLoader(Context context) {
    	loader = ImageLoader.getInstance();
 		loader.init(CustomImageLoaderConfig.getBestImageLoaderConfiguration(context));
		loader.setDefaultLoadingListener(globalImageLoadingListener);
    }

    
	/**
	 * Only LoadingImageView targets react. Start sets loading, failure sets failed, and both
	 * completion and cancellation end the loading state.
	 */
	private static ImageLoadingListener globalImageLoadingListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if (view instanceof LoadingImageView) {
				((LoadingImageView) view).setLoading();
			}
			
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view instanceof LoadingImageView) {
				((LoadingImageView) view).loadingFailed();
			}
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (view instanceof LoadingImageView) {
				((LoadingImageView) view).loadingFinished();
			}
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if (view instanceof LoadingImageView) {
				((LoadingImageView) view).loadingFinished();
			}
		}
	};

}
