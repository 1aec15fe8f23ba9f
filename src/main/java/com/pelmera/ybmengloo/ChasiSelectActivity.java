/*
 * Lets the user pick a curriculum, then a step, then a lesson (chasi) for one student and date,
 * and registers that choice with the attendance server. On creation it compares a version string
 * from the curriculum server with the one saved in the "login" preferences, and downloads a fresh
 * SQLite curriculum file only when they differ. The three choosers read that local file, each
 * level filtered by the index chosen at the level above. A successful save returns the year, month
 * and today extras to the caller. Failures arrive as ALERT_HANDLER messages, whose dialog can
 * retry either the database check or the save.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.PreferencesValues;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ChasiSelectActivity extends BaseActivity implements View.OnClickListener, IOnHandlerMessage, HandlerValues, ErrorCode, PreferencesValues{
	
	/**
	 * Request code passed to finishActivity in saveFinish when this popup closes itself.
	 */
	private final int CHASI_SETTING_POPUP = 2;
	/**
	 * Expected to begin with a four-digit year, a separator, then a two-digit month, because
	 * saveFinish parses those character ranges.
	 */
	private String date;
	private String today;
	private String studentID;
	private String chasi;
	private String info;
	
	/**
	 * Alerts go through this handler rather than being shown directly, so background callbacks and
	 * click paths share one way of reporting errors; handleMessage builds the dialog for
	 * ALERT_HANDLER.
	 */
	private BaseHandler handler = new BaseHandler(this);
	
	/**
	 * Each list is reloaded from the database every time its chooser opens, so it holds only the
	 * rows of the last opened dialog.
	 */
	private ArrayList<Curriculum> curriArray = new ArrayList<Curriculum>();
	private ArrayList<Step> stepArray = new ArrayList<Step>();
	private ArrayList<Contents> ContentArray = new ArrayList<Contents>();
	
	private TextView curri_textview;
	private TextView step_textview;
	private TextView chasi_textview;
	private TextView contents_textview;
	
	/**
	 * Unlike selectContentArrayIndex, this and selectStepIndex hold the F_Index column value of
	 * the chosen row, not a list position. -1 means nothing is chosen yet.
	 */
	private int selectCurriIndex = -1;
	private int selectStepIndex = -1;
	/**
	 * Position within ContentArray, used by setCurri to pick the lesson to send. It also decides
	 * whether the retry button repeats the save or the database check.
	 */
	private int selectContentArrayIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or requesting the window feature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.popup_chasi);
		
		init();
	}
	
	private void init(){
		Intent intent = getIntent();
		date = intent.getStringExtra("date");
		studentID = intent.getStringExtra("studentID");
		chasi = intent.getStringExtra("chasi");
		info = intent.getStringExtra("info");
		today = intent.getStringExtra("today");
		
		findViewById(R.id.close_button).setOnClickListener(this);
		findViewById(R.id.finish_button).setOnClickListener(this);
		
		findViewById(R.id.curri_select_button).setOnClickListener(this);
		curri_textview = (TextView)findViewById(R.id.curri_textview);
		curri_textview.setOnClickListener(this);
		
		findViewById(R.id.step_select_button).setOnClickListener(this);
		step_textview = (TextView)findViewById(R.id.step_textview);
		step_textview.setOnClickListener(this);
		
		findViewById(R.id.chasi_select_button).setOnClickListener(this);
		chasi_textview = (TextView)findViewById(R.id.chasi_textview);
		chasi_textview.setOnClickListener(this);
		
		contents_textview = (TextView)findViewById(R.id.content_textview);
		// Shows the previously assigned lesson when the caller passed a non-blank chasi; a null or
		// whitespace-only chasi leaves the field empty.
		contents_textview.setText((chasi == null || "".equals(chasi.trim()) ? "" : "[" + chasi + "]\n" + info));
		
		// Runs on every creation, so the local database is brought up to date before the user can
		// open any chooser.
		checkCurri();
	}
	
	// Downloads the curriculum database when the server version differs from the stored one
	private void checkCurri(){
		// Both checks must fail for the alert. Its text is the one handleMessage treats as "no
		// network", so that dialog offers no retry.
		if(!YBMUtils.check3G(this) && !YBMUtils.checkWIFI(this)){
			Message msg = new Message();
			msg.what = ALERT_HANDLER;
			msg.obj = "네트워크에 연결 할 수 없습니다.";
			handler.sendMessage(msg);
		}else{
			new AsyncTask<Void, Void, String>(){
				@Override
				protected void onPreExecute() {
					// The dialog cannot be dismissed by the user while the check runs; only
					// onPostExecute closes it.
					pDialog.setCancelable(false);
					pDialog.show();
					super.onPreExecute();
				}
				@Override
				protected String doInBackground(Void... params) {
	                
	                HttpClient client = new DefaultHttpClient();
	                HttpGet get = new HttpGet();
	                
	                // Stays null when the version request fails. The download is then skipped and
	                // null reaches onPostExecute, which raises the retryable alert.
	                String version = null;

               		try {
               			get.setURI(new URI("http://curri-server.example/solution/mobile_englooapp/englooCurriDB.html"));
                   		HttpResponse response = client.execute(get);
                   		version = EntityUtils.toString(response.getEntity());
               		} catch (URISyntaxException e) {
               			e.printStackTrace();
               		} catch (ClientProtocolException e) {
               			e.printStackTrace();
               		} catch (IOException e) {
               			e.printStackTrace();
               		} catch (Exception e) {
               			e.printStackTrace();
               		}
					
					// "0" is the default when nothing is stored yet, so a first run downloads
					// unless the server answers exactly "0".
					if(version != null && !getSharedPreferences("login", 0).getString("curri_version", "0").equals(version)){
		                try {
		                	HttpURLConnection conn = (HttpURLConnection)new URL("http://curri-server.example/solution/mobile_englooapp/englooCurriDB.zip").openConnection();
		    				conn.setConnectTimeout(10000);
		    				conn.setUseCaches(false);
		    				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    					// Creates the databases directory first, because createNewFile
		    					// below fails if its parent does not exist.
		    					File file = getDatabasePath("englooCurriDB.sqlite").getParentFile();
		    					if(!file.exists()){
		    						file.mkdirs();
		    					}
		    					file = getDatabasePath("englooCurriDB.sqlite");
		    					// Deleting and re-creating the file means a new download never
		    					// appends to old content.
		    					file.delete();
		    					file.createNewFile();
		    					try (FileOutputStream fos = new FileOutputStream(file); InputStream is = conn.getInputStream()) {
	
			    					int readed = 0;
			    					byte[] buff = new byte[1024];
	
			    					// read returns -1 at end of stream, ending the loop; each pass
			    					// writes only the bytes actually read.
			    					while((readed = is.read(buff)) > 0) {
			    						fos.write(buff, 0, readed);
			    					}
	
		    					}
		    				} else {
		    					// no database came: the version is not stored, so the next check downloads again
		    					conn.disconnect();
		    					return null;
		    				}
		    				conn.disconnect();
		    			} catch (MalformedURLException e) {
		    				e.printStackTrace();
		    				return null;
		    			} catch (FileNotFoundException e) {
		    				e.printStackTrace();
		    				return null;
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    				return null; 
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    				return null;
		    			}
					}
					
					// Returned both when the download succeeded and when the stored version
					// already matched. Either way onPostExecute saves it, which is a no-op in the
					// matching case.
					return version;
				}
				
				@Override
				protected void onPostExecute(String result) {
					if(pDialog != null)
						pDialog.dismiss();
					
					// Null covers a failed version request and every failed download path. Because
					// the version is not saved then, the next check tries again.
					if(result == null){
						Message msg = new Message();
						msg.what = ALERT_HANDLER;
						msg.obj = "데이터를 불러오지 못했습니다.";
						handler.sendMessage(msg);
					}else{
						SharedPreferences.Editor editor = getSharedPreferences("login", 0).edit();
			    		editor.putString("curri_version", result);
			    		// Saved only after the file is fully written, so a crash mid-download
			    		// leaves the old version and forces another download.
			    		editor.commit();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}
	
	/**
	 * Sends the chosen lesson to the attendance server and closes the popup on success. It runs
	 * only from the finish button once all three levels are chosen, or from the retry button.
	 */
	private void setCurri(){
		if(!YBMUtils.check3G(this) && !YBMUtils.checkWIFI(this)){
			Message msg = new Message();
			msg.what = ALERT_HANDLER;
			msg.obj = "네트워크에 연결 할 수 없습니다.";
			handler.sendMessage(msg);
		}else{
			new AsyncTask<Void, Void, Object[]>(){
				@Override
				protected void onPreExecute() {
					pDialog.setCancelable(false);
					pDialog.show();
					super.onPreExecute();
				}
				@Override
				protected Object[] doInBackground(Void... params) {
					// Default result used if the post throws before returning: index 0 is a status
					// that cannot equal IS_OK, and index 2 is the message the alert will show.
					Object[] result = new Object[4];
					result[0] = "-1";
					result[1] = "0";
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
					result[3] = null;
					
					InfoSingleton info = InfoSingleton.getInstance();
					
					try {
						// A position into the ContentArray loaded when the lesson chooser was last
						// opened.
						Contents c = ContentArray.get(selectContentArrayIndex);
						WebUtil web = new WebUtil(ChasiSelectActivity.this);
						web.setParam("campus_ID", info.campus_id);
						web.setParam("admin_ID", info.managerId);
						web.setParam("student_ID", studentID);
						web.setParam("set_date", date);
						web.setParam("step_code", String.valueOf(c.stepCode));
						web.setParam("step", String.valueOf(c.step));
						web.setParam("curriculum_code", c.curriculumCode);
						web.setParam("encrypt", "1");
						
						// On success the server's parsed array replaces the default entirely, so
						// its index 0 decides whether saveFinish runs.
						result = XmlParser.post(getApplicationContext(), "https://attend-server.example/mobile/engloo/Campus_attend_curri_reg.asp", web.getParam(), 0);
					} catch (IOException e) {
						e.printStackTrace();
						// An IOException keeps the network-check message. Any other failure gets
						// the shorter generic one in the same slot.
						result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
					} catch (Exception e) {
						e.printStackTrace();
						result[2] = "데이터 통신에 실패했습니다.";
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(Object[] result) {
					if(pDialog != null)
						pDialog.dismiss();
					// A failed save posts the message with the lesson still chosen, so the alert's
					// retry button calls setCurri again.
					if(IS_OK.equals(result[0])){
						saveFinish();
					}else{
						Message msg = new Message();
						msg.what = ALERT_HANDLER;
						msg.obj = result[2];
						handler.sendMessage(msg);
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}
	
	/**
	 * Loads only rows flagged F_Useable=1, in F_Index order, opening and closing the read-only
	 * database on each call. An empty table gives an empty list and an empty dialog.
	 */
	private ArrayList<Curriculum> getCurriculum(){
		ArrayList<Curriculum> array = new ArrayList<Curriculum>();
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath("englooCurriDB.sqlite").toString(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select * from T_Curriculum where F_Useable=1 order by F_Index asc", null);
		int count = cursor.getCount();
		if(count > 0){
			// The loop runs exactly count times and stops advancing at the last row, so the cursor
			// is never moved past the end.
			cursor.moveToFirst();
			for(int i=0; i<count; i++){
				Curriculum curri = new Curriculum();
				curri.curriculumIndex = cursor.getInt(cursor.getColumnIndex("F_Index"));
				curri.curriculumName = cursor.getString(cursor.getColumnIndex("F_CurriculumName"));
				
				array.add(curri);
				if(!cursor.isLast())
					cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return array;
	}
	
	/**
	 * Filters steps by the curriculum's F_Index value (selectCurriIndex), not by its position in
	 * curriArray. F_Step is read as an int into stepName and shown as "Step - n".
	 */
	private ArrayList<Step> getStep(int curriIndex){
		ArrayList<Step> array = new ArrayList<Step>();
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath("englooCurriDB.sqlite").toString(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select * from T_Step where T_CurriculumIdx=" + curriIndex + " order by F_Index asc", null);
		int count = cursor.getCount();
		if(count > 0){
			cursor.moveToFirst();
			for(int i=0; i<count; i++){
				Step step = new Step();
				step.stepIndex = cursor.getInt(cursor.getColumnIndex("F_Index"));
				step.stepName = cursor.getInt(cursor.getColumnIndex("F_Step"));
				
				array.add(step);
				if(!cursor.isLast())
					cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return array;
	}
	
	/**
	 * Filters by the step's F_Index value. The fields read here are the ones setCurri posts
	 * (curriculumCode, step, stepCode) and the ones displayed (chasi, info).
	 */
	private ArrayList<Contents> getContents(int stepIndex){
		ArrayList<Contents> array = new ArrayList<Contents>();
		
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath("englooCurriDB.sqlite").toString(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select * from T_Contents where T_StepIdx=" + stepIndex + " order by F_Index asc", null);
		int count = cursor.getCount();
		if(count > 0){
			cursor.moveToFirst();
			for(int i=0; i<count; i++){
				Contents content = new Contents();
				content.chasi = cursor.getString(cursor.getColumnIndex("F_Chasi"));
				content.curriculumCode = cursor.getString(cursor.getColumnIndex("F_CurriculumCode"));
				content.info = cursor.getString(cursor.getColumnIndex("F_Info"));
				content.step = cursor.getInt(cursor.getColumnIndex("F_Step"));
				content.stepCode = cursor.getInt(cursor.getColumnIndex("F_StepCode"));
				array.add(content);
				if(!cursor.isLast())
					cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return array;
	}
	
	private void saveFinish(){
		Intent intent = new Intent();
		// Takes characters 0–3 as the year and 5–6 as the month. A date shorter than seven
		// characters throws StringIndexOutOfBoundsException, and non-digits there throw
		// NumberFormatException.
		intent.putExtra("year", Integer.parseInt(date.substring(0, 4)));
		intent.putExtra("month", Integer.parseInt(date.substring(5, 7)));
		intent.putExtra("today", today);
		setResult(RESULT_OK, intent);
		// Closes any activity this one started with request code 2 before finishing itself.
		finishActivity(CHASI_SETTING_POPUP);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.chasi_select_button:
		case R.id.chasi_textview:
			// The lesson chooser requires both upper levels, checked from the top down so the
			// first missing level is the one reported.
			if(selectCurriIndex < 0){
				Toast.makeText(getApplicationContext(), "커리큘럼을 먼저 선택해 주세요.", Toast.LENGTH_SHORT).show();
			}else if(selectStepIndex < 0){
				Toast.makeText(getApplicationContext(), "스텝을 먼저 선택해 주세요.",Toast.LENGTH_SHORT).show();
			}else{
				// Reloaded on every open. The dialog listener below reads ContentArray, so it sees
				// this fresh list.
				ContentArray = getContents(selectStepIndex);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				ListAdapter<Contents> array_adapter = new ListAdapter<Contents>(ChasiSelectActivity.this, ContentArray);
				builder.setAdapter(array_adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Contents contents = ContentArray.get(which);
						selectContentArrayIndex = which;
						// The same "[chasi] info" text goes to the row label on one line and to
						// the content area on two lines.
						chasi_textview.setText("[" + contents.chasi + "] " + contents.info);
						contents_textview.setText("[" + contents.chasi + "]\n" + contents.info);
					}
				});
				builder.show();
			}
			break;
		case R.id.close_button:
			finish();
			break;
		case R.id.curri_select_button:
		case R.id.curri_textview:
		{
			curriArray = getCurriculum();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ListAdapter<Curriculum> array_adapter = new ListAdapter<Curriculum>(ChasiSelectActivity.this, curriArray);
			builder.setAdapter(array_adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Curriculum curri = curriArray.get(which);
					// Choosing a curriculum clears the step and lesson, because those lists depend
					// on it and the old choices may not belong to the new one.
					selectCurriIndex = curri.curriculumIndex;
					selectStepIndex = -1;
					selectContentArrayIndex = -1;
					curri_textview.setText(curri.curriculumName);
					step_textview.setText("스텝 선택");
					chasi_textview.setText("차시 선택");
				}
			});
			builder.show();
			break;
		}
		case R.id.finish_button:
			// Each missing level gets its own toast, so setCurri only runs with all three indexes
			// set.
			if(selectCurriIndex < 0){
				Toast.makeText(getApplicationContext(), "커리큘럼을 선택해 주세요.", Toast.LENGTH_SHORT).show();
			}else if(selectStepIndex < 0){
				Toast.makeText(getApplicationContext(), "스텝을 선택해 주세요.", Toast.LENGTH_SHORT).show();
			}else if(selectContentArrayIndex < 0){
				Toast.makeText(getApplicationContext(), "차시를 선택해 주세요.", Toast.LENGTH_SHORT).show();
			}else{
				setCurri();
			}
			break;
		case R.id.step_select_button:
		case R.id.step_textview:
			if(selectCurriIndex < 0){
				Toast.makeText(getApplicationContext(), "커리큘럼을 먼저 선택해 주세요.", Toast.LENGTH_SHORT).show();
			}else{
				stepArray = getStep(selectCurriIndex);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				ListAdapter<Step> array_adapter = new ListAdapter<Step>(ChasiSelectActivity.this, stepArray);
				builder.setAdapter(array_adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Step step = stepArray.get(which);
						// A new step invalidates the lesson position, so it is reset and the
						// lesson label returns to its prompt.
						selectStepIndex = step.stepIndex;
						selectContentArrayIndex = -1;
						step_textview.setText("Step - " + step.stepName);
						chasi_textview.setText("차시 선택");
					}
				});
				builder.show();
			}
			break;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case ALERT_HANDLER:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			// The exact no-network text gets a single button that only closes the dialog. Every
			// other message offers a retry, or "확인", which finishes the activity.
			if(msg.obj.toString().equals("네트워크에 연결 할 수 없습니다.")){
				builder.setMessage(msg.obj.toString());
				builder.setPositiveButton("확인", 
						new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}else{
				builder.setMessage(msg.obj.toString());
				builder.setPositiveButton("재시도", 
						new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// a chosen lesson means the save failed; before that, the database check
						if(selectContentArrayIndex < 0) checkCurri(); else setCurri();
					}
				});
				builder.setNegativeButton("확인",
						new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
			builder.show();
			break;
		}
	}
	
	/**
	 * Shared by all three choosers. getView picks the row text by the runtime type of each item,
	 * so one adapter class serves Curriculum, Step and Contents lists.
	 */
	private class ListAdapter<T> extends BaseAdapter{
		
		LayoutInflater inflater;
		ArrayList<T> array;
		
		ListAdapter(Context context, ArrayList<T> array){
			this.array = array;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the list given at construction, so it counts that list even if the activity
			// field is later replaced.
			return array.size();
		}

		@Override
		public Object getItem(int position) {
			return array.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position doubles as the id; the dialog listeners use the position "which"
			// directly against the matching list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled row when one is given. The casts below assume the root of
			// chasi_select_row is a TextView.
			if(v == null)
				v = inflater.inflate(R.layout.chasi_select_row, null);
			T t = array.get(position);
			if(t instanceof Curriculum){
				TextView tv = (TextView)v;
				tv.setText(((Curriculum)t).curriculumName);
			}else if(t instanceof Step){
				TextView tv = (TextView)v;
				tv.setText("Step - " + ((Step)t).stepName);
			}else if(t instanceof Contents){
				TextView tv = (TextView)v;
				// Matches the chooser row format "chasi info", without the brackets used in the
				// labels once a lesson is chosen.
				tv.setText(((Contents)t).chasi + " " + ((Contents)t).info);
			}
			return v;
		}
		
	}
	
	class Curriculum{
		/**
		 * Holds F_Index, which getStep uses as its T_CurriculumIdx filter.
		 */
		int curriculumIndex;
		String curriculumName;
	}
	
	class Step{
		/**
		 * Holds F_Index, which getContents uses as its T_StepIdx filter.
		 */
		int stepIndex;
		int stepName;
	}
	
	class Contents{
		/**
		 * One lesson row. curriculumCode, step and stepCode are posted by setCurri; chasi and info
		 * are only displayed.
		 */
		String curriculumCode;
		int step;
		int stepCode;
		String info;
		String chasi;
	}

}
