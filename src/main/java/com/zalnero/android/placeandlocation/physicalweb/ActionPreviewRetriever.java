/*
 * Builds short HTML previews of live data (departures, parking, fuel, charging points, rental
 * vehicles, air quality) for a place's preview action and caches them by place name. getPreview
 * returns whatever is cached at once. When the screen is interactive and the entry is missing,
 * older than 45 seconds or forced, it also queues a background task on the application executor.
 * That task fetches JSON from the action's data URL, picks and adjusts a Mustache template and the
 * JSON fields by which URL substring matches, converts the JSON with toMap and renders it. It
 * stores the result and its time in two concurrent maps, then tells the near-pages adapter and the
 * notification center to refresh; the currentlyrendering set, locked on itself, keeps at most one
 * render per place name running.
 */
package com.zalnero.android.placeandlocation.physicalweb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.openstreetmaps.OSMTranslationAndFormattingUtil;
import com.zalnero.android.serverapi.HttpClientFactory;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.Action;
import com.zalnero.placeandlocation.place.PlaceEntity;
import com.zalnero.placeandlocation.place.utils.DistanceUtils;
import com.zalnero.placeandlocation.publictransport.TransportProduct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.geojson.geometry.Point;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.RestTemplate;

/**
 * The NewApi lint suppression covers the PowerManager.isInteractive call in getPreview, which runs
 * only when Build.VERSION.SDK_INT is at least 20.
 */
@SuppressLint("NewApi")
public class ActionPreviewRetriever {

    /**
     * A single RestTemplate, built on HttpClientFactory's request factory, is shared by every
     * background render and fetches each response body as a plain String.
     */
    static RestTemplate resttemplate = new RestTemplate(HttpClientFactory.requestfactory);

    /**
     * Callback type whose single method receives the rendered preview HTML as a string.
     */
    public static interface ActionPreviewRendered {
        public void OnActionPreviewRendered(String renderedPreview);
    }

    /**
     * Rendered HTML keyed by place name. getPreview reads it without locking. The render task
     * writes it only after writing previewsRenderTime, so any name found here already has a render
     * time.
     */
    private static Map<String, String> previews = new ConcurrentHashMap<String, String>();
    /**
     * Epoch milliseconds of the last render attempt per place name, successful or failed.
     * getPreview compares the age of this value with 45000 ms to decide whether to refresh.
     */
    private static Map<String, Long> previewsRenderTime = new ConcurrentHashMap<String, Long>();
    /**
     * Place names whose render task is running. It is a plain HashSet, so every read and write of
     * it happens inside synchronized(currentlyrendering).
     */
    private static Set<String> currentlyrendering = new HashSet<String>();
    /**
     * Substrings looked for in the preview action's data URL. Each one selects a branch in the
     * render task that prepares its own template and fields; a URL matching none of them, nor the
     * live departures prefix, gets no preview.
     */
    private static String AIRQUALITY_NOW_PATTERN = "velnovan-location-data/apiv1/airquality/now";
    private static String DBRENT_PATTERN = "velnovan-location-data/apiv1/dbrent";
    private static String FUEL_PATTERN = "velnovan-location-data/apiv1/amenity/fuel";
    private static String PARKING_PATTERN = "velnovan-location-data/apiv1/amenity/parking";
    private static String TRANSPORT_PATTERN = "velnovan-location-data/apiv1/public_transport/stop";
    private static String CHARGING_PATTERN = "velnovan-location-data/apiv1/amenity/charging_station";

    /**
     * The hex digits 00AA00 parsed into a long give 43520. That decimal number, not a hex string,
     * is what the templates write into font color attributes, and the C0C0C0 and other parseLong
     * calls below work the same way.
     */
    static long green = Long.parseLong("00AA00", 16);
    /**
     * Departure template for URLs with the live departures prefix. The departures section repeats
     * once per array element and prints time, route, destination and stop position.
     */
    static final String kvvRTAPItemplate = " <body><br/>{{#departures}}{{time}} - {{route}} - {{destination}} - P {{stopPosition}} <br />{{/departures}}</body>";
    /**
     * Template for TRANSPORT_PATTERN responses, built on fields the render task adds or rewrites
     * per departure. nodelayandrealtime wraps plannedTime in green; delay prints an optional green
     * minutestillarrival, then wraps plannedTime in red. predictedTime carries the prepared "+N"
     * or "~>H:mm" text and position the prepared position string.
     */
    static final String efaAPItemplate = " <body>" +
            "{{#departures}}"
            + "{{#nodelayandrealtime}}<font color=\""+green+"\">{{/nodelayandrealtime}}"
            + "{{#delay}}{{#minutestillarrival}}<font color=\""+green+"\">{{minutestillarrival}}</font>/{{/minutestillarrival}}<font color=\"red\">{{/delay}}"
            + "{{plannedTime}}{{#nodelayandrealtime}}</font>{{/nodelayandrealtime}}"
            + "{{#delay}}</font>{{/delay}}"
            + "<font color=\"" + Long.parseLong("00AA00", 16)+"\">"+"{{predictedTime}}</font>"
            + " - {{line.label}} - {{destination}} {{position}} "
            + "<br />{{/departures}}<br /><font color=\"" + Long.parseLong("C0C0C0", 16)+"\">Last data update: {{previewRenderTime}}</font></body>";



