/*
 * ApplicationEvent carrying a batch of WorldAnnotations, GUID strings of now invalid annotations,
 * a view id, the EUpdateTypes kind, and updatefailed and appendback flags.
 */
package com.zalnero.android.views.events;

import com.zalnero.android.events.ApplicationEvent;
import com.zalnero.android.views.EUpdateTypes;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.List;

public class AnnotationsListUpdate extends ApplicationEvent {
	public List<WorldAnnotation> worldAnnotations;
	public List<String> nowinvalidannotationsguid;
	public String viewid;
	public EUpdateTypes updatetype;
	public boolean updatefailed;
	public boolean appendback;
}
