/*
 * Lets the user pick children as alarm recipients from the shared InfoSingleton lists, then
 * returns RESULT_OK to the caller. The list view always draws from searchChildArray: the first
 * spinner's second entry fills it with every child, while the search button refills it with the
 * children whose name or id contains the typed text, the field being chosen by the second spinner.
 * Tapping rows or the all-check button changes checked flags on Child objects, which are the same
 * objects held in childArray, so the complete button counts selections across all children.
 * Completion is refused when more than one checked child does not use the app.
 */
package com.pelmera.ybmengloo;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.Child;
import com.pelmera.ybmengloo.vals.InfoSingleton;

public class AlarmSelectStudentDialog extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Current state of the all-check toggle, starting unchecked; each press flips it and its
     * image.
     */
    private boolean allcheck = false;

    Spinner spinner1 = null;
    Spinner spinner2 = null;
    private EditText SearchText = null;
    /**
     * Set by the second spinner to "name" or "id"; while it is still empty, a search clears the
     * list and adds nothing.
     */
    private String SearchType = "";

    private ListView listview;
    private ImageButton all_check_button;
    /**
     * Created lazily by setList, so it stays null until the list is first filled.
     */
    private ListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        setContentView(R.layout.popup_alarm_write_select_student_new);
        init();
    }

    /**
     * Only listeners and views are set up here; no adapter is attached to the list until the first
     * setList call.
     */
    private void init() {
        findViewById(R.id.complete_button).setOnClickListener(this);
        all_check_button = (ImageButton) findViewById(R.id.all_check_button);
        all_check_button.setOnClickListener(this);
        findViewById(R.id.search_button).setOnClickListener(this);
        listview = (ListView) findViewById(R.id.listview);

        listview.setOnItemClickListener(this);

        SearchText = (EditText)findViewById(R.id.searchtxt);

        spinner1 = ( Spinner ) findViewById(R.id.spinner1);
        spinner2 = ( Spinner ) findViewById(R.id.spinner2);

        spinner1.setOnItemSelectedListener(new MyOnItemSelectedListener());
        spinner2.setOnItemSelectedListener(new MyOnItemSelectedListener2());
    }

    private void setList() {
        // The adapter reads searchChildArray on every call, so after the first creation a
        // data-change notice is enough to show a refilled or rechecked list.
        if(adapter==null) {
            adapter = new ListAdapter();
            listview.setAdapter(adapter);
        } else adapter.notifyDataSetChanged();
    }

    private void searchList() {
        // An empty search field shows the no-result alert and leaves the current list untouched.
        if(!SearchText.getText().toString().equalsIgnoreCase("")){
            InfoSingleton.getInstance().searchChildArray.clear();
            if(SearchType.equals("id")){
                for(int i = 0;i < InfoSingleton.getInstance().childArray.size();i++){
                    // Matching is a case-sensitive substring test, so searching "12" matches both
                    // "120" and "312".
                    if(InfoSingleton.getInstance().childArray.get(i).id.contains(SearchText.getText().toString())){
                        InfoSingleton.getInstance().searchChildArray.add(InfoSingleton.getInstance().childArray.get(i));
                    }
                }
            }else if(SearchType.equals("name")){
                for(int i = 0;i < InfoSingleton.getInstance().childArray.size();i++){
                    if(InfoSingleton.getInstance().childArray.get(i).name.contains(SearchText.getText().toString())){
                        InfoSingleton.getInstance().searchChildArray.add(InfoSingleton.getInstance().childArray.get(i));
                    }
                }
            }
            setList();

        }else{
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
            alt_bld.setPositiveButton("확인", null);
            alt_bld.setMessage("검색 결과가 없습니다.");
            alt_bld.show();
        }
    }

    private void setFinish() {
        // The result is set before finishing so the caller receives RESULT_OK; finishActivity(0)
        // also closes any activity this one started with request code 0.
        setResult(RESULT_OK);
        finishActivity(0);
        finish();
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {

            // Only the second entry acts; every other position leaves the list as it is.
            if(pos == 1){
                // show every child in the list
                InfoSingleton.getInstance().searchChildArray.clear();
                // Children are added by reference, so checking a row later changes the same Child
                // in childArray.
                InfoSingleton.getInstance().searchChildArray.addAll(InfoSingleton.getInstance().childArray);
                setList();

            }

        }

        @Override
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    public class MyOnItemSelectedListener2 implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {

            // Position 0 searches by name, and every other position searches by id.
            if(pos == 0){
                //검색 분류
                SearchType = "name";
            }else{
                SearchType = "id";
            }

        }

        @Override
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complete_button:
                // only one SMS recipient (non-app user) may be selected
                int count =0;
                // Every child is counted, so checked children hidden by a search count too.
                for(int i = 0; i < InfoSingleton.getInstance().childArray.size(); i++){
                    // A child counts only when checked and flagged "N" for app use, compared
                    // case-insensitively; two such children block completion, while any number of
                    // checked app users pass.
                    if(InfoSingleton.getInstance().childArray.get(i).checked && InfoSingleton.getInstance().childArray.get(i).isUseApp.equalsIgnoreCase("N")){
                        count++;
                    }
                }

                if(count > 1){
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
                    alt_bld.setPositiveButton("확인", null);
                    alt_bld.setMessage("SMS는 1건만 발송할 수 있습니다.");
                    alt_bld.show();
                }else{
                setFinish();
                }
                break;
            case R.id.all_check_button:
                // The toggle flips first, then the new state goes to
                // InfoSingleton.clearsearchChildCheck before the list is redrawn.
                if(allcheck) {
                    allcheck = false;
                    all_check_button.setBackgroundResource(R.drawable.ck_off);
                }else{
                    allcheck = true;
                    all_check_button.setBackgroundResource(R.drawable.ck_on);
                }
                InfoSingleton.getInstance().clearsearchChildCheck(allcheck);
                setList();
                break;
            case R.id.search_button:
                searchList();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes searchChildArray, the same list the adapter draws from, so the
        // tapped row and the Child match.
        Child child = InfoSingleton.getInstance().searchChildArray.get(position);
        if(child.checked){
            child.checked = false;
            // The row image is switched at once, and setList then redraws the visible rows from
            // the checked flags.
            view.findViewById(R.id.check_button).setBackgroundResource(R.drawable.ck_off);
        }else{
            child.checked = true;
            view.findViewById(R.id.check_button).setBackgroundResource(R.drawable.ck_on);
        }
        setList();
    }

    private class ListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Container container;

        public ListAdapter() {
            inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return InfoSingleton.getInstance().searchChildArray.size();
        }

        @Override
        public Object getItem(int position) {
            return InfoSingleton.getInstance().searchChildArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply list positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their Container in the view tag, so findViewById runs only when a
            // row is first inflated; the container field is reassigned for each row drawn.
            if (convertView == null) {
                container = new Container();
                convertView = inflater.inflate(R.layout.alarm_studentlist_row_new, null);
                container.check_button = (ImageView) convertView.findViewById(R.id.check_button);
                container.name_textview = (TextView) convertView.findViewById(R.id.name_textview);
                container.useapp_imageview = (ImageView) convertView.findViewById(R.id.useapp_image);
                convertView.setTag(container);
            } else container = (Container) convertView.getTag();
            Child child = InfoSingleton.getInstance().searchChildArray.get(position);

            // A child_state of "0" gets the regular border; any other state, null included, gets
            // the alternate border.
            if("0".equals(child.child_state)) convertView.setBackgroundResource(R.drawable.a_studentlist_border);
            else convertView.setBackgroundResource(R.drawable.a_studentlist_border_rest);

            container.check_button.setBackgroundResource(child.checked ? R.drawable.ck_on : R.drawable.ck_off);
            container.name_textview.setText(YBMUtils.MaskingName(child.name) + " ("+YBMUtils.replacePhoneNumber(child.phone)+")");
            // A case-insensitive "N" shows the SMS icon, the same test the complete button uses
            // for its SMS count; anything else, null included, shows the push icon.
            container.useapp_imageview.setBackgroundResource("N".equalsIgnoreCase(child.isUseApp) ? R.drawable.p_a_w_sms : R.drawable.a_s_w_push);

            return convertView;
        }

        class Container {
            ImageView check_button;
            TextView name_textview;
            ImageView useapp_imageview;
        }

    }
}
