/*
 * Shows the popup bubble for a world-annotation marker. The constructor inflates the bubble
 * layout, stores the color in a static field shared by all instances, and looks up the text and
 * image views. onOpen takes the WorldAnnotation from the marker item, resets the views, fills in
 * the nickname, date text, body and place, widens the bubble to 80% of the display width, and lays
 * out and loads up to three pictures according to how many URLs the annotation has. Clicking the
 * bubble or a picture opens the annotation fullscreen. position records where the bubble's
 * top-left corner lies on the map, and getWaGuid exposes the open annotation's guid.
 */
package com.zalnero.android.views.map.marker;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.views.fullscreenworldannotation.FullscreenWorldannotationWrapper;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.List;

import org.oscim.android.DefaultInfoWindow;
import org.oscim.android.ExtendedMarkerItem;
import org.oscim.android.MapView;

public class ZalneroInfoWindow extends DefaultInfoWindow
{
	MapView mapView;
	private Resources res = MainApplication.getAppContext().getResources();
    /**
     * mColor is static, so the color passed to any constructor or setColor applies to every
     * ZalneroInfoWindow.
     */
    private static int mColor;
	/**
	 * Set only by position, so it is null until position has run once.
	 */
	private Point topLeftDistanceFromBubbleToMap;
	/**
	 * Set by onOpen and read later by the click listener and by getWaGuid.
	 */
	WorldAnnotation worldAnnotation;
	ExtendedMarkerItem mItem = null;
    LinearLayout bubble_linearlayout;
    RelativeLayout bubble_relativelayout;
 
 	private ImageView waImage1;
    private ImageView waImage2;
    private ImageView waImage3;
    private ImageView placePin;
	private TextView waNickName;
	private TextView waLocationCreationDate;
	private TextView annotationBody;
    private TextView annotationPlace;

    public ZalneroInfoWindow(MapView mapView, int newColor)
    {
        super(R.layout.bonuspack_bubble_zalnero, mapView);
        this.mapView = mapView;
        mColor = newColor;

        bubble_linearlayout = (LinearLayout) mView.findViewById(R.id.bubble_linearlayout);
        bubble_relativelayout = (RelativeLayout) mView.findViewById(R.id.bubble_relativelayout);
        waImage1 = (ImageView) mView.findViewById(R.id.bubble_image);
        waImage2 = (ImageView) mView.findViewById(R.id.bubble_image2);
        waImage3 = (ImageView) mView.findViewById(R.id.bubble_image3);
        placePin = (ImageView) mView.findViewById(R.id.bubble_placepin_image);
        waNickName = (TextView) mView.findViewById(R.id.bubble_title);
        waLocationCreationDate = (TextView) mView.findViewById(R.id.bubble_description);
        annotationBody = (TextView) mView.findViewById(R.id.bubble_subdescription);
        annotationPlace = (TextView) mView.findViewById(R.id.bubble_annotation_placename);
    }
    
    /**
     * Reads worldAnnotation when clicked, so it opens the annotation from the most recent onOpen.
     */
    private View.OnClickListener openFullscreenWa = new View.OnClickListener()
    {
    		@Override
            public void onClick(View v)
    		{
            	FullscreenWorldannotationWrapper.loadWorldAnnotation(worldAnnotation);
            }
    };
	
