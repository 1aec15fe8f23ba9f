/*
 * Shows one pager page per child, filling each page's name, term range and campus from the shared
 * InfoSingleton lists at that page's position, and loading the page picture on a background
 * thread. Tapping a picture checks camera permission and opens a chooser with album, camera and
 * delete entries; when permission is missing, Permission is asked, and this adapter's Permission
 * callback builds the same chooser. onActivityResult, given the chooser's result, reads the image,
 * stores its URI in child_pic and shows it on the page tagged with info_CurrentPosition.
 * Photo.cameraImageUri is shared between building the camera intent and reading its result.
 */
package com.pelmera.ybmengloo.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmera.ybmengloo.MainActivity;
import com.pelmera.ybmengloo.R;
import com.pelmera.ybmengloo.utils.Permission;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.Photo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class parent_child_view_pagerAdapter extends PagerAdapter implements View.OnClickListener, Permission.PermissionResponse {

    /**
     * Stays null with the no-argument constructor, and then instantiateItem skips inflating and
     * filling the page.
     */
    private Context mContext = null;
    Permission permission;
    /**
     * Bound to the looper of the thread that builds the adapter, so the picture threads post their
     * ImageView updates back to that thread.
     */
    Handler handler = new Handler();
    /**
     * Request code given to startActivityForResult for the picture chooser.
     */
    public final int FILECHOOSER_CAMERA = 2004;

    public parent_child_view_pagerAdapter(){}

    public parent_child_view_pagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = null;
        final InfoSingleton info = InfoSingleton.getInstance();

        if (mContext != null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.parent_childe_view, container, false);
            // The position tag lets onActivityResult find this page again with
            // findViewWithTag(info_CurrentPosition).
            view.setTag(position);
            CircleImageView iv = (CircleImageView) view.findViewById(R.id.child_pic);
            iv.setOnClickListener(this);
            TextView student_textview =(TextView) view.findViewById(R.id.student_textview);
            TextView term_textview = (TextView) view.findViewById(R.id.term_textview);
            TextView campus_textview = (TextView) view.findViewById(R.id.campus_textview);
            // Every InfoSingleton list is read at the page position, so each must hold at least
            // childCount entries or get throws.
            student_textview.setText(InfoSingleton.getInstance().name.get(position).toString());
            // Shows the start and end terms joined by a tilde, so "A" and "B" give "A~B".
            term_textview.setText(info.arr_term_s.get(position).toString()+"~"+info.arr_term_e.get(position).toString());
            campus_textview.setText(info.arr_campus_name.get(position).toString());

            // The picture is read off the calling thread, so the page is returned at once and its
            // image appears later through the handler.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // An empty path means no picture, and the layout's default image stays.
                        if(!InfoSingleton.getInstance().arr_pic.get(position).toString().equals("")) {
                            // Any value starting with "http", https included, is fetched as a URL;
                            // anything else is decoded as a local file path.
                            if (InfoSingleton.getInstance().arr_pic.get(position).startsWith("http")) {
                                URL url = new URL(InfoSingleton.getInstance().arr_pic.get(position).toString());
                                InputStream in = url.openStream();
                                final Bitmap main_bm = BitmapFactory.decodeStream(in);
                                in.close();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv.setImageDrawable(new BitmapDrawable(mContext.getResources(), main_bm));
                                    }
                                });
                            } else {
                                final Bitmap main_bm = BitmapFactory.decodeFile(InfoSingleton.getInstance().arr_pic.get(position).toString());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv.setImageDrawable(new BitmapDrawable(mContext.getResources(), main_bm));
                                    }
                                });
                            }
                        }
                    }catch(Exception e){
                        // Any failure here, network, file or index, is only printed, and the page
                        // keeps its current image.
                        e.printStackTrace();
                    }
                }
            });
            th.start();
        }
        // The inflated view itself is the page key, which is why isViewFromObject compares by
        // identity.
        container.addView(view);
        return view;
    }

    public  void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled; a cancelled chooser leaves picture and state untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                // A missing intent is replaced so the camera URI can still be attached below.
                intent = new Intent();
            }

            // No data in a RESULT_OK intent means the camera wrote its picture to the EXTRA_OUTPUT
            // URI that setIntentCamera stored in Photo.cameraImageUri, so that URI is attached
            // here and the picture is shown like one from the album.
            if (intent.getData() == null) {
                intent.setData(Photo.cameraImageUri);
            }
            if (intent.getData() != null) {
                // child_pic keeps the URI in string form, content or file scheme as chosen.
                InfoSingleton.getInstance().child_pic = intent.getData().toString();
                final Uri photoURI = intent.getData();
                // The context must be a MainActivity, and the page for info_CurrentPosition must
                // currently be attached to the pager for the lookup to find it.
                View rowView1 = ((MainActivity) mContext).findViewById(R.id.viewpager).findViewWithTag(InfoSingleton.getInstance().info_CurrentPosition);
                final CircleImageView iv1 = (CircleImageView) rowView1.findViewById(R.id.child_pic);

                // The ContentResolver stream works for both content and file URIs, so album and
                // camera results take the same path.
                Thread th1 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream in = mContext.getContentResolver().openInputStream(photoURI);
                            final Bitmap main_bm = BitmapFactory.decodeStream(in);
                            in.close();
                            // The stored URI is replaced only after the picture has been read.
                            Photo.cameraImageUri = photoURI;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    iv1.setImageDrawable(new BitmapDrawable(mContext.getResources(), main_bm));
                                }
                            });
                        } catch (IOException e) {
                            // On a read error the URI string is already saved in child_pic but the
                            // image on the page is not changed.
                            e.printStackTrace();
                        }
                    }
                });
                th1.start();
            }
        }
    }



    @Override
    public int getCount() {
        // Page count comes from childCount and must match the sizes of the InfoSingleton lists.
        return InfoSingleton.getInstance().childCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view instantiateItem added, since that view is the page key.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.child_pic){
            // A new Permission is made on each tap, with this adapter as the receiver of its
            // answer.
            permission=new Permission(mContext,new String[]{Manifest.permission.CAMERA},this);
            if(permission.isPermission(new String[]{Manifest.permission.CAMERA})) {

                ArrayList<Intent> pickupIntentList = new ArrayList<>();

                Intent cameraIntent = setIntentCamera();
                // Null means the image file could not be made; the toast was already shown, so
                // nothing opens.
                if (cameraIntent == null) return;
                Intent albumIntent = setIntentAlbum();
                // Third entry reopens MainActivity with extra delete set to "true" instead of
                // taking a picture.
                Intent delete_profile = new Intent(mContext, MainActivity.class);
                Intent chooserIntent = null;
                delete_profile.setData(Uri.parse("test"));
                delete_profile.putExtra("delete","true");
                delete_profile.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                delete_profile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                delete_profile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pickupIntentList.add(albumIntent);
                pickupIntentList.add(cameraIntent);
                pickupIntentList.add(delete_profile);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The album intent becomes the chooser's main target, and removing it leaves
                    // camera and delete as the extra entries below.
                    chooserIntent = Intent.createChooser(pickupIntentList.remove(0), "사진 변경하기.");
                }

                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, pickupIntentList.toArray(new Parcelable[] {}));

                ((MainActivity) mContext).startActivityForResult(chooserIntent, FILECHOOSER_CAMERA);
            }else{
                try {
                    // Permission is asked for here; the chooser is then built by the Permission
                    // method when it is called back.
                    permission.checkPermission(null, true);
                }catch(Exception e){e.printStackTrace();}
            }
        }
    }

    /**
     * Besides returning the capture intent, this overwrites Photo.cameraImageUri, which
     * onActivityResult reads when the camera returns no data. When the file for the picture
     * cannot be made, it returns null after a toast, and the chooser is not opened.
     */
    public Intent setIntentCamera(){
        File  photoFile = null;
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try{
            // File creation can fail on missing or unwritable external storage, handled by the
            // catch below.
            photoFile=createImageFile();
        }catch(IOException e){
            Toast.makeText(mContext, "이미지 처리 오류! 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
            return null;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // From Android N on, a plain file URI passed to another app throws, so a FileProvider
            // content URI is used; with package "com.pelmera.ybmengloo" the authority is
            // "com.pelmera.ybmengloo.provider".
            Photo.cameraImageUri = FileProvider.getUriForFile(mContext,  mContext.getApplicationContext().getPackageName() + ".provider", photoFile);
        }else {
            Photo.cameraImageUri = Uri.fromFile(photoFile);
        }

        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,Photo.cameraImageUri);
        return  intentCamera;
    }

    public Intent setIntentAlbum(){

        // GET_CONTENT with CATEGORY_OPENABLE lists only image sources that can be opened as a
        // stream, as onActivityResult needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    public static File createImageFile() throws IOException {
      // The prefix is parentId and selectedChildID joined by an underscore, so 7 and 3 give "7_3",
      // the three-character minimum that createTempFile accepts.
      String  imageFileName = ""+InfoSingleton.getInstance().parentId+"_"+InfoSingleton.getInstance().selectedChildID;

        // createTempFile adds random digits between prefix and ".jpg", so repeated captures for
        // one child get distinct files in the public Pictures folder.
        File imageFile = File.createTempFile(imageFileName,".jpg",Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        return imageFile;
    }

    @Override
    public void Permission(boolean granted, boolean requestPermission) {
        ArrayList<Intent> pickupIntentList = new ArrayList<>();
        Intent cameraIntent = setIntentCamera();
        if (cameraIntent == null) return;
        Intent albumIntent = setIntentAlbum();
        Intent delete_profile = new Intent(mContext, MainActivity.class);
        Intent chooserIntent = null;

        delete_profile.setData(Uri.parse("test"));
        delete_profile.putExtra("delete","true");
        delete_profile.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        delete_profile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        delete_profile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pickupIntentList.add(albumIntent);
        pickupIntentList.add(cameraIntent);
        pickupIntentList.add(delete_profile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            chooserIntent = Intent.createChooser(pickupIntentList.remove(0), "사진 변경하기.");
        }
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, pickupIntentList.toArray(new Parcelable[] {}));

        ((MainActivity) mContext).startActivityForResult(chooserIntent, FILECHOOSER_CAMERA);

    }

    // Makes the pager rebuild every page when notifyDataSetChanged is called
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
