/*
 * PINs are kept in memory for three minutes, and each is written with the phone number to
 * sms_outbox.txt through StandIn.log. A login passes with auto=1 when device_ID equals the stored
 * device; otherwise it needs the matching unexpired PIN, which is then removed. A successful login
 * stores device, os_type and app=Y on the row. The session check then fails with code 9 once a
 * different device has logged in.
 */
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in and session: the version check, the store page, the PIN by SMS, parent and manager
 * login (PIN or auto-login from the device that logged in last) and the session check.
 */
class SignIn {
	/** Live PINs by "P:phone" or "M:phone/id": the PIN and when it expires. */
	static final Map<String, Object[]> pins = new HashMap<>();
	static final SecureRandom rnd = new SecureRandom();

	static void routes() {
		StandIn.route("/mobile/ETS_TOEIC/manager/version_check.asp", SignIn::version);
		StandIn.route("/store/apps/details", SignIn::store);
		StandIn.route("App_PIN.asp", SignIn::pin);
		StandIn.route("App_login_v2.asp", SignIn::parentLogin);
		StandIn.route("Campus_login.asp", SignIn::managerLogin);
		StandIn.route("app_login_check_v2.asp", SignIn::check);
	}

	static Object version(StandIn.Req r) {
		return StandIn.X.ok().el("version", Data.app("version")).el("msg", Data.app("msg")).end();
	}

	static Object store(StandIn.Req r) {
		return "<html><body><div itemprop=\"softwareVersion\"> " + Data.app("market") + " </div></body></html>";
	}

	static Map<String, String> manager(String phone, String id) {
		return Data.find("manager", "phone", phone, "id", id);
	}

	static Object pin(StandIn.Req r) throws Exception {
		String phone = r.get("phone");
		String key;
		if ("2".equals(r.get("type"))) {
			if (manager(phone, r.get("admin_ID")) == null)
				return StandIn.X.fail(1, "등록된 관리자 정보가 없습니다. 휴대폰 번호와 아이디를 확인해 주세요.");
			key = "M:" + phone + "/" + r.get("admin_ID");
		} else {
			if (Data.find("parent", "phone", phone) == null)
				return StandIn.X.fail(1, "등록되지 않은 휴대폰 번호입니다.");
			key = "P:" + phone;
		}
		String pin = String.format("%06d", rnd.nextInt(1000000));
		pins.put(key, new Object[] { pin, System.currentTimeMillis() + 180000 });
		StandIn.log("sms_outbox.txt", phone + "\t인증번호는 [" + pin + "] 입니다.");
		return StandIn.X.ok().end();
	}

	/** Null when the login may go on: the live PIN, or auto=1 from the device registered last. */
	static String refuse(String key, Map<String, String> row, StandIn.Req r) {
		if ("1".equals(r.get("auto")))
			return r.get("device_ID").equals(Data.f(row, "device")) ? null : "자동 로그인 정보가 없습니다. 인증번호로 로그인해 주세요.";
		Object[] p = pins.get(key);
		if (p == null)
			return "인증번호를 먼저 요청해 주세요.";
		if (System.currentTimeMillis() > (Long) p[1])
			return "인증번호 입력 시간이 지났습니다. 인증번호를 다시 요청해 주세요.";
		if (!p[0].equals(r.get("PIN")))
			return "인증번호가 일치하지 않습니다.";
		pins.remove(key);
		return null;
	}

	static void register(Map<String, String> row, StandIn.Req r) {
		row.put("device", r.get("device_ID"));
		row.put("os_type", r.get("os_type"));
		row.put("app", "Y");
	}

	static Object parentLogin(StandIn.Req r) throws Exception {
		Map<String, String> parent = Data.find("parent", "phone", r.get("phone"));
		if (parent == null)
			return StandIn.X.fail(1, "등록되지 않은 휴대폰 번호입니다.");
		String no = refuse("P:" + r.get("phone"), parent, r);
		if (no != null)
			return StandIn.X.fail(2, no);
		register(parent, r);
		StandIn.X x = StandIn.X.ok().open("children", "parentID", parent.get("id"));
		for (Map<String, String> c : Data.where("child", "parent", parent.get("id"))) {
			x.open("child");
			Parent.childFields(x, c);
			x.close("child");
		}
		x.close("children");
		banners(x, "P");
		return x.open("push").el("student_inout", Data.f(parent, "attend", "Y")).el("parent_notify", Data.f(parent, "parent", "Y"))
				.el("event", Data.f(parent, "event", "Y")).el("notice", Data.f(parent, "notice", "Y"))
				.el("report", Data.f(parent, "report", "Y")).close("push").end();
	}

	static Object managerLogin(StandIn.Req r) throws Exception {
		Map<String, String> m = manager(r.get("phone"), r.get("id"));
		if (m == null)
			return StandIn.X.fail(1, "등록된 관리자 정보가 없습니다. 휴대폰 번호와 아이디를 확인해 주세요.");
		String no = refuse("M:" + r.get("phone") + "/" + r.get("id"), m, r);
		if (no != null)
			return StandIn.X.fail(2, no);
		register(m, r);
		Map<String, String> campus = Data.find("campus", "id", m.get("campus"));
		StandIn.X x = StandIn.X.ok().el("campus_name", Data.f(campus, "name")).el("campus_id", m.get("campus"))
				.el("admin_kind", m.get("kind")).el("admin_name", m.get("name")).open("children");
		for (Map<String, String> c : Data.where("child", "campus", m.get("campus"))) {
			x.open("child").el("id", c.get("id"));
			Manager.childFields(x, c);
			x.close("child");
		}
		x.close("children");
		Manager.mainLists(x, m);
		banners(x, "M");
		return x.open("push").el("parent_notify", Data.f(m, "notify", "Y")).el("event", Data.f(m, "event", "Y"))
				.el("notice", Data.f(m, "notice", "Y")).close("push").end();
	}

	static void banners(StandIn.X x, String who) {
		for (Map<String, String> b : Data.where("banner", "for", who))
			x.open("banner").el("imageURL", b.get("img")).el("touchLink", Data.f(b, "link")).close("banner");
	}

	/** 1 with the unread counts per notice tab while device_ID is the one that logged in last; 0 otherwise. */
	static Object check(StandIn.Req r) {
		boolean parent = "1".equals(r.get("type"));
		Map<String, String> row = parent ? Data.find("parent", "phone", r.get("phone")) : manager(r.get("phone"), r.get("ID"));
		if (row == null || !r.get("device_ID").equals(Data.f(row, "device")))
			return StandIn.X.fail(9, "다른 기기에서 로그인하여 로그아웃되었습니다.");
		StandIn.X x = StandIn.X.ok();
		for (int tab = 1; tab <= 3; tab++) {
			List<Map<String, String>> l = parent ? Notices.forChild(r.get("c_ID"), tab) : Notices.forCampus(row, tab);
			x.el("new" + tab, Notices.unread(l, Notices.reader(r)));
		}
		return x.end();
	}
}
