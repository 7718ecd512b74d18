/*
 * Sizes image views and layouts as fractions of the screen size, and builds round, white-framed
 * bitmaps. getDisplaySize reads the pixel size of the display from the window manager of the
 * current activity context, and most sizing methods start from it. handlePicturesInRowRenderer
 * picks one of the cropForOne/Two/ThreePicture layouts by the number of picture URLs, then hands
 * each URL to the image loader with its own view. getFramedClippedCircle first clips a bitmap to a
 * circle and then draws it, framed, onto a slightly larger transparent bitmap.
 */
package com.zalnero.android.views.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.LoadingImageView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewHelpers {

    /*
     * Change the screen factor to vary the height of the given image
     */
    private static int screenPictureHeightFactor = 5;

    private static int screenElementSizeFactor = 4;

    /*
     * Returns width and height of the Screen (in pixel)
     */
    @SuppressLint("NewApi")
    public static Point getDisplaySize() {
        WindowManager wm = MainApplication.getCurrentActivityAppContext().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= 13) {
            // API level 13 and upper
            display.getSize(size); /* only available from API 13 */
        } else {
            // API level 12 and lower
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    public static void setCommentProfilePictureSize(ImageView profilePicture) {
        Point size = ViewHelpers.getDisplaySize();
        // Square side is an eighth of the screen width, so a 1080 px wide screen gives a 135 x 135
        // px picture.
        int comment_pic_size = size.x / 8;
        ViewGroup.LayoutParams params1 = profilePicture.getLayoutParams();
        params1.height = comment_pic_size;
        params1.width = comment_pic_size;
        profilePicture.setLayoutParams(params1);
        profilePicture.setScaleType(ScaleType.CENTER_CROP);
    }

    /*
     * Adjust the picture size for the 1 picture case in row renderer
     */
    public static void cropForOnePicture(int screen_width, int screen_height, ImageView postpicture1) {
        // The single picture takes the full width and a fifth of the height, so a 1080 x 1920
        // screen gives 1080 x 384 px.
        int crop_pic_width = screen_width;
        /* screen_height factor */
        int crop_pic_height = screen_height / screenPictureHeightFactor;
        ViewGroup.LayoutParams params1 = postpicture1.getLayoutParams();
        params1.height = crop_pic_height;
        params1.width = crop_pic_width;
        postpicture1.setLayoutParams(params1);
        postpicture1.setScaleType(ScaleType.CENTER_CROP);
    }

    /* Adjust the picture size for the 2 pictures case in row renderer */
    public static void cropForTwoPicture(int screen_width, int screen_height, ImageView postpicture1, ImageView postpicture2) {
        int crop_pic_height = screen_height / screenPictureHeightFactor;
        ViewGroup.LayoutParams params1 = postpicture1.getLayoutParams();
        ViewGroup.LayoutParams params2 = postpicture2.getLayoutParams();
        params1.height = crop_pic_height;
        // The width is split 80/20 and both views share one height, so a 1080 x 1920 screen gives
        // 864 x 384 and 216 x 384 px.
        params1.width = (int) (screen_width * 0.8);
        params2.height = crop_pic_height;
        params2.width = (int) (screen_width * 0.2);
        postpicture1.setLayoutParams(params1);
        postpicture2.setLayoutParams(params2);
        postpicture1.setScaleType(ScaleType.CENTER_CROP);
        postpicture2.setScaleType(ScaleType.CENTER_CROP);
    }

    /* Adjust the picture size for the 3 pictures case in row renderer */
    public static void cropForThreePicture(int screen_width, int screen_height, ImageView postpicture1, ImageView postpicture2, ImageView postpicture3) {
        ViewGroup.LayoutParams params1 = postpicture1.getLayoutParams();
        params1.height = screen_height / screenPictureHeightFactor;
        params1.width = (int) (screen_width * 0.8);
        ViewGroup.LayoutParams params2 = postpicture2.getLayoutParams();
        // The two small views are half the main height, so together they match it: on 1080 x 1920
        // the main view is 864 x 384 and the small ones are 216 x 192 each.
        params2.height = screen_height / 2 / screenPictureHeightFactor;
        params2.width = (int) (screen_width * 0.2);
        ViewGroup.LayoutParams params3 = postpicture3.getLayoutParams();
        params3.height = screen_height / 2 / screenPictureHeightFactor;
        params3.width = (int) (screen_width * 0.2);
        postpicture1.setLayoutParams(params1);
        postpicture2.setLayoutParams(params2);
        postpicture3.setLayoutParams(params3);
        postpicture1.setScaleType(ScaleType.CENTER_CROP);
        postpicture2.setScaleType(ScaleType.CENTER_CROP);
        postpicture3.setScaleType(ScaleType.CENTER_CROP);
    }

    /* Adjust the picture size in user profile page for the main picture */
    public static void cropUserProfilMainPicture(int screen_width, int screen_height, ImageView postpicture1) {
        // Multiplying before dividing keeps integer precision. The result is a square a third of
        // the width, so 1080 px gives 360 x 360.
        int crop_pic_width = screen_width * 100 / 300;
        ViewGroup.LayoutParams params1 = postpicture1.getLayoutParams();
        params1.height = crop_pic_width;
        params1.width = crop_pic_width;
        postpicture1.setLayoutParams(params1);
        postpicture1.setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Same as the overload above, taking the width and height from a Point such as the one
     * getDisplaySize returns.
     */
    public static void cropUserProfilMainPicture(Point size, ImageView postpicture1) {
        cropUserProfilMainPicture(size.x, size.y, postpicture1);
    }

    /*
     * Count line separators in the given text
     */
    private static int countNewLines(String text) {
        String NEW_LINE = System.getProperty("line.separator");
        int lines = 0;
        // The platform line separator is used as a regex group, and each non-overlapping match
        // adds one, so text with no separator returns 0.
        Matcher m = Pattern.compile("(" + NEW_LINE + ")").matcher(text);
        while (m.find()) {
            lines++;
        }
        return lines;
    }

    public static void changeAnnnotationBody(String commenttext) {
        if (commenttext.length() <= 200) {
            int lines = countNewLines(commenttext);
        }
    }

    /*
     * Adjust the canvas in RowRenderer
     */
    public static void handlePicturesInRowRenderer(WorldAnnotationTag annotationTag, ImageLoader imageLoader, ImageView postpicture1, ImageView postpicture2, ImageView postpicture3) {
        Point size = getDisplaySize();
        int screen_width = size.x;
        int screen_height = size.y;
        List<String> pictureUrls = annotationTag.worldAnnotation.getPictureUrls();
        // A null list leaves all three views untouched. An empty list or one with more than three
        // URLs falls to the default case, so no view is resized.
        if (pictureUrls != null) {
            int i = 1;
            int pic_case = pictureUrls.size();
            switch (pic_case) {
                case 1:
                    cropForOnePicture(screen_width, screen_height, postpicture1);
                    break;
                case 2:
                    cropForTwoPicture(screen_width, screen_height, postpicture1, postpicture2);
                    break;
                case 3:
                    cropForThreePicture(screen_width, screen_height, postpicture1, postpicture2, postpicture3);
                    break;
                default:
                    break;
            }
            // The counter maps the first three URLs to the three views in order and stops when it
            // reaches 4. A view with no matching URL keeps whatever visibility it had before.
            for (String thumbnail : pictureUrls) {
                ImageView newimage = null;
                if (i == 1)
                    newimage = postpicture1;
                if (i == 2)
                    newimage = postpicture2;
                if (i == 3)
                    newimage = postpicture3;
                // at most three pictures are shown
                if (i == 4)
                    break;
                newimage.setVisibility(View.VISIBLE);
                // A LoadingImageView gets reset and arangeProgressbar called before the loader
                // receives the URL.
                if (newimage instanceof LoadingImageView) {
                    ((LoadingImageView) newimage).reset();
                    ((LoadingImageView) newimage).arangeProgressbar();
                }
                // The image loader fetches and sets the image asynchronously, so the view may
                // still be empty when this method returns.
                imageLoader.displayImage(thumbnail, newimage);
                i++;
            }
        }
    }

    /*
     * Adjust the canvas in Post Page View
     */
    public static void handlePicturesInPostView(ImageView[] uploadedpic) {
        Point size = getDisplaySize();
        int screen_width = size.x;
        int screen_height = size.y;
        // The array needs at least three elements; otherwise these reads throw
        // ArrayIndexOutOfBoundsException.
        ImageView postpicture1 = uploadedpic[0];
        ImageView postpicture2 = uploadedpic[1];
        ImageView postpicture3 = uploadedpic[2];

        // This local factor of 6 shadows the class field of 5, so post pictures are shorter than
        // row pictures. On 1080 x 1920 they are 756 x 320 and 324 x 160 px.
        int screenPictureHeightFactor = 6;
        ViewGroup.LayoutParams params1 = postpicture1.getLayoutParams();
        params1.height = screen_height / screenPictureHeightFactor;
        params1.width = (int) (screen_width * 0.7);
        ViewGroup.LayoutParams params2 = postpicture2.getLayoutParams();
        params2.height = screen_height / 2 / screenPictureHeightFactor;
        params2.width = (int) (screen_width * 0.3);
        ViewGroup.LayoutParams params3 = postpicture3.getLayoutParams();
        params3.height = screen_height / 2 / screenPictureHeightFactor;
        params3.width = (int) (screen_width * 0.3);
        postpicture1.setLayoutParams(params1);
        postpicture2.setLayoutParams(params2);
        postpicture3.setLayoutParams(params3);
        postpicture1.setScaleType(ScaleType.CENTER_CROP);
        postpicture2.setScaleType(ScaleType.CENTER_CROP);
        postpicture3.setScaleType(ScaleType.CENTER_CROP);
    }

    /*
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int getPixelFromDp(int dp) {
        Resources r = MainApplication.getAppContext().getResources();
        // applyDimension multiplies dp by the display density, and the cast truncates the result.
        // For example, 10 dp at density 1.5 gives 15 px, and 3 dp at density 1.33 gives 3.99,
        // which becomes 3.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /*
     * Removes leading and trailing whitespace
     */
    public static String trimAllLeadingAndTailingWhiteSpaces(String string) {
        // The first pass strips leading whitespace and the second strips trailing whitespace. A
        // string of only whitespace becomes empty.
        return string.replaceAll("^\\s+", "").replaceAll("\\s+$", "");
    }

    public static void setItemHeight(boolean hasPictures, RelativeLayout layout) {
        Point size = ViewHelpers.getDisplaySize();
        int height = size.y;
        if (hasPictures) {
            // Items with pictures get a minimum height of a third of the screen height, and others
            // a fifth, so 1920 px gives 640 or 384.
            layout.setMinimumHeight(height / 3);
        } else {
            layout.setMinimumHeight(height / 5);
        }
    }

    public static void setSwipeOffset(SwipeListView commentsListView) {
        Point screenSize = getDisplaySize();
        // The left offset is 15 percent of the screen width, so 1080 px gives 162.0.
        float leftOffset = screenSize.x * 0.15f;
        commentsListView.setLeftOffset(leftOffset);
    }

    /*
     * Returns a circle shaped bitmap from any bitmap
     */
    private static Bitmap getBitmapClippedCircle(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Path path = new Path();
        // The centre uses integer halves and the radius is half the shorter side. A 100 x 60
        // bitmap gives centre (50, 30) and radius 30. Pixels outside the circle stay transparent
        // because the new ARGB_8888 bitmap starts transparent.
        path.addCircle((float) (width / 2), (float) (height / 2), (float) Math.min((width / 2), (height / 2)), Path.Direction.CCW);
        final Canvas canvas = new Canvas(outputBitmap);
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return outputBitmap;
    }

    /*
     * Return a framed of a circle shaped bitmap
     */
    private static Bitmap drawCircleFromBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int radius = Math.min(h / 2, w / 2);
        // The output is 8 px larger in each dimension, leaving a 4 px margin on every side. A 100
        // x 100 input gives a 108 x 108 output with the circle centred at (54, 54) and radius 50.
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Style.FILL);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        // With SRC_IN, the bitmap is drawn only where the filled circle already has pixels, so it
        // takes on the circle's shape.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bitmap, 4, 4, p);
        p.setXfermode(null);
        p.setStyle(Style.STROKE);
        p.setColor(Color.WHITE);
        // The stroke is centred on the circle, so its 3 px width reaches 1.5 px beyond the radius
        // and stays inside the 4 px margin.
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output;
    }

    private static Bitmap drawCircleFromDrawableIcon(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int radius = Math.min(h / 2, w / 2);
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Style.FILL);
        // The disc is filled with a translucent grey from resources, and no transfer mode is set,
        // so the icon is drawn over the grey disc instead of being masked by it.
        p.setColor(MainApplication.getAppContext().getResources().getColor(R.color.zalnero_light_grey_transparent));
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        c.drawBitmap(bitmap, 4, 4, p);
        p.setXfermode(null);
        p.setStyle(Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output;
    }

    /**
     * Both branches clip to a circle first. fromImageLoader selects between the masked frame and
     * the frame on a grey backing disc.
     */
    public static Bitmap getFramedClippedCircle(Bitmap bitmap, boolean fromImageLoader) {
        if (fromImageLoader)
            return drawCircleFromBitmap(getBitmapClippedCircle(bitmap));
        else
            return drawCircleFromDrawableIcon(getBitmapClippedCircle(bitmap));
    }

}
