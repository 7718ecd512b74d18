/*
 * Builds world annotations from the posting screen's text, tags, pictures and location, hands them
 * to the posting service, and relays bus events to the posting fragment. The constructor registers
 * the instance as a sticky subscriber, so its handlers can be called as soon as it exists; they
 * run off the main thread and push view work onto the main looper through the shared static
 * handler. createAndPostAnnotation checks a new post, starts picture uploads and then posts on the
 * executor. postUpdatedWorldAnnotation changes an existing annotation in place and posts it on the
 * calling thread. Place and location events update fields and fragment state that later handlers
 * read.
 */
package com.zalnero.android.views.poststapp;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import com.zalnero.Constants;
import com.zalnero.android.MainApplication;
import com.zalnero.android.activity.RevealFragmentPagerAdapter;
import com.zalnero.android.dataproviders.PostingService;
import com.zalnero.android.events.ApplicationEvent;
import com.zalnero.android.events.RangeAdjusted;
import com.zalnero.android.pictureloading.events.PictureInsertedAndCompressed;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent;
import com.zalnero.android.pictureloading.upload.PictureUploadPreparer;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.android.placeandlocation.events.RQPlaceNewcreation;
import com.zalnero.android.placeandlocation.events.SelectedPlaceSuggestionsEvent;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.events.AnnotationPostRQ;
import com.zalnero.android.views.events.RefreshLocationEvent;
import com.zalnero.android.views.events.SharedTextEvent;
import com.zalnero.android.views.events.UpdateAppResume;
import com.zalnero.android.views.poststapp.exceptions.EmptyPostException;
import com.zalnero.android.views.poststapp.exceptions.MissingLocationInPostException;
import com.zalnero.android.views.poststapp.exceptions.MissingPictureInPostException;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.generaldatatypes.RGUID;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.EPlaceOrHappeningSelectionType;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationRequest;
import com.zalnero.user.UserData;
import com.zalnero.worldannotation.EWorldAnnotationType;
import com.zalnero.worldannotation.PrivacySettings;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.geojson.geometry.Point;
import org.springframework.social.MissingAuthorizationException;

@SuppressLint("NewApi")
public class PostingCodeBehind {

	private PostingFragment view;
	/**
	 * Shared by all instances and bound to the main looper, so posted runnables touch views on the
	 * UI thread.
	 */
	protected final static Handler mHandler = new Handler(Looper.getMainLooper());
	private static long lastprocess = 0;
	/**
	 * Last selected place; the resume handler clears it once it is older than five minutes.
	 */
	private SelectedPlaceSuggestionsEvent currentplace;
	/**
	 * Search range, replaced by each RangeAdjusted event.
	 */
	private float range = Constants.INITIAL_RANGE;
	protected List<String> currentuploadedpictures;
	/**
	 * Millisecond time of the last selected-place event; zero makes the next resume check clear
	 * the place.
	 */
	long lastplacereivedat = 0;

	public PostingCodeBehind(PostingFragment parent) {
		this.view = parent;
		// Sticky registration delivers the latest sticky event of each handled type right away.
		MainApplication.eventbus.registerSticky(this);
	}

