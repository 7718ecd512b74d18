/*
 * Feeds world annotations to the map by sorting each one into one of four static lists held by
 * WorldAnnotationLayer. The list is chosen by whether the current user wrote the annotation and
 * whether the user has saved it. WorldAnnotationLayer.containedItems records the guid of each
 * sorted annotation and stops one from being added twice; removeSuccess takes it out of both
 * places again. Query results are sorted before they reach the cached adapter. In explore mode, a
 * far-away unpinned annotation can widen the temporary granted range.
 */
package com.zalnero.android.views.map.layers;

import android.content.Context;

import com.zalnero.android.customisations.views.pushswipelistview.ListItemRenderer;
import com.zalnero.android.dataproviders.generic.adapter.CachedDataAdapter;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderAccessor;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import java.util.List;

import org.geojson.geometry.Point;

public class MapOverlayContentProviderAdapter extends CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> {

	private String userfqnickname = "";
	boolean changed = false;
	private Point currentPoint;

	public MapOverlayContentProviderAdapter(Context context,
			ListItemRenderer<WorldAnnotation> listitemRenderer,
			ContentProviderAccessor<WorldAnnotation, WorldAnnotationQuery> dataproviderSource) {
		super(context, null,
				dataproviderSource,
				MapOverlayContentProviderAdapter.class.getName());

		try {
			// If the user data is not loaded yet, the nickname stays empty until
			// changeUserFqNickname sets it.
			userfqnickname = AndroidZalneroAPIHelper.getUserData().userNickName.uniqueNickName;
		} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
			e.printStackTrace();
		}
		
