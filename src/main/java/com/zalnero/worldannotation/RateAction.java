package com.zalnero.worldannotation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;

/**
 * Diese Action Liste bestimmt, welche Aktionen möglich sind.
 * Die Liste darf nicht von ausserhalb der Klasse manipuliert werden.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class RateAction {

    // our current rate actions

    // how many seconds was the mediafile watched in fullscreen
    public static final String FULLSCREEN_SECONDS = "fullscreen_seconds";
    /**
     * Upper bound used by getFullscreenSeconds; larger stored values are reported as this value.
     */
    public static final int MAX_SECONDS_WATCHED = 60;
    // the WorldAnnotation was opened on the map
    public static final String OPENED_ON_MAP = "opened_map";
    // whether the user has pinned the WorldAnnotation on the map
    public static final String PINNED = "pinned";
    // whether the user has commented
    public static final String  COMMENTED = "commented";
    // when user opened the WorldAnnotation
    public static final String OPENED_WA = "opened_wa";

    /**
     * Only these strings pass isActionValueValid, so a new action constant must also be added
     * here.
     */
    private static final String actions[] = {
            FULLSCREEN_SECONDS,
            OPENED_ON_MAP,
            PINNED,
            COMMENTED,
            OPENED_WA
    };

    public String id;
    // optional, the value is needed for the -duration- of the fullscreen seconds of the mediaFile
    public String value;

    // date when the rate action object was created
    public Date date;
    public String uniqueNickName;

    public String worldAnnotationGuid;
    public String guid;

    // which fixed action
    public String action;

    // when the user decided to rate the WorldAnnotation
    public Date savingDate;



    /**
     * test if this action is a valid action!
     */
    public boolean isCurrentActionValid() {
        return isActionValueValid(action);
    }

    /**
     * Null and unknown strings are invalid. The match is exact and case-sensitive.
     */
    public static boolean isActionValueValid(String action) {
        if (null != action) {
            for (String myAction : actions)
                if (myAction.equals(action)) {
                    return true;
                }
            }
        return false;
    }


    /**
     * Requires action to be FULLSCREEN_SECONDS; a null action throws NullPointerException. The
     * value must hold a decimal integer, or parseInt throws NumberFormatException. Only the upper
     * bound is capped, so "90" gives 60 and "5" gives 5.
     */
    public int getFullscreenSeconds() {
        if (!action.equals(FULLSCREEN_SECONDS)) {
            throw new IllegalAccessError("not a fullscreen watched seconds action");
        }

        int secondswatched = Integer.parseInt(value);
        if (secondswatched > MAX_SECONDS_WATCHED) {
            secondswatched = MAX_SECONDS_WATCHED;
        }
        return secondswatched;
    }


}
