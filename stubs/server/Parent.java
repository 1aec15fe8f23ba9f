import java.util.HashMap;
import java.util.Map;

/**
 * The parent's side: a child's today (App_Main_v2), the child's picture (app_fileupok, served back
 * at the pic_url the answers give) and the parent's push settings (App_setting_v2).
 */
class Parent {
	/** Uploaded pictures by lower-cased path under images.example. */
	static final Map<String, byte[]> pictures = new HashMap<>();

	static void routes() {
		StandIn.route("App_Main_v2.asp", Parent::main);
		StandIn.route("app_fileupok.asp", Parent::upload);
		StandIn.route("App_setting_v2.asp", Parent::setting);
	}

	/** The 16 fields a child has in the login (type 1) and home (type 3) answers. */
	static void childFields(StandIn.X x, Map<String, String> c) {
		Map<String, String> campus = Data.find("campus", "id", c.get("campus"));
		Map<String, String> n = Notices.newestBoard("P", c.get("campus"));
		x.el("id", c.get("id")).el("name", c.get("name")).el("campus_name", Data.f(campus, "name"))
				.el("campus_id", c.get("campus")).el("term_s", Data.f(c, "term_s")).el("term_e", Data.f(c, "term_e"))
				.el("campus_in_time", Manager.time(c, "in")).el("campus_out_time", Manager.time(c, "out"))
				.el("chasi", Data.f(c, "chasi")).el("today_study", Data.f(c, "study"))
				.el("notice", Data.f(n, "title")).el("notice_ID", Data.f(n, "id")).el("notice_num", Data.f(n, "num"))
				.el("notice_url", Data.f(n, "url")).el("curriname", Data.f(c, "curriname")).el("pic_url", Data.f(c, "pic"));
	}

	static Object main(StandIn.Req r) {
		Map<String, String> c = Data.find("child", "id", r.get("child_id"), "parent", r.get("parent_id"));
		if (c == null)
			return StandIn.X.fail(1, "학생 정보를 찾을 수 없습니다.");
		StandIn.X x = StandIn.X.ok();
		childFields(x, c);
		return x.end();
	}

	/** Stores the child's picture (file part "filepath"); an empty file part deletes it. */
	static Object upload(StandIn.Req r) {
		Map<String, String> c = Data.find("child", "id", r.get("child_ID"), "parent", r.get("parent_ID"));
		if (c == null)
			return StandIn.X.fail(1, "학생 정보를 찾을 수 없습니다.");
		byte[] pic = r.files.get("filepath");
		pictures.remove(Data.f(c, "pic").replaceFirst("^https://images.example", "").toLowerCase());
		if (pic == null || pic.length == 0) {
			c.put("pic", "");
		} else {
			int n = Integer.parseInt(Data.f(c, "pics", "0")) + 1;
			c.put("pics", String.valueOf(n));
			String path = "/pic/" + c.get("id") + "_" + n + (pic[0] == (byte) 0x89 ? ".png" : ".jpg");
			pictures.put(path.toLowerCase(), pic);
			c.put("pic", "https://images.example" + path);
		}
		return StandIn.X.ok().el("pic_url", c.get("pic")).end();
	}

	/** An uploaded picture by its path, or a small plain image for any other image path. */
	static Object picture(String path) throws Exception {
		return pictures.containsKey(path) ? pictures.get(path) : path.startsWith("/pic/") ? null : StandIn.png(path);
	}

	static Object setting(StandIn.Req r) {
		Map<String, String> p = Data.find("parent", "phone", r.get("phone"), "id", r.get("parent_id"));
		if (p == null)
			return StandIn.X.fail(1, "학부모 정보를 찾을 수 없습니다.");
		for (String k : new String[] { "attend", "parent", "notice", "report" })
			if (!r.get(k).isEmpty())
				p.put(k, r.get(k));
		return StandIn.X.ok().end();
	}
}
