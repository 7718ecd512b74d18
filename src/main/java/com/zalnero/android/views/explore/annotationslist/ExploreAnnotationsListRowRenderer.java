/*
 * Renders each WorldAnnotation into a recycled row of a swipe list, filling in the poster name,
 * place and distance, creation time, body, tags, comment count, favourite mark and up to three
 * pictures. The activity, image loader, current location, date formatter and first-row padding are
 * static, so every instance shares them, and the constructor must run before any row is rendered.
 * The location arrives either from a lookup on the app executor or from LocationUpdate events on
 * the event bus. Both routes go through onEventBackgroundThread, which stores the location and
 * then asks the list adapter, on the main thread, to redraw, so rows gain their distance text.
 */
package com.zalnero.android.views.explore.annotationslist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.LoadingImageView;
import com.zalnero.android.customisations.views.pushswipelistview.InvalidateableElementListAdapter;
import com.zalnero.android.customisations.views.pushswipelistview.ListItemRenderer;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.locationscanners.ClientLocationScanResult;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.RowRendererDropDown;
import com.zalnero.android.views.explore.MainExploreView;
import com.zalnero.android.views.utils.CommonListener;
import com.zalnero.android.views.utils.TagViewHolder;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.android.views.utils.WorldAnnotationTag;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.placeandlocation.place.utils.DistanceUtils;
import com.zalnero.user.UserData;
import com.zalnero.worldannotation.WorldAnnotation;

import java.text.SimpleDateFormat;

@SuppressLint("NewApi")
public class ExploreAnnotationsListRowRenderer implements ListItemRenderer<WorldAnnotation>{

	/**
	 * Holds the views found once when a row is inflated; it is stored as the row's tag, so a
	 * recycled row skips findViewById, and the inherited worldAnnotationTag names the annotation
	 * the row currently shows.
	 */
	public static class MyHolder extends TagViewHolder  {
    	public FrameLayout.LayoutParams outerrowlayoutparams;
    	public TextView postername;
    	public TextView localCreationDate;
    	public TextView posterlocation;
        public TextView annotationBody;
        public LoadingImageView postpicture1;
        public LoadingImageView postpicture2;
        public LoadingImageView postpicture3;
        public RelativeLayout listItemExploreFrontLayout;
        public FrameLayout outerrowlayout;
        public TextView commentCounterText;
        public ImageView commentCounterImage;
        public ImageView favoriteIcon;
        public ImageView tagsIcon;
        public TextView tagsTextView;
        private ImageButton dropDownButton;
        /**
         * Created once per inflated row, with its listener on dropDownButton; each render points
         * it at the row's current annotation tag.
         */
        public RowRendererDropDown dropdown;
     
    }
	

	static int height, width;
	/**
	 * Static and overwritten by every constructor; only the row at position 0 gets it, so the
	 * first row starts below the sliding panel.
	 */
	static int topPadding =0;
	public static View.OnClickListener  commenterpicturelistener;
	private static Activity activity;
	private static ImageLoader loader;
	/**
	 * Shared by all instances and null until a location arrives; while it is null, rows show no
	 * distance.
	 */
	private static ClientLocationScanResult currentlocation;
	/**
	 * True when a recycled row already shows the same annotation guid and revision; pictures are
	 * then left as they are rather than hidden and loaded again.
	 */
	private boolean isrerendering = false;
	/**
	 * Bound to the main looper so the adapter refresh started from a background thread runs on the
	 * UI thread.
	 */
	private static Handler mhandler = new Handler(Looper.getMainLooper());
	private SwipeListView correspondingListview;
	private MainExploreView mainview;
	
	/**
	 * Static; each constructor sets its pattern again.
	 */
	private static  SimpleDateFormat formater = new SimpleDateFormat();
	
	/**
	 * Registers on the event bus so LocationUpdate events reach onEventBackgroundThread, and
	 * starts a location lookup. Top padding is the sliding panel's height plus 6dp converted to
	 * pixels.
	 */
	public ExploreAnnotationsListRowRenderer(Activity activity , ImageLoader imgloader , SwipeListView corrEspondingListview, MainExploreView mainview) {
		init(activity,imgloader);
		this.correspondingListview = corrEspondingListview;
		this.mainview = mainview;
		MainApplication.eventbus.register(this);
		ensureLocationReceived();
		topPadding = mainview.getSlidingPanel().getPanelHeight() + ViewHelpers.getPixelFromDp(6); //just add some space.
		formater.applyPattern("dd.MM hh:mm:ss");
	}

