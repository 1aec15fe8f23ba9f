package com.pelmera.ybmengloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.WebUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** Jobs 19 and 20: a parent's fees, detail, virtual account and payment page; a manager's unpaid list and reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class FeeTest extends Harness {
	static final String PARENT = "01012345678";
	/** The link the billing stand-in's page leads to when a payment ends unpaid, as PayProcessActivity reads it. */
	static final String UNPAID_RETURN = "engloopay://result?isok=0&index_no=1";

	static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
		T a = Harness.next(from, type);
		settle();
		return a;
	}

	static View row(Activity a, int list, int i) {
		ListView lv = a.findViewById(list);
		return lv.getAdapter().getView(i, null, lv);
	}

	/** The parent's fee screen from home's menu 4, with the child whose page is shown. */
	static PayActivity payScreen(int childPage) throws Exception {
		MainActivity home = Harness.loginParent(PARENT);
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(childPage);
		home.findViewById(R.id.menu4_button).performClick();
		return open(home, PayActivity.class);
	}

	static NoPayListActivity unpaidStudents() throws Exception {
		MainActivity home = Harness.loginManager("01055550001", "admin01");
		home.findViewById(R.id.menu4_button).performClick();
		return open(home, NoPayListActivity.class);
	}

	static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 400, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	/** A finger's tap on the view (unlike performClick, it goes by the view's own touch handling). */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void parentSeesUnpaidAndPaidFeesByTabsAndSwipe() throws Exception {
		PayActivity pay = payScreen(0);
		assertEquals("김하늘", text(pay.getWindow().getDecorView(), R.id.tvName));
		assertEquals("수강료 미납 건 수 : 3", text(pay.getWindow().getDecorView(), R.id.tvTotal));
		View first = row(pay, R.id.lvPayList, 0);
		assertEquals("2025.03.01~2025.03.31", text(first, R.id.tvDate));
		assertEquals("150,000", text(first, R.id.tvWon));
		assertEquals("결제하기", text(first, R.id.btnPay));
		assertEquals("입금대기", text(row(pay, R.id.lvPayList, 1), R.id.btnPay));
		View notReady = row(pay, R.id.lvPayList, 2);
		assertEquals(View.VISIBLE, notReady.findViewById(R.id.ivIng).getVisibility());
		assertEquals(View.INVISIBLE, notReady.findViewById(R.id.tvWon).getVisibility());
		notReady.findViewById(R.id.ivIng).performClick();
		assertEquals("캠퍼스에서 결제내역 생성 준비중입니다.", dialogText());

		swipeLeft(pay.findViewById(R.id.lvPayList));
		settle();
		assertEquals("수강료 납부 건 수 : 1", text(pay.getWindow().getDecorView(), R.id.tvTotal));
		View paid = row(pay, R.id.lvPayList, 0);
		assertEquals("2025.02.01~2025.02.28", text(paid, R.id.tvDate));
		assertEquals("150,000", text(paid, R.id.tvWon));
		assertEquals("모바일\n신용카드", text(paid, R.id.tvWait));
		// the swiped-to paid row opens its detail as paid
		paid.findViewById(R.id.tvWon).performClick();
		assertEquals("paid", shadowOf(pay).getNextStartedActivity().getStringExtra("state"));

		pay.findViewById(R.id.btnMinab).performClick();
		settle();
		assertEquals("수강료 미납 건 수 : 3", text(pay.getWindow().getDecorView(), R.id.tvTotal));
	}

	@Test
	public void feeDetailAndVirtualAccountShowTheStandInsAnswers() throws Exception {
		PayActivity pay = payScreen(0);
		row(pay, R.id.lvPayList, 1).findViewById(R.id.btnPay).performClick();
		PayDetailDialog vbank = open(pay, PayDetailDialog.class);
		assertEquals("가상계좌 내역", text(vbank.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("입금 금액 : 150,000원\n입금 은행 : 국민은행\n입금 계좌 : 123-456-789012\n예금주 명 : 서초캠퍼스\n입금 기한 : 2025.04.10까지",
				text(vbank.getWindow().getDecorView(), R.id.tvPriceContent));
		// a fee that waits for no deposit has no virtual account: the stand-in's error comes back as one
		WebUtil web = new WebUtil(pay);
		web.setParam("parent_ID", "P1001");
		web.setParam("child_ID", "S2001");
		web.setParam("index_no", "1");
		web.setParam("p_oid", "");
		web.setParam("encrypt", "1");
		Object[] none = XmlParser.post(pay, "https://www.service-host.example/mobile/engloo/app_pay_vbank.asp", web.getParam(),
				XmlParser.PARENT_PAY_VBANK_DETAIL_PARSER);
		assertEquals("0", none[0]);
		assertEquals("가상계좌 정보를 찾을 수 없습니다.", none[2]);

		// a tap on the focusable tab gives it focus, which loads the paid list
		pay.findViewById(R.id.btnNabbu).requestFocus();
		settle();
		row(pay, R.id.lvPayList, 0).findViewById(R.id.tvWon).performClick();
		PayDetailDialog detail = open(pay, PayDetailDialog.class);
		assertTrue(last(Harness.requests("app_pay_napbu_detail.asp")).contains("index_no=4"));
		assertEquals("150,000원", text(detail.getWindow().getDecorView(), R.id.tvTotal));
		assertEquals("2월 수강료 120,000원, 교재비 30,000원", text(detail.getWindow().getDecorView(), R.id.tvPriceContent));
		assertEquals("입금완료", text(detail.getWindow().getDecorView(), R.id.btnPay));
		detail.findViewById(R.id.btnX).performClick();
		assertEquals(9999, shadowOf(detail).getResultCode());
		assertEquals("right", shadowOf(detail).getResultIntent().getStringExtra("type"));

		// an unpaid fee whose detail the server no longer has: after the alert, the pay button does nothing
		Intent gone = new Intent(pay, PayDetailDialog.class).putExtra("idx", "99").putExtra("position", "0")
				.putExtra("mall_id", "mall01").putExtra("state", "nopaid");
		PayDetailDialog failed = Robolectric.buildActivity(PayDetailDialog.class, gone).setup().get();
		settle();
		assertEquals("수강료 정보를 찾을 수 없습니다.", dialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(failed.findViewById(R.id.btnPay));
		assertNull(shadowOf(failed).getNextStartedActivity());
	}

	@Test
	public void paymentMethodPostsThePaymentPageAndUnpaidAnswerReturnsToUnpaidTab() throws Exception {
		PayActivity pay = payScreen(0);
		row(pay, R.id.lvPayList, 0).findViewById(R.id.btnPay).performClick();
		Intent methods = Harness.nextIntent(pay);
		assertEquals(PayDetailActivity.class.getName(), methods.getComponent().getClassName());
		int[] buttons = { R.id.pay_card_button, R.id.pay_realtime_bank_button, R.id.pay_bank_button };
		String[] types = { "wcard", "bank", "vbank" };
		String[] titles = { "수강료 결제 (신용카드)", "수강료 결제 (계좌이체)", "수강료 결제 (가상계좌)" };
		PayProcessActivity process = null;
		for (int i = 0; i < 3; i++) {
			PayDetailActivity detail = Robolectric.buildActivity(PayDetailActivity.class, methods).setup().get();
			assertEquals("150,000원", text(detail.getWindow().getDecorView(), R.id.tvPrice));
			assertEquals("3월 수강료", text(detail.getWindow().getDecorView(), R.id.tvCurri));
			detail.findViewById(buttons[i]).performClick();
			process = open(detail, PayProcessActivity.class);
			assertEquals(titles[i], text(process.getWindow().getDecorView(), R.id.title_textview));
			assertEquals("150000", process.getIntent().getStringExtra("price"));
			PostingWebView web = Shadow.extract(process.findViewById(R.id.web));
			assertEquals("http://www.academy.example/mobile/engloo/app_payment.asp?paymethod=" + types[i]
					+ "&mall_id=mall01&parent_id=P1001&child_id=S2001&index_no=1", web.postedUrl);
			assertEquals("", web.postedBody);
		}

		WebView web = process.findViewById(R.id.web);
		// the card page calls the ISP app on a phone without it: the alert about installing it
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ispmobile://TID=T0001"));
		assertTrue(dialogText(), dialogText().startsWith("모바일 ISP 어플리케이션이 설치되어 있지 않습니다."));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, UNPAID_RETURN));
		Intent back = Harness.nextIntent(process);
		assertEquals("left", back.getStringExtra("type"));
		PayActivity again = Robolectric.buildActivity(PayActivity.class, back).setup().get();
		settle();
		assertEquals("수강료 미납 건 수 : 3", text(again.getWindow().getDecorView(), R.id.tvTotal));
		assertEquals("결제하기", text(row(again, R.id.lvPayList, 0), R.id.btnPay));
	}

	@Test
	public void feeWithoutMallIdShowsMobilePaymentNotReady() throws Exception {
		PayActivity pay = payScreen(1);
		assertEquals("김바다", text(pay.getWindow().getDecorView(), R.id.tvName));
		assertEquals("130,000", text(row(pay, R.id.lvPayList, 0), R.id.tvWon));
		row(pay, R.id.lvPayList, 0).findViewById(R.id.btnPay).performClick();
		assertEquals("모바일 결제 준비중입니다.", dialogText());
		assertNull(shadowOf(pay).getNextStartedActivity());
	}

	static String last(List<String> l) {
		return l.get(l.size() - 1);
	}

	static View studentRow(NoPayListActivity a, String id) {
		ListView lv = a.findViewById(R.id.lvNoPayList);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = row(a, R.id.lvNoPayList, i);
			if (text(r, R.id.tvName).endsWith("(" + id + ")"))
				return r;
		}
		throw new AssertionError(id + " not listed");
	}

	static void select(Spinner s, int pos) throws Exception {
		s.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void managerRemindsTwoStudentsByPushAndSms() throws Exception {
		NoPayListActivity list = unpaidStudents();
		assertEquals("총 6건", text(list.getWindow().getDecorView(), R.id.tvTotal));
		select(list.findViewById(R.id.spinner1), 1);
		assertEquals(6, ((ListView) list.findViewById(R.id.lvNoPayList)).getAdapter().getCount());
		View push = studentRow(list, "S2002"), sms = studentRow(list, "S2003");
		assertEquals("김*다\n(S2002)", text(push, R.id.tvName));
		assertEquals("2025.03.01", text(push, R.id.tvPayday));
		assertEquals("130,000", text(push, R.id.tvPrice));
		assertEquals("Push", text(push, R.id.ivMobile));
		assertEquals("SMS", text(sms, R.id.ivMobile));
		push.findViewById(R.id.checkChild).performClick();
		sms.findViewById(R.id.checkChild).performClick();

		int notices = Harness.requests("Campus_noti_reg.asp").size();
		// the back key closes the first confirmation: nothing is sent, and nothing stays queued
		list.findViewById(R.id.push_button).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		list.findViewById(R.id.push_button).performClick();
		assertEquals("학부모님께 수강료 미납안내 메시지를 발송하시겠습니까?", dialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent smsApp = Harness.nextIntent(list);
		settle();

		List<String> reg = Harness.requests("Campus_noti_reg.asp");
		assertEquals(notices + 2, reg.size());
		String regs = reg.get(reg.size() - 2) + reg.get(reg.size() - 1);
		assertTrue(regs, regs.contains("child_ID=S2002,") && regs.contains("parent_ID=P1001,"));
		assertTrue(regs, regs.contains("child_ID=S2003,") && regs.contains("parent_ID=P1002,"));
		assertTrue(regs, regs.contains("content=김바다 학부모님, 03월 수강료 결제 확인 부탁드립니다.-YBM잉글루-"));
		String pushed = last(Harness.pushOutbox());
		assertTrue(pushed, pushed.contains("stu_ID=S2002") && pushed.contains("par_ID=P1001") && pushed.contains("type=106_")
				&& pushed.contains("message=김바다 학부모님, 03월 수강료 결제 확인 부탁드립니다.-YBM잉글루-"));
		assertEquals(Intent.ACTION_SENDTO, smsApp.getAction());
		assertEquals("sms:01087654321", smsApp.getDataString());
		assertEquals("이솔 학부모님, 03월 수강료 결제 확인 부탁드립니다.-YBM잉글루-", smsApp.getStringExtra("sms_body"));
	}

	@Test
	public void searchAndCheckAllWithTwoSmsRecipientsShowsTheOneSmsRule() throws Exception {
		NoPayListActivity list = unpaidStudents();
		((TextView) list.findViewById(R.id.searchtxt)).setText("김");
		list.findViewById(R.id.search_button).performClick();
		assertEquals(4, ((ListView) list.findViewById(R.id.lvNoPayList)).getAdapter().getCount());
		select(list.findViewById(R.id.spinner2), 1);
		((TextView) list.findViewById(R.id.searchtxt)).setText("S2003");
		list.findViewById(R.id.search_button).performClick();
		assertEquals(2, ((ListView) list.findViewById(R.id.lvNoPayList)).getAdapter().getCount());
		list.findViewById(R.id.allCheck).performClick();
		list.findViewById(R.id.push_button).performClick();
		assertEquals("SMS는 1건만 발송할 수 있습니다.", dialogText());
		assertNull(shadowOf(list).getNextStartedActivity());

		// the list opened again with the phone offline says so
		ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		Robolectric.buildActivity(NoPayListActivity.class, list.getIntent()).setup();
		settle();
		assertEquals("네트워크에 연결 할 수 없습니다.", dialogText());
	}
}
