/*
 * Data holder for one child's payment record: costs, pay type and date, virtual bank account
 * details, goods name, notice and push fields. Everything is a string except the check flag and
 * scale.
 */
package com.pelmera.ybmengloo.vals;

import android.os.Parcel;
import android.os.Parcelable;

public class NoPayChild implements Parcelable {
    public String id;
    public String name;
    public String no;
    public String price;
    public String payday;
    public String frdate;
    public String todate;
    public String cur_cost;
    public String pay_cost;
    public String pay_type;
    public String vbank_wait;
    public String bank;
    public String mobile_no;
    public String mobile_yn;
    public String push_token;
    public String push_msg;
    public String os_type;
    public String isUseApp;
    public String v_num;
    public String v_name;
    public String v_end_date;
    public String v_end_time;
    public String goods_name;
    public String p_oid;
    public String option_allim;
    public String parent_id;
    /**
     * These two start as empty strings, while the other string fields start as null.
     */
    public String mall_id               = "";
    public String pay_notice            = "";
    /**
     * Selection flag, false by default.
     */
    public boolean check        = false;
    public Float scale          = 1.0f;

    public NoPayChild() {

    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
