package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.pelmera.ybmengloo.vals.Alarm;
import com.pelmera.ybmengloo.vals.AppAlarm;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Shows a paged notice list in one of three tabs, tracked by selectType (1, 2 or 3). The tab
 * number is spliced into both the request URL and the XPath element names, so the tabs, URLs and
 * XML names must stay in step.
 */
public class AlarmRenewalActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, IOnHandlerMessage, HandlerValues, ErrorCode, PreferencesValues, View.OnTouchListener {
    private ListView gridview;
    private GridAdapter gridAdapter = null;
    private Button alarm1Button, alarm2Button, alarm3Button;
    private TextView menu1_badge, menu2_badge, menu3_badge;
    private BaseHandler handler = new BaseHandler(this);
    private SparseArray<AppAlarm> sparse = null;
    /**
     * Starts as tab 1. init replaces it with the "selectType" intent extra, which also defaults to
     * 1.
     */
    private int selectType = 1;
    private SharedPreferences preferences = null;
    /**
     * A tab change replaces this list with a new one. The adapter reads this field on every call,
     * so it sees the new list without being rebuilt.
     */
    public ArrayList<Alarm> AlarmArray = new ArrayList<>();
    private FrameLayout alarm1, alarm2, alarm3;
    private ImageButton writeButton;