    /**
     * Shared formatter for clock times: hour without a leading zero, then two-digit minutes, e.g.
     * 9:05. Planned and predicted departure times and the render time all go through it.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "H:mm");

    public void updatePreview() {

    }

    /**
     * Returns cached preview HTML, or null when the place has no preview action, its URL matches
     * no known pattern, or nothing is cached yet. Refreshing is asynchronous, so the first call
     * usually returns null and later calls return the rendered text. forceupdate skips only the
     * age check, not the screen or in-progress checks. The deprecation suppression covers
     * isScreenOn on older platforms.
     */
    @SuppressWarnings("deprecation")
    public static String getPreview(final PlaceEntity placeentity, final boolean forceupdate) {

        String retval;

        // No preview action at all means there is nothing to fetch, so the method returns null
        // without touching the cache.
        if (!placeentity.hasPreviewAction()) {
            retval = null;
        } else if (!placeentity.getPreviewAction().dataURL
                .contains("http://live.kvv.de/webapp/departures/bystop/")
                &&
                (
                        !placeentity.getPreviewAction().dataURL
                                .contains(TRANSPORT_PATTERN))
                &&
                (
                        !placeentity.getPreviewAction().dataURL
                                .contains(PARKING_PATTERN))
                &&
                (
                        !placeentity.getPreviewAction().dataURL
                                .contains(AIRQUALITY_NOW_PATTERN))
                &&
                (
                        !placeentity.getPreviewAction().dataURL
                                .contains(FUEL_PATTERN))
                &&
                (
                        !placeentity.getPreviewAction().dataURL
                                .contains(DBRENT_PATTERN))
                &&
                (
                        !placeentity.getPreviewAction().dataURL
                                .contains(CHARGING_PATTERN))


                ) {
            // Reached when the data URL contains neither the live departures prefix nor any of the
            // six pattern fields, so no branch below could format it.
            retval = null;
        } else {

            // The place name is the cache key, so two places sharing a name share one cached
            // preview, one render time and one in-progress marker.
            final String actionsignature = placeentity.name;

            final PowerManager pm = (PowerManager) MainApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            // A refresh is scheduled only while the device is interactive, so no network requests
            // start with the screen off; previews cached earlier are still returned below.
            boolean interactive = false;

            // From API level 20 the code asks isInteractive; on older levels it falls back to
            // isScreenOn.
            if (Build.VERSION.SDK_INT >= 20) {
                if (pm.isInteractive()) {
                    interactive = true;
                }
            } else {
                if (pm.isScreenOn()) {
                    interactive = true;
                }
            }

            if (interactive) {
                // A refresh is due when nothing is cached, when the cached entry is older than
                // 45000 ms, or when forced. Rendered at 1,000,000 ms: a call at 1,046,000 sees age
                // 46,000 and refreshes, a call at 1,040,000 does not. previewsRenderTime.get is
                // not null here because the render time is stored before the preview.
                if (!previews.containsKey(actionsignature) ||
                        (previews.containsKey(actionsignature) && new Date().getTime() - previewsRenderTime.get(actionsignature) > 45000) ||
                        forceupdate) {
                    // This check only avoids queueing a task while one is running for the name. It
                    // does not add the name, so several tasks can still be queued, and each one
                    // checks again when it starts.
                    synchronized (currentlyrendering) {
                        if (!currentlyrendering.contains(actionsignature)) {
                            MainApplication.getExecutor().execute(new Runnable() {

                                @Override
                                public void run() {

                                    // Checking and marking under the same lock means only one task
                                    // per name runs between this add and the final remove; any
                                    // other task that starts meanwhile returns here without
                                    // fetching.
                                    synchronized (currentlyrendering) {
                                        if (currentlyrendering
                                                .contains(actionsignature)) {
                                            return;
                                        }
                                        currentlyrendering.add(actionsignature);
                                    }
                                    try {
                                        // The URL comes from the first action carrying the preview
                                        // action type. If no action has that type, previewDataUrl
                                        // stays null when it is passed to the request.
                                        String previewDataUrl = null;

                                        for (Action action : placeentity.actions) {
                                            if (action
                                                    .hasActionType(Action.previewActionType)) {
                                                previewDataUrl = action.dataURL;
                                                break;
                                            }
                                        }

                                        // retrieve actual data from server
                                        String response = resttemplate
                                                .getForObject(
                                                        previewDataUrl,
                                                        String.class);
                                        // A failed request or a body that is not a JSON object
                                        // throws here into the outer catch, which caches the blank
                                        // placeholder.
                                        JSONObject jsonResponse = new JSONObject(
                                                response);

                                        // check for template to use

                                        String template = " <body><br/>{{#departures}}{{time}} - {{route}} - {{destination}} - P {{stopPosition}} <br />{{/departures}}</body>";

                                        // Transport stop branch: it rewrites each departure's
                                        // times and position into display strings, then renders
                                        // them with efaAPItemplate.
                                        if (placeentity
                                                .getPreviewAction().dataURL
                                                .contains(TRANSPORT_PATTERN)) {

                                            template = ActionPreviewRetriever.efaAPItemplate;

                                            // Each pass re-reads the departures array from
                                            // jsonResponse and edits the departure object in
                                            // place; toMap later converts these edited objects for
                                            // the template.
                                            for (int i = 0; i < jsonResponse
                                                    .getJSONArray("departures")
                                                    .length(); i++) {
                                                JSONObject departure = jsonResponse
                                                        .getJSONArray("departures")
                                                        .getJSONObject(i);

                                                // plannedTime must be epoch milliseconds. A
                                                // non-numeric value throws outside the inner try
                                                // blocks, ending the whole render in the outer
                                                // catch.
                                                Date planneddeparturetime = new Date(
                                                        Long.parseLong(departure
                                                                .get("plannedTime")
                                                                .toString()));



                                                // Prediction state for this departure:
                                                // predictedtimemillis stays null when no usable
                                                // prediction exists, and predictedTime stays empty
                                                // unless a display text is built below.
                                                Date predictedtime = null;
                                                Long predictedtimemillis = null;
                                                String predictedTime = "";

                                                try {
                                                    // A JSON null arrives as JSONObject.NULL, whose
                                                    // toString is "null", hence the string comparison
                                                    // next to the Java null check.
                                                    if (departure
                                                            .has("predictedTime")
                                                            && departure.get("predictedTime") != null
                                                            && !departure.get("predictedTime").toString().equals("null")
                                                            ) {
                                                        try {
                                                            predictedtimemillis = Long.parseLong(departure
                                                                    .get("predictedTime")
                                                                    .toString());
                                                            // Sets the flags the template tests. A gap of at
                                                            // most 60000 ms counts as on time, anything later as
                                                            // delayed. Planned 10:00:00 with predicted 10:00:50
                                                            // gives 50000, on time; with 10:03:00 it gives
                                                            // 180000, delay. A prediction of 0 sets neither
                                                            // flag.
                                                            if (predictedtimemillis != null && predictedtimemillis != 0) {
                                                                if (predictedtimemillis - planneddeparturetime.getTime() <= 60000) {
                                                                    departure.put("nodelayandrealtime", true);
                                                                } else {
                                                                    departure.put("delay", true);
                                                                }
                                                            }

                                                            predictedtime = new Date(
                                                                    predictedtimemillis);
                                                        } catch (Exception e) {
                                                        }

                                                        // Delay text: a gap over 60000 and under 540000 ms
                                                        // becomes "+" and whole minutes, so 10:00 to
                                                        // 10:04:30 gives 270000 / 60000 = "+4". A gap of
                                                        // 540000 or more shows "~>" and the predicted clock
                                                        // time, e.g. "~>10:12". Gaps up to 60000, early
                                                        // arrivals included, leave it empty.
                                                        if (predictedtime != null) {
                                                            if (predictedtimemillis
                                                                    - planneddeparturetime
                                                                    .getTime() < 540000) {
                                                                if (predictedtimemillis
                                                                        - planneddeparturetime
                                                                        .getTime() > 60000) {
                                                                    predictedTime = "+"
                                                                            + Long.toString((predictedtimemillis - planneddeparturetime
                                                                            .getTime()) / 60000);
                                                                }
                                                            } else {
                                                                predictedTime = "~>"
                                                                        + dateFormat
                                                                        .format(predictedtime);
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }

                                                // Position text: " - " plus the name, with the
                                                // section appended with no separator, so name "3"
                                                // and section "A" give " - 3A". A missing or null
                                                // name leaves it empty, and parse errors are
                                                // ignored.
                                                String positiontring = "";
                                                try {
                                                    if (departure.has("position")) {
                                                        JSONObject position = departure.getJSONObject("position");
                                                        if (position != null) {
                                                            if (position.has("name") && position.get("name") != null &&
                                                                    !position.get("name").toString().equals("null")) {
                                                                positiontring = " - " + position.get("name").toString();

                                                                // section
                                                                if (position.has("section") && position.get("section") != null &&
                                                                        !position.get("section").toString().equals("null")) {
                                                                    positiontring += position.get("section").toString();
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {

                                                }

                                                // label (e.g. U2)


                                                try {
                                                    // When the line label does not contain the product
                                                    // code, the translated product name in parentheses
                                                    // is put before the position text, giving "(Name) -
                                                    // 3A", or just "(Name)" if there is no position. An
                                                    // unknown product or resource error is swallowed and
                                                    // leaves the text unchanged.
                                                    if (departure.has("line")) {
                                                        JSONObject line = departure.getJSONObject("line");
                                                        if (line != null) {
                                                            if (line.has("label") && line.get("label") != null &&
                                                                    !line.get("label").toString().equals("null") &&
                                                                    line.has("transportProduct") && line.get("transportProduct") != null && !line.get("transportProduct").toString().equals("null")) {

                                                                TransportProduct product = TransportProduct.fromString(line.get("transportProduct").toString());
                                                                if (!line.get("label").toString().contains(product.code + "")) {
                                                                    positiontring = "(" + OSMTranslationAndFormattingUtil.getStringResourceByName(product.toString()) + ")" + positiontring;
                                                                }

                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {

                                                }


                                                // Relative time is shown when the planned departure
                                                // is under 540000 ms away and no delay over a minute
                                                // is predicted: 5 min 30 s ahead gives 330000 /
                                                // 60000 = "5 min". Integer division truncates toward
                                                // zero, so a departure in the past shows "0 min" or
                                                // a negative count such as "-2 min".
                                                String leavesat = "";
                                                if (planneddeparturetime
                                                        .getTime()
                                                        - (new Date()).getTime() < 540000 && (predictedtimemillis == null || predictedtimemillis - planneddeparturetime.getTime() <= 60000)) {
                                                    leavesat = Long.toString((planneddeparturetime
                                                            .getTime() - (new Date())
                                                            .getTime()) / 60000) + " min";
                                                } else {

                                                    // minutes still to arrival
                                                    if (predictedtime != null && predictedtimemillis - new Date().getTime() < 540000) {
                                                        // For later or delayed departures, a prediction less
                                                        // than 540000 ms from now also adds
                                                        // minutestillarrival, e.g. "7 min", which the delay
                                                        // section prints in green before the red planned
                                                        // time.
                                                        departure.put("minutestillarrival", Long.toString((predictedtimemillis - (new Date())
                                                                .getTime()) / 60000) + " min");
                                                    }

                                                    // The planned time is shown as a clock time, e.g.
                                                    // 10:00, instead of relative minutes.
                                                    leavesat = dateFormat.format(planneddeparturetime);
                                                }

                                                // These overwrite the raw fields: the position
                                                // object becomes a string, and the predicted and
                                                // planned milliseconds become display text, which is
                                                // what the template prints under those keys.
                                                departure.put("position", positiontring);
                                                departure.put("predictedTime", predictedTime);
                                                departure.put("plannedTime", leavesat);

                                            }

                                        } else if (placeentity
                                                .getPreviewAction().dataURL
                                                .contains(PARKING_PATTERN)) {

                                            // Parking branch: which fields the response has
                                            // decides the template, and any parse error falls back
                                            // to the place description.
                                            try {
                                                // The occupancy form needs all three counts; the
                                                // trend form below needs freeLots and trendId with
                                                // neither occupiedLots nor totalLots.
                                                if (jsonResponse
                                                        .has("occupiedLots") && jsonResponse
                                                        .has("totalLots") && jsonResponse
                                                        .has("freeLots")) {

                                                    // costs_appendix uses triple braces, so the tag's
                                                    // HTML goes in unescaped, while the double-brace
                                                    // fields are HTML-escaped by Mustache.
                                                    template = "<body><br/>" +
                                                            "<font color=\"{{color}}\">Free: {{freeLots}}    ({{occupiedLots}} /{{totalLots}}) </font><br />"
                                                            + "<font color=\"" + Long.parseLong("C0C0C0", 16)+"\">Last data update: {{previewRenderTime}}</font>{{{costs_appendix}}}</body>";

                                                    // A count that is not an integer string throws
                                                    // NumberFormatException into this branch's catch,
                                                    // which shows the description instead.
                                                    int freeslots = Integer
                                                            .parseInt(jsonResponse
                                                                    .get(
                                                                            "freeLots")
                                                                    .toString());
                                                    int totalslots = Integer
                                                            .parseInt(jsonResponse
                                                                    .get(
                                                                            "totalLots")
                                                                    .toString());
                                                    int usedslots = Integer
                                                            .parseInt(jsonResponse
                                                                    .get(
                                                                            "occupiedLots")
                                                                    .toString());

                                                    // Float division keeps the fraction that integer
                                                    // division would truncate to 0. 85 of 100 gives
                                                    // 0.85, red; 80 of 100 gives exactly 0.8, which is
                                                    // not above the limit, green. With totalslots 0, 0/0
                                                    // is NaN, green, and a positive count over 0 is
                                                    // Infinity, red.
                                                    if (((float) usedslots)
                                                            / totalslots > 0.8) {
                                                        jsonResponse.put("color",
                                                                "red");
                                                    } else {
                                                        jsonResponse.put("color",
                                                                Long.parseLong("00AA00", 16));
                                                    }
                                                    // The parsed ints are stored back, so the template
                                                    // prints normalized numbers.
                                                    jsonResponse
                                                            .put("freeLots",
                                                                    freeslots);
                                                    jsonResponse
                                                            .put("occupiedLots",
                                                                    usedslots);

                                                    String costs_appendix = "";
                                                    // Every tag whose type contains the costs marker
                                                    // overwrites the appendix, so the last matching tag
                                                    // wins; with none it stays empty.
                                                    for (Tag tag : placeentity.tags) {
                                                        if (tag.type.contains("parking_costs_html_data")) {
                                                            costs_appendix = tag.name;
                                                        }
                                                    }
                                                    jsonResponse.put("costs_appendix", costs_appendix);

                                                } else if (!jsonResponse
                                                        .has("occupiedLots") && !jsonResponse
                                                        .has("totalLots") && jsonResponse
                                                        .has("trendId")
                                                        && jsonResponse
                                                        .has("freeLots")) {
                                                    // Trend form: free count plus a colored trend word,
                                                    // with the same footer and costs appendix as the
                                                    // occupancy form.
                                                    template = "<body><br/> Free: {{freeLots}} "
                                                            + "(Trend: <font color=\"{{color}}\"> {{trend}}</font>)<br />" + "<font color=\"" + Long.parseLong("C0C0C0", 16)+"\">Last data update: {{previewRenderTime}}</font>{{{costs_appendix}}}</body>";
                                                    // trendId -1 means not available (grey), 0 unchanged
                                                    // (dark grey), 1 fewer free spaces (red), 2 more
                                                    // free spaces (green). Any other value sets only the
                                                    // color and adds no trend key.
                                                    switch (Integer
                                                            .parseInt(jsonResponse
                                                                    .get(
                                                                            "trendId")
                                                                    .toString())) {

                                                        case -1:
                                                            jsonResponse.put(
                                                                    "trend",
                                                                    "nicht verfügbar");
                                                            jsonResponse.put(
                                                                    "color",
                                                                    Long.parseLong("C0C0C0", 16));
                                                            break;
                                                        case 0:
                                                            jsonResponse.put(
                                                                    "trend",
                                                                    "gleichbleibend");
                                                            jsonResponse.put(
                                                                    "color",
                                                                    Long.parseLong("404040", 16));
                                                            break;
                                                        case 1:
                                                            jsonResponse.put(
                                                                    "trend",
                                                                    "weniger freie Plätze");
                                                            jsonResponse.put(
                                                                    "color",
                                                                    Long.parseLong("FF0000", 16));
                                                            break;
                                                        case 2:
                                                            jsonResponse.put(
                                                                    "trend",
                                                                    "mehr freie Plätze");
                                                            jsonResponse.put(
                                                                    "color",
                                                                    Long.parseLong("00FF00", 16));
                                                            break;
                                                        default:
                                                            jsonResponse.put(
                                                                    "color",
                                                                    Long.parseLong("404040", 16));
                                                    }

                                                    String costs_appendix = "";
                                                    for (Tag tag : placeentity.tags) {
                                                        if (tag.type.contains("parking_costs_html_data")) {
                                                            costs_appendix = tag.name;
                                                        }
                                                    }
                                                    jsonResponse.put("costs_appendix", costs_appendix);


                                                } else {

                                                    // A response matching neither shape shows only the
                                                    // place description, with no live data.
                                                    template = "<body>"
                                                            + placeentity.description
                                                            + "</body>";

                                                }
                                            } catch (Exception E) {
                                                // Any parse failure in this branch also shows only
                                                // the description; the stack trace is printed and
                                                // rendering continues.
                                                template = "<body>"
                                                        + placeentity.description
                                                        + "</body>";
                                                E.printStackTrace();
                                            }

                                        } else if (placeentity
                                                .getPreviewAction().dataURL
                                                .contains(FUEL_PATTERN)) {

                                            // Fuel branch: the template is assembled piece by
                                            // piece from the fields present in the response.
                                            try {

                                                template = "<body>";

                                                // isOpen is required; if it is missing, getBoolean
                                                // throws and the catch shows the description after a
                                                // fuel station label.
                                                boolean isOpen = jsonResponse.getBoolean("isOpen");

                                                template = template + "<p>";
                                                // A closed station shows only the closed label. An
                                                // open one shows the open label and one bold price
                                                // line for each of e5, e10 and diesel found in the
                                                // response.
                                                if (!isOpen) {
                                                    template += "Tankstelle <font color=\"#FF0000\"> geschlossen </font>" + "<br />";
                                                } else {
                                                    template += "Tankstelle <font color=\"#00AA00\"> geöffnet </font>" +
                                                            " </ p></p>";

                                                    if (jsonResponse.has("e5")) {
                                                        template += "Super: <b>{{e5}}</b> <br />";
                                                    }
                                                    if (jsonResponse.has("e10")) {
                                                        template += "Super (E10): <b> {{e10}}</b>  <br />";
                                                    }
                                                    if (jsonResponse.has("diesel")) {
                                                        template += "Diesel: <b> {{diesel}}</b>  <br />";
                                                    }
                                                }
                                                template += "</p>";

                                                // When openingTimes is present, wholeDay must be
                                                // present too, or the fallback is used. Whole-day
                                                // stations print each entry's text; the others list
                                                // each entry as text, start and end.
                                                if (jsonResponse.has("openingTimes")) {

                                                    template = (template + "<p>");
                                                    boolean wholeday = jsonResponse.getBoolean("wholeDay");
                                                    if (wholeday) {
                                                        template += "Geöffnet {{#openingTimes}}{{text}}{{/openingTimes}}<br />";
                                                    } else {
                                                        template += "<b>Öffnungszeiten:</b>" +
                                                                "<br />{{#openingTimes}}{{text}}: {{start}}-{{end}}<br />{{/openingTimes}}<br />";
                                                    }
                                                    template += "</p>";
                                                }
                                                template += "<font color=\"#C0C0C0\">Last data update: {{previewRenderTime}}</font></body>";

                                            } catch (Exception E) {
                                                template = "<body>"
                                                        + " Tankstelle " + placeentity.description
                                                        + "</body>";
                                                E.printStackTrace();
                                            }

                                        } else if (placeentity
                                                .getPreviewAction().dataURL
                                                .contains(CHARGING_PATTERN)) {


                                            // This template is set before the counts are parsed,
                                            // so it is still rendered if parsing fails. Its labels
                                            // come from string resources rather than fixed text.
                                            template = "<body><br/>" +
                                                    "<font color=\"{{color}}\">{{freeLabel}}: {{freePoints}}  ({{totalLabel}}: {{totalPoints}} /  {{occupiedLabel}}: {{occupiedPoints}}) </font><br />"
                                                    + "<font color=\"" + Long.parseLong("C0C0C0", 16)+"\">{{previewRenderTimeLabel}}: {{previewRenderTime}}</font></body>";

                                            try {
                                                int freePoints = Integer
                                                        .parseInt(jsonResponse
                                                                .get(
                                                                        "freePoints")
                                                                .toString());
                                                int totalPoints = Integer
                                                        .parseInt(jsonResponse
                                                                .get(
                                                                        "totalPoints")
                                                                .toString());
                                                int occupiedPoints = Integer
                                                        .parseInt(jsonResponse
                                                                .get(
                                                                        "occupiedPoints")
                                                                .toString());

                                                // No free charging points gives a red line,
                                                // otherwise green (the decimal 43520). Unlike
                                                // parking, the color depends only on the free count.
                                                if (freePoints==0) {
                                                    jsonResponse.put("color",
                                                            "red");
                                                } else {
                                                    jsonResponse.put("color",
                                                            Long.parseLong("00AA00", 16));
                                                }
                                                jsonResponse
                                                        .put("totalPoints",
                                                                totalPoints);
                                                jsonResponse
                                                        .put("freePoints",
                                                                freePoints);
                                                jsonResponse.put(
                                                        "occupiedPoints",
                                                        occupiedPoints);
                                                // Label texts come from string resources, so this
                                                // preview follows the app's language.
                                                jsonResponse.put(
                                                        "totalLabel",
                                                        OSMTranslationAndFormattingUtil
                                                                .getStringResourceByName("total"));
                                                jsonResponse.put(
                                                        "occupiedLabel",
                                                        OSMTranslationAndFormattingUtil
                                                                .getStringResourceByName("occupied"));
                                                jsonResponse.put(
                                                        "freeLabel",
                                                        OSMTranslationAndFormattingUtil
                                                                .getStringResourceByName("free"));
                                            } catch (Exception E) {

                                                E.printStackTrace();
                                            }

                                        } else if (placeentity
                                                .getPreviewAction().dataURL
                                                .contains(DBRENT_PATTERN)) {

                                            // Rental-vehicle branch: each item gets a distance and
                                            // an address string added before the template iterates
                                            // the items.
                                            try {

                                                JSONArray items = jsonResponse.getJSONArray("items");


                                                for (int i = 0; i < items.length(); i++) {

                                                    String addressString = "Address: ";
                                                    JSONObject item = items.getJSONObject(i);

                                                    // GeoJSON coordinates put longitude first and
                                                    // latitude second.
                                                    double lon = item.getJSONObject("position").getJSONArray("coordinates").getDouble(0);
                                                    double lat = item.getJSONObject("position").getJSONArray("coordinates").getDouble(1);

                                                    ExtendedLocation vehicleLoc = new ExtendedLocation(new Point(lon, lat, 0.0F));
                                                    // The distance is measured from the best last known
                                                    // device location and stored per item as its fuzzy
                                                    // display string.
                                                    DistanceUtils.FuzzifiedDistance distance = DistanceUtils.fuzzyDistanceTo(RevealPlaceAndLocationService.getorRequestBestLastLocation().location.currentlocation, vehicleLoc);
                                                    item.put("distance", distance.distanceString);


                                                    try {
                                                        // The street is optional and added only if
                                                        // non-empty; city and district are required, and if
                                                        // either is missing the address becomes empty.
                                                        // Street "Main St", city "X", district "Y" give
                                                        // "Address: Main St, X / Y".
                                                        JSONObject address = item.getJSONObject("area").getJSONObject("address");
                                                        if (address.has("street") && !address.getString("street").isEmpty()) {
                                                            addressString += address.getString("street") + ", ";
                                                        }

                                                        addressString += address.getString("city") + " / ";
                                                        addressString += address.getString("district");

                                                    } catch (Exception E) {
                                                        addressString = "";
                                                    }
                                                    item.put("addressString", addressString);

                                                }


                                            } catch (Exception E) {
                                                // An error in this loop is only logged; the template
                                                // below is still built and rendered with the items
                                                // processed so far.
                                                E.printStackTrace();
                                            }
                                            try {


                                                // The template repeats once per item with its name,
                                                // description, station name, distance and address,
                                                // under a fixed heading.
                                                template = "<body>";

                                                template = template + "<p>";

                                                template += "<b>Free Flinksters nearby:</b><br />{{#items}}<p><font color=#00AA00>{{rentalObject.name}}</font> ({{rentalObject.description}})" +
                                                        "<br /><font color=#00AA00>Station:</font> <font color=#383838>{{area.name}}</font> is {{distance}} away" +
                                                        "<br /><font color=#383838>{{addressString}}</font><br /></p>{{/items}}<br />";
                                                template += "</p>";

                                                template += "<font color=\"#C0C0C0\">Last data update: {{previewRenderTime}}</font></body>";

                                            } catch (Exception E) {
                                                template = "<body>"
                                                        + " Flinkster  " + placeentity.description
                                                        + "</body>";
                                            }

                                        } else if (placeentity
                                                .getPreviewAction().dataURL
                                                .contains(AIRQUALITY_NOW_PATTERN)) {

                                            // Air-quality branch: it always starts with an
                                            // overall-quality line and appends one paragraph for
                                            // each index the response provides.
                                            template = "<body><p><b>Gesamt:</b> Die Luftqualität ist <font color=\"{{overAllColor}}\">{{overAllQuality}}</font>";

                                            try {

                                                int bgIndexValue = -1;
                                                int rsIndexValue = -1;

                                                // Road-traffic block: a missing or mistyped field
                                                // throws JSONException, which resets rsIndexValue to
                                                // -1. Its paragraph is appended only after all its
                                                // fields are stored, so a partial block adds no
                                                // text.
                                                try {
                                                    rsIndexValue = jsonResponse.getInt("rs_value");

                                                    String rsSubstance = jsonResponse.getString("rs_dom_pol");
                                                    String rsSubstanceHuman = OSMTranslationAndFormattingUtil
                                                            .getStringResourceByName(rsSubstance);

                                                    jsonResponse.put("rsSubstanceHuman", rsSubstanceHuman);
                                                    jsonResponse
                                                            .put("rsSubstance", rsSubstance);

                                                    jsonResponse
                                                            .put("rsIndexHuman", AirQualityUtil
                                                                    .airqualityIndexToHumanReadable(rsIndexValue));
                                                    jsonResponse.put("rsIndexValue", rsIndexValue);

                                                    jsonResponse
                                                            .put("rsColor", AirQualityUtil
                                                                    .airqualityIndexColor(rsIndexValue));

                                                    template += "</p><p>Straßenverkehr: Höchste Schadstoffe {{rsSubstanceHuman}} ({{rsSubstance}})" +
                                                            " sind <font color=\"{{rsColor}}\">{{rsIndexHuman}} Index: ({{rsIndexValue}}) </font>";
                                                } catch (org.json.JSONException E) {
                                                    rsIndexValue = -1;
                                                }

                                                // City background block, handled the same way:
                                                // failure sets bgIndexValue to -1 and skips its
                                                // paragraph.
                                                try {
                                                    bgIndexValue = jsonResponse.getInt("bg_value");

                                                    String bgSubstance = jsonResponse.getString("bg_dom_pol");
                                                    String bgSubstanceHuman = OSMTranslationAndFormattingUtil
                                                            .getStringResourceByName(bgSubstance);

                                                    jsonResponse.put("bgSubstanceHuman", bgSubstanceHuman);
                                                    jsonResponse
                                                            .put("bgSubstance", bgSubstance);

                                                    jsonResponse
                                                            .put("bgIndexHuman", AirQualityUtil
                                                                    .airqualityIndexToHumanReadable(bgIndexValue));
                                                    jsonResponse.put("bgIndexValue", bgIndexValue);

                                                    jsonResponse
                                                            .put("bgColor", AirQualityUtil
                                                                    .airqualityIndexColor(bgIndexValue));

                                                    template += "</p><p>Stadt: Höchste Schadstoffe {{bgSubstanceHuman}} ({{bgSubstance}})" +
                                                            " sind <font color=\"{{bgColor}}\">{{bgIndexHuman}} Index: ({{bgIndexValue}}) </font>";
                                                } catch (org.json.JSONException E) {
                                                    bgIndexValue = -1;
                                                }

                                                // The overall values need at least one index; the
                                                // missing one is passed as -1. With both missing,
                                                // the thrown exception makes the catch show only the
                                                // description.
                                                if (bgIndexValue != -1 || rsIndexValue != -1) {
                                                    jsonResponse
                                                            .put("overAllColor", AirQualityUtil
                                                                    .overallQualityColor(rsIndexValue, bgIndexValue));
                                                    jsonResponse
                                                            .put("overAllQuality", AirQualityUtil
                                                                    .overallQuality(rsIndexValue, bgIndexValue));
                                                } else {
                                                    throw new Exception();
                                                }

                                                // The footer label and time are filled from the keys
                                                // added after the branches, as for every type.
                                                template += "</p><br /><font color=\""+Long.parseLong("C0C0C0",16)+"\">{{previewRenderTimeLabel}}: {{previewRenderTime}}</font>" + "</body>";

                                            } catch (Exception E) {
                                                template = "<body>"
                                                        + placeentity.description
                                                        + "</body>";
                                            }

                                        }

                                        // One timestamp serves both as the displayed update time
                                        // and as the cache's render time, so the two always agree.
                                        Date previewRenderTime = new Date();

                                        jsonResponse.put("previewRenderTimeLabel", OSMTranslationAndFormattingUtil
                                                .getStringResourceByName("last_data_update"));
                                        jsonResponse.put("previewRenderTime", dateFormat
                                                .format(previewRenderTime));

                                        // The template is compiled on every render because its
                                        // text changes with each response.
                                        Mustache.Compiler mustachecompiler = Mustache
                                                .compiler();
                                        Template mustache = mustachecompiler
                                                .compile(
                                                        template);

                                        // toMap turns the JSONObject into nested Maps and Lists,
                                        // which Mustache can look up and iterate.
                                        final String rendered = mustache
                                                .execute(
                                                        toMap(jsonResponse));

                                        // The render time is stored before the preview, so
                                        // getPreview never finds a preview without a time.
                                        previewsRenderTime.put(
                                                actionsignature,
                                                previewRenderTime
                                                        .getTime());
                                        previews.put(actionsignature,
                                                rendered);

                                        // Listeners are notified only after the cache holds the
                                        // new preview.
                                        NearWebpagesActivity.getAdapter().updateFilter();

                                        NearPlacesNotificationCenter.updatePreview(placeentity);
                                    } catch (Exception E) {
                                        // On any failure a blank placeholder of three spaces is
                                        // cached with a fresh time. getPreview then returns a
                                        // non-null blank and waits the 45 seconds before retrying.
                                        E.printStackTrace();
                                        previewsRenderTime.put(
                                                actionsignature,
                                                new Date()
                                                        .getTime());
                                        previews.put(actionsignature,
                                                "   ");
                                    }

                                    // Both the success path and the catch reach this removal, so
                                    // the name is freed for the next render.
                                    synchronized (currentlyrendering) {
                                        currentlyrendering.remove(actionsignature);
                                    }

                                }

                            });
                        }
                    }
                }
            }

            // Returns whatever is cached now; for a refresh just queued, this is still the
            // previous preview or null.
            if (previews.containsKey(actionsignature)) {
                retval = previews.get(actionsignature);
            } else {
                retval = null;
            }
        }

        return retval;
    }

    /**
     * Convenience overload that never forces a refresh, so the 45 second age rule applies.
     */
    public static String getPreview(PlaceEntity placeentity) {
        boolean forceupdate = false;
        return getPreview(placeentity, forceupdate);
    }

    /**
     * Copies every key into a new HashMap, converting nested objects and arrays through fromJson,
     * so the result holds no JSON types except leaf values.
     */
    public static Map<String, Object> toMap(JSONObject json)
            throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            result.put(key, fromJson(value));
        }
        return result;
    }

    /**
     * Converts each element in index order through fromJson, so nested arrays and objects become
     * Lists and Maps.
     */
    public static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            value = fromJson(value);
            list.add(value);
        }
        return list;
    }

    /**
     * Recursion dispatch: objects go to toMap and arrays to toList; strings, numbers, booleans and
     * JSONObject.NULL are returned unchanged.
     */
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof org.json.JSONObject) {
            return toMap((org.json.JSONObject) json);
        } else if (json instanceof org.json.JSONArray) {
            return toList((org.json.JSONArray) json);
        } else {
            return json;
        }
    }

}
