import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Notices: the notice book's three tabs (for parents: a child's notices; for managers: tab 1 the
 * notices the campus sent to parents, tabs 2 and 3 the head office's), read marks, a new notice
 * from the campus, the push service's outbox, and the notice and event boards.
 * "notice" rows: id, for (P or M), tab, campus (empty: every campus), to (child ids, empty: the
 * whole campus), date, title, contents, kind, coupon, limit, read (readers "ID/c_ID", comma-separated);
 * a seed row with repeat=N stands for N numbered notices. "board" rows: id, for, kind (notice or
 * event), campus, num, date, title, url, reply, read.
 */
class Notices {
	static void routes() {
		for (int tab = 1; tab <= 3; tab++) {
			final int t = tab;
			StandIn.route("app_noti_list" + tab + ".asp", r -> page(r, t));
			StandIn.route("Campus_noti" + tab + ".asp", r -> page(r, t));
		}
		StandIn.route("App_noti_list.asp", Notices::lists);
		StandIn.route("Campus_noti.asp", Notices::lists);
		StandIn.route("App_read_check.asp", Notices::read);
		StandIn.route("Campus_noti_reg.asp", Notices::register);
		StandIn.route("enlgoo_push.asp", Notices::push);
		for (String b : new String[] { "App_board_list_v2.asp", "App_board_list.asp", "Campus_board_list_v2.asp", "Campus_board_list.asp" })
			StandIn.route(b, Notices::board);
		List<Map<String, String>> seed = new ArrayList<>(Data.all("notice"));
		Data.all("notice").clear();
		for (Map<String, String> n : seed)
			for (int i = 1, k = Integer.parseInt(Data.f(n, "repeat", "1")); i <= k; i++) {
				Map<String, String> row = Data.add("notice");
				row.putAll(n);
				row.remove("repeat");
				row.put("id", String.valueOf(Data.all("notice").size()));
				if (k > 1)
					row.put("title", n.get("title") + " " + i);
			}
	}

	static boolean has(String list, String item) {
		return Arrays.asList(list.split(",")).contains(item);
	}

	/** Newest first: by date, then by id. */
	static List<Map<String, String>> newest(List<Map<String, String>> l) {
		l.sort((a, b) -> {
			int d = Data.f(b, "date").compareTo(Data.f(a, "date"));
			return d != 0 ? d : Integer.parseInt(b.get("id")) - Integer.parseInt(a.get("id"));
		});
		return l;
	}

