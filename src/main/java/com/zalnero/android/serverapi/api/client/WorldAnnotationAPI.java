/*
 * Declares the client calls on world annotations: adding, updating and deleting them, searching,
 * rating, commenting, handling pictures and saving them for users. The search calls take a
 * ResultExpectation and return a ClientWorldAnnotationQueryResponse, which can carry that
 * expectation and flags for a failed network call or an unchanged result.
 */
package com.zalnero.android.serverapi.api.client;

import com.zalnero.generaldatatypes.Tag;
import com.zalnero.worldannotation.Comment;
import com.zalnero.worldannotation.RateAction;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;
import com.zalnero.worldannotation.WorldAnnotationResponse;

import java.util.List;

import org.springframework.core.io.FileSystemResource;

public interface WorldAnnotationAPI 
{
	public WorldAnnotationResponse addWorldAnnotion(WorldAnnotation stapp);
	public WorldAnnotationResponse updateWorldAnnotion(WorldAnnotation stapp);
	public WorldAnnotationResponse deleteWorldAnnotation(String worldAnnotationId);
	public WorldAnnotation searchOneWorldAnnotation(String worldannotationId);
	public ClientWorldAnnotationQueryResponse searchMyWorldAnnotations(WorldAnnotationQuery stappQuery, ResultExpectation expectation);
	public ClientWorldAnnotationQueryResponse searchWorldAnnotations(WorldAnnotationQuery stappQuery, ResultExpectation expectation);
	/**
	 * Unlike searchMySavedWorldAnnotations, this search takes a userId that names whose saved
	 * annotations to search.
	 */
	public ClientWorldAnnotationQueryResponse searchSavedWorldAnnotationsForUser(WorldAnnotationQuery stappQuery, String userId, ResultExpectation expectation);
	public ClientWorldAnnotationQueryResponse searchMySavedWorldAnnotations(WorldAnnotationQuery stappQuery, ResultExpectation expectation);
	
	/**
	 * N.B.: the returned WorldAnnotation object does NOT have the timestamp field set!!!!
	 */
	public WorldAnnotation reportRateAction(RateAction rateAction);
	
	/**
	 * Does return null in case of errors.
	 */
	public String postComment(Comment comment);
	
	public String deleteComment(Comment comment);
	/**
	 * The timestamps are boxed Long values, so the signature allows null for either bound.
	 */
	public List<Comment> getCommentsForWorldAnnotation(String worldAnnotationId, Long timestampstart, Long timestampend);
	/**
	 * Takes the same parameters as UserAPI.uploadMyUserPicture: an image, a replace flag and a
	 * position string.
	 */
	public String uploadWorldAnnotationPicture(FileSystemResource image, boolean replace, String position);
	public WorldAnnotationResponse addWorldAnnotationToSavingUsers(String userId, String worldAnnotationId, List<Tag> tags);
	public boolean deleteUserNickNameFromWorldAnnotationSavedUsers(String worldannotationId);
	public WorldAnnotation getLastTopWorldStapp();
	public String setStappOfTheDay(String worldAnnotationId);
	public void addPicturetoWorldAnnotation(String worldAnnotationId, String pictureurl);
	/**
	 * Takes a list of picture urls; deleteUploadedPicture below takes a single url.
	 */
	public void deleteUploadedPictures(List<String> oldUploadedPictUrl);
	public void deleteUploadedPicture(String oldUploadedPictureUrl);
}
