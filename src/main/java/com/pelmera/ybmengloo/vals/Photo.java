/*
 * Data holder for one photo album or post entry: server fields as strings, a decoded Bitmap, and
 * selection and image-load flags.
 */
package com.pelmera.ybmengloo.vals;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {

    public String album_id;
    public String album_name;
    public String post_id;
    public String post_count;
    public String thumbnail;
    public String new_count;
    public String reply_count;
    public String read_chk;
    public String regist_date;

    public Bitmap bitmap;
    public boolean check                = false;
    public boolean album_check          = false;
    public boolean imageOK              = false;
    /**
     * Static, so all Photo objects share one camera image Uri, which stays set until reassigned.
     */
    public static Uri cameraImageUri     = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
