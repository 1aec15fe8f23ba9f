import java.util.List;
import java.util.Map;

/**
 * Photo albums of a campus: the list (10 a page), adding and deleting an album, and an album's
 * posts. "album" rows: id, campus, name; "post" rows: id, album, date, reply, read (reader ids).
 * Thumbnails are served as small plain images.
 */
class Albums {
	static void routes() {
		StandIn.route("app_album_list.asp", Albums::list);
		StandIn.route("app_album_insert.asp", Albums::insert);
		StandIn.route("app_album_del.asp", Albums::delete);
		StandIn.route("app_album_photo_list.asp", Albums::posts);
	}

	/** True when id is the campus's manager or a parent with a child there. */
	static boolean member(String campus, String id) {
		if (Data.find("manager", "id", id, "campus", campus) != null)
			return true;
		return !Data.where("child", "parent", id, "campus", campus).isEmpty();
	}

	static Object list(StandIn.Req r) {
		String campus = r.get("campus_id"), id = r.get("id");
		if (!member(campus, id))
			return StandIn.X.fail(1, "사용자 정보를 찾을 수 없습니다.");
		List<Map<String, String>> l = Notices.newest(Data.where("album", "campus", campus));
		int page = r.get("page").isEmpty() ? 1 : Integer.parseInt(r.get("page"));
		StandIn.X x = StandIn.X.ok().open("album_list", "total_cnt", l.size());
		for (Map<String, String> a : l.subList(Math.min(l.size(), (page - 1) * 10), Math.min(l.size(), page * 10))) {
			List<Map<String, String>> posts = Data.where("post", "album", a.get("id"));
			x.open("album").el("album_ID", a.get("id")).el("album_name", a.get("name"))
					.el("thumbnail_path", "https://images.example/album/" + a.get("id") + ".png")
					.el("new_count", Notices.unread(posts, id)).el("post_count", posts.size()).close("album");
		}
		return x.close("album_list").end();
	}

	static Object insert(StandIn.Req r) {
		if (Data.find("manager", "id", r.get("id"), "campus", r.get("campus_id")) == null)
			return StandIn.X.fail(1, "관리자 정보를 찾을 수 없습니다.");
		if (r.get("album_name").trim().isEmpty())
			return StandIn.X.fail(2, "앨범 이름을 입력해 주세요.");
		String id = Data.nextId("album");
		Data.add("album", "id", id, "campus", r.get("campus_id"), "name", r.get("album_name").trim());
		return StandIn.X.ok().el("album_ID", id).end();
	}

	static Object delete(StandIn.Req r) {
		Map<String, String> a = Data.find("album", "id", r.get("album_ID"));
		if (a == null)
			return StandIn.X.fail(1, "앨범을 찾을 수 없습니다.");
		Data.all("album").remove(a);
		Data.all("post").removeAll(Data.where("post", "album", a.get("id")));
		return StandIn.X.ok().end();
	}

	/** Type 17: an album's posts. */
	static Object posts(StandIn.Req r) {
		Map<String, String> a = Data.find("album", "id", r.get("album_ID"));
		if (a == null || !member(a.get("campus"), r.get("id")))
			return StandIn.X.fail(1, "앨범을 찾을 수 없습니다.");
		StandIn.X x = StandIn.X.ok();
		for (Map<String, String> p : Notices.newest(Data.where("post", "album", a.get("id"))))
			x.open("post").el("post_ID", p.get("id")).el("regist_date", p.get("date"))
					.el("thumbnail_path", "https://images.example/album/" + a.get("id") + "/" + p.get("id") + ".png")
					.el("reply_count", Data.f(p, "reply", "0"))
					.el("read_chk", Notices.has(Data.f(p, "read"), r.get("id")) ? "Y" : "N").close("post");
		return x.end();
	}
}
