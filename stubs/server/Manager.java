/*
 * Serves the manager routes and the eSLS socket from the in-memory rows. Check-in and check-out
 * change today's "attend" row for each child whose finger value is listed. A parent's attendance
 * push is only appended as a line to push_outbox.txt through StandIn.log. The socket acts only on
 * command 4701; any other command gets isok='0'.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The manager's side: the home (Campus_Main), the campus's children with today's attendance
 * (Campus_attend), check-in and check-out through the eSLS command server, the push settings
 * (Campus_setting) and the lesson set (Campus_attend_curri_reg). Attendance rows ("attend": child,
 * day, in, out, inMs) hold today's times.
 */
class Manager {
	static void routes() throws Exception {
		StandIn.route("Campus_Main.asp", Manager::main);
		StandIn.route("Campus_attend.asp", Manager::attend);
		StandIn.route("Campus_setting.asp", Manager::setting);
		StandIn.route("Campus_attend_curri_reg.asp", Manager::lesson);
		for (Map<String, String> a : Data.all("attend"))
			if (!a.containsKey("day")) {
				a.put("day", StandIn.now("yyyyMMdd"));
				a.put("inMs", String.valueOf(new SimpleDateFormat("yyyyMMddHH:mm").parse(a.get("day") + a.get("in")).getTime()));
			}
	}

	static Map<String, String> today(Map<String, String> child) {
		return Data.find("attend", "child", child.get("id"), "day", StandIn.now("yyyyMMdd"));
	}

	/** Today's check-in ("in") or check-out ("out") time of a child, HH:mm, or "". */
	static String time(Map<String, String> child, String which) {
		return Data.f(today(child), which);
	}

	/** What a child's parent lets the campus reach: the fields of the manager's child lists. */
	static void childFields(StandIn.X x, Map<String, String> c) {
		Map<String, String> p = Data.find("parent", "id", c.get("parent"));
		x.el("name", c.get("name")).el("child_state", Data.f(c, "state", "0")).el("parent_id", c.get("parent"))
				.el("phone", Data.f(p, "phone")).el("IsUseApp", Data.f(p, "app", "N")).el("os_type", Data.f(p, "os_type", "2"))
				.el("push_token", Data.f(p, "device")).el("option_allim", Data.f(p, "parent", "Y"));
	}

	/** The manager home's lists: newest parent notices, head-office notices and the board's notice line. */
	static void mainLists(StandIn.X x, Map<String, String> m) {
		for (int tab = 1; tab <= 2; tab++) {
			x.open("notify" + tab + "_list");
			List<Map<String, String>> l = Notices.forCampus(m, tab);
			for (Map<String, String> n : l.subList(0, Math.min(3, l.size())))
				x.open("notify", "date", n.get("date")).el("list_title", n.get("title")).el("contents", n.get("contents")).close("notify");
			x.close("notify" + tab + "_list");
		}
		Map<String, String> b = Notices.newestBoard("M", m.get("campus"));
		x.el("notice_idx", Data.f(b, "id")).el("notice_title", Data.f(b, "title")).el("notice_num", Data.f(b, "num"))
				.el("notice_url", Data.f(b, "url"));
	}

	static Map<String, String> manager(StandIn.Req r) {
		return Data.find("manager", "phone", r.get("Phone", "phone"), "id", r.get("ID", "id", "admin_ID"));
	}

	static Object main(StandIn.Req r) {
		Map<String, String> m = manager(r);
		if (m == null)
			return StandIn.X.fail(1, "관리자 정보를 찾을 수 없습니다.");
		StandIn.X x = StandIn.X.ok();
		mainLists(x, m);
		return x.end();
	}

	/** The campus's children for parsers 6 and 8. */
	static Object attend(StandIn.Req r) {
		Map<String, String> m = manager(r);
		if (m == null || !m.get("campus").equals(r.get("campus_ID")))
			return StandIn.X.fail(1, "관리자 정보를 찾을 수 없습니다.");
		StandIn.X x = StandIn.X.ok();
		for (Map<String, String> c : Data.where("child", "campus", m.get("campus"))) {
			x.open("child").el("ID", c.get("id")).el("finger_ID", c.get("finger"))
					.el("campus_in_time", time(c, "in")).el("campus_out_time", time(c, "out"));
			childFields(x, c);
			x.close("child");
		}
		return x.end();
	}

	static Object setting(StandIn.Req r) {
		Map<String, String> m = manager(r);
		if (m == null)
			return StandIn.X.fail(1, "관리자 정보를 찾을 수 없습니다.");
		for (String k : new String[] { "notify", "event", "notice" })
			if (!r.get(k).isEmpty())
				m.put(k, r.get(k));
		return StandIn.X.ok().end();
	}

