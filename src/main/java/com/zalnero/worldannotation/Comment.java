package com.zalnero.worldannotation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;

import java.util.Date;

/**
 * A comment on a WorldAnnotation: who wrote what, where and when. date is the server's date of the
 * comment, by which comments are paged.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Comment {
	public String guid;
	public String worldAnnotationGuid;
	public UserNickname userNickname;
	public String commentBody;
	public ExtendedLocation location;
	public Date localCreationDate;
	public Date date = new Date();
}
