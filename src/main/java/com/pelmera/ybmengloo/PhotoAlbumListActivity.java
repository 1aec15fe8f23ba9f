/*
 * Shows the signed-in user's photo albums as a grid that is filled page by page from the server.
 * onCreate posts message 1 to mHandler_list, and setting then calls getData after a short delay.
 * getData's background request returns XML, which DataParser reads with XPath into Photo objects
 * appended to photoArray; it also stores the server total in AppAlarm.total_cnt. setList refreshes
 * the adapter, count label and empty view, and ends the loading state. Scrolling to the bottom
 * raises pageNo and asks for the next page. In LOGIN_MODE 1, albums can be ticked and deleted or a
 * new one added, and each change restarts the activity to reload.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.AppAlarm;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.Photo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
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

public class PhotoAlbumListActivity extends MenuActivity implements IOnHandlerMessage, ErrorCode, HandlerValues, View.OnClickListener, View.OnTouchListener {
	/**
	 * States for the thumbnail touch tracker. DOWN from RELEASED gives TOUCHED, MOVE from TOUCHED
	 * or DRAGGING gives DRAGGING, and UP opens the album unless the state is DRAGGING. After a
	 * drag, UP sets RELEASED so the next DOWN counts as TOUCHED; any other action sets UNDEFINED.
	 */
	public static final int FINGER_RELEASED = 0;
	public static final int FINGER_TOUCHED = 1;
	public static final int FINGER_DRAGGING = 2;
	public static final int FINGER_UNDEFINED = 3;

	private Handler mHandler_list;
	/**
	 * One field shared by the touch listeners of every row's WebView, so a gesture's state carries
	 * over from one thumbnail to the next.
	 */
	private int fingerState = FINGER_UNDEFINED;
	private BaseHandler handler = new BaseHandler(this);
	/**
	 * Pages are appended here in order and the adapter reads it directly. The album_check flags
	 * that drive deletion live on these Photo objects.
	 */
	private ArrayList<Photo> photoArray = new ArrayList<Photo>();
	private albumListViewAdapter adapter = null;
	GridView gv_albumlist = null;
	/**
	 * Request code for the insert dialog; onActivityResult reloads only when this code comes back
	 * with result code 1.
	 */
	int INSERT_OK = 9998;
	String down = "";
	String up = "";
	/**
	 * Set just before the next page is requested and cleared in setList, so repeated onScroll
	 * calls at the bottom send only one request per page.
	 */
	private boolean scrollEnd = false;
	/**
	 * 1-based page sent to the server; the scroll listener raises it before the load message is
	 * sent.
	 */
	int pageNo = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Restarting with the activity's own intent rebuilds the list from page 1, so a newly
		// inserted album shows.
		if ( (requestCode==INSERT_OK) && (resultCode==1) ) {
			finish();
			startActivity(getIntent());
		} 
	}

	@Override
	public void onBackPressed() {
		// An open side menu is closed and the back press is consumed. Otherwise goMain finishes
		// this activity and super still runs. With no menu, only super runs.
		if( menu != null ){
			if( menu.isMenuShowing() ){
				menu.showContent();
				return ;
			}else{
				goMain();
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbumlist);

		// Parents (mode 0) get MENU6. Otherwise an admin_kind of "N" gets MENU3 and any other
		// value gets MENU6.
		if(YBMUtils.LOGIN_MODE ==0) {
			menu = MenuManager.setMenu(menu, this,  MenuManager.MENU6);	
		}else {
			if("N".equals(InfoSingleton.getInstance().admin_kind)){
				menu = MenuManager.setMenu(menu, this, MenuManager.MENU3);
			}else{
				menu = MenuManager.setMenu(menu, this,  MenuManager.MENU6);
			}
		}
		
		findViewById(R.id.home_button).setOnClickListener(this);
		findViewById(R.id.menu_button).setOnClickListener(this);
		
		// Mode 1 shows the insert and delete buttons and makes the empty-state image open the
		// insert dialog too, since onClick handles iv_albumx like iv_insert.
		if(YBMUtils.LOGIN_MODE ==1) {
			findViewById(R.id.iv_insert).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_del).setVisibility(View.VISIBLE);
			
			findViewById(R.id.iv_insert).setOnClickListener(this);
			findViewById(R.id.iv_del).setOnClickListener(this);			
		
			((ImageView)findViewById(R.id.iv_albumx)).setImageResource(R.drawable.selector_photo_album_x);
			((ImageView)findViewById(R.id.iv_albumx)).setOnClickListener(this);
		}
		
		InfoSingleton.getInstance();
		
		gv_albumlist = (GridView) findViewById(R.id.gv_albumlist);
		
		gv_albumlist.setOnTouchListener(this);
		
		// onScroll is not given the scroll state, so the last value from onScrollStateChanged is
		// kept in state. Paging only starts during a fling or touch scroll, not on layout passes
		// while idle.
		gv_albumlist.setOnScrollListener(new AbsListView.OnScrollListener(){
			int state=0;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				state=scrollState;
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
				// load the next page once the user scrolls to the bottom
				if ((totalItemCount == firstVisibleItem + visibleItemCount) && photoArray.size() > 0 ) {
					if(state==SCROLL_STATE_FLING ||  state==SCROLL_STATE_TOUCH_SCROLL){
		                // Another page is asked for only while fewer albums are loaded than the
		                // server total. For example, with 10 of 23 loaded, page 2 is requested.
		                if(photoArray.size() < AppAlarm.total_cnt){
		                	if(scrollEnd!=true) {
		                		scrollEnd = true;
		                		
		                    	Message msg=new Message();
								msg.what=1;
								// pageNo is raised before sending; setting's delayed runnable
								// reads it when it calls getData.
								pageNo++;
			    				mHandler_list.sendMessage(msg);
		                	}						
		                }					
					}	
				}
		    }
		});

		// Created on the main thread in onCreate, so both messages run there. Message 1 loads with
		// the dialog and a delay; message 2 loads at once.
		mHandler_list = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
					setting();
					break;
				case 2:
					setting2();
					break;
				}
			}
		};

		// The first page is posted instead of called, so it runs after onCreate returns, through
		// the same path as later pages.
		Message msg=new Message();
		msg.what=1;
		mHandler_list.sendMessage(msg);
	}
	protected void setting() {
		// The bottom progress bar appears only when the grid already has rows, that is for later
		// pages. The first page relies on the dialog.
		if(gv_albumlist.getChildCount() != 0) {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE); 
		}
		
		// The dialog stays up until setList dismisses it at the end of the load.
		if(pDialog != null) pDialog.dismiss();
		pDialog.setCancelable(false);
		pDialog.show();
		
		(new Handler()).postDelayed(new Runnable() {
			
			@Override
			public void run() {		
				InfoSingleton info = InfoSingleton.getInstance();
				
				if(YBMUtils.LOGIN_MODE ==0) {
					getData(info.campus_id, info.parentId, pageNo);
				}else {
					getData(info.campus_id, info.managerId, pageNo);
				}
			}
		}, 500);
	}
	
	/**
	 * Sends the same request as setting, but straight away and without the dialog or progress bar.
	 */
	protected void setting2() {
		InfoSingleton info = InfoSingleton.getInstance();
		
		if(YBMUtils.LOGIN_MODE ==0) {
			getData(info.campus_id, info.parentId, pageNo);
		}else {
			getData(info.campus_id, info.managerId, pageNo);
		}
	}

	/**
	 * Asks for the page in the background and shows it on the main thread. A response without the
	 * server isok='1' marker, or one that does not parse, leaves the list unchanged and only ends
	 * the loading state through setList.
	 */
	public void getData(String campusId, String id, int page) {
		WebUtil param= new WebUtil(this);
		param.setFactor("campus_id", campusId);
		// setFactor adds the '=' and '&' itself, giving campus_id=..&id=..&page=N&.
		param.setFactor("id", id);
		param.setFactor("page", String.valueOf(page));
		// The query string is built on the main thread and captured as a final value before the
		// task starts.
		final String para = param.getFactor();
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				// The request goes through YBMUtils' static url, para and receiveData. AsyncTasks
				// run one at a time, so no other request shares them.
				YBMUtils.url="https://www.school-server.example/mobile/app/app_album_list.asp";
				YBMUtils.para=para;
				new YBMUtils.HttpCon().run();
				return YBMUtils.receiveData;
			}

			@Override
			protected void onPostExecute(String result) {
				// A plain substring test on the raw response; only responses containing the marker
				// are parsed.
				int check=result.indexOf("server isok='1'");
				if(check>=0)	{

					try {
						DataParser(result);
						// DataParser calls setList itself, so returning here keeps setList from
						// running twice. Parse errors fall through to the setList below.
						return;
					} catch (SAXException e) {
						e.printStackTrace();
					}catch (IOException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (XPathExpressionException e) {
						e.printStackTrace();
					}
				}

				setList();
			}
		}.execute();
	}

	/**
	 * Builds a DOM from the response text and reads album fields with XPath. It runs on the main
	 * thread, from onPostExecute.
	 */
	private void DataParser(String result) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
		InputSource is = new InputSource(new StringReader(result));
		Document doc = null;
		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		// Both features are set in one try, so if the first is rejected the second is not
		// attempted.
		try {
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features; it is used as is
		}
		DocumentBuilder builder;
		builder = fac.newDocumentBuilder();
		doc = builder.parse(is);
		XPath xpath = XPathFactory.newInstance().newXPath();

		Node root;
		NodeList nodes;


		// Takes the first album_list element anywhere in the document. Its total_cnt attribute is
		// the server's count of all albums, not of this page.
		root = (Node) xpath.evaluate("//album_list", doc,
				XPathConstants.NODE);

		// When album_list has no children, total_cnt becomes 0, which setList turns into the
		// empty-state view.
		if(root.hasChildNodes())	{
			AppAlarm.total_cnt = Integer.parseInt(root.getAttributes().getNamedItem("total_cnt").getTextContent());

			Photo p[];

			// A full page holds 10 albums. With total 23: page 2 has 23>=20, so the size is 10;
			// page 3 has 23<30, so the size is max(23,0)=23, and the loops below fill only as many
			// slots as there are nodes, here 3.
			if(AppAlarm.total_cnt >= pageNo*10)	{
				p = new Photo[10];
			}else {	
				p = new Photo[Math.max(AppAlarm.total_cnt, 0)];
			}

			// Each field is read by its own query, and the i-th match fills slot i. Fields are
			// paired into one Photo by document order, and a Photo is created the first time its
			// slot is touched.
			nodes = (NodeList) xpath.evaluate("//album/album_ID", doc,
					XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength() && i < p.length; i++) {
				Node node = nodes.item(i);
				if(p[i]==null)	p[i]=new Photo();
				p[i].album_id = node.getTextContent();
			}            

			nodes = (NodeList) xpath.evaluate("//album/album_name", doc,
					XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength() && i < p.length; i++) {
				Node node = nodes.item(i);
				if(p[i]==null)	p[i]=new Photo();
				p[i].album_name = node.getTextContent();
			} 

			nodes = (NodeList) xpath.evaluate("//album/thumbnail_path", doc,
					XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength() && i < p.length; i++) {
				Node node = nodes.item(i);
				if(p[i]==null)	p[i]=new Photo();
				p[i].thumbnail = node.getTextContent();
			}

			nodes = (NodeList) xpath.evaluate("//album/new_count", doc,
					XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength() && i < p.length; i++) {
				Node node = nodes.item(i);
				if(p[i]==null)	p[i]=new Photo();
				p[i].new_count = node.getTextContent();
			}

			nodes = (NodeList) xpath.evaluate("//album/post_count", doc,
					XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength() && i < p.length; i++) {
				Node node = nodes.item(i);
				if(p[i]==null)	p[i]=new Photo();
				p[i].post_count = node.getTextContent();
			}

			// nodes still holds the post_count matches. The number appended is the smaller of that
			// count and p.length, added after the albums already in photoArray.
			for (int i = 0; i < nodes.getLength() && i < p.length; i++) {
				photoArray.add(p[i]);
			}

		}else
		{
			AppAlarm.total_cnt = 0;
		}   


		// Refreshes the grid with the newly appended albums and clears the loading state.
		setList();


	}

	private void getAlbumList(String _campus_id, String _id){
		new AsyncTask<Void, Void, Object[]>(){
			Object[] result = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};

			@Override
			protected Object[] doInBackground(Void... params) {

				try{
					WebUtil param = new WebUtil(PhotoAlbumListActivity.this);
					param.setParam("campus_id", _campus_id);
					param.setParam("id", _id);
					param.setParam("encrypt", "1");

					result = XmlParser.post(getApplicationContext(), "https://www.school-server.example/mobile/app/app_album_list.asp", param.getParam(), 16);
				}catch(IOException e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				}catch(Exception e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다.";
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object[] result){
				if(IS_OK.equals(result[0])){
					if(photoArray != null) photoArray.clear();
					photoArray = (ArrayList<Photo>)result[3];
					((TextView)findViewById(R.id.tv_albumCount)).setText("앨범 수 : "+photoArray.size());
					setList();		
					
					if(photoArray.size() == 0){
						gv_albumlist.setVisibility(View.GONE);
						findViewById(R.id.rl_albumx).setVisibility(View.VISIBLE);
					}else{
						gv_albumlist.setVisibility(View.VISIBLE);
						findViewById(R.id.rl_albumx).setVisibility(View.GONE);
					}
					
					if(pDialog != null)
						pDialog.dismiss();
				}else{
					if(pDialog != null)
						pDialog.dismiss();
					
					Message msg = new Message();
					msg.what = ALERT_FAIL;
					msg.obj = result[2];
					handler.sendMessage(msg);					
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute(){
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}
		}.execute();
	}
	
	private void goBack(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Builds and binds the adapter on the first call and only notifies it after that. The adapter
	 * reads photoArray live, so appended pages show up.
	 */
	private void setList(){
		if(gv_albumlist != null){			
			if(adapter == null){
				adapter = new albumListViewAdapter();
				gv_albumlist.setAdapter(adapter);

			}
			else{
				adapter.notifyDataSetChanged();
			}
		}
		
		((TextView)findViewById(R.id.tv_albumCount)).setText("앨범 수 : "+AppAlarm.total_cnt);	
		
		if(AppAlarm.total_cnt == 0){
			gv_albumlist.setVisibility(View.GONE);
			findViewById(R.id.rl_albumx).setVisibility(View.VISIBLE);
		}else{
			gv_albumlist.setVisibility(View.VISIBLE);
			findViewById(R.id.rl_albumx).setVisibility(View.GONE);
		}

		// Mode 0 disables transcript mode, so appending a page does not scroll the grid to the
		// bottom.
		gv_albumlist.setTranscriptMode(0);
		findViewById(R.id.progressBar).setVisibility(View.GONE); 
		// Cleared here so the next bottom-of-list scroll may ask for the following page.
		scrollEnd = false;
		if(pDialog != null)
			pDialog.dismiss();
	}

	/**
	 * Width of the default display, read once when the adapter is created.
	 */
	private int getDisplayWidth(){
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		display.getHeight();

		return width;
	}

	private Bitmap LoadImage(String URL, BitmapFactory.Options options){
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = OpenHttpConnection(URL);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e1) {
		}
		return bitmap;    
	}

	private InputStream OpenHttpConnection(String strURL) throws IOException{
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();

		try{
			HttpURLConnection httpConn = (HttpURLConnection)conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		}
		catch (Exception ex)
		{
		}
		return inputStream;
	}
	
	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP returns to a MainActivity already in the task and drops the
	 * activities above it; this one is then finished.
	 */
	private void goMain(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.home_button:
				goMain();				
				break;
				
			case R.id.menu_button:
				if(menu != null) menu.toggle();		
				break;

			// Both controls open the insert dialog for a result under INSERT_OK, which
			// onActivityResult uses to reload.
			case R.id.iv_insert:	
			case R.id.iv_albumx:
				Intent insertIntent = new Intent(this, PhotoAlbumInsertDialog.class);
				insertIntent.putExtra("type", "insert");
				startActivityForResult(insertIntent, INSERT_OK);					
				break;	
				
			case R.id.iv_del:
				deleting();
				break;
		}
	}
	
	/**
	 * check stays true only when no album is ticked. That case shows a dialog with a single
	 * confirm button and no action.
	 */
	private void deleting(){
		boolean check = true;
		for(int i = 0; i < photoArray.size(); i++){
			if(photoArray.get(i).album_check){
				check = false;
			}
		}
		
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
		if(check){
			alert_confirm.setPositiveButton("확인", null);
			alert_confirm.setMessage("삭제할 앨범을 선택해주세요.");
		}else{
			// On confirm, one delete request is started per ticked album, each given its index
			// into photoArray.
			alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for(int i = 0; i < photoArray.size(); i++){
						if(photoArray.get(i).album_check){
							photodelete(i);
						}
					}
				}
			});
			alert_confirm.setNegativeButton("취소", null);
			alert_confirm.setMessage("선택한 앨범을 삭제하시겠습니까? 삭제된 앨범은 다시 복구되지 않습니다.");
		}
		
		alert_confirm.show();
	}
	
	/**
	 * Sends one album's ID for deletion. result starts as a failure array with code "0" and an
	 * error message in slot 2. XmlParser.post replaces it on success, and the catch blocks only
	 * rewrite the message.
	 */
	private void photodelete(int _i){
		new AsyncTask<Void, Void, Object[]>(){
			Object[] result = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};

			@Override
			protected Object[] doInBackground(Void... params) {

				try{
					WebUtil param = new WebUtil(PhotoAlbumListActivity.this);
					// The album is looked up by index on the background thread, so photoArray must
					// not be reordered while deletes run.
					param.setParam("album_ID", photoArray.get(_i).album_id);
					param.setParam("encrypt", "1");

					result = XmlParser.post(getApplicationContext(), "https://www.school-server.example/mobile/app/app_album_del.asp", param.getParam(), 0);
				}catch(IOException e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.";
				}catch(Exception e){
					e.printStackTrace();
					result[2] = "데이터 통신에 실패했습니다.";
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object[] result){
				if(pDialog != null)
					pDialog.dismiss();
				
				// A successful delete restarts this activity so the list reloads from the server;
				// with several albums ticked, only the first success restarts it.
				if(IS_OK.equals(result[0])){			
					if(!isFinishing()) {
						finish();
						startActivity(getIntent());
					}
				}else{					
					// Failures pass the message in result[2] to BaseHandler as ALERT_HANDLER.
					Message msg = new Message();
					msg.what = ALERT_HANDLER;
					msg.obj = result[2];
					handler.sendMessage(msg);					
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute(){
				if(pDialog == null) {
					pDialog.setCancelable(false);
					pDialog.show();
				}else{
					pDialog.show();
				}
				super.onPreExecute();
			}
		}.execute();
	}

	@Override
	public void handleMessage(Message msg) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Returning false lets the grid handle every touch itself, scrolling included.
		return false;
	}
	
	/**
	 * Grid adapter over photoArray. getView builds a fresh row for every position instead of
	 * reusing convertView, so no row keeps another album's tags or listeners.
	 */
	private class albumListViewAdapter extends BaseAdapter {	
		Context cContext = PhotoAlbumListActivity.this.getApplicationContext();
		private LayoutInflater mInflater = (LayoutInflater)cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		ImageView iv_image;	
		TextView tv_title, tv_imageCount, tv_newCount;
		CheckBox ck_check;
		WebView web_image;
		Photo tmp;
		int gridWidth = getDisplayWidth();

		public albumListViewAdapter(){

		}

		@Override
		public int getCount() {
			return photoArray.size();
		}

		@Override
		public Object getItem(int position) {
			return photoArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.row_photoalbumlist_temp, parent, false);
			ViewHolder holder = new ViewHolder();			
			holder.iv_image =((ImageView) convertView.findViewById(R.id.iv_image));
			holder.tv_title = ((TextView) convertView.findViewById(R.id.tv_title));
			holder.tv_imageCount = ((TextView) convertView.findViewById(R.id.tv_imageCount));
			holder.tv_newCount = ((TextView) convertView.findViewById(R.id.tv_newCount));			
			holder.ck_check = ((CheckBox) convertView.findViewById(R.id.ck_check));	
			holder.web_image = (WebView) convertView.findViewById(R.id.web_image);
			holder.rl_all = (RelativeLayout) convertView.findViewById(R.id.rl_all);
			
			// Rows at odd positions (1, 3, 5 ...) lose their right margin; even positions keep the
			// layout's margin.
			if(position%2 == 1){
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.rl_all.getLayoutParams();
				params.rightMargin = 0;
				holder.rl_all.setLayoutParams(params);
			}

			// The thumbnail is shown in a WebView: caching and JavaScript are off, and the
			// background is transparent so only the image shows.
			holder.web_image.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			holder.web_image.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			holder.web_image.getSettings().setJavaScriptEnabled(false);
			holder.web_image.setBackgroundColor(0);	

			// A minimal page whose one img is stretched to fill the view. The thumbnail value goes
			// into src unchanged, and the base URL is empty.
			StringBuilder html = new StringBuilder();
			
			html.append("<html><head><meta charset=\"UTF-8\">");
			html.append("<meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\">");
			html.append("<meta name=\"viewport\" content=\"width=device-width, height=device-height\">");
			html.append("<title>Insert title here</title>");
			html.append("<style>");
			html.append("\t* {width:100%; height:100%; padding:0px; margin:0px;}");
			html.append("\tdiv {width:100%;height:100%;overflow:hidden;}");
			html.append("</style>");
			html.append("</head>");
			html.append("<body><div><img src=\"").append(photoArray.get(position).thumbnail).append("\" width=\"100%\" height=\"100%\"/></div></body>");
			html.append("</html>");			
			
			holder.web_image.loadDataWithBaseURL("", html.toString(), "text/html","utf-8",null);

			holder.web_image.setVerticalScrollbarOverlay(true);
			holder.web_image.setHorizontalScrollbarOverlay(true); 
			holder.web_image.setVerticalScrollBarEnabled(false);
			holder.web_image.getSettings().setJavaScriptEnabled(false);
			holder.web_image.setEnabled(true);
			holder.web_image.setHorizontalScrollBarEnabled(false);
			// The position is stored as a string tag and parsed back in the listener to find the
			// album.
			holder.web_image.setTag(""+position);
			// a tap without dragging on the thumbnail opens the album
			holder.web_image.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        switch (event.getAction()) {
			            case MotionEvent.ACTION_DOWN:
			                if(fingerState==FINGER_RELEASED){
			                	fingerState=FINGER_TOUCHED;
			                }
			                else{
			                	fingerState=FINGER_UNDEFINED;
			                }
			                break;
			            case MotionEvent.ACTION_MOVE:
			                if(fingerState==FINGER_TOUCHED||fingerState==FINGER_DRAGGING)
			                	fingerState=FINGER_DRAGGING;
			                else
			                	fingerState=FINGER_UNDEFINED;
			                break;
			            case MotionEvent.ACTION_UP:
			                if(fingerState!=FINGER_DRAGGING)
			                {
			                    fingerState=FINGER_UNDEFINED;
			                    
					            Intent albumIntent = new Intent(PhotoAlbumListActivity.this, PhotoPhotoListActivity.class);
					            albumIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								albumIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					            albumIntent.putExtra("album_id", photoArray.get(Integer.parseInt(v.getTag().toString())).album_id);
					            albumIntent.putExtra("album_name", photoArray.get(Integer.parseInt(v.getTag().toString())).album_name);
			            		startActivity(albumIntent);				            			            	
			            		finish();
			                }
			                else
			                {
			                	if(fingerState==FINGER_DRAGGING)
			                		fingerState=FINGER_RELEASED;
			                	else
			                		fingerState=FINGER_UNDEFINED;
			                }
			                break;
			            default:
			            	fingerState=FINGER_UNDEFINED;
			        }
			        // Returning false leaves the event to the WebView and the row as well.
			        return false;
			    }
			});
			
			// Names longer than 8 characters are cut to their first 8 plus "...", so a
			// 10-character name shows 8 characters and the dots.
			if(photoArray.get(position).album_name.length()> 8)
				holder.tv_title.setText(photoArray.get(position).album_name.substring(0, 8)+"...");
			else
			holder.tv_title.setText(photoArray.get(position).album_name);
			holder.tv_imageCount.setText(photoArray.get(position).post_count);
			
			// Parents see a new-count badge, hidden with INVISIBLE (still taking space) when the
			// count is "0". Other modes hide it with GONE, and mode 1 also shows a checkbox.
			if(YBMUtils.LOGIN_MODE ==0) {
				if(photoArray.get(position).new_count.equals("0"))
					holder.tv_newCount.setVisibility(View.INVISIBLE);
				else{
					holder.tv_newCount.setVisibility(View.VISIBLE);
					holder.tv_newCount.setText(photoArray.get(position).new_count);
				}				
			}else {
				holder.tv_newCount.setVisibility(View.GONE);
				
				if(YBMUtils.LOGIN_MODE ==1) {
					holder.ck_check.setVisibility(View.VISIBLE);
					// The row is rebuilt on every getView, so the tick is restored from
					// album_check each time.
					holder.ck_check.setChecked(photoArray.get(position).album_check);
					holder.ck_check.setTag(""+position);	
					holder.ck_check.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Flips album_check on the Photo itself, which deleting and the
							// confirm listener read later.
							tmp = photoArray.get(Integer.parseInt(v.getTag().toString()));
							tmp.album_check = !tmp.album_check;
							photoArray.set(Integer.parseInt(v.getTag().toString()), tmp);							
						}
					});
				}
			}			

			// A click anywhere on the row also opens the album with the same two extras and
			// finishes this activity.
			convertView.setTag(""+position);
			convertView.setOnClickListener(new View.OnClickListener() {             
	            @Override
	            public void onClick(View v){

		            Intent albumIntent = new Intent(PhotoAlbumListActivity.this, PhotoPhotoListActivity.class);
		            albumIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					albumIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            albumIntent.putExtra("album_id", photoArray.get(Integer.parseInt(v.getTag().toString())).album_id);
		            albumIntent.putExtra("album_name", photoArray.get(Integer.parseInt(v.getTag().toString())).album_name);
            		startActivity(albumIntent);				            			            	
            		finish();				             

	            }	        
	        });

			return convertView;
		}

	}
	
	/**
	 * Holds one row's views for the duration of getView; it is not attached to the row view.
	 */
	static class ViewHolder {
		RelativeLayout rl_all;
		ImageView iv_image;	
		TextView tv_title, tv_imageCount, tv_newCount;
		CheckBox ck_check;
		WebView web_image;
	}
}
