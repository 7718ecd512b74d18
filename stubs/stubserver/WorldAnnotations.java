/*
 * Part of the stub server (see StubServer): the app server's stapps (world annotations), kept in
 * memory. Posting, updating and deleting, the queries (near a point, mine, my pins, a user's pins:
 * newest first, paged by newerThan/olderThan, answered with 304 when the client's ETag matches),
 * rating, comments, pins, pictures and the stapp of the day. Deleted stapps are named once to each
 * access token in the Cache-Control header.
 */
package stubserver;

import com.zalnero.api.utils.CacheControlHeaderSerializerUtils;
import com.zalnero.generaldatatypes.PostingStates;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.worldannotation.Comment;
import com.zalnero.worldannotation.RateAction;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;
import com.zalnero.worldannotation.WorldAnnotationQueryResponse;
import com.zalnero.worldannotation.WorldAnnotationResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.geojson.geometry.Point;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import static stubserver.StubServer.BACKEND;
import static stubserver.StubServer.IMAGES;

public class WorldAnnotations {

	/** stapps and comments per answer */
	static final int PAGE_SIZE = 20;
	/** the users who may delete any stapp and choose the stapp of the day */
	static final List<String> MODERATORS = Arrays.asList("moderator_a", "moderator_b");

	private final StubServer server;
	private final Map<String, WorldAnnotation> stapps = new LinkedHashMap<String, WorldAnnotation>();
	private final Map<String, List<Comment>> comments = new HashMap<String, List<Comment>>();
	/** pins: stapp guid -> user id -> tags */
	private final Map<String, Map<String, List<Tag>>> pins = new HashMap<String, Map<String, List<Tag>>>();
	private final Map<String, List<RateAction>> rateActions = new HashMap<String, List<RateAction>>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final List<String> deleted = new ArrayList<String>();
	private final Map<String, Set<String>> deletionsTold = new HashMap<String, Set<String>>();
	private String stappOfTheDay;

	WorldAnnotations(StubServer server) {
		this.server = server;
	}

	synchronized void reset() {
		stapps.clear();
		comments.clear();
		pins.clear();
		rateActions.clear();
		pictures.clear();
		deleted.clear();
		deletionsTold.clear();
		stappOfTheDay = null;
	}

	/** the moderators chose this stapp as the stapp of the day */
	public synchronized void setStappOfTheDay(String guid) {
		stappOfTheDay = guid;
	}

	/** @return the stored stapp, null when there is none or it was deleted */
	public synchronized WorldAnnotation get(String guid) {
		return stapps.get(guid);
	}

	/** @return the guids of the stored stapps, oldest first */
	public synchronized List<String> guids() {
		return new ArrayList<String>(stapps.keySet());
	}

	/** stores a picture as its upload does */
	public synchronized void addPicture(String guid, byte[] bytes) {
		pictures.put(guid, bytes);
	}

	/** the user pins the stapp, with tags */
	public synchronized void pin(String guid, String userId, Tag... tags) {
		if (!pins.containsKey(guid)) {
			pins.put(guid, new HashMap<String, List<Tag>>());
		}
		if (!pins.get(guid).containsKey(userId)) {
			stapps.get(guid).savingUsersCount++;
		}
		pins.get(guid).put(userId, Arrays.asList(tags));
	}

	/** @return the users who pinned the stapp */
	public synchronized Set<String> pinnedBy(String guid) {
		return pins.containsKey(guid) ? new HashSet<String>(pins.get(guid).keySet()) : new HashSet<String>();
	}

	/** @return the uploaded picture, null if there is none */
	public synchronized byte[] getPicture(String guid) {
		return pictures.get(guid);
	}

	/** @return the comments on a stapp, newest first */
	public synchronized List<Comment> getComments(String guid) {
		return comments.containsKey(guid) ? new ArrayList<Comment>(comments.get(guid)) : new ArrayList<Comment>();
	}

	/** stores a stapp as if its author had posted it at the given date; @return its guid */
	public synchronized String add(WorldAnnotation stapp, String userId, Date date) {
		if (stapp.guid == null || stapps.containsKey(stapp.guid) || deleted.contains(stapp.guid)) {
			stapp.guid = UUID.randomUUID().toString();
		}
		stapp.annotatingUserId = userId;
		stapp.annotatingUserNickName = server.users.nicknameOf(userId);
		stapp.date = date;
		stapp.latestChangeDate = date;
		stapp.revision = 1;
		stapp.commentCount = 0;
		stapp.savingUsersCount = 0;
		stapp.isDeleted = null;
		stapps.put(stapp.guid, stapp);
		return stapp.guid;
	}

