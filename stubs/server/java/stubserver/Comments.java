/*
 * Stand-in for the app's back end: leavewords (comments of type 1 murmur, 2 photo, 3 schedule,
 * 4 fan wall, 5 video, with replies through parentId), favourites and schedule "want to" marks.
 */
package stubserver;

import static stubserver.StubServer.ok;
import static stubserver.StubServer.res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

final class Comments {
	static void register(StubServer s) {
		s.routes.put("/leaveword/listLeaveWord", r -> list(s, r, r.i("type", 0)));
		s.routes.put("/leaveword/list", r -> list(s, r, 1));
		s.routes.put("/leaveword/addByType", r -> add(s, r, r.i("type", 0)));
		s.routes.put("/leaveword/add", r -> add(s, r, 1));
		s.routes.put("/leaveword/listLeaveWordByParent", r -> {
			s.user(r);
			return page(s, r, w -> w.optInt("parentId") == r.i("parentId", -1));
		});
		s.routes.put("/leaveword/getMyLeaveWord", r -> {
			JSONObject u = s.needUser(r);
			int type = r.i("type", -1);
			return page(s, r, w -> w.optInt("uid") == u.optInt("uid") && (type == -1 || w.optInt("type") == type));
		});
		s.routes.put("/leaveword/getReplyOfMyLeaveWord", r -> {
			JSONObject u = s.needUser(r);
			int type = r.i("type", -1);
			return page(s, r, w -> {
				JSONObject parent = s.byId("leavewords", "id", w.optInt("parentId"));
				return parent != null && parent.optInt("uid") == u.optInt("uid") && w.optInt("uid") != u.optInt("uid")
						&& (type == -1 || w.optInt("type") == type);
			});
		});
		s.routes.put("/leaveword/deleteLeaveWord", r -> {
			JSONObject u = s.needUser(r);
			List<String> ids = Arrays.asList(r.s("ids").split(","));
			int n = s.remove("leavewords", w -> w.optInt("uid") == u.optInt("uid") && ids.contains(w.optString("id")));
			return res(n > 0 ? "1" : "0");
		});
		s.routes.put("/collection/addCollection", r -> {
			JSONObject u = s.needUser(r);
			int type = r.i("res_type", 0), id = r.i("res_id", -1);
			if (type == 1 ? s.photo(id) == null : type != 2 || s.byId("videos", "id", id) == null) {
				return res("0");
			}
			if (s.collectedBy(u, type, id)) {
				return res("-1");
			}
			s.arr("collections").put(new JSONObject().put("uid", u.optInt("uid")).put("type", type).put("resId", id)
					.put("createdAt", StubServer.now()));
			return ok().put("collectionCount", s.collected(type, id));
		});
		s.routes.put("/collection/getMyCollection", r -> {
			JSONObject u = s.needUser(r);
			int type = r.i("res_type", 0);
			if (type != 1 && type != 2) {
				return res("0");
			}
			List<JSONObject> items = new ArrayList<>();
			List<JSONObject> mine = s.all("collections", c -> c.optInt("uid") == u.optInt("uid") && c.optInt("type") == type);
			for (int i = mine.size() - 1; i >= 0; i--) {
				int id = mine.get(i).optInt("resId");
				items.add(type == 1 ? Content.photo(s, s.photo(id), u) : Content.video(s, s.byId("videos", "id", id), u));
			}
			return s.page(type == 1 ? ok().put("resUrl", s.url("")) : ok(), items, r);
		});
		s.routes.put("/collection/deleteCollection", r -> {
			JSONObject u = s.needUser(r);
			List<String> ids = Arrays.asList(r.s("res_ids").split(","));
			int n = s.remove("collections", c -> c.optInt("uid") == u.optInt("uid")
					&& c.optInt("type") == r.i("res_type", 0) && ids.contains(c.optString("resId")));
			return res(n > 0 ? "1" : "0");
		});
		s.routes.put("/journey/addStatistics", r -> {
			JSONObject u = s.needUser(r), journey = s.byId("schedules", "id", r.i("journeyId", -1));
			if (journey == null) {
				return res("0");
			}
			for (int i = 0; i < journey.optJSONArray("wantTo").length(); i++) {
				if (journey.optJSONArray("wantTo").optInt(i) == u.optInt("uid")) {
					return res("8");
				}
			}
			journey.optJSONArray("wantTo").put(u.optInt("uid"));
			return ok().put("wantToCount", journey.optJSONArray("wantTo").length());
		});
	}

	/** An item's comments (replies included), or for the fan wall its posts; newest first. */
	private static JSONObject list(StubServer s, StubServer.Req r, int type) throws JSONException {
		s.user(r);
		if (type < 1 || type > 5) {
			return res("0");
		}
		String msgId = r.s("msgId");
		return page(s, r, w -> w.optInt("type") == type
				&& (type == 4 ? w.optInt("parentId") == 0 : msgId.isEmpty() || msgId.equals(w.optString("msgId"))));
	}

	/** Adds a comment on an item (msgId) or a reply to one (parentId); fan wall posts have no item. */
	private static JSONObject add(StubServer s, StubServer.Req r, int type) throws JSONException {
		JSONObject u = s.needUser(r);
		int parentId = r.i("parentId", 0), msgId = type == 4 ? 0 : r.i("msgId", -1);
		JSONObject parent = s.byId("leavewords", "id", parentId);
		if (r.s("content").isEmpty() || type < 1 || type > 5 || (type != 4 && s.item(type, msgId) == null)
				|| (parentId != 0 && (parent == null || parent.optInt("type") != type || parent.optInt("msgId") != msgId))) {
			return res("0");
		}
		int id = s.nextId("leavewords", "id");
		s.arr("leavewords").put(new JSONObject().put("id", id).put("uid", u.optInt("uid")).put("type", type)
				.put("msgId", msgId).put("parentId", parentId).put("content", r.s("content")).put("createdAt", StubServer.now()));
		int count = type == 4 ? s.all("leavewords", w -> w.optInt("parentId") == parentId).size() : s.replies(type, msgId);
		return ok().put("id", id).put("replyCount", parentId == 0 && type == 4 ? 0 : count);
	}

	private static JSONObject page(StubServer s, StubServer.Req r, Predicate<JSONObject> keep) throws JSONException {
		List<JSONObject> rows = new ArrayList<>();
		List<JSONObject> words = s.all("leavewords", keep);
		words.sort((a, b) -> b.optInt("id") - a.optInt("id"));
		for (JSONObject w : words) {
			JSONObject author = s.byId("users", "uid", w.optInt("uid"));
			JSONObject o = new JSONObject().put("id", w.optInt("id")).put("author", author == null ? "" : author.optString("nick"))
					.put("content", w.optString("content")).put("createdAt", w.optString("createdAt"))
					.put("replyCount", s.all("leavewords", x -> x.optInt("parentId") == w.optInt("id")).size())
					.put("type", w.optInt("type")).put("msgId", w.optInt("msgId")).put("parentId", w.optInt("parentId"));
			rows.add(s.avatar(o, author));
		}
		return s.page(ok(), rows, r);
	}
}
