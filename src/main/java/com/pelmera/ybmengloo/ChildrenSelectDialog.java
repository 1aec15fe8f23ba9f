/*
 * Lists the names from InfoSingleton in a transparent window without a title. Picking a row copies
 * that child's entries from the parallel arr_ lists into InfoSingleton's current fields. It then
 * saves the child's id and name to preferences and finishes with RESULT_OK. The close button
 * finishes without setting a result.
 */
package com.pelmera.ybmengloo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

/**
 * Lists the parent's children. The one picked becomes the selected child, as a page change on the
 * main screen does, and the dialog returns RESULT_OK.
 */
public class ChildrenSelectDialog extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));    // 다이얼로그 배경 투명
        setContentView(R.layout.popup_children_select);

        ListView listview = (ListView) findViewById(R.id.children_listview);
        // Row positions match indexes into name, which onItemClick reuses for every parallel list.
        listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, InfoSingleton.getInstance().name));
        listview.setOnItemClickListener(this);

        findViewById(R.id.close_button).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InfoSingleton info = InfoSingleton.getInstance();

        // Each arr_ list and id must be at least as long as name, or a get below throws
        // IndexOutOfBoundsException.
        info.info_CurrentPosition = position;

        info.selectedChildID = info.id.get(position);
        info.selectedChildName = info.name.get(position);

        info.campus_name = info.arr_campus_name.get(position);
        info.campus_id = info.arr_campus_id.get(position);
        info.term_s = info.arr_term_s.get(position);
        info.term_e = info.arr_term_e.get(position);
        info.inTime = info.arr_inTime.get(position);
        info.outTime = info.arr_outTime.get(position);
        info.todayChasi = info.arr_todayChasi.get(position);
        info.todayStudy = info.arr_todayStudy.get(position);
        info.notice = info.arr_notice.get(position);

        info.notice_id = info.arr_notice_id.get(position);
        info.notice_num = info.arr_notice_num.get(position);
        info.notice_url = info.arr_notice_url.get(position);
        info.curriname = info.arr_curriname.get(position);

        info.child_pic = info.arr_pic.get(position);

        // The next login starts with this child.
        YBMEnglooPreference.putValue(this, "child_id_key", info.selectedChildID);
        YBMEnglooPreference.putValue(this, "child_name_key", info.selectedChildName);

        // Only a pick sets RESULT_OK; closing leaves the default RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_button:
                finish();
                break;
        }
    }
}
