package com.zalnero.android.views.utils;

import com.zalnero.worldannotation.WorldAnnotation;

/**
 * Holds a WorldAnnotation together with its position in the list.
 */
public class WorldAnnotationTag {

    public WorldAnnotation worldAnnotation;
    public int listPosition;

    /**
     * Both fields are public and mutable, and they are stored exactly as they are passed in.
     */
    public WorldAnnotationTag(WorldAnnotation pWorldAnnotation, int pListPosition) {
        worldAnnotation = pWorldAnnotation;
        listPosition = pListPosition;
    }

}
