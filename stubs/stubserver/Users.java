/*
 * Part of the stub server (see StubServer): the app server's users, kept in memory. Accounts,
 * the look-up of a user id by e-mail and password, password reset requests, user data and
 * profiles, profile pictures, delegated grants, invitations, vouchers and deleting an account.
 */
package stubserver;

import com.zalnero.generaldatatypes.StringValueDescriptionPair;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.user.DelegatedGrantUpdateRequest;
import com.zalnero.user.DeleteUserResponse;
import com.zalnero.user.Feature;
import com.zalnero.user.UserCreationResponse;
import com.zalnero.user.UserData;
import com.zalnero.user.UserDelegatedGrant;
import com.zalnero.user.UserProfile;
import com.zalnero.user.UserResolvedLoginInformationResponse;
import com.zalnero.user.VoucherResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import static stubserver.StubServer.BACKEND;

/**
 * Holds the app server's accounts in memory, in an insertion-ordered map keyed by a generated user
 * id, and registers their backend routes on the shared StubServer. Every account access is
 * synchronized on this object. addUser serves both direct setup and the users/create route.
 * UserHandler finds the calling account from the user id that the server attached to the token,
 * and answers 403 for a client token or an account that no longer exists. A voucher code can be
 * used once, since verifying removes it, and deleting an account also deletes its world
 * annotations.
 */
public class Users {

	static class Account {
		String password;
		UserData data;
		UserProfile profile;
		byte[] picture;
		String invitedBy;
	}

	private final StubServer server;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, List<Feature>> vouchers = new HashMap<String, List<Feature>>();
	private final List<String> passwordResetRequests = new ArrayList<String>();

	Users(StubServer server) {
		this.server = server;
	}

	synchronized void reset() {
		accounts.clear();
		vouchers.clear();
		passwordResetRequests.clear();
	}

	/** creates a user as users/create does; @return its id, or null when the mail or nickname is taken */
	public synchronized String addUser(String email, String password, String nickname, String proposedUniqueNickName) {
		UserData.UserCreationData creation = UserData.generateUserCreationData(email, nickname, password, proposedUniqueNickName);
		if (findByEmail(email) != null || findByNick(creation.fqNickName) != null) {
			return null;
		}
		Account account = new Account();
		account.password = password;
		account.data = new UserData();
		account.data.id = UUID.randomUUID().toString();
		account.data.userNickName = new UserNickname();
		account.data.userNickName.nickName = creation.nickName;
		account.data.userNickName.uniqueNickName = creation.fqNickName;
		StringValueDescriptionPair<String> mail = new StringValueDescriptionPair<String>();
		mail.value = email;
		mail.description = "primary";
		account.data.uniqueUserIdentifiers = new HashMap<String, List<StringValueDescriptionPair<String>>>();
		account.data.uniqueUserIdentifiers.put("email", new ArrayList<StringValueDescriptionPair<String>>(Arrays.asList(mail)));
		account.data.features = new ArrayList<Feature>();
		account.data.latestChangeDate = new Date();
		account.profile = new UserProfile(account.data.userNickName, account.data.id);
		account.profile.id = UUID.randomUUID().toString();
		accounts.put(account.data.id, account);
		return account.data.id;
	}

	/** a voucher code the server accepts, and the features it grants */
	public synchronized void addVoucher(String code, Feature... features) {
		vouchers.put(code, Arrays.asList(features));
	}

	/** @return the e-mail addresses a password reset was asked for */
	public synchronized List<String> getPasswordResetRequests() {
		return new ArrayList<String>(passwordResetRequests);
	}

	/** @return the user with that id, null if there is none */
	public synchronized UserData getUserData(String userId) {
		Account account = accounts.get(userId);
		return account == null ? null : account.data;
	}

	/** @return the unique nickname of the user who invited this one, null if none */
	public synchronized String getInviter(String userId) {
		return accounts.get(userId).invitedBy;
	}

	synchronized boolean checkPassword(String userId, String password) {
		Account account = accounts.get(userId);
		return account != null && account.password.equals(password);
	}

	synchronized UserNickname nicknameOf(String userId) {
		Account account = accounts.get(userId);
		return account == null ? null : account.data.userNickName;
	}

	synchronized String userIdOfNick(String uniqueNickName) {
		Account account = findByNick(uniqueNickName);
		return account == null ? null : account.data.id;
	}

