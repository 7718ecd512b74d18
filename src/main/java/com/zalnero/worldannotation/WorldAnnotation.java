package com.zalnero.worldannotation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.zalnero.generaldatatypes.ElementWithGUID;
import com.zalnero.generaldatatypes.Field;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.EFuzzyPlaceDistance;
import com.zalnero.placeandlocation.place.EPlaceOrHappeningSelectionType;
import com.zalnero.placeandlocation.place.PlaceEntityOrHappeningStub;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;

/**
 * <em>A WorldAnnotation holds posted comments, recommendations or questions to
 * a place/location/or any type of happening.</em>
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
public class WorldAnnotation extends ElementWithGUID {

    /**
     * the WorldAnnotation guid
     */
    public String guid;

    // our unique user id
    public String id;


    /**
     * The customer which takes care for computing any relevance/score changes, etc
     */
    public String customerId = "ZalneroConsumer";
    /**
     * Null fields are left out of the JSON, but primitives such as these always appear, with 0
     * when unset.
     */
    public long score;
    public long relevance;
    public long worldHistoryScore;

    /**
     * the id of the user, which has created this WorldAnnotation,
     * which should be visible to everyone
     */
    public String annotatingUserId;

    /**
     * the user name of the user, which has created this WorldAnnotation,
     * which should be visible to everyone
     */
    public UserNickname annotatingUserNickName;

    /**
     * The language in which the annotationBody is saved and rendered.
     */
    public String language;


    // the application used to post it
    public String application;

    /**
     * App defined categories in any format defined by the app :-)
     */
    public Map<String,String> appDefinedCategories;


    /**
     * Part of the ETag built by WorldAnnotationQueryResponse. A response tag changes only when a
     * guid or a revision changes, so a content change must raise this value to be seen as new.
     */
    public int revision = 0;
    public List<String> pictureGuids;
    public String annotationBody;
    public String annotationRendering;

    /**
     * The radius around this WorldAnnotation within it is visible.
     */
    public int visibilityIndexInMeters;

    /**
     * Whether comments are allowed, or not.
     */
    public boolean allowComments;

    public PrivacySettings privacySettings;

    public List<String> groups;

    /**
     * you should give properties on an WorldAnnotation, which allows users fill out forms, and supports
     * your application logic to interpret these form values
     */
    public Map<String, List<Field>> properties;

    public long commentCount = 0;

    public ExtendedLocation position;

    // do we have a place entity or a happening instead
    public PlaceEntityOrHappeningStub placeOrHappening;

    public EPlaceOrHappeningSelectionType placeSelectionType;
    public EFuzzyPlaceDistance distanceToPlace;
    public Map<EFuzzyPlaceDistance,PlaceEntityOrHappeningStub> surroundingPlaceEntities;

    // A list of annotation tags.
    public List<Tag> tags = new ArrayList<Tag>();

    // the annotation type
    public EWorldAnnotationType annotationType;

    /**
     * The operating system time of the devices were this WorldAnnotation is
     * created/posted.
     */
    public Date localCreationDate;

    /**
     * Set when the object is built and returned by getSortDate. A value in deserialized input
     * replaces it.
     */
    public Date date = new Date();
    public Date latestChangeDate;



    // like @JsonIgnore, but does not show up when persisted into the database
    @JsonIgnore
    @Transient
    public boolean isPublished = true;

    // like @JsonIgnore, but does not show up when persisted into the database
    @JsonIgnore
    @Transient
    public boolean isNewPosted = false;

    // if not null, then this value containing a special request GUID, which points to an
    // UserWorldAnnotationRequest datastructure
    public String userWorldAnnotationRequestGuid;


    // was it deleted, or not
    public String isDeleted;

    // the rate actions which the user has made
    // do not store this attribute into the database!!!
    @Transient
    public List<RateAction> myRateActions;

    public long savingUsersCount;

    // if null, the WorldAnnotation was not saved by this user, otherwise it
    // holds the user's nickname
    // do not store this attribute into the database!!!
    @Transient
    public String savedByUser;

    /**
     * Every entry in myRateActions needs a non-null action, or this loop throws
     * NullPointerException. Any fullscreen-seconds entry counts, whatever its value.
     */
    public boolean isWatchedByMe() {
        if (myRateActions == null || myRateActions.size() == 0) {
            return false;
        } else {
            for (RateAction myRa : myRateActions) {
                if (myRa.action.equals(RateAction.FULLSCREEN_SECONDS)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact match against a RateAction constant. The same non-null action rule applies.
     */
    public boolean isRatedByMeWithAction(String rateActionDotAction) {
        if (myRateActions == null || myRateActions.size() == 0) {
            return false;
        } else {
            for (RateAction myRa : myRateActions) {
                if (myRa.action.equals(rateActionDotAction)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * get the URLs of the pictures of this WorldAnnotation
     *
     * @return one URL for each picture guid
     */
    @Transient
    public List<String> getPictureUrls() {
        // Always returns a new list, empty when pictureGuids is null. Each URL is the fixed image
        // endpoint followed by the guid.
        List<String> urls;

        if (pictureGuids == null) {
            urls = new ArrayList<>();
        } else {
            urls = new ArrayList<>(pictureGuids.size());

            for (String guid:pictureGuids) {
                urls.add("https://api.annotations.example/apiv1/image/" + guid);
            }
        }

        return urls;
    }


    /**
     * Reads the guid field declared in this class.
     */
    @Override
    @Transient
    public String getGUID() {
        return guid;
    }


    /**
     * Is this comment visible. A published comment is visible. If it has not been published
     * by the user, it cannot be visible
     *
     * @return whether it is published
     */
    @Override
    public boolean isPublished() {
        return isPublished;
    }

    @Override
    public Date getSortDate() {
        return date;
    }

    public void markSaved(String uniqueNickName) {
        this.savedByUser = uniqueNickName;
    }

    /**
     * isSavedByYou only tests for non-null, so any nickname passed to markSaved counts as saved.
     */
    public void unmarkSaved() {
        this.savedByUser = null;
    }

    @JsonIgnore
    public boolean isSavedByYou() {
        return savedByUser != null;
    }


    /**
     * equals method. For comparison uses the unique GUID of this comment
     *
     * @param other who to compare with
     * @return true, if equals. Otherwise false
     */
    @Override
    public boolean equals(Object other) {
        // Equality depends on guid alone. For another WorldAnnotation, this instance's guid must
        // be non-null, or a NullPointerException follows.
        boolean retVal = false;

        if (other != null) {
            if (other == this) {
                retVal = true;
            } else if (other instanceof WorldAnnotation) {
                if (guid.equals(((WorldAnnotation) other).guid)) {
                    retVal = true;
                }
            }
        }

        return retVal;
    }
}