    /**
     * Set when the scroll listener queues a page request and cleared in setGridView, or in getData
     * when the page did not come. This stops repeat requests while the list stays at the bottom
     * before the page arrives.
     */
    private boolean scrollEnd = false;
    private Handler mHandler_list;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_new);
        init();
    }

    /**
     * Runs the login check each time the screen comes to the front. A successful check reloads
     * page pageNo of the current tab through loadData. preferences is set in init, which onCreate
     * runs first.
     */
    @Override
    public void onResume() {
        checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(this, "phone_number"), preferences.getString("push_reg_id", ""), null);
        super.onResume();
    }

    /**
     * Back always leads to MainActivity, reusing it through clear-top and single-top, and this
     * screen is finished.
     */
    @Override
    public void onBackPressed() {
        goMain();
        super.onBackPressed();
    }

    private void init() {

        selectType = getIntent().getIntExtra("selectType", 1);

        preferences = getSharedPreferences("login", MODE_PRIVATE);

        findViewById(R.id.menu_button).setOnClickListener(this);
        findViewById(R.id.home_button).setOnClickListener(this);

        alarm1Button = (Button) findViewById(R.id.alarm1_button);
        alarm1Button.setOnClickListener(this);
        alarm2Button = (Button) findViewById(R.id.alarm2_button);
        alarm2Button.setOnClickListener(this);
        alarm3Button = (Button) findViewById(R.id.alarm3_button);
        alarm3Button.setOnClickListener(this);

        alarm1 = (FrameLayout) findViewById(R.id.alarm1_frame);
        alarm2 = (FrameLayout) findViewById(R.id.alarm2_frame);
        alarm3 = (FrameLayout) findViewById(R.id.alarm3_frame);


        // writeButton is looked up only in this mode. Any code that touches it must make sure
        // LOGIN_MODE is not 0.
        if (YBMUtils.LOGIN_MODE == 1) {
            writeButton = (ImageButton) findViewById(R.id.write_button);
            writeButton.setVisibility(View.VISIBLE);
            writeButton.setOnClickListener(this);
            alarm1Button.setText("학부모 알림장");
            alarm2Button.setText("본사 알림장");
            // With admin_kind "N" the second tab is hidden, so the swipe handlers below jump
            // straight between tabs 1 and 3.
            if ("N".equals(InfoSingleton.getInstance().admin_kind)) {
                alarm2Button.setVisibility(View.GONE);
            }
        }

        gridview = (ListView) findViewById(R.id.gridview);
        gridview.setOnItemClickListener(this);

        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.all_layout);
        // A right swipe moves to the previous tab and a left swipe to the next. Swiping past tab 1
        // or tab 3 does nothing. Each move goes through onClick, so restyling and reloading happen
        // as they do for a tap.
        layout.setOnTouchListener(new OnSwipeTouchListener(this) {

            public void onSwipeRight() {
                if (YBMUtils.LOGIN_MODE == 1) {
                    if ("N".equals(InfoSingleton.getInstance().admin_kind)) {
                        if (selectType == 3) {
                            onClick(alarm1Button);
                        }
                    } else {
                        if (selectType == 3) {
                            onClick(alarm2Button);
                        } else if (selectType == 2) {
                            onClick(alarm1Button);
                        }
                    }
                } else {
                    if (selectType == 3) {
                        onClick(alarm2Button);
                    } else if (selectType == 2) {
                        onClick(alarm1Button);
                    }
                }
            }

            public void onSwipeLeft() {
                if (YBMUtils.LOGIN_MODE == 1) {
                    if ("N".equals(InfoSingleton.getInstance().admin_kind)) {
                        if (selectType == 1) {
                            onClick(alarm3Button);
                        }
                    } else {
                        if (selectType == 1) {
                            onClick(alarm2Button);
                        } else if (selectType == 2) {
                            onClick(alarm3Button);
                        }
                    }
                } else {
                    if (selectType == 1) {
                        onClick(alarm2Button);
                    } else if (selectType == 2) {
                        onClick(alarm3Button);
                    }
                }
            }

        });

        // The list has the same swipe rules as the root layout. Keep both copies identical, or the
        // two areas will switch tabs differently.
        gridview.setOnTouchListener(new OnSwipeTouchListener(this) {

            public void onSwipeRight() {
                if (YBMUtils.LOGIN_MODE == 1) {
                    if ("N".equals(InfoSingleton.getInstance().admin_kind)) {
                        if (selectType == 3) {
                            onClick(alarm1Button);
                        }
                    } else {
                        if (selectType == 3) {
                            onClick(alarm2Button);
                        } else if (selectType == 2) {
                            onClick(alarm1Button);
                        }
                    }
                } else {
                    if (selectType == 3) {
                        onClick(alarm2Button);
                    } else if (selectType == 2) {
                        onClick(alarm1Button);
                    }
                }
            }

            public void onSwipeLeft() {
                if (YBMUtils.LOGIN_MODE == 1) {
                    if ("N".equals(InfoSingleton.getInstance().admin_kind)) {
                        if (selectType == 1) {
                            onClick(alarm3Button);
                        }
                    } else {
                        if (selectType == 1) {
                            onClick(alarm2Button);
                        } else if (selectType == 2) {
                            onClick(alarm3Button);
                        }
                    }
                } else {
                    if (selectType == 1) {
                        onClick(alarm2Button);
                    } else if (selectType == 2) {
                        onClick(alarm3Button);
                    }
                }

            }

        });

        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            int state = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                state = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The bottom is reached when the last visible index equals the item count. For
                // example, 24 items with first 18 and 6 visible gives 18 + 6 = 24.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    if (AlarmArray.size() > 0) {
                        // Only touch scrolling or a fling counts, so a scroll the user did not
                        // start cannot request a page.
                        if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || state == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            // Stops paging once the loaded count reaches the server's total_cnt.
                            if (AlarmArray.size() < AppAlarm.total_cnt) {
                                if (!scrollEnd) {
                                    // pageNo is advanced before the request, and the queued load
                                    // reads it later.
                                    pageNo++;
                                    scrollEnd = true;

                                    Message message = new Message();
                                    message.what = 1;

                                    // mHandler_list is assigned after this listener is registered.
                                    // It is read only at scroll time, and init has finished by
                                    // then.
                                    mHandler_list.sendMessage(message);
                                }

                            }

                        }
                    }


                }
            }

        });

        // what 1 loads pageNo after a 500 ms delay through setting. what 2 loads it at once
        // through setting2.
        mHandler_list = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:

                        setting();
                        break;
                    case 2:
                        setting2();
                        break;
                }
            }
        };


        // The early returns in mode 0 keep away from writeButton, which is found only when
        // LOGIN_MODE is 1. The write button is visible only on tab 1.
        switch (selectType) {
            case 1:
                if (YBMUtils.LOGIN_MODE == 0) {
                    return;
                }
                writeButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (YBMUtils.LOGIN_MODE == 0) {
                    return;
                }
                writeButton.setVisibility(View.GONE);
                break;
            case 3:
                if (YBMUtils.LOGIN_MODE == 0) {
                    return;
                }
                writeButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Posts the page request for pageNo to the main thread after 500 ms. Parents ("P") send parent
     * and child ids; others ("T") send manager and campus ids.
     */
    protected void setting() {
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InfoSingleton info = InfoSingleton.getInstance();
                if (YBMUtils.LOGIN_MODE == 0) {
                    TextView textView = (TextView) findViewById(R.id.title_student_textview);
                    textView.setText("학부모 알림장 (" + info.selectedChildName + ")");
                    getData("P",
                            YBMEnglooPreference.getValue(AlarmRenewalActivity.this, "phone_number"),
                            info.parentId,
                            info.selectedChildID,
                            pageNo);
                } else {
                    TextView textView = (TextView) findViewById(R.id.title_textview);
                    textView.setText("알림장");

                    getData("T",
                            YBMEnglooPreference.getValue(AlarmRenewalActivity.this, "phone_number"),
                            info.managerId,
                            info.campus_id,
                            pageNo);
                }

            }
        }, 500);
    }

    /**
     * Same request as setting, without the delay.
     */
    protected void setting2() {
        InfoSingleton info = InfoSingleton.getInstance();
        if (YBMUtils.LOGIN_MODE == 0) {
            TextView textView = (TextView) findViewById(R.id.title_student_textview);
            textView.setText("학부모 알림장 (" + info.selectedChildName + ")");

            getData("P",
                    YBMEnglooPreference.getValue(AlarmRenewalActivity.this, "phone_number"),
                    info.parentId,
                    info.selectedChildID,
                    pageNo);

        } else {
            TextView textView = (TextView) findViewById(R.id.title_textview);
            textView.setText("알림장");

            getData("T",
                    YBMEnglooPreference.getValue(AlarmRenewalActivity.this, "phone_number"),
                    info.managerId,
                    info.campus_id,
                    pageNo);
        }
    }


    /**
     * Requests page pageNo of the current tab and sets the title. Parents ("P") send parent and
     * child ids; others ("T") send manager and campus ids.
     */
    private void loadData() {
        InfoSingleton info = InfoSingleton.getInstance();
        if (YBMUtils.LOGIN_MODE == 0) {
            TextView textView = (TextView) findViewById(R.id.title_textview);
            textView.setText("학부모 알림장 (" + info.selectedChildName + ")");

            getData("P",
                    YBMEnglooPreference.getValue(AlarmRenewalActivity.this, "phone_number"),
                    info.parentId,
                    info.selectedChildID,
                    pageNo);
        } else {
            TextView textView = (TextView) findViewById(R.id.title_textview);
            textView.setText("알림장");
            getData("T",
                    YBMEnglooPreference.getValue(AlarmRenewalActivity.this, "phone_number"),
                    info.managerId,
                    info.campus_id,
                    pageNo);
        }
    }

    /**
     * On commit, Editor.clear() is applied before the puts whatever the call order. So the "login"
     * preferences end up holding only the two auto-login flags, both false.
     */
    private void logout() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("parent_auto_login", false);
        editor.putBoolean("manager_auto_login", false);
        editor.clear();
        editor.commit();

        InfoSingleton info = InfoSingleton.getInstance();
        info.clearLogout();

        Intent intent = new Intent(AlarmRenewalActivity.this, LoginActivity.class);
        // Clear-top plus single-top reuses a LoginActivity that is already in the task instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The badge count is reset in a separate commit after the clear above.
        preferences.edit().putInt("badge_count", 0).commit();

        // Broadcasts a zero badge count for the app's IntroActivity icon.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", 0);
        badgeIntent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
        badgeIntent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
        sendBroadcast(badgeIntent);

        startActivity(intent);
        finish();
    }

    private void goMain() {
        Intent intent = new Intent(AlarmRenewalActivity.this, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        finish();
    }

    /**
     * type "1" sends parent and child ids; any other type sends manager and campus ids. Callers
     * pass LOGIN_MODE + 1. With neither WiFi nor mobile data, no request is made and an alert
     * without retry is shown.
     */
    private void checkLogin(String type, String phone, String deviceid, Intent intent) {
        if (!YBMUtils.checkWIFI(this) && !YBMUtils.check3G(this)) {
            Message message = new Message();
            message.what = ALERT_HANDLER;
            message.obj = "네트워크에 연결 할 수 없습니다.";
            handler.sendMessage(message);
        } else {
            new AsyncTask<Void, Void, Object[]>() {

                @Override
                protected Object[] doInBackground(Void... voids) {
                    Object[] result = new Object[4];
                    // The default result "-1" differs from the server's "0". A request that throws
                    // therefore shows the retry dialog instead of the forced logout.
                    result[0] = "-1";
                    result[1] = "0";
                    result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
                    result[3] = null;

                    InfoSingleton info = InfoSingleton.getInstance();
                    try {
                        WebUtil webUtil = new WebUtil(AlarmRenewalActivity.this);
                        webUtil.setParam("type", type);
                        webUtil.setParam("phone", phone);
                        webUtil.setParam("device_ID", deviceid);
                        webUtil.setParam("os_type", "2");
                        webUtil.setParam("ID", "1".equals(type) ? info.parentId : info.managerId);
                        webUtil.setParam("c_ID", "1".equals(type) ? info.selectedChildID : info.campus_id);
                        webUtil.setParam("encrypt", "1");

                        result = XmlParser.post(getApplicationContext(), "https://www.notice-server.example/mobile/engloo/app_login_check_v2.asp", webUtil.getParam(), 10);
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
                    // "1" means the session is valid and the list is loaded. "0" shows
                    // login_du_text, and confirming it logs out (handleMessage LOGIN_DU). Anything
                    // else shows the error text with a retry.
                    if (IS_OK.equals(result[0])) {
                        loadData();
                    } else if (IS_FAILED.equals(result[0])) {
                        if (pDialog != null)
                            pDialog.dismiss();
                        Message message = new Message();
                        message.what = LOGIN_DU;
                        message.obj = getResources().getString(R.string.login_du_text);
                        handler.sendMessage(message);
                    } else {
                        if (pDialog != null)
                            pDialog.dismiss();
                        Message message = new Message();
                        message.what = ALERT_HANDLER;
                        message.obj = result[2];
                        handler.sendMessage(message);
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }
            }.execute();
        }
    }

    /**
     * Asks for page pageNo of the current tab in the background and shows it on the main thread.
     * The request goes through the static YBMUtils.url, para and receiveData; AsyncTasks run one
     * at a time, so no other request shares them. A reply that does not parse leaves the list
     * unchanged.
     */
    public void getData(String type, String phone, String id, String targetId, int pageNo) { // type : T =>선생님, P =>학부모
        if (pDialog != null)
            pDialog.dismiss();
        // A tab change has just put in a new, empty list; the list shows it until the page comes.
        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();

        WebUtil util = new WebUtil(this);
        final String url;
        if (type.equals("P")) {

            util.setFactor("phone", phone);
            util.setFactor("parent_id", id);
            util.setFactor("child_id", targetId);
            util.setFactor("page", String.valueOf(pageNo));
            // Example: selectType 2 requests app_noti_list2.asp.
            url = "https://www.notice-server.example/mobile/engloo/app_noti_list" + selectType + ".asp";
        } else {

            util.setFactor("phone", phone);
            util.setFactor("id", id);
            util.setFactor("campus_ID", targetId);
            util.setFactor("page", String.valueOf(pageNo));
            url = "https://www.notice-server.example/mobile/engloo/Campus_noti" + selectType + ".asp";
        }
        final String para = util.getFactor();
        final int tab = selectType;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                YBMUtils.url = url;
                YBMUtils.para = para;
                new YBMUtils.HttpCon().run();
                return YBMUtils.receiveData;
            }

            @Override
            protected void onPostExecute(String xml) {
                // The XML names the tab it was asked for, so the reply of a tab left meanwhile is
                // dropped; the new tab's own request follows it.
                if (tab != selectType)
                    return;
                boolean ret = false;
                // The reply counts as good only if it contains this marker. Otherwise the list is
                // left unchanged.
                int code = xml.indexOf("server isok=\'1\'");

                if (code >= 0) {
                    try {
                        // Parse exceptions are logged and leave ret false. The dialog is dismissed
                        // either way.
                        DataParser(xml);
                        ret = true;

                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (XPathExpressionException e) {
                        e.printStackTrace();
                    } finally {
                        if (pDialog != null)
                            pDialog.dismiss();

                    }
                } else {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                }
                if (!ret && scrollEnd) {
                    // The page asked at the bottom did not come, so the next arrival there asks it
                    // again.
                    AlarmRenewalActivity.this.pageNo--;
                    scrollEnd = false;
                }
            }
        }.execute();
    }

    /**
     * Puts the notices of one page into AlarmArray after the pages before it, then refreshes the
     * list and the badges.
     * The XML element names carry selectType, so a reply must match the tab it was requested for.
     */
    private void DataParser(String xml) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
        InputSource inputSource = new InputSource(new StringReader(xml));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(inputSource);

        XPath xpath = XPathFactory.newInstance().newXPath();

        // alarm_cnt
        Node node = (Node) xpath.evaluate("//notify" + selectType + "_list", doc, XPathConstants.NODE);
        // The list element must carry new_cnt1, new_cnt2, new_cnt3 and total_cnt as integer
        // attributes. A missing attribute or a non-number throws here.
        AppAlarm.new_cnt1 = Integer.parseInt(node.getAttributes().getNamedItem("new_cnt1").getTextContent());
        AppAlarm.new_cnt2 = Integer.parseInt(node.getAttributes().getNamedItem("new_cnt2").getTextContent());
        AppAlarm.new_cnt3 = Integer.parseInt(node.getAttributes().getNamedItem("new_cnt3").getTextContent());
        AppAlarm.total_cnt = Integer.parseInt(node.getAttributes().getNamedItem("total_cnt").getTextContent());

        Alarm[] alarmsArray;
        // The array gets 24 slots while total_cnt is at least pageNo * 24, otherwise total_cnt
        // slots. Example: total_cnt 30 gives 24 slots on page 1 and 30 on page 2.
        if (AppAlarm.total_cnt >= pageNo * 24) {
            alarmsArray = new Alarm[24];
        } else {
            alarmsArray = new Alarm[AppAlarm.total_cnt];
        }


        // date
        NodeList nodeList = (NodeList) xpath.evaluate("//notify" + selectType + "_list/notify", doc, XPathConstants.NODESET);
        // The number of notify elements sets the length of every pass below.
        int size = nodeList.getLength();
        for (int i = 0; i < size; i++) {
            if (alarmsArray[i] == null) {
                alarmsArray[i] = new Alarm();
            }

            alarmsArray[i].date = nodeList.item(i).getAttributes().getNamedItem("date").getTextContent();
        }

        // list_ID
        nodeList = (NodeList) xpath.evaluate("//notify" + selectType + "_list/notify/list_ID", doc, XPathConstants.NODESET);

        for (int i = 0; i < size; i++) {
            if (alarmsArray[i] == null) {
                alarmsArray[i] = new Alarm();
            }

            alarmsArray[i].id = nodeList.item(i).getTextContent();
        }

        // list_title

        nodeList = (NodeList) xpath.evaluate("//notify" + selectType + "_list/notify/list_title", doc, XPathConstants.NODESET);

        for (int i = 0; i < size; i++) {
            if (alarmsArray[i] == null) {
                alarmsArray[i] = new Alarm();
            }

            alarmsArray[i].title = nodeList.item(i).getTextContent();
        }

        // contents
        nodeList = (NodeList) xpath.evaluate("//notify" + selectType + "_list/notify/contents", doc, XPathConstants.NODESET);

        for (int i = 0; i < size; i++) {
            if (alarmsArray[i] == null) {
                alarmsArray[i] = new Alarm();
            }

            alarmsArray[i].contents = nodeList.item(i).getTextContent();
        }


        // 읽지않은공지
        nodeList = (NodeList) xpath.evaluate("//notify" + selectType + "_list/notify/read_chk", doc, XPathConstants.NODESET);

        for (int i = 0; i < size; i++) {
            if (alarmsArray[i] == null) {
                alarmsArray[i] = new Alarm();
            }

            alarmsArray[i].read_chk = nodeList.item(i).getTextContent();
        }

        // 공지종류
        nodeList = (NodeList) xpath.evaluate("//notify" + selectType + "_list/notify/list_kind", doc, XPathConstants.NODESET);

        for (int i = 0; i < size; i++) {
            if (alarmsArray[i] == null) {
                alarmsArray[i] = new Alarm();
            }

            if (nodeList.item(i) != null) {
                alarmsArray[i].kind = nodeList.item(i).getTextContent();
            } else {
                alarmsArray[i].kind = "";
            }

        }

        // 쿠폰번호
        nodeList = (NodeList) xpath.evaluate("//notify" + selectType + "_list/notify/couponcode", doc, XPathConstants.NODESET);

        for (int i = 0; i < size; i++) {
            if (alarmsArray[i] == null) {
                alarmsArray[i] = new Alarm();
            }

            if (nodeList.item(i) != null) {
                alarmsArray[i].couponcode = nodeList.item(i).getTextContent();
            } else {
                alarmsArray[i].couponcode = "";
            }

        }

        // 쿠폰만료날짜
        nodeList = (NodeList) xpath.evaluate("//notify" + selectType + "_list/notify/limit_time", doc, XPathConstants.NODESET);

        for (int i = 0; i < size; i++) {
            if (alarmsArray[i] == null) {
                alarmsArray[i] = new Alarm();
            }

            if (nodeList.item(i) != null) {
                alarmsArray[i].limit_time = nodeList.item(i).getTextContent();
            } else {
                alarmsArray[i].limit_time = "";
            }

        }


        // Each page replaces its own rows and whatever follows them, and is added after the pages
        // before it. For example, page 2 keeps the 24 rows of page 1 and adds its own after them.
        AlarmArray.subList(Math.min((pageNo - 1) * 24, AlarmArray.size()), AlarmArray.size()).clear();

        for (int j = 0; j < size; j++) {
            AlarmArray.add(alarmsArray[j]);
        }

        setGridView();

    }

    /**
     * Shows each tab's unread count, capped at "99+" (150 shows as "99+"). A badge is hidden when
     * its count is zero or below.
     */
    private void setBadge() {
        menu1_badge = (TextView) findViewById(R.id.menu1_badge);
        menu2_badge = (TextView) findViewById(R.id.menu2_badge);
        menu3_badge = (TextView) findViewById(R.id.menu3_badge);

        if (AppAlarm.new_cnt1 > 0) {
            menu1_badge.setText(AppAlarm.new_cnt1 > 99 ? "99+" : String.valueOf(AppAlarm.new_cnt1));
            menu1_badge.setVisibility(View.VISIBLE);
            // Keeps the badge drawn above the tab button inside the frame.
            alarm1.bringChildToFront(menu1_badge);
        } else {
            menu1_badge.setText("");
            menu1_badge.setVisibility(View.GONE);
        }

        if (AppAlarm.new_cnt2 > 0) {
            menu2_badge.setText(AppAlarm.new_cnt2 > 99 ? "99+" : String.valueOf(AppAlarm.new_cnt2));
            menu2_badge.setVisibility(View.VISIBLE);
            alarm2.bringChildToFront(menu2_badge);
        } else {
            menu2_badge.setText("");
            menu2_badge.setVisibility(View.GONE);
        }

        if (AppAlarm.new_cnt3 > 0) {
            menu3_badge.setText(AppAlarm.new_cnt3 > 99 ? "99+" : String.valueOf(AppAlarm.new_cnt3));
            menu3_badge.setVisibility(View.VISIBLE);
            alarm3.bringChildToFront(menu3_badge);
        } else {
            menu3_badge.setText("");
            menu3_badge.setVisibility(View.GONE);
        }
    }

    /**
     * In non-parent mode, child_id is sent as "id" and parent_id as "campus_ID".
     */
    private void getAlarmData(String child_id, String parent_id, String phone) {
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {
                Object[] result = new Object[4];
                result[0] = "0";
                result[1] = "0";
                result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
                result[3] = null;
                try {
                    WebUtil webUtil = new WebUtil(AlarmRenewalActivity.this);

                    if (YBMUtils.LOGIN_MODE == 0) { // 학부모
                        webUtil.setParam("phone", phone);
                        webUtil.setParam("child_id", child_id);
                        webUtil.setParam("parent_id", parent_id);
                        webUtil.setParam("encrypt", "1");

                        result = XmlParser.post(getApplicationContext(), "https://www.notice-server.example/mobile/engloo/App_noti_list.asp", webUtil.getParam(), 4);
                    } else {
                        webUtil.setParam("phone", phone);
                        webUtil.setParam("id", child_id);
                        webUtil.setParam("campus_ID", parent_id);
                        webUtil.setParam("encrypt", "1");

                        result = XmlParser.post(getApplicationContext(), "https://www.notice-server.example/mobile/engloo/Campus_noti.asp", webUtil.getParam(), 4);
                    }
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

                if (IS_OK.equals(result[0])) {
                    sparse = (SparseArray<AppAlarm>) result[3];

                    // onClick ignores a tap on the current tab, so selectType is first set to
                    // another value. This makes the same tab reload and restyle.
                    switch (selectType) {
                        case 1:
                            selectType = 2;
                            onClick(alarm1Button);
                            break;
                        case 2:
                            selectType = 1;
                            onClick(alarm2Button);
                            break;
                        case 3:
                            selectType = 1;
                            onClick(alarm3Button);
                            break;
                    }

                } else {
                    Message message = new Message();
                    message.what = ALERT_HANDLER;
                    message.obj = result[2];
                    handler.sendMessage(message);
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                if (pDialog == null) {
                    pDialog.setCancelable(false);
                    pDialog.show();
                }

                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * The adapter is created once; later loads only notify it. Clearing scrollEnd lets the next
     * arrival at the bottom request another page.
     */
    private void setGridView() {
        if (gridview != null) {
            if (gridAdapter == null) {
                gridAdapter = new GridAdapter();
                gridview.setAdapter(gridAdapter);
            } else {
                gridAdapter.notifyDataSetChanged();
            }
        }

        setBadge();
        if (pDialog != null)
            pDialog.dismiss();

        scrollEnd = false;
    }


    int pageNo = 1;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Alarm alarm = AlarmArray.get(position);

        // An unread notice is first reported to the server. The detail opens from
        // ReadCheckAsyncTask only when that succeeds. The row is marked read and the counts drop
        // at once, but badges redraw only on the next setBadge.
        if ("N".equalsIgnoreCase(alarm.read_chk)) {
            new ReadCheckAsyncTask(alarm).execute();
            alarm.read_chk = "Y";
            AlarmArray.set(position, alarm);

            if (selectType == 1)
                AppAlarm.new_cnt1--;
            if (selectType == 2)
                AppAlarm.new_cnt2--;
            if (selectType == 3)
                AppAlarm.new_cnt3--;

            InfoSingleton info = InfoSingleton.getInstance();

            // info.new1 never drops below zero here.
            if (info.new1 > 0) {
                info.new1--;
            }

        } else {
            // An already read notice opens its detail directly, with no server call.
            Intent intent = new Intent(this, AlarmDetailDailog.class);

            intent.putExtra("date", alarm.date);
            intent.putExtra("content", alarm.contents);
            intent.putExtra("receiver", alarm.receiver);
            intent.putExtra("kind", alarm.kind);
            intent.putExtra("couponcode", alarm.couponcode);
            intent.putExtra("limit_time", alarm.limit_time);

            startActivity(intent);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alarm1_button:
                // A tap on the current tab does nothing, so no reload happens.
                if (selectType == 1)
                    return;
                selectType = 1;
                // Every tab change starts again at page 1 with a fresh list before loading.
                pageNo = 1;
                AlarmArray = new ArrayList<Alarm>();

                loadData();
                if (YBMUtils.LOGIN_MODE == 0) {
                    alarm1.setBackground(getResources().getDrawable(R.drawable.pay_top_border_on));
                    alarm2.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                    alarm1Button.setTextColor(getResources().getColor(R.color.onText));
                    alarm2Button.setTextColor(getResources().getColor(R.color.offText));
                } else {
                    alarm1.setBackground(getResources().getDrawable(R.drawable.pay_top_border_on));
                    alarm2.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                    alarm1Button.setTextColor(getResources().getColor(R.color.onText));
                    alarm2Button.setTextColor(getResources().getColor(R.color.offText));
                    // In non-parent mode the write button is visible only on tab 1.
                    writeButton.setVisibility(View.VISIBLE);
                }
                alarm3.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                alarm3Button.setTextColor(getResources().getColor(R.color.offText));
                break;
            case R.id.alarm2_button:
                if (selectType == 2)
                    return;
                selectType = 2;
                pageNo = 1;
                AlarmArray = new ArrayList<Alarm>();
                loadData();
                if (YBMUtils.LOGIN_MODE == 0) {
                    alarm1.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                    alarm2.setBackground(getResources().getDrawable(R.drawable.pay_top_border_on));
                    alarm1Button.setTextColor(getResources().getColor(R.color.offText));
                    alarm2Button.setTextColor(getResources().getColor(R.color.onText));
                } else {
                    alarm1.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                    alarm2.setBackground(getResources().getDrawable(R.drawable.pay_top_border_on));
                    alarm1Button.setTextColor(getResources().getColor(R.color.offText));
                    alarm2Button.setTextColor(getResources().getColor(R.color.onText));
                    writeButton.setVisibility(View.GONE);
                }
                alarm3.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                alarm3Button.setTextColor(getResources().getColor(R.color.offText));
                break;
            case R.id.alarm3_button:
                if (selectType == 3)
                    return;
                selectType = 3;
                pageNo = 1;
                AlarmArray = new ArrayList<Alarm>();
                loadData();
                if (YBMUtils.LOGIN_MODE == 0) {
                    alarm1.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                    alarm2.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                    alarm1Button.setTextColor(getResources().getColor(R.color.offText));
                    alarm2Button.setTextColor(getResources().getColor(R.color.offText));
                } else {
                    alarm1.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                    alarm2.setBackground(getResources().getDrawable(R.drawable.pay_top_border_off));
                    alarm1Button.setTextColor(getResources().getColor(R.color.offText));
                    alarm2Button.setTextColor(getResources().getColor(R.color.offText));
                    writeButton.setVisibility(View.GONE);
                }
                alarm3.setBackground(getResources().getDrawable(R.drawable.pay_top_border_on));
                alarm3Button.setTextColor(getResources().getColor(R.color.onText));
                break;


            case R.id.home_button:
                goMain();
                break;
            case R.id.menu_button:
                Intent intent = new Intent(this, MenuActivity.class);
                intent.putExtra("menu_id", "alarm");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;

            case R.id.write_button:
                Intent writeIntent = new Intent(this, WriteNoticeActivity.class);
                writeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(writeIntent);
                finish();
                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK leads to MainActivity. Other results fall through to
        // super.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                Intent intent = new Intent(AlarmRenewalActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ALERT_HANDLER shows an error alert and LOGIN_DU shows a notice whose confirm logs out.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case ALERT_HANDLER:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                // This matches the exact text checkLogin sends when offline, so changing one means
                // changing the other. That message gets only a confirm button. Any other error
                // gets a retry that reruns checkLogin and a confirm that finishes the screen.
                if (msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.")) {
                    builder.setMessage(msg.obj.toString());
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                } else {
                    builder.setMessage(msg.obj.toString());
                    builder.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(AlarmRenewalActivity.this, "phone_number"), preferences.getString("push_reg_id", ""), null);
                        }
                    });

                    builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }


                builder.show();
                break;
            case LOGIN_DU:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(msg.obj.toString());
                alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logout();
                    }
                });
                alertDialog.show();
                break;
        }
    }

    /**
     * Returns false so the touch is not consumed and other listeners still receive it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Reads the outer AlarmArray field on every call, so it follows a replaced list. The item id
     * is the row position.
     */
    private class GridAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Container container;

        GridAdapter() {
            inflater = LayoutInflater.from(AlarmRenewalActivity.this);
        }

        @Override
        public int getCount() {
            return AlarmArray.size();
        }

        @Override
        public Object getItem(int position) {
            return AlarmArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is stored in the view's tag, so recycled rows skip the findViewById
            // lookups.
            if (convertView == null) {
                container = new Container();
                convertView = inflater.inflate(R.layout.activity_alarm_row_new, parent, false);
                container.title = (TextView) convertView.findViewById(R.id.date_textview);
                container.content = (TextView) convertView.findViewById(R.id.content_textview);
                container.newImage = (ImageView) convertView.findViewById(R.id.new_image);

                convertView.setTag(container);
            } else {
                container = (Container) convertView.getTag();
            }

            Alarm alarm = AlarmArray.get(position);

            // The "new" icon shows for any read_chk other than "Y" or "y", including null.
            if ("Y".equalsIgnoreCase(alarm.read_chk)) {
                container.newImage.setVisibility(View.GONE);
            } else {
                container.newImage.setVisibility(View.VISIBLE);
            }

            container.title.setText(alarm.date);
            container.content.setText(alarm.contents);


            return convertView;
        }

        class Container {
            TextView title;
            TextView content;
            ImageView newImage;
        }
    }

    /**
     * Reports one notice, by alarm.id, as read and opens its detail on success. On failure the
     * error dialog appears, and its retry reruns checkLogin, not this report.
     */
    private class ReadCheckAsyncTask extends AsyncTask<Void, Void, Object[]> {
        private Alarm alarm;

        public ReadCheckAsyncTask(Alarm alarm) {
            this.alarm = alarm;
        }

        @Override
        protected Object[] doInBackground(Void... voids) {

            Object[] result = new Object[4];
            result[0] = "0";
            result[1] = "0";
            result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
            result[3] = null;
            try {
                WebUtil webUtil = new WebUtil(AlarmRenewalActivity.this);
                InfoSingleton info = InfoSingleton.getInstance();
                // The type and id choice mirror checkLogin: LOGIN_MODE 0 gives "1", which sends
                // parent and child ids.
                webUtil.setParam("type", String.valueOf(YBMUtils.LOGIN_MODE + 1));
                webUtil.setParam("phone", YBMEnglooPreference.getValue(AlarmRenewalActivity.this, "phone_number"));
                webUtil.setParam("ID", "1".equals(String.valueOf(YBMUtils.LOGIN_MODE + 1)) ? info.parentId : info.managerId);
                webUtil.setParam("c_ID", "1".equals(String.valueOf(YBMUtils.LOGIN_MODE + 1)) ? info.selectedChildID : info.campus_id);
                webUtil.setParam("idx", alarm.id);
                webUtil.setParam("encrypt", "1");

                result = XmlParser.post(getApplicationContext(), "https://www.notice-server.example/mobile/engloo/App_read_check.asp", webUtil.getParam(), 0);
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

            if (IS_OK.equals(result[0])) {
                Intent intent = new Intent(AlarmRenewalActivity.this, AlarmDetailDailog.class);

                intent.putExtra("date", alarm.date);
                intent.putExtra("content", alarm.contents);
                intent.putExtra("receiver", alarm.receiver);
                intent.putExtra("kind", alarm.kind);
                intent.putExtra("couponcode", alarm.couponcode);
                intent.putExtra("limit_time", alarm.limit_time);

                startActivity(intent);
            } else {
                Message message = new Message();
                message.what = ALERT_HANDLER;
                message.obj = result[2];
                handler.sendMessage(message);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


    }
}