	private Account findByEmail(String email) {
		for (Account account : accounts.values()) {
			if (account.data.getEmail().equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	private Account findByNick(String uniqueNickName) {
		for (Account account : accounts.values()) {
			if (account.data.userNickName.uniqueNickName.equals(uniqueNickName)) {
				return account;
			}
		}
		return null;
	}

	private static UserProfile publicProfile(Account account) {
		UserProfile profile = new UserProfile(account.profile.userNickName, null);
		profile.shortBio = account.profile.shortBio;
		profile.tags = account.profile.tags;
		profile.scores = account.profile.scores;
		profile.awards = account.profile.awards;
		return profile;
	}

	void register() {
		server.route("POST", BACKEND, "/apiv1/users/create", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				UserCreationResponse response = new UserCreationResponse();
				try {
					UserData.assertUserCreationDataValid(UserData.generateUserCreationData(r.param("email"), r.param("nickname"),
							r.param("password"), r.param("proposedfqNickName")));
					response.userId = addUser(r.param("email"), r.param("password"), r.param("nickname"), r.param("proposedfqNickName"));
					response.success = response.userId != null;
					response.message = response.success ? null : "e-mail address or nickname already taken";
				} catch (UserData.InvalidUserCreationDataException e) {
					response.message = e.getMessage();
				}
				return Response.json(response);
			}
		});
		server.route("GET", BACKEND, "/apiv1/users/me/naturalkey/userid", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				UserResolvedLoginInformationResponse response = new UserResolvedLoginInformationResponse();
				synchronized (Users.this) {
					Account account = "email".equals(r.param("naturalkeykind")) ? findByEmail(r.param("naturalkey")) : null;
					if (account != null && account.password.equals(r.param("password"))) {
						response.success = true;
						response.userId = account.data.id;
					}
				}
				return Response.json(response);
			}
		});
		server.route("GET", BACKEND, "/apiv1/users/me/passwordreset/resetrequest", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				synchronized (Users.this) {
					boolean known = findByEmail(r.param("email")) != null;
					if (known) {
						passwordResetRequests.add(r.param("email"));
					}
					return Response.json(known);
				}
			}
		});
		server.route("GET", BACKEND, "/apiv1/users/me/data", true, new UserHandler() {
			@Override
			Response handle(Request r, Account me) {
				return Response.json(me.data);
			}
		});
		server.route("GET", BACKEND, "/apiv1/users/me/profile", true, new UserHandler() {
			@Override
			Response handle(Request r, Account me) {
				return Response.json(me.profile);
			}
		});
		server.route("GET", BACKEND, "/apiv1/users/{nick}/profile", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				synchronized (Users.this) {
					Account account = findByNick(r.param("nick"));
					return account == null ? Response.status(404) : Response.json(publicProfile(account));
				}
			}
		});
		server.route("GET", BACKEND, "/apiv1/users/{nick}/picture", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				synchronized (Users.this) {
					Account account = findByNick(r.param("nick"));
					return account == null || account.picture == null ? Response.status(404) : Response.bytes(account.picture, "image/jpeg");
				}
			}
		});
		server.route("POST", BACKEND, "/apiv1/users/me/profile/picture", true, new UserHandler() {
			@Override
			Response handle(Request r, Account me) {
				Map<String, Object> parts = StubServer.parseMultipart(r);
				if (!(parts.get("file") instanceof byte[])) {
					return Response.status(400);
				}
				me.picture = (byte[]) parts.get("file");
				Map<String, Object> answer = new HashMap<String, Object>();
				answer.put("success", true);
				answer.put("pictureGuid", parts.get("guid"));
				return Response.json(answer);
			}
		});
		server.route("POST", BACKEND, "/apiv1/users/me/permissions/delegatedgrants/{grant}", true, new UserHandler() {
			@Override
			Response handle(Request r, Account me) throws Exception {
				DelegatedGrantUpdateRequest update = server.json.readValue(r.body, DelegatedGrantUpdateRequest.class);
				UserDelegatedGrant grant = new UserDelegatedGrant(r.param("grant"), update.isAllowed, update.extension);
				if (!UserDelegatedGrant.isGrantExistingAndValid(grant)) {
					return Response.json(false);
				}
				List<UserDelegatedGrant> grants = new ArrayList<UserDelegatedGrant>();
				if (me.data.userDelegatedGrants != null) {
					for (UserDelegatedGrant g : me.data.userDelegatedGrants) {
						if (!g.grantName.equals(grant.grantName)) {
							grants.add(g);
						}
					}
				}
				grants.add(grant);
				me.data.userDelegatedGrants = grants;
				me.data.latestChangeDate = new Date();
				return Response.json(true);
			}
		});
		server.route("POST", BACKEND, "/apiv1/users/me/invitations/accept", true, new UserHandler() {
			@Override
			Response handle(Request r, Account me) {
				Account inviter = findByNick(r.param("inviterUniqueNickName"));
				if (inviter == null || inviter == me || me.invitedBy != null) {
					return Response.json(false);
				}
				me.invitedBy = inviter.data.userNickName.uniqueNickName;
				return Response.json(true);
			}
		});
		server.route("POST", BACKEND, "/apiv1/users/me/voucher/verify", true, new UserHandler() {
			@Override
			Response handle(Request r, Account me) {
				VoucherResponse response = new VoucherResponse();
				List<Feature> features = vouchers.remove(r.param("code"));
				if (features == null) {
					response.message = "unknown voucher code";
					return Response.json(response);
				}
				response.isValid = true;
				response.features = features;
				for (Feature feature : features) {
					if (!me.data.features.contains(feature)) {
						me.data.features.add(feature);
						me.data.grantedMaxQueryRange += feature.value;
					}
				}
				me.data.latestChangeDate = new Date();
				return Response.json(response);
			}
		});
		server.route("POST", BACKEND, "/apiv1/users/me/delete", true, new UserHandler() {
			@Override
			Response handle(Request r, Account me) {
				accounts.remove(me.data.id);
				server.worldAnnotations.deleteAllOf(me.data.id);
				DeleteUserResponse response = new DeleteUserResponse();
				response.success = true;
				return Response.json(response);
			}
		});
	}

	/** a route for a signed-in user: the app as a client gets 403 */
	abstract class UserHandler implements StubServer.Handler {
		@Override
		public Response handle(Request r) throws Exception {
			synchronized (Users.this) {
				Account me = r.userId == null ? null : accounts.get(r.userId);
				return me == null ? Response.status(403) : handle(r, me);
			}
		}

		abstract Response handle(Request r, Account me) throws Exception;
	}
}
