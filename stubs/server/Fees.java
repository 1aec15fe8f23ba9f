import java.util.Map;

/**
 * Fees: a child's unpaid and paid fees, a paid fee's detail, a virtual account waiting for its
 * deposit, and a campus's unpaid students. Payment itself is a billing service that is not here:
 * no fee becomes paid. "fee" rows: no, child, frdate, todate, price, paid (Y/N), pay_type, mall_id,
 * vbank_wait, p_oid, goods, notice, cur, pay, bank, v_num, v_name, v_end_date, v_end_time.
 */
class Fees {
	static void routes() {
		StandIn.route("app_pay_minap.asp", r -> list(r, "N"));
		StandIn.route("app_pay_napbu.asp", r -> list(r, "Y"));
		StandIn.route("app_pay_napbu_detail.asp", Fees::detail);
		StandIn.route("app_pay_vbank.asp", Fees::vbank);
		StandIn.route("campus_payment_minap.asp", Fees::campus);
	}

	static Map<String, String> child(StandIn.Req r) {
		return Data.find("child", "id", r.get("child_ID"), "parent", r.get("parent_ID"));
	}

	/** Type 13: the child's fees, unpaid (N) or paid (Y). */
	static Object list(StandIn.Req r, String paid) {
		if (child(r) == null)
			return StandIn.X.fail(1, "학생 정보를 찾을 수 없습니다.");
		StandIn.X x = StandIn.X.ok();
		for (Map<String, String> f : Data.where("fee", "child", r.get("child_ID"), "paid", paid))
			x.open("pay", "no", f.get("no")).el("frdate", f.get("frdate")).el("todate", f.get("todate"))
					.el("price", f.get("price")).el("pay_type", Data.f(f, "pay_type")).el("mall_id", Data.f(f, "mall_id"))
					.el("vbank_wait", Data.f(f, "vbank_wait", "N")).el("p_oid", Data.f(f, "p_oid"))
					.el("goods_nm", Data.f(f, "goods")).close("pay");
		return x.end();
	}

	static Map<String, String> fee(StandIn.Req r) {
		return child(r) == null ? null : Data.find("fee", "child", r.get("child_ID"), "no", r.get("index_no"));
	}

	/** Type 14. */
	static Object detail(StandIn.Req r) {
		Map<String, String> f = fee(r);
		if (f == null)
			return StandIn.X.fail(1, "수강료 정보를 찾을 수 없습니다.");
		return StandIn.X.ok().open("napbu_detail").el("pay_notice", Data.f(f, "notice"))
				.el("cur_cost", Data.f(f, "cur", f.get("price"))).el("pay_cost", Data.f(f, "pay", f.get("price")))
				.close("napbu_detail").end();
	}

	/** Type 15: the virtual account of a fee waiting for its deposit. */
	static Object vbank(StandIn.Req r) {
		Map<String, String> f = fee(r);
		if (f == null || !"Y".equals(Data.f(f, "vbank_wait")) || !Data.f(f, "p_oid").equals(r.get("p_oid")))
			return StandIn.X.fail(1, "가상계좌 정보를 찾을 수 없습니다.");
		return StandIn.X.ok().open("minap_vbank").el("price", f.get("price")).el("bank", Data.f(f, "bank"))
				.el("v_num", Data.f(f, "v_num")).el("v_name", Data.f(f, "v_name")).el("v_end_date", Data.f(f, "v_end_date"))
				.el("v_end_time", Data.f(f, "v_end_time")).close("minap_vbank").end();
	}

	/** Type 12: one row per unpaid fee of the campus's children. */
	static Object campus(StandIn.Req r) {
		Map<String, String> m = Data.find("manager", "phone", r.get("phone"), "id", r.get("id"), "campus", r.get("campus_id"));
		if (m == null)
			return StandIn.X.fail(1, "관리자 정보를 찾을 수 없습니다.");
		StandIn.X x = StandIn.X.ok();
		for (Map<String, String> c : Data.where("child", "campus", m.get("campus")))
			for (Map<String, String> f : Data.where("fee", "child", c.get("id"), "paid", "N")) {
				Map<String, String> p = Data.find("parent", "id", c.get("parent"));
				x.open("student").el("name", c.get("name")).el("id", c.get("id")).el("payday", f.get("frdate"))
						.el("price", f.get("price")).el("mobile_yn", Data.f(p, "app", "N")).el("mobile_no", Data.f(p, "phone"))
						.close("student");
			}
		return x.end();
	}
}
