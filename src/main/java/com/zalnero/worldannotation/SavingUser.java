/*
 * A Jackson-mapped record of one user saving a world annotation. It pairs the saver's id,
 * nickname, note, visibility and tags with a copy of the annotation, its position and its date.
 * Unknown JSON properties are ignored.
 */
package com.zalnero.worldannotation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.generaldatatypes.EVisibility;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SavingUser {


    // our unique user id
    public String id;
    public String uniqueNickName;
    /**
     * Preset to the same default customer string as WorldAnnotation.customerId.
     */
    public String customer = "ZalneroConsumer";
    public Date savingDate;
    public String savingPrivateNote;
    public EVisibility visibility;
    public List<Tag> tags;


    // which world annoations the user has saved/pinned/etc
    public String isWorldAnnotationDeleted;
    public WorldAnnotation worldAnnotation;
    // the world annotations position
    public ExtendedLocation worldAnnotationPosition;
    public Date worldAnnotationDate;


}
