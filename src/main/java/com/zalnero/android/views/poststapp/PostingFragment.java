/*
 * Runs the dialog in which the user writes a post (a WorldAnnotation) with text, hashtags, up to
 * three pictures, a map position and a creation date and time, either as a new post or as an edit
 * of an existing one. popup_postSTAPP_Dialog stores the annotation to edit and any request guid in
 * static fields, then adds or re-shows the fragment. onCreateView wires the views and switches the
 * shared map into post mode, and onStart and onResume call handleContents, which fills the inputs
 * once per opening under the static editingInProgress flag. Pictures reach a slot through
 * insertPictureStarted, and positions come from map long clicks, geocoder picks, picture EXIF
 * points or the device location. The post button hands everything to PostingCodeBehind, and
 * dismiss clears edit state, returns the pager to its first page and takes the map out of post
 * mode.
 */
package com.zalnero.android.views.poststapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.RevealFragmentPagerAdapter;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.customisations.views.MultiTokenMultiAutocompleteTextView;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.pictureloading.events.PictureInsertedAndCompressed;
import com.zalnero.android.pictureloading.upload.PictureUploadPreparer;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.map.MapFragment;
import com.zalnero.android.views.poststapp.exceptions.EmptyPostException;
import com.zalnero.android.views.poststapp.exceptions.MissingLocationInPostException;
import com.zalnero.android.views.poststapp.exceptions.MissingPictureInPostException;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.request.GcmUserWorldAnnotationRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import me.gujun.android.taggroup.TagGroup;

import org.geojson.geometry.Point;
import org.magicwerk.brownies.collections.GapList;
import org.springframework.social.MissingAuthorizationException;

/**
 * Implements the map gesture listener so a long click on the map picks the post position, and both
 * picker listeners so the chosen date and time land in waDateCalendar.
 */
