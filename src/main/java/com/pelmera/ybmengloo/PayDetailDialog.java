/*
 * Shows the details of one unpaid fee or of one virtual-account deposit still awaited, and
 * onCreate picks the mode by whether the launching intent carries a "p_oid" extra. Each mode
 * starts one AsyncTask that posts the parent, child and index to a server page through WebUtil and
 * XmlParser. On success the task fills PayChildArray and the text views; on failure it sends
 * ALERT_FAIL through the BaseHandler so that handleMessage shows the message. The close button
 * returns result code 9999 with a "type" extra, and the pay button hands the loaded cost to
 * PayDetailActivity, so checkPay relies on getMinabDetail having filled PayChildArray first.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.NoPayChild;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 결제 안된 내역의 상세 데이터를 불러오기 위한 클래스
 * 
 */
public class PayDetailDialog extends BaseActivity implements IOnHandlerMessage,
		ErrorCode, HandlerValues,View.OnClickListener {
	/**
	 * Index of the selected item, read from the "idx" extra; it is sent as index_no in both
	 * requests and forwarded unchanged as "idx" to PayDetailActivity.
	 */
	String no = "";
	/**
	 * Read from the "mall_id" extra; checkPay treats an empty value as mobile payment not yet
	 * being available.
	 */
	String mall_id = "";
	private ArrayList<NoPayChild> PayChildArray = new ArrayList<NoPayChild>();  // 어린이 결제 내역 목록

	/**
	 * Routes messages back to this activity's handleMessage, which is how both background tasks
	 * report a failure.
	 */
	private BaseHandler handler = new BaseHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_pay_detail_new);
		Intent intent = getIntent();
		no = intent.getStringExtra("idx");
		mall_id = intent.getStringExtra("mall_id");
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		findViewById(R.id.btnX).setOnClickListener(this);
		findViewById(R.id.btnPay).setOnClickListener(this);

		InfoSingleton info = InfoSingleton.getInstance();
		// A "p_oid" extra selects the virtual-account mode, which hides the pay button and the
		// total; without it the item is a direct-account fee, and the button's state depends on
		// the "state" extra.
		if(intent.getStringExtra("p_oid") != null){ //가상계좌 입금 대기
			String oid = intent.getStringExtra("p_oid");	//가상계좌 입금대기	oid(주문번호)
			((ImageView)findViewById(R.id.imageBG)).setImageResource(R.drawable.pay_detail_bg); //버튼과 합계금액 안보이게
			findViewById(R.id.btnPay).setVisibility(View.GONE);
			findViewById(R.id.tvTotal).setVisibility(View.GONE);
			findViewById(R.id.textView7).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tv_title)).setText("가상계좌 내역");
			((TextView)findViewById(R.id.textView9)).setVisibility(View.VISIBLE);

			getVbankWaitDetail(info.parentId, info.selectedChildID, no, oid );

		}else { //미납

			getMinabDetail(info.parentId, info.selectedChildID, no);

			// "nopaid" leaves the pay button active; "paid" and "wait" both press and lock it, and
			// only "paid" also relabels it.
			if(!intent.getStringExtra("state").equals("nopaid")){

				if(intent.getStringExtra("state").equals("paid")){	//입금완료
					((Button) findViewById(R.id.btnPay)).setBackground(getResources().getDrawable(R.drawable.pay_detail_btn_bg));
					((Button) findViewById(R.id.btnPay)).setText("입금완료");
					findViewById(R.id.btnPay).setPressed(true);
					findViewById(R.id.btnPay).setClickable(false);
				}else if(intent.getStringExtra("state").equals("wait")){ //입금 대기중
					((Button) findViewById(R.id.btnPay)).setBackground(getResources().getDrawable(R.drawable.pay_detail_btn_bg));
					findViewById(R.id.btnPay).setPressed(true);
					findViewById(R.id.btnPay).setClickable(false);
				}
			}
		}
	}


	/**
	 * 가상계좌 입금대기 상세
	 * @param _parentId
	 * @param _selectedChildID
	 * @param _id 미납번호
	 * @param _p_oid 가상계좌 입금대기 oid
	 */
	private void getVbankWaitDetail(final String _parentId, final String _selectedChildID, final String _id, final String _p_oid) {

		new AsyncTask<Void, Void, Object[]>() {

			// Default reply: index 0 is the success flag, index 2 the message and index 3 the
			// parsed list. If posting throws, onPostExecute therefore sees "0" and shows the
			// message set in the catch.
			Object[] result = {
					"0",
					"0",
					"데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.",
					null
			};

			@Override
			protected void onPreExecute() {
				// The progress dialog cannot be cancelled, so the user waits for the reply;
				// onPostExecute dismisses it on both outcomes.
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}

			@Override
			protected Object[] doInBackground(Void... params) {
				try {
					WebUtil web = new WebUtil(PayDetailDialog.this);
					web.setParam("", "");
					web.setParam("parent_ID", _parentId);
					web.setParam("child_ID", _selectedChildID);
					web.setParam("index_no", _id);	//미납 idx_no
					web.setParam("p_oid", _p_oid); //oid(주문번호)
					web.setParam("encrypt", "1");
					result = XmlParser
							.post(getApplicationContext(),
									"https://www.service-host.example/mobile/engloo/app_pay_vbank.asp",
									web.getParam(),
									15);
				} catch (IOException e) {
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch (Exception e) {
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다.";
				}

				return result;
			}

			@Override
			protected void onPostExecute(Object[] result) {

				if (pDialog != null)
					pDialog.dismiss();

				// Only the exact string "1" at index 0 counts as success; anything else, including
				// the default "0", goes to the alert branch.
				if ("1".equals(result[0])) {		//네트워크 정상적으로 접속했을 경우

					if (PayChildArray != null) {  // null이 아니면 비운다
						PayChildArray.clear();
					}
					PayChildArray = (ArrayList<NoPayChild>) result[3];  //리스트를 어린이가 납부해야할 값을 넣어준다. = 값 객체 클래스

					String sb;	//가상계좌 입금 정보 뿌려주는 변수
					// Only the first entry is shown, so the reply must hold at least one. The
					// price goes through parseInt and the "#,##0" pattern, so "150000" displays as
					// "150,000", and the deadline is reparsed from yyyyMMdd into dotted form.
					sb = "입금 금액 : " + new DecimalFormat("#,##0").format(Integer.parseInt(PayChildArray.get(0).price.toString())) + "원"
							+ "\n입금 은행 : " +  PayChildArray.get(0).bank
							+ "\n입금 계좌 : " +  PayChildArray.get(0).v_num
							+ "\n예금주 명 : " +  PayChildArray.get(0).v_name
							+ "\n입금 기한 : " +  formattedDate(PayChildArray.get(0).v_end_date, "yyyyMMdd","yyyy.MM.dd") + "까지"
					;
					((TextView) findViewById(R.id.tvPriceContent)).setText(sb);

				} else {
					Message msg = new Message();
					// ALERT_FAIL is the only what value that handleMessage turns into an alert, so the two
					// must match.
					msg.what = ALERT_FAIL;
					msg.obj = result[2];
					handler.sendMessage(msg);
				}
				super.onPostExecute(result);
			}
		}.execute();

	}

	/**
	 * Re-renders a date string from pattern1 into pattern2. Input that pattern1 cannot parse
	 * yields the current date instead of an error, so a malformed deadline shows today's date.
	 */
	public static String formattedDate(String inputDate, String pattern1, String pattern2) {
		SimpleDateFormat format1 = new SimpleDateFormat(pattern1);
		SimpleDateFormat format2 = new SimpleDateFormat(pattern2);
		Date date;
		try {
			date = format1.parse(inputDate);
		} catch (ParseException e) {
			date = new Date();
		}
	return  format2.format(date);
	}

	/**
	 * 직접계좌 미납 내역 불러오기
	 * @param _parentId
	 * @param _selectedChildID
	 * @param _id
	 */
	private void getMinabDetail(final String _parentId,
			final String _selectedChildID, final String _id) {
		
		new AsyncTask<Void, Void, Object[]>() {

			Object[] result = {
					"0",
					"0",
					"데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.",
					null
			};

			@Override
			protected void onPreExecute() {
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}

			@Override
			protected Object[] doInBackground(Void... params) {
				try {
					WebUtil web = new WebUtil(PayDetailDialog.this);
					web.setParam("parent_ID", _parentId);
					web.setParam("child_ID", _selectedChildID);
					web.setParam("index_no", _id);
					web.setParam("encrypt", "1");
					result = XmlParser
							.post(getApplicationContext(),
									"https://www.service-host.example/mobile/engloo/app_pay_napbu_detail.asp",
									web.getParam(),
									14);
				} catch (IOException e) {
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				} catch (Exception e) {
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다.";
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(Object[] result) {
				if (pDialog != null)
					pDialog.dismiss();
				
				if ("1".equals(result[0])) {
					// Empties the previous list before the reference is replaced by the new
					// reply's list.
					if (PayChildArray != null) {
						PayChildArray.clear();
					}
					// checkPay later reads pay_cost from entry 0 of this list, so a successful
					// load here is what gives the pay button a price to send.
					PayChildArray = (ArrayList<NoPayChild>) result[3];
					DecimalFormat formatter = new DecimalFormat("#,##0");

					((TextView)findViewById(R.id.tvTotal)).setText(formatter.format(Integer.parseInt(PayChildArray.get(0).pay_cost)) + "원");

					// An empty pay_notice shows a fixed message asking the user to contact the
					// campus; otherwise the notice is rendered as HTML.
					if(PayChildArray.get(0).pay_notice.equals("")){
						((TextView)findViewById(R.id.tvPriceContent))
							.setText("수강료 상세 내역은\n캠퍼스에 문의하시기 바랍니다.");
					} else {
						((TextView)findViewById(R.id.tvPriceContent))
								.setText(Html.fromHtml(PayChildArray.get(0).pay_notice));
					}
				} else {
					// Nothing was loaded to pay for, so the pay button goes off as for a deposit
					// awaited.
					findViewById(R.id.btnPay).setPressed(true);
					findViewById(R.id.btnPay).setClickable(false);
					Message msg = new Message();
					msg.what = ALERT_FAIL;
					msg.obj = result[2];
					handler.sendMessage(msg);
				}
				super.onPostExecute(result);
			}
		}.execute();
		
	}

	@Override
	public void handleMessage(Message msg) {
		// Other what values are ignored. The alert cannot be cancelled by back or by an outside
		// touch, and its confirm button only dismisses it.
		if (msg.what == ALERT_FAIL) {
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
			alert_confirm.setCancelable(false);
			alert_confirm.setMessage(msg.obj.toString());
			alert_confirm.setPositiveButton("확인", null);
			alert_confirm.show();
		}
		
	}

	@Override
	public void onClick(View view) {
		// getIntent returns the same launching intent here and in the close case, so the result
		// sent back carries the original extras plus "type".
		Intent preintent = getIntent();

		switch (view.getId()) {
			case R.id.btnX:
				Intent intent = getIntent();
				// "type" is "right" only when a direct-account item was opened from the paid list;
				// virtual-account entries and unpaid entries both return "left".
				if(preintent.getStringExtra("p_oid") == null){ //앞에서 가상계좌 접속 안했을 때
					if(preintent.getStringExtra("state").equals("paid")){ //입금된내역에서 접속
						intent.putExtra("type", "right");
					} else {//미납내역에서 접속
						intent.putExtra("type", "left");
					}
				} else {//앞에서 가상계좌 접속했을 때
					intent.putExtra("type", "left");
				}

				// The caller receives 9999 as the result code and reads "type" from this intent.
				setResult(9999, intent);
				finish();
				break;
			case R.id.btnPay:
				checkPay(preintent.getStringExtra("position"));
			break;
		}

	}

	private void checkPay(String position) {
		
		// An empty mall_id stops here with a notice, and the dialog stays open.
		if (mall_id.equals("")) {
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
			alert_confirm.setPositiveButton("확인", null);
			alert_confirm.setMessage("모바일 결제 준비중입니다.");
			alert_confirm.show();
		} else {
			Intent intent = new Intent(PayDetailDialog.this,
					PayDetailActivity.class);
			// CLEAR_TOP together with SINGLE_TOP reuses an existing PayDetailActivity in the back
			// stack and removes the activities above it, rather than stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// This reads the list filled by getMinabDetail; the pay button only acts once that
			// request has succeeded.
			intent.putExtra("price", PayChildArray.get(0).pay_cost);
			intent.putExtra("idx", no);
			intent.putExtra("mall_id", mall_id);
			intent.putExtra("date", getIntent().getStringExtra("date"));
			intent.putExtra("goods_name", getIntent().getStringExtra("goods_name"));
			startActivity(intent);
			// This dialog closes after handing over, so returning from the payment screen does not
			// land on it again.
			finish();
		}
	}

}
