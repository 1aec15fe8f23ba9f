/*
 * Data holder for one child record that Android can pass between components as a Parcel.
 * writeToParcel writes eleven string fields, then option_allim, then checked as one byte.
 * readToParcel reads them back in exactly that order, so any field added or moved must change in
 * both methods together. scale is never written, so a Child rebuilt from a Parcel always has the
 * default 1.0f.
 */
package com.pelmera.ybmengloo.vals;

import android.os.Parcel;
import android.os.Parcelable;

public class Child implements Parcelable {
    public String id;
    public String name;
    public String child_state;
    public String parent_id;
    public String phone;
    public String isUseApp; //앱 사용여부 구분값
    public String os_type; //OS 타입 구분값
    public String push_token; //Push Token값
    public String finger_id;
    public String campus_in_time;
    public String campus_out_time;
    /**
     * Defaults to 1.0f and is not carried through a Parcel.
     */
    public Float scale              = 1.0f;
    public String option_allim  = "Y"; //알림 수신 여부
    /**
     * Selection flag that InfoSingleton.clearChildCheck and clearsearchChildCheck set in bulk.
     */
    public boolean checked      = false;

    public Child() {

    }

    /**
     * Called by CREATOR to rebuild a Child from data that writeToParcel produced.
     */
    public Child(Parcel in) {
        readToParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.child_state);
        dest.writeString(this.parent_id);
        dest.writeString(this.phone);
        dest.writeString(this.isUseApp);
        dest.writeString(this.os_type);
        dest.writeString(this.push_token);
        dest.writeString(this.finger_id);
        dest.writeString(this.campus_in_time);
        dest.writeString(this.campus_out_time);
        dest.writeString(this.option_allim  );
        // Stored as a single byte: 1 for true, 0 for false.
        dest.writeByte((byte) (this.checked ? 1 : 0));
    }

    private void readToParcel(Parcel in){
        this.id = in.readString();
        this.name = in.readString();
        this.child_state = in.readString();
        this.parent_id = in.readString();
        this.phone = in.readString();
        this.isUseApp = in.readString();
        this.os_type = in.readString();
        this.push_token = in.readString();
        this.finger_id = in.readString();
        this.campus_in_time = in.readString();
        this.campus_out_time = in.readString();
        this.option_allim = in.readString();
        // Only the byte 1 restores true; any other byte gives false.
        this.checked = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Android reads this static field to build Child objects, and arrays of them, when
     * unparcelling.
     */
    public static final Creator<Child> CREATOR = new Creator<Child>() {
        @Override
        public Child createFromParcel(Parcel in) {
            return new Child(in);
        }

        @Override
        public Child[] newArray(int size) {
            return new Child[size];
        }
    };
}
