/*
 * Shows a splash screen that checks whether the installed build is current before moving on.
 * onCreate clears leftover notifications and session data, saves the store version in the
 * background, then runs checkRunnable on a worker thread. checkVersion compares this package's
 * versionCode with the version in the server's XML reply. If the app is current, a handler message
 * triggers handleMessage, which forwards the launch extras to activity_Access and closes the
 * splash. Otherwise a non-cancelable dialog shows the server's msg text and sends the user to the
 * store.
 */
package com.pelmera.ybmengloo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.MarketVersionChecker;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.PreferencesValues;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@TargetApi(23)
public class IntroActivity extends BaseActivity implements IOnHandlerMessage,PreferencesValues {
    private final int INTRO_TIME = 2000;
    private BaseHandler handler = new BaseHandler(this);
    /**
     * Runs on the worker thread started by check(), because checkVersion does network I/O. On
     * success it posts message 0 to handler, and handleMessage below then leaves the splash;
     * handleMessage never reads the message's what value.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (checkVersion()) {
                handler.sendEmptyMessage(0);
            } else {
                // The update dialog must be built on the UI thread, since this runnable runs on a
                // background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
                        // Back and outside touches cannot dismiss the dialog, so the only way out
                        // is the button, which opens the store and finishes.
                        builder.setCancelable(false);
                        builder.setMessage(message);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                YBMUtils.downloadGooglePlay(IntroActivity.this,"com.pelmera.ybmengloo");
                                finish();
                            }
                        });
                        builder.show();
                    }
                });
            }
        };
    };
    /**
     * Written by checkVersion from the server's msg element and shown in the update dialog. It
     * stays empty when the reply has no version element or the request fails.
     */
    String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Runs before the version check, so notifications and the InfoSingleton instance from an
        // earlier session are gone before the next screen starts.
        clearData();

        // Runs at the same time as check(). Nothing here waits for it, so the saved market_version
        // may arrive after the user has left this screen.
        getMarketVersion();

        check();
    }

    /**
     * Fetches the store version off the UI thread and stores it under market_version in the login
     * preferences. commit() writes synchronously, which is acceptable here because it runs in
     * doInBackground; the task returns nothing.
     */
    private void getMarketVersion() {
        new AsyncTask<Void,String,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String mVersion = MarketVersionChecker.getMarketVersion(getPackageName());
                getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                        .putString("market_version",mVersion)
                        .commit();
                return null;

            }
        }.execute();

    }

    /**
     * Shows BaseActivity's progress dialog before the worker starts; checkVersion's finally block
     * dismisses it.
     */
    private void check() {
        pDialog.show();

        new Thread(checkRunnable).start();
    }

    /**
     * Returns true when the installed versionCode is at least the server's version. newVer starts
     * at 0, so a failed request, a non-numeric version or a reply without a version element all
     * let the app continue. Example: installed 12 and server 13 gives false and shows the update
     * dialog; installed 13 and server 13 gives true.
     */
    private boolean checkVersion() {
        int curVer = 0;
        int newVer = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            curVer = pInfo.versionCode;
            WebUtil webUtil = new WebUtil();
            webUtil.setFactor("appID", "com.pelmera.ybmengloo");
            InputStream is = webUtil.getStream("https://www.appserver.example/mobile/ETS_TOEIC/manager/version_check.asp");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DTDs so the server response cannot pull in external entities
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // setFeature throws ParserConfigurationException when the parser does not know the
                // feature, so entity expansion is switched off instead.
                factory.setExpandEntityReferences(false);
            }
            Document xmlDoc = factory.newDocumentBuilder().parse(is);
            webUtil.disconnect();
            NodeList itemVersions = xmlDoc.getElementsByTagName("version");
            if (itemVersions.getLength() > 0) {
                NodeList itemMessages = xmlDoc.getElementsByTagName("msg");
                // Only the first version and msg elements are used. A NumberFormatException from
                // parseInt falls into the catch below and leaves newVer at 0.
                newVer = Integer.parseInt(YBMUtils.getNodeValue(itemVersions, 0));
                message = YBMUtils.getNodeValue(itemMessages, 0);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The dismissal runs whether parsing succeeded or threw, and is posted to the UI
            // thread because dialogs may only be touched there. Setting pDialog to null makes a
            // second dismissal skip.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pDialog != null) {
                        pDialog.dismiss();
                        pDialog = null;
                    }
                }
            });
        }

        return curVer >= newVer;

    }

    /**
     * Cancels every notification this app has posted, drops the InfoSingleton instance, and logs
     * the stored push registration id, or "" when none is saved.
     */
    private void clearData() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();

        InfoSingleton.removeInstance();

        Log.d("jaeun",getSharedPreferences("login", Context.MODE_PRIVATE).getString("push_reg_id", ""));
    }

    /**
     * Copies stu_id, index and type from the launch intent; a missing extra is passed on as null.
     * A type of "108" also copies report_url, and "107" copies couponcode and messageEx. The null
     * check comes first because equals on a missing type would throw. Finishing removes the splash
     * from the back stack.
     */
    @Override
    public void handleMessage(Message msg) {
        Intent intent = new Intent(this,activity_Access.class);
        intent.putExtra("stu_id",getIntent().getStringExtra("stu_id"));
        intent.putExtra("index",getIntent().getStringExtra("index"));
        intent.putExtra("type",getIntent().getStringExtra("type"));
        if( getIntent().getStringExtra( "type" ) != null ) {
            if (getIntent().getStringExtra("type").equals("108")) {
                intent.putExtra("report_url", getIntent().getStringExtra("report_url"));
            } else if( getIntent().getStringExtra( "type" ).equals( "107" ) ){
                intent.putExtra("couponcode", getIntent().getStringExtra("couponcode"));
                intent.putExtra("messageEx", getIntent().getStringExtra("messageEx"));
            }
        }
        startActivity(intent);
        finish();
    }
}
