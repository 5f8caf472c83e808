/*
 * Stand-in for the app's back end: accounts (passport host), feedback, points and fan ranks, the
 * version check, push messages, and the pay host's billing paths. Billing answers unpaid: a balance
 * is non-zero only after StubServer.setBalance, and an Alipay payment is never confirmed.
 */
package stubserver;

import static stubserver.StubServer.ok;
import static stubserver.StubServer.res;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class Accounts {
	private static final long DAY = 24 * 3600 * 1000L;

	static void register(StubServer s) {
		s.routes.put("/auth/register", r -> {
			String name = r.s("username"), nick = r.s("nick");
			if (name.isEmpty() || r.s("password").isEmpty()) {
				return res("2");
			}
			if (s.first("users", u -> name.equals(u.optString("username"))) != null) {
				return res("3");
			}
			if (nick.isEmpty() || s.first("users", u -> nick.equals(u.optString("nick"))) != null) {
				return res("6");
			}
			s.arr("users").put(new JSONObject().put("uid", s.nextId("users", "uid")).put("username", name)
					.put("password", r.s("password")).put("nick", nick).put("sex", "").put("cellphone", "")
					.put("email", name.contains("@") ? name : "").put("birthday", "").put("signature", "")
					.put("avatar", "").put("points", 0).put("balance", 0).put("expire", ""));
			return ok();
		});
		s.routes.put("/auth/login", r -> {
			JSONObject u = s.first("users", x -> r.s("username").equals(x.optString("username")));
			if (u == null) {
				return res("2");
			}
			if (u.optBoolean("frozen")) {
				return res("3");
			}
			if (!r.s("password").equals(u.optString("password"))) {
				return res("4");
			}
			u.put("token", UUID.randomUUID().toString().replace("-", ""));
			return userBean(s, u);
		});
		s.routes.put("/auth/getUserDetails", r -> userBean(s, s.needUser(r)));
		s.routes.put("/auth/fullFillInfo", r -> {
			JSONObject u = s.needUser(r);
			if (!r.s("nick").isEmpty()) {
				u.put("nick", r.s("nick"));
			}
			for (String k : new String[] { "cellphone", "email", "sex", "signature" }) {
				u.put(k, r.s(k));
			}
			String birthday = r.s("birthday").split(" ")[0];
			u.put("birthday", birthday.matches("\\d{4}-\\d{2}-\\d{2}") ? birthday : "");
			if (r.file != null && r.file.length > 0) {
				String name = r.fileName == null ? "" : r.fileName;
				String path = "avatar/" + u.optInt("uid") + "_" + (s.uploads.size() + 1)
						+ (name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".png");
				s.uploads.put(path, r.file);
				u.put("avatar", path);
			}
			return userBean(s, u);
		});
		s.routes.put("/auth/changePwd", r -> {
			JSONObject u = s.needUser(r);
			if (!r.s("oldPwd").equals(u.optString("password"))) {
				return res("3");
			}
			if (r.s("newPwd").isEmpty() || !r.s("newPwd").equals(r.s("confirmPwd"))) {
				return res("0");
			}
			u.put("password", r.s("newPwd"));
			u.remove("token");
			return ok();
		});
		s.routes.put("/opinion/addOpinion", r -> {
			if (r.s("comment").isEmpty() && r.s("contract").isEmpty()) {
				return res("0");
			}
			s.arr("opinions").put(new JSONObject().put("comment", r.s("comment")).put("contract", r.s("contract"))
					.put("createdAt", StubServer.now()));
			return ok();
		});
		s.routes.put("/score/jump", r -> {
			JSONObject u = s.needUser(r), rule = s.seed().optJSONObject("pointRules").optJSONObject(r.s("type"));
			if (rule == null) {
				return res("0");
			}
			long today = System.currentTimeMillis() / DAY * DAY;
			int got = 0;
			for (JSONObject e : s.all("pointLog", e -> e.optInt("uid") == u.optInt("uid")
					&& e.optString("type").equals(r.s("type")) && e.optLong("time") >= today)) {
				got += e.optInt("base");
			}
			int base = Math.max(0, Math.min(rule.optInt("points"), rule.optInt("dailyCap") - got));
			int add = s.isVip(u) ? 2 * base : base;
			if (base > 0) {
				s.arr("pointLog").put(new JSONObject().put("uid", u.optInt("uid")).put("type", r.s("type"))
						.put("resId", r.i("resId", 0)).put("base", base).put("points", add)
						.put("time", System.currentTimeMillis()));
				u.put("points", u.optInt("points") + add);
			}
			return ok().put("points", add).put("appSorce", String.valueOf(u.optInt("points")));
		});
		s.routes.put("/scoreRanking/listScoreRanking", r -> {
			long now = System.currentTimeMillis(), week = 7 * DAY;
			int type = r.i("type", 0);
			if (type < 1 || type > 3) {
				return res("0");
			}
			// 1 total points, 2 points gained in the last 7 days, 3 that gain minus the 7 days before.
			ToIntFunction<JSONObject> score = type == 1 ? u -> u.optInt("points")
					: u -> gained(s, u, now - week, now) - (type == 3 ? gained(s, u, now - 2 * week, now - week) : 0);
			List<JSONObject> users = s.all("users", u -> true);
			users.sort(Comparator.comparingInt(score).reversed());
			for (int i = 0; i < users.size(); i++) {
				JSONObject u = users.get(i);
				users.set(i, s.avatar(new JSONObject().put("rank", i + 1).put("nick", u.optString("nick"))
						.put("score", String.valueOf(score.applyAsInt(u))), u));
			}
			return s.page(ok(), users, r);
		});
		s.routes.put("/version/check", r -> {
			JSONObject v = s.seed().optJSONObject("version");
			JSONObject o = new JSONObject().put("version", String.valueOf(v.optInt("code")));
			return v.optInt("code") > r.i("version", Integer.MAX_VALUE)
					? o.put("status", "1").put("verText", v.optString("text")).put("verAddress", v.optString("address"))
					: o.put("status", "0");
		});
		s.routes.put("/push/get", r -> s.page(ok(), s.all("push", p -> true), r));

		// The pay host knows the player by the "uid" header; its result codes are numbers.
		s.routes.put("/account/balance", r -> {
			JSONObject u = payer(s, r);
			return u == null ? num(2) : num(1).put("total_balance", u.optInt("balance"));
		});
		s.routes.put("/alipay/deposit", r -> {
			JSONObject u = payer(s, r);
			int fee = r.i("total_fee", 0);
			if (u == null || fee <= 0) {
				return num(u == null ? 2 : 0);
			}
			int no = s.nextId("orders", "no");
			s.arr("orders").put(new JSONObject().put("no", no).put("uid", u.optInt("uid")).put("fee", fee)
					.put("subject", r.s("subject")).put("paid", false));
			return num(1).put("order", "out_trade_no=\"" + no + "\"&subject=\"" + r.s("subject") + "\"&body=\""
					+ r.s("body") + "\"&total_fee=\"" + fee + "\"");
		});
		s.routes.put("/alipay/verify", r -> {
			JSONObject u = payer(s, r);
			Matcher m = Pattern.compile("out_trade_no=\"?(\\d+)").matcher(r.s("content"));
			JSONObject order = u == null || !m.find() ? null : s.byId("orders", "no", Integer.parseInt(m.group(1)));
			if (order == null || order.optInt("uid") != u.optInt("uid")) {
				return num(2);
			}
			// No payment ever reaches this stand-in, so the order stays unpaid.
			return num(order.optBoolean("paid") ? 1 : 0);
		});
		s.routes.put("/consume/vip", r -> {
			JSONObject u = payer(s, r);
			int amount = r.i("amount", 0), months = s.seed().optJSONObject("vipPrices").optInt(String.valueOf(amount));
			if (u == null || months <= 0) {
				return num(u == null ? 2 : 0);
			}
			if (u.optInt("balance") < amount) {
				return num(8);
			}
			Calendar c = Calendar.getInstance();
			if (s.isVip(u)) {
				c.setTime(StubServer.date(u.optString("expire")));
			}
			c.add(Calendar.MONTH, months);
			u.put("balance", u.optInt("balance") - amount);
			u.put("expire", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()));
			return num(1);
		});
	}

	/** The login and getUserDetails reply: result plus the UserBean keys. */
	private static JSONObject userBean(StubServer s, JSONObject u) throws JSONException {
		int above = s.all("users", x -> x.optInt("points") > u.optInt("points")).size();
		JSONObject o = ok().put("uid", u.optString("uid")).put("token", u.optString("token"))
				.put("appSorce", String.valueOf(u.optInt("points"))).put("ranking", String.valueOf(above + 1))
				.put("isVip", s.isVip(u) ? 1 : 0).put("balance", String.valueOf(u.optInt("balance")));
		for (String k : new String[] { "username", "nick", "sex", "cellphone", "email", "birthday", "signature", "expire" }) {
			o.put(k, u.optString(k));
		}
		return s.avatar(o, u);
	}

	private static int gained(StubServer s, JSONObject u, long from, long to) {
		int sum = 0;
		for (JSONObject e : s.all("pointLog", e -> e.optInt("uid") == u.optInt("uid") && e.optLong("time") >= from
				&& e.optLong("time") < to)) {
			sum += e.optInt("points");
		}
		return sum;
	}

	private static JSONObject payer(StubServer s, StubServer.Req r) {
		String uid = String.valueOf(r.h.getFirst("uid"));
		return s.first("users", u -> uid.equals(u.optString("uid")));
	}

	private static JSONObject num(int result) throws JSONException {
		return new JSONObject().put("result", result);
	}
}