	/**
	 * Runs the lookup on the app executor and does nothing once a location is known. A null result
	 * leaves currentlocation null, and each later render that lacks a location calls this again.
	 */
	private void ensureLocationReceived() {
		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (currentlocation == null ) {
					LocationUpdate currentlastlocation = RevealPlaceAndLocationService.getorRequestBestLastLocation();
					if ( currentlastlocation != null)
						onEventBackgroundThread(currentlastlocation);
				}
			}
		});
	}

	private void init(Activity activity , ImageLoader imgloader) {
		ExploreAnnotationsListRowRenderer.activity = activity;
		loader = imgloader;
	}

	@Override
	public View renderComment(View convertView, final WorldAnnotation worldAnnotation, final int position, ViewGroup parent) {
		// Reset on every call because the field is shared by all renders of this instance.
		isrerendering = false;
		MyHolder holder;

		// New row: inflate it, look up its views and wire its listeners once; later renders of
		// this view only update the data.
		if (convertView == null) {

			holder = new MyHolder();

			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.listitem_explore,parent, false);
            // One tag object is shared by the three pictures and the dropdown, so their click
            // listeners find the annotation through it; its fields are overwritten on every
            // render.
            final WorldAnnotationTag tag = new WorldAnnotationTag(worldAnnotation,position);
			holder.worldAnnotationTag = tag;
     
            holder.listItemExploreFrontLayout = (RelativeLayout) convertView.findViewById(R.id.listitem_explore_front);
            
            holder.postername = (TextView) convertView.findViewById(R.id.listitem_explore_postername_textview);
            
            holder.localCreationDate = (TextView) convertView.findViewById(R.id.listitem_explore_commentdate_textview);
            
            holder.annotationBody = (TextView) convertView.findViewById(R.id.listitem_explore_annotationbody_textview);
            
            holder.tagsTextView = (TextView) convertView.findViewById(R.id.listitem_explore_tags_textview);
            
            holder.tagsIcon = (ImageView) convertView.findViewById(R.id.listitem_explore_tags_imageview);
            
            holder.commentCounterImage = (ImageView) convertView.findViewById(R.id.listitem_explore_commentcounter_imageview);
                        
            holder.commentCounterText = (TextView) convertView.findViewById(R.id.listitem_explore_commentcounter_textview);
            
            holder.posterlocation = (TextView) convertView.findViewById(R.id.listitem_explore_posterlocation_textview);
            
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.listitem_explore_favoriteicon_button);
            
            holder.dropDownButton = (ImageButton) convertView.findViewById(R.id.listitem_explore_dropdown_imagebutton);
            
            
            
            
            holder.postpicture1 = (LoadingImageView) convertView.findViewById(R.id.listitem_explore_annotationpic1_image);
            holder.postpicture1.addLoadingIndicatorParentRealtiveLayout(loader);
            holder.postpicture1.setRefreshButtonClickedListner(CommonListener.refreshButtonClickedListner);
            
            holder.postpicture2 = (LoadingImageView) convertView.findViewById(R.id.listitem_explore_annotationpic2_image);
            holder.postpicture2.setRefreshButtonClickedListner(CommonListener.refreshButtonClickedListner);
            holder.postpicture2.addLoadingIndicatorParentRealtiveLayout(loader);
            
            holder.postpicture3 = (LoadingImageView) convertView.findViewById(R.id.listitem_explore_annotationpic3_image);
            holder.postpicture3.addLoadingIndicatorParentRealtiveLayout(loader);
            holder.postpicture3.setRefreshButtonClickedListner(CommonListener.refreshButtonClickedListner);
           
            holder.postpicture1.setTag(tag);
            holder.postpicture2.setTag(tag);
            holder.postpicture3.setTag(tag);
            holder.postpicture1.setOnClickListener(CommonListener.worldAnnotationImageclicklistner);
            holder.postpicture2.setOnClickListener(CommonListener.worldAnnotationImageclicklistner);
            holder.postpicture3.setOnClickListener(CommonListener.worldAnnotationImageclicklistner);

            convertView.setTag(holder);
            convertView.setOnClickListener(CommonListener.openFullScreenWorldAnnotationOnClickListener);


            // Every optional view starts hidden and is shown further down only when the annotation
            // has data for it.
            holder.postpicture1.setVisibility(View.GONE);
            holder.postpicture2.setVisibility(View.GONE);
            holder.postpicture3.setVisibility(View.GONE);
            holder.annotationBody.setVisibility(View.GONE);
            holder.favoriteIcon.setVisibility(View.GONE);
            holder.tagsIcon.setVisibility(View.GONE);
            holder.tagsTextView.setVisibility(View.GONE);
            holder.commentCounterImage.setVisibility(View.GONE);
            holder.commentCounterText.setVisibility(View.GONE);
            
            
            holder.dropdown = new RowRendererDropDown();
            
            holder.dropDownButton.setOnClickListener(holder.dropdown.getListener());
            

		} else {
			holder = (MyHolder) convertView.getTag();
			// The tag's annotation may be null, and the catch leaves isrerendering false. Example:
			// stored and new guid match and both revisions are 3, so isrerendering becomes true,
			// picture visibility is kept, and the picture loading further down is skipped.
			try {
				if (holder.worldAnnotationTag.worldAnnotation.guid.equals(worldAnnotation.guid)
						&& holder.worldAnnotationTag.worldAnnotation.revision == worldAnnotation.revision)
					isrerendering = true;

			} catch (Exception e) {
				//do nothing worldannotation still null
			}
			if (!isrerendering) {
				holder.postpicture1.setVisibility(View.GONE);
				holder.postpicture2.setVisibility(View.GONE);
				holder.postpicture3.setVisibility(View.GONE);
			}
	            // Views other than the pictures are hidden on every recycle, because a recycled
	            // row may still show the previous annotation's body, tags or counter.
	            holder.annotationBody.setVisibility(View.GONE);
	            holder.favoriteIcon.setVisibility(View.GONE);
	            holder.tagsIcon.setVisibility(View.GONE);
	            holder.tagsTextView.setVisibility(View.GONE);
	            holder.commentCounterImage.setVisibility(View.GONE);
	            holder.commentCounterText.setVisibility(View.GONE);

		}
		
		// Updating the shared tag in place makes the picture and dropdown listeners act on the
		// annotation now shown.
		holder.worldAnnotationTag.worldAnnotation = worldAnnotation;
		holder.worldAnnotationTag.listPosition = position;
		holder.dropdown.setWorldAnnotationTag(holder.worldAnnotationTag);
		((SwipeListView)parent).recycle(convertView, position);
		

		//do placetext and distance.
		//distance
		
		String posterLocation = "";
		// The distance is wrapped in parentheses only when a place name comes before it. With
		// place "Cafe" the text becomes "@Cafe (" + distance + " " + away + ")"; without a place
		// it is just distance, space and the away string.
		String temp = "(";
		String temp2 = ")";
		
		if ( (worldAnnotation.placeOrHappening != null ) &&  (worldAnnotation.placeOrHappening.usedName != null) && ( ! worldAnnotation.placeOrHappening.usedName.equals("") )) {
			posterLocation += "@" + worldAnnotation.placeOrHappening.usedName + " ";
		} 
		else {
			temp = "";
			temp2 = "";
		 }

		// With no location or no annotation position, the distance is left out and a new lookup is
		// started; the refresh it triggers renders the row again.
		if (currentlocation != null && worldAnnotation.position != null) {
			DistanceUtils.FuzzifiedDistance distance = DistanceUtils.fuzzyDistanceTo(worldAnnotation.position, currentlocation.currentlocation);
			posterLocation += temp + distance.distanceString + " " + MainApplication.getAppContext().getString(R.string.away) + temp2;
		}
		else {
			ensureLocationReceived();
		}
		
		
		holder.posterlocation.setText(posterLocation);
		// A post that is new and not yet published shows the pending label, a published post with
		// a date shows relative time, and anything else clears the text a recycled row may still
		// hold.
		if ((!worldAnnotation.isPublished) && worldAnnotation.isNewPosted) {
			holder.localCreationDate.setText(R.string.post_pending);
		}
		else {
			if ( (worldAnnotation.isPublished) && (worldAnnotation.localCreationDate != null)) {
				holder.localCreationDate.setText(MainApplication.mBrivaDexFormatter.formatDistance(worldAnnotation.localCreationDate));
			}
			else {
				holder.localCreationDate.setText("");
			}
		}
		
        // A null or empty body keeps the body view hidden from the reset above.
        if ((worldAnnotation.annotationBody != null) && (!worldAnnotation.annotationBody.equals("")) ) {
            holder.annotationBody.setText(worldAnnotation.annotationBody);
            holder.annotationBody.setVisibility(View.VISIBLE);
        }
        
        if (worldAnnotation.annotatingUserNickName != null) {
        	holder.postername.setText(worldAnnotation.annotatingUserNickName.nickName);
        }
        else {
        	holder.postername.setText(R.string.unknown_poster);
        }
      
        UserData ud = null;
        // User data may not be loaded yet; the exception is swallowed and ud stays null.
        try { ud = AndroidZalneroAPIHelper.getUserData(); } catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) { }
        
        if (ud != null) {
            UserNickname userNickName = ud.userNickName;
            if (worldAnnotation.annotatingUserId != null) {
                if (worldAnnotation.annotatingUserId.equals(ud.id)) {
                    // this is a annotation of the current user
                }
            }        	
        }
        
        if (worldAnnotation.isSavedByYou()) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);

        } 
        
        // Pictures are handled only for a new or changed annotation, so a redraw of the same
        // revision does not reload its images.
        if (!isrerendering) ViewHelpers.handlePicturesInRowRenderer(holder.worldAnnotationTag, loader, holder.postpicture1, holder.postpicture2, holder.postpicture3);
        
        // The front layout's height depends on whether the annotation has any picture URLs.
        if (worldAnnotation.getPictureUrls().isEmpty()) {
        	ViewHelpers.setItemHeight(false, holder.listItemExploreFrontLayout);
        }
        else {
        	ViewHelpers.setItemHeight(true, holder.listItemExploreFrontLayout);        	
        }
        
        // Other positions set the top padding back to 0 because a recycled view may have been row
        // 0 before.
        if ( position == 0 ) {
        	convertView.setPadding(convertView.getPaddingLeft(), topPadding, convertView.getPaddingRight(), convertView.getPaddingBottom());
        }
        else {
        	convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(), convertView.getPaddingBottom());
        }
        
        String tags= "";
        // An empty string means there are no hashtags; otherwise the string is HTML and is parsed
        // before display.
        tags = Tag.convertWorldAnnotationHashTagsToHtmlString(worldAnnotation);
        
        if (!tags.equals("")) {
            holder.tagsIcon.setVisibility(View.VISIBLE);
            holder.tagsTextView.setVisibility(View.VISIBLE);
            holder.tagsTextView.setText(Html.fromHtml(tags));        	
        }
        
        
        // A count of zero or less keeps the counter hidden; exactly 1 picks the singular format
        // string, and any higher count picks the plural one, with the count filled in.
        if (worldAnnotation.commentCount > 0) {
            holder.commentCounterImage.setVisibility(View.VISIBLE);
            holder.commentCounterText.setVisibility(View.VISIBLE);
            if (worldAnnotation.commentCount == 1) {
                holder.commentCounterText.setText(String.format(MainApplication.getAppContext().getResources().getString(R.string.one_comment),worldAnnotation.commentCount));
            }
            else holder.commentCounterText.setText(String.format(MainApplication.getAppContext().getResources().getString(R.string.n_comments),worldAnnotation.commentCount));
        }
        
        
        convertView.invalidate();
		return convertView;
	}

	 /**
	  * Called by the event bus for LocationUpdate events and directly by ensureLocationReceived.
	  * It stores the location in the shared static field, then posts a notifyDataSetChanged to the
	  * main thread so visible rows render again with distance text. The casts require the list's
	  * adapter to be a HeaderViewListAdapter wrapping an InvalidateableElementListAdapter, or a
	  * ClassCastException is thrown.
	  */
	 public void onEventBackgroundThread(LocationUpdate location) {
	        currentlocation = location.location;
	        mhandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Checked inside the posted task, when it runs on the main thread.
					if (correspondingListview != null) {
						((InvalidateableElementListAdapter)((HeaderViewListAdapter)correspondingListview.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
					}
					
				}
			});
		 	
       
	 }  
}
