/*
 * Keeps at most one full-screen annotation view in a static field. Loading by guid closes the
 * current one, shows a blocking dialog and queries the content provider; on the main thread the
 * result then dismisses the blocker and either shows a toast when nothing was found or opens a new
 * view. The public overloads default the picture index to 0, and FullscreenImage reads the open
 * view through getFullscreeWA to record a pin.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.EnsureWorldAnnotationContentProviderBackground;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.views.utils.BlockingDialog;
import com.zalnero.worldannotation.WorldAnnotation;

@EnsureWorldAnnotationContentProviderBackground
public class FullscreenWorldannotationWrapper {

	
    /**
     * Reassigned only when a matching result arrives; closing here does not set it to null.
     */
    protected static FullScreenWorldAnnotation fullScreenWa;
    
    
    public static void loadWorldAnnotation(final String waguid)
	{
		loadWorldAnnotation(waguid, 0);
		
	}
	
	public static void loadWorldAnnotation(WorldAnnotation wa, int indexInPictureUrlsList)
	{
		loadWorldAnnotation(wa.guid, indexInPictureUrlsList);
	}
	
	public static void loadWorldAnnotation(WorldAnnotation wa)
	{
		loadWorldAnnotation(wa, 0);
	}
	
	// the search call is moved to a background thread by the content provider aspect
	@EnsureWorldAnnotationContentProviderBackground
	private static void loadWorldAnnotation(final String waGuid, final int indexInPictureUrlsList)
	{

		// The previous view is closed before the search starts, so a failed lookup leaves none
		// shown.
		if(fullScreenWa != null)
		{
			fullScreenWa.close();
		}

		final Dialog blocker = BlockingDialog.showBlockingDialog(3);
		WorldAnnotationContentProviderService.searchOneWorldAnnotation(waGuid, new WorldAnnotationContentProviderService.WorldAnnotationReceiver(){

			@Override
			public void receivedWorldAnnotation(final WorldAnnotation receivedWa) {

					final Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (blocker != null) {
									blocker.dismiss();
								}
								if(receivedWa == null)
								{
									Toast.makeText(MainApplication.getAppContext(), R.string.cant_load_this_stapp, Toast.LENGTH_LONG).show();
								}
								else if(waGuid.equals(receivedWa.guid))
								{
									fullScreenWa = new FullScreenWorldAnnotation(receivedWa, indexInPictureUrlsList);
								}
							}
							catch (Exception e) 
							{
								//TODO use global exception handler
								e.printStackTrace();
							}
					}});
			}});
		
	}



	public static void closeOpenedFullscreenWorldAnnotation()
	{
		if(fullScreenWa != null)
		{
		 	fullScreenWa.close();
		}
	}

	public static FullScreenWorldAnnotation getFullscreeWA() {
		return fullScreenWa;
	}
	
    
   
    

}
