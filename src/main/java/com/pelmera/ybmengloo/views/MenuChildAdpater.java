/*
 * A ViewPager adapter that builds one card per child from parallel lists in InfoSingleton: name,
 * term range, campus and a round photo. The photo is read on a background thread from a URL or a
 * file path, then posted back through a Handler. getCount reads childCount, and getItemPosition
 * returns POSITION_NONE, so notifyDataSetChanged rebuilds every page from the current singleton
 * data. The class also builds camera and gallery intents for choosing a photo. The camera intent
 * writes into a file named from the parent ID and selected child ID, and that file's Uri is stored
 * in Photo.cameraImageUri.
 */
package com.pelmera.ybmengloo.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmera.ybmengloo.R;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.Photo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MenuChildAdpater extends PagerAdapter {
    /**
     * With the no-argument constructor this stays null, so instantiateItem skips all inflating and
     * binding.
     */
    private Context mContext = null;
    /**
     * A Handler bound to the looper of the thread that builds the adapter. Image updates are
     * posted here, so the adapter must be built on the UI thread.
     */
    Handler handler = new Handler();
    public final int FILECHOOSER_CAMERA = 2004;
    public MenuChildAdpater() {

    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged
        // instead of keeping stale cards.
        return POSITION_NONE;
    }

    
    public MenuChildAdpater(Context context) {
        mContext = context;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        InfoSingleton infoSingleton = InfoSingleton.getInstance();

        if (mContext != null) {

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the view is added to the container explicitly at the
            // end of this method.
            view = inflater.inflate(R.layout.parent_menu_childe_view, container, false);

            final TextView name_txt = (TextView) view.findViewById(R.id.name_txt);
            TextView term_txt = (TextView) view.findViewById(R.id.textView6);
            TextView campus_txt = (TextView) view.findViewById(R.id.campus_txt);
            final CircleImageView iv = (CircleImageView) view.findViewById(R.id.menu_child_pic);
            // Each list is indexed by position, so name, arr_term_s, arr_term_e, arr_campus_name
            // and arr_pic must each hold at least childCount entries. The term text is shown as
            // start~end, for example A~B.
            name_txt.setText(InfoSingleton.getInstance().name.get(position).toString());
            term_txt.setText(infoSingleton.arr_term_s.get(position).toString()+"~"+infoSingleton.arr_term_e.get(position).toString());
            campus_txt.setText(infoSingleton.arr_campus_name.get(position).toString());
            // A new thread is started for each page instantiation, because opening a URL stream on
            // the main thread is not allowed. Any exception is only printed, and the card keeps
            // its layout image.
            Thread bgThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An empty path skips loading. A prefix of http covers both http and https
                        // URLs, and anything else is treated as a local file path.
                        if(!InfoSingleton.getInstance().arr_pic.get(position).toString().equals("")){
                            if(InfoSingleton.getInstance().arr_pic.get(position).startsWith("http")){ //원격 URL 이미지
                                InputStream in = new URL(InfoSingleton.getInstance().arr_pic.get(position).toString()).openStream();
                                final Bitmap bm = BitmapFactory.decodeStream(in);
                                in.close();
                                // Views may only be touched on the UI thread, so the decoded
                                // bitmap is handed back through the handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv.setImageDrawable(new BitmapDrawable(mContext.getResources(),bm));
                                    }
                                });
                            }else{
                                final Bitmap bm = BitmapFactory.decodeFile(InfoSingleton.getInstance().arr_pic.get(position).toString());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv.setImageDrawable(new BitmapDrawable(mContext.getResources(),bm));
                                    }
                                });
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            bgThread.start();
        }
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        // Must not exceed the sizes of the singleton lists read in instantiateItem.
        return InfoSingleton.getInstance().childCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // instantiateItem returns the page view itself as its key, so a plain identity check is
        // enough.
        return v == obj;
    }

    /**
     * The camera writes its picture to EXTRA_OUTPUT. The same Uri is kept in Photo.cameraImageUri
     * so the result can be read after capture. Returns null, after a toast, when the file for the
     * picture cannot be made.
     */
    public Intent setIntentCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 임시로 사용할 파일의 경로를 생성
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            Toast.makeText(mContext, "이미지 처리 오류! 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
            return null;
        }
        if (Build.VERSION.SDK_INT >= 24) {//안드로이드 버전별 권한설정
            Photo.cameraImageUri = FileProvider.getUriForFile(mContext,mContext.getApplicationContext().getPackageName() + ".provider", photoFile);
        } else {
            Photo.cameraImageUri = Uri.fromFile(photoFile);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Photo.cameraImageUri);
        return cameraIntent;
    }

    /**
     * The picked image comes back as the result Intent's data Uri. CATEGORY_OPENABLE limits the
     * choices to content that can be opened as a stream.
     */
    public Intent setIntentAlbum() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");
        return pickIntent;
    }

    /**
     * Creates an empty .jpg in the public Pictures folder. createTempFile adds random digits after
     * the prefix, so parent p1 and child c2 give a name such as p1_c2 followed by digits.jpg.
     */
    public static File createImageFile() throws IOException {
        // 이미지 파일 이름 ( {부모ID}_{자녀ID} )
        String parentId = InfoSingleton.getInstance().parentId;
        String childId = InfoSingleton.getInstance().selectedChildID;
        // createTempFile rejects a prefix shorter than three characters with
        // IllegalArgumentException, for example parentId a and an empty childId giving a_. That
        // exception is not an IOException.
        String imageFileName = parentId+"_"+childId;

        // 이미지가 저장될 폴더
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // 파일 변수 만들기
        File image = File.createTempFile(imageFileName,".jpg", storageDir);
        return image;
    }


}
