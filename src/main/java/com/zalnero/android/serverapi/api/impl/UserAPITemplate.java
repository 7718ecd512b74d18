/*
 * Implements the client-side user API by sending HTTP calls through a Spring RestTemplate to a
 * server whose base URL is given at construction. Most methods first ask the AuthorisationChecker
 * for a role, then build a URL or body and call the server inside a retry loop that waits 1500 ms
 * between failed attempts and rethrows the last RestClientException once MAX_TRIES failures have
 * been counted. Most responses come back inside private PiggybackWrapper subclasses, and the
 * methods return the wrapped originalResponseBody. The delegated-grant setters share one request
 * shape and differ only in the grant name and extension text.
 */
package com.zalnero.android.serverapi.api.impl;

import static com.zalnero.android.serverapi.api.client.AuthorisationTypes.AUTHENTICATED_CLIENT;
import static com.zalnero.android.serverapi.api.client.AuthorisationTypes.AUTHENTICATED_USER;

import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.serverapi.api.client.RegistrationException;
import com.zalnero.android.serverapi.api.client.UserAPI;
import com.zalnero.generaldatatypes.PiggybackWrapper;
import com.zalnero.generaldatatypes.StringValueDescriptionPair;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.picture.PictureResponse;
import com.zalnero.user.DelegatedGrantUpdateRequest;
import com.zalnero.user.DeleteUserResponse;
import com.zalnero.user.UserCreationResponse;
import com.zalnero.user.UserData;
import com.zalnero.user.UserDelegatedGrant;
import com.zalnero.user.UserProfile;
import com.zalnero.user.UserResolvedLoginInformationResponse;
import com.zalnero.user.VoucherResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class UserAPITemplate
		implements UserAPI {

	/**
	 * Consulted through hasAnyRole at the start of most methods, before any request is built.
	 */
	AuthorisationChecker authorisationChecker;

	RestTemplate restTemplate;
	RestTemplate fileuploadtemplate;

	/**
	 * Base URL that every relative path is appended to by plain concatenation, so it needs its
	 * trailing separator: most paths are added as "users/...".
	 */
	String revealserver;
	/**
	 * Attempt limit for the retry loops, replaced by the constructor value. A loop throws when the
	 * failure count reaches it, so 3 allows three calls and two 1500 ms sleeps, and 1 rethrows the
	 * first failure with no sleep.
	 */
	private int MAX_TRIES=1;

	public UserAPITemplate(AuthorisationChecker authorisationChecker,
			RestTemplate restTemplate, String revealserver,int MAX_TRIES) {
		this.revealserver = revealserver;
		this.authorisationChecker = authorisationChecker;
		this.restTemplate = restTemplate;
		this.MAX_TRIES=MAX_TRIES;
		// Uploads go through this field, which is the same instance as restTemplate.
		fileuploadtemplate=restTemplate;
	}

	@Override
	public boolean setPUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB(boolean ispublic) {
		authorisationChecker
				.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_USER });

		DelegatedGrantUpdateRequest updaterequest = new DelegatedGrantUpdateRequest();
		// An empty extension sends no grant-specific options, unlike the location grant, which
		// carries a precision.
		updaterequest.extension = "";
		updaterequest.isAllowed = ispublic;
		boolean success = false;
		int count = 0;
		while (!success) {
			try {
				// The empty-string varargs argument is a URI variable, and the URL has no
				// placeholders for it to fill.
				success = restTemplate.postForObject(
						this.revealserver
								+ "users/me/permissions/delegatedgrants/"
								+ UserDelegatedGrant.PUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB.grantName,
						updaterequest, Boolean.class,
						"");
				// Leaves the loop whatever the server answered. Without it, a false reply would
				// keep the loop running and post again with no attempt limit, since count only
				// grows on exceptions.
				break;

			} catch (RestClientException e) {
				e.printStackTrace();
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}
				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}
			}
		}
		return success;
	}
	
	@Override
	public boolean setPUBLIC_VIEW_USER_LAST_LOCATION_IN_WEB(boolean ispublic,int fuzzyficationIn10MeterPotences) {
		authorisationChecker
				.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_USER });

		DelegatedGrantUpdateRequest updaterequest = new DelegatedGrantUpdateRequest();
		// Builds a small JSON object by hand. For example, 3 becomes {"precision":"3"}, with the
		// number sent as a string.
		updaterequest.extension = "{\"precision\":\""+Integer.toString(fuzzyficationIn10MeterPotences)+"\"}";
		updaterequest.isAllowed = ispublic;
		boolean success = false;
		int count = 0;
		while (!success) {
			try {
				success = restTemplate.postForObject(
						this.revealserver
								+ "users/me/permissions/delegatedgrants/"
								+ UserDelegatedGrant.PUBLIC_VIEW_USER_LAST_LOCATION_IN_WEB.grantName,
						updaterequest, Boolean.class,
						"");
				break;

			} catch (RestClientException e) {
				e.printStackTrace();
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}
				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}
			}
		}
		return success;
	}
	
	@Override
	public boolean setPUBLIC_MY_LAST_POSITIONS_TRACKING(boolean isactive) {
		authorisationChecker
				.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_USER });

		DelegatedGrantUpdateRequest updaterequest = new DelegatedGrantUpdateRequest();
		updaterequest.extension = "";
		updaterequest.isAllowed = isactive;
		boolean success = false;
		int count = 0;
		while (!success) {
			try {
				success = restTemplate.postForObject(
						this.revealserver
								+ "users/me/permissions/delegatedgrants/"
								+ UserDelegatedGrant.PUBLIC_MY_LAST_POSITIONS_TRACKING.grantName,
						updaterequest, Boolean.class,
						"");
				break;

			} catch (RestClientException e) {
				e.printStackTrace();
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}
				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}
			}
		}
		return success;
	}

	@Override
	public UserCreationResponse createUserData(String email, String password,
			String nickname, String optproposedfqNickName)
			throws RegistrationException,
			com.zalnero.user.UserData.InvalidUserCreationDataException {
		authorisationChecker.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_CLIENT });
		// An empty proposed name is turned into null, so it counts as absent both for validation
		// and for choosing the request URL below.
		if ((optproposedfqNickName != null)
				&& (optproposedfqNickName.equals(""))) {
			optproposedfqNickName = null;
		}
		UserData.UserCreationData userdata = UserData.generateUserCreationData(email,
				nickname, password, optproposedfqNickName);
		// Validation runs on the client before any request, so invalid input fails with
		// InvalidUserCreationDataException and nothing is sent.
		UserData.assertUserCreationDataValid(userdata);
		UserCreationResponseWrapper usercreationresponse;

		if (optproposedfqNickName == null) {
			// There is only one attempt here, with no retry loop. The {email}, {password} and
			// {nickname} placeholders are filled in order from the trailing arguments and encoded
			// by RestTemplate.
			usercreationresponse = restTemplate.postForObject(this.revealserver
					+ "users/create?email={email}&password={password}"
					+ "&nickname={nickname}", "", UserCreationResponseWrapper.class,
					email, password, nickname);
		} else {
			usercreationresponse = restTemplate
					.postForObject(
							this.revealserver
									+ "users/create?email={email}&password={password}"
									+ "&nickname={nickname}&proposedfqNickName={optproposedfqNickName}",
							 "", UserCreationResponseWrapper.class, email,
							password, nickname, optproposedfqNickName);

		}

		// The server can report failure in the body, not only through HTTP status, so a false
		// success flag becomes a RegistrationException that carries the whole response.
		if (usercreationresponse.originalResponseBody.success == false) {
			throw new RegistrationException(usercreationresponse.originalResponseBody);
		}
		return usercreationresponse.originalResponseBody;

	}

	public DeleteUserResponse deleteUser(String password) {
		// Fills the {password} placeholder by name from a map instead of by position. There is one
		// attempt and no role check.
		HashMap<String, Object> vars=new HashMap<String, Object>();
		vars.put("password", password);
		DeleteUserResponseWrapper usercreationresponse = restTemplate.postForObject(this.revealserver
					+ "users/me/delete?password={password}", "", DeleteUserResponseWrapper.class,
					vars);
		return usercreationresponse.originalResponseBody;
	}
	

	@Override
	public UserResolvedLoginInformationResponse getMyUserIdbyMail(
			String useremail, String password)
			throws InvalidLoginCredentialsException {
		UserResolvedLoginInformationResponseWrapper userid = null;
		int count = 0;
		boolean success = false;
		// The success flag ends the loop only when a call returns without an exception. The
		// outcome of the login itself is judged after the loop.
		while (!success) {
		try {
			userid = restTemplate
					.getForObject(
							this.revealserver
									+ "/users/me/naturalkey/userid?naturalkeykind=email&naturalkey="
									+ "{email}&password={password}",
							UserResolvedLoginInformationResponseWrapper.class, useremail,
							password);
			success = true;
		} catch (RestClientException e) {
			e.printStackTrace();
			count++;
			if (count == MAX_TRIES) {
				throw e;
			}

			try {
				Thread.sleep(1500);
			} catch (Exception e1) {
			}

		}
		}

		// A missing wrapper, a missing body and a false success flag are all reported the same
		// way, as bad credentials.
		if (userid == null || userid.originalResponseBody==null
				|| userid.originalResponseBody.success==false) {
			throw new InvalidLoginCredentialsException("Password or user did not exist");
		} else {
			return userid.originalResponseBody;
		}

	}

	@Override
	public String uploadMyUserPicture(FileSystemResource fsr,
			boolean isProgressive, String fileGuid) {

		authorisationChecker.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_USER });

		UserPictureResponseWrapper statussuccess = null;
		boolean success = false;
		int count = 0;
		while (!success) {

			try {
				// The parts map is rebuilt on every attempt. Because it holds a
				// FileSystemResource, RestTemplate's form converter sends the request as
				// multipart, with guid and isprogressive as text fields.
				MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
				parts.add("guid", fileGuid);
				parts.add("isprogressive", new Boolean(isProgressive)
						.toString());
				parts.add("file", fsr);

				statussuccess = fileuploadtemplate.postForObject(this.revealserver
						+ "users/me/profile/picture", parts,
						UserPictureResponseWrapper.class);
				success = true;
			} catch (RestClientException e) {
				// Unlike the other loops, this one does not print the stack trace before counting
				// a failure.
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}

				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}

			}

		}

		// Only the picture GUID from the server's PictureResponse is returned, not the whole
		// response.
		return statussuccess.originalResponseBody.pictureGuid;

	}

	@Override
	public boolean acceptInvitation(String inviterUniqueNickname) {
		authorisationChecker.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_USER });
		// Starts from a wrapper that holds false, so the variable is not null before the first
		// call.
		BooleanWrapper acceptsuccessinvitationsuccess = new BooleanWrapper();

		boolean success = false;
		int count = 0;
		while (!success) {
			try {
				acceptsuccessinvitationsuccess = restTemplate
						.postForObject(
								this.revealserver
										+ "users/me/invitations/accept?inviterUniqueNickName={inviterUniqueNickName}",
										"", BooleanWrapper.class, inviterUniqueNickname);
				success = true;
			} catch (RestClientException e) {
				e.printStackTrace();
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}

				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}

			}
		}
		return acceptsuccessinvitationsuccess.originalResponseBody.booleanValue();

	}

	@Override
	public UserData getMyUserData(Date latestClientDate) {
		authorisationChecker.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_USER });
		UserDataWrapper userdata = null;

		boolean success = false;
		int count = 0;
		while (!success) {
			try {

				// With a date, the server is sent its epoch milliseconds as newerthan, for example
				// 1500 for a Date built from 1500L. Without one, the plain data path is used.
				if (latestClientDate != null)
					userdata = restTemplate.getForObject(this.revealserver
							+ "users/me/data?newerthan={latestClientDate}",
							UserDataWrapper.class, latestClientDate.getTime());
				else {
					userdata = restTemplate.getForObject(this.revealserver
							+ "users/me/data", UserDataWrapper.class);
				}

				success = true;
			} catch (RestClientException e) {
				e.printStackTrace();
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}

				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}

			}
		}
		return userdata.originalResponseBody;

	}

	@Override
	public UserProfile getMyUserProfile() {
		authorisationChecker.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_USER });
		UserProfileWrapper userprofile = null;

		boolean success = false;
		int count = 0;
		while (!success) {
			try {
				userprofile = restTemplate.getForObject(this.revealserver
						+ "users/me/profile", UserProfileWrapper.class);
				success = true;
			} catch (RestClientException e) {
				e.printStackTrace();
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}
				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}
			}
		}
		return userprofile.originalResponseBody;
	}

	@Override
	public UserProfile getUserProfileForNick(UserNickname nick) {
		authorisationChecker.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_USER });
		UserProfile userprofile = null;

		boolean success = false;
		int count = 0;
		while (!success) {
			try {

				// The unique nickname is pasted into the path directly, not through a URI template
				// variable. The reply is read as a bare UserProfile, with no wrapper.
				userprofile = restTemplate.getForObject(this.revealserver
						+ "users/" + nick.uniqueNickName + "/profile",
						UserProfile.class);
				success = true;
			} catch (RestClientException e) {
				e.printStackTrace();
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}

				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}

			}
		}
		return userprofile;
	}

	@Override
	public boolean getVerificationMailToResetPassword(String email) {
		// Needs only an authenticated client, since a user asking for a password reset is not
		// logged in.
		authorisationChecker.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_CLIENT });
		boolean success = false;
		int count = 0;
		// Kept apart from the loop flag: the flag records that the call finished, and this records
		// the server's Boolean answer.
		boolean executedsucessfully = false;

		while (!success) {
			try {

				executedsucessfully = restTemplate.getForObject(this.revealserver
						+ "users/me/passwordreset/resetrequest?email={email}",
						Boolean.class, email);

				success = true;
			} catch (RestClientException e) {
				e.printStackTrace();
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}

				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}

			}

		}
		return executedsucessfully;

	}

	@Override
	public String getPictureUrlForUserName(UserNickname username) {
		// Only builds the picture address. No request is made and no role is checked, so callers
		// can hand the URL to an image loader.
		return this.revealserver + "users/" + username.uniqueNickName
				+ "/picture";
	}

	@Override
	public VoucherResponse verifyVoucherCode(String voucherCode) {
		authorisationChecker.hasAnyRole(new AuthorisationTypes[] { AUTHENTICATED_USER });
		int count = 0;
		VoucherResponse response = null;
		boolean successOnRestCall=false;
		while (!successOnRestCall) {
			try {
				// Posts with a null body. The code travels as the {code} query variable, and the
				// VoucherResponse is read directly, with no wrapper.
				response = restTemplate.postForObject(this.revealserver
						+ "users/me/voucher/verify?code={code}",null, VoucherResponse.class,
						voucherCode);
				successOnRestCall = true;
			} catch (RestClientException e) {
				e.printStackTrace();
				count++;
				if (count == MAX_TRIES) {
					throw e;
				}

				try {
					Thread.sleep(1500);
				} catch (Exception e1) {
				}

			}
		}
		return response;
	}

	/**
	 * Each wrapper subclass fixes the type of PiggybackWrapper and has a public no-argument
	 * constructor that seeds originalResponseBody with a fresh default instance of its payload.
	 */
	private static class UserPictureResponseWrapper extends
			PiggybackWrapper<PictureResponse> {
		public UserPictureResponseWrapper() {
			super(new PictureResponse());
		}
	}

	private static class UserProfileWrapper extends
			PiggybackWrapper<UserProfile> {
		public UserProfileWrapper() {
			super(new UserProfile());
		}
	}

	private static class BooleanWrapper extends PiggybackWrapper<Boolean> {
		public BooleanWrapper() {
			super(new Boolean(false));
		}
	}

	private static class UserDataWrapper extends PiggybackWrapper<UserData> {
		public UserDataWrapper() {
			super(new UserData());
			// Besides the empty UserData, this constructor pre-fills uniqueUserIdentifiers with an
			// "email" key whose list holds one value pair. So the wrapper starts out with that map
			// and entry in place, not with null.
			originalResponseBody.uniqueUserIdentifiers = new HashMap<String, List<StringValueDescriptionPair<String>>>();
			List<StringValueDescriptionPair<String>> emails = new ArrayList<StringValueDescriptionPair<String>>();
			StringValueDescriptionPair<String> primaryemailadddress = new StringValueDescriptionPair<String>();
			primaryemailadddress.value = "df";
			emails.add(primaryemailadddress);
			originalResponseBody.uniqueUserIdentifiers.put("email", emails);
		}
	}

	private static class UserResolvedLoginInformationResponseWrapper extends
			PiggybackWrapper<UserResolvedLoginInformationResponse> {
		public UserResolvedLoginInformationResponseWrapper() {
			super(new UserResolvedLoginInformationResponse());
		}
	}

	private static class UserCreationResponseWrapper extends
			PiggybackWrapper<UserCreationResponse> {
		public UserCreationResponseWrapper() {
			super(new UserCreationResponse());
		}
	}
	
	private static class DeleteUserResponseWrapper extends
	PiggybackWrapper<DeleteUserResponse> {
		public DeleteUserResponseWrapper() {
			super(new DeleteUserResponse());
		}
	}

}