	synchronized void deleteAllOf(String userId) {
		for (WorldAnnotation stapp : new ArrayList<WorldAnnotation>(stapps.values())) {
			if (userId.equals(stapp.annotatingUserId)) {
				delete(stapp.guid);
			}
		}
	}

	/** deletes a stapp as its author would */
	public synchronized void delete(String guid) {
		stapps.remove(guid);
		comments.remove(guid);
		pins.remove(guid);
		deleted.add(guid);
	}

	/** @return the Cache-Control value naming the stapps deleted since this token last heard, null if none */
	synchronized String evictionsFor(Request r) {
		String token = r.header("Authorization");
		if (token == null) {
			return null;
		}
		if (!deletionsTold.containsKey(token)) {
			deletionsTold.put(token, new HashSet<String>());
		}
		List<String> news = new ArrayList<String>(deleted);
		news.removeAll(deletionsTold.get(token));
		deletionsTold.get(token).addAll(news);
		return news.isEmpty() ? null : CacheControlHeaderSerializerUtils.createCacheControlHeader(news);
	}

	/** a copy of the stapp as the user sees it: with the user's rate actions and pin */
	private WorldAnnotation forUser(WorldAnnotation stapp, String userId) throws Exception {
		WorldAnnotation copy = server.json.readValue(server.json.writeValueAsBytes(stapp), WorldAnnotation.class);
		Map<String, List<Tag>> pinned = pins.get(stapp.guid);
		UserNickname nick = userId == null ? null : server.users.nicknameOf(userId);
		if (pinned != null && nick != null && pinned.containsKey(userId)) {
			copy.markSaved(nick.uniqueNickName);
		}
		copy.myRateActions = new ArrayList<RateAction>();
		if (userId != null && rateActions.containsKey(userId)) {
			for (RateAction action : rateActions.get(userId)) {
				if (stapp.guid.equals(action.worldAnnotationGuid)) {
					copy.myRateActions.add(action);
				}
			}
		}
		return copy;
	}

	private Response query(Request r, String kind) throws Exception {
		WorldAnnotationQuery query = server.json.readValue(r.body, WorldAnnotationQuery.class);
		String owner = null;
		if ("mine".equals(kind) || "mypins".equals(kind)) {
			owner = r.userId;
			if (owner == null) {
				return Response.status(403);
			}
		} else if ("pins".equals(kind)) {
			owner = server.users.userIdOfNick(r.param("user"));
			owner = owner == null && server.users.nicknameOf(r.param("user")) != null ? r.param("user") : owner;
			if (owner == null) {
				return Response.status(404);
			}
		}
		Point centre = query.location == null ? null : query.location.getBestPoint();
		if ("near".equals(kind) && centre == null) {
			return Response.status(400);
		}
		float radius = query.radius != null ? query.radius : com.zalnero.Constants.maxRangeDefault;
		List<WorldAnnotation> found = new ArrayList<WorldAnnotation>();
		for (WorldAnnotation stapp : stapps.values()) {
			long date = stapp.date.getTime();
			if ((query.newerThan != null && date <= query.newerThan) || (query.olderThan != null && date >= query.olderThan)) {
				continue;
			}
			if ("mine".equals(kind) && !owner.equals(stapp.annotatingUserId)) {
				continue;
			}
			if (owner != null && !"mine".equals(kind) && (!pins.containsKey(stapp.guid) || !pins.get(stapp.guid).containsKey(owner))) {
				continue;
			}
			Point at = stapp.position == null ? null : stapp.position.getBestPoint();
			if (centre != null && (at == null || Point.distance(centre, at) > radius)) {
				continue;
			}
			found.add(stapp);
		}
		Collections.sort(found, new Comparator<WorldAnnotation>() {
			@Override
			public int compare(WorldAnnotation a, WorldAnnotation b) {
				return b.date.compareTo(a.date);
			}
		});
		WorldAnnotationQueryResponse response = new WorldAnnotationQueryResponse();
		response.eof = found.size() <= PAGE_SIZE;
		response.worldAnnotations = new ArrayList<WorldAnnotation>();
		for (WorldAnnotation stapp : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
			response.worldAnnotations.add(forUser(stapp, r.userId));
		}
		if (response.computeEtag().equals(r.header("If-None-Match"))) {
			return Response.status(304);
		}
		return Response.json(response);
	}

	private static WorldAnnotationResponse answer(String guid, PostingStates state, String message) {
		WorldAnnotationResponse response = new WorldAnnotationResponse();
		response.worldAnnotationGuid = guid;
		response.state = state;
		response.message = message;
		return response;
	}

	private boolean mayDelete(Request r, WorldAnnotation stapp) {
		UserNickname nick = server.users.nicknameOf(r.userId);
		return r.userId.equals(stapp.annotatingUserId) || (nick != null && MODERATORS.contains(nick.uniqueNickName));
	}

