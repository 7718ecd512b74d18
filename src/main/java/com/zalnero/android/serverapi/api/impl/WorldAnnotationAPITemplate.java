/*
 * Sends the app's WorldAnnotation requests through a `RestTemplate` to paths under `revealserver`,
 * and checks the caller's roles with the shared `AuthorisationChecker` before each request. The
 * four searches share one helper. It posts the query with the expected result's ETag as
 * If-None-Match and turns a 304 or a failed connection into a `ClientWorldAnnotationQueryResponse`
 * instead of an error. Calls whose answer is a bare string, boolean or picture read it through a
 * small private wrapper type and return its `originalResponseBody`.
 */
package com.zalnero.android.serverapi.api.impl;

import static com.zalnero.android.serverapi.api.client.AuthorisationTypes.AUTHENTICATED_CLIENT;
import static com.zalnero.android.serverapi.api.client.AuthorisationTypes.AUTHENTICATED_USER;

import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.serverapi.api.client.ClientWorldAnnotationQueryResponse;
import com.zalnero.android.serverapi.api.client.ResultExpectation;
import com.zalnero.android.serverapi.api.client.WorldAnnotationAPI;
import com.zalnero.generaldatatypes.PiggybackWrapper;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.picture.PictureResponse;
import com.zalnero.worldannotation.Comment;
import com.zalnero.worldannotation.RateAction;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;
import com.zalnero.worldannotation.WorldAnnotationQueryResponse;
import com.zalnero.worldannotation.WorldAnnotationResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The server calls on WorldAnnotations (stapps): posting, searching, rating, comments, pins,
 * pictures and the stapp of the day. A search sends the ETag of the result the client expects; the
 * server answers 304 when its result is the same.
 */
public class WorldAnnotationAPITemplate implements WorldAnnotationAPI {

	/**
	 * Pictures are addressed under this base, not under `revealserver`; `getPictureURLForGUID`
	 * appends the GUID directly, so the base must end in a slash.
	 */
	static final String imageserver = "https://api.annotations.example/apiv1/image/";

	/**
	 * `READ` accepts the app's client token as well as a signed-in user; `WRITE` accepts only a
	 * signed-in user.
	 */
	private static final AuthorisationTypes[] READ = { AUTHENTICATED_USER, AUTHENTICATED_CLIENT };
	private static final AuthorisationTypes[] WRITE = { AUTHENTICATED_USER };

	private final AuthorisationChecker authorisationChecker;
	private final RestTemplate restTemplate;
	/**
	 * Request paths are appended to this with no separator, e.g. base + "worldannotations/add", so
	 * it has to end in "/".
	 */
	private final String revealserver;

	public WorldAnnotationAPITemplate(AuthorisationChecker authorisationChecker, RestTemplate restTemplate, boolean isAuthorized,
			int MAX_TRIES, String revealserver) {
		this.authorisationChecker = authorisationChecker;
		this.restTemplate = restTemplate;
		this.revealserver = revealserver;
	}

	/** @return the address a picture is served at */
	public static String getPictureURLForGUID(String pictureGuid) {
		return imageserver + pictureGuid;
	}

	@Override
	public WorldAnnotationResponse addWorldAnnotion(WorldAnnotation stapp) {
		authorisationChecker.hasAnyRole(WRITE);
		return restTemplate.postForObject(revealserver + "worldannotations/add", stapp, WorldAnnotationResponse.class);
	}

	@Override
	public WorldAnnotationResponse updateWorldAnnotion(WorldAnnotation stapp) {
		authorisationChecker.hasAnyRole(WRITE);
		return restTemplate.postForObject(revealserver + "worldannotations/update", stapp, WorldAnnotationResponse.class);
	}

	@Override
	public WorldAnnotationResponse deleteWorldAnnotation(String worldAnnotationId) {
		authorisationChecker.hasAnyRole(WRITE);
		// `worldAnnotationId` fills the `{guid}` template variable; an empty string is posted as
		// the body because the id travels in the path.
		return restTemplate.postForObject(revealserver + "worldannotations/{guid}/delete", "", WorldAnnotationResponse.class,
				worldAnnotationId);
	}

