/*
 * Describes a request to post a WorldAnnotation: the annotation with its position, already
 * uploaded image GUIDs, whether it updates an existing annotation, and an associated
 * place-creation request. Jackson reads and writes it through its fields only.
 */
package com.zalnero.android.views.events;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.android.events.ApplicationEvent;
import com.zalnero.android.placeandlocation.events.RQPlaceNewcreation;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.List;

/**
 * Fields of any visibility are mapped and getters and setters are ignored, so JSON names follow
 * field names; unknown JSON keys are skipped instead of failing the read.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnotationPostRQ extends ApplicationEvent {

	public WorldAnnotation annotation;

	public List<String> alreadyUploadedImageGuids;

	public boolean isUpdateOfExistingWorldAnnotation = false;

	public RQPlaceNewcreation associatedPlaceCreationRequest;

	/**
	 * Gives Jackson an instance to fill field by field.
	 */
	public AnnotationPostRQ() {
	}

	public AnnotationPostRQ(ExtendedLocation targetLocation) {
		annotation = new WorldAnnotation();
		annotation.position = targetLocation;
	}

	public AnnotationPostRQ(ExtendedLocation targetLocation, WorldAnnotation worldAnnotation,
			boolean isUpdateOfExistingWorldAnnotation) {
		// The passed annotation is changed in place, not copied, so the caller sees the new
		// position; a null annotation throws NullPointerException.
		annotation = worldAnnotation;
		annotation.position = targetLocation;
		this.isUpdateOfExistingWorldAnnotation = isUpdateOfExistingWorldAnnotation;
	}

}