	static List<Map<String, String>> forChild(String childId, int tab) {
		Map<String, String> c = Data.find("child", "id", childId);
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> n : Data.where("notice", "for", "P", "tab", String.valueOf(tab)))
			if (c != null && c.get("campus").equals(n.get("campus")) && (Data.f(n, "to").isEmpty() || has(n.get("to"), childId)))
				out.add(n);
		return newest(out);
	}

	static List<Map<String, String>> forCampus(Map<String, String> manager, int tab) {
		String campus = Data.f(manager, "campus");
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> n : Data.where("notice", "for", tab == 1 ? "P" : "M", "tab", String.valueOf(tab)))
			if (campus.equals(n.get("campus")) || Data.f(n, "campus").isEmpty())
				out.add(n);
		return newest(out);
	}

	/** Who reads: the parent or manager id and the child or campus id. */
	static String reader(StandIn.Req r) {
		return r.get("ID", "parent_id", "id") + "/" + r.get("c_ID", "child_id", "campus_ID", "campus_id");
	}

	static int unread(List<Map<String, String>> l, String reader) {
		int n = 0;
		for (Map<String, String> x : l)
			if (!has(Data.f(x, "read"), reader))
				n++;
		return n;
	}

	/** The notices of a tab for the asker, or null when the asker is unknown. */
	static List<Map<String, String>> tab(StandIn.Req r, int tab) {
		if (!r.get("child_id").isEmpty()) {
			Map<String, String> c = Data.find("child", "id", r.get("child_id"), "parent", r.get("parent_id"));
			return c == null ? null : forChild(c.get("id"), tab);
		}
		Map<String, String> m = Data.find("manager", "phone", r.get("phone"), "id", r.get("id"));
		return m == null || !m.get("campus").equals(r.get("campus_ID")) ? null : forCampus(m, tab);
	}

	/** A page of 24, as AlarmRenewalActivity reads it. */
	static Object page(StandIn.Req r, int tab) {
		List<Map<String, String>> l = tab(r, tab);
		if (l == null)
			return StandIn.X.fail(1, "사용자 정보를 찾을 수 없습니다.");
		String who = reader(r);
		int page = Math.max(1, Integer.parseInt(r.get("page").isEmpty() ? "1" : r.get("page")));
		StandIn.X x = StandIn.X.ok().open("notify" + tab + "_list", "new_cnt1", unread(tab(r, 1), who),
				"new_cnt2", unread(tab(r, 2), who), "new_cnt3", unread(tab(r, 3), who), "total_cnt", l.size());
		for (Map<String, String> n : l.subList(Math.min(l.size(), (page - 1) * 24), Math.min(l.size(), page * 24)))
			x.open("notify", "date", n.get("date")).el("list_ID", n.get("id")).el("list_title", n.get("title"))
					.el("contents", n.get("contents")).el("read_chk", has(Data.f(n, "read"), who) ? "Y" : "N")
					.el("list_kind", Data.f(n, "kind", "0")).el("couponcode", Data.f(n, "coupon"))
					.el("limit_time", Data.f(n, "limit")).close("notify");
		return x.close("notify" + tab + "_list").end();
	}

	/** All three tabs' first pages for AlarmParser (type 4): attribute 0 is the tab's unread count. */
	static Object lists(StandIn.Req r) {
		String who = reader(r);
		StandIn.X x = StandIn.X.ok();
		for (int tab = 1; tab <= 3; tab++) {
			List<Map<String, String>> l = tab(r, tab);
			if (l == null)
				return StandIn.X.fail(1, "사용자 정보를 찾을 수 없습니다.");
			x.open("notify" + tab + "_list", "new_cnt", unread(l, who), "total_cnt", l.size());
			for (Map<String, String> n : l.subList(0, Math.min(24, l.size())))
				x.open("notify", "date", n.get("date")).el("list_ID", n.get("id")).el("list_title", n.get("title"))
						.el("contents", n.get("contents")).el("read_chk", has(Data.f(n, "read"), who) ? "Y" : "N").close("notify");
			x.close("notify" + tab + "_list");
		}
		return x.end();
	}

	static Object read(StandIn.Req r) {
		Map<String, String> n = Data.find("notice", "id", r.get("idx"));
		if (n == null)
			return StandIn.X.fail(1, "알림장을 찾을 수 없습니다.");
		if (!has(Data.f(n, "read"), reader(r)))
			n.put("read", Data.f(n, "read") + (Data.f(n, "read").isEmpty() ? "" : ",") + reader(r));
		return StandIn.X.ok().end();
	}

	/** A new notice from the campus to the listed children (comma-ended lists), in their tab 1. */
	static Object register(StandIn.Req r) {
		Map<String, String> m = Data.find("manager", "phone", r.get("phone"), "campus", r.get("campus_id"));
		String to = r.get("child_ID").replaceAll(",+$", ""), text = r.get("content").trim();
		if (m == null)
			return StandIn.X.fail(1, "관리자 정보를 찾을 수 없습니다.");
		if (to.isEmpty() || text.isEmpty())
			return StandIn.X.fail(2, "받는 학생과 내용을 확인해 주세요.");
		for (String id : to.split(","))
			if (Data.find("child", "id", id, "campus", m.get("campus")) == null)
				return StandIn.X.fail(3, "학생 정보를 찾을 수 없습니다.");
		String id = Data.nextId("notice");
		Data.add("notice", "id", id, "for", "P", "tab", "1", "campus", m.get("campus"), "to", to, "date", StandIn.now("yyyy.MM.dd"),
				"title", (text.length() > 20 ? text.substring(0, 20) : text).trim(), "contents", text, "kind", "0",
				"read", m.get("id") + "/" + m.get("campus"));
		return StandIn.X.ok().el("list_ID", id).end();
	}

	static Object push(StandIn.Req r) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(r.p).entrySet())
			sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		StandIn.log("push_outbox.txt", sb.toString());
		return StandIn.X.ok().end();
	}

	static Map<String, String> newestBoard(String who, String campus) {
		List<Map<String, String>> l = boards(who, "notice", campus);
		return l.isEmpty() ? null : l.get(0);
	}

	static List<Map<String, String>> boards(String who, String kind, String campus) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> b : Data.where("board", "for", who, "kind", kind))
			if (Data.f(b, "campus").isEmpty() || Data.f(b, "campus").equals(campus))
				out.add(b);
		return newest(out);
	}

	/** The notice (type=2) or event (type=1) board, for a parent's child or a manager's campus. */
	static Object board(StandIn.Req r) {
		Map<String, String> c = Data.find("child", "id", r.get("child_id"), "parent", r.get("parent_id"));
		Map<String, String> m = Data.find("manager", "phone", r.get("phone"), "id", r.get("id"));
		if (c == null && m == null)
			return StandIn.X.fail(1, "사용자 정보를 찾을 수 없습니다.");
		StandIn.X x = StandIn.X.ok();
		for (Map<String, String> b : boards(c != null ? "P" : "M", "1".equals(r.get("type")) ? "event" : "notice",
				c != null ? c.get("campus") : m.get("campus")))
			x.open("item", "date", b.get("date")).el("kind", b.get("kind")).el("list_ID", b.get("id"))
					.el("list_num", Data.f(b, "num")).el("list_title", b.get("title")).el("url", Data.f(b, "url"))
					.el("reply_count", Data.f(b, "reply", "0")).el("read_chk", Data.f(b, "read", "N")).close("item");
		return x.end();
	}
}
