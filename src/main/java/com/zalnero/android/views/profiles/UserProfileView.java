/*
 * A full-screen dialog fragment that shows one user's profile (nickname title, round profile
 * picture) above a swipe list of that user's world annotations, with pull-to-refresh and a footer
 * loading indicator. setUserNickname pushes each new nickname onto historyNavigation, which the
 * header's left button walks backwards like a browser back button. onCreateView builds the
 * renderer, code-behind, accessor and cached adapter only on the first inflation and reuses them
 * afterwards, then calls invalidateUserProfileMasterData. That method redraws the header for the
 * current nickname and resets the adapter when its id no longer matches the id derived from that
 * nickname. The indicator methods post their view changes to a main-looper handler.
 */
package com.zalnero.android.views.profiles;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fortysevendeg.swipelistview.ListScrollListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.pushswipelistview.ExtendedListView;
import com.zalnero.android.dataproviders.generic.adapter.CachedDataAdapter;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.IFragmentVisibility;
import com.zalnero.android.views.fullscreenworldannotation.FullscreenImage;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import de.hdodenhof.circleimageview.CircleImageView;

import devicecustomizations.CustomImageLoaderConfig;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.social.MissingAuthorizationException;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class UserProfileView extends SherlockDialogFragment implements IFragmentVisibility,ListScrollListener.OnScrollEvent
{
	protected  CircleImageView profilePicture;
	protected  ImageButton menuHomeImageButton1;
	protected  ImageButton menuHomeImageButton2;
	protected  ImageButton leftBezelSwipeIndicatorButton;
	protected  ImageButton rightBezelSwipeIndicatorButton;
	protected	View backgroundRefreshIndicator;
	protected	RelativeLayout profileheaderbar;
	protected	View footerRefreshIndicator;
	protected	View footerRefreshText;
	/**
	 * Root of the inflated layout; it stays null until the first onCreateView, so setUserNickname
	 * uses it to decide whether the screen can be redrawn now, and onCreateView uses it to tell a
	 * re-inflation from the first one.
	 */
	protected View V;
	
	/**Interface implementations*/
	UserProfileViewRowRenderer renderer;
	protected	UserProfileViewCodeBehind codebehind;

	/**
	 * Technical classes; cachedadapter and pullToRefreshLayout
	 */
	CachedDataAdapter<WorldAnnotation,WorldAnnotationQuery> currentAdapter;
	protected 	PullToRefreshLayout mPullToRefreshLayout;

	
/**View containers
 */
	protected ExtendedListView<WorldAnnotation> annotationsListView;
	protected SwipeListView commentsSwipeListView; 
	
	/*
	* data retriever for other user created worldannotations
	* */
	ForeignWorldAnnotationsContentProviderAccessor accessor;
 	
 	/**
 	 * Becomes false once onCreateView runs while V is already set, so objects built under this
 	 * flag survive later inflations and keep their cached data.
 	 */
 	boolean fisttimeinflate=true;
 	
 	/**
 	 * Bound to the main looper, so posted runnables touch views on the UI thread even when the
 	 * indicator methods are called from a loader thread.
 	 */
 	Handler mhandler=new Handler(Looper.getMainLooper());
	/*
	* for what is intented, we can "abuse" this for navigating
	* between user profiles and this is behaving the same as 
	* the web browsers back button.(serves as a history buffer)
	* */
	
	 List<UserNickname> historyNavigation=new ArrayList<UserNickname>();
	
	/*
	* the userNickname, which is the distinct identifier of the
	* user whose profile is shown.
	* */
	
	protected UserNickname userNickname;
	
	public UserNickname getUserNickname() {
		return userNickname;
	}
	/**
	 * Passing the nickname already shown returns early, so repeated taps on the same user add no
	 * duplicate history entry. If the view is not inflated yet, only the field and the history
	 * change, and onCreateView later draws the last history entry.
	 */
	public void setUserNickname(UserNickname userNickname) {
		//abort if the same user is already shown
		if(this.userNickname!=null)
			if(userNickname.equals(this.userNickname))
				return;
		//add to the history buffer
		historyNavigation.add(userNickname);
		this.userNickname = userNickname;
		if(V!=null)
			invalidateUserProfileMasterData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// setStyle takes effect only when it is called before the dialog is created, which is why
		// it sits in onCreate and not in onCreateView.
		setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
	}
	
	int height,width;
	
	@SuppressLint("NewApi") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		if(V!=null)
			fisttimeinflate=false;
		
		V =  inflater.inflate(R.layout.view_profile, container, false);
	
		mPullToRefreshLayout=(PullToRefreshLayout)V.findViewById(R.id.view_profile_worldannotations_pullToRefreshlayout);
		// On re-inflation the existing code-behind is kept, and setProperties below hands it the
		// freshly inflated views.
		if(fisttimeinflate)
		codebehind =new UserProfileViewCodeBehind();
 
		commentsSwipeListView = (SwipeListView) V.findViewById(R.id.view_profile_worldannotations_swipelistview);
		
		profileheaderbar=(RelativeLayout)V.findViewById(R.id.view_profile_header);
		
		//Add Header to ListView
		final ViewGroup listHeader  =(ViewGroup) inflater.inflate(R.layout.listitemheader_profile,
				 commentsSwipeListView,
		                     false);
		profilePicture=(CircleImageView)listHeader.findViewById(R.id.listitemheader_profile_profilepicture_imageview);
		
		// The header is added as not selectable, so taps on the profile block are not treated as
		// clicks on a list row.
		commentsSwipeListView.addHeaderView(listHeader,null,false);
		
		//add footer to listview 
		final View footer  =  inflater.inflate(R.layout.listitemfooter_listviews, 
				commentsSwipeListView, 
				false);
		
		footerRefreshText=footer.findViewById(R.id.footer_listview_textview);
		footerRefreshIndicator=footer.findViewById(R.id.footer_listview_loading_progressbar);
		
		// The footer holds the progress bar and text that showOrHideFooterRefreshIndicators
		// toggles.
		commentsSwipeListView.addFooterView(footer,null,false);
		
		ViewHelpers.setSwipeOffset(commentsSwipeListView);
		menuHomeImageButton2=(ImageButton)V.findViewById(R.id.header_left_button);
		
		menuHomeImageButton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//go back to the previous profile, or close the dialog if there is none
				if(historyNavigation.size()>1)
					navigateback();
				else
				{
					historyNavigation.clear();
					dismiss();
				}
				
				
			}
		});
		
		backgroundRefreshIndicator = V.findViewById(R.id.view_profile_refreshindicator_progressbar);
	if(fisttimeinflate)
	{
		// Renderer, accessor and adapter are created once; the adapter id from getInitAdapterID
		// ties its cached rows to the user shown at creation time.
		renderer = new UserProfileViewRowRenderer(MainApplication.getCurrentActivityAppContext(),PictureDownloader.getImageLoader(),codebehind,this,commentsSwipeListView);
		
		//use foreign wal accessor
		accessor=new ForeignWorldAnnotationsContentProviderAccessor(this);
		// Without a nickname the accessor gets no user here; it receives one later when
		// invalidateUserProfileMasterData finds a mismatched adapter id, or when navigateback
		// runs.
		if(this.userNickname!=null)
			accessor.setFquser(this.userNickname.uniqueNickName);
		currentAdapter=new CachedDataAdapter<WorldAnnotation,WorldAnnotationQuery>(V.getContext(),renderer, accessor, getInitAdapterID());
		currentAdapter.setDataLoadProgress(accessor);
	}
 
		// The list wrapper is rebuilt on every inflation because commentsSwipeListView is a new
		// widget each time, while the reused adapter keeps the loaded data.
		annotationsListView=new ExtendedListView<WorldAnnotation>(commentsSwipeListView, codebehind, renderer, currentAdapter);
		annotationsListView.setListScrollListner(this);

		
		codebehind.setProperties(annotationsListView, commentsSwipeListView, mPullToRefreshLayout, backgroundRefreshIndicator, footerRefreshText,footerRefreshIndicator);
		
		ActionBarPullToRefresh.from(MainApplication.getCurrentActivityAppContext())
		.insertLayoutInto((ViewGroup)V.getParent())
		.allChildrenArePullable()
		.listener(codebehind)
		.setup(mPullToRefreshLayout);

		profilePicture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String pictureUrlString;
				try {
					// The URL is looked up for whichever nickname is current at click time, not at
					// inflation time; on ConnectException only the stack trace is printed and no
					// popup opens.
					pictureUrlString = AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getPictureUrlForUserName(userNickname);
					FullscreenImage.popupFullScreenImage(pictureUrlString, userNickname.nickName);
				} catch (ConnectException e) {
					e.printStackTrace();
				}
				
			}
		});
 
		/*
		* reset history to the last requested user profile
		* */
		if(historyNavigation.size()>0)
		{
			// Keeps only the newest entry and makes it current, e.g. history [A, B, C] becomes [C]
			// with C shown, so after re-inflation the back button closes the dialog instead of
			// revisiting A or B.
			UserNickname userNickname=historyNavigation.get(historyNavigation.size()-1);
			historyNavigation.clear();
			historyNavigation.add(userNickname);
			this.userNickname=userNickname;
		}
 
		// Runs on every inflation to fill the new header views for the current nickname.
		invalidateUserProfileMasterData();

		return V;
	}
	
	/**
	 * Ueber diese Methode kann der Status des HeaderRefreshIndicators angepasst werden.
	 * @param newIndicationstate
	 */
	public void showOrHideHeaderRefreshIndicator(final boolean newIndicationstate)
	{
		try {
			// Posting defers the change to the main thread; the try only covers the post call, not
			// errors raised later inside run().
			mhandler.post(
			new Runnable() {

				public void run() {
					if (newIndicationstate)
					{
						Log.d("origin","refreshstarted "+"showOrHideHeaderRefreshIndicator");
						mPullToRefreshLayout.setRefreshing(true);
					} else {
						mPullToRefreshLayout.setRefreshComplete();
						Log.d("origin","UserProfile refreshcomplete");
					}

				}
			}
			);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Falls das automatische Nachladen von Daten initiiert wird, 
	 * muss ein Footerindikator aktiviert werden.
	 */
	public void showOrHideFooterRefreshIndicators(final boolean newIndicationState)
	{
		try {
			mhandler.post(
			new Runnable() {

				public void run() {
					// The footer views exist only after onCreateView, so a call made before
					// inflation changes nothing.
					if(footerRefreshIndicator!=null)
					{
						if (newIndicationState)
						{
							footerRefreshIndicator.setVisibility(View.VISIBLE);
							footerRefreshText.setVisibility(View.VISIBLE);
						} else {
							// INVISIBLE rather than GONE keeps the footer's height, so the list
							// does not jump when loading stops.
							footerRefreshIndicator.setVisibility(View.INVISIBLE);
							footerRefreshText.setVisibility(View.INVISIBLE);
						}
					}


				}
			}
			);

		} catch (Exception e) {
			e.printStackTrace();
		}


	}
 
	/**
	 * Shows the dialog only after the authorisation check returns normally; a
	 * MissingAuthorizationException skips showing and just prints the trace.
	 */
	public synchronized void popupUserProfileView()
	{
		try 
		{
			AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(new AuthorisationTypes[]{AuthorisationTypes.AUTHENTICATED_USER});
			// The tag lookup keeps at most one profile dialog attached; if one exists, this call
			// shows nothing new.
			Fragment fragment=((SherlockFragmentActivity) MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager().findFragmentByTag("user_profile_fragment");
			if(fragment==null)
			{
				FragmentManager fm=((SherlockFragmentActivity) MainApplication.getCurrentActivityAppContext()).getSupportFragmentManager();
				
				//just show added so a sigle instance
				show(fm,"user_profile_fragment");//JUST POPUP IF NO OLD NICKNAME DIALOG IS ALIVE
				// show() only schedules the transaction; executing it now makes the fragment
				// findable by tag at once, so a quick second call sees it and does not add a
				// second dialog.
				fm.executePendingTransactions();
				
			}
		} 
		catch (MissingAuthorizationException e) 
		{
			e.printStackTrace();
		}
	
	}
	/*
	 * abort if last user else navigate to previous user
	 */
	private void navigateback()
	{
		if(historyNavigation.size()>1)
		{
			// Example: history [A, B, C] makes B current, points the accessor at B, then drops C
			// to leave [A, B]; with one entry or none nothing happens.
			userNickname=(historyNavigation.get(historyNavigation.size()-2));
			if(accessor!=null)
				accessor.setFquser(userNickname.uniqueNickName);
		 
			historyNavigation.remove(historyNavigation.size()-1);
			invalidateUserProfileMasterData();
		}
		
	}
	/*
	 * remove all elements from historystack and close
	 */
	public void close()
	{
		// Same effect as the back button when no earlier profile remains: the history is emptied
		// so a later popup starts fresh.
		historyNavigation.clear();
		dismiss();
	}
	/**
	 * Scroll events from the list are received but cause no action in this view.
	 */
	@Override
	public void onScrollUp() {
	}

	@Override
	public void onScrollDown() {
	}
 
	
	@Override
	public void onGettingVisible() {

	}
	@Override
	public void onGettingInvisible() {

	}
	
	public void invalidateUserProfileMasterData()
	{
		try
		{
			// Everything runs inside one catch-all, so with no nickname set this first dereference
			// throws and the method ends without touching any view.
			Log.d("userprofile","invalidate"+userNickname.uniqueNickName);
			((TextView)V.findViewById(R.id.header_profile_textview)).setText(enhanceNameWithQuoteProfile(userNickname.nickName));
 
			((TextView)V.findViewById(R.id.listitemheader_profile_usernickname_textview)).setText(userNickname.nickName);

			try {
				String pictureUrlString = AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().getPictureUrlForUserName(userNickname);

				PictureDownloader.getImageLoader().displayImage(pictureUrlString, profilePicture,CustomImageLoaderConfig.getProfilePictureDisplayImageOptions());
			} catch (ConnectException e) {
				e.printStackTrace();
			}

			// Applied after every redraw so the picture is sized to the current display.
			ViewHelpers.cropUserProfilMainPicture(ViewHelpers.getDisplaySize(),profilePicture);
			/**
			 * 
			 * Wenn der Datenadapter bereits initiiert (und auch schon einmal oder mehrfach im Zugriff) wurde,
			 * darf, wenn ein anderer Nutzer abgefragt wird, der Adater nicht wiederverwendet werden.
			 * Der Datenadapter muss also immer mit einem eindeutigen Identifier abgespeichert werden, um die Wiederverwendung der Daten dieses 
			 * Datenadapters ueberpruefen zu koennen.
			 * Wenn die neue Id und die alte Id nicht uebereinstimmen, muss ein neuer Adapter gebildet werden.
			 */
		
			if(currentAdapter!=null)
			{
				//if data fetched before
				if(currentAdapter.getId()!=null)
					if(!currentAdapter.getId().equals(getInitAdapterID()))
					{
							// Example: the adapter holds "userprofileviewanna" and the user
							// switches to "ben"; the id becomes "userprofileviewben", the accessor
							// is pointed at ben and reset() discards anna's cached rows. An
							// adapter whose id is null is left untouched.
							currentAdapter.setId(getInitAdapterID());
							if(accessor!=null)
								accessor.setFquser(userNickname.uniqueNickName);
							currentAdapter.reset();
					}
			}
 
		     // The code-behind is told the screen is visible after each redraw, both on inflation
		     // and on each user switch.
		     codebehind.onGettingVisible();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private String getInitAdapterID() {
		// Example: uniqueNickName "anna" gives "userprofileviewanna"; with no nickname the bare
		// prefix is used.
		return userNickname==null?"userprofileview":"userprofileview"+userNickname.uniqueNickName;
		
	}
	public static String enhanceNameWithQuoteProfile(String name)
	{
		String profile=MainApplication.getAppContext().getString(R.string.profile);
		String retString=null;
		// The name must be non-empty because the check reads its last character; the match is
		// case-sensitive, e.g. "James" gives "James' " plus the profile string, and "Anna" or
		// "JAMES" get "'s ".
		if(name.substring(name.length()-1).equals("s"))
			retString=name+(new StringBuilder("' ").append(profile)).toString();
		else
			retString=name+(new StringBuilder("'s ").append(profile)).toString();
		return retString;
	}
}