	@Override
    public void onOpen(ExtendedMarkerItem item) 
    {
            super.onOpen(item);    
            mItem = item;
            // The marker's related object must be a WorldAnnotation or the cast throws; its
            // annotatingUserNickName is also read below without a null check.
            worldAnnotation = (WorldAnnotation) item.getRelatedObject();
            changeBackgroundColor();
            // Hiding the pictures and the body first clears content left from a previously opened
            // annotation; only the parts present in this annotation are shown again below.
            waImage1.setVisibility(View.GONE);
            waImage2.setVisibility(View.GONE);
            waImage3.setVisibility(View.GONE);
            annotationBody.setVisibility(View.GONE);
            mView.invalidate();
            bubble_relativelayout.setOnClickListener(openFullscreenWa);
            waNickName.setText(worldAnnotation.annotatingUserNickName.nickName);
            waLocationCreationDate.setText(MainApplication.mBrivaDexFormatter.formatDistance(worldAnnotation.localCreationDate));

            // The body is shown only when it is non-null and non-empty; otherwise it stays hidden
            // from the reset above.
            if((worldAnnotation.annotationBody != null) && (!worldAnnotation.annotationBody.equals("")))
            {
                annotationBody.setText(worldAnnotation.annotationBody);
                annotationBody.setVisibility(View.VISIBLE);
            }
            if ((worldAnnotation.placeOrHappening != null) && (worldAnnotation.placeOrHappening.usedName != null) && (!worldAnnotation.placeOrHappening.usedName.equals("")))
            {
                // The visibility changes are skipped if either view is missing from the layout.
                if((placePin != null) && (annotationPlace != null))
                {
                    placePin.setVisibility(View.VISIBLE);
                    annotationPlace.setVisibility(View.VISIBLE);
                }
                // Example: a place whose usedName is "Cafe" is shown as "@Cafe".
                annotationPlace.setText("@"+worldAnnotation.placeOrHappening.usedName);
            } else
            {
                if ((placePin != null) && (annotationPlace != null))
                {
                    placePin.setVisibility(View.GONE);
                    annotationPlace.setVisibility(View.GONE);
                }
            }

            ViewGroup.LayoutParams lp = bubble_linearlayout.getLayoutParams();
            // Example: on a display 1080 pixels wide, the bubble is set to 864 pixels wide.
            int outerWidth = (int) (ViewHelpers.getDisplaySize().x * 0.8F);
            lp.width = outerWidth;
            lp.width = outerWidth;
            bubble_linearlayout.setLayoutParams(lp);

            Point size = ViewHelpers.getDisplaySize();
            int width = size.x;
            int height = size.y;

            // A null or empty list leaves all three pictures hidden.
            List<String> pictureUrls = worldAnnotation.getPictureUrls();
            if  (pictureUrls != null)
            {
                int pictureCount = pictureUrls.size();
                // A count above three matches no case, so the image sizes stay as an earlier open
                // or the layout left them, while the loop below still shows the first three
                // pictures.
                switch (pictureCount)
                {
                    // A single picture spans the full display width at one sixth of its height; on
                    // a 1080×1920 display that is 1080×320.
                    case 1:
                        ViewGroup.LayoutParams params1= waImage1.getLayoutParams();
                        params1.height = height / 6;
                        params1.width = width;
                        waImage1.setLayoutParams(params1);
                        waImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    // Two pictures share one row at 80% and 20% of the width; on a display 1080
                    // pixels wide they are 864 and 216 pixels wide, both one sixth of the height
                    // tall.
                    case 2:
                        ViewGroup.LayoutParams params2= waImage1.getLayoutParams();
                        params2.height = height / 6;
                        params2.width = (int)(width * 0.8);
                        waImage1.setLayoutParams(params2);
                        params2 = waImage2.getLayoutParams();
                        params2.height = height / 6;
                        params2.width = (int)(width * 0.2);
                        waImage2.setLayoutParams(params2);
                        waImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        waImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    // The main picture is 80% wide, and the other two are squares of one twelfth
                    // of the height, e.g. 1920 / 2 / 6 = 160 pixels.
                    case 3:
                        ViewGroup.LayoutParams params3= waImage1.getLayoutParams();
                        params3.height = height / 6;
                        params3.width = (int)(width * 0.8);
                        waImage1.setLayoutParams(params3);
                        params3 = waImage2.getLayoutParams();
                        params3.height = height / 2 / 6;
                        params3.width = params3.height;
                        waImage2.setLayoutParams(params3);
                        params3 = waImage3.getLayoutParams();
                        params3.height = height / 2 / 6;
                        params3.width = params3.height;
                        waImage3.setLayoutParams(params3);
                        waImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        waImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        waImage3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                }
                // Only the first three pictures are shown
                int i = 1;
                // i goes from 1 to 3 to pick the view. A fourth URL returns from onOpen, which
                // only ends the loop because the loop is the last step.
                for (String url:pictureUrls)
                {
                    ImageView newimage = null;
                    if (i==1)
                    {
                        newimage = waImage1;
                    }
                    if (i==2)
                    {
                        newimage = waImage2;
                    }
                    if (i==3)
                    {
                        newimage =waImage3;
                    }
                    if (i==4)
                    {
                        return;
                    }

                    // Each picture that is shown also gets the fullscreen click listener.
                    newimage.setVisibility(View.VISIBLE);
                    newimage.refreshDrawableState();
                    PictureDownloader.getImageLoader().displayImage(url, newimage);
                    newimage.setOnClickListener(openFullscreenWa);
                    i++;
                }
        	}
	}  

    public Point getTopLeftDistanceFromBubbleToMap ()
    {
        return this.topLeftDistanceFromBubbleToMap;
    }

    /**
     * left centres mView horizontally within mLayout, and top aligns mView's bottom with mLayout's
     * bottom. For example, x = 100 with a layout 900 wide and a view 800 wide gives left = 150.
     */
    @Override
    public void position(int x, int y)
    {
        super.position(x, y);
        int left = x + (mLayout.getWidth() - mView.getWidth()) / 2;
        int top = y + (mLayout.getHeight() - mView.getHeight());

        this.topLeftDistanceFromBubbleToMap = new Point(left, top);
    }

    /**
     * Changes the static color for every instance but repaints only this bubble; the others pick
     * it up on their next onOpen.
     */
    public void setColor(int newcolor)
    {
           mColor = newcolor;
           changeBackgroundColor();
    }
            
	 /**
	  * Same background rebuild as in the current-location bubble: setBackgroundDrawable below API
	  * 16 and setBackground from API 16 on.
	  */
	 @SuppressLint("NewApi")
	 private void changeBackgroundColor()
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
	 
	 /**
	  * Returns null when no annotation has been opened yet or when the open one has no guid.
	  */
	 public String getWaGuid()
	 {
		 if((worldAnnotation != null) && (worldAnnotation.guid != null))
		 {
			 return worldAnnotation.guid;
		 } else
		 {
			 return null;
		 }
	 }
}
