/*
 * Runs the signed-in home screen for either a parent or a school account, choosing the layout in
 * onCreate from YBMUtils.LOGIN_MODE and InfoSingleton.admin_kind. Server data reaches the shared
 * InfoSingleton through background AsyncTasks: checkLogin validates the session, then loadData
 * runs getParentAppMainInfo or getManagerAppMainInfo, and each successful fetch redraws the screen
 * through setParentMain, setManagerMain or setTeacherMain. Every onResume and every manual refresh
 * re-runs checkLogin, and failures or duplicate logins travel as messages through the BaseHandler
 * to handleMessage, whose dialogs offer retry or logout. A push type in the launch intent can send
 * the user straight to another screen, and most menu taps start another activity and finish this
 * one. Parents can also replace or clear the selected child's photo, which is cropped, uploaded as
 * multipart form data and mirrored into InfoSingleton.arr_pic for the pager.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.reginald.swiperefresh.CustomSwipeRefreshLayout;
import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseActivityMain;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.Photo;
import com.pelmera.ybmengloo.vals.PreferencesValues;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;
import com.pelmera.ybmengloo.views.parent_child_view_pagerAdapter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import net.gotev.uploadservice.MultipartUploadRequest;

/**
 * 앱 메인 화면
 */
public class MainActivity extends BaseActivityMain implements View.OnClickListener, IOnHandlerMessage, HandlerValues,
        ErrorCode, PreferencesValues {

    /**
     * Parent-mode pager with one page per child; the selected index is kept in
     * InfoSingleton.info_CurrentPosition so later redraws reopen the same child.
     */
    private ViewPager pager;

    /**
     * Built anew on every setParentMain call; the photo upload and delete paths call
     * notifyDataSetChanged on it, so they rely on setParentMain having run at least once.
     */
    private parent_child_view_pagerAdapter pagerAdapter;

    /**
     * Assigned only in manager mode, inside setBadge, and stays null in parent mode.
     */
    private TextView menu3_badge;

    /**
     * Found only by setParentMain, so it exists only on the parent layout.
     */
    private CustomSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Request code sent with the ChildrenSelectDialog launch in onClick.
     */
    private final int REQUEST_CHILD_SELECT = 0;

    /**
     * Request code whose result is either a camera capture, with no data Uri, or a gallery pick,
     * with a data Uri; onActivityResult tells the two apart that way.
     */
    public final int FILECHOOSER_CAMERA = 2004;
    /**
     * Request code for the crop step; its result is read back from Photo.cameraImageUri, not from
     * the returned intent.
     */
    public final int CROP_IMAGE = 2005;
    /**
     * Gallery Uri stored in onActivityResult right before the no-argument uploadMultipart reads
     * it.
     */
    public Uri ImageUri = null;

    /**
     * Takes this activity as its IOnHandlerMessage target; BACK_PRESS, ALERT_HANDLER and LOGIN_DU
     * messages sent through it are the cases handleMessage switches on, so background tasks can
     * raise dialogs from the main thread.
     */
    private BaseHandler handler = new BaseHandler(this);

    /**
     * The layout is set before initMenu so the views it looks up exist: parent mode gets the
     * parent layout, otherwise admin_kind "N" selects the teacher layout and any other value, null
     * included, the manager layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("jaeun", "main create");
        if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
            setContentView(R.layout.activity_main_parent_new);

            // A "delete" extra equal to "true" in any letter case clears the current child's
            // photo; the null check first means a missing extra simply skips this.
            if (getIntent().getStringExtra("delete") != null && getIntent().getStringExtra("delete").equalsIgnoreCase("true")) {
                deletePicture();
            }

            // Parent mode draws right away from data already in InfoSingleton, before init has
            // wired the bottom menu.
            initMenu();
        } else {
            if ("N".equals(InfoSingleton.getInstance().admin_kind)) {
                setContentView(R.layout.activity_main_teacher_new);
            } else {
                setContentView(R.layout.activity_main_manager_new);
            }
            initMenu();
        }

        // This branch looks at admin_kind only, not at the mode; init wires four menu buttons plus
        // the menu layout, init_teacher wires two, and both assign the preferences field that
        // refresh, onResume, the retry dialog and logout read.
        if ("N".equals(InfoSingleton.getInstance().admin_kind)) {
            init_teacher();
        } else {
            init();
        }
    }

    /**
     * Asks the server to clear the selected child's photo by posting the same child_ID, parent_ID
     * and phone fields that uploadMultipart sends, but with a file part named filepath that holds
     * no bytes. The reply body is read and dropped, and onPostExecute clears the local photo
     * whatever the server answered.
     */
    private void deletePicture() {
        new AsyncTask<Void, Void, String>() {

            String resp = null;
            String phone = YBMEnglooPreference.getValue(MainActivity.this, "phone_number");

            @Override
            protected String doInBackground(Void... param) {
                Object[] result = new Object[] {
                        "-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null
                };

                // Multipart framing: every part opens with CRLF, two dashes and the boundary, and
                // the body closes with the boundary followed by two more dashes.
                final String NEWLINE = "\r\n";
                final String PREFIX = "--";
                // Must be the same string as the boundary announced in the Content-Type header
                // below, or the server cannot split the parts.
                final String BOUNDARY = "---------------------------147f3a7k8e0s9a8g3e14664998827";

                InfoSingleton info = InfoSingleton.getInstance();

                try {
                    URL connectUrl = new URL("https://www.cyberesls.com/mobile/engloo/app_fileupok.asp");

                    // Output has to be enabled before getOutputStream is called, and caching is
                    // off so the POST always reaches the server.
                    HttpURLConnection conn = (HttpURLConnection)connectUrl.openConnection();
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                    // DataOutputStream.writeBytes keeps only the low byte of each char, so every
                    // value written through it must be ASCII to arrive unchanged.
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                    dos.writeBytes(NEWLINE + PREFIX + BOUNDARY + NEWLINE);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + "child_ID" + "\"" + NEWLINE + NEWLINE);
                    // String.valueOf turns a null ID into the text "null" instead of throwing, so
                    // a missing ID is still sent.
                    dos.writeBytes(String.valueOf(info.selectedChildID));

                    dos.writeBytes(NEWLINE + PREFIX + BOUNDARY + NEWLINE);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + "parent_ID" + "\"" + NEWLINE + NEWLINE);
                    dos.writeBytes(String.valueOf(info.parentId));

                    dos.writeBytes(NEWLINE + PREFIX + BOUNDARY + NEWLINE);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + "phone" + "\"" + NEWLINE + NEWLINE);
                    dos.writeBytes(String.valueOf(phone));

                    dos.writeBytes(NEWLINE + PREFIX + BOUNDARY + NEWLINE);
                    // File part with an empty filename; no bytes follow its headers before the
                    // closing boundary on the next write.
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + "filepath" + "\"; filename=\"" + "" + "\"" + NEWLINE);
                    dos.writeBytes("Content-Type: image/jpeg" + NEWLINE + NEWLINE);

                    // Closing delimiter, boundary plus two trailing dashes, ends the form body.
                    dos.writeBytes(NEWLINE + PREFIX + BOUNDARY + PREFIX + NEWLINE);

                    dos.flush();

                    // getResponseCode sends the request and waits; 200 and 201 read the normal
                    // input stream, any other code reads the error stream so the connection is
                    // drained either way.
                    int resCode = conn.getResponseCode();
                    BufferedReader br;
                    StringBuffer sbuf = null;
                    if (resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_CREATED) {
                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        sbuf = new StringBuffer();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sbuf.append(line);
                        }
                        br.close();
                    } else {
                        br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        sbuf = new StringBuffer();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sbuf.append(line);
                        }
                        br.close();
                    }

                    dos.close();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    result[2] = "데이터 통신에 실패했습니다.";
                }

                return resp;
            }

            @Override
            protected void onPostExecute(String strFromDoInBg) {
                // Blanks the photo entry at the current page and the current child_pic, then
                // redraws the pager so the cleared photo shows at once.
                InfoSingleton.getInstance().arr_pic.set(InfoSingleton.getInstance().info_CurrentPosition, "");
                InfoSingleton.getInstance().child_pic = "";

                pagerAdapter.notifyDataSetChanged();

                super.onPostExecute(strFromDoInBg);
            };

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            };
        }.execute();
    }

    /**
     * Parent mode needs no request here because the parent data was loaded before this screen
     * opened; other modes fetch campus main info first and draw only after it returns status "1".
     */
    private void initMenu() {
        InfoSingleton info = InfoSingleton.getInstance();
        if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
            // 학부모
            setParentMain();
        } else {
            // 관리자
            getManagerAppMainInfo(info.managerId, info.campus_id, YBMEnglooPreference.getValue(MainActivity.this, "phone_number"));
        }
    }

    /**
     * Each return to this screen re-validates the session. The type sent is LOGIN_MODE + 1 as
     * text, and checkLogin sends parent IDs when that text is "1" and manager IDs otherwise;
     * success then runs loadData, so the screen is redrawn with fresh data on every resume.
     */
    @Override
    public void onResume() {
        Log.d("jaeun", "main resume");
        // preferences is already set here, because onCreate assigns it in init or init_teacher
        // before the activity resumes.
        checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(MainActivity.this, "phone_number"), preferences.getString("push_reg_id", ""), null);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 뒤로가기
     */
    int backcount = 0;
    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms close the app. The first press arms backcount and posts
        // BACK_PRESS with a delay. handleMessage resets the counter on that message, so a later
        // press starts over.
        if (backcount < 1) {
            backcount = 1;

            Toast.makeText(getApplicationContext(), "뒤로 버튼을 한번 더 누르면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show();

            handler.sendEmptyMessageDelayed(BACK_PRESS, 2000);
        } else {
            // Stored login keys are wiped first unless auto-login was chosen; killProcess then
            // ends the app, so nothing after it can be relied on to run.
            setRemoveKey();
            android.os.Process.killProcess(android.os.Process.myPid());
            super.onBackPressed();
        }
    }

    /**
     * 로그인 저장값 없애기
     */
    private void setRemoveKey() {
        // Only the auto-login flag that is checked differs by mode; both branches blank the same
        // four keys, and commit writes them synchronously, which matters because the process is
        // killed right after.
        if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
            if (!preferences.getBoolean("parent_auto_login", false)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("phone_number", "");
                editor.putString("manager_id_save", "");
                editor.putString("child_name_key", "");
                editor.putString("child_id_key", "");
                editor.commit();
            }
        } else {
            if (!preferences.getBoolean("manager_auto_login", false)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("phone_number", "");
                editor.putString("manager_id_save", "");
                editor.putString("child_name_key", "");
                editor.putString("child_id_key", "");
                editor.commit();
            }
        }
    }

    /**
     * 데이터 새로고침 및 메뉴 버튼 클릭 포커스 처리
     */
    private SharedPreferences preferences = null;
    /**
     * Assigns the preferences field declared just above from the private "login" file; it stays
     * null until this or init_teacher runs. The parent date uses getToDateWithWeek_v2, other modes
     * getToDateWithWeek.
     */
    private void init() {
        preferences = getSharedPreferences("login", MODE_PRIVATE);
        if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
            ((TextView) findViewById(R.id.date_textview)).setText(YBMUtils.getToDateWithWeek_v2());
        } else {
            ((TextView) findViewById(R.id.date_textview)).setText(YBMUtils.getToDateWithWeek());
        }

        findViewById(R.id.refresh_button).setOnClickListener(this);

        findViewById(R.id.menu1_button).setOnClickListener(this);
        findViewById(R.id.menu2_button).setOnClickListener(this);
        findViewById(R.id.menu3_button).setOnClickListener(this);
        findViewById(R.id.menu4_button).setOnClickListener(this);

        // Each of the four bottom buttons gets a quarter of the display width in pixels, e.g. a
        // 1080 px wide screen gives 270 px per button, so the row fills the screen exactly.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        // requestLayout after setLayoutParams makes the new width take effect on the next layout
        // pass; the same three steps repeat for each button.
        ViewGroup.LayoutParams m1_param = findViewById(R.id.menu1_button).getLayoutParams();
        m1_param.width = screenWidth / 4;
        findViewById(R.id.menu1_button).setLayoutParams(m1_param);
        findViewById(R.id.menu1_button).requestLayout();

        ViewGroup.LayoutParams m2_param = findViewById(R.id.menu2_button).getLayoutParams();
        m2_param.width = screenWidth / 4;
        findViewById(R.id.menu2_button).setLayoutParams(m2_param);
        findViewById(R.id.menu2_button).requestLayout();

        ViewGroup.LayoutParams m3_param = findViewById(R.id.menu3_button).getLayoutParams();
        m3_param.width = screenWidth / 4;
        findViewById(R.id.menu3_button).setLayoutParams(m3_param);
        findViewById(R.id.menu3_button).requestLayout();

        ViewGroup.LayoutParams m4_param = findViewById(R.id.menu4_button).getLayoutParams();
        m4_param.width = screenWidth / 4;
        findViewById(R.id.menu4_button).setLayoutParams(m4_param);
        findViewById(R.id.menu4_button).requestLayout();

        InfoSingleton info = InfoSingleton.getInstance();

        // Both the menu button and the surrounding menu layout open the side menu through the same
        // onClick case.
        findViewById(R.id.menu_button).setOnClickListener(this);
        findViewById(R.id.menu_layout).setOnClickListener(this);
    }

    /**
     * 데이터 새로고침 및 메뉴 버튼 클릭 포커스 처리
     */
    private void init_teacher() {
        // Same preferences file as init, so refresh and logout behave alike for teachers.
        preferences = getSharedPreferences("login", MODE_PRIVATE);
        ((TextView) findViewById(R.id.date_textview)).setText(YBMUtils.getToDateWithWeek());

        findViewById(R.id.refresh_button).setOnClickListener(this);

        findViewById(R.id.menu1_button).setOnClickListener(this);
        findViewById(R.id.menu2_button).setOnClickListener(this);

        // Only two buttons exist here, yet each still gets a quarter of the screen, e.g. 270 px of
        // 1080, the same width init gives the four-button row.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        ViewGroup.LayoutParams m1_param = findViewById(R.id.menu1_button).getLayoutParams();
        m1_param.width = screenWidth / 4;
        findViewById(R.id.menu1_button).setLayoutParams(m1_param);
        findViewById(R.id.menu1_button).requestLayout();

        ViewGroup.LayoutParams m2_param = findViewById(R.id.menu2_button).getLayoutParams();
        m2_param.width = screenWidth / 4;
        findViewById(R.id.menu2_button).setLayoutParams(m2_param);
        findViewById(R.id.menu2_button).requestLayout();

        InfoSingleton info = InfoSingleton.getInstance();
        findViewById(R.id.menu_button).setOnClickListener(this);
    }

    /**
     * Re-requests the main info for the current mode; the matching task redraws the screen only on
     * status "1", and checkLogin calls this as its success step.
     */
    private void loadData() {
        InfoSingleton info = InfoSingleton.getInstance();

        if(YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE){
            getParentAppMainInfo(info.selectedChildID, info.parentId, YBMEnglooPreference.getValue(MainActivity.this, "phone_number"));
        } else {
            getManagerAppMainInfo(info.managerId, info.campus_id, YBMEnglooPreference.getValue(MainActivity.this, "phone_number"));
        }
    }

    /**
     * 메인 화면 정보 설정
     */
    private void setParentMain() {
        // Builds the parent screen from the InfoSingleton fields of the selected child. It runs
        // from initMenu and again after each successful parent fetch, so every step here must be
        // safe to repeat.
        InfoSingleton info = InfoSingleton.getInstance();

        swipeRefreshLayout = (CustomSwipeRefreshLayout)findViewById(R.id.layout_refresh);
        // Short pull distance of 50 before the refresh gesture fires.
        swipeRefreshLayout.setTriggerDistance(50);
        swipeRefreshLayout.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 새로고침
                checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(MainActivity.this, "phone_number"), preferences.getString("push_reg_id", ""), null);
                // refreshComplete is called at once, so the spinner stops before checkLogin's
                // request ends; the redraw arrives later through loadData.
                swipeRefreshLayout.refreshComplete();
            }
        });

        pager = (ViewPager)findViewById(R.id.viewpager);
        // A fresh adapter on every call means the pager is rebuilt from the latest InfoSingleton
        // lists after each fetch.
        pagerAdapter = new parent_child_view_pagerAdapter(MainActivity.this);
        pager.setAdapter(pagerAdapter);
        // Restores the page the user last chose, kept across redraws in info_CurrentPosition.
        pager.setCurrentItem(info.info_CurrentPosition);

        CircleIndicator indicator = (CircleIndicator)findViewById(R.id.indicator);
        // The dots follow the pager, one per child page.
        indicator.setViewPager(pager);

        TextView notice_textview = (TextView)findViewById(R.id.notice_textview);
        notice_textview.setOnClickListener(this);

        findViewById(R.id.attendance_layout).setOnClickListener(this);
        findViewById(R.id.studyinfo_layout).setOnClickListener(this);

        // Null or blank times show "--:--", e.g. an inTime of " " trims to empty and displays as
        // "--:--".
        if (info.inTime != null && !"".equals(info.inTime.trim())) {
            ((TextView) findViewById(R.id.intime_textview)).setText(info.inTime);
        } else {
            ((TextView) findViewById(R.id.intime_textview)).setText("--:--");
        }

        if (info.outTime != null && !"".equals(info.outTime.trim())) {
            ((TextView) findViewById(R.id.outtime_textview)).setText(info.outTime);
        } else {
            ((TextView) findViewById(R.id.outtime_textview)).setText("--:--");
        }

        ((TextView) findViewById(R.id.today_study_textview)).setText((info.todayChasi != null && !"".equals(info.todayChasi) ? "[" + info.todayChasi + "]\n" : "") + info.todayStudy);
        // The study line set above gets the period in brackets on its own line when todayChasi is
        // non-empty, e.g. todayChasi "3" and todayStudy "Unit 1" show "[3]\nUnit 1"; otherwise
        // only todayStudy shows.
        notice_textview.setText(info.notice);

        // On each swipe, the entries at the new index in the parallel arr_* lists are copied into
        // InfoSingleton's single-child fields, which requests, uploads and other screens read.
        // Every list must hold an entry for every page, or get throws IndexOutOfBoundsException.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int info_CurrentPosition) {
                InfoSingleton info = InfoSingleton.getInstance();

                // Saved first so redraws reopen this page and photo uploads or deletes target this
                // child's entry.
                info.info_CurrentPosition = info_CurrentPosition;

                //출석정보 세팅
                if (info.arr_inTime.get(info_CurrentPosition).toString() != null && !"".equals(info.arr_inTime.get(info_CurrentPosition).toString().trim())) {
                    ((TextView)findViewById(R.id.intime_textview)).setText(info.arr_inTime.get(info_CurrentPosition).toString());
                } else {
                    ((TextView)findViewById(R.id.intime_textview)).setText("--:--");
                }

                if (info.arr_outTime.get(info_CurrentPosition).toString() != null && !"".equals(info.arr_outTime.get(info_CurrentPosition).toString().trim())) {
                    ((TextView)findViewById(R.id.outtime_textview)).setText(info.arr_outTime.get(info_CurrentPosition).toString());
                } else {
                    ((TextView)findViewById(R.id.outtime_textview)).setText("--:--");
                }

                ((TextView)findViewById(R.id.today_study_textview)).setText((info.arr_todayChasi.get(info_CurrentPosition).toString() != null && !"".equals(info.arr_todayChasi.get(info_CurrentPosition).toString()) ? "[" + info.arr_todayChasi.get(info_CurrentPosition).toString() + "]\n" : "") + info.arr_todayStudy.get(info_CurrentPosition).toString());
                notice_textview.setText(info.arr_notice.get(info_CurrentPosition).toString());

                //기타 정보 세팅
                info.selectedChildID = info.id.get(info_CurrentPosition).toString();
                info.selectedChildName = info.name.get(info_CurrentPosition).toString();

                info.campus_name = info.arr_campus_name.get(info_CurrentPosition).toString();
                info.campus_id = info.arr_campus_id.get(info_CurrentPosition).toString();
                info.term_s = info.arr_term_s.get(info_CurrentPosition).toString();
                info.term_e = info.arr_term_e.get(info_CurrentPosition).toString();
                info.inTime = info.arr_inTime.get(info_CurrentPosition).toString();
                info.outTime = info.arr_outTime.get(info_CurrentPosition).toString();
                info.todayChasi = info.arr_todayChasi.get(info_CurrentPosition).toString();
                info.todayStudy = info.arr_todayStudy.get(info_CurrentPosition).toString();
                info.notice = info.arr_notice.get(info_CurrentPosition).toString();

                info.notice_id = info.arr_notice_id.get(info_CurrentPosition).toString();
                info.notice_num = info.arr_notice_num.get(info_CurrentPosition).toString();
                info.notice_url = info.arr_notice_url.get(info_CurrentPosition).toString();
                info.curriname = info.arr_curriname.get(info_CurrentPosition).toString();

                // The photo entry follows the page too, so an upload after swiping lands in the
                // right slot.
                info.child_pic = info.arr_pic.get(info_CurrentPosition).toString();

                // badge 처리
                setBadge(info);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });

        // badge 처리
        setBadge(info);

        // Push type from the launch intent. Only types starting with "1" are acted on here, and
        // since the intent stays the same, this check runs again on every redraw.
        String type = getIntent().getStringExtra("type");

        if (type != null && !"".equals(type) && type.startsWith("1")) {
            if("101".equals(type) || "107".equals(type)){
                // Parent pushes from 101 to 106 navigate only when the pushed stu_id equals the
                // child selected now; a push without a stu_id navigates nowhere.
                if(info.selectedChildID.equals(getIntent().getStringExtra("stu_id"))){
                    goAlarm(-1,1);
                }
            }else if("102".equals(type)){
                if(info.selectedChildID.equals(getIntent().getStringExtra("stu_id"))) {
                    goAlarm(-1, 2);
                }
            }else if("103".equals(type)){
                if(info.selectedChildID.equals(getIntent().getStringExtra("stu_id"))){
                    goAlarm(-1,3);
                }
            }else if("104".equals(type)){
                if(info.selectedChildID.equals(getIntent().getStringExtra("stu_id"))) {
                    goNotice();
                }
            }else if("105".equals(type)){
                if(info.selectedChildID.equals(getIntent().getStringExtra("stu_id"))) {
                    goNotice();
                }
            }else if("106".equals(type)){
                if(info.selectedChildID.equals(getIntent().getStringExtra("stu_id"))) {
                    goPay();
                }
            }
            else if ("201".equals(type)) {
                goAlarm(-1, 1);
            } else if ("202".equals(type)) {
                goAlarm(-1, 2);
            } else if ("203".equals(type)) {
                goAlarm(-1, 3);
            } else if ("204".equals(type)) {
                goNotice();
            } else if ("205".equals(type)) {
                goNotice();
            }else if(type.equals("108")){
                // Type 108 opens the push detail screen with its index, type, stu_id and
                // report_url. Its extra is then removed so the redraw after the next refresh does
                // not open it again, while the other push types finish this activity instead.
                Intent intent = new Intent(MainActivity.this, PushDetailActivity.class);
                intent.putExtra("index", getIntent().getStringExtra("index"));
                intent.putExtra("type", getIntent().getStringExtra("type"));
                intent.putExtra("stu_id", getIntent().getStringExtra("stu_id"));
                if(getIntent().getStringExtra("type").equals("108"))
                {
                    intent.putExtra("report_url",getIntent().getStringExtra("report_url"));
                }
                else if(getIntent().getStringExtra("type").equals("107"))
                {
                    intent.putExtra("couponcode",getIntent().getStringExtra("couponcode"));
                    intent.putExtra("messageEx",getIntent().getStringExtra("messageEx"));
                }
                startActivity(intent);
                getIntent().removeExtra("type");
            }
        }
    }

    /**
     * 원 진입 화면 설정
     */
    private void setManagerMain() {
        // Manager header shows the admin and campus names, then the first entry of each of the two
        // alarm lists.
        InfoSingleton info = InfoSingleton.getInstance();

        ((TextView) findViewById(R.id.student_textview)).setText(info.admin_name);
        ((TextView) findViewById(R.id.campus_textview)).setText(info.campus_name);

        // A null list leaves its text view as the layout set it; an empty list shows the no-notice
        // text, and a non-empty one shows element 0 as a space, its date, two spaces and its
        // contents.
        if (info.alarm1Array != null) {
            if (info.alarm1Array.size() > 0) {
                TextView parent_notice1_textview = (TextView)findViewById(R.id.parent_notice1_textview);

                parent_notice1_textview.setText(" " + info.alarm1Array.get(0).date + "  " + info.alarm1Array.get(0).contents);
                parent_notice1_textview.setVisibility(View.VISIBLE);
            } else {
                TextView parent_notice1_textview = (TextView)findViewById(R.id.parent_notice1_textview);

                parent_notice1_textview.setText(" " + "알림장 내용이 없습니다.");
                parent_notice1_textview.setVisibility(View.VISIBLE);
            }
        }

        if (info.alarm2Array != null) {
            if (info.alarm2Array.size() > 0) {
                TextView company_notice1_textview = (TextView)findViewById(R.id.company_notice1_textview);

                company_notice1_textview.setText(" " + info.alarm2Array.get(0).date + "  " + info.alarm2Array.get(0).contents);
                company_notice1_textview.setVisibility(View.VISIBLE);
            } else {
                TextView company_notice1_textview = (TextView)findViewById(R.id.company_notice1_textview);

                company_notice1_textview.setText(" " + "알림장 내용이 없습니다.");
                company_notice1_textview.setVisibility(View.VISIBLE);
            }
        }

        TextView notice_textview = (TextView)findViewById(R.id.notice_textview);
        notice_textview.setText(info.notice);
        notice_textview.setOnClickListener(this);

        // Date, alarm and write buttons all route through onClick; the alarm views open the alarm
        // screen on its first tab.
        findViewById(R.id.date_layout).setOnClickListener(this);
        findViewById(R.id.parent_alarm).setOnClickListener(this);
        findViewById(R.id.campus_alarm).setOnClickListener(this);
        findViewById(R.id.write_alarm_button).setOnClickListener(this);

        // badge 처리
        setBadge(info);

        // Manager pushes start with "2": 201 to 203 open the alarm screen on tabs 1 to 3, and 204
        // and 205 open the notice list.
        String type = getIntent().getStringExtra("type");

        if (type != null && !"".equals(type) && type.startsWith("2")) {
            if ("201".equals(type)) {
                goAlarm(-1, 1);
            } else if ("202".equals(type)) {
                goAlarm(-1, 2);
            } else if ("203".equals(type)) {
                goAlarm(-1, 3);
            } else if ("204".equals(type)) {
                goNotice();
            } else if ("205".equals(type)) {
                goNotice();
            }
        }
    }

    /**
     * 강사(admin_kind="N") 진입 화면 설정
     */
    private void setTeacherMain() {
        // Same header as the manager screen but with only the parent alarm list; here the date
        // text view, not date_layout, opens the student list.
        InfoSingleton info = InfoSingleton.getInstance();

        ((TextView) findViewById(R.id.student_textview)).setText(info.admin_name);
        ((TextView) findViewById(R.id.campus_textview)).setText(info.campus_name);

        if (info.alarm1Array != null) {
            if (info.alarm1Array.size() > 0) {
                TextView parent_notice1_textview = (TextView)findViewById(R.id.parent_notice1_textview);

                parent_notice1_textview.setText(" " + info.alarm1Array.get(0).date + "  " + info.alarm1Array.get(0).contents);
                parent_notice1_textview.setVisibility(View.VISIBLE);
            } else {
                TextView parent_notice1_textview = (TextView)findViewById(R.id.parent_notice1_textview);

                parent_notice1_textview.setText(" " + "알림장 내용이 없습니다.");
                parent_notice1_textview.setVisibility(View.VISIBLE);
            }
        }

        findViewById(R.id.parent_alarm).setOnClickListener(this);
        findViewById(R.id.date_textview).setOnClickListener(this);
        findViewById(R.id.write_alarm_button).setOnClickListener(this);

        // badge 처리
        setBadge(info);

        String type = getIntent().getStringExtra("type");

        // Teachers act only on pushes 201 and 202; any other "2" type leaves them on this screen.
        if (type != null && !"".equals(type) && type.startsWith("2")) {
            if ("201".equals(type)) {
                goAlarm(-1, 1);
            } else if ("202".equals(type)) {
                goAlarm(-1, 2);
            }
        }
    }

    /**
     * badge 처리
     */
    private void setBadge(InfoSingleton info) {
        // Looked up on every call because the layout can differ by mode; menu3_badge is read only
        // when MANAGER_MODE is active.
        TextView menu2_badge = (TextView)findViewById(R.id.menu2_badge);

        if (YBMUtils.LOGIN_MODE == YBMUtils.MANAGER_MODE) {
            menu3_badge = (TextView)findViewById(R.id.menu3_badge);
        }

        if (info.new1 > 0) {
            // Counts above 99 show "99+", e.g. new1 = 150 shows "99+" and 7 shows "7"; zero or a
            // negative count hides the badge with GONE so it takes no space.
            menu2_badge.setText(info.new1 > 99 ? "99+" : String.valueOf(info.new1));
            menu2_badge.setVisibility(View.VISIBLE);
        } else {
            menu2_badge.setText("");
            menu2_badge.setVisibility(View.GONE);
        }

        // Parents have no third badge, so new3 is ignored outside manager mode.
        if (YBMUtils.LOGIN_MODE == YBMUtils.MANAGER_MODE) {
            if (info.new3 > 0) {
                menu3_badge.setText(info.new3 > 99 ? "99+" : String.valueOf(info.new3));
                menu3_badge.setVisibility(View.VISIBLE);
            } else {
                menu3_badge.setText("");
                menu3_badge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Parent App 메인 정보 가져오기
     *
     * @param child_id
     * @param parent_id
     * @param phone
     */
    private void getParentAppMainInfo(String child_id, String parent_id, String phone) {
        // Fetches the selected child's main info. The reply is an Object[] whose element 0 is the
        // status and element 2 a message; on success the screen is redrawn from InfoSingleton
        // through setParentMain.
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... param) {
                // Defaults used when post throws: status "0" and a network-failure message, so
                // onPostExecute treats a thrown request as a failure.
                Object[] result = new Object[]{
                        "0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null
                };
                try {
                    WebUtil webutil = new WebUtil(MainActivity.this);
                    webutil.setParam("phone", phone);
                    webutil.setParam("child_id", child_id);
                    webutil.setParam("parent_id", parent_id);
                    webutil.setParam("encrypt", "1");

                    result = XmlParser.post(getApplicationContext(), "https://www.cyberesls.com/mobile/engloo/App_Main_v2.asp", webutil.getParam(), 3);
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
                // pDialog comes from the base activity and may be null, so every use is guarded.
                if (pDialog != null) {
                    pDialog.dismiss();
                }

                // Only status "1" counts as success. The default status "0" sends a failure to
                // ALERT_HANDLER, which offers retry or logout.
                if ("1".equals(result[0])) {
                    setParentMain();
                } else {
                    Message message = new Message();
                    message.what = ALERT_HANDLER;
                    message.obj = result[2];
                    handler.sendMessage(message);
                }

                super.onPostExecute(result);
            };

            @Override
            protected void onPreExecute() {
                // The progress dialog cannot be cancelled while the request runs, so the screen
                // stays blocked until onPostExecute dismisses it.
                if (pDialog != null) {
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
                super.onPreExecute();
            };
        }.execute();
    }

    /**
     * School App 메인 정보 가져오기
     *
     * @param id
     * @param campus_id
     * @param phone
     */
    private void getManagerAppMainInfo(String id, String campus_id, String phone) {
        // Same pattern as the parent fetch but with the campus endpoint and its own parameter
        // names, Phone, ID and campus_ID.
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... param) {
                Object[] result = new Object[]{
                        "0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null
                };
                try {
                    WebUtil webutil = new WebUtil(MainActivity.this);
                    webutil.setParam("Phone", phone);
                    webutil.setParam("ID", id);
                    webutil.setParam("campus_ID", campus_id);
                    webutil.setParam("encrypt", "1");

                    result = XmlParser.post(getApplicationContext(), "https://www.cyberesls.com/mobile/engloo/Campus_Main.asp", webutil.getParam(), 9);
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

                // On success, admin_kind "N" draws the teacher screen and any other value the
                // manager screen, matching the layout onCreate chose.
                if ("1".equals(result[0])) {
                    InfoSingleton info = InfoSingleton.getInstance();

                    if ("N".equals(info.admin_kind)) {
                        setTeacherMain();
                    } else {
                        setManagerMain();
                    }
                } else {
                    Message message = new Message();
                    message.what = ALERT_HANDLER;
                    message.obj = result[2];
                    handler.sendMessage(message);
                }

                super.onPostExecute(result);
            };

            @Override
            protected void onPreExecute() {
                if (pDialog != null) {
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
                super.onPreExecute();
            };
        }.execute();
    }

    /**
     * Log in 인증
     *
     * @param phone
     */
    private void checkLogin(final String type, final String phone, final String deviceid, final Intent intent) {
        // With neither Wi-Fi nor mobile data, no request is made; the offline text sent here must
        // match the string handleMessage compares against, or the dialog offers retry and logout
        // instead of a single OK.
        if (!YBMUtils.checkWIFI(this) && !YBMUtils.check3G(MainActivity.this)) {
            Message message = new Message();
            message.what = ALERT_HANDLER;
            message.obj = "네트워크에 연결 할 수 없습니다.";
            handler.sendMessage(message);
        } else {
            new AsyncTask<Void, Void, Object[]>() {

                @Override
                protected Object[] doInBackground(Void... param) {
                    // Default status "-1" sends a thrown exception to the generic error branch,
                    // kept apart from "0", which means a duplicate login.
                    Object[] result = new Object[]{
                            "-1", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null
                    };

                    InfoSingleton info = InfoSingleton.getInstance();

                    try {

                        WebUtil webutil = new WebUtil(MainActivity.this);
                        webutil.setParam("type", type);
                        webutil.setParam("phone", phone);
                        webutil.setParam("device_ID", deviceid);
                        // os_type is fixed at "2" for every call from this client.
                        webutil.setParam("os_type", "2");
                        // A type of "1" sends the parent ID and selected child ID; any other type
                        // sends the manager ID and campus ID.
                        webutil.setParam("ID", "1".equals(type) ? info.parentId : info.managerId);
                        webutil.setParam("c_ID", "1".equals(type) ? info.selectedChildID : info.campus_id);
                        webutil.setParam("encrypt", "1");

                        result = XmlParser.post(getApplicationContext(),
                                "https://www.cyberesls.com/mobile/engloo/app_login_check_v2.asp",
                                webutil.getParam(), 10);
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
                    // Three outcomes: "1" is a valid session, "0" a duplicate login, and anything
                    // else, "-1" included, an error that offers retry.
                    if ("1".equals(result[0])) {
                        // Every caller in this class passes null, so success here refreshes the
                        // badges and reloads the data; a non-null intent would be started instead.
                        if (intent == null) {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            InfoSingleton info = InfoSingleton.getInstance();
                            // badge 처리
                            setBadge(info);

                            // 데이터 새로 가져오기
                            loadData();
                        } else {
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            startActivity(intent);
                        }
                    } else if ("0".equals(result[0])) {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }
                        Message message = new Message();
                        message.what = LOGIN_DU;
                        message.obj = getResources().getString(R.string.login_du_text);
                        handler.sendMessage(message);
                    } else {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }
                        Message message = new Message();
                        message.what = ALERT_HANDLER;
                        message.obj = result[2];
                        handler.sendMessage(message);
                    }
                    super.onPostExecute(result);
                };

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                };
            }.execute();
        }
    }

    /**
     * 알림 보기
     */
    private void goAlarm(int id, int selectType) {
        // The tab comes from the tapped view: alarm1_layout gives 1, alarm2_layout gives 2, and
        // any other id, including the -1 passed by push handling, uses the selectType argument,
        // e.g. tapping campus_alarm passes 1 through onClick. This activity then finishes, so
        // leaving the alarm screen does not return here.
        Intent intent = new Intent(MainActivity.this, AlarmRenewalActivity.class);

        if (id == R.id.alarm1_layout) {
            intent.putExtra("selectType", 1);
        } else if (id == R.id.alarm2_layout) {
            intent.putExtra("selectType", 2);
        } else {
            intent.putExtra("selectType", selectType);
        }

        startActivity(intent);

        finish();
    }

    /**
     * 결제 안내 - 원장
     */
    private void goNoPay() {
        // Like the other go helpers below, starts its target and finishes this screen so it is not
        // left on the back stack.
        Intent intent = new Intent(MainActivity.this, NoPayListActivity.class);

        startActivity(intent);

        finish();
    }

    /**
     * 결제 안내 - 학부모
     */
    private void goPay() {
        Intent intent = new Intent(MainActivity.this, PayActivity.class);

        startActivity(intent);

        finish();
    }

    /**
     * 이벤트 보기
     */
    private void goEvent() {
        Intent intent = new Intent(MainActivity.this, EventActivity.class);

        startActivity(intent);

        finish();
    }

    /**
     * 학습보고서 보기
     */
    private void goReport() {
        Intent intent = new Intent(MainActivity.this, ReportActivity.class);

        startActivity(intent);

        finish();
    }

    /**
     * 공지사항 보기
     */
    private void goNotice() {
        Intent intent = new Intent(MainActivity.this, NoticeActivity.class);

        startActivity(intent);

        finish();
    }

    /**
     * 사진 앨범 보기
     */
    private void goPhoto() {
        Intent intent = new Intent(MainActivity.this, PhotoAlbumListActivity.class);

        startActivity(intent);

        finish();
    }

    /**
     * 버튼 클릭 이벤트
     */
    @Override
    public void onClick(View v) {
        // Only views given this listener in init, init_teacher or the setMain methods reach here,
        // so cases for ids missing from the current layout stay idle.
        switch (v.getId()) {
            // All of these open attendance for parents and the student list for school accounts,
            // then finish this screen.
            case R.id.date_layout:
            case R.id.date_textview:
            case R.id.attendance_layout:
            case R.id.studyinfo_layout:
            case R.id.menu1_button:
                if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
                    Intent intent = new Intent(MainActivity.this, AttendanceActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, StudentListActivity.class);
                    startActivity(intent);
                }

                finish();
                break;
            // Opens the child picker for a result, keyed by REQUEST_CHILD_SELECT.
            case R.id.child_select_button:
                Intent childSelectIntent = new Intent(MainActivity.this, ChildrenSelectDialog.class);
                startActivityForResult(childSelectIntent, REQUEST_CHILD_SELECT);
                break;
            case R.id.refresh_button:
                // 새로고침
                checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(MainActivity.this, "phone_number"), preferences.getString("push_reg_id", ""), null);
                break;

            // All go to goAlarm with a default tab of 1; only alarm1_layout and alarm2_layout
            // replace it, with 1 and 2.
            case R.id.alarm1_layout:
            case R.id.alarm2_layout:
            case R.id.parent_alarm:
            case R.id.campus_alarm:
            case R.id.menu2_button:
            	goAlarm(v.getId(), 1);
                break;
            // Parents get the report screen, teachers a not-ready notice, and managers the notice
            // list.
            case R.id.menu3_button:
                if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
                    goReport();
                } else {
                    if ("N".equals(InfoSingleton.getInstance().admin_kind)) {
                        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(MainActivity.this);
                        alertDlgBuilder.setPositiveButton("확인", null);

                        alertDlgBuilder.setMessage("준비중입니다.");
                        alertDlgBuilder.show();

                    } else {
                        goNotice();
                    }
                }
                break;
            // Parents see their payment screen, school accounts the unpaid list.
            case R.id.menu4_button:
                if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
                    goPay();
                } else {
                    goNoPay();
                }
                break;
            case R.id.menu5_button:
                if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
                    Intent i = new Intent(MainActivity.this, PayActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(MainActivity.this, NoPayListActivity.class);
                    startActivity(i);
                }
                finish();
                break;
            case R.id.menu6_button:
                AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDlgBuilder.setPositiveButton("확인", null);

                alertDlgBuilder.setMessage("준비중입니다.");
                alertDlgBuilder.show();
                break;
            // Opens the current notice in the detail screen, passing its URL and a form-style POST
            // body built from the current IDs joined with "&", e.g. for parents child_id,
            // parent_id, phone, type=2, idx and num.
            case R.id.notice_textview:
                InfoSingleton info = InfoSingleton.getInstance();
                Intent noticeIntent = new Intent(MainActivity.this, NoticeEventDetailActivity.class);
                noticeIntent.putExtra("menutype", MenuManager.MENU4);

                if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE) {
                    noticeIntent.putExtra("url", InfoSingleton.getInstance().notice_url);
                    noticeIntent.putExtra("post", "child_id=" + info.selectedChildID + "&parent_id=" + info.parentId + "&phone=" + YBMEnglooPreference.getValue(MainActivity.this, "phone_number") + "&type=2&idx=" + info.notice_id + "&num=" + info.notice_num);
                } else {
                    noticeIntent.putExtra("url", info.notice_url);
                    noticeIntent.putExtra("post", "id=" + info.managerId + "&campus_ID=" + info.campus_id + "&phone=" + YBMEnglooPreference.getValue(MainActivity.this, "phone_number") + "&type=2&idx=" + info.notice_id + "&num=" + info.notice_num + "&camp_name=" + info.campus_name);
                }

                startActivity(noticeIntent);
                finish();
                break;
            case R.id.write_alarm_button:
                Intent writeIntent = new Intent(MainActivity.this, WriteNoticeActivity.class);
                startActivity(writeIntent);
                finish();
                break;
            case R.id.setting_button:
                Intent settingIntent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(settingIntent);
                finish();
                break;
            // The side menu opens with a slide animation and this screen is not finished, so it
            // remains underneath.
            case R.id.menu_layout:
            case R.id.menu_button:
                Intent menuIntent = new Intent(MainActivity.this, MenuActivity.class);
                menuIntent.putExtra("menu_id", "main");
                startActivity(menuIntent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
        }
    }

    /**
     * Removes every saved login value, resets InfoSingleton, zeroes the launcher badge and returns
     * to the login screen.
     */
    private void logout() {
        SharedPreferences.Editor autoLoginEdit = preferences.edit();

        autoLoginEdit.putBoolean("parent_auto_login", false);
        autoLoginEdit.putBoolean("manager_auto_login", false);
        // SharedPreferences.Editor applies clear() before any puts at commit, whatever the call
        // order, so the two auto-login flags are written as false after everything else in "login"
        // is removed.
        autoLoginEdit.clear();
        autoLoginEdit.commit();

        InfoSingleton.getInstance().clearLogout();

        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);

        // CLEAR_TOP with SINGLE_TOP reuses a login activity already on the stack and removes the
        // activities above it.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The badge count is reset in the same file, and the BADGE_COUNT_UPDATE broadcast names
        // this package and IntroActivity with a count of 0 so a launcher that listens for it drops
        // the icon badge.
        preferences.edit().putInt("badge_count", 0).commit();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
        intent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
        sendBroadcast(intent);

        // Login starts before finish so the app never shows an empty stack in between.
        startActivity(loginIntent);
        finish();
    }

    /**
     * Routes photo results: a camera capture is cropped first and uploaded from the crop result,
     * while a gallery pick is uploaded directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case FILECHOOSER_CAMERA:
                if (resultCode == RESULT_OK) {
                    // A null result intent is replaced with an empty one so the getData check
                    // below treats it as a camera capture instead of throwing.
                    if (intent == null) {
                        intent = new Intent();
                    }
                    if (intent.getData() == null) { //camera로 들어옴
                        // N and later use the crop path that grants Uri permissions; older
                        // versions use the simple implicit crop intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cropImage();
                        } else {
                            cropImage(Photo.cameraImageUri);
                        }
                    } else { //갤러리로부터 들어옴
                        // A gallery pick keeps its Uri in ImageUri, which uploadMultipart resolves
                        // to a file path.
                        ImageUri = intent.getData();
                        uploadMultipart();
                    }
                }
                break;
            case CROP_IMAGE:
                // The cropper was told through EXTRA_OUTPUT to write over Photo.cameraImageUri, so
                // the result is read back from there; a cancelled crop sends nothing.
                if (resultCode == RESULT_OK)
                    uploadMultipart(getRealPathFromURI(Photo.cameraImageUri));
                break;
        }
        // super still receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Crop for devices before N: an implicit CROP intent at a 3:4 aspect, with the output written
     * back over Photo.cameraImageUri so the CROP_IMAGE branch finds it there.
     */
    private void cropImage(Uri imgUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imgUri, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Photo.cameraImageUri);
        startActivityForResult(intent, CROP_IMAGE);
    }

	/**
	 * On N and later a content Uri shared with another app needs explicit grants, so read and
	 * write permission is granted to the stock camera package and to the first activity that
	 * resolves the crop intent, and the grant flags are also set on the intent. With no resolver,
	 * a cancelled toast is shown and nothing starts.
	 */
	public void cropImage() {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                grantUriPermission("com.android.camera", Photo.cameraImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            }
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(Photo.cameraImageUri, "image/*");

            // Finds the activities that can handle the crop action; the first one found is used
            // without showing a chooser.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(cropIntent, 0);
            if (list.size() == 0) {
                Toast.makeText(this, "취소 되었습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                grantUriPermission(list.get(0).activityInfo.packageName, Photo.cameraImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            Toast.makeText(this, "용량이 큰 사진의 경우 시간이 오래 걸릴 수 있습니다.", Toast.LENGTH_SHORT).show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 3);
            cropIntent.putExtra("aspectY", 4);
            cropIntent.putExtra("scale", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // With return-data false the cropped image is written to the EXTRA_OUTPUT Uri rather
            // than returned as a bitmap inside the result intent.
            cropIntent.putExtra("return-data", false);

            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Photo.cameraImageUri);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            // Create a new Intent object from the old intent
            // (important as it keeps all Intent object data)
            final Intent i = new Intent(cropIntent);

            // setComponent below makes the copied intent explicit, so exactly the package that got
            // the grants receives it.
            ResolveInfo res = list.get(0);

            // For Android N
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                grantUriPermission(res.activityInfo.packageName, Photo.cameraImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            startActivityForResult(i, CROP_IMAGE);
        } catch (Exception e) {
            Toast.makeText(this, "이미지 파일을 찾을 수가 없습니다.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Turns the crop output Uri into a file path for the uploader.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj;

        // A Uri whose path already starts with /storage is taken as a file path and returned as
        // is.
        if (contentUri.getPath().startsWith("/storage")) {
            return contentUri.getPath();
        }
        // Otherwise it must be a document Uri whose id is type:number, e.g. "image:42" splits into
        // "image" and "42" and 42 is used; an id without a colon makes split[1] throw.
        final String docId = DocumentsContract.getDocumentId(contentUri);
        final String[] split = docId.split(":");
        final String id = split[1];

        proj = new String[]{android.provider.MediaStore.Files.FileColumns.DATA};
        // The numeric id is placed straight into the selection, matching one row of the external
        // files table.
        String sel = android.provider.MediaStore.Files.FileColumns._ID + " = " + id;

        Uri uri = MediaStore.Files.getContentUri("external");

        Cursor cursor = getContentResolver().query(uri, proj, sel, null, null);
        try {
            int column_index = cursor.getColumnIndex(proj[0]);
            // No matching row returns null, and the finally block closes the cursor on both paths.
            if (cursor.moveToFirst()) {
                return cursor.getString(column_index);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Gallery upload: resolves ImageUri to a file path, shows it in the pager at once, then passes
     * the upload to the upload service, which runs it in the background and retries up to 2 times.
     * Its parameters are the same fields deletePicture posts to the same endpoint.
     */
    public void uploadMultipart()
    {
        final InfoSingleton info = InfoSingleton.getInstance();
        String parentId = info.parentId;
        String childId = info.selectedChildID;
        String phone = YBMEnglooPreference.getValue(MainActivity.this, "phone_number");

        //getting the actual path of the image
        String path = getPath(ImageUri);

        // The local path is stored before the upload completes, so the pager shows the new photo
        // right away even if the upload later fails.
        info.arr_pic.set(info.info_CurrentPosition, path);
        info.child_pic = info.arr_pic.get(info.info_CurrentPosition);

        pagerAdapter.notifyDataSetChanged();

        //Uploading code
        try {
            //Creating a multi part request
            new MultipartUploadRequest(this, "https://www.cyberesls.com/mobile/engloo/app_fileupok.asp")
                    .addFileToUpload(path, "filepath") //Adding file
                    .addParameter("parent_ID", parentId) //Adding text parameter to the request
                    .addParameter("child_ID", childId) //Adding text parameter to the request
                    .addParameter("phone", phone)
                    .setMaxRetries(2)
                    .startUpload(); //Starting the upload
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Crop upload: same steps as the gallery version, but the caller supplies the path already
     * resolved from Photo.cameraImageUri.
     */
    public void uploadMultipart(final String filePath) {
        final InfoSingleton info = InfoSingleton.getInstance();
        String parentId = info.parentId;
        String childId = info.selectedChildID;
        String phone = YBMEnglooPreference.getValue(MainActivity.this, "phone_number");

        info.arr_pic.set(info.info_CurrentPosition, filePath);
        info.child_pic = info.arr_pic.get(info.info_CurrentPosition);

        pagerAdapter.notifyDataSetChanged();

        //Uploading code
        try {
            //Creating a multi part request
            new MultipartUploadRequest(this, "https://www.cyberesls.com/mobile/engloo/app_fileupok.asp")
                    .addFileToUpload(filePath, "filepath") //Adding file
                    .addParameter("parent_ID", parentId) //Adding text parameter to the request
                    .addParameter("child_ID", childId) //Adding text parameter to the request
                    .addParameter("phone", phone)
                    .setMaxRetries(2)
                    .startUpload(); //Starting the upload
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * 문서 Uri 로부터 사진 파일 경로를 불러온다
     */
    public String getPath(Uri uri) {
        // Column 0 of the picked Uri's first row is taken as its document id, and only the text
        // after the last colon is kept, e.g. "image:42" gives "42"; with no colon lastIndexOf
        // returns -1 and the whole id is kept.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String documentId = cursor.getString(0);
        documentId = documentId.substring(documentId.lastIndexOf(":") + 1);

        cursor.close();

        // That id is looked up as _ID in the external images table, and the DATA column of the
        // first row gives the file path.
        cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media._ID + " = ? ", new String[]{documentId}, null);
        cursor.moveToFirst();
        String result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        return result;
    }

    /**
     * BACK_PRESS resets the back-press counter, ALERT_HANDLER shows an error, and LOGIN_DU reports a
     * duplicate login. Both dialogs are not cancelable, so one of their buttons must be pressed.
     */
    @Override
    public void handleMessage(Message msg) {
        // Runs on the thread that owns the handler, so dialogs raised by background tasks are
        // built here.
        switch (msg.what) {
            case BACK_PRESS:
                // Reset after the 2000 ms delay set in onBackPressed, so a late second press asks
                // again instead of closing.
                backcount = 0;
                break;
            case ALERT_HANDLER:
                final AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDlgBuilder.setCancelable(false);
                // The offline text from checkLogin gets a single OK button that only closes the
                // dialog; every other message offers retry or logout.
                if ((msg.obj.toString()).equals("네트워크에 연결 할 수 없습니다.")) {
                    alertDlgBuilder.setMessage(msg.obj.toString());
                    alertDlgBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    alertDlgBuilder.setMessage(msg.obj.toString());
                    alertDlgBuilder.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry repeats the same check that onResume makes, so success reloads
                            // the screen and failure shows this dialog again.
                            checkLogin(String.valueOf(YBMUtils.LOGIN_MODE + 1), YBMEnglooPreference.getValue(MainActivity.this, "phone_number"), preferences.getString("push_reg_id", ""), null);
                        }
                    });
                    alertDlgBuilder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the error logs out and returns to the login screen.
                            logout();
                        }
                    });
                }
                alertDlgBuilder.show();
                break;
            // A duplicate login offers only one button, and it logs out, so the session cannot
            // continue from here.
            case LOGIN_DU:
                AlertDialog.Builder logoutDlgBuilder = new AlertDialog.Builder(MainActivity.this);
                logoutDlgBuilder.setCancelable(false);

                logoutDlgBuilder.setMessage(msg.obj.toString());
                logoutDlgBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });

                logoutDlgBuilder.show();
        }
    }
}
