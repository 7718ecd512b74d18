/*
 * Decides which nearby places become two notifications: a list of near webpages and a single
 * "smart context" notification for the nearest place, whose action buttons open app or web URIs.
 * showPlaces is the main entry; it filters the reported places by application scope, actions and
 * distance, picks the nearest candidate, then shows or cancels each notification under its fixed
 * id. The last published list and the chosen nearest entity are kept in static fields and
 * persisted as JSON in shared preferences, so onScreenOn and updatePreview can rebuild the nearest
 * notification later. Every notification is gated by the background-notifications preference and
 * built through MainApplication's context.
 */
package com.zalnero.android.placeandlocation.physicalweb;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.Action;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.ArrayList;
import java.util.List;

public class NearPlacesNotificationCenter {
    /**
     * In-memory copy of the last list written by showPlaces; loaded lazily from the
     * "lastPlacesNearbyNotifications" preference and replaced at the end of each showPlaces call.
     */
    private static PlacesNearby lastpublishedplaces;
    /**
     * ARGB value with a fully opaque alpha byte, passed to setColor on both notifications.
     */
    private static int notificationBigIconBackgroundColor = 0xffc91339;
    /**
     * Preference keys: the two "use" switches are read with a default of true in showPlaces, and
     * the two range keys hold ints read with a default of 50.
     */
    public static String uselnswebnearme = "use_lns_near_web_list";
    public static String uselnssmartcontext = "use_lns_smart_context";
    public static String lnssmartcontextrange = "lns_smart_context_range";
    public static String lnswebnearmerange = "lns_web_near_me_range";
    public static String showlnstestdataswitch = "show_lns_test_data_switch";

    /**
     * Distance limit for the nearest-place notification; showPlaces drops the candidate when its
     * distance is at or beyond this value.
     */
    public static int getlnssmartcontextrange() {
        return RevealPlaceAndLocationService.getSharedPreferences().getInt(lnssmartcontextrange, 50);
    }

    /**
     * Distance limit for entries in the webpages list; showPlaces keeps an entry only when its
     * distance is strictly below this value.
     */
    public static int getlnswebnearmerange() {
        return RevealPlaceAndLocationService.getSharedPreferences().getInt(lnswebnearmerange, 50);
    }

    /**
     * Rebuilds the nearest-place notification only when pe carries the same name as the stored
     * nearest entity, so a fresh preview for another place does not replace it.
     */
    public static void updatePreview(PlaceEntity pe) {
        PlaceEntity lastnearest = getLastNearestEntity();
        if (lastnearest != null && lastnearest.name.equals(pe.name)) {
            showNearestPlaceWithAction(pe);
        }
    }