public class PostingFragment extends DialogFragment implements MapFragment.OnMapGestureListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	
	/**
	 * Read from the application context at construction, so strings and drawables are available
	 * even while the fragment is not attached to an activity.
	 */
	protected Resources res = MainApplication.getAppContext().getResources();
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread; it carries the
     * delayed and post-layout map moves.
     */
    final protected Handler mHandler = new Handler(Looper.getMainLooper());
	/**This will be the Layout of this View **/
	protected View rootView;
	/**
	 * Created at the end of onCreateView because it receives this fragment; it builds and sends
	 * both new and edited annotations and takes the place suggestions emitted by the location
	 * service.
	 */
	protected PostingCodeBehind codebehind;
	
	/**Images**/
	protected static final int maxuploadedpics = 3;
	/**
	 * Static, so every instance shares it: it becomes true once handleContents has filled the
	 * inputs for the current opening, which keeps later onStart and onResume calls from
	 * overwriting what the user typed. popup_postSTAPP_Dialog, dismiss, a successful post and a
	 * deleted draft set it back to false, and a picture tap sets it to true.
	 */
	static boolean editingInProgress=false;
	
	/**Input views **/
	protected SurfaceView map_surface_view;
	/**
	 * Holds the post body; text after the '@' symbol is completed against geocoderAdapter.
	 */
	protected MultiTokenMultiAutocompleteTextView commentText;
	/**
	 * Place search box; typing feeds geocoderAdapter and picking a result moves the post marker
	 * there.
	 */
	private AutoCompleteTextView placesearchtextgeocoder;
	private ImageButton centerToCurrentLocationButton;
	/**location info**/
	Point selectedposition=null;
	/**
	 * Device location from the location service; the post falls back to it when selectedposition
	 * (a map long click, geocoder pick, picture EXIF point or the edited annotation's position) is
	 * null, and points within 40 of it do not move the marker.
	 */
	ExtendedLocation currentLocation=null;
	/**map helper**/
	private ImageButton dropDown;
	private TextView title;
	/**
	 * Creation date and time of the post: reset to now for a new post, copied from the annotation
	 * when editing, and changed by the date and time pickers.
	 */
	private Calendar waDateCalendar=Calendar.getInstance();//will be filled in callback
	private ImageButton postButton;
	private TagGroup taggroup;
	public GeocoderAdapter geocoderAdapter;
	
	
	char nearplacessymbol='@';
	protected Pattern placepattern=Pattern.compile(nearplacessymbol+"(\\S+)");
	/**
	 * The three arrays are parallel and indexed by slot 0 to 2: the image view, its delete button,
	 * and whether that slot was tapped to receive the next picture.
	 */
	protected ImageView[] uploadedpic = new ImageView[maxuploadedpics];
	protected ImageButton[] picDeleteButton = new ImageButton[maxuploadedpics];
	protected boolean[] uploadedpicSelected = new boolean[maxuploadedpics];
	/**
	 * Same scheme as the place pattern: "#(\S+)" captures "sunset" from "#sunset".
	 */
	protected char hashtagsymbol='#';
	protected Pattern hasttagpattern=Pattern.compile(hashtagsymbol+"(\\S+)");
	
	/**3 Pictures, which can be inserted through the uploadedpic imageviews **/
	protected PictureInsertedAndCompressed[] insertedPictures = new PictureInsertedAndCompressed[maxuploadedpics];
	/**
	 * Time in milliseconds of the last accepted post press; the post button ignores presses less
	 * than 1000 ms after it.
	 */
	long lastpress=0;
	boolean picturereplaceinprogress=false;
	int picturetoreplace=0;
	/**
	 * Non-null while an existing annotation is edited; it chooses between the edit and new-post
	 * paths in handleContents and in the post button, and dismiss or a deleted draft sets it to
	 * null.
	 */
	static WorldAnnotation waToEdit;
	/**
	 * Guid of the request this post answers, passed along only with a new post and cleared on
	 * dismiss.
	 */
	static String stappRequestGuid;
	
	/**
	 * Switches the main pager to page 2, records the annotation and request, and shows the dialog;
	 * a null argument leaves the matching static field as it was. The first call adds a new
	 * fragment under the tag "postWA" and runs the transaction at once with
	 * executePendingTransactions, while later calls re-show that same instance, so its pictures
	 * and positions carry over. editingInProgress is reset so the next onStart or onResume fills
	 * the inputs again.
	 */
	public static void popup_postSTAPP_Dialog(WorldAnnotation wa,GcmUserWorldAnnotationRequest stappRequest) {
		((ZalneroMainActivity)MainApplication.getCurrentActivityAppContext()).mViewPager.setCurrentItem(2);
		if(wa!=null){
			waToEdit=wa;
		}
		if(stappRequest!=null){
			stappRequestGuid=stappRequest.guid;
		}
		FragmentManager fm = MainApplication.getCurrentActivityAppContext().getFragmentManager();
		Fragment fragment = fm.findFragmentByTag("postWA");
		FragmentTransaction ft = fm.beginTransaction();
		editingInProgress=false;
		if (fragment == null) {
			ft.add(new PostingFragment(), "postWA").addToBackStack(null); 
			ft.commit();
			fm.executePendingTransactions();
		}
		else {
			((PostingFragment) fragment).show(fm, "postWA");
		}
	}
	
	/**
	 * Returns the pager to page 0 and takes the map out of post mode. When an edit was open, its
	 * pictures, text, tags and chosen position are cleared so the next new post starts empty. The
	 * request guid and editingInProgress are reset on every path before the dialog closes.
	 */
	@Override
    public void dismiss() {
		((ZalneroMainActivity)MainApplication.getCurrentActivityAppContext()).getmViewPager().setCurrentItem(0);
		RevealFragmentPagerAdapter.getMapView().deactivatePostStappMode();	
		// Checked first because the clearing below touches views that exist only after
		// onCreateView; without views, only the reference is dropped.
		if(waToEdit!=null && rootView==null){
			waToEdit=null;//views not created yet, nothing to clear
		}
		if(waToEdit!=null){
			waToEdit=null;
			for(int i=0; i<3;i++){			
				removePicture(i);
			}
			commentText.setText("");
			taggroup.setTags(new ArrayList<String>(0));
			selectedposition=null;
		}
		stappRequestGuid=null;
		editingInProgress=false;
		super.dismiss();
	}

	/**
	 * Applies the posting theme, then checks for the authenticated-user role; hasAnyRole reports a
	 * missing role by throwing MissingAuthorizationException, and the dialog is then dismissed.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        int style = DialogFragment.STYLE_NORMAL, theme = R.style.PostingViewStyle;
        setStyle(style, theme);
        //Check if user is authorized to post
        try {
        	AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(new AuthorisationTypes[]{AuthorisationTypes.AUTHENTICATED_USER});
		} catch (MissingAuthorizationException e) {			
			dismiss();
        }
    }
	
	/**
	 * Inflates the layout, wires every listener, and puts the shared map into post mode with this
	 * fragment as its gesture listener. The geocoder adapter serves both the place search box and
	 * '@' tokens in the comment field. A known location is resolved to a place name at once;
	 * otherwise the last location is requested, and an exception (no location yet) leaves
	 * currentLocation null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		rootView = inflater.inflate(R.layout.post_worldannotation, container, false);
		rootView.setOnTouchListener(viewOnTouchListener);
		ImageButton close = (ImageButton) rootView.findViewById(R.id.header_left_button);
		close.setOnClickListener(dismissListener);
		
		title= (TextView ) rootView.findViewById(R.id.postview_title);	
		dropDown = (ImageButton) rootView.findViewById(R.id.postview_dropdown);
		dropDown.setOnClickListener(new PostingDropdown(this).getListener()); //pass main view for context-menu
		
		map_surface_view = (SurfaceView) rootView.findViewById(R.id.map_surface_view);
		// Screen position of the real map view, taken once here; the touch listener below needs
		// its y offset.
		final int[] mapcoordinates = new int[2];
		RevealFragmentPagerAdapter.getMapView().getMapLocationOnScreen(mapcoordinates);
		RevealFragmentPagerAdapter.getMapView().activatePostStappMode(this, mapcoordinates);
		
		map_surface_view.setOnTouchListener(new View.OnTouchListener() {
			 public boolean onTouch(View view, MotionEvent event) {
				 final int[] surfaceviewcoordinates = new int[2];
				 view.getLocationOnScreen(surfaceviewcoordinates); 
				 // Shifts each touch by the gap between the surface's and the map's screen y, so a
				 // touch hits the map point it covers; e.g. surface at y 400 and map at y 100 turn
				 // a touch at local y 50 into map y 350.
				 event.setLocation(event.getX(), event.getY()+surfaceviewcoordinates[1]-mapcoordinates[1]);
				 return RevealFragmentPagerAdapter.getMapView().onTouchToMapEvent(event);
			 }
		});
		// Runs after the first layout, when the surface height used to position the map is known.
		map_surface_view.getViewTreeObserver().addOnGlobalLayoutListener(map_surface_viewOnGlobalLayoutListener);
		
		for(int i=0; i<insertedPictures.length; i++){
			if(insertedPictures==null){
				insertedPictures[i]=null;
			}
		}
		// Shared image loader that displays picture URIs in the slot views.
		loader = PictureDownloader.getImageLoader();
		
		placesearchtextgeocoder = (AutoCompleteTextView) rootView.findViewById(R.id.placesearchtextgeocoder);
		
		geocoderAdapter = new GeocoderAdapter(MainApplication.getAppContext(), placesearchtextgeocoder);
		
		
		if(currentLocation!=null && currentLocation.getBestPoint()!=null){
			geocoderAdapter.resolvePoint(currentLocation.getBestPoint());
		}else{
			try {
				final LocationUpdate currentlastlocationupdate = RevealPlaceAndLocationService.getorRequestBestLastLocation();
				currentLocation=currentlastlocationupdate.location.currentlocation;	
			}catch(Exception e){//no last location yet
			}
		}
		
		centerToCurrentLocationButton = (ImageButton) rootView.findViewById(R.id.center_to_current_location);
		centerToCurrentLocationButton.setOnClickListener(centerLocationListener);
			
		placesearchtextgeocoder.addTextChangedListener(geocoderAdapter);
		placesearchtextgeocoder.setOnItemClickListener(placesearchtextgeocoderOnItemClickListener);
		placesearchtextgeocoder.setAdapter(geocoderAdapter);
		
		// setCompoundDrawables draws a drawable at its own bounds, so they are set to the
		// intrinsic size here; the filter multiplies the icon's pixels by the soft grey.
		xButtonInCommentText = res.getDrawable(R.drawable.ic_action_cancel);
		xButtonInCommentText.setBounds(0, 0, xButtonInCommentText.getIntrinsicWidth(), xButtonInCommentText.getIntrinsicHeight());
		int color = res.getColor(R.color.zalnero_soft_grey_transparent);
		xButtonInCommentText.setColorFilter(color,PorterDuff.Mode.MULTIPLY);
		
		postButton = (ImageButton) rootView.findViewById(R.id.post_button);
		postButton.setOnClickListener(postButtonClickListener);
		
		uploadedpic[0] = (ImageView) rootView.findViewById(R.id.uploadedpic1_imageview);
		uploadedpic[1] = (ImageView) rootView.findViewById(R.id.uploadedpic2_imageview);
		uploadedpic[2] = (ImageView) rootView.findViewById(R.id.uploadedpic3_imageview);
		ViewHelpers.handlePicturesInPostView(uploadedpic);
		uploadedpic[0].setOnClickListener(pictureclicklistener);
		uploadedpic[1].setOnClickListener(pictureclicklistener);
		uploadedpic[2].setOnClickListener(pictureclicklistener);	
		
		picDeleteButton[0]=(ImageButton) rootView.findViewById(R.id.pic1deletebutton);
		picDeleteButton[1]=(ImageButton) rootView.findViewById(R.id.pic2deletebutton);
		picDeleteButton[2]=(ImageButton) rootView.findViewById(R.id.pic3deletebutton);
		picDeleteButton[0].setOnClickListener(deletePictureListener);
		picDeleteButton[1].setOnClickListener(deletePictureListener);
		picDeleteButton[2].setOnClickListener(deletePictureListener);
		
		
		// Single suggestion source for the comment field: geocoderAdapter paired with a tokenizer
		// built from the '@' symbol and a space.
		List<MultiTokenMultiAutocompleteTextView.tokensuggestions> adapters= new GapList<MultiTokenMultiAutocompleteTextView.tokensuggestions>();
		MultiTokenMultiAutocompleteTextView.tokensuggestions adapter=new MultiTokenMultiAutocompleteTextView.tokensuggestions();
		adapter.mAdapter=geocoderAdapter;
		adapter.tmTokenizer=new MultiTokenMultiAutocompleteTextView.SymbolTokenizer(nearplacessymbol,' ');
		adapters.add(adapter);
		
		commentText = (MultiTokenMultiAutocompleteTextView) rootView.findViewById(R.id.footer_explore_input_MultiTokenMultiAutocompleteTextView);
		// TextKeyListener with auto-text on (the true argument) and no automatic capitalization.
		commentText.setKeyListener(TextKeyListener.getInstance(true, TextKeyListener.Capitalize.NONE));
		commentText.setAdapters(adapters);
		commentText.setOnTouchListener(commentTextDeleteTextListener);
		commentText.addTextChangedListener(commentTextTextWatcher);
		
	    
		taggroup = (TagGroup) rootView.findViewById(R.id.tag_group);
				
		codebehind = new PostingCodeBehind(PostingFragment.this);
		// When the location service has already emitted place suggestions, they are handed to
		// codebehind on the background executor rather than on the UI thread.
		if(RevealPlaceAndLocationService.hasLastPlaceSelectedEmit()){
			MainApplication.getExecutor().execute(new Runnable() {
				public void run() {
					codebehind.onEventBackgroundThread(RevealPlaceAndLocationService.getLastEmitSelectedPlaceSuggestions());
				}
			});			
		}						
		return rootView;
	}
	
	/**
	 * handleContents runs here and again in onResume; editingInProgress makes the second call a
	 * no-op unless something reset the flag in between.
	 */
	@Override
	public void onStart() {
		handleContents();
		super.onStart();
	}
	

	
	@Override
    public void onResume() {
		super.onResume();
        // Installs the back-key handler on the dialog before the inputs are filled.
        getDialog().setOnKeyListener(backButtonListener);
        handleContents();
    }
    
    /**
     * Fills the inputs once per opening. For a new post the date is set to now, pictures still in
     * their slots are shown again, and the add marker goes to the device location. For an edit the
     * date, pictures, position, text and tags are copied from waToEdit, and any failure clears the
     * inputs, dismisses and shows a toast. A chosen position is then resolved to a place name and
     * shown on the map.
     */
    private void handleContents(){

        if(!editingInProgress) {
        	editingInProgress=true;//inputs are filled once per opening
        	if(waToEdit==null){
	    		waDateCalendar = Calendar.getInstance();
	    		setTitleTime();
	    		if(currentLocation==null && selectedposition==null){
	    			RevealPlaceAndLocationService.getorRequestBestLastLocation();
	    		}
	    		// Stays true only when every slot is empty; cleanCompressedCacheButKeep then
	    		// receives the all-empty slot array.
	    		boolean cleanup=true;
	    		//Show pictures
	    		if(insertedPictures!=null){		
	    			for(int i=0; i<insertedPictures.length; i++){
	    				if(insertedPictures[i]!=null){
	    					cleanup=false;//some picture inserted
	    					loader.displayImage(insertedPictures[i].localdownsizedImageId.toString(), uploadedpic[i]);
	    					picDeleteButton[i].setVisibility(View.VISIBLE);
	    				}
	    			}
	    		}
	    		if(cleanup){
	    			PictureUploadPreparer.cleanCompressedCacheButKeep(insertedPictures);
	    			// The location lookup runs on the executor and the marker is drawn through a
	    			// main-looper handler, because Android views may only be changed on the UI
	    			// thread; a missing location is swallowed and no marker is drawn.
	    			MainApplication.getExecutor().execute(new Runnable(){
	    				@Override
	    				public void run() {
	    					final LocationUpdate currentlastlocationupdate = RevealPlaceAndLocationService.getorRequestBestLastLocation();
	    					if(currentlastlocationupdate!=null){
	    						new Handler(Looper.getMainLooper()).post(new Runnable() {
		    					    @Override
		    					    public void run() {
		    					    	try {
		    					    		RevealFragmentPagerAdapter.getMapView().getPostWorldAnnotationLocationLayer().showAddStappMarker(currentlastlocationupdate.location.currentlocation.getBestPoint().getLongitude(),currentlastlocationupdate.location.currentlocation.getBestPoint().getLatitude(),false);
	    					    			RevealFragmentPagerAdapter.getMapView().ensureCurrentLocationLayerOnTop();
	    					    		} catch(Exception e){//no last location yet
	    								}
	    					    }
	    					});
	    					}
	    				}
	    			});
	    		}else if(currentLocation!=null){
	    			RevealFragmentPagerAdapter.getMapView().getPostWorldAnnotationLocationLayer().showAddStappMarker(currentLocation.getBestPoint().getLongitude(),currentLocation.getBestPoint().getLatitude(),false);
	    			RevealFragmentPagerAdapter.getMapView().ensureCurrentLocationLayerOnTop();
	    		}
        	}else{
        		try{
        			// If the annotation's date cannot be read, the calendar stays at now and
        			// setTitleTime shows that.
        			waDateCalendar = Calendar.getInstance();
        			waDateCalendar.setTime(waToEdit.localCreationDate);
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        		setTitleTime();
        		try{
	        		//Fill in pictures, position, text and tags of the edited annotation
	        		if(waToEdit.pictureGuids!=null){
	        			insertedPictures = new PictureInsertedAndCompressed[maxuploadedpics];
	        			// Slot i gets picture URL i and guid i; more than three URLs would overrun
	        			// the three-slot array, and the catch below then resets the dialog.
	        			for(int i=0; i<waToEdit.getPictureUrls().size();i++){
	        				insertedPictures[i]=new PictureInsertedAndCompressed();
	        				insertedPictures[i].localdownsizedImageId=Uri.parse(waToEdit.getPictureUrls().get(i));
	        				insertedPictures[i].imageGuid=waToEdit.pictureGuids.get(i);
	        				loader.displayImage(insertedPictures[i].localdownsizedImageId.toString(), uploadedpic[i]);	picDeleteButton[i].setVisibility(View.VISIBLE);
	        			}
	        		}
	        		// The annotation's own position becomes the chosen position, so an edit keeps
	        		// it unless the user picks another.
	        		selectedposition=waToEdit.position.getBestPoint();
	        		commentText.setText(waToEdit.annotationBody);
	        		taggroup.setTags(Tag.convertWorldAnnotationHashTagsToStringList(waToEdit));
	        	}catch(Exception e){
	        		insertedPictures = new PictureInsertedAndCompressed[maxuploadedpics];
					clearAllInputFields();	
					selectedposition=null;
					dismiss();
					Toast.makeText(getActivity(), "Ups something went wrong. Please try again", Toast.LENGTH_LONG).show();
	        	}
        	}
        	if(selectedposition!=null){
        		geocoderAdapter.resolvePoint(selectedposition);
        		// The preview moves 300 ms later on the main thread; the null check repeats
        		// because the centering button, a draft deletion or a dismiss can clear the
        		// position in between.
        		mHandler.postDelayed(new Runnable() {
        		    public void run() {
        		    	if(selectedposition!=null) updateWorldAnnotationPreviewPosition(selectedposition);
        		    }
        		}, 300); 
				
			}
		}
	}

	/**
	 * Collects the inputs and posts them as a new WorldAnnotation.
	 */
	private void postNewWorldannotation(){
		// Validation failures from codebehind surface as exceptions caught below; they leave every
		// input untouched and show a toast, and only a successful post clears and dismisses.
		try{
			// Compacts the three slots into a list of the non-null pictures in slot order.
			List<PictureInsertedAndCompressed> pictures = new ArrayList<PictureInsertedAndCompressed>(maxuploadedpics);
			for (PictureInsertedAndCompressed p:insertedPictures) {
				if (p!=null)
					pictures.add(p);
			}
			// The order check fails when an empty slot precedes a filled one; e.g. slots [null, A,
			// B] give the list [A, B], index 0 compares null with A, and the user is told the
			// pictures were reordered.
			boolean rightorder=true;
			for (int index=0;index<pictures.size();index++) {
				if (insertedPictures[index]!=pictures.get(index)) {
					rightorder=false;
					break;
				}
			}
			
			if (!rightorder) {
				Toast.makeText(MainApplication.getCurrentActivityAppContext(),R.string.reordered_pictures, Toast.LENGTH_LONG).show();
			}			
			
			// Refreshed after the order check, so the one-second window also counts from the start
			// of the posting work.
			lastpress=System.currentTimeMillis();//to prevent double posting
			// A missing role throws MissingAuthorizationException, which the first catch swallows
			// silently with the inputs kept.
			AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(new AuthorisationTypes[]{AuthorisationTypes.AUTHENTICATED_USER});
			final String worldannotationtext = commentText.getText().toString();
	    	// Arrays.asList gives a fixed-size list backed by the tag array.
	    	final List<String> newTags = Arrays.asList(taggroup.getTags());
	    	Date newLocationCreationDate=null;
	    	if(waDateCalendar!=null){
	    		newLocationCreationDate=waDateCalendar.getTime();
	    	}
	    	// Without a chosen position the device location is posted; the call receives an
	    	// ExtendedLocation here and a Point in the other branch.
	    	if(selectedposition==null){
	    		codebehind.createAndPostAnnotation(worldannotationtext, newTags, currentLocation, pictures,newLocationCreationDate,stappRequestGuid);
	    	}else{
	    		codebehind.createAndPostAnnotation(worldannotationtext, newTags, selectedposition, pictures,newLocationCreationDate,stappRequestGuid);
	    	}
	    	clearAllInputFields();
	    	dismiss();
			editingInProgress=false;
		}catch (MissingAuthorizationException autorizeException) {
    		//user is not allowed to post
        }catch (EmptyPostException e) {
    		Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.empty_posts_not_allowed, Toast.LENGTH_LONG).show();
    	} catch (MissingPictureInPostException e) {
    		Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.missing_picture, Toast.LENGTH_LONG).show();
		} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
			Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.user_data_or_profile_not_yet_loaded, Toast.LENGTH_LONG).show();
		} catch (MissingLocationInPostException e) {
			// A missing location starts a fresh lookup so the next press can succeed; if the
			// service still has none, that exception is swallowed.
			Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.no_location_yet, Toast.LENGTH_LONG).show();
			try {
				final LocationUpdate currentlastlocationupdate = RevealPlaceAndLocationService.getorRequestBestLastLocation();
				currentLocation=currentlastlocationupdate.location.currentlocation;
				
			}catch(Exception ee){//no last location yet
			}
			
		}
	}

	/**
	 * Collects the inputs and posts them as an update of the edited WorldAnnotation.
	 */
	private void postEditedWorldAnnation(){
		try{
			// Same slot compaction and order check as for a new post.
			List<PictureInsertedAndCompressed> pictures = new ArrayList<PictureInsertedAndCompressed>(maxuploadedpics);
			for (PictureInsertedAndCompressed p:insertedPictures)
				if (p!=null)
					pictures.add(p);
			boolean rightorder=true;
			for (int index=0;index<pictures.size();index++) {
				if (insertedPictures[index]!=pictures.get(index)) {
					rightorder=false;
					break;
				}
			}
			
			if (!rightorder) {
				Toast.makeText(MainApplication.getCurrentActivityAppContext(),R.string.reordered_pictures, Toast.LENGTH_LONG).show();
			}
			
			lastpress=System.currentTimeMillis();
			final String worldannotationtext = commentText.getText().toString();
			ExtendedLocation updatedLocation;
			// A chosen position is wrapped in a new ExtendedLocation; otherwise the device
			// location is used, and with neither the exception message below asks the user to
			// place the post on the map.
			if(selectedposition!=null){//position has been changed by the user
				updatedLocation =new ExtendedLocation(selectedposition);
			}else{//location is unchanged
				if(currentLocation==null){
					throw new MissingLocationInPostException("Invalid choosen Stapp location. Please position your Stapp on the map");
				}
				updatedLocation=currentLocation;				
			}
			final List<String> newTags = Arrays.asList(taggroup.getTags());
			Date newLocationCreationDate=null;
	    	if(waDateCalendar!=null){
	    		newLocationCreationDate=waDateCalendar.getTime();
	    	}
			 // Sends the edit together with the original annotation; only on success are the
			 // inputs cleared and the dialog closed.
			 codebehind.postUpdatedWorldAnnotation(waToEdit, worldannotationtext, newTags, updatedLocation, pictures, newLocationCreationDate);
			 editingInProgress=false;
			 clearAllInputFields();			 
		 	 dismiss();
			
		}catch (MissingAuthorizationException autorizeException) {
			Toast.makeText(MainApplication.getCurrentActivityAppContext(),"You are not allowed to do that", Toast.LENGTH_LONG).show();
        }catch (EmptyPostException e) {
    		Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.empty_posts_not_allowed, Toast.LENGTH_LONG).show();
    	} catch (MissingPictureInPostException e) {
    		Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.missing_picture, Toast.LENGTH_LONG).show();
		} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
			Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.user_data_or_profile_not_yet_loaded, Toast.LENGTH_LONG).show();
		} catch (MissingLocationInPostException e) {
			// Prefers the exception's own message, such as the placement hint thrown above, over
			// the generic no-location text.
			String toastMessage=(res.getString(R.string.no_location_yet));
			if(e.getMessage()!=null) toastMessage=e.getMessage();
			Toast.makeText(MainApplication.getCurrentActivityAppContext(), toastMessage, Toast.LENGTH_LONG).show();
			
		}catch (Exception e) {
			// Unlike the new-post path, any other failure is caught here too and its message is
			// shown.
			e.printStackTrace();
    		Toast.makeText(MainApplication.getCurrentActivityAppContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    	} 
	}
		
	/**
	 * Resets text, clear button, tags, pictures, slot selections and chosen position, and returns
	 * every slot to the camera placeholder with its delete button hidden. The date, waToEdit and
	 * the map marker are left for the caller.
	 */
	private void clearAllInputFields() {
		commentText.setText("");
		commentText.setCompoundDrawables(null, null, null, null);
		taggroup.setTags();
		insertedPictures = new PictureInsertedAndCompressed[maxuploadedpics];
		uploadedpicSelected = new boolean[maxuploadedpics];
		selectedposition=null;
		//Set back all image views to default
		for(ImageView iv:uploadedpic){
			iv.setImageResource(R.drawable.camera_zalnero);
		}
		for(ImageButton b:picDeleteButton){
			b.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Empties slot i, which must be 0 to 2: placeholder image, no picture, not selected, delete
	 * button hidden.
	 */
	private void removePicture(int i){
		uploadedpic[i].setImageBitmap(null);
		uploadedpic[i].setImageDrawable(res.getDrawable(R.drawable.camera_zalnero));
		insertedPictures[i]=null;
		uploadedpicSelected[i] = false;
		picDeleteButton[i].setVisibility(View.GONE);
	}
	
	protected ImageLoader loader;
	/**
	 * Puts a compressed picture into a slot. Only events from the posting requestor or with no
	 * requestor are handled; a picture whose guid is already in a slot, or whose local file is
	 * gone, is ignored. An EXIF position on the picture moves the preview marker and is resolved
	 * to a place name. Any exception is logged and swallowed.
	 */
	public void insertPictureStarted(PictureInsertedAndCompressed pictureUploadStartedEvent){	
		try {
        	if(pictureUploadStartedEvent.uploadRequestor.equals(PictureUploadRequestor.EPictureRequestor.NoneSelected)||
    				pictureUploadStartedEvent.uploadRequestor.equals(PictureUploadRequestor.EPictureRequestor.TimeLinePostRequestor)){	        	
		    	int i=0;
		    	//Insert picture only if its new
		    	for(i=0;i<insertedPictures.length;i++){
		    		if(insertedPictures[i]!=null && insertedPictures[i].imageGuid.equals(pictureUploadStartedEvent.imageGuid)){
		    			return;
		    		}
		    	}
		    	File file = new File(pictureUploadStartedEvent.localdownsizedImageId.getPath());
		    	if(!file.exists()) {
		    		//the file doesnt exist anymore
		    		return;
		    	}
		    	if(pictureUploadStartedEvent.exifImagePoint!=null){
		    		updateWorldAnnotationPreviewPosition(pictureUploadStartedEvent.exifImagePoint);
		    		geocoderAdapter.resolvePoint(pictureUploadStartedEvent.exifImagePoint);
		    	}
				// The target slot is the first slot marked in uploadedpicSelected by
				// pictureclicklistener, or the first empty slot when none is marked (a shared picture).
				int imagetoset=maxuploadedpics;//insert at the selected place
		    	// maxuploadedpics, 3, serves as the "no slot found yet" value.
		    	for(i=0; i<uploadedpicSelected.length; i++){
		    		if (uploadedpicSelected[i]) {
		    			imagetoset=i;
		    			break;
		    		}
		    	}
				if(imagetoset==maxuploadedpics){
					for(i=0; i<insertedPictures.length; i++){
						if(insertedPictures[i]==null){
							imagetoset=i;
							break;
						}
					}
				}
				// The picture is dropped only when all three slots are full and none was tapped;
				// e.g. with all slots full and slot 1 tapped, imagetoset is 1 and the new picture
				// replaces the one in slot 1.
				int img=0;
				for (PictureInsertedAndCompressed e:insertedPictures)
					if (e!=null)
						img++;
				if(img==3&&imagetoset==3) return;//3 pictures already set
				insertedPictures[imagetoset]=pictureUploadStartedEvent;
				loader.displayImage(insertedPictures[imagetoset].localdownsizedImageId.toString(), uploadedpic[imagetoset]);
				picDeleteButton[imagetoset].setVisibility(View.VISIBLE);	
    		}
        } catch (Exception e) {
        	Log.e("ZALNERO", "Unable to set ImageView from URI: " + e.toString());
        }
	}


	
	
	/**
	 * Marks the tapped slot as the target for the next picture and starts picture acquisition with
	 * the posting requestor, which insertPictureStarted accepts.
	 */
	private View.OnClickListener pictureclicklistener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			editingInProgress=true;//keeps handleContents from resetting the inputs
			// Earlier marks are cleared first so at most one slot is ever marked.
			for(int i=0; i<maxuploadedpics;i++){
				uploadedpicSelected[i] = false;
			}
	ipic:	for(int i=0; i<maxuploadedpics;i++){
				if(v.equals(uploadedpic[i])){
					uploadedpicSelected[i] = true;
					break ipic;
				}
			}									 							
			PictureUploadRequestor.acquirePicture(PictureUploadRequestor.EPictureRequestor.TimeLinePostRequestor);			
		}
	};
	
	private View.OnClickListener deletePictureListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			// Maps each delete button's id to its slot; any other id does nothing.
			switch(v.getId()){
				case R.id.pic1deletebutton:
					removePicture(0);
					break;
		    	case R.id.pic2deletebutton:
		    		removePicture(1);
		    		break;
		    	case R.id.pic3deletebutton:
		    		removePicture(2);
		    		break;
			}
		}
	};

	public void onSymbolEntered(char symbol) {
	}
	
	/**
	 * The watcher runs during setText and wins, so for empty text the clear button set just before
	 * is removed again.
	 */
	public void insertText(String text){
		commentText.setCompoundDrawables(null, null, xButtonInCommentText, null);
		commentText.setText(text);
	}
	
	@Override
	public void onMapPostSTAPPLongClick(Point p) {
		// The long-clicked point becomes the chosen position, is resolved to a place name, and the
		// map is positioned to it within the surface's height.
		selectedposition=p;
		geocoderAdapter.resolvePoint(p);
		RevealFragmentPagerAdapter.getMapView().positionMapToPointWithInSurfaceView(p,currentSurfaceViewHeight());
	}
	
	/**
	 * current height of surfaceview on which map is displayed.
	 * 
	 * @return height in pixels
	 */
	protected int currentSurfaceViewHeight(){
		// Returns 0 before the surface has been laid out.
		return map_surface_view.getHeight();
	}
	
	/**On the onTouchListener deletes the text if touched on top of the x button**/
	private View.OnTouchListener commentTextDeleteTextListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        // A touch within the icon's width plus 10 px from the right edge clears the text;
		        // e.g. a 500 px field and a 48 px icon clear it for any x above 442. Returning
		        // false lets the field still handle the touch.
		        if (xButtonInCommentText != null && event.getX() > commentText.getWidth() - xButtonInCommentText.getIntrinsicWidth()-10) {
		            commentText.setText("");
		        }
		        return false;
			}
		};
	
	/**
	 * Created in onCreateView; being static, it is shared by all instances.
	 */
	protected static Drawable xButtonInCommentText;
 	
 	private TextWatcher commentTextTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Shows the clear button only while the field holds text.
			if(s.length()==0){
				commentText.setCompoundDrawables(null, null, null, null);
			}else{
				commentText.setCompoundDrawables(null, null, xButtonInCommentText, null);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	//onBackPressed
	private DialogInterface.OnKeyListener backButtonListener = new DialogInterface.OnKeyListener() {
		
		   @Override
		   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			   // Acts on the key's release, any action other than ACTION_DOWN, so one back press
			   // dismisses once; other keys return false and get default handling.
			   if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() != KeyEvent.ACTION_DOWN)) {
				   dismiss();
		       return true;
			   }else return false;
		   }
	};

	/**
	 * Takes all inputs and posts a new or edited WorldAnnotation, ignoring presses within a second of the last one.
	 */
	private View.OnClickListener postButtonClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {//this takes all inputs
				// With lastpress at 10000 ms, a press at 10600 ms is ignored and one at 11000 ms
				// is accepted.
				if(System.currentTimeMillis()-lastpress>=1000){
					lastpress=System.currentTimeMillis();
					taggroup.submitTag();//submit the hashtag in the taggroup
					if(waToEdit==null){
						postNewWorldannotation();
					}else{
						postEditedWorldAnnation();
					}
				}
			}


		};

	private View.OnTouchListener viewOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false passes every touch on the root view on to default handling.
			return false;
		}
		
	};
	
	private View.OnClickListener dismissListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private View.OnClickListener centerLocationListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Drops any chosen position and moves the marker, place name and map back to the
			// device location. Without a location yet, the exception ends the handler early and is
			// swallowed.
			try{
				final LocationUpdate currentlastlocationupdate = RevealPlaceAndLocationService.getorRequestBestLastLocation();
				currentLocation=currentlastlocationupdate.location.currentlocation;
				selectedposition=null;
				RevealFragmentPagerAdapter.getMapView().getPostWorldAnnotationLocationLayer().showAddStappMarker(currentLocation.getBestPoint().getLongitude(),currentLocation.getBestPoint().getLatitude(),false);
		    	RevealFragmentPagerAdapter.getMapView().ensureCurrentLocationLayerOnTop();
		    	geocoderAdapter.resolvePoint(currentLocation.getBestPoint());
		    	RevealFragmentPagerAdapter.getMapView().positionMapToCurrentLocationWithInSurfaceView(currentSurfaceViewHeight());
			}catch(Exception e){
				
			}
		}
	};
	
	/** Positions the map once the surface view has been laid out **/
	private ViewTreeObserver.OnGlobalLayoutListener map_surface_viewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Reads the height after layout and posts the map move to the main handler; the
			// listener removes itself so this runs once per created view.
			final int surfaceViewHeight = map_surface_view.getHeight();
			mHandler.post(new Runnable(){
				public void run() {
					RevealFragmentPagerAdapter.getMapView().positionMapToCurrentLocationWithInSurfaceView(surfaceViewHeight);
				}
			});
			map_surface_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);				
		}
		
	};
	
	private AdapterView.OnItemClickListener placesearchtextgeocoderOnItemClickListener = new AdapterView.OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int listPostition,	long arg3) {//touch in listview
			// Moves the preview marker to the picked geocoder result.
			updateWorldAnnotationPreviewPosition(geocoderAdapter.getItem(listPostition).getGeoPoint());
		}
	}; 
	
	private void updateWorldAnnotationPreviewPosition(Point p){
		// Makes p the chosen position and moves map and marker to it, unless the device location
		// is known and lies within 40 of p as measured by distanceTo; then the chosen position
		// stays as it was. E.g. a point 25 away is skipped, one 60 away is set.
		if((currentLocation==null || !currentLocation.containsAtLeastOnePoint() || !(currentLocation.getBestPoint().distanceTo(p)<40))){//only set marker if the point is not close to the current location
			selectedposition=p;
			RevealFragmentPagerAdapter.getMapView().positionMapToPointWithInSurfaceView(selectedposition,currentSurfaceViewHeight());
			RevealFragmentPagerAdapter.getMapView().ensureCurrentLocationLayerOnTop();
			RevealFragmentPagerAdapter.getMapView().getPostWorldAnnotationLocationLayer().showAddStappMarker(selectedposition.getLongitude(),selectedposition.getLatitude(),false);
		}		
	}
	
	protected void deleteDraft(){
 		// After confirmation, clears the inputs and returns map and marker to the device location.
 		// A draft of an edit also drops waToEdit, resets the date and closes the dialog; a
 		// new-post draft stays open and shows a toast.
 		new AlertDialog.Builder(
				new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog)
				)
		.setTitle(R.string.infotitle)
		.setMessage("Do you want to delete this draft?")
		.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface infoDialog, int which) {
			}
			
		})
		.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface infoDialog, int which) {
				clearAllInputFields();
				RevealFragmentPagerAdapter.getMapView().positionMapToCurrentLocationWithInSurfaceView(currentSurfaceViewHeight());
				try{
					// With no device location, currentLocation is null and the
					// NullPointerException is caught; a location is then requested on the executor
					// instead.
					RevealFragmentPagerAdapter.getMapView().getPostWorldAnnotationLocationLayer().showAddStappMarker(currentLocation.getBestPoint().getLongitude(),currentLocation.getBestPoint().getLatitude(),false);
				}catch(NullPointerException e){
					MainApplication.getExecutor().execute(new Runnable(){
						public void run() {
							RevealPlaceAndLocationService.getorRequestBestLastLocation();
						}
					});
				}
				editingInProgress=false;
		    	RevealFragmentPagerAdapter.getMapView().ensureCurrentLocationLayerOnTop();
		    	if(waToEdit!=null){
		    		waToEdit=null;
		    		waDateCalendar=Calendar.getInstance();
		    		dismiss();
		    	}else{
		    		Toast.makeText(getActivity(), R.string.draft_deleted, Toast.LENGTH_SHORT).show();
		    	}
				editingInProgress=false;
			}
			
		})
		.show();
 	}
	
	/**
	 * Opens a date picker at the post's current date.
	 */
	protected void openDatePicker() {
        // Start with the currently chosen date
        int year = waDateCalendar.get(Calendar.YEAR);
        int month = waDateCalendar.get(Calendar.MONTH);
        int day = waDateCalendar.get(Calendar.DAY_OF_MONTH);
		
        final DatePickerDialog datepickerdialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // Later days cannot be picked; a later time on today is refused in onTimeSet instead.
        datepickerdialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datepickerdialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, res.getString(R.string.show_time_picker), new DatePickerDialog.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Forwarding a positive click makes the dialog call onDateSet with the shown date
				// before switching to the time picker.
				datepickerdialog.onClick(dialog, DatePickerDialog.BUTTON_POSITIVE);
				openTimePicker();
				dialog.dismiss();
			}
		});
        datepickerdialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, res.getString(R.string.cancel), new DatePickerDialog.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				datepickerdialog.cancel();
			}
		});
        datepickerdialog.show();
	}
	
	private void openTimePicker() {
        int hour = waDateCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = waDateCalendar.get(Calendar.MINUTE);
        // Starts at the post's hour and minute, in 24-hour form when the device uses it.
        final TimePickerDialog timepickerdialog = new TimePickerDialog(getActivity(), this, hour, minute,DateFormat.is24HourFormat(getActivity()));
        timepickerdialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, res.getString(R.string.show_date_picker), new TimePickerDialog.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Goes back to the date picker without applying the shown time, since dismissing
				// does not call onTimeSet.
				openDatePicker();
				dialog.dismiss();
			}
		});
        timepickerdialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, res.getString(R.string.cancel), new TimePickerDialog.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				timepickerdialog.cancel();
			}
		});
        timepickerdialog.show();
	}
    
    
	/**
	 * Shows the post date in the title as day.month.year - hour:minute in 24-hour form after the
	 * date label, or the "today" text if formatting fails.
	 */
	private void setTitleTime(){
		try{
			String suffix=res.getString(R.string.stapp_date);
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
			String locationCreationDate=format.format(waDateCalendar.getTime());
			title.setText(suffix+" "+locationCreationDate);
		}catch(Exception e){
			title.setText(R.string.stapp_today);
		}
	}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Changes only the day; the hour and minute already chosen are kept.
			waDateCalendar.set(Calendar.YEAR,year);
			waDateCalendar.set(Calendar.MONTH,monthOfYear);
			waDateCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
			setTitleTime();
		}



		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The new time is applied to a copy first, so a refused time leaves the calendar
			// unchanged; e.g. on today at 14:00, choosing 15:30 is refused while 13:30 is stored.
			Calendar newTime=new GregorianCalendar();
			newTime.setTimeInMillis(waDateCalendar.getTimeInMillis());
			newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			newTime.set(Calendar.MINUTE,minute);
			if(newTime.getTimeInMillis()>System.currentTimeMillis()){//no time in the future
				Toast.makeText(getActivity(), "Setting a time in the future is not allowed", Toast.LENGTH_SHORT).show();
			}else{
				waDateCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
				waDateCalendar.set(Calendar.MINUTE,minute);
				setTitleTime();
			}
		}
		
		
}
