// Stand-in backend (the clinic's API server) for tests and the start command
// (java -cp <classes>:<gson.jar> stubserver.StubServer 8765): questions to a doctor (or to no one in
// particular) and to a group, their conversations, closing and rating, the news for ChatService, and the
// lists of questions (mine, a doctor's or group's rated ones). Tests post a doctor's answer with reply().
// Collections: messages and groupmessages {msgid, type ("question" / "gquestion"), uid (the asker's uuid),
// did or gid, question, pn, ps, pa, category, classfication, tizhi, payid, createtime, updatetime, reply
// (number of answers), replyid, replymsg, replytime, closed, rated, rate, ratecontent, vip, gvip, files[]};
// comments and groupcomments {cid, uid (the sender: the user, the doctor, or for a group the gid), doctor
// ("0" for the user, "1" otherwise), msgid, rating, createtime, content, floor, vip, gvip, YangSheng[]?};
// news {to, type ("Comment" / "GroupComment"), uid, msgid, content, createtime}, waiting for chk_message/.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QuestionRoutes {

	/** Items in a page of a list. */
	static final int PAGE = 10;
	/** Items in a page of a conversation. */
	static final int COMMENT_PAGE = 20;

	/** A doctor's or a group's side of the same endpoints. */
	private static final class Kind {
		final String messages;
		final String comments;
		final String type;
		final String target;
		final String targets;
		final String push;

		Kind(String messages, String comments, String type, String target, String targets, String push) {
			this.messages = messages;
			this.comments = comments;
			this.type = type;
			this.target = target;
			this.targets = targets;
			this.push = push;
		}
	}

	private static final Kind DOCTOR = new Kind("messages", "comments", "question", "did", "doctors", "Comment");
	private static final Kind GROUP = new Kind("groupmessages", "groupcomments", "gquestion", "gid", "groups",
			"GroupComment");

	private QuestionRoutes() {
	}

	static void register(StubServer s) {
		final Store store = s.store();
		for (final Kind k : new Kind[] { DOCTOR, GROUP }) {
			final String prefix = k == GROUP ? "group/" : "";

			// Ask: question (required), did or gid (a doctor may be left out), category, classfication, tizhi,
			// pn, ps, pa, payid (a paid order, which the question then uses). Replies the stored question.
			s.route("POST", prefix + "post_message", req -> ask(store, k, req));

			// message/{msgid} or message/{uuid}/{msgid}
			s.route("GET", prefix + "message/", req -> {
				List<String> p = req.parts();
				return message(store, k, p.isEmpty() ? "" : p.get(p.size() - 1));
			});

			// comments/{msgid}[/{createtime}]: the latest page of the conversation, or the page before the
			// given time, oldest first.
			s.route("GET", prefix + "comments/", req -> {
				List<String> p = new ArrayList<String>(req.parts());
				String before = p.size() > 1 ? HomeRoutes.cursor(p) : "";
				JsonObject m = message(store, k, p.isEmpty() ? "" : p.get(0));
				List<JsonObject> page = store.page(store.where(k.comments, "msgid", Store.str(m, "msgid")),
						"createtime", before, COMMENT_PAGE);
				Collections.reverse(page);
				return Store.listOf("comments", page);
			});

			// The user's message in the conversation: msgid, content. Replies the stored comment.
			Handler say = req -> say(store, k, req);
			s.route("POST", k == GROUP ? "group/post_comment" : "comment", say);
			s.route("POST", prefix + "message/", say);

			// Rate a question (it is closed with it): msgid, rate, content; did or gid as stored.
			s.route("POST", prefix + "post_rating", req -> {
				JsonObject m = own(store, k, req);
				if ("true".equals(Store.str(m, "rated"))) {
					throw new ApiError(ApiError.RATED, "The message has been rated");
				}
				String rate = req.opt("rate").isEmpty() ? "0" : req.opt("rate");
				String now = store.now();
				m.addProperty("rated", "true");
				m.addProperty("rate", rate);
				m.addProperty("ratecontent", req.opt("content"));
				m.addProperty("ratetime", now);
				m.addProperty("closed", "true");
				m.addProperty("updatetime", now);
				JsonObject target = store.find(k.targets, "uuid", Store.str(m, k.target));
				if (target != null) {
					target.addProperty("rated", String.valueOf(Store.number(target, "rated") + 1));
					target.addProperty("rate", String.valueOf(Store.number(target, "rate") + Store.number(m, "rate")));
				}
				return Store.value(true);
			});

			s.route("POST", prefix + "message/close", req -> {
				JsonObject m = own(store, k, req);
				m.addProperty("closed", "true");
				m.addProperty("updatetime", store.now());
				return Store.value(true);
			});
		}

		// My questions: query/messages/{uuid}[/{updatetime}], query/groupmessages/{uuid}[/{updatetime}].
		s.route("GET", "query/messages/", req -> mine(store, DOCTOR, req));
		s.route("GET", "query/groupmessages/", req -> mine(store, GROUP, req));

		// The rated questions of a doctor or group (user comments): .../{did or gid}[/{updatetime}].
		s.route("GET", "query/messages/bydid/", req -> rated(store, DOCTOR, req));
		s.route("GET", "query/groupmessages/bygid/", req -> rated(store, GROUP, req));

		// ChatService: chk_message/{uuid} hands over the oldest news not yet handed over, in the shape
		// ParserManager.getChatServiceParser reads ({type:"Comment"|"GroupComment", uid, msgid, content},
		// "more":"true" while others wait); {"type":"None"} when there is none.
		s.route("GET", "chk_message/", req -> {
			String uuid = req.part(0);
			if (uuid.isEmpty()) {
				uuid = Store.str(req.requireUser(), "uuid");
			}
			List<JsonObject> waiting = store.where("news", "to", uuid);
			JsonObject reply = new JsonObject();
			if (waiting.isEmpty()) {
				reply.addProperty("type", "None");
				return reply;
			}
			JsonObject news = waiting.get(0);
			store.remove("news", news);
			for (String f : new String[] { "type", "uid", "msgid", "content", "createtime" }) {
				reply.addProperty(f, Store.str(news, f));
			}
			reply.addProperty("more", waiting.size() > 1 ? "true" : "false");
			return reply;
		});
	}

	/**
	 * Posts a doctor's answer to a question (for a group's question, in the group's name) and leaves the
	 * news for the asker's ChatService. Returns the stored comment.
	 */
	public static JsonObject reply(Store store, String msgid, String doctorUuid, String text) {
		return reply(store, msgid, doctorUuid, text, null);
	}

	/** As {@link #reply(Store, String, String, String)}, with a prescription (a YangSheng entry). */
	public static JsonObject reply(Store store, String msgid, String doctorUuid, String text, JsonObject yangSheng) {
		synchronized (store) {
			Kind k = DOCTOR;
			JsonObject m = store.find(DOCTOR.messages, "msgid", msgid);
			if (m == null) {
				k = GROUP;
				m = store.find(GROUP.messages, "msgid", msgid);
			}
			if (m == null) {
				throw new IllegalArgumentException("No message " + msgid);
			}
			if ("true".equals(Store.str(m, "closed"))) {
				throw new IllegalStateException("The message is closed: " + msgid);
			}
			JsonObject c = comment(store, k, m, k == GROUP ? Store.str(m, "gid") : doctorUuid, "1", text);
			c.addProperty("did", doctorUuid);
			if (yangSheng != null) {
				JsonArray list = new JsonArray();
				list.add(yangSheng);
				c.add("YangSheng", list);
			}
			String now = Store.str(c, "createtime");
			m.addProperty("reply", String.valueOf(Store.number(m, "reply") + 1));
			m.addProperty("replyid", doctorUuid);
			m.addProperty("replymsg", text);
			m.addProperty("replytime", now);
			m.addProperty("updatetime", now);
			if (k == DOCTOR && Store.str(m, "did").isEmpty()) {
				m.addProperty("did", doctorUuid);
			}
			JsonObject order = Store.str(m, "payid").isEmpty() ? null : store.find("orders", "_id", Store.str(m, "payid"));
			if (order != null) {
				order.addProperty("msgstatus", "assign");
			}
			JsonObject news = new JsonObject();
			news.addProperty("to", Store.str(m, "uid"));
			news.addProperty("type", k.push);
			news.addProperty("uid", Store.str(c, "uid"));
			news.addProperty("msgid", msgid);
			news.addProperty("content", text);
			news.addProperty("createtime", now);
			store.insert("news", news);
			return c;
		}
	}

	/** The doctor questions that have an answer, for the public lists. */
	static List<JsonObject> answered(Store store) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject m : store.all(DOCTOR.messages)) {
			if (!Store.str(m, "replymsg").isEmpty()) {
				list.add(m);
			}
		}
		return list;
	}

	private static JsonObject ask(Store store, Kind k, Req req) throws ApiError {
		JsonObject user = req.requireUser();
		String question = req.require("question");
		String target = req.opt(k.target);
		if (k == GROUP && target.isEmpty()) {
			target = req.require("groupid");
		}
		JsonObject owner = null;
		if (!target.isEmpty()) {
			owner = store.find(k.targets, "uuid", target);
			if (owner == null) {
				throw ApiError.notFound(k == GROUP ? "Group" : "Doctor");
			}
		}
		String now = store.now();
		JsonObject m = new JsonObject();
		m.addProperty("msgid", store.newId());
		m.addProperty("type", k.type);
		m.addProperty("uid", Store.str(user, "uuid"));
		m.addProperty(k.target, target);
		m.addProperty("question", question);
		m.addProperty("pn", req.opt("pn").isEmpty() ? Store.str(user, "uid") : req.opt("pn"));
		m.addProperty("ps", req.opt("ps").isEmpty() ? Store.str(user, "sex") : req.opt("ps"));
		m.addProperty("pa", req.opt("pa").isEmpty() ? Store.str(user, "age") : req.opt("pa"));
		for (String f : new String[] { "category", "classfication", "tizhi", "payid" }) {
			m.addProperty(f, req.opt(f));
		}
		m.addProperty("createtime", now);
		m.addProperty("updatetime", now);
		m.addProperty("reply", "0");
		m.addProperty("replyid", "");
		m.addProperty("replymsg", "");
		m.addProperty("replytime", "");
		m.addProperty("closed", "false");
		m.addProperty("rated", "false");
		m.addProperty("vip", k == DOCTOR && owner != null ? Store.str(owner, "vip") : "false");
		m.addProperty("gvip", k == GROUP && owner != null ? Store.str(owner, "gvip") : "false");
		m.add("files", new JsonArray());
		store.insert(k.messages, m);
		JsonObject order = req.opt("payid").isEmpty() ? null : store.find("orders", "_id", req.opt("payid"));
		if (order != null) {
			order.addProperty("status", "inprocess");
			order.addProperty("msgid", Store.str(m, "msgid"));
			// A doctor has the question at once; a group first assigns it to one of its doctors.
			order.addProperty("msgstatus", k == GROUP ? "new" : "assign");
		}
		return m;
	}

	private static JsonObject say(Store store, Kind k, Req req) throws ApiError {
		JsonObject m = own(store, k, req);
		String content = req.require("content");
		if ("true".equals(Store.str(m, "closed"))) {
			throw new ApiError(ApiError.CLOSED, "The message is closed");
		}
		JsonObject c = comment(store, k, m, Store.str(m, "uid"), "0", content);
		m.addProperty("updatetime", Store.str(c, "createtime"));
		return c;
	}

	private static JsonObject comment(Store store, Kind k, JsonObject m, String uid, String doctor, String content) {
		JsonObject c = new JsonObject();
		c.addProperty("cid", store.newId());
		c.addProperty("uid", uid);
		c.addProperty("doctor", doctor);
		c.addProperty("msgid", Store.str(m, "msgid"));
		c.addProperty("rating", "");
		c.addProperty("createtime", store.now());
		c.addProperty("content", content);
		c.addProperty("floor", String.valueOf(store.where(k.comments, "msgid", Store.str(m, "msgid")).size() + 1));
		c.addProperty("vip", Store.str(m, "vip"));
		c.addProperty("gvip", Store.str(m, "gvip"));
		store.insert(k.comments, c);
		return c;
	}

	private static JsonObject message(Store store, Kind k, String msgid) throws ApiError {
		JsonObject m = store.find(k.messages, "msgid", msgid);
		if (m == null) {
			throw ApiError.notFound("Message");
		}
		return m;
	}

	/** The question named by the param msgid, which must be the logged-in user's. */
	private static JsonObject own(Store store, Kind k, Req req) throws ApiError {
		JsonObject user = req.requireUser();
		JsonObject m = message(store, k, req.require("msgid"));
		if (!Store.str(m, "uid").equals(Store.str(user, "uuid"))) {
			throw new ApiError(ApiError.NOT_ALLOWED, "The message is not yours");
		}
		return m;
	}

	private static JsonObject mine(Store store, Kind k, Req req) throws ApiError {
		List<String> p = new ArrayList<String>(req.parts());
		String before = p.size() > 1 ? HomeRoutes.cursor(p) : "";
		if (p.isEmpty()) {
			throw ApiError.missing("uuid");
		}
		return Store.listOf(k.messages,
				store.page(store.where(k.messages, "uid", p.get(0)), "updatetime", before, PAGE));
	}

	private static JsonObject rated(Store store, Kind k, Req req) throws ApiError {
		List<String> p = new ArrayList<String>(req.parts());
		String before = p.size() > 1 ? HomeRoutes.cursor(p) : "";
		if (p.isEmpty()) {
			throw ApiError.missing(k.target);
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject m : store.where(k.messages, k.target, p.get(0))) {
			if ("true".equals(Store.str(m, "rated"))) {
				list.add(m);
			}
		}
		return Store.listOf(k.messages, store.page(list, "updatetime", before, PAGE));
	}
}
