/*
 * Holds a user's administrative record and the static checks and builders used when creating
 * users. A caller builds a UserCreationData from email, display nickname and password, optionally
 * deriving a URL-safe fully qualified nickname by transliteration. It then passes that object to
 * assertUserCreationDataValid, which turns any failed check into InvalidUserCreationDataException.
 * extractSuperUserData copies the administrative fields into a fresh instance.
 */
package com.zalnero.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.Constants;
import com.zalnero.generaldatatypes.StringValueDescriptionPair;
import com.zalnero.generaldatatypes.UserNickname;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.junidecode.Junidecode;

import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.util.Assert;

//Administrative data of a user:

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserData {
	public static final EmailValidator emailvalidator=EmailValidator.getInstance(false);
	static final int minpasswordlength=5;
	static final int minnicknamelength=3;
	static final int minfqnnicknamelength=3;
	static final int maxEnteredUserNickName=20;
	
	/**
	 * Expects an "email" entry holding at least one pair and returns the first pair's value; a
	 * missing key or an empty list makes the call throw.
	 */
	public String getEmail(){
		return uniqueUserIdentifiers.get("email").get(0).value;
	}
	
	/**
	 * Assigns references, not copies, so the identifier map and the feature and grant lists stay
	 * shared with this instance.
	 */
	public final UserData extractSuperUserData(){
		final UserData itudaint=new UserData();
		itudaint.	id 		=		this.id 		;
		itudaint.	userNickName 		=		this.userNickName 		;
		itudaint.	uniqueUserIdentifiers 		=		this.uniqueUserIdentifiers 		;
		itudaint.	grantedMaxQueryRange 		=		this.grantedMaxQueryRange 		;
		itudaint.	features 		=				this.features 		;
		itudaint.	latestChangeDate 		=		this.latestChangeDate 		;
		itudaint.	userDelegatedGrants 		=		this.userDelegatedGrants 		;
		return itudaint;
	}
	
	
	/**
	 * Every exception inside the try, including a NullPointerException from a null nickName or
	 * null argument, is rethrown as InvalidUserCreationDataException with its message, and the
	 * first failing check decides that message.
	 */
	public static void assertUserCreationDataValid(final UserCreationData userdata) throws InvalidUserCreationDataException {
		try{
			Assert.notNull(userdata.plainPassword);
			Assert.notNull(userdata.fqNickName);
			// Keeps only letters, digits, dots, hyphens and spaces; the name passes only if
			// nothing was removed, so "anna.b" passes and "anna_b" fails.
			final String strippedNickname = userdata.fqNickName.replaceAll("[^\\p{L}\\p{N}\\.\\- ]+", "");
			
			Assert.isTrue(userdata.fqNickName.equals(strippedNickname), "the fqn nickname is not in an url compliant form");
			Assert.notNull(userdata.email);
			Assert.isTrue(emailvalidator.isValid(userdata.email),"invalid email");
  		 	Assert.state(userdata.plainPassword.length()>=minpasswordlength, "passwords needs to be at least 5 chars");
  		  	Assert.state(userdata.nickName.length()>=minnicknamelength, "Nicknames need to be at least 3 chars");
  		  	Assert.state(userdata.fqNickName.length()>=minfqnnicknamelength, "Unique user ID's need to be at least 3 chars");
		} catch (Exception e) {
			throw new InvalidUserCreationDataException(e.getMessage());
		}
	}
	
	public static boolean isPasswordValid(final String candidate){
		return candidate.length() >= minpasswordlength; 
	}
	
	public static String generateURLCompliantTranslitString(final String stringtotranslate){
		String strippedNickname=Junidecode.unidecode(stringtotranslate);
		// Original dots are dropped first so that only dots made from whitespace remain, e.g. "
		// Anna  Maria.B " becomes "Anna.MariaB" and, after lowercasing, "anna.mariab".
		strippedNickname=strippedNickname.trim().replaceAll("\\.","").replaceAll("\\s+"," ").replaceAll(" ","."); //removing all spaces and replacing with one dot
		strippedNickname=strippedNickname.toLowerCase();
		strippedNickname=strippedNickname.replaceAll("[^\\p{L}\\p{N}\\.\\- ]+", ""); //selecting only the allowed chars
		 // Truncation runs last, so the result can end in a dot when the cut falls right after
		 // one.
		 if(strippedNickname.length()>maxEnteredUserNickName)strippedNickname=strippedNickname.substring(0, maxEnteredUserNickName);
		return strippedNickname;
	}
	
	public static UserCreationData generateUserCreationData(final String email,final String nickName,final String password){
		return generateUserCreationData(email, nickName, password, null);
	}
	
	/**
	 * A proposed fqNickName is taken verbatim, unlike the derived one, so only the later
	 * validation checks its characters; nickName must be non-null because it is trimmed.
	 */
	public static UserCreationData generateUserCreationData(final String email,final String nickName,final String password,final String proposedfqNickName){
		final UserCreationData userCreationData=new UserCreationData();
		userCreationData.email=email;
		userCreationData.fqNickName=proposedfqNickName==null?generateURLCompliantTranslitString(nickName):proposedfqNickName;
		userCreationData.plainPassword=password;
		userCreationData.nickName=nickName.trim();
		return userCreationData; 
	}
	
	public static class UserCreationData{
		public String nickName;
		public String fqNickName;//fully qualified, URL compliant nick name
		public String email;
		public String plainPassword;
	}
	
	
	@SuppressWarnings("serial")
	public static class InvalidUserCreationDataException extends Exception {
		public InvalidUserCreationDataException(final String reason) {
			super(reason);
    	}
	}

	public String 					id;
	public Map<String, List<StringValueDescriptionPair<String>>>  uniqueUserIdentifiers; 	//the unique identifiers of the user, keyed by type, e.g. "email"
	public UserNickname userNickName;
	public Date 					latestChangeDate;
	public List<Feature> features;
	/**
	 * Instances start with the registered-user range from Constants, including Jackson-built ones
	 * whose JSON lacks this field.
	 */
	public int grantedMaxQueryRange=Constants.maxRangeRegistered; 
	//rules what the service is allowed to do/have with user data, extension are parameters for the grant
	public List<UserDelegatedGrant> userDelegatedGrants;
}
