/*
 * Shows the posts of one album in a grid. onCreate reads the album id and name from the intent and
 * starts getPhotoList. That method posts the album, campus and login ids on an AsyncTask; on
 * success it replaces photoArray and calls setList, and on failure it sends an alert through the
 * handler. The adapter reads photoArray directly and starts a DownloadImageTask for each thumbnail
 * not yet requested. Each task stores the bitmap on its Photo and refreshes the grid. The back
 * button, the Back key and opening a post each finish this screen.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmera.ybmengloo.parser.ErrorCode;
import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.HandlerValues;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.Photo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The posts of one album (extras album_id, album_name) in a grid. A post opens PhotoDetailView;
 * back returns to the album list.
 */
public class PhotoPhotoListActivity extends BaseActivity implements IOnHandlerMessage, HandlerValues, ErrorCode, View.OnClickListener, AdapterView.OnItemClickListener {
	private BaseHandler handler = new BaseHandler(this);
	private ArrayList<Photo> photoArray = new ArrayList<Photo>();
	/**
	 * Stays null until the first successful load; setList creates the adapter only once.
	 */
	private photoListViewAdapter adapter = null;
	GridView gv_photolist = null;
	String albumId;
	String albumName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photophotolist);

		albumId = getIntent().getStringExtra("album_id");
		albumName = getIntent().getStringExtra("album_name");

		((TextView) findViewById(R.id.title_textview)).setText(albumName);
		findViewById(R.id.back_button).setOnClickListener(this);

		gv_photolist = (GridView) findViewById(R.id.gv_photolist);
		gv_photolist.setOnItemClickListener(this);

		getPhotoList();
	}

	/**
	 * The id the server knows this user by: the parent's in parent mode, the manager's otherwise.
	 */
	private String getLoginId() {
		InfoSingleton info = InfoSingleton.getInstance();
		// LOGIN_MODE 0 selects the parent id; any other value selects the manager id.
		return YBMUtils.LOGIN_MODE == 0 ? info.parentId : info.managerId;
	}

	private void getPhotoList() {
		new AsyncTask<Void, Void, Object[]>() {
			// Returned when the request throws; index 2 holds the alert text.
			Object[] result = {"0", "0", "데이터 통신에 실패했습니다. 네트워크 상태를 확인해 주세요.", null};

			@Override
			protected Object[] doInBackground(Void... params) {
				try {
					WebUtil param = new WebUtil(PhotoPhotoListActivity.this);
					param.setParam("album_ID", albumId);
					param.setParam("campus_id", InfoSingleton.getInstance().campus_id);
					param.setParam("id", getLoginId());
					param.setParam("encrypt", "1");

					result = XmlParser.post(getApplicationContext(), "https://www.school-server.example/mobile/app/app_album_photo_list.asp", param.getParam(), XmlParser.PHOTO_LIST_PARSER);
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
					// The list is cleared and refilled in place, so the adapter, which reads
					// photoArray, only needs a refresh.
					photoArray.clear();
					// The PHOTO_LIST_PARSER result must carry an ArrayList of Photo at index 3.
					photoArray.addAll((ArrayList<Photo>) result[3]);
					setList();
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
				pDialog.setCancelable(false);
				pDialog.show();
				super.onPreExecute();
			}
		}.execute();
	}

	private void setList() {
		if (adapter == null) {
			adapter = new photoListViewAdapter();
			gv_photolist.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// The empty-list text shows only when the load returned no posts.
		findViewById(R.id.tv_photo_empty).setVisibility(photoArray.size() == 0 ? View.VISIBLE : View.GONE);
	}

	private void goBack() {
		Intent intent = new Intent(this, PhotoAlbumListActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an album list already in the task is brought forward and
		// receives onNewIntent, and the screens above it close.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				goBack();
				break;
		}
	}

	/**
	 * PhotoDetailView comes back here through a new start, so this screen finishes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, PhotoDetailView.class);
		intent.putExtra("album_name", albumName);
		intent.putExtra("album_id", albumId);
		intent.putExtra("post_id", photoArray.get(position).post_id);
		intent.putExtra("id", getLoginId());
		// type is LOGIN_MODE plus 1, so mode 0 sends "1" and mode 1 sends "2".
		intent.putExtra("type", String.valueOf(YBMUtils.LOGIN_MODE + 1));
		startActivity(intent);
		finish();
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

	/**
	 * Loads one post's thumbnail and keeps it on the Photo, so a rebuilt row shows it at once.
	 */
	class DownloadImageTask extends AsyncTask<Photo, Void, Bitmap> {
		/**
		 * Set in doInBackground and read in onPostExecute, which runs after it on the main thread.
		 */
		Photo photo;

		@Override
		protected Bitmap doInBackground(Photo... photos) {
			photo = photos[0];
			try {
				// Any failure, including a bad URL, is caught below and gives a null bitmap.
				InputStream in = new java.net.URL(photo.thumbnail).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap is stored as well; imageOK stays true, so getView does not request
			// that thumbnail again.
			photo.bitmap = result;
			if (result != null && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class photoListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
			// The position doubles as the id, since Photo holds no numeric id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below is set again to clear what the
			// previous post showed.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_photophotolist, parent, false);
			}
			Photo photo = photoArray.get(position);

			ImageView iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			if (photo.bitmap != null) {
				iv_image.setImageBitmap(photo.bitmap);
			} else {
				// The launcher icon is a placeholder until the download's onPostExecute refreshes
				// the grid.
				iv_image.setImageResource(R.drawable.ic_launcher);
				// imageOK marks a download as started, so each thumbnail is fetched once.
				if (!photo.imageOK && photo.thumbnail != null && !"".equals(photo.thumbnail)) {
					photo.imageOK = true;
					new DownloadImageTask().execute(photo);
				}
			}

			((TextView) convertView.findViewById(R.id.tv_date)).setText(photo.regist_date);
			((TextView) convertView.findViewById(R.id.tv_reply)).setText("댓글 " + (photo.reply_count != null ? photo.reply_count : "0"));
			// Only read_chk "Y" hides the new mark.
			convertView.findViewById(R.id.tv_new).setVisibility("Y".equalsIgnoreCase(photo.read_chk) ? View.GONE : View.VISIBLE);

			return convertView;
		}
	}
}
