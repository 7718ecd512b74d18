/*
 * Carries comments for one WorldAnnotation GUID with an EUpdateTypes kind; the constructor sets
 * GUID and kind, leaving newComments null until assigned.
 */
package com.zalnero.android.views.events;

import com.zalnero.android.views.EUpdateTypes;
import com.zalnero.worldannotation.Comment;

import java.util.List;

public class CommentLoaded {

	public String worldAnnotationGuid;
	public List<Comment> newComments;

	public EUpdateTypes updateType;

	public CommentLoaded(String worldAnnotationGuid, EUpdateTypes updateType) {
		this.updateType = updateType;
		this.worldAnnotationGuid = worldAnnotationGuid;
	}

}
