/*
 * Lists the places from the notification center's last published PlacesNearby, lets the user
 * filter them by tag through a spinner, and toggles whether ordinary homepages belong to the shown
 * application scopes. The adapters, tag list, scope set, view references and interaction timestamp
 * are all static, so they outlive a single activity instance and are shared with the static
 * updateAdapter, which posts its work to the main looper. onCreate stores the views and wires the
 * listeners; the static update helpers check the views for null, so they can run before any
 * activity exists. Incoming intents can open the settings dialog, preselect a tag or launch
 * another installed app.
 */
package com.zalnero.android.placeandlocation.physicalweb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.android.placeandlocation.openstreetmaps.OSMTranslationAndFormattingUtil;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.place.PlaceEntity;

import de.ankri.views.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NearWebpagesActivity extends SherlockListActivity
{
	/**
	 * Preference key whose boolean defaults to true, so the first-start dialog keeps appearing
	 * until one of its buttons writes false.
	 */
	private static final String firstStartQuestion = "firstStartQuestionAroundMe";
	public static final String[] supportedactions=new String[]{};

	/**
	 * Lazily loaded cache of the enabled application scopes; null means the preference has not
	 * been read yet.
	 */
	private static Set<String> applicationScopes=null;

	/**
	 * Reads the stored JSON string array once and caches it. Any failure while reading or parsing
	 * falls back to PlaceEntity.defaultShownApplicationScopes. Later calls return the same mutable
	 * set, so callers that add or remove entries change the cached state directly.
	 */
	public static Set<String> getApplicationScopes(){
		if (applicationScopes!=null)
			return applicationScopes;
		applicationScopes=new HashSet<String>(10);
		try{
			String applicationScopesString=RevealPlaceAndLocationService.getSharedPreferences().getString("applicationScopes", null);
			String[] scopes=MainApplication.objMapper.readValue(applicationScopesString, String[].class);
			applicationScopes=new HashSet<String>(Arrays.asList(scopes));
		}catch (Exception e){
			applicationScopes=new HashSet<String>(Arrays.asList(PlaceEntity.defaultShownApplicationScopes));
		} 
		return applicationScopes;
	}

	/**
	 * Serializes the cached set as a JSON array and commits it synchronously under the key
	 * getApplicationScopes reads. Must follow getApplicationScopes, which fills the cache;
	 * otherwise the exception is only printed and nothing is stored.
	 */
	public static void setApplicationScopes(){
		try{
			String[] outarray=applicationScopes.toArray(new String[applicationScopes.size()]);
			String out=null;
			if (outarray!=null)
				out=MainApplication.objMapper.writeValueAsString(outarray);
			RevealPlaceAndLocationService.getSharedPreferences().edit()
			.putString("applicationScopes",out).commit();
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Single list adapter shared by every instance and by updateAdapter. On first use it is built
	 * from a copy of the last published places, or from an empty list when nothing has been
	 * published yet.
	 */
	private static SearchableAdapter nearplacesadapter = null;
	public static SearchableAdapter getAdapter() {
		if (nearplacesadapter!=null)
			return nearplacesadapter;
		PlacesNearby lastpublishedplaces = NearPlacesNotificationCenter.getLastPublishedPlaces();
		if (lastpublishedplaces!=null && lastpublishedplaces.nearPlaces!=null)
			nearplacesadapter = new SearchableAdapter(MainApplication.getAppContext(),new ArrayList<PlaceEntity>(lastpublishedplaces.nearPlaces));
		else
			nearplacesadapter = new SearchableAdapter(MainApplication.getAppContext(),new ArrayList<PlaceEntity>());
		return nearplacesadapter;
	}

	/**
	 * Last tag chosen in the spinner, starting at the none tag; updateSpinnerFilters uses it to
	 * restore the selection after rebuilding the tag list.
	 */
	private static String currentspinnerselection = SearchableAdapter.defaultNoneTag;

	/**
	 * Millisecond timestamp of the last refresh or reset, against which onUserInteraction measures
	 * its 30 second throttle.
	 */
	private static long lastuserinteractionbassedupdate = new Date().getTime();

	/**
	 * Intent action that makes onNewIntent open the settings dialog.
	 */
	public static final String SHOW_SETTINGS="com.zalnero.android.placeandlocation.physicalweb::show_settings";

	/**
	 * Views stored by onCreate; null until then, which is why updateAdapter and
	 * updateSpinnerFilters check them before use.
	 */
	private static Spinner tagspinner=null;
	private static TextView loaddingstate=null;
	private static Switch community_pages=null;
	/**
	 * Refreshes the list on the main thread from the last published places. With at least one
	 * place, the loading text is hidden, reset to the plain loading message, and the switch is
	 * removed. With none, the list gets an empty list and the no-places text is shown; the switch
	 * becomes visible only when homepages are not already among the scopes.
	 */
	public static void updateAdapter(){

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<PlaceEntity> newplaces = new ArrayList<PlaceEntity>(1); 
				PlacesNearby lastpublishedplaces = NearPlacesNotificationCenter.getLastPublishedPlaces();
				if (lastpublishedplaces!=null && lastpublishedplaces.nearPlaces!=null && lastpublishedplaces.nearPlaces.size()>0){
					newplaces = lastpublishedplaces.nearPlaces;
					if (loaddingstate!=null){
						loaddingstate.setVisibility(View.INVISIBLE);
						loaddingstate.setText(R.string.lns_loading_content);
						if (community_pages!=null)
							community_pages.setVisibility(View.GONE);
					}
				}else{
					if (loaddingstate!=null){
						loaddingstate.setVisibility(View.VISIBLE);
						loaddingstate.setText(R.string.lns_loading_content_no_near);
						if (community_pages==null ||
								!getApplicationScopes().contains(PlaceEntity.applicationScope_ordinary_homepage)
								){
							if (community_pages!=null)
								community_pages.setVisibility(View.VISIBLE);
						}
					}
				}
				// Rebuilds the tag list before swapping the data so the spinner reflects the same
				// places as the list.
				updateSpinnerFilters();
				getAdapter().updateData(newplaces);

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the timestamp keeps an interaction right after resume from triggering a second
		// refresh on top of the location update requested here.
		lastuserinteractionbassedupdate = new Date().getTime();
		RevealPlaceAndLocationService.executeLocationUpdate(false,true,false);
	}

	@Override
	public void onUserInteraction() {
		// Refreshes only when more than 30000 ms have passed; for example a touch 31 s after
		// onResume calls updateAdapter, and one 10 s after that does nothing. updateAdapter only
		// redraws from cached places and requests no location update.
		if ((new Date().getTime() - lastuserinteractionbassedupdate)>(30*1000)){
			updateAdapter();
			lastuserinteractionbassedupdate = new Date().getTime();
		}

	}

	//after screen is turned on
	public static void onScreenOn(){
		//small hack to exploit timer and to ensure that ordinary user interactions are not triggering a new location update
		lastuserinteractionbassedupdate = new Date().getTime();
	}
	/**
	 * White, applied as a color filter to the launcher icon used as the action bar logo.
	 */
	static final int color= Color.parseColor("#FFFFFF");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Drawable d=getResources().getDrawable(R.drawable.ic_launcher_lns);
		// SRC_IN keeps the icon's shape but replaces all its colors with white.
		d.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		this.getSupportActionBar().setLogo(d);

		setContentView(R.layout.nearwebpagesactivity);

		tagspinner = (Spinner)findViewById(R.id.placetags); 
		loaddingstate=(TextView)findViewById(R.id.loading);

		community_pages=(Switch)findViewById(R.id.personal_homepages);
		// Toggling edits the cached scope set in place, persists it and reapplies the adapter
		// filter, so the list changes without a new location update.
		community_pages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked)
					getApplicationScopes().add(PlaceEntity.applicationScope_ordinary_homepage);
				else
					getApplicationScopes().remove(PlaceEntity.applicationScope_ordinary_homepage);
				setApplicationScopes();
				getAdapter().updateFilter();
			}
		});

		setListAdapter(getAdapter());
		// show the loading state while the list is empty
		if (getListAdapter().getCount()==0){
			loaddingstate.setVisibility(View.VISIBLE);
			loaddingstate.setText(R.string.lns_loading_content);
			if (community_pages!=null)
				community_pages.setVisibility(View.GONE);
		}
		tagspinner.setAdapter(getSpinnerAdapter());
		// Selecting a tag filters the shared adapter by the tag text and remembers it for later
		// rebuilds; programmatic setSelection calls in updateSpinnerFilters and onNewIntent also
		// reach this listener when the position changes.
		tagspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				getAdapter().getFilter().filter(( (String) arg0.getItemAtPosition(arg2))  );
				 currentspinnerselection = (String) arg0.getItemAtPosition(arg2);
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Fills the spinner from the current places before onNewIntent looks up a tag's position
		// in it.
		updateSpinnerFilters();

		// Routes the launching intent through the same handling as intents delivered later.
		onNewIntent(getIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each start, but the dialog only shows while the preference flag is still true.
		firstStartQuestion();
	}

	/**
	 * Below API 14 the plain builder is used, otherwise a themed wrapper. Yes enables background
	 * notifications, starts ScreenListenerService, requests a location update and clears the flag;
	 * No only clears the flag. Leaving the dialog without a button keeps the flag true, so it
	 * returns on the next start.
	 */
	public void firstStartQuestion(){
		try{
			if (RevealPlaceAndLocationService.getSharedPreferences().getBoolean(firstStartQuestion, true)){
				AlertDialog.Builder myAlertDialog;
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					myAlertDialog=new AlertDialog.Builder(this);
				else
					myAlertDialog=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Zalnero_Default_Dialog));
				myAlertDialog.setTitle(R.string.lns_activate_active_location_intelligence_title);
				myAlertDialog.setMessage(R.string.lns_activate_active_location_intelligence_text);

				myAlertDialog.setPositiveButton(R.string.lns_activate_active_location_intelligence_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						RevealPlaceAndLocationService.getSharedPreferences().edit().putBoolean(RevealPlaceAndLocationService.uselnsBackgroundNotifications, true).commit();

						Intent newIntent= new Intent(MainApplication.getAppContext(),ScreenListenerService.class);
						
				        MainApplication.getAppContext().startService(newIntent);
						
						RevealPlaceAndLocationService.executeLocationUpdate(true,true,true);
						RevealPlaceAndLocationService.getSharedPreferences().edit().putBoolean(firstStartQuestion, false).commit();
						arg0.dismiss();
					}
				});
				myAlertDialog.setNegativeButton(R.string.lns_activate_active_location_intelligence_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						RevealPlaceAndLocationService.getSharedPreferences().edit().putBoolean(firstStartQuestion, false).commit();

						arg0.dismiss();
					}
				});
				myAlertDialog.show();
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.nearwebpagesactivity_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle presses on the action bar items
		boolean res = false;
		// Refresh shows a toast and requests a location update, settings opens the dialog, and any
		// other item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.iconrefresh:
			Toast.makeText(this, R.string.updating_location, Toast.LENGTH_LONG).show();
			RevealPlaceAndLocationService.executeLocationUpdate(true,true,true);
			res = true;
			break;
		case R.id.iconsettings:
			new SettingsDialog().popupSettingsDialog(this);
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}



	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it rather than the one that created
		// the activity.
		setIntent(intent);
		if (intent!=null){
			try{
				String action=intent.getAction();

				if ((action!=null)){
					if (action.equals(SHOW_SETTINGS))
						new SettingsDialog().popupSettingsDialog(this);
				}
				Uri data=intent.getData();
				if (data!=null){
					// The tagname query parameter selects that spinner entry, or position 0, the
					// none tag, when the current places carry no such tag; e.g. ?tagname=cafe
					// selects cafe only if some near place has that tag.
					String tagcategroy=data.getQueryParameter("tagname");
					if (tagcategroy!=null){
						int olditem=((ArrayAdapter<String>)getSpinnerAdapter()).getPosition(tagcategroy);
						if(olditem==-1){
							tagspinner.setSelection(0);
						}
						else{
							tagspinner.setSelection(olditem);
						}

					}
					// A non-empty startappandroid parameter names a package to launch; exceptions
					// anywhere in this handling are only printed.
					String startapp=data.getQueryParameter("startappandroid");
					if (startapp!=null && !startapp.equals(""))
						openApp(this,startapp);
				}



			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the package's launcher activity and returns true; returns false when the package has
	 * no launch intent or starting it throws, and exceptions are swallowed silently.
	 */
	public static boolean openApp(Context context, String packageName) {
		boolean res=false;
		PackageManager manager = context.getPackageManager();
		try{
			Intent i = manager.getLaunchIntentForPackage(packageName);
			if (i != null) {
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				context.startActivity(i);
				res=true;
			} 
		}catch (Exception e) {}
		return res;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Built once over the shared filters list, so refilling that list and calling
	 * notifyDataSetChanged updates the spinner. Each row shows the raw tag name and, in
	 * spinner_text_translation, a label looked up by that name.
	 */
	static ArrayAdapter<String> spinneradapter = null;
	static ArrayAdapter<String> getSpinnerAdapter() {
		if (spinneradapter!=null)
			return spinneradapter;
		spinneradapter = new ArrayAdapter<String>(MainApplication.getAppContext(),
				R.layout.nearwebpagesactivity_spinner_item, 
				R.id.spinner_text1, 
				getSpinnerFilters()){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView trans = (TextView)v.findViewById(R.id.spinner_text_translation);

				trans.setText(OSMTranslationAndFormattingUtil.getStringResourceByName(getSpinnerFilters().get(position)));
				return v;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// The drop-down row reuses getView's layout, so the open list shows the same two
				// texts as the closed spinner.
				View v = super.getView(position, convertView, parent);
				TextView trans = (TextView)v.findViewById(R.id.spinner_text_translation);

				trans.setText(OSMTranslationAndFormattingUtil.getStringResourceByName(getSpinnerFilters().get(position)));
				return v;
			}};
			return spinneradapter;
	}



	/**
	 * Backing list of the spinner adapter; it must be cleared and refilled in place, never
	 * replaced, because the adapter holds this instance.
	 */
	static ArrayList<String> filters = null;
	static List<String> getSpinnerFilters(){
		if (filters!=null)
			return filters;
		filters=new ArrayList<String>(20);
		return filters;
	}

	/**
	 * Collects the distinct names of hashtag, key-category and OSM tags over every last published
	 * place, skipping tags with a null type, then puts the none tag first. Places tagged {cafe,
	 * bar} and {cafe} yield the none tag plus cafe and bar once each; the order after the none tag
	 * follows HashSet iteration and can change between rebuilds.
	 */
	static void updateSpinnerFilters(){
		Set<String> spinnervalues=new HashSet<String>();
		PlacesNearby lastpublishedplaces = NearPlacesNotificationCenter.getLastPublishedPlaces();
		if (lastpublishedplaces!=null && lastpublishedplaces.nearPlaces!=null && lastpublishedplaces.nearPlaces.size()>0){
			for (int i=0;i<lastpublishedplaces.nearPlaces.size();i++){
				if ((lastpublishedplaces.nearPlaces.get(i).tags!=null) && (lastpublishedplaces.nearPlaces.get(i).tags.size()>0)){

					for (Tag tag:lastpublishedplaces.nearPlaces.get(i).tags){	
						if (tag.type!=null && (tag.type.equals(Tag.tagKindHashtag) ||  tag.type.equals(Tag.tagKindKeyCategory) ||tag.type.equals(Tag.tagKindOsmTag))){
							spinnervalues.add(tag.name);
						}
					}
				}
			}
		}
		if (spinnervalues!=null && spinnervalues.size()>0){
			getSpinnerFilters().clear();
			getSpinnerFilters().addAll(spinnervalues);
		}else{
			// With no tags found the list ends up holding only the none tag.
			getSpinnerFilters().clear();
		}

		getSpinnerFilters().add(0, SearchableAdapter.defaultNoneTag);
		getSpinnerAdapter().notifyDataSetChanged();
		// The previous choice is found by text; if it vanished from the new list, the selection
		// falls back to position 0.
		int olditem=((ArrayAdapter<String>)getSpinnerAdapter()).getPosition(currentspinnerselection);
		if (tagspinner!=null){
			if(olditem==-1){
				tagspinner.setSelection(0);
			}else{
				tagspinner.setSelection(olditem);
			}
		}
	}
}
