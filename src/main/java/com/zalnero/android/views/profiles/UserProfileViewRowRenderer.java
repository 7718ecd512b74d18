/*
 * Renders WorldAnnotation items as rows of the profile list, reusing inflated rows through a
 * MyHolder cached in each row view's tag. The constructor stores the activity and image loader in
 * static fields, registers the instance on the application event bus and starts a background
 * lookup of the last known location. When a LocationUpdate arrives, the static current location is
 * replaced and a task posted to the main looper tells the list's wrapped adapter to refresh, so
 * rows render again with a distance text. Activity, loader, location, view mode and top padding
 * are static, so every instance shares them.
 */
package com.zalnero.android.views.profiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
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
import com.zalnero.android.views.utils.CommonListener;
import com.zalnero.android.views.utils.TagViewHolder;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.android.views.utils.WorldAnnotationTag;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.placeandlocation.place.utils.DistanceUtils;
import com.zalnero.user.UserData;
import com.zalnero.worldannotation.WorldAnnotation;

/**
 * This is the class that renders a Worldannotation object to a list item for the user profile
 * list view.
 * 
 */
@SuppressLint("NewApi")
public class UserProfileViewRowRenderer
		implements
		ListItemRenderer<WorldAnnotation>
{

	/**
	 * 
	 * @param mode
	 *            "MyPins" or "MyWorldAnnotations" else return
	 *            false
	 * @return true if mode is known
	 */
	public static boolean setViewMode(String mode)
	{
		// A null mode throws NullPointerException here, and an unknown string leaves viewMode
		// unchanged; for example "MyPins" is stored and returns true, while "Pins" returns false.
		if ((mode.equals("MyPins"))
				|| (mode.equals("MyWorldAnnotations"))
				)
		{
			viewMode = mode;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * RowRenderer List item holder. Caches List item views.
	 **/
	public static class MyHolder extends TagViewHolder
	{
		/**
		 * These views are looked up once when a row is inflated in renderComment and reused each
		 * time the row is recycled.
		 */
		public TextView				posterlocation;
		public LoadingImageView		postpicture1;
		public LoadingImageView		postpicture2;
		public LoadingImageView		postpicture3;
		public TextView				localCreationDate;

		public TextView				annotationBody;
		public TextView				postername;

		public RelativeLayout	listItemProfileFrontLayout;

		public ImageView			tagsIcon;
		public TextView				tagsTextView;
		public ImageView			commentCounterImage;
		public TextView				commentCounterText;
	}
	
	public interface ViewEventsListener
	{
		/**
		 * Receives the WorldAnnotationTag read from the clicked view's tag.
		 */
		public abstract void onUnPinButtonPressed(WorldAnnotationTag tag);
	}

	/**
	 * Static, so the activity from the most recently constructed renderer is the one every
	 * instance uses to inflate rows.
	 */
	private static Activity					hostActivity		= null;
	public static View.OnClickListener		commenterpicturelistener;

	/**
	 * Null until the first location arrives; while null, rows show no distance and each render
	 * calls ensureLocationReceived again.
	 */
	private static ClientLocationScanResult	currentlocation		= null;
	/**
	 * Bound to the main looper so the adapter refresh started from a background location event
	 * runs on the UI thread.
	 */
	private static Handler					mhandler			= new Handler(Looper
																		.getMainLooper());

	// Image Loader variables
	private static ImageLoader				loader;
	private static String					viewMode			= "MyPins";

	private View.OnClickListener			unPinlistener		= new View.OnClickListener()
																{
																	@Override
																	public void onClick(View v)
																	{
																		// The clicked view must carry a WorldAnnotationTag
																		// as its tag, or this cast throws
																		// ClassCastException.
																		listener.onUnPinButtonPressed((WorldAnnotationTag) v
																				.getTag());
																	}
																};
	/**
	 * Set for a recycled row that last showed the same guid and revision; its pictures are then
	 * neither hidden nor reloaded, so images already loaded stay in place.
	 */
	private boolean							isrerendering		= false;

	// top padding applied to the first worldannotation in the list
	static int								topPadding			= 0;

	/**
	 * The listview that this render is applied in
	 */
	private SwipeListView 					correspondingListview;

	private UserProfileView					parentUserProfileView;
	
	private ViewEventsListener				listener;

	/**
	 * correspondingListview is assigned before bus registration and the location lookup, so a
	 * location update delivered right away can reach the list.
	 */
	public UserProfileViewRowRenderer(Activity activity, ImageLoader imgloader, ViewEventsListener listener, UserProfileView parent, SwipeListView correspondingListview)
	{
		init(activity, imgloader);
		this.correspondingListview = correspondingListview;
		MainApplication.eventbus.register(this);
		ensureLocationReceived();
		parentUserProfileView = parent;
		this.listener = listener;
	}

	private void init(Activity activity, ImageLoader imgloader)
	{
		hostActivity = activity;
		loader = imgloader;
	}
	
	/**
	 * Runs on the application executor; if a location is already known it does nothing, otherwise
	 * a non-null last location from the service is passed through onEventBackgroundThread, which
	 * also triggers the list refresh.
	 */
	private void ensureLocationReceived()
	{
		MainApplication.getExecutor().execute(new Runnable() {
			
			@Override
			public void run()
			{
				if(currentlocation == null){
					LocationUpdate currentlastlocation = RevealPlaceAndLocationService.getorRequestBestLastLocation();
					if(currentlastlocation != null)
						onEventBackgroundThread(currentlastlocation);
				}
			}
		});
	}

	/**
	 * A null convertView is inflated and wired up once, while a recycled one reuses its holder;
	 * both paths hide the optional views and then show only those that this annotation has data
	 * for.
	 */
	@Override
	public View renderComment(
			View convertView,
			WorldAnnotation currentWorldAnnotation,
			int position,
			ViewGroup parent)
	{
		isrerendering = false;
		MyHolder holder;
		if (convertView == null)
		{
			holder = new MyHolder();
			LayoutInflater inflater = hostActivity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.listitem_profile, parent, false);
			// The three picture views share this one tag object, so updating it in place below
			// retargets their click handlers without setting the tags again.
			holder.worldAnnotationTag = new WorldAnnotationTag(currentWorldAnnotation, position);

			holder.listItemProfileFrontLayout = (RelativeLayout) convertView
					.findViewById(R.id.listitem_profile_front);
			
			holder.postername = (TextView) convertView
					.findViewById(R.id.listitem_profile_postername_textview);
			holder.localCreationDate = (TextView) convertView
					.findViewById(R.id.listitem_profile_commentdate_textview);
			holder.annotationBody = (TextView) convertView
					.findViewById(R.id.listitem_profile_annotationbody_textview);

			holder.tagsIcon = (ImageView) convertView.findViewById(R.id.listitem_profile_tags_imageview);
			holder.tagsTextView = (TextView) convertView.findViewById(R.id.listitem_profile_tags_textview);
			holder.commentCounterImage = (ImageView) convertView.findViewById(R.id.listitem_profile_commentcounter_imageview);
			holder.commentCounterText = (TextView) convertView.findViewById(R.id.listitem_profile_commentcounter_textview);
			holder.posterlocation = (TextView) convertView
					.findViewById(R.id.listitem_profile_posterlocation_textview);
			holder.postpicture1 = (LoadingImageView) convertView
					.findViewById(R.id.listitem_profile_annotationpic1_image);
			holder.postpicture1.addLoadingIndicatorParentRealtiveLayout(loader);
			holder.postpicture1.setRefreshButtonClickedListner(CommonListener.refreshButtonClickedListner);
			holder.postpicture2 = (LoadingImageView) convertView
					.findViewById(R.id.listitem_profile_annotationpic2_image);
			holder.postpicture2.addLoadingIndicatorParentRealtiveLayout(loader);
			holder.postpicture2.setRefreshButtonClickedListner(CommonListener.refreshButtonClickedListner);
			holder.postpicture3 = (LoadingImageView) convertView
					.findViewById(R.id.listitem_profile_annotationpic3_image);
			holder.postpicture3.addLoadingIndicatorParentRealtiveLayout(loader);
			holder.postpicture3.setRefreshButtonClickedListner(CommonListener.refreshButtonClickedListner);
			
			holder.postpicture1.setTag(holder.worldAnnotationTag);
			holder.postpicture2.setTag(holder.worldAnnotationTag);
			holder.postpicture3.setTag(holder.worldAnnotationTag);
			
			holder.postpicture1.setOnClickListener(CommonListener.worldAnnotationImageclicklistner);
			holder.postpicture2.setOnClickListener(CommonListener.worldAnnotationImageclicklistner);
			holder.postpicture3.setOnClickListener(CommonListener.worldAnnotationImageclicklistner);
			
			convertView.setTag(holder);
			convertView.setOnClickListener(CommonListener.openFullScreenWorldAnnotationOnClickListener);

			// Optional elements start hidden and are made visible further down only when the
			// annotation has data for them.
			holder.postpicture1.setVisibility(View.GONE);
			holder.postpicture2.setVisibility(View.GONE);
			holder.postpicture3.setVisibility(View.GONE);
			holder.annotationBody.setVisibility(View.GONE);
			holder.tagsIcon.setVisibility(View.GONE);
			holder.tagsTextView.setVisibility(View.GONE);
			holder.commentCounterImage.setVisibility(View.GONE);
			holder.commentCounterText.setVisibility(View.GONE);

		}
		else
		{
			holder = (MyHolder) convertView.getTag();
			try
			{
				// Compares the row's previous annotation with the new one, e.g. guid "a" revision
				// 3 against guid "a" revision 3 gives true, while revision 4 gives false; any
				// exception, such as a null guid, is swallowed and leaves the row treated as new
				// content.
				if (holder.worldAnnotationTag.worldAnnotation.guid
						.equals(currentWorldAnnotation.guid)
						&& ( holder.worldAnnotationTag.worldAnnotation.revision == (currentWorldAnnotation.revision) ) )
					isrerendering = true;
			}
			catch (Exception e)
			{
			}
			;
			// Pictures are hidden only when the content changed; the other optional views are
			// always hidden because they are shown again below.
			if (!isrerendering)
			{
				holder.postpicture1.setVisibility(View.GONE);
				holder.postpicture2.setVisibility(View.GONE);
				holder.postpicture3.setVisibility(View.GONE);
			}
			holder.annotationBody.setVisibility(View.GONE);
			holder.tagsIcon.setVisibility(View.GONE);
			holder.tagsTextView.setVisibility(View.GONE);
			holder.commentCounterImage.setVisibility(View.GONE);
			holder.commentCounterText.setVisibility(View.GONE);

		}
		try
		{
			// Mutating the shared tag updates the annotation and position seen by the picture
			// click handlers and by the holder.
			holder.worldAnnotationTag.worldAnnotation = currentWorldAnnotation;
			holder.worldAnnotationTag.listPosition = position;
			WorldAnnotation worldAnnotation = currentWorldAnnotation;
			String posterlocation = "";
			String bracketleft = "";
			String bracketright = "";
			// With a place name "Cafe" and a known location the text becomes "@Cafe (" + distance
			// + " away)"; without a place the brackets are dropped; without a location only "@Cafe
			// " remains.
			if ((worldAnnotation.placeOrHappening != null)
					&& (worldAnnotation.placeOrHappening.usedName != null)
					&& (!worldAnnotation.placeOrHappening.usedName.equals("")))
			{
				posterlocation += "@" + worldAnnotation.placeOrHappening.usedName + " ";
				bracketleft = "(";
				bracketright = ")";
			}
			if ((currentlocation != null) && (worldAnnotation.position != null))
			{
				DistanceUtils.FuzzifiedDistance distance = DistanceUtils
						.fuzzyDistanceTo(worldAnnotation.position, currentlocation.currentlocation);
				posterlocation += bracketleft + distance.distanceString + " "
						+ MainApplication.getAppContext().getString(R.string.away) + bracketright;
			}
			else
			{
				// The lookup's eventual update refreshes the list, so this row is drawn again with
				// a distance.
				ensureLocationReceived();
			}
			holder.posterlocation.setText(posterlocation);

			if (worldAnnotation.localCreationDate == null)
			{
				// Mutates the annotation itself, so later renders of the same object find the date
				// already filled.
				worldAnnotation.localCreationDate = worldAnnotation.date;
			}
			holder.localCreationDate.setText(MainApplication.mBrivaDexFormatter
					.formatDistance(worldAnnotation.localCreationDate));

			if ((worldAnnotation.annotationBody != null) && (!worldAnnotation.annotationBody.equals("")))
			{
				holder.annotationBody.setText(worldAnnotation.annotationBody);
				holder.annotationBody.setVisibility(View.VISIBLE);
			}

			if (worldAnnotation.annotatingUserNickName != null)
				holder.postername.setText(worldAnnotation.annotatingUserNickName.nickName);
			else
				holder.postername.setText(R.string.unknown_poster);
			
			{		
				UserData ud = null;
				try
				{
					ud = AndroidZalneroAPIHelper.getUserData();
				}
				catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e)
				{
					e.printStackTrace();
				}
				UserNickname userNickName = null;
				if (ud != null)
					userNickName = ud.userNickName;
			}

			// Only new content is passed to ViewHelpers to load up to three pictures; rerendered
			// rows keep what they already show.
			if (!isrerendering)
			{
				ViewHelpers.handlePicturesInRowRenderer(holder.worldAnnotationTag,
					loader,
					holder.postpicture1,
					holder.postpicture2,
					holder.postpicture3);
			}
			
			// Row height depends on whether the annotation has any picture URLs.
			if (worldAnnotation.getPictureUrls().isEmpty())
	            ViewHelpers.setItemHeight(false, holder.listItemProfileFrontLayout);
	        else
	            ViewHelpers.setItemHeight(true, holder.listItemProfileFrontLayout);								
			
			int standardTopPadding = 0;
			// Both branches set the top padding because a recycled view may still carry the first
			// row's topPadding from an earlier use.
			if (position == 0)
				convertView
						.setPadding(convertView.getPaddingLeft(), topPadding,
								convertView.getPaddingRight(),
								convertView.getPaddingBottom());
			else
				convertView
						.setPadding(convertView.getPaddingLeft(), standardTopPadding,
								convertView.getPaddingRight(),
								convertView.getPaddingBottom());
								
			// An empty string means the annotation has no hashtags; otherwise the HTML is rendered
			// through Html.fromHtml.
			String tags = Tag.convertWorldAnnotationHashTagsToHtmlString(worldAnnotation);
			if (!tags.equals(""))
			{
				holder.tagsIcon.setVisibility(View.VISIBLE);
				holder.tagsTextView.setVisibility(View.VISIBLE);
				holder.tagsTextView.setText(Html.fromHtml(tags));
			}
			// A count of 1 uses the one_comment format and larger counts use n_comments, e.g. 5 is
			// formatted into that string; zero keeps both views hidden.
			if (worldAnnotation.commentCount > 0)
			{
				holder.commentCounterImage.setVisibility(View.VISIBLE);
				holder.commentCounterText.setVisibility(View.VISIBLE);
				if (worldAnnotation.commentCount==1){
					holder.commentCounterText.setText(String.format(MainApplication.getAppContext()
						.getResources().getString(R.string.one_comment),
								worldAnnotation.commentCount));
				}
				else
				{
					holder.commentCounterText.setText(String.format(MainApplication.getAppContext()
							.getResources().getString(R.string.n_comments),
									worldAnnotation.commentCount));
				}
			}
			convertView.invalidate();
		}
		catch (NullPointerException npe)
		{
			// A NullPointerException anywhere while filling the row is printed and the row is
			// returned partly filled instead of failing the list.
			npe.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Also called directly from the executor task in ensureLocationReceived, so it runs off the
	 * main thread and hands the UI work to mhandler.
	 */
	public void onEventBackgroundThread(LocationUpdate location)
	{
		currentlocation = location.location;
		mhandler.post(new Runnable() {

			@Override
			public void run()
			{
				// Expects the list adapter to be a HeaderViewListAdapter wrapping an
				// InvalidateableElementListAdapter; notifyDataSetChanged makes the list call
				// renderComment again, now with the new location.
				if (correspondingListview != null){
					((InvalidateableElementListAdapter) ((HeaderViewListAdapter)correspondingListview.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				}
			}
		});
	}

}