		if(userfqnickname == null){
			userfqnickname = "";
		}
	}
	
	/**
	 * @param fqnickname the new nickname
	 * @return true unless the nickname is unchanged
	 */
	public boolean changeUserFqNickname(String fqnickname){
		
		boolean result = false;
		// Returns true when either value is null or the two differ: "a" to "a" gives false, while
		// "a" to "b", or anything to null, gives true.
		if(fqnickname == null || userfqnickname == null || !userfqnickname.equals(fqnickname)){
			result = true;
		}

		// Stored even when unchanged or null; a null nickname matches no author in later equals
		// checks.
		this.userfqnickname = fqnickname;
		

		return result;
	}

	@Override
	public void addData(List<WorldAnnotation> newannotations, String adapterID,
			WorldAnnotationQuery query) {

		WorldAnnotation wa;
		for (int i = 0; i < newannotations.size(); i++) {
			wa = newannotations.get(i);
			// Sorting happens before super.addData, with fromquery set so the range check can run.
			ensureWorldAnnotationAdded(wa, true);

		}

		super.addData(newannotations, adapterID, query);

		try {
			if (maxdistancewa != null) {
				// Clears the far annotation remembered while sorting this batch.
				maxdistancewa = null;
			}
		} catch (Exception e) {
			maxdistancewa = null;
		}

	}

	public void updateWorldannotation(WorldAnnotation wa) {
		if (!WorldAnnotationLayer.containedItems.contains(wa.guid)) {
			ensureWorldAnnotationAdded(wa);
		} else {
			// just update the worldannotation
			this.removeSuccess(wa.guid);
			// The old entry must go first. ensureWorldAnnotationAdded skips any guid already in
			// containedItems, so without the removal a changed pin state would never move the
			// annotation to the right list.
			ensureWorldAnnotationAdded(wa);
		}
	}

	public void ensureWorldAnnotationAdded(WorldAnnotation wa) {
		this.ensureWorldAnnotationAdded(wa, false);
	}

	WorldAnnotation maxdistancewa = null;

	/**
	 * Sorts the annotation into the matching layer list; for unpinned explore annotations from a query that lie
	 * beyond the granted range, the temporary granted range is widened.
	 */
	public void ensureWorldAnnotationAdded(WorldAnnotation wa, boolean fromquery) {
		try {
			if (!WorldAnnotationLayer.containedItems.contains(wa.guid)) {
				boolean isunpinnedexplore = false;
				if (wa.annotatingUserNickName.uniqueNickName.equals(userfqnickname)) {
					if (wa.isSavedByYou()) {
						WorldAnnotationLayer.myPinnedWorldAnnotations.add(wa);
					} else {
						WorldAnnotationLayer.myUnpinnedWorldAnnotations.add(wa);
					}

				} else {
					if (wa.isSavedByYou()) {
						WorldAnnotationLayer.myPinsOfOthers.add(wa);
					} else {
						WorldAnnotationLayer.exploreAnnotationsUnpinned.add(wa);
						isunpinnedexplore = true;
					}
				}

				// Registered after the list add, so any later call with the same guid is ignored.
				WorldAnnotationLayer.containedItems.add(wa.guid);
				if (fromquery && isunpinnedexplore) {
					if (WorldAnnotationLayer.currentMode != null
							&& WorldAnnotationLayer.currentMode.equals(EMode.EXPLORE)) {
						if (WorldAnnotationLayer.currentlocation != null) {

							if (wa.position.getBestPoint().distanceTo(WorldAnnotationLayer.currentlocation) > AndroidZalneroAPIHelper
									.getMaxGrantedRange()) {
								// The count includes the annotation just added. Example: a
								// distance of 1500 with a max granted range of 1000 and 12 explore
								// annotations sets the temporary range to 3000, twice the
								// distance.
								if (WorldAnnotationLayer.exploreAnnotationsUnpinned.size() < 40) {

									AndroidZalneroAPIHelper
											.setTmpgrantedRange((int) (wa.position.getBestPoint().distanceTo(WorldAnnotationLayer.currentlocation) * 2));

									maxdistancewa = wa;
								}
							}

						}
					}
				}

			}
		} catch (Exception e) {
			// Any exception, such as one from a null field, is printed and swallowed, and the
			// caller gets no signal.
			e.printStackTrace();
		}
	}

	public boolean removeSuccess(String guid) {
		if (WorldAnnotationLayer.containedItems.contains(guid)) {
			// The cached adapter drops the guid first. Then the four lists are searched in the
			// same order used for adding, and the first match is removed from its list and from
			// containedItems.
			super.remove(guid);

			int position = -1;

			for (int i = 0; i < WorldAnnotationLayer.myPinnedWorldAnnotations.size(); i++) {
				if (WorldAnnotationLayer.myPinnedWorldAnnotations.get(i).guid.equals(guid)) {
					position = i;
					break;
				}
			}

			if (position != -1) {
				// item found
				WorldAnnotationLayer.myPinnedWorldAnnotations.remove(position);
				WorldAnnotationLayer.containedItems.remove(guid);
				return true;
			} else {
				for (int i = 0; i < WorldAnnotationLayer.myUnpinnedWorldAnnotations.size(); i++) {
					if (WorldAnnotationLayer.myUnpinnedWorldAnnotations.get(i).guid.equals(guid)) {
						position = i;
						break;
					}
				}

				if (position != -1) {
					// item found
					WorldAnnotationLayer.myUnpinnedWorldAnnotations.remove(position);
					WorldAnnotationLayer.containedItems.remove(guid);
					return true;
				} else {
					for (int i = 0; i < WorldAnnotationLayer.myPinsOfOthers.size(); i++) {
						if (WorldAnnotationLayer.myPinsOfOthers.get(i).guid.equals(guid)) {
							position = i;
							break;
						}
					}

					if (position != -1) {
						// item found
						WorldAnnotationLayer.myPinsOfOthers.remove(position);
						WorldAnnotationLayer.containedItems.remove(guid);
						return true;
					} else {
						for (int i = 0; i < WorldAnnotationLayer.exploreAnnotationsUnpinned.size(); i++) {
							if (WorldAnnotationLayer.exploreAnnotationsUnpinned.get(i).guid.equals(guid)) {
								position = i;
								break;
							}
						}

						if (position != -1) {
							// item found
							WorldAnnotationLayer.exploreAnnotationsUnpinned.remove(position);
							WorldAnnotationLayer.containedItems.remove(guid);
							return true;
						}
					}
				}
			}
			// Reached when containedItems holds the guid but none of the four lists does;
			// containedItems is left unchanged.
			return false;
		}
		return false;
	}

	/**
	 * Anything pinned by you needs MY_PINNED_ZALNERO, whoever owns it.
	 */
	public EMode getrequiredMode(WorldAnnotation wa) {
		EMode result;

		// For unsaved annotations, authorship alone chooses between ONLY_MY_ZALNERO and EXPLORE.
		if (wa.annotatingUserNickName.uniqueNickName.equals(userfqnickname)) {

			result = wa.isSavedByYou() ? EMode.MY_PINNED_ZALNERO : EMode.ONLY_MY_ZALNERO;
		} else {

			result = wa.isSavedByYou() ? EMode.MY_PINNED_ZALNERO : EMode.EXPLORE;
		}

		return result;
	}

	public void filterNonVisibleOnGeoMove() {
	}

	public void filterfor() {
	}
}
