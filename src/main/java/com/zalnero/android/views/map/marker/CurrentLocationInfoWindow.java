/*
 * Shows the popup bubble for the user's own location marker on the map. The constructor inflates
 * the bubble layout through DefaultInfoWindow and looks up the background container, the profile
 * picture and the share button, and onOpen fills and wires them each time the bubble opens. onOpen
 * repaints the background from the shared color, loads the signed-in user's profile picture, and
 * sizes the picture and the share button to a fifth of the display width. Clicking the background
 * closes the bubble, the picture calls swipeLeft on the current activity, and the share button
 * checks for the authenticated-user role before it closes the bubble and opens the posting dialog.
 */
package com.zalnero.android.views.map.marker;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.poststapp.PostingFragment;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.user.UserData;

import de.hdodenhof.circleimageview.CircleImageView;

import devicecustomizations.CustomImageLoaderConfig;

import java.net.ConnectException;

import org.oscim.android.DefaultInfoWindow;
import org.oscim.android.ExtendedMarkerItem;
import org.oscim.android.MapView;

public class CurrentLocationInfoWindow extends DefaultInfoWindow
{
	private MapView mapView;
	/**
	 * Resolved from the application context when the object is built, so the color and drawable
	 * lookups need no activity.
	 */
	private Resources res = MainApplication.getAppContext().getResources();
	ExtendedMarkerItem mItem = null;
	private LinearLayout bubble_linearlayout;
    /**
     * Static, so building any CurrentLocationInfoWindow or calling setColor changes the color for
     * every instance; the constructor resets it to the light grey transparent resource.
     */
    private static int mColor;
    private CircleImageView profilePic;
    private ImageButton shareButton;
    
    public CurrentLocationInfoWindow(final MapView mapView)
    {
            // The superclass constructor inflates the layout into mView, so the findViewById
            // lookups below must run after it.
            super(R.layout.currentlocation_bubble, mapView);
            this.mapView = mapView;
    		mColor = res.getColor(R.color.zalnero_light_grey_transparent);

            bubble_linearlayout = (LinearLayout) mView.findViewById(R.id.bubble_linearlayout);
            profilePic = (CircleImageView) mView.findViewById(R.id.currentlocation_bubble_profilepicture_imageview);
            shareButton = (ImageButton) mView.findViewById(R.id.currentlocation_bubble_share_button);
    }
    
    /**
     * One shared listener that closes the bubble through DefaultInfoWindow's close.
     */
    private View.OnClickListener close = new View.OnClickListener()
    {
            @Override 
            public void onClick(View v) 
            {
                    close();
            }
    };
    
	@Override
    public void onOpen(ExtendedMarkerItem item) 
    {
            super.onOpen(item);
            mItem = item;
            // The background is rebuilt on every open so that it picks up the static color, which
            // another instance may have changed since this one last drew.
            changeBackgroundColor();
            mView.invalidate();
            bubble_linearlayout.setOnClickListener(close);
            // Example: on a display 1080 pixels wide, buttonSize is 1080 / 5 = 216 pixels.
            int buttonSize = ViewHelpers.getDisplaySize().x / 5;
            
            // Failures to load the picture are only logged and the bubble still opens; if a call
            // throws before displayImage, profilePic is left untouched.
            try
            {
                UserData userData = AndroidZalneroAPIHelper.getUserData();
                String pictureUrlString = AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getPictureUrlForUserName(userData.userNickName);
                PictureDownloader.getImageLoader().displayImage(pictureUrlString, profilePic, CustomImageLoaderConfig.getProfilePictureDisplayImageOptions());
            } 
            catch (ConnectException e)
            {
                e.printStackTrace();
            }
            catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e)
            {
                e.printStackTrace();
            }
            
            // The sizing runs even when loading failed, so the picture area is always a square of
            // buttonSize.
            ViewGroup.LayoutParams params = profilePic.getLayoutParams();
            params.height = buttonSize;
            params.width = buttonSize;
            profilePic.setLayoutParams(params);
            profilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // The cast assumes that the current activity is a ZalneroMainActivity; any other
            // activity makes the click throw.
            profilePic.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((ZalneroMainActivity) MainApplication.getCurrentActivityAppContext()).swipeLeft();
                }
            }); 
            
            shareButton.setMinimumHeight(buttonSize);
            shareButton.setMinimumWidth(buttonSize); 
            shareButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                   try
                   {
                       // Any exception from these three calls is caught and logged; a throw from
                       // the role check skips both closing the bubble and opening the dialog.
                       AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(new AuthorisationTypes[]{AuthorisationTypes.AUTHENTICATED_USER});
                       close();
                       PostingFragment.popup_postSTAPP_Dialog(null, null);
                   } catch (Exception e)
                   {
                       e.printStackTrace();
                   }
               }
            }); 
    } 
    
    /**
     * Sets the color shared by all instances and repaints this bubble immediately; other open
     * bubbles change only on their next repaint.
     */
    public void setColor(int newcolor)
    {             
            mColor = newcolor;
            changeBackgroundColor();
    }
            
    /**
     * Builds a new BubbleDrawable tinted with mColor. setBackgroundDrawable is used below API 16,
     * where setBackground does not exist, and the NewApi suppression covers the call in the newer
     * branch.
     */
    @SuppressLint("NewApi") private void changeBackgroundColor()
    {
    		BubbleDrawable backgroundDrawable = new BubbleDrawable(res);
	 		backgroundDrawable.setColor(mColor);  	
	 		if(Build.VERSION.SDK_INT < 16)
	 		{
	 			bubble_linearlayout.setBackgroundDrawable(backgroundDrawable);
	 		}else
	 		{
	 			bubble_linearlayout.setBackground(backgroundDrawable);
	 		}		
    		bubble_linearlayout.refreshDrawableState();
    }
}
