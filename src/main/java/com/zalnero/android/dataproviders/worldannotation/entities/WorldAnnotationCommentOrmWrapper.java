/*
 * Empty class with no fields or ORM annotations, so nothing is persisted.
 */
package com.zalnero.android.dataproviders.worldannotation.entities;

public class WorldAnnotationCommentOrmWrapper {

	

}