	protected void cancelpost(final String comment,
			final int[] revertvisibility) {
		// The comment field is refilled on the main thread, because callers may be on another
		// thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				view.commentText.setText(comment);

			}
		});
	}

	protected boolean createAndPostAnnotation(String enteredString,
			List<String> newTags, Point currentlocation, List<PictureInsertedAndCompressed> pictures,
			Date newLocationCreationDate, String userStappRequestGuid) throws EmptyPostException, AndroidZalneroAPIHelper.UserDataNotYetLoadedException, MissingPictureInPostException, MissingLocationInPostException
	{
		// Wraps the raw point so that the overload taking an extended location does the rest.
		ExtendedLocation location = new ExtendedLocation(currentlocation);
		return createAndPostAnnotation(enteredString, newTags, location, pictures, newLocationCreationDate,
				userStappRequestGuid);

	}

	/**
	 * Builds a public COMMENT annotation that needs at least one picture, starts the picture
	 * uploads, strips an @-place token from the ends of the text, merges hashtags from the body
	 * with the given tags and queues the post; returns true once queued, otherwise throws the
	 * matching exception.
	 */
	protected boolean createAndPostAnnotation(String text, List<String> newTags,
			ExtendedLocation walocation, List<PictureInsertedAndCompressed> pictures, Date newLocationCreationDate,
			String userStappRequestGuid) throws EmptyPostException, AndroidZalneroAPIHelper.UserDataNotYetLoadedException, MissingPictureInPostException, MissingLocationInPostException {
		AnnotationPostRQ postrq = new AnnotationPostRQ(walocation);

		WorldAnnotation worldAnnotation = postrq.annotation;
		worldAnnotation.guid = RGUID.generateNew().toString();
		worldAnnotation.position = walocation;
		worldAnnotation.pictureGuids = new ArrayList<String>();
		// Pictures are checked before text, so a post with neither text nor pictures reports a
		// missing picture rather than an empty post.
		if (pictures == null || pictures.isEmpty()) {
			throw new MissingPictureInPostException();
		}
		// Uploads begin before the location check, so a MissingLocationInPostException can still
		// follow an upload that has started.
		PictureUploadPreparer.startUpload(pictures);
		for (PictureInsertedAndCompressed pic : pictures) {
			worldAnnotation.pictureGuids.add(pic.imageGuid);

		}
		worldAnnotation.annotationType = EWorldAnnotationType.COMMENT;
		// search for @-place tokens and remove them from the text
		Matcher places = view.placepattern.matcher(text);
		String nearplacetoken = null;

		
		String enteredString = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(text);
		if (enteredString == "" || enteredString.equals("@") || enteredString.equals("@ ")
				|| enteredString.equals(" @") || enteredString.equals(" @ ")) {
			if (worldAnnotation.pictureGuids.size() == 0) {
				throw new EmptyPostException();
				}
		}
		// A date given by the caller wins; otherwise the post is stamped with the current time.
		if (newLocationCreationDate != null) {
			worldAnnotation.localCreationDate = newLocationCreationDate;
		} else {
			worldAnnotation.localCreationDate = new Date();
		}

		worldAnnotation.privacySettings = new PrivacySettings();
		worldAnnotation.privacySettings.scope = PrivacySettings.PrivacyVisibiltyScope.PUBLIC;
		worldAnnotation.userWorldAnnotationRequestGuid = userStappRequestGuid;

		List<String> originalatplaces = new ArrayList<String>();
		// Each match overwrites nearplacetoken, so only the last @-place found names the place
		// request. Example: if the symbol is "@" and group 1 is "Cafe_Rio" in "@Cafe_Rio nice",
		// then instring is "@Cafe_Rio", the prefix is cut leaving " nice", and the token becomes
		// "Cafe Rio".
		while (places.find()) {
			nearplacetoken = places.group(1);// placeSuggestion
			String instring = view.nearplacessymbol + nearplacetoken;;
			if (enteredString.startsWith(instring)) {
				enteredString = enteredString.substring(instring.length());
			}
			// A token at the end, with or without one trailing space, is cut from its last
			// occurrence onward.
			if (enteredString.endsWith(instring) || enteredString.endsWith(instring + " ")) {
				enteredString = enteredString.substring(0, enteredString.lastIndexOf(instring));
			}

			// Underscores in the token stand for spaces, so the place name is sent with real
			// spaces.
			nearplacetoken = nearplacetoken.replace('_', ' ');
			if (enteredString == "") {
				if (worldAnnotation.pictureGuids.size() == 0)
					throw new EmptyPostException();
			}
		}

		// The text is trimmed again because removing a token can leave spaces at its edges.
		worldAnnotation.annotationBody = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(enteredString);
		List<String> parsedTags = Tag.extractHashTagsFromString(worldAnnotation.annotationBody);
		// newTags is trimmed in place, so the caller's list is changed; body hashtags and the
		// given tags are then merged and deduplicated.
		trimTagNames(newTags);
		parsedTags.addAll(newTags);
		List<String> finalTags = Tag.dedupTagStringList(parsedTags);

		worldAnnotation.tags = Tag.convertHashTagStringListToWorldAnnotationHashTagList(finalTags);
		worldAnnotation.annotatingUserNickName = AndroidZalneroAPIHelper.getUserData().userNickName;
		worldAnnotation.annotatingUserId = AndroidZalneroAPIHelper.getUserData().id;
		if (worldAnnotation.pictureGuids.size() == 0) {
			if (worldAnnotation.annotationBody.equals("")) {
				throw new EmptyPostException();
			} else if (worldAnnotation.annotationBody.equals("@")) {
				throw new EmptyPostException();
			} else {
				throw new MissingPictureInPostException();
			}
		}
		// Location is checked last, after the pictures have been queued for upload.
		if (walocation == null || walocation.getBestPoint() == null) {
			throw new MissingLocationInPostException();
		}
		// The @-place names the post's place: the post task reuses a selected place of that name
		// or has it created.
		if (nearplacetoken != null) {
			// With an @-place present, the request asks for a place of that name at the post's
			// location, marked as chosen by posting and given a fresh client-side guid.
			postrq.associatedPlaceCreationRequest = new RQPlaceNewcreation();
			postrq.associatedPlaceCreationRequest.request = new PlaceOrHappeningCreationRequest();
			postrq.associatedPlaceCreationRequest.request.userEnteredName = nearplacetoken;
			postrq.associatedPlaceCreationRequest.request.extendedLocation = walocation;
			postrq.associatedPlaceCreationRequest.request.placeSelectionType = EPlaceOrHappeningSelectionType.USER_SELECTED_BY_POSTING;
			postrq.associatedPlaceCreationRequest.request.tmpCreationRequestClientSideGUID = RGUID.generateNew().toString();
		}
		postrq.annotation = worldAnnotation;
		final AnnotationPostRQ finalpostrq = postrq;
		// Posting runs on the executor, so true is returned before the service has sent anything,
		// and failures there do not reach the caller.
		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				PostingService.postWorldAnnotation(finalpostrq);
			}
		});
		return true;
	}

	/**
	 * Trims each tag in place and then removes CR and LF characters, e.g. " fo\nod " becomes
	 * "food".
	 */
	private static void trimTagNames(List<String> tags) {
		for (int i = 0; i < tags.size(); i++) {
			tags.set(i, ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(tags.get(i)));
			tags.set(i, tags.get(i).replaceAll("[\n\r]", ""));
		}
	}

	/**
	 * Changes originalWa in place and posts it on the calling thread as an update. The current
	 * user must own the annotation or have one of two fixed nicknames; otherwise
	 * MissingAuthorizationException is thrown.
	 */
	protected void postUpdatedWorldAnnotation(WorldAnnotation originalWa, String newAnnotationBody, List<String> newTags, ExtendedLocation newLocation,
			List<PictureInsertedAndCompressed> updatedPictures, Date newLocationCreationDate) throws EmptyPostException,
			AndroidZalneroAPIHelper.UserDataNotYetLoadedException, MissingPictureInPostException, MissingLocationInPostException
	{
		AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(new AuthorisationTypes[]
				{ AuthorisationTypes.AUTHENTICATED_USER });
		UserData ud = AndroidZalneroAPIHelper.getUserData();
		String uniqueNickName = ud.userNickName.uniqueNickName;
		if (!uniqueNickName.equals(originalWa.annotatingUserNickName.uniqueNickName)
				&& !uniqueNickName.equals("jordan") && !uniqueNickName.equals("casey"))
		{
			throw new MissingAuthorizationException("");
		}
		if (newLocation == null || newLocation.getBestPoint() == null) {
			throw new MissingLocationInPostException();
		}
		// The original object is changed, not copied, so callers see the new body and tags even if
		// a later check throws.
		WorldAnnotation worldannotationUpdate = originalWa;
		worldannotationUpdate.annotationBody = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(newAnnotationBody);
		List<String> parsedTags = Tag.extractHashTagsFromString(newAnnotationBody);
		trimTagNames(newTags);
		parsedTags.addAll(newTags);
		List<String> finalTags = Tag.dedupTagStringList(parsedTags);

		worldannotationUpdate.tags = Tag
				.convertHashTagStringListToWorldAnnotationHashTagList(finalTags);
		if (newLocationCreationDate != null) {
			worldannotationUpdate.localCreationDate = newLocationCreationDate;
		}
		//position check
		if (!worldannotationUpdate.position.getBestPoint().equals(newLocation.getBestPoint())) {
			worldannotationUpdate.position = newLocation;
		} else if (updatedPictures == null || updatedPictures.isEmpty()) {
			throw new MissingPictureInPostException();
		}
		
		if (updatedPictures == null) {
			updatedPictures = new ArrayList<>();
		}
		// Pictures whose guid already belongs to the annotation are split off: only new ones are
		// uploaded, and reused guids go to the request. Example: original {a,b} and updated {b,c}
		// upload c and mark b as already uploaded.
		List<PictureInsertedAndCompressed> pictureChangeSet = new ArrayList<>();
		pictureChangeSet.addAll(updatedPictures);
		List<String> alreadyExistingAndReusedImageGuids = new ArrayList<>();
		for (PictureInsertedAndCompressed updatedPicture : updatedPictures) {
			if(originalWa.pictureGuids.contains(updatedPicture.imageGuid)) {
				pictureChangeSet.remove(updatedPicture);
				alreadyExistingAndReusedImageGuids.add(updatedPicture.imageGuid);
			}
		}
		if(pictureChangeSet != null && !pictureChangeSet.isEmpty()) {
			// start uploading the new pictures right away
			PictureUploadPreparer.startUpload(pictureChangeSet);
		}
		// The guid list is rebuilt from updatedPictures, so original pictures not passed in are
		// dropped from the annotation.
		worldannotationUpdate.pictureGuids = new ArrayList<String>();
		for (PictureInsertedAndCompressed pic : updatedPictures) {
			worldannotationUpdate.pictureGuids.add(pic.imageGuid);
		}
		
		if (worldannotationUpdate.pictureGuids.size() == 0) {
			if (worldannotationUpdate.annotationBody.equals("")) {
				throw new EmptyPostException();
			} else if (worldannotationUpdate.annotationBody.equals("@")) {
				throw new EmptyPostException();
			} else {
				throw new MissingPictureInPostException();
			}
		}
		// The request carries the new location, is flagged as an update of an existing annotation
		// and lists the reused guids.
		AnnotationPostRQ request = new AnnotationPostRQ(newLocation);
		// An annotation without a type is given COMMENT.
		if (worldannotationUpdate.annotationType == null) {
			worldannotationUpdate.annotationType = EWorldAnnotationType.COMMENT;
		}
		request.annotation = worldannotationUpdate;
		request.isUpdateOfExistingWorldAnnotation = true;
		request.alreadyUploadedImageGuids = alreadyExistingAndReusedImageGuids;
		PostingService.postWorldAnnotation(request);
	}



	/***
	 * Posts the passed event on the bus from an executor thread instead of
	 * the calling thread.
	 * 
	 * @param event
	 *            the event to post
	 */
	public void postonBus(final ApplicationEvent event) {
		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				MainApplication.eventbus.post(event);
			}
		});
	}

	public void onEventBackgroundThread(RangeAdjusted range) {
		// Keeps the latest range from RangeAdjusted events.
		this.range = range.range;
	}

	public void onEventBackgroundThread(PlacesNearby nearbyplaces) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
			}
		});

	}

	/**
	 * Only pictures requested by the timeline post screen or shared in (NoneSelected) are shown
	 * here. Other requestors' pictures are ignored.
	 */
	public void onEventBackgroundThread(final PictureInsertedAndCompressed pictureUploadStartedEvent) {
		if (pictureUploadStartedEvent.uploadRequestor.equals(PictureUploadRequestor.EPictureRequestor.TimeLinePostRequestor)
				|| pictureUploadStartedEvent.uploadRequestor.equals(PictureUploadRequestor.EPictureRequestor.NoneSelected))
		{
			mHandler.post(new Runnable() {

				@Override
				public void run() {

	
					// insertPictureStarted runs on the main looper because this handler runs off
					// it.
					view.insertPictureStarted(pictureUploadStartedEvent);
	
				}
			});
		}

	}

	public void onEventBackgroundThread(final SharedTextEvent event) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Shared text is inserted into the fragment on the main thread.
				view.insertText(event.text);
			}
		});

	}

	public void onEventBackgroundThread(final PictureUploadResultEvent uploaded) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
			}
		});

	}

	// location stuff
	public void onEventBackgroundThread(SelectedPlaceSuggestionsEvent selectedplace) {

		// The time is recorded so that the resume handler can expire this place after five
		// minutes.
		lastplacereivedat = System.currentTimeMillis();
		currentplace = selectedplace;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
			}
		});

	}

	public void onEventBackgroundThread(RefreshLocationEvent event) {

		// Zeroing the time makes the resume check below see an age above five minutes, so the
		// selected place is cleared at once.
		lastplacereivedat = 0;
		onEventBackgroundThread(new UpdateAppResume());

	}

	public void onEventBackgroundThread(UpdateAppResume event) {

		// 5 * 60000 ms is five minutes; e.g. a place received six minutes ago (360000 ms) is
		// dropped.
		if ((System.currentTimeMillis() - lastplacereivedat) > (5 * 60000)) {
			currentplace = null;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	public void onEventBackgroundThread(final LocationUpdate location) {
		// The location is stored on the fragment from the background thread, before any
		// main-thread work.
		view.currentLocation = location.location.currentlocation;
		//position map on location when not placed manually
		if(view.selectedposition == null) {

			// Map work runs on the main thread; selectedposition is checked again there because a
			// manual placement may arrive between posting and running.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
							// Any exception from map positioning or geocoding is caught and
							// dropped, so it does not escape the runnable.
							try{
						if(view.selectedposition == null) {
							RevealFragmentPagerAdapter.getMapView().getPostWorldAnnotationLocationLayer().showAddStappMarker(location.location.currentlocation.getBestPoint().getLongitude(), location.location.currentlocation.getBestPoint().getLatitude(), false);
							RevealFragmentPagerAdapter.getMapView().ensureCurrentLocationLayerOnTop();
							view.geocoderAdapter.resolvePoint(location.location.currentlocation.getBestPoint());
							RevealFragmentPagerAdapter.getMapView().positionMapToCurrentLocationWithInSurfaceView(view.currentSurfaceViewHeight());
						}
					}catch(Exception aException){}
				}

			});
		}
	}
}