	/** a route for a signed-in user, on the stapp that the path names: 404 when there is none */
	abstract class StappHandler implements StubServer.Handler {
		@Override
		public Response handle(Request r) throws Exception {
			synchronized (WorldAnnotations.this) {
				if (r.userId == null) {
					return Response.status(403);
				}
				WorldAnnotation stapp = stapps.get(r.param("guid"));
				return stapp == null ? Response.status(404) : handle(r, stapp);
			}
		}

		abstract Response handle(Request r, WorldAnnotation stapp) throws Exception;
	}

	void register() {
		server.route("POST", BACKEND, "/apiv1/worldannotations/add", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				if (r.userId == null) {
					return Response.status(403);
				}
				WorldAnnotation stapp = server.json.readValue(r.body, WorldAnnotation.class);
				if (stapp.position == null || stapp.position.getBestPoint() == null) {
					return Response.json(answer(null, PostingStates.FAILED, "a stapp needs a position"));
				}
				synchronized (WorldAnnotations.this) {
					if (stapp.guid != null && stapps.containsKey(stapp.guid) && r.userId.equals(stapps.get(stapp.guid).annotatingUserId)) {
						return Response.json(answer(stapp.guid, PostingStates.POSTED, "already posted"));
					}
					return Response.json(answer(add(stapp, r.userId, new Date()), PostingStates.POSTED, null));
				}
			}
		});
		server.route("POST", BACKEND, "/apiv1/worldannotations/update", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				WorldAnnotation update = server.json.readValue(r.body, WorldAnnotation.class);
				synchronized (WorldAnnotations.this) {
					WorldAnnotation stapp = update.guid == null ? null : stapps.get(update.guid);
					if (stapp == null || r.userId == null || !r.userId.equals(stapp.annotatingUserId)) {
						return Response.json(answer(update.guid, PostingStates.FAILED, "not your stapp"));
					}
					update.annotatingUserId = stapp.annotatingUserId;
					update.annotatingUserNickName = stapp.annotatingUserNickName;
					update.date = stapp.date;
					update.latestChangeDate = new Date();
					update.revision = stapp.revision + 1;
					update.commentCount = stapp.commentCount;
					update.savingUsersCount = stapp.savingUsersCount;
					stapps.put(update.guid, update);
					return Response.json(answer(update.guid, PostingStates.POSTED, null));
				}
			}
		});
		server.route("POST", BACKEND, "/apiv1/worldannotations/{guid}/delete", true, new StappHandler() {
			@Override
			Response handle(Request r, WorldAnnotation stapp) {
				if (!mayDelete(r, stapp)) {
					return Response.json(answer(stapp.guid, PostingStates.FAILED, "not your stapp"));
				}
				delete(stapp.guid);
				return Response.json(answer(stapp.guid, PostingStates.POSTED, null));
			}
		});
		for (final String kind : new String[] { "near", "mine", "mypins", "pins/{user}" }) {
			server.route("POST", BACKEND, "/apiv1/worldannotations/query/" + kind, true, new StubServer.Handler() {
				@Override
				public Response handle(Request r) throws Exception {
					synchronized (WorldAnnotations.this) {
						return query(r, kind.replace("/{user}", ""));
					}
				}
			});
		}
		server.route("GET", BACKEND, "/apiv1/worldannotations/stappoftheday", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				synchronized (WorldAnnotations.this) {
					WorldAnnotation stapp = stappOfTheDay == null ? null : stapps.get(stappOfTheDay);
					return stapp == null ? Response.status(404) : Response.json(forUser(stapp, r.userId));
				}
			}
		});
		server.route("GET", BACKEND, "/apiv1/worldannotations/{guid}", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				synchronized (WorldAnnotations.this) {
					WorldAnnotation stapp = stapps.get(r.param("guid"));
					return stapp == null ? Response.status(404) : Response.json(forUser(stapp, r.userId));
				}
			}
		});
		server.route("POST", BACKEND, "/apiv1/worldannotations/{guid}/stappoftheday", true, new StappHandler() {
			@Override
			Response handle(Request r, WorldAnnotation stapp) {
				UserNickname nick = server.users.nicknameOf(r.userId);
				if (nick == null || !MODERATORS.contains(nick.uniqueNickName)) {
					return Response.json("only moderators choose the stapp of the day");
				}
				stappOfTheDay = stapp.guid;
				return Response.json("stapp of the day set");
			}
		});
		server.route("POST", BACKEND, "/apiv1/worldannotations/{guid}/rate", true, new StappHandler() {
			@Override
			Response handle(Request r, WorldAnnotation stapp) throws Exception {
				RateAction action = server.json.readValue(r.body, RateAction.class);
				if (!action.isCurrentActionValid()) {
					return Response.status(400);
				}
				action.guid = UUID.randomUUID().toString();
				action.worldAnnotationGuid = stapp.guid;
				action.uniqueNickName = server.users.nicknameOf(r.userId).uniqueNickName;
				action.date = action.date == null ? new Date() : action.date;
				if (!rateActions.containsKey(r.userId)) {
					rateActions.put(r.userId, new ArrayList<RateAction>());
				}
				rateActions.get(r.userId).add(action);
				stapp.score++;
				WorldAnnotation answer = forUser(stapp, r.userId);
				answer.date = null;
				return Response.json(answer);
			}
		});
		server.route("POST", BACKEND, "/apiv1/worldannotations/{guid}/comments/add", true, new StappHandler() {
			@Override
			Response handle(Request r, WorldAnnotation stapp) throws Exception {
				if (!stapp.allowComments) {
					return Response.status(403);
				}
				Comment comment = server.json.readValue(r.body, Comment.class);
				comment.guid = UUID.randomUUID().toString();
				comment.worldAnnotationGuid = stapp.guid;
				comment.userNickname = server.users.nicknameOf(r.userId);
				comment.date = new Date();
				if (!comments.containsKey(stapp.guid)) {
					comments.put(stapp.guid, new ArrayList<Comment>());
				}
				comments.get(stapp.guid).add(0, comment);
				stapp.commentCount++;
				return Response.json("comment saved: " + comment.guid);
			}
		});
		server.route("POST", BACKEND, "/apiv1/worldannotations/{guid}/comments/{comment}/delete", true, new StappHandler() {
			@Override
			Response handle(Request r, WorldAnnotation stapp) {
				List<Comment> list = comments.containsKey(stapp.guid) ? comments.get(stapp.guid) : new ArrayList<Comment>();
				for (Comment comment : list) {
					boolean mine = comment.userNickname.uniqueNickName.equals(server.users.nicknameOf(r.userId).uniqueNickName);
					if (comment.guid.equals(r.param("comment")) && (mine || mayDelete(r, stapp))) {
						list.remove(comment);
						stapp.commentCount--;
						return Response.json("comment deleted: " + comment.guid);
					}
				}
				return Response.status(404);
			}
		});
		server.route("GET", BACKEND, "/apiv1/worldannotations/{guid}/comments", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				List<Comment> page = new ArrayList<Comment>();
				for (Comment comment : getComments(r.param("guid"))) {
					long date = comment.date.getTime();
					String newer = r.param("newerthan");
					String older = r.param("olderthan");
					if ((newer == null || newer.isEmpty() || date > Long.parseLong(newer))
							&& (older == null || older.isEmpty() || date < Long.parseLong(older)) && page.size() < PAGE_SIZE) {
						page.add(comment);
					}
				}
				return Response.json(page);
			}
		});
		server.route("POST", BACKEND, "/apiv1/worldannotations/{guid}/pin", true, new StappHandler() {
			@Override
			Response handle(Request r, WorldAnnotation stapp) throws Exception {
				Tag[] tags = r.body.length == 0 ? new Tag[0] : server.json.readValue(r.body, Tag[].class);
				pin(stapp.guid, r.userId, tags);
				return Response.json(answer(stapp.guid, PostingStates.POSTED, null));
			}
		});
		server.route("POST", BACKEND, "/apiv1/worldannotations/{guid}/unpin", true, new StappHandler() {
			@Override
			Response handle(Request r, WorldAnnotation stapp) {
				boolean pinned = pins.containsKey(stapp.guid) && pins.get(stapp.guid).remove(r.userId) != null;
				stapp.savingUsersCount -= pinned ? 1 : 0;
				return Response.json(pinned);
			}
		});
		server.route("POST", BACKEND, "/apiv1/worldannotations/pictures/upload", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				Map<String, Object> parts = StubServer.parseMultipart(r);
				if (r.userId == null || !(parts.get("file") instanceof byte[])) {
					return Response.status(r.userId == null ? 403 : 400);
				}
				String guid = parts.get("guid") instanceof String ? (String) parts.get("guid") : UUID.randomUUID().toString();
				synchronized (WorldAnnotations.this) {
					pictures.put(guid, (byte[]) parts.get("file"));
				}
				Map<String, Object> answer = new HashMap<String, Object>();
				answer.put("success", true);
				answer.put("pictureGuid", guid);
				return Response.json(answer);
			}
		});
		server.route("GET", IMAGES, "/apiv1/image/{guid}", false, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				byte[] picture = getPicture(r.param("guid"));
				return picture == null ? Response.status(404) : Response.bytes(picture, "image/jpeg");
			}
		});
	}
}
