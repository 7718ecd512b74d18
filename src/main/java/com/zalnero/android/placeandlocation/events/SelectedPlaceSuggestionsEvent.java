/*
 * Event carrying a suggested place with its fuzzy distance and selection kind, plus helpers that
 * turn it into display text. Both label builders return Constants.placestextsymbol followed by the
 * place name with spaces replaced by underscores. The not-found placeholder, recognised by its
 * guid, gets no prefix word. The deprecated builder picks a localized word from the distance,
 * while getLocalizedNameWithAroundPrefix always uses the around word. Both read strings through
 * MainApplication's current activity context, so that context must be available when they run.
 */
package com.zalnero.android.placeandlocation.events;

import com.zalnero.Constants;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.events.ApplicationEvent;
import com.zalnero.placeandlocation.place.EFuzzyPlaceDistance;
import com.zalnero.placeandlocation.place.EPlaceOrHappeningSelectionType;
import com.zalnero.placeandlocation.place.PlaceEntity;

public class SelectedPlaceSuggestionsEvent extends ApplicationEvent
{
	public SelectedPlaceSuggestionsEvent(
			EFuzzyPlaceDistance distance,
			EPlaceOrHappeningSelectionType selectionkind,
			PlaceEntity selectedplace) 
	{
		this.distance = distance;
		this.selectionkind=selectionkind;
		this.selectedplace=selectedplace;
	}
	
	public EFuzzyPlaceDistance distance;
	public EPlaceOrHappeningSelectionType selectionkind;
	public PlaceEntity selectedplace;

	public EFuzzyPlaceDistance getDistance() {
		return distance;
	}
	
	@Deprecated
	public String getLocalizedNameWithDistance()
	{
		String retstr;
		// The placeholder is detected by guid equality with Constants.defaultNotFoundPlace, so it
		// gets only the symbol and the name.
		if (selectedplace.hasGuid() && selectedplace.guid.equals(Constants.defaultNotFoundPlace.guid))
		{
			//not found place
			retstr=Character.toString(Constants.placestextsymbol)+selectedplace.name.replace(' ', '_');
		}
		else
		{
			String part1="";
			// For these four distances part1 stays empty, so the result is just the symbol and the
			// name.
			if (distance.equals(EFuzzyPlaceDistance.IN_AROUNDAREA)
					|| distance.equals(EFuzzyPlaceDistance.IN_HUGE_AREA)
					|| distance.equals(EFuzzyPlaceDistance.LIKELY_AT)	
					|| distance.equals(EFuzzyPlaceDistance.AT_APPROVED)
				)
			{
				part1="";
			}
			else if (distance.equals(EFuzzyPlaceDistance.REALLY_NEAR))
			{
				part1=MainApplication.getCurrentActivityAppContext().getString(R.string.beside);
			}
			else if (distance.equals(EFuzzyPlaceDistance.NEAR) || distance.equals(EFuzzyPlaceDistance.NEAR_100))
			{
				part1=MainApplication.getCurrentActivityAppContext().getString(R.string.near);
			}
			else if (distance.equals(EFuzzyPlaceDistance.AROUND))
			{
				part1=MainApplication.getCurrentActivityAppContext().getString(R.string.around);
			}
			else
			{
				// Any distance not matched above falls back to the alongside word.
				part1=MainApplication.getCurrentActivityAppContext().getString(R.string.alongside);
			}
			// A space is added only after a non-empty word. For example, with the name "Main
			// Square", REALLY_NEAR gives the beside word, a space, the symbol and Main_Square,
			// while LIKELY_AT gives only the symbol and Main_Square.
			if (!part1.equals(""))
		   	{
		   		part1+=" ";
		   	}
			retstr=part1+Character.toString(Constants.placestextsymbol)+selectedplace.name.replace(' ', '_');
		}
		return retstr;
	}
	
	public String getLocalizedNameWithAroundPrefix()
	{
		String retstr;
		if (selectedplace.hasGuid() && selectedplace.guid.equals(Constants.defaultNotFoundPlace.guid))
		{
			//not found place
			retstr=Character.toString(Constants.placestextsymbol)+selectedplace.name.replace(' ', '_');
		}
		else
		{
			// Unlike the deprecated builder, this ignores distance. For example, "Main Square"
			// becomes the around word, a space, the symbol and Main_Square.
			String part1=MainApplication.getCurrentActivityAppContext().getString(R.string.around)+" ";
			retstr=part1+Character.toString(Constants.placestextsymbol)+selectedplace.name.replace(' ', '_');
		}
		return retstr;
	}

	public void setDistance(EFuzzyPlaceDistance distance) {
		this.distance = distance;
	}

	public EPlaceOrHappeningSelectionType getSelectionkind() {
		return selectionkind;
	}

	public void setSelectionkind(
			EPlaceOrHappeningSelectionType selectionkind) {
		this.selectionkind = selectionkind;
	}

	public PlaceEntity getSelectedplace() {
		return selectedplace;
	}

	public void setSelectedplace(PlaceEntity selectedplace) {
		this.selectedplace = selectedplace;
	}
	
	public String getLocationLabel()
	{
		return selectedplace.name;
	}
	
	public String getLabelDetails()
	{
		// Returns an empty string when no place is set, where getLocationLabel reads the name
		// directly.
		return selectedplace!=null?selectedplace.name:"";
	}
	
	
}
