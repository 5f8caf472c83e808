/*
 * Stand-in for the app's back end: the seeded content lists (music, gallery and photos, murmurs,
 * schedule, videos, game songs) and the game's scores and ranks.
 */
package stubserver;

import static stubserver.StubServer.ok;
import static stubserver.StubServer.res;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Content {
	static void register(StubServer s) {
		s.routes.put("/music/mutiAlbum/list", r -> ok().put("baseUrl", s.url("")).put("resUrl", s.url(""))
				.put("album", s.arr("musicAlbums")));
		s.routes.put("/gameMusic/list", r -> {
			List<JSONObject> songs = new ArrayList<>();
			for (JSONObject g : s.all("gameMusic", g -> true)) {
				// The bundled song ("V Space") is played from the app's own resources and has no file here.
				java.nio.file.Path f = StubServer.FILES.resolve(g.optString("filePath") + g.optString("fileName"));
				songs.add(new JSONObject(g.toString()).put("size", String.valueOf(Files.isRegularFile(f) ? Files.size(f) : 0)));
			}
			return s.page(ok().put("baseUrl", s.url("")).put("resUrl", s.url("")), songs, r);
		});
		s.routes.put("/gallery/list", r -> {
			List<JSONObject> albums = new ArrayList<>();
			for (JSONObject a : s.all("albums", a -> !a.optBoolean("vip"))) {
				albums.add(new JSONObject().put("id", String.valueOf(a.optInt("id"))).put("name", a.optString("name"))
						.put("photoNum", String.valueOf(a.optJSONArray("photos").length()))
						.put("covert", a.optString("cover")).put("covert2", a.optString("cover")));
			}
			return s.page(ok().put("baseUrl", s.url("")).put("resUrl", s.url("")), albums, r);
		});
		s.routes.put("/photo/list", r -> {
			JSONObject u = s.user(r), album = s.byId("albums", "id", r.i("ablumId", -1));
			if (album == null) {
				return res("0");
			}
			JSONObject reply = ok().put("resUrl", s.url(""));
			JSONObject vip = s.byId("albums", "id", album.optInt("vipAlbum", -1));
			if (vip != null && r.i("pageNo", 1) <= 1) {
				int[] size = StubServer.pngSize(vip.optString("cover"));
				reply.put("entrancePhoto", s.url(vip.optString("cover"))).put("albumId", String.valueOf(vip.optInt("id")))
						.put("photoNum", String.valueOf(vip.optJSONArray("photos").length()))
						.put("width", String.valueOf(size[0])).put("height", String.valueOf(size[1]));
			}
			List<JSONObject> photos = new ArrayList<>();
			JSONArray a = album.optJSONArray("photos");
			for (int i = 0; i < a.length(); i++) {
				photos.add(photo(s, a.optJSONObject(i), u));
			}
			return s.page(reply, photos, r);
		});
		s.routes.put("/msg/list", r -> {
			s.user(r);
			List<JSONObject> murmurs = new ArrayList<>();
			for (JSONObject m : s.all("murmurs", m -> true)) {
				JSONObject o = new JSONObject().put("replyCount", s.replies(1, m.optInt("id")));
				for (String k : new String[] { "id", "content", "audioPath", "audioName", "audioTime", "createdTime", "isVip" }) {
					o.put(k, m.opt(k));
				}
				murmurs.add(o);
			}
			return s.page(ok().put("baseUrl", s.url("")), murmurs, r);
		});
		s.routes.put("/journey/list", r -> {
			s.user(r);
			List<JSONObject> schedules = new ArrayList<>();
			for (JSONObject j : s.all("schedules", j -> true)) {
				schedules.add(new JSONObject().put("id", j.optInt("id")).put("subject", j.optString("subject"))
						.put("startTime", j.optString("startTime")).put("address", j.optString("address"))
						.put("wantToCount", j.optJSONArray("wantTo").length()).put("shareCount", j.optInt("shareCount")));
			}
			return s.page(ok(), schedules, r);
		});
		s.routes.put("/video/list", r -> {
			JSONObject u = s.user(r);
			List<JSONObject> videos = new ArrayList<>();
			for (JSONObject v : s.all("videos", v -> v.optInt("isVip") == r.i("isVip", 0))) {
				videos.add(video(s, v, u));
			}
			videos.sort((a, b) -> b.optString("pubTime").compareTo(a.optString("pubTime")));
			return s.page(ok().put("entrancePhoto", s.url(s.seed().optString("videoEntrance"))), videos, r);
		});
		s.routes.put("/game/order/add", r -> {
			JSONObject u = s.needUser(r);
			int score = r.i("score", -1);
			if (score < 0) {
				return res("0");
			}
			JSONObject best = s.first("gameScores", g -> g.optInt("uid") == u.optInt("uid"));
			if (best == null) {
				s.arr("gameScores").put(best = new JSONObject().put("uid", u.optInt("uid")).put("score", -1));
			}
			if (score > best.optInt("score")) {
				best.put("score", score).put("createdTime", StubServer.now());
			}
			// This round's rank and the share of the other players' best scores it beats.
			List<JSONObject> others = s.all("gameScores", g -> g.optInt("uid") != u.optInt("uid"));
			int above = 0, below = 0;
			for (JSONObject g : others) {
				above += g.optInt("score") > score ? 1 : 0;
				below += g.optInt("score") < score ? 1 : 0;
			}
			return s.avatar(ok().put("rank", String.valueOf(above + 1))
					.put("percent", String.valueOf(others.isEmpty() ? 100 : below * 100 / others.size()))
					.put("score", String.valueOf(score)).put("username", u.optString("nick"))
					.put("createdTime", StubServer.now()), u);
		});
		s.routes.put("/game/order/list", r -> {
			JSONObject u = s.user(r), mine = null;
			List<JSONObject> scores = s.all("gameScores", g -> true);
			scores.sort((a, b) -> b.optInt("score") - a.optInt("score"));
			List<JSONObject> rows = new ArrayList<>();
			for (int i = 0; i < scores.size(); i++) {
				JSONObject g = scores.get(i), player = s.byId("users", "uid", g.optInt("uid"));
				int below = s.all("gameScores", x -> x.optInt("score") < g.optInt("score")).size();
				JSONObject row = s.avatar(new JSONObject().put("rank", String.valueOf(i + 1))
						.put("username", player == null ? "" : player.optString("nick"))
						.put("score", String.valueOf(g.optInt("score"))).put("createdTime", g.optString("createdTime"))
						.put("percent", String.valueOf(scores.size() == 1 ? 100 : below * 100 / (scores.size() - 1))), player);
				rows.add(row);
				mine = u != null && g.optInt("uid") == u.optInt("uid") ? row : mine;
			}
			JSONObject reply = s.page(ok(), rows, r);
			if (u != null) {
				reply.put("myscore", mine != null ? mine : s.avatar(new JSONObject().put("username", u.optString("nick"))
						.put("rank", "").put("score", "").put("percent", ""), u));
			}
			return reply;
		});
	}

	/** A photo as PhotoBean parses it, with this user's collection mark. */
	static JSONObject photo(StubServer s, JSONObject p, JSONObject u) throws JSONException, IOException {
		int id = p.optInt("id");
		int[] size = StubServer.pngSize(p.optString("path") + p.optString("name"));
		JSONObject o = new JSONObject().put("id", id).put("width", size[0]).put("height", size[1])
				.put("replyCount", s.replies(2, id)).put("commentPicPath", "/files/" + p.optString("path") + p.optString("name"))
				.put("isCollection", s.collectedBy(u, 1, id) ? "1" : "0")
				.put("collectionCount", String.valueOf(s.collected(1, id))).put("shareCount", String.valueOf(p.optInt("shareCount")));
		for (String k : new String[] { "name", "path", "bigPicName", "bigPicPath" }) {
			o.put(k, p.optString(k));
		}
		return o;
	}

	/** A video as VideoBean parses it; the trial (tgp) copy is the same file. */
	static JSONObject video(StubServer s, JSONObject v, JSONObject u) throws JSONException, IOException {
		int id = v.optInt("id");
		java.nio.file.Path file = StubServer.FILES.resolve(v.optString("file"));
		String mb = String.format(Locale.ROOT, "%.3f", Files.isRegularFile(file) ? Files.size(file) / 1048576.0 : 0);
		return new JSONObject().put("id", id).put("isVip", v.optInt("isVip")).put("videoCovert", s.url(v.optString("cover")))
				.put("bigVideoCovert", s.url(v.optString("bigCover"))).put("subject", v.optString("subject"))
				.put("pubTime", v.optString("pubTime")).put("videoPath", s.url(v.optString("file")))
				.put("replyCount", s.replies(5, id)).put("collectionCount", s.collected(2, id))
				.put("shareCount", v.optInt("shareCount")).put("videoSize", mb).put("playTime", v.optString("playTime"))
				.put("width", v.optInt("width")).put("height", v.optInt("height"))
				.put("isCollection", s.collectedBy(u, 2, id) ? "1" : "0").put("tgpVideoPath", s.url(v.optString("file")))
				.put("tgpVideoSize", mb).put("tgpWidth", v.optInt("width")).put("tgpHeight", v.optInt("height"));
	}
}
