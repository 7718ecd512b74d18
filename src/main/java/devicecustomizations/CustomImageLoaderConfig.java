/*
 * Builds the image loader's configuration from one shared set of display options and a disk cache
 * folder; callers get the folder, the full configuration, or the options for profile pictures.
 */
package devicecustomizations;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalnero.android.pictureloading.RevealOAuthConnectionUseImageDownloader;

import java.io.File;

/**
 * The image loader's setup: images come through the authorised downloader and are kept in memory
 * and in a disk cache under the app's cache folder.
 */
public class CustomImageLoaderConfig {

	/**
	 * Names cached files by the hash code of the image URI.
	 */
	public static final FileNameGenerator filenamegenerator = new HashCodeFileNameGenerator();

	private static final DisplayImageOptions cachedOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisk(true).build();

	public static File getImageLoaderCacheDir(Context context) {
		File dir = new File(context.getCacheDir(), "images");
		// Creates the folder with any missing parents; an existing folder is left as it is.
		dir.mkdirs();
		return dir;
	}

	public static ImageLoaderConfiguration getBestImageLoaderConfiguration(Context context) {
		// Each call builds a new configuration and downloader around the same options.
		return new ImageLoaderConfiguration.Builder(context)
				.diskCache(new UnlimitedDiskCache(getImageLoaderCacheDir(context), null, filenamegenerator))
				.imageDownloader(new RevealOAuthConnectionUseImageDownloader(context))
				.defaultDisplayImageOptions(cachedOptions).build();
	}

	public static DisplayImageOptions getProfilePictureDisplayImageOptions() {
		// Returns the same instance the configuration uses as its default.
		return cachedOptions;
	}
}