	@Override
	public WorldAnnotation searchOneWorldAnnotation(String worldannotationId) {
		authorisationChecker.hasAnyRole(READ);
		return restTemplate.getForObject(revealserver + "worldannotations/{guid}", WorldAnnotation.class, worldannotationId);
	}

	@Override
	public ClientWorldAnnotationQueryResponse searchWorldAnnotations(WorldAnnotationQuery stappQuery, ResultExpectation expectation) {
		return query("worldannotations/query/near", stappQuery, expectation);
	}

	@Override
	public ClientWorldAnnotationQueryResponse searchMyWorldAnnotations(WorldAnnotationQuery stappQuery, ResultExpectation expectation) {
		return query("worldannotations/query/mine", stappQuery, expectation);
	}

	@Override
	public ClientWorldAnnotationQueryResponse searchMySavedWorldAnnotations(WorldAnnotationQuery stappQuery, ResultExpectation expectation) {
		return query("worldannotations/query/mypins", stappQuery, expectation);
	}

	@Override
	public ClientWorldAnnotationQueryResponse searchSavedWorldAnnotationsForUser(WorldAnnotationQuery stappQuery, String userId,
			ResultExpectation expectation) {
		// `userId` is concatenated into the path instead of being passed as a template variable,
		// so the template does not encode it and it must already be valid in a path.
		return query("worldannotations/query/pins/" + userId, stappQuery, expectation);
	}

	/**
	 * Posts the query with the expected result's ETag. 304 means the expected result stands; a
	 * failed connection is reported as networkfailed.
	 */
	private ClientWorldAnnotationQueryResponse query(String path, WorldAnnotationQuery query, ResultExpectation expectation) {
		authorisationChecker.hasAnyRole(READ);
		HttpHeaders headers = new HttpHeaders();
		// Without an expected result no If-None-Match header is sent, so no 304 is asked for.
		if (expectation != null && expectation.expectedresult != null) {
			headers.setIfNoneMatch(expectation.computeEtag());
		}
		try {
			// `exchange` is used instead of `postForObject` because it keeps the status code,
			// which the 304 test below needs.
			ResponseEntity<WorldAnnotationQueryResponse> response = restTemplate.exchange(revealserver + path, HttpMethod.POST,
					new HttpEntity<WorldAnnotationQuery>(query, headers), WorldAnnotationQueryResponse.class);
			// On a 304 no body is read; the response is built from null, the caller's expectation
			// and true.
			if (response.getStatusCode() == HttpStatus.NOT_MODIFIED) {
				return new ClientWorldAnnotationQueryResponse(null, expectation, true);
			}
			return new ClientWorldAnnotationQueryResponse(response.getBody(), expectation, false);
		} catch (HttpStatusCodeException e) {
			throw e;
		} catch (RestClientException e) {
			e.printStackTrace();
			return new ClientWorldAnnotationQueryResponse(expectation, true);
		}
	}

	@Override
	public WorldAnnotation reportRateAction(RateAction rateAction) {
		authorisationChecker.hasAnyRole(READ);
		// The rated stapp is chosen by `rateAction.worldAnnotationGuid`, which fills `{guid}`.
		return restTemplate.postForObject(revealserver + "worldannotations/{guid}/rate", rateAction, WorldAnnotation.class,
				rateAction.worldAnnotationGuid);
	}

