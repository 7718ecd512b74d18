package com.zalnero.android.serverapi.api.client;

import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.user.UserCreationResponse;
import com.zalnero.user.UserData;
import com.zalnero.user.UserProfile;
import com.zalnero.user.UserResolvedLoginInformationResponse;
import com.zalnero.user.VoucherResponse;

import java.util.Date;

import org.springframework.core.io.FileSystemResource;

/**
 * Account, login and profile calls; the setPUBLIC_ setters report success as a boolean.
 */
public interface UserAPI 
{
	public VoucherResponse verifyVoucherCode(String code);
	/**
	 * Declares both the checked RegistrationException, which carries the creation response, and
	 * the validation exception nested in UserData.
	 */
	public UserCreationResponse createUserData(String nickname, String password, String mail, String pushserviceClientId) throws RegistrationException, UserData.InvalidUserCreationDataException;
	/**
	 * Declares the checked InvalidLoginCredentialsException nested below.
	 */
	public UserResolvedLoginInformationResponse getMyUserIdbyMail(String mailorphone, String password) throws InvalidLoginCredentialsException;
	public boolean getVerificationMailToResetPassword(String mailorphone);
	public UserData getMyUserData(Date cachedUserDataCreationTime);
	/**
	 * Member classes of an interface are implicitly public and static, so this is reachable as
	 * UserAPI.InvalidLoginCredentialsException.
	 */
	static class InvalidLoginCredentialsException extends Exception { public InvalidLoginCredentialsException(String details) { super(details); } }

	/**
	 * Set whether zalnero may use all online positions of this user to check whether he was at a certain place in the past.
	 * @param visible if true, the positions can be used for visited-place searches, if false, they are not tracked.
	 * @return true if successfull
	 */
	public boolean setPUBLIC_MY_LAST_POSITIONS_TRACKING(boolean visible);
	
	/**
	 * Set whether it is allowed to view the current position of this user in the web site.
	 * @param visible if true, the position will be made visible in the web site. If false, the user is invisible for all other users.
	 */
	public boolean setPUBLIC_VIEW_USER_LAST_LOCATION_IN_WEB(boolean visible, int minutesPositionAge);
	
	/**
	 * Set whether world annotations created by this user are made visible in the web site.
	 * @param visible if true, the world annotations will be made visible in the web site. If false, the world annotations of this user become invisible in the whole system.
	 * @return true if successfull
	 */
	public boolean setPUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB(boolean visible);
	
	/**
	 * Upload a picture for the user profile.
	 * @param image the image to upload
	 * @param replace if true, the currently existing profile picture will be replaced. if false and there is an older picture already, no upload will happen.
	 * @return the url where the public version of the image are available
	 */
	public String uploadMyUserPicture(FileSystemResource image, boolean replace, String position);
	
	/**
	 * This call returns the user profile of the user with the given nickname.
	 * @param nickname the unique nickname of the user to fetch
	 * @return The user profile, that is readible by this user.
	 */
	public UserProfile getUserProfileForNick(UserNickname nickname);
	
	/**
	 * This call returns the profile picture of the user with the given nickname.
	 * @param nickname the unique nickname of the user to fetch
	 * @return The user profile picture url
	 */
	public String getPictureUrlForUserName(UserNickname nickname);
	
	/**
	 * This call returns the user profile of this user
	 * @return the user profile of this user
	 */
	public UserProfile getMyUserProfile();
	
	/**
	 * This accepts an invitation to the up Zalnero
	 * @return true if successfull
	 */
	public boolean acceptInvitation(String invitationCode);
}
