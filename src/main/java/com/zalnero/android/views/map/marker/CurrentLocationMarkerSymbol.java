/*
 * Produces the map marker symbol for the user's current location. createBitmap tries to load a
 * profile picture (for the given nickname, or for the signed-in user when it is null) at one
 * eighteenth of the display width and frame it as a circle. If that yields no bitmap, it draws the
 * ic_currentlocation drawable tinted pink and capped at one sixteenth of the display width. As a
 * last resort it converts ic_action_place. The symbol returns its own mBitmap from getBitmap, and
 * renewBitmap replaces that bitmap so the marker can show a new picture.
 */
package com.zalnero.android.views.map.marker;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.user.UserData;

import java.net.ConnectException;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class CurrentLocationMarkerSymbol extends MarkerSymbol
{
    /**
     * Kept apart from the bitmap given to the superclass, so renewBitmap can change what getBitmap
     * returns.
     */
    private Bitmap mBitmap;

    public CurrentLocationMarkerSymbol(Bitmap bitmap)
    {
        super(bitmap, MarkerItem.HotspotPlace.NONE, false);
        this.mBitmap = bitmap;
    }

    /**
     * Reloads synchronously through createBitmap; a null nickname means the signed-in user.
     */
    public void renewBitmap(UserNickname userNickname)
    {
        this.mBitmap = createBitmap(userNickname);
    }

    @Override
    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    /**
     * Being static, it needs no instance, so it can produce the bitmap passed to the constructor
     * as well as serve renewBitmap.
     */
    public static Bitmap createBitmap(UserNickname userNickname)
    {
        android.graphics.Bitmap workingBitmap =  null;

        try
        {
            // If the user data is not loaded yet, the exception is caught, workingBitmap stays
            // null, and the fallback icon is drawn.
            if(userNickname==null)
            {
                UserData userData = AndroidZalneroAPIHelper.getUserData();
                userNickname = userData.userNickName;
            }

            String pictureUrlString = AndroidZalneroAPIHelper.getRevealAPI()
                    .getUserAPI().getPictureUrlForUserName(userNickname);

            // Example: on a display 1080 pixels wide, the target size is 1080 / 18 = 60 pixels
            // square. loadImageSync is synchronous, so the caller waits for the download.
            int startersize =  ViewHelpers.getDisplaySize().x / 18;
            ImageSize targetSize = new ImageSize(startersize, startersize);
            workingBitmap = PictureDownloader.getImageLoader().loadImageSync(pictureUrlString, targetSize);
            workingBitmap = ViewHelpers.getFramedClippedCircle(workingBitmap, true);
        }
        catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e)
        {
            e.printStackTrace();
        } catch (ConnectException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            // This last catch takes every other failure, so no error here propagates and each one
            // leads to the null check below.
            e.printStackTrace();
        }

        // Fall back to the tinted default location icon when no profile picture could be loaded
        if(workingBitmap == null)
        {
            try
            {
                Drawable orgDrawable = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_currentlocation);
                Drawable d = orgDrawable.getConstantState().newDrawable();

                // With the scale fixed at 1, the icon keeps its intrinsic size unless that size
                // exceeds the cap below.
                float scale = 1;

                int width = (int) (d.getIntrinsicWidth() * scale);
                int height = (int) (d.getIntrinsicHeight() * scale);

                // Only the width is compared. When it is too wide, both sides become maxSize; for
                // example, on a display 1080 pixels wide a 96×96 icon becomes 67×67.
                int maxSize = ViewHelpers.getDisplaySize().x / 16;
                if(width > maxSize)
                {
                    height = width = maxSize;
                }

                workingBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(workingBitmap);

                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                // MULTIPLY tints the icon's pixels with the pink transparent color.
                d.setColorFilter(MainApplication.getAppContext().getResources().getColor(R.color.zalnero_pink_transparent), PorterDuff.Mode.MULTIPLY);
                d.draw(canvas);

                workingBitmap = ViewHelpers.getFramedClippedCircle(workingBitmap, false);
            } catch(Exception e)
            {
                // If building the fallback fails, ic_action_place is converted directly, without
                // circle framing.
                e.printStackTrace();
                return AndroidGraphics.drawableToBitmap( MainApplication.getAppContext().getResources(), R.drawable.ic_action_place);
            }
        }

        // Wraps the Android bitmap in the map library's bitmap type that MarkerSymbol expects.
        return new AndroidBitmap(workingBitmap);
    }
}