	@Override
	public String postComment(Comment comment) {
		authorisationChecker.hasAnyRole(WRITE);
		// Unlike `deleteComment`, any failure here, status errors included, is swallowed: the
		// stack trace is printed and null returned, so callers must treat null as failure.
		try {
			return restTemplate.postForObject(revealserver + "worldannotations/{guid}/comments/add", comment,
					StringWrapper.class, comment.worldAnnotationGuid).originalResponseBody;
		} catch (RestClientException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String deleteComment(Comment comment) {
		authorisationChecker.hasAnyRole(WRITE);
		// The two template variables are filled in order: first the stapp's guid, then the
		// comment's own guid.
		return restTemplate.postForObject(revealserver + "worldannotations/{guid}/comments/{comment}/delete", "",
				StringWrapper.class, comment.worldAnnotationGuid, comment.guid).originalResponseBody;
	}

	@Override
	public List<Comment> getCommentsForWorldAnnotation(String worldAnnotationId, Long timestampstart, Long timestampend) {
		authorisationChecker.hasAnyRole(READ);
		Comment[] comments = restTemplate.getForObject(
				revealserver + "worldannotations/{guid}/comments?newerthan={start}&olderthan={end}", Comment[].class,
				worldAnnotationId, timestampstart == null ? "" : timestampstart, timestampend == null ? "" : timestampend);
		// Copied into an `ArrayList` because `Arrays.asList` is fixed-size; callers get a list
		// they can add to.
		return new ArrayList<Comment>(Arrays.asList(comments));
	}

	@Override
	public String uploadWorldAnnotationPicture(FileSystemResource image, boolean isProgressive, String pictureGuid) {
		authorisationChecker.hasAnyRole(WRITE);
		// A multi-value map of parts lets the template's form converter send multipart/form-data:
		// guid and isprogressive as text fields, and the file part written from the
		// `FileSystemResource`.
		MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
		parts.add("guid", pictureGuid);
		parts.add("isprogressive", Boolean.toString(isProgressive));
		parts.add("file", image);
		return restTemplate.postForObject(revealserver + "worldannotations/pictures/upload", parts, PictureResponseWrapper.class)
				.originalResponseBody.pictureGuid;
	}

	@Override
	public WorldAnnotationResponse addWorldAnnotationToSavingUsers(String userId, String worldAnnotationId, List<Tag> tags) {
		authorisationChecker.hasAnyRole(WRITE);
		return restTemplate.postForObject(revealserver + "worldannotations/{guid}/pin", tags, WorldAnnotationResponse.class,
				worldAnnotationId);
	}

	@Override
	public boolean deleteUserNickNameFromWorldAnnotationSavedUsers(String worldannotationId) {
		authorisationChecker.hasAnyRole(WRITE);
		// The answer is unwrapped from `BooleanWrapper` and auto-unboxed to the primitive return
		// type.
		return restTemplate.postForObject(revealserver + "worldannotations/{guid}/unpin", "", BooleanWrapper.class,
				worldannotationId).originalResponseBody;
	}

	@Override
	public WorldAnnotation getLastTopWorldStapp() {
		authorisationChecker.hasAnyRole(READ);
		return restTemplate.getForObject(revealserver + "worldannotations/stappoftheday", WorldAnnotation.class);
	}

	@Override
	public String setStappOfTheDay(String worldAnnotationId) {
		authorisationChecker.hasAnyRole(WRITE);
		return restTemplate.postForObject(revealserver + "worldannotations/{guid}/stappoftheday", "", StringWrapper.class,
				worldAnnotationId).originalResponseBody;
	}

	@Override
	public void addPicturetoWorldAnnotation(String worldAnnotationId, String pictureurl) {
		authorisationChecker.hasAnyRole(WRITE);
		restTemplate.postForObject(revealserver + "worldannotations/{guid}/pictures/add?url={url}", "", Void.class,
				worldAnnotationId, pictureurl);
	}

	@Override
	public void deleteUploadedPictures(List<String> oldUploadedPictUrl) {
		// Sends one request per URL; the role check runs inside `deleteUploadedPicture` once for
		// each. If one call throws, the loop stops and the later URLs are not sent.
		for (String url : oldUploadedPictUrl) {
			deleteUploadedPicture(url);
		}
	}

	@Override
	public void deleteUploadedPicture(String oldUploadedPictureUrl) {
		authorisationChecker.hasAnyRole(WRITE);
		restTemplate.postForObject(revealserver + "worldannotations/pictures/delete?url={url}", "", Void.class, oldUploadedPictureUrl);
	}

	/**
	 * The private wrappers give the mapper a concrete type with a no-argument constructor for each
	 * wrapped answer; each passes a starting value to `PiggybackWrapper`, null here.
	 */
	private static class StringWrapper extends PiggybackWrapper<String> {
		public StringWrapper() {
			super(null);
		}
	}

	/**
	 * Starts from `Boolean.FALSE` instead of null.
	 */
	private static class BooleanWrapper extends PiggybackWrapper<Boolean> {
		public BooleanWrapper() {
			super(Boolean.FALSE);
		}
	}

	/**
	 * Starts from an empty `PictureResponse` instead of null.
	 */
	private static class PictureResponseWrapper extends PiggybackWrapper<PictureResponse> {
		public PictureResponseWrapper() {
			super(new PictureResponse());
		}
	}
}