	/** Stores the lesson set for a student; set for today, it becomes the child's today's lesson. */
	static Object lesson(StandIn.Req r) {
		Map<String, String> c = Data.find("child", "id", r.get("student_ID"), "campus", r.get("campus_ID"));
		Map<String, String> k = Data.find("contents", "code", r.get("curriculum_code"), "stepcode", r.get("step_code"));
		if (c == null || Data.find("manager", "id", r.get("admin_ID"), "campus", r.get("campus_ID")) == null)
			return StandIn.X.fail(1, "학생 정보를 찾을 수 없습니다.");
		if (k == null)
			return StandIn.X.fail(2, "차시 정보를 찾을 수 없습니다.");
		Data.add("lesson", "student", c.get("id"), "admin", r.get("admin_ID"), "date", r.get("set_date"),
				"step_code", r.get("step_code"), "step", r.get("step"), "code", r.get("curriculum_code"));
		if (r.get("set_date").replaceAll("\\D", "").equals(StandIn.now("yyyyMMdd"))) {
			Map<String, String> s = Data.find("step", "index", k.get("step"));
			c.put("chasi", k.get("chasi"));
			c.put("study", k.get("info"));
			c.put("curriname", Data.f(Data.find("curri", "index", Data.f(s, "curri")), "name"));
		}
		return StandIn.X.ok().end();
	}

	// ---- eSLS (eSLSUtil's header protocol): greet idle, read a command and its argument, answer.

	static void startEsls(int port) throws Exception {
		ServerSocket ss = new ServerSocket(port);
		new Thread(() -> {
			while (true)
				try {
					Socket s = ss.accept();
					new Thread(() -> esls(s)).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}).start();
	}

	/** A 432-byte TransHeader: status at 6, data count at 40, the first data size at 48. */
	static byte[] header(int status, int size) {
		ByteBuffer b = ByteBuffer.allocate(432).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(0, (short) 7409).putShort(6, (short) status).putShort(40, (short) 1).putShort(44, (short) 1).putInt(48, size);
		return b.array();
	}

	static void esls(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			out.write(header(2001, 0));
			out.flush();
			byte[] h = new byte[432];
			in.readFully(h);
			ByteBuffer hb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
			byte[] arg = new byte[hb.getInt(48)];
			in.readFully(arg);
			String reply;
			synchronized (Data.class) {
				String xml = new String(arg, StandardCharsets.ISO_8859_1);
				StandIn.log("requests.log", "eSLS " + hb.getShort(4) + "\t" + xml);
				reply = hb.getShort(4) == 4701 ? inout(xml) : "<server isok='0'></server>";
			}
			byte[] b = reply.getBytes(StandardCharsets.US_ASCII);
			ByteBuffer all = ByteBuffer.allocate(432 + b.length).put(header(2011, b.length)).put(b);
			out.write(all.array());
			out.flush();
			in.readFully(new byte[432]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Command 4701: check-in or check-out now; a check-out within 3 minutes of the check-in answers code 15. */
	static String inout(String xml) throws Exception {
		Matcher io = Pattern.compile("inout='(\\w*)'").matcher(xml), send = Pattern.compile("send='(\\w*)'").matcher(xml);
		Matcher item = Pattern.compile("<item>([^<]*)</item>").matcher(xml);
		List<Map<String, String>> kids = new ArrayList<>();
		while (item.find())
			if (Data.find("child", "finger", item.group(1).trim()) != null)
				kids.add(Data.find("child", "finger", item.group(1).trim()));
		if (kids.isEmpty() || !io.find())
			return "<server isok='0'><errorcode>1</errorcode></server>";
		boolean checkIn = "in".equals(io.group(1));
		long now = System.currentTimeMillis();
		for (Map<String, String> c : kids)
			if (!checkIn && today(c) != null && now - Long.parseLong(Data.f(today(c), "inMs", "0")) < 180000)
				return "<server isok='1'><errorcode>15</errorcode></server>";
		for (Map<String, String> c : kids) {
			Map<String, String> a = today(c);
			if (a == null)
				a = Data.add("attend", "child", c.get("id"), "day", StandIn.now("yyyyMMdd"));
			if (checkIn) {
				a.put("in", StandIn.now("HH:mm"));
				a.put("inMs", String.valueOf(now));
				a.remove("out");
			} else {
				a.put("out", StandIn.now("HH:mm"));
			}
			Map<String, String> p = Data.find("parent", "id", c.get("parent"));
			if (send.find(0) && "1".equals(send.group(1)) && "Y".equals(Data.f(p, "app")) && "Y".equals(Data.f(p, "attend", "Y")))
				StandIn.log("push_outbox.txt", "devicetype=" + Data.f(p, "os_type", "2") + "&deviceToken=" + Data.f(p, "device")
						+ "&message=" + c.get("name") + (checkIn ? " 입실 " : " 퇴실 ") + StandIn.now("HH:mm")
						+ "&type=" + (checkIn ? "in" : "out") + "&par_ID=" + c.get("parent") + "&stu_ID=" + c.get("id")
						+ "&cam_ID=" + c.get("campus"));
		}
		return "<server isok='1'></server>";
	}
}
