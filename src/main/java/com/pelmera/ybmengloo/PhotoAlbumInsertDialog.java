/*
 * Takes an album name in a transparent window without a title and posts it, with the campus id and
 * the manager id from InfoSingleton. onClick checks the name and calls insertAlbum, which runs the
 * request on an AsyncTask while the loading dialog shows. On success the activity finishes with
 * result code 1. On failure, the server's message or a fallback one goes through the handler, and
 * handleMessage shows it in an alert.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;

import java.io.IOException;

/**
 * Adds an album to the manager's campus (extra type "insert"). On success the result is 1, which
 * makes PhotoAlbumListActivity load its list again.
 */
public class PhotoAlbumInsertDialog extends BaseActivity implements IOnHandlerMessage, HandlerValues, ErrorCode, View.OnClickListener {
    private BaseHandler handler = new BaseHandler(this);
    private EditText albumNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));    // 다이얼로그 배경 투명
        setContentView(R.layout.popup_album_insert);

        albumNameEdit = (EditText) findViewById(R.id.album_name_edittext);
        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                String albumName = albumNameEdit.getText().toString().trim();
                // The name is trimmed first, so a name of only spaces counts as empty and no
                // request is sent.
                if ("".equals(albumName)) {
                    Message msg = new Message();
                    msg.what = ALERT_HANDLER;
                    msg.obj = "앨범 이름을 입력해주세요.";
                    handler.sendMessage(msg);
                } else {
                    insertAlbum(albumName);
                }
                break;
            case R.id.close_button:
                finish();
                break;
        }
    }

    private void insertAlbum(final String albumName) {
        new AsyncTask<Void, Void, Object[]>() {
            // Returned as it is when the request throws before post returns; index 2 holds the
            // message that the alert shows.
            Object[] result = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};

            @Override
            protected Object[] doInBackground(Void... params) {
                try {
                    InfoSingleton info = InfoSingleton.getInstance();
                    WebUtil param = new WebUtil(PhotoAlbumInsertDialog.this);
                    param.setParam("campus_id", info.campus_id);
                    param.setParam("id", info.managerId);
                    param.setParam("album_name", albumName);
                    param.setParam("encrypt", "1");

                    // Replaces the fallback array; index 0 is the status compared with IS_OK, and
                    // index 2 is the message.
                    result = XmlParser.post(getApplicationContext(), "https://www.school-server.example/mobile/app/app_album_insert.asp", param.getParam(), XmlParser.BASIC_PARSER);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException and any other exception only change the fallback's message.
                    result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
                } catch (Exception e) {
                    e.printStackTrace();
                    result[2] = "데이터 통신에 실패했습니다.";
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object[] result) {
                // The loading dialog is dismissed before either branch, so it never stays over the
                // alert.
                if (pDialog != null)
                    pDialog.dismiss();

                if (IS_OK.equals(result[0])) {
                    // The result code is 1, which is not RESULT_OK (-1), so a caller has to test
                    // for 1.
                    setResult(1);
                    finish();
                } else {
                    Message msg = new Message();
                    msg.what = ALERT_HANDLER;
                    msg.obj = result[2];
                    handler.sendMessage(msg);
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                // Not cancelable, so Back cannot dismiss the loading dialog while the request
                // runs.
                pDialog.setCancelable(false);
                pDialog.show();
                super.onPreExecute();
            }
        }.execute();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case ALERT_HANDLER:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(msg.obj.toString());
                dialog.setPositiveButton("확인", null);
                dialog.show();
                break;
        }
    }
}
