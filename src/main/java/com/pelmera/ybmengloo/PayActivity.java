/*
 * Shows a student's tuition charges in two tabs, unpaid and paid, each loaded from its own server
 * endpoint into PayChildArray and drawn by an inner ListView adapter. Taps on a row open a payment
 * screen or a detail dialog. onCreate wires the tab buttons, swipe listeners and focus listeners,
 * then init picks the tab from the launch Intent's "type" extra ("right" means paid) and starts
 * the fetch. onResume checks for a duplicate login and runs init again; a valid check requests
 * focus on a tab button, and onFocusChange reloads that tab. The Intent's "type" extra is updated
 * on every tab switch, so the chosen tab survives returning from other screens.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.utils.OnSwipeTouchListener;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.NoPayChild;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class PayActivity extends BaseActivity implements View.OnFocusChangeListener, IOnHandlerMessage, View.OnClickListener, ErrorCode, HandlerValues, PreferencesValues {

	/**
	 * Carries alert and duplicate-login Messages posted from the network callbacks; this activity
	 * is passed in as the IOnHandlerMessage, and handleMessage shows the matching dialogs.
	 */
	private BaseHandler handler;

	/**
	 * Rows of the tab on screen; each successful fetch replaces the reference with the parsed
	 * list, and the adapter reads this field on every call, not a copy.
	 */
	private ArrayList<NoPayChild> PayChildArray; //수강료 미납/납부 리스트

	private Button btnMinab, btnNabbu;
	private SharedPreferences preferences = null;

	/**
	 * 1 while the unpaid tab is active, 2 while the paid tab is; the swipe listeners test it so a
	 * swipe switches only toward the other tab.
	 */
	private int click_flag = 1;

	ListView lvPayList = null;

	//수강료 미납 클릭시
	private boolean isMinab = true;

	/**
	 * The handler and an empty list exist before onCreate, so adapter and message code never see
	 * them null.
	 */
	public PayActivity() {
		handler = new BaseHandler(this);
		PayChildArray = new ArrayList<>();
	}

	/**
	 * preferences is set in onCreate, which runs before the first onResume; init then refetches
	 * the list for the tab kept in the Intent.
	 */
	@Override
	public void onResume() {
		// 로그인 중복 여부 확인
		checkLogin(String.valueOf(YBMUtils.LOGIN_MODE+1), YBMEnglooPreference.getValue(PayActivity.this, "phone_number"),
				preferences.getString("push_reg_id", ""), null);
		init();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// goMain already finishes this activity; the super call then runs the default back
		// handling.
		goMain();
		super.onBackPressed();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK with request 0 sends the user back to MainActivity with the stack above it
		// cleared. Result code 9999 comes from the detail dialog started with request 9999.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == 0)
			{


				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
		/*결제 상세 다이얼로그에서 돌아온 경우 선택 탭 유지*/
		else if(resultCode == 9999)
		{
			if(requestCode == 9999)
			{
				// Copies the dialog's "type" into this activity's Intent; onActivityResult runs
				// before onResume, so the init call there reopens the same tab. data must be
				// non-null for this result.
				getIntent().putExtra("type",data.getStringExtra("type"));
			}
		}



		super.onActivityResult(requestCode, resultCode, data);

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Login prefs file read by onResume and cleared by logout; it must be loaded before
		// onResume runs.
		preferences = getSharedPreferences("login", MODE_PRIVATE);

		setContentView(R.layout.activity_pay_new);

		findViewById(R.id.home_button).setOnClickListener(this);
		findViewById(R.id.menu_button).setOnClickListener(this);
		btnMinab = (Button) findViewById(R.id.btnMinab);   // 수강료 미납
		btnNabbu = (Button) findViewById(R.id.btnNabbu);   // 수강료 납부

		btnMinab.setOnClickListener(this);
		btnNabbu.setOnClickListener(this);

		ConstraintLayout  rl = (ConstraintLayout ) findViewById(R.id.payview_layout);
		// Swiping right on the unpaid tab or left on the paid tab does nothing; the other
		// direction goes through onClick exactly like a tap on the target button.
		rl.setOnTouchListener(new OnSwipeTouchListener(this) {
			public void onSwipeRight() {
				if(click_flag ==2) {
					PayActivity.this.onClick(btnMinab);
				}
			}
			public void onSwipeLeft() {
				if(click_flag ==1) {
					PayActivity.this.onClick(btnNabbu);
				}
			}
		});


		// Focus on a tab button selects that tab like a click; checkLogin uses requestFocus to
		// pick the tab this way.
		btnMinab.setOnFocusChangeListener(this);
		btnNabbu.setOnFocusChangeListener(this);
		lvPayList = (ListView)findViewById(R.id.lvPayList);
		// The list gets the same swipe mapping, so swipes that start over rows also switch tabs.
		lvPayList.setOnTouchListener(new OnSwipeTouchListener(this) {
			public void onSwipeRight() {
				if(click_flag ==2) {
					PayActivity.this.onClick(btnMinab);
				}
			}
			public void onSwipeLeft() {
				if(click_flag ==1) {
					PayActivity.this.onClick(btnNabbu);
				}
			}
		});


		// Starts the first fetch; on first launch onResume calls init as well.
		init();
	}

	/**
	 * A "type" extra of "right" loads the paid list; a missing extra or any other value, such as
	 * "left", loads the unpaid list. The header text comes from InfoSingleton, not from the fetch.
	 */
	private void init() {
		Intent tempIntent = getIntent();
		InfoSingleton infoSingleton = InfoSingleton.getInstance();

		//right가 왔을시 = 납부
		if (tempIntent.getStringExtra("type")!=null && tempIntent.getStringExtra("type").equals("right")) {
			isMinab = false;
			getNabbuChildList(infoSingleton.parentId, infoSingleton.selectedChildID);
		} else {
			isMinab = true;
			getMinabChildList(infoSingleton.parentId, infoSingleton.selectedChildID);
		}

		((TextView)findViewById(R.id.tvName)).setText(infoSingleton.selectedChildName); //학생이름
		((TextView)findViewById(R.id.tvDate)).setText(infoSingleton.term_s + " ~ " + infoSingleton.term_e);  //등록기간
		((TextView)findViewById(R.id.tvCampus)).setText(infoSingleton.campus_name);  //캠퍼스명
		((TextView)findViewById(R.id.tvCurri)).setText(infoSingleton.curriname);    //커리명



	}


	/**
	 * Runs only with Wi-Fi or mobile data; otherwise it posts the "cannot connect" alert at once.
	 * The server result is an array of status at index 0, message at 2 and payload at 3. The
	 * status is "1" for a valid login, "0" for a duplicate login, and anything else for an error.
	 */
	private void checkLogin(final String type, final String phone, final String deviceid, final Intent intent) {
		if(YBMUtils.checkWIFI(PayActivity.this) || YBMUtils.check3G(PayActivity.this)){
			new AsyncTask<Void, Void, Object[]>() {

				@Override
				protected Object[] doInBackground(Void... params) {
					// The status default is "-1", so when post throws, the catch blocks only
					// replace the message and onPostExecute takes the error branch.
					Object[] result = {"-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.",
							null};
					InfoSingleton infoSingleton = InfoSingleton.getInstance();
					try {
						WebUtil webUtil = new WebUtil(PayActivity.this);

						webUtil.setParam("type", type);
						webUtil.setParam("phone", phone); //전화번호
						webUtil.setParam("device_ID", deviceid); //기기정보
						webUtil.setParam("os_type", "2");
						// A type of "1" sends the parent and selected child ids; any other type
						// sends the manager and campus ids.
						webUtil.setParam("ID", "1".equals(type) ? infoSingleton.parentId : infoSingleton.managerId);
						webUtil.setParam("c_ID", "1".equals(type) ? infoSingleton.selectedChildID : infoSingleton.campus_id);
						webUtil.setParam("encrypt", "1");

						result = XmlParser.post(getApplicationContext(), "https://www.school.example/mobile/app/app_login_check_v2.asp", webUtil.getParam(), 10);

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
					// "1" means the login is still valid, "0" means a duplicate login and leads to
					// the logout dialog (LOGIN_DU).
					if ("1".equals(result[0])) {
						if (pDialog != null) {
							pDialog.dismiss();
						}

						Intent intent = getIntent();

						//right 와 인텐트 받아왔을시 납부로 바로 가게
						if (intent.getStringExtra("type")!=null && intent.getStringExtra("type").equals("right")) {
							// Focus drives the reload through onFocusChange; a button that already
							// holds focus gets no focus callback and so starts no fetch.
							findViewById(R.id.btnNabbu).requestFocus();
						}
						// 포커스를 주어 미납 결제 내역 리스트를 가져옴
						else {
							findViewById(R.id.btnMinab).requestFocus();
						}


					}
					else if ("0".equals(result[0])) {
						if (pDialog != null) {
							pDialog.dismiss();
						}
						Message msg = new Message();
						msg.what = LOGIN_DU;
						msg.obj = getResources().getString(R.string.login_du_text);
						handler.sendMessage(msg);
					} else {
						if (pDialog != null) {
							pDialog.dismiss();
						}
						Message msg = new Message();
						msg.what = ALERT_HANDLER;
						msg.obj = result[2];
						handler.sendMessage(msg);
					}

					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			}.execute();
		} else {
			Message msg = new Message();
			msg.what = ALERT_HANDLER;
			msg.obj = "네트워크에 연결 할 수 없습니다.";
			handler.sendMessage(msg);
		}
	}


	/**
	 * Shrinks the text scale by 0.1 per loop until the text fits maxWidth, and records each step
	 * in the row's scale field. For example, text 120 px wide at scale 1.0 with maxWidth 100 drops
	 * to about 108 px at 0.9 and about 96 px at 0.8, so 0.8 is stored.
	 */
	public void setTextViewScale(TextView textView, int maxWidth,
								 String newText, int position) {
		float scaleX = textView.getTextScaleX();
		Paint paint = textView.getPaint();

		while (paint.measureText(newText) > maxWidth) {
			// Measuring on a copy leaves the TextView's own paint untouched until the final scale
			// is known.
			paint = new Paint(paint);

			scaleX -= 0.1f;
			paint.setTextScaleX(scaleX);
			NoPayChild _p = PayChildArray.get(position);
			_p.scale = scaleX;
			PayChildArray.set(position, _p);
		}


		// The view is updated only when the loop actually changed the scale.
		if (textView.getTextScaleX() != scaleX) {

			textView.setTextScaleX(scaleX);
		}
	}

	/**
	 * Loads the unpaid list: onPreExecute shows the non-cancelable progress dialog, the background
	 * step posts the ids, and onPostExecute hides the dialog. Status "1" installs the payload and
	 * its count. Any other status, including the "0" default left by an exception, shows an empty
	 * list, a count of 0 and an ALERT_FAIL dialog with result[2].
	 */
	private void getMinabChildList(final String _parentId, final String _selectedChildID) {
		new AsyncTask<Void, Void, Object[]>() {
			Object[] result = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.",
					null};

			@Override
			protected Object[] doInBackground(Void... params) {
				try {
					WebUtil webUtil = new WebUtil(PayActivity.this);
					webUtil.setParam("parent_ID", _parentId);
					webUtil.setParam("child_ID", _selectedChildID);
					webUtil.setParam("encrypt", "1");
					result = XmlParser.post(getApplicationContext(), "https://www.school.example/mobile/app/app_pay_minap.asp", webUtil.getParam(), 13);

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
				if (pDialog != null) {
					pDialog.dismiss();
				}
				if ("1".equals(result[0])) {

					// clear empties the old list object, which the current adapter still holds,
					// before the field points at the new one.
					if(PayChildArray!=null)
						PayChildArray.clear();

					// The payload at index 3 is expected to be an ArrayList of NoPayChild; setList
					// then binds a fresh adapter to it.
					PayChildArray = (ArrayList<NoPayChild>) result[3];
					((TextView)findViewById(R.id.tvTotal)).setText("수강료 미납 건 수 : " + PayChildArray.size());


					setList();
				} else {
					if(PayChildArray!=null)
						PayChildArray.clear();
					((TextView)findViewById(R.id.tvTotal)).setText("수강료 미납 건 수 : 0");

					setList();
					Message msg = new Message();
					msg.what = ALERT_FAIL;
					msg.obj = result[2];
					handler.sendMessage(msg);
				}

				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				if (pDialog != null) {
					pDialog.setCancelable(false);
					pDialog.show();
				}

				super.onPreExecute();
			}
		}.execute();
	}

	/**
	 * Same flow as getMinabChildList against the paid endpoint, with the count label worded for
	 * paid items.
	 */
	private void getNabbuChildList(final String _parentId, final String _selectedChildID) {
		new AsyncTask<Void, Void, Object[]>() {
			Object[] result = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.",
					null};

			@Override
			protected Object[] doInBackground(Void... params) {
				try {
					WebUtil webUtil = new WebUtil(PayActivity.this);
					webUtil.setParam("parent_ID", _parentId);
					webUtil.setParam("child_ID", _selectedChildID);
					webUtil.setParam("encrypt", "1");
					result = XmlParser.post(getApplicationContext(), "https://www.school.example/mobile/app/app_pay_napbu.asp", webUtil.getParam(), 13);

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
				if (pDialog != null) {
					pDialog.dismiss();
				}
				if ("1".equals(result[0])) {
					if(PayChildArray!=null)
						PayChildArray.clear();

					PayChildArray = (ArrayList<NoPayChild>) result[3];

					((TextView)findViewById(R.id.tvTotal)).setText("수강료 납부 건 수 : " + PayChildArray.size());


					setList();
				} else {
					if(PayChildArray!=null)
						PayChildArray.clear();
					((TextView)findViewById(R.id.tvTotal)).setText("수강료 납부 건 수 : 0");

					setList();
					Message msg = new Message();
					msg.what = ALERT_FAIL;
					msg.obj = result[2];
					handler.sendMessage(msg);
				}

				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				if (pDialog != null) {
					pDialog.setCancelable(false);
					pDialog.show();
				}

				super.onPreExecute();
			}
		}.execute();
	}

	/**
	 * A new adapter is built on each load, so the ListView re-reads the current PayChildArray from
	 * the first row.
	 */
	private void setList() {
		if(lvPayList!=null) {
			lvPayListViewAdapter adapter = new lvPayListViewAdapter();
			lvPayList.setAdapter(adapter);
		}
	}



	/**
	 * Binds rows from the outer PayChildArray and picks the layout per row from isMinab at the
	 * time getView runs.
	 */
	private class lvPayListViewAdapter extends BaseAdapter {
		Context cContext;
		TextView tvDate;
		TextView tvWon;

		/**
		 * Groups thousands with commas: "1500000" is shown as 1,500,000 and "0" as 0.
		 */
		DecimalFormat df = new DecimalFormat("#,##0");

		public lvPayListViewAdapter() {
			super();
			cContext = getApplicationContext();

		}

		@Override
		public int getCount() {
			return PayChildArray.size();

		}

		@Override
		public Object getItem(int position) {
			return PayChildArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and inflates the row layout otherwise. Every visibility is
		 * set on each call, so recycled rows keep no state from an earlier position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {

				LayoutInflater vi = LayoutInflater.from(cContext);

				v = vi.inflate(R.layout.activity_pay_listdetail_new, null);
			}

			tvDate = (TextView)v.findViewById(R.id.tvDate);
			tvDate.setText(PayChildArray.get(position).frdate + "~" + PayChildArray.get(position).todate);


			if (isMinab) {
				//왼쪽 수강료 미납일때
				if (!PayChildArray.get(position).price.equals("0")) {
					v.findViewById(R.id.ivIng).setVisibility(View.INVISIBLE);
					tvWon = (TextView)v.findViewById(R.id.tvWon);
					// price must hold a plain integer string for parseInt.
					tvWon.setText(df.format(Integer.parseInt(PayChildArray.get(position).price))); //가격
					tvWon.setVisibility(View.VISIBLE);
					// The position is stored as a String tag; the tvWon click listener parses it
					// back to index the list.
					tvWon.setTag(position + "");


					v.findViewById(R.id.btnPay).setVisibility(View.VISIBLE);  // 결제하기 버튼 visible
					v.findViewById(R.id.tvWait).setVisibility(View.INVISIBLE);    // 수강료 납부 / 대기


					if (PayChildArray.get(position).vbank_wait.equals("Y")) {
						((TextView) v.findViewById(R.id.btnPay)).setText("입금대기");
					} else {
						((TextView) v.findViewById(R.id.btnPay)).setText("결제하기");
					}

				} else {
					// 금액이 0이면 처리중 표시
					v.findViewById(R.id.ivIng).setVisibility(View.VISIBLE);
					v.findViewById(R.id.ivIng).setTag(position + "");
					v.findViewById(R.id.tvWon).setVisibility(View.INVISIBLE);
					v.findViewById(R.id.btnPay).setVisibility(View.INVISIBLE);
					v.findViewById(R.id.tvWait).setVisibility(View.VISIBLE);

				}
			} else {

				//오른쪽 수강료 납부일때
				v.findViewById(R.id.ivIng).setVisibility(View.INVISIBLE);
				tvWon = (TextView)v.findViewById(R.id.tvWon);
				tvWon.setText(df.format(Integer.parseInt(PayChildArray.get(position).price))); //가격
				tvWon.setVisibility(View.VISIBLE);
				tvWon.setTag(position + "");

				v.findViewById(R.id.btnPay).setVisibility(View.INVISIBLE); // 결제하기
				((TextView) v.findViewById(R.id.tvWait)).setText(PayChildArray.get(position).pay_type.replace("모바일", "모바일 ").replace(" ", "\n")); // 신용카드 / 무통장입금

			}
			// Stored as an Integer here; checkPay reads it through toString and parseInt, which
			// works for this tag as well.
			v.findViewById(R.id.btnPay).setTag(position);
			v.findViewById(R.id.btnPay).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkPay(v);
				}
			});

			// Opens the detail dialog for the row. The state is "paid" or "nopaid" from the
			// current tab, and unpaid rows with vbank_wait "Y" become "wait".
			v.findViewById(R.id.tvWon).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent detailIntent = new Intent(PayActivity.this, PayDetailDialog.class);
					detailIntent.putExtra("idx", PayChildArray.get(Integer.parseInt(v.getTag().toString())).no);
					detailIntent.putExtra("position", v.getTag().toString());
					detailIntent.putExtra("mall_id", PayChildArray.get(Integer.parseInt(v.getTag().toString())).mall_id);
					// Paid or unpaid is decided by the tab shown (isMinab), which the wait case below
					// also uses to override state with "wait".
					if (!isMinab) {
						detailIntent.putExtra("state", "paid");
					} else {
						detailIntent.putExtra("state", "nopaid");
						detailIntent.putExtra("date", PayChildArray.get(Integer.parseInt(v.getTag().toString())).frdate + "~" + PayChildArray.get(Integer.parseInt(v.getTag().toString())).todate);
						detailIntent.putExtra("goods_name", PayChildArray.get(Integer.parseInt(v.getTag().toString())).goods_name);
					}
					if (isMinab && PayChildArray.get(Integer.parseInt(v.getTag().toString())).vbank_wait.equals("Y")) {
						//입금대기일 경우 납부내역이 없지만 미납측에 존재하기 때문에 입금대기라는 상태를 따로 넘김
						detailIntent.putExtra("state", "wait");
					}
					// Request 9999 pairs with the 9999 result handled in onActivityResult to keep
					// the selected tab.
					startActivityForResult(detailIntent,9999);
				}

			});

			// Only visible on unpaid rows whose price is "0"; the tap explains that the campus is
			// still preparing the charge.
			v.findViewById(R.id.ivIng).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkWait(v);
				}
			});


			return v;
		}

		/**
		 * Shows an information dialog with a single confirm button and no other action.
		 */
		private void checkWait(View v) {

			AlertDialog.Builder alert = new AlertDialog.Builder(PayActivity.this);
			alert.setPositiveButton("확인", null);
			String title = "캠퍼스에서 결제내역 생성 준비중입니다.";

			alert.setMessage(title);
			alert.show();
		}

		/**
		 * Picks a path by the row's fields. An empty mall_id only shows a "not ready" alert.
		 * vbank_wait "Y" opens the detail dialog with the order id for a 9999 result. Otherwise
		 * the payment screen starts with price, id, mall, period and goods name, and this activity
		 * finishes.
		 */
		private void checkPay(View v) {
			if (PayChildArray.get(Integer.parseInt(v.getTag().toString())).mall_id.equals("")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(PayActivity.this);
				alert.setPositiveButton("확인", null);
				String title = "모바일 결제 준비중입니다.";
				alert.setMessage(title);
				alert.show();
			} else {

				if (PayChildArray.get(Integer.parseInt(v.getTag().toString())).vbank_wait.equals("Y")) {
					Intent detailIntent = new Intent(PayActivity.this, PayDetailDialog.class);

					detailIntent.putExtra("idx", PayChildArray.get(Integer.parseInt(v.getTag().toString())).no);
					detailIntent.putExtra("p_oid", PayChildArray.get(Integer.parseInt(v.getTag().toString())).p_oid);
					startActivityForResult(detailIntent,9999);

				} else {

					//PayDetailActivity
					Intent detailIntent = new Intent(PayActivity.this, PayDetailActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing PayDetailActivity in the task
					// instead of stacking a second one.
					detailIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					detailIntent.putExtra("price", PayChildArray.get(Integer.parseInt(v.getTag().toString())).price);
					detailIntent.putExtra("idx", PayChildArray.get(Integer.parseInt(v.getTag().toString())).no);
					detailIntent.putExtra("mall_id", PayChildArray.get(Integer.parseInt(v.getTag().toString())).mall_id);
					detailIntent.putExtra("date", PayChildArray.get(Integer.parseInt(v.getTag().toString())).frdate + "~" + PayChildArray.get(Integer.parseInt(v.getTag().toString())).todate);
					detailIntent.putExtra("goods_name", PayChildArray.get(Integer.parseInt(v.getTag().toString())).goods_name);
					startActivity(detailIntent);
					finish();
				}
			}
		}
	}

	/**
	 * Returns to MainActivity, reusing it if it is already in the task, and finishes this screen.
	 */
	private void goMain() {

		Intent intent = new Intent(PayActivity.this, MainActivity.class);
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * The tab buttons set click_flag, swap the on/off styles, set isMinab, fetch the matching
	 * list, and write "left" or "right" into the Intent for the next init.
	 */
	@Override
	public void onClick(View v) {
		InfoSingleton infoSingleton = InfoSingleton.getInstance();
		switch (v.getId()) {

			case R.id.btnMinab:

					//수강료 미납 버튼 눌렀
					click_flag = 1;
					btnMinab.setBackground(getResources().getDrawable(R.drawable.pay_top_border_on));
					btnMinab.setTextColor(getResources().getColor(R.color.onText));
					btnNabbu.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
					btnNabbu.setTextColor(getResources().getColor(R.color.offText));

					isMinab = true;

					getMinabChildList(infoSingleton.parentId, infoSingleton.selectedChildID);
					getIntent().putExtra("type","left");
				break;

			case R.id.btnNabbu:
				click_flag = 2;

					//수강료 납부 버튼 눌렀
					btnMinab.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
					btnMinab.setTextColor(getResources().getColor(R.color.offText));
					btnNabbu.setBackground(getResources().getDrawable(R.drawable.pay_top_border_on));
					btnNabbu.setTextColor(getResources().getColor(R.color.onText));

					isMinab = false;

					getNabbuChildList(infoSingleton.parentId, infoSingleton.selectedChildID);
					getIntent().putExtra("type","right");
				break;

			case R.id.home_button:
				goMain();
				break;

			case R.id.menu_button:

				// The "pay" menu_id passed to MenuActivity identifies this screen as the one that
				// opened the menu.
				Intent intent = new Intent(PayActivity.this, MenuActivity.class);
				intent.putExtra("menu_id", "pay");
				startActivity(intent);
				PayActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				break;

			default:
				break;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// LOGIN_DU is the duplicate-login notice, which logs out once confirmed, and ALERT_HANDLER and
		// ALERT_FAIL are a login check or list load error.
		switch (msg.what) {

			case LOGIN_DU:
				//로그인 중복 시 확인 후 로그아웃
				AlertDialog.Builder alertLd = new AlertDialog.Builder(this);
				alertLd.setCancelable(false);
				alertLd.setMessage(msg.obj.toString());
				alertLd.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
				alertLd.show();
				break;

			case ALERT_HANDLER:
			case ALERT_FAIL:
				// Both error codes share this dialog, which cannot be cancelled and closes on
				// confirm without any other action.
				AlertDialog.Builder minabAlert = new AlertDialog.Builder(this);
				minabAlert.setCancelable(false);
				minabAlert.setMessage(msg.obj.toString());

				minabAlert.setPositiveButton("확인", null);
				minabAlert.show();
				break;

		}

	}

	/**
	 * Clears the login prefs and the singleton's login data, resets the launcher badge, then opens
	 * LoginActivity and finishes this screen.
	 */
	private void logout() {
		final SharedPreferences.Editor loginInfo = preferences.edit();

		loginInfo.putBoolean("parent_auto_login", false);
		loginInfo.putBoolean("manager_auto_login", false);
		// On commit an Editor applies clear before its puts, so both auto-login flags remain
		// stored as false.
		loginInfo.clear();
		loginInfo.commit();   // 최종 커밋

		InfoSingleton.getInstance().clearLogout(); //싱글톤 로그인 정보 초기화

		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		//배지 카운트 업데이트
		preferences.edit().putInt("badge_count",0).commit();
		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badgeIntent.putExtra("badge_count", 0);
		badgeIntent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
		badgeIntent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");

		sendBroadcast(badgeIntent);

		startActivity(intent);
		finish();
	}

	/**
	 * Repeats the onClick tab logic, but only when a button gains focus; losing focus is ignored
	 * so the tab change is not run twice.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		InfoSingleton infoSingleton = InfoSingleton.getInstance();

		switch (v.getId()) {

			case R.id.btnMinab:
				if (hasFocus) {
					//수강료 미납 버튼 눌렀
					click_flag = 1;
					btnMinab.setBackground(getResources().getDrawable(R.drawable.pay_top_border_on));
					btnMinab.setTextColor(getResources().getColor(R.color.onText));
					btnNabbu.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
					btnNabbu.setTextColor(getResources().getColor(R.color.offText));

					isMinab = true;

					getMinabChildList(infoSingleton.parentId, infoSingleton.selectedChildID);
					getIntent().putExtra("type","left");
				}
				break;

			case R.id.btnNabbu:
				if (hasFocus) {
					click_flag = 2;

					//수강료 납부 버튼 눌렀
					btnMinab.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
					btnMinab.setTextColor(getResources().getColor(R.color.offText));
					btnNabbu.setBackground(getResources().getDrawable(R.drawable.pay_top_border_on));
					btnNabbu.setTextColor(getResources().getColor(R.color.onText));

					isMinab = false;

					getNabbuChildList(infoSingleton.parentId, infoSingleton.selectedChildID);
					getIntent().putExtra("type","right");
				}
				break;

		}

	}

}