    /**
     * Any read or parse failure, including an absent preference, is printed and leaves the cache
     * null, so the next call tries the preferences again.
     */
    public static PlacesNearby getLastPublishedPlaces() {
        if (lastpublishedplaces == null) {
            try {
                String lastplaces = RevealPlaceAndLocationService.getSharedPreferences()
                        .getString("lastPlacesNearbyNotifications", null);
                lastpublishedplaces = MainApplication.objMapper.readValue(lastplaces, PlacesNearby.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lastpublishedplaces;
    }

    private static boolean nearestentityloaded = false;

    /**
     * Reads the stored JSON while the loaded flag is false; once saveLastNearestEntity has run,
     * the in-memory value is returned without touching preferences.
     */
    public static PlaceEntity getLastNearestEntity() {
        if (!nearestentityloaded) {
            try {
                String nearestentitytoshowstring = RevealPlaceAndLocationService.getSharedPreferences()
                        .getString("nearestentitytoshow", null);
                nearestentitytoshow = MainApplication.objMapper.readValue(nearestentitytoshowstring, PlaceEntity.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nearestentitytoshow;
    }

    /**
     * Updates the field and the flag before persisting, so callers see the new value even when the
     * commit fails; null is stored as well, which records that no smart-context place is shown.
     */
    private static void saveLastNearestEntity(PlaceEntity pe) {
        nearestentitytoshow = pe;
        nearestentityloaded = true;
        try {
            RevealPlaceAndLocationService.getSharedPreferences().edit()
                    .putString("nearestentitytoshow", MainApplication.objMapper.writeValueAsString(pe)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed ids let notify replace the previous notification of the same kind and let cancel
     * remove it.
     */
    private static int nearpagesnotificationid = 894356124;
    private static int nearestpagenotificationid = 894356125;
    /**
     * Upper bound on inbox lines in the webpages notification before a "..." line is appended.
     */
    private static int MAX_ENTITIES_TO_SHOW_IN_PREVIEW = 8;

    /**
     * Re-runs updatePreview with the stored nearest entity so its notification is rebuilt with a
     * current preview when the screen turns on.
     */
    public static void onScreenOn() {
        PlaceEntity e = getLastNearestEntity();
        if (e != null) {
            updatePreview(e);
        }
    }

    /**
     * Updates both notifications from nearbyPlaces and the current location loc; entitiestoshow
     * collects places that pass the scope and action filters and is persisted afterwards as the
     * new last-published list, whatever happens inside the try block.
     */
    public static void showPlaces(PlacesNearby nearbyPlaces,ExtendedLocation loc) {
        List<PlaceEntity> entitiestoshow = new ArrayList<PlaceEntity>();
        try {
            NotificationManager mNotificationManager = (NotificationManager) MainApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            boolean newnotifications = true;
            // Called only to fill the lastpublishedplaces field, which the next condition reads
            // directly.
            getLastPublishedPlaces();
            // When nothing is reported now but the previous list had entries, both notifications
            // are cancelled and the rebuild is skipped; entitiestoshow stays empty, so an empty
            // list is persisted below.
            if ((nearbyPlaces==null || nearbyPlaces.nearPlaces==null || nearbyPlaces.nearPlaces.isEmpty()) && (lastpublishedplaces != null && lastpublishedplaces.nearPlaces != null)) {
                //hide notifications immediately if no near places reported
                if (lastpublishedplaces.nearPlaces.size() > 0) {
                    newnotifications = false; // there are last notifications shown; no need to update
                    mNotificationManager
                            .cancel(nearpagesnotificationid);
                    mNotificationManager
                            .cancel(nearestpagenotificationid);
                }
            }
            if (newnotifications == true) {
                if (nearbyPlaces != null && nearbyPlaces.nearPlaces != null) {
                    int numberofentitiestoshow = nearbyPlaces.nearPlaces.size();
                    int maxdistance = getlnswebnearmerange();
                    if (numberofentitiestoshow > 0) {
                        PlaceEntity nearestentitytoshow = null;
                        // Keeps places whose scope is non-null, listed in
                        // NearWebpagesActivity.getApplicationScopes() and that have at least one
                        // action; the first such place in list order that wants a notification
                        // with actions becomes the nearest candidate.
                        for (int it = 0; it < nearbyPlaces.nearPlaces.size(); it++) {
                            PlaceEntity pe = nearbyPlaces.nearPlaces.get(it);
                            String pescope = pe.applicationScope;
                            if (pe.applicationScope!=null) {
                                if (NearWebpagesActivity.getApplicationScopes().contains(pescope)) {
                                    if (pe.actions != null && pe.actions.size() > 0) {
                                        if (nearestentitytoshow == null && pe.isShowNotificationWithActions()) {
                                            nearestentitytoshow = pe;
                                        }
                                        entitiestoshow.add(pe);
                                    }
                                }
                            }
                        }
                        // Default of 10 is kept when the distance cannot be computed, including
                        // when there is no candidate; the following condition handles the null
                        // candidate separately.
                        float distance = 10f;
                        try {
                            distance = nearestentitytoshow.locationAggregate.shortestDistanceBasedOngeoPoints(loc);
                        } catch (Exception e) {
                        }
                        // The candidate is dropped when smart context is off, when none was found,
                        // or when it is too far; with a range of 50, a distance of 42 keeps it and
                        // 50 drops it. Both branches persist the result, so the stored entity
                        // always mirrors this decision.
                        if (!RevealPlaceAndLocationService.getSharedPreferences().getBoolean(
                                uselnssmartcontext, true)
                                || nearestentitytoshow == null
                                || distance >= getlnssmartcontextrange()) {
                            // no need to show 'smart context' notification;
                            nearestentitytoshow = null;
                            saveLastNearestEntity(nearestentitytoshow);
                        }else{
                            saveLastNearestEntity(nearestentitytoshow);
                        }
                        
                        // The list notification is cancelled when no place passed the filters or
                        // the web-near-me switch is off.
                        if (entitiestoshow.size() == 0
                                || RevealPlaceAndLocationService.getSharedPreferences().getBoolean(uselnswebnearme,
                                        true) == false) {
                            mNotificationManager
                                    .cancel(nearpagesnotificationid);
                        } else {
                            // filter entities which are too far away
                            List<PlaceEntity> entitiesnotification = new ArrayList<PlaceEntity>();
                            // Public-transport places always enter the list; other places enter
                            // only if they are not the nearest candidate (which has its own
                            // notification) and lie strictly within the web-near-me range.
                            // applicationScope is non-null here because the earlier filter
                            // required it.
                            for (PlaceEntity e : entitiestoshow) {
                                if (e.applicationScope.equals(PlaceEntity.applicationScope_Publictransport)) {
                                    // allways publish bus/tram stations in
                                    // webpages list
                                    entitiesnotification.add(e);
                                } else if (nearestentitytoshow == null
                                        || (nearestentitytoshow != null && !e.equals(nearestentitytoshow))) {
                                    // show only near webpages; others as 'more
                                    // pages'
                                    try {
                                        // With the default range 50, a distance of 49.9 is kept
                                        // and 50 is excluded; when the distance cannot be
                                        // computed, the catch below keeps the place.
                                        float dist = e.locationAggregate.shortestDistanceBasedOngeoPoints(loc);
                                        if (dist < (float) maxdistance) {
                                            entitiesnotification.add(e);
                                        }
                                    } catch (Exception e1) {
                                        entitiesnotification.add(e);
                                    }
                                }
                            }
                            if (entitiesnotification.size() == 0) {
                                mNotificationManager
                                        .cancel(nearpagesnotificationid);
                            } else {
                                showNearEntitiesNotification(entitiesnotification,loc);
                            }
                        }
                        // The nearest-place notification is shown for a surviving candidate and
                        // cancelled otherwise, so a stale one does not remain after the candidate
                        // is dropped.
                        if (nearestentitytoshow != null) {
                            showNearestPlaceWithAction(nearestentitytoshow);
                        } else {
                            mNotificationManager
                                    .cancel(nearestpagenotificationid);                            
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are printed only; the persisting block below still runs.
            e.printStackTrace();
        }
        // Stores the scope- and action-filtered list, before the distance filter and including the
        // nearest candidate, then refreshes NearWebpagesActivity and writes the list as JSON.
        try {
            PlacesNearby shownplaces = new PlacesNearby();
            shownplaces.nearPlaces = entitiestoshow;
            lastpublishedplaces = shownplaces;
            NearWebpagesActivity.updateAdapter();
            String out = null;
            if (lastpublishedplaces != null) {
                out = MainApplication.objMapper.writeValueAsString(lastpublishedplaces);
            }
            RevealPlaceAndLocationService.getSharedPreferences().edit()
                    .putString("lastPlacesNearbyNotifications", out).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared nearest entity; showPlaces declares a local variable with the same name, so this
     * field changes only through saveLastNearestEntity.
     */
    private static PlaceEntity nearestentitytoshow = null;

    /**
     * Builds the notification titled with the place name whose text is the description or, when
     * available, the action preview; the first actions become buttons and tapping the body opens
     * NearWebpagesActivity. Nothing is shown when background notifications are off.
     */
    private static void showNearestPlaceWithAction(PlaceEntity pe) {
        boolean usensnotification = RevealPlaceAndLocationService.getSharedPreferences().getBoolean(
                RevealPlaceAndLocationService.uselnsBackgroundNotifications, false);
        if (usensnotification) {
            NotificationManager mNotificationManager = (NotificationManager) MainApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationTitle = pe.name;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainApplication.getAppContext())
                    .setSmallIcon(R.drawable.ic_stat_lns)
                    .setContentTitle(notificationTitle)
                    .setAutoCancel(false);

            String description = "";
            if (pe.description != null) {
                if (!pe.description.equals("")) {
                    description = description + pe.description;
                }
            }
            // A non-null preview replaces the description, and the flag makes the action loop skip
            // the first action that the preview stands for.
            String previewstring = ActionPreviewRetriever.getPreview(pe);
            boolean preview = false;
            if (previewstring != null) {
                description = previewstring;
                preview = true;
            }
            if (description != null) {
                if (!description.equals("")) {
                    // The text is rendered as HTML in both the expanded and the collapsed view; an
                    // empty text leaves the notification without content text.
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(description)))
                            .setContentText(Html.fromHtml(description));
                }
            }

            if (pe.actions != null) {
                if (pe.actions.size() > 0) {
                    for (int i = 0; i < pe.actions.size(); i++) {
                        // Only indices 0 to 3 are considered, so there are at most four buttons,
                        // or three when a preview is shown.
                        if (i < 4) {
                            try {
                                if (preview == false || i != 0) {
                                    // when we show a preview
                                    // in the notification ---
                                    // show only additional
                                    // actions in the
                                    // notification
                                    // (separate actions
                                    // button)
                                    Action action = pe.actions.get(i);
                                    Intent notifyIntent = new Intent(
                                            Intent.ACTION_VIEW);
                                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    String actionuri = null;
                                    // A non-empty actionURI without "http" is treated as an app
                                    // URI; it is used directly when there is no fallback,
                                    // otherwise only if some activity resolves it, and otherwise
                                    // the fallback URL is used. URIs containing "http" always go
                                    // to fallbackURL, which may be null.
                                    if (action.actionURI != null && !action.actionURI.equals("")
                                            && !action.actionURI.contains("http")) {
                                        if (action.fallbackURL == null) {
                                            // going with app uri without
                                            // check --- when app is not
                                            // installed 'action url' will
                                            // simply fail
                                            actionuri = action.actionURI;
                                        } else {
                                            // if there is a fallback URL
                                            // we have to make sure
                                            // whether the app itself is
                                            // installed or not
                                            if (isUriAvailable(action.actionURI)) {
                                                actionuri = action.actionURI;
                                            } else {
                                                // so fallback will be used
                                                actionuri = action.fallbackURL;
                                            }
                                        }
                                    } else {
                                        actionuri = action.fallbackURL;
                                    }
                                    // A null or empty URI adds no button for this action.
                                    if (actionuri!=null){
                                    if (!actionuri.equals("")) {
                                        notifyIntent.setData(Uri.parse(actionuri));
                                        // All these PendingIntents share request code 0; intents
                                        // that differ in their data URI yield separate
                                        // PendingIntents, while identical ones are updated in
                                        // place because of FLAG_UPDATE_CURRENT.
                                        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                                                MainApplication.getAppContext(), 0,
                                                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        mBuilder.addAction(R.drawable.ic_action_overflow, action.label,
                                                notifyPendingIntent);
                                    }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            Intent showAllPagesIntent = new Intent(MainApplication.getAppContext(), NearWebpagesActivity.class);
            showAllPagesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent showAllPagesPendingIntent = PendingIntent.getActivity(
                    MainApplication.getAppContext(), 0,
                    showAllPagesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(showAllPagesPendingIntent);
            // Unless lock-screen display is enabled, the notification gets the lowest priority.
            boolean showonlockscreen = RevealPlaceAndLocationService.getSharedPreferences().getBoolean(
                    RevealPlaceAndLocationService.showLnsNotificationsOnLockScreen, false);
            if (!showonlockscreen) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            }
            mBuilder.setColor(notificationBigIconBackgroundColor);
            // The fixed id makes this replace any earlier nearest-place notification.
            mNotificationManager.notify(
                    nearestpagenotificationid,
                    mBuilder.build());
        }

    }

    /**
     * Returns true when the package manager resolves an ACTION_VIEW intent for the URI to some
     * activity, i.e. an installed app can open it.
     */
    public static boolean isUriAvailable(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        PackageManager packageManager = MainApplication.getAppContext()
                .getPackageManager();
        if (packageManager.resolveActivity(intent, 0) == null) {
            return false;
        }
        return true;
    }

    /**
     * Expects a non-empty list, since the collapsed text reads entry 0; showPlaces calls it only
     * after checking the size. Builds an inbox-style notification listing names, truncated
     * distances and descriptions.
     */
    private static void showNearEntitiesNotification(List<PlaceEntity> entitiestoshow,ExtendedLocation loc) {

        boolean usensnotification = RevealPlaceAndLocationService.getSharedPreferences().getBoolean(
                RevealPlaceAndLocationService.uselnsBackgroundNotifications, false);
        if (usensnotification) {
            NotificationManager mNotificationManager = (NotificationManager) MainApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            String notificationTitle = "Websites near me";
            String notificationtextbeforeExpanding = "Webpages: ";

            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // Sets a title for the Inbox style big view
            inboxStyle.setBigContentTitle(notificationTitle);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainApplication.getAppContext())
                    .setSmallIcon(R.drawable.ic_stat_lns)
                    .setContentTitle(notificationTitle)
                    .setAutoCancel(false);

            // Example: 3 entries give 3 lines and no ellipsis; 12 entries give 8 lines plus a
            // "..." line, as do exactly 8.
            int max = MAX_ENTITIES_TO_SHOW_IN_PREVIEW;
            boolean overmax = false;
            if (entitiestoshow.size() < MAX_ENTITIES_TO_SHOW_IN_PREVIEW) {
                max = entitiestoshow.size();
            } else {
                overmax = true;
            }
            // Distances fall back to 10 when they cannot be computed, and the int cast truncates,
            // so 42.7 is shown as "42m".
            float distfirst = 10f;
            try {
                distfirst = entitiestoshow.get(0).locationAggregate.shortestDistanceBasedOngeoPoints(loc);
            } catch (Exception e) {
            }
            notificationtextbeforeExpanding += entitiestoshow.get(0).name + " ~ "
                    + Integer.toString((int) distfirst)
                    + "m ...";
            mBuilder.setContentText(notificationtextbeforeExpanding);
            // Ends up as the first entry whenever the loop runs at least once.
            PlaceEntity webpagetoshow = null;
            for (int it = 0; it < max; it++) {
                PlaceEntity pe = entitiestoshow.get(it);
                float dist = 10f;
                try {
                    dist = pe.locationAggregate.shortestDistanceBasedOngeoPoints(loc);
                } catch (Exception e) {
                }
                String description = "";

                if (pe.description != null) {
                    description = pe.description;
                }
                inboxStyle.addLine(pe.name + " ~ " + Integer.toString((int) dist) + "m"
                        + " " + description);

                if (webpagetoshow == null) {
                    webpagetoshow = pe;
                }
            }
            if (overmax) {
                inboxStyle.addLine("...");
            }

            mBuilder.setStyle(inboxStyle);

            Intent showAllPagesIntent = new Intent(MainApplication.getAppContext(), NearWebpagesActivity.class);
            showAllPagesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent showAllPagesPendingIntent = PendingIntent.getActivity(
                    MainApplication.getAppContext(), 0,
                    showAllPagesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(showAllPagesPendingIntent);
            if (webpagetoshow != null) {
                // Only a single-entry list gets a direct button, opening the first action's
                // actionURI or, when that is null, its fallbackURL, without the app-availability
                // check used for the nearest place.
                if (entitiestoshow.size() == 1) {
                    Intent openPageIntent = new Intent(
                            Intent.ACTION_VIEW);
                    String actionuri = null;
                    if (webpagetoshow.actions != null) {
                        if (webpagetoshow.actions.size() > 0) {
                            actionuri = webpagetoshow.actions
                                    .get(0).actionURI;
                            if (actionuri == null) {
                                actionuri = webpagetoshow.actions.get(0).fallbackURL;
                            }
                        }
                    }
                    if (actionuri != null) {
                        openPageIntent.setData(Uri.parse(actionuri));
                        PendingIntent contentIntent = PendingIntent.getActivity(
                                MainApplication.getAppContext(), 0,
                                openPageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.addAction(R.drawable.ic_action_web_site,
                                entitiestoshow.get(0).name, contentIntent);
                    }
                }
            }
            // "More" opens NearWebpagesActivity; the next two buttons ask
            // RevealPlaceAndLocationService for a background refresh with a toast and open the
            // settings view.
            mBuilder.addAction(R.drawable.ic_action_overflow, "More",
                    showAllPagesPendingIntent);
            Intent refinePositionIntent = new Intent(
                    MainApplication.getAppContext(),
                    RevealPlaceAndLocationService.class);
            refinePositionIntent
                    .setAction("com.zalnero.android.placeandlocationservice.backgroundRefreshRequest");
            refinePositionIntent.putExtra("EXTRA_SHOW_TOAST", true);
            PendingIntent possitionretrackpendingIntent = PendingIntent.getService(
                    MainApplication.getAppContext(), 0,
                    refinePositionIntent, 0);
            mBuilder.addAction(R.drawable.ic_action_refresh_maplocation,
                    "",
                    possitionretrackpendingIntent);
            mBuilder.addAction(R.drawable.ic_action_settings, "",
                    getSettingsPendingIntent());

            boolean showonlockscreen = RevealPlaceAndLocationService.getSharedPreferences().getBoolean(
                    RevealPlaceAndLocationService.showLnsNotificationsOnLockScreen, false);
            if (!showonlockscreen) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            }
            mBuilder.setColor(notificationBigIconBackgroundColor);
            mNotificationManager.notify(
                    nearpagesnotificationid,
                    mBuilder.build());
        }
    }

    /**
     * The settings intent carries its own action string, so it stays a separate PendingIntent from
     * the show-all intent even though both target NearWebpagesActivity with request code 0.
     */
    private static PendingIntent getSettingsPendingIntent() {
        Intent settingsIntent = new Intent(MainApplication.getAppContext(), NearWebpagesActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.setAction("com.zalnero.android.placeandlocation.physicalweb::show_settings");
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(
                MainApplication.getAppContext(), 0,
                settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return settingsPendingIntent;
    }

}
