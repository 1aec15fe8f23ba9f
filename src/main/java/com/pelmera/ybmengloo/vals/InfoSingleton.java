/*
 * Holds the app's shared session state in one lazily created instance. It covers parent login data
 * with id, name and arr_ lists, manager login data with child, alarm, notice and photo lists, the
 * current child's main-screen values, banners, and push flags. getInstance creates the instance on
 * its first call, and removeInstance drops it so the next getInstance starts from defaults. The
 * clear methods reset groups of fields, and clearLogout runs them in turn.
 */
package com.pelmera.ybmengloo.vals;

import java.util.ArrayList;
import java.util.Arrays;

public class InfoSingleton {

    private static InfoSingleton parentinfo;

    /**
     * Synchronized so two threads calling at the same moment cannot both see null and build
     * separate instances.
     */
    public static synchronized InfoSingleton getInstance(){
        if(parentinfo == null){
            parentinfo = new InfoSingleton();
        }

        return parentinfo;
    }

    public static synchronized void removeInstance(){
        // Code still holding the old reference keeps using the discarded object; only later
        // getInstance calls get a fresh one.
        parentinfo = null;
    }

    public int childCount = 0;
    public int info_CurrentPosition = 0;
    public String parentId = "";
    /**
     * getSelectChildPosition looks this value up in the id list.
     */
    public String selectedChildID = "";
    public String selectedChildName = "";
    public ArrayList<String> id = new ArrayList<>();
    public ArrayList<String> name = new ArrayList<>();

    public ArrayList<String> arr_campus_id = new ArrayList<>();
    public ArrayList<String> arr_campus_name = new ArrayList<>();
    public ArrayList<String> arr_term_s = new ArrayList<>();
    public ArrayList<String> arr_term_e = new ArrayList<>();
    public ArrayList<String> arr_inTime = new ArrayList<>();
    public ArrayList<String> arr_outTime = new ArrayList<>();
    public ArrayList<String> arr_todayChasi = new ArrayList<>();
    public ArrayList<String> arr_todayStudy = new ArrayList<>();

    public ArrayList<String> arr_notice = new ArrayList<>();
    public ArrayList<String> arr_notice_id = new ArrayList<>();
    public ArrayList<String> arr_notice_num = new ArrayList<>();
    public ArrayList<String> arr_notice_url = new ArrayList<>();
    public ArrayList<String> arr_curriname = new ArrayList<>();

    public ArrayList<String> arr_pic = new ArrayList<>();

    public String managerId = "";
    public String admin_kind = "";
    public String admin_name = "";

    /**
     * clearManagerLoginInfo replaces these lists with new ones instead of clearing them, so
     * references taken earlier keep their old contents.
     */
    public ArrayList<Child> childArray                  = new ArrayList<>();
    public ArrayList<Child> searchChildArray            = new ArrayList<>();
    public ArrayList<Alarm> alarm1Array                 = new ArrayList<>();
    public ArrayList<Alarm> alarm2Array                 = new ArrayList<>();
    public ArrayList<String> eventArray                 = new ArrayList<>();
    public ArrayList<String> noticeArray                = new ArrayList<>();
    public ArrayList<Photo> photoArray                  = new ArrayList<>();

    public String campus_id = "";
    public String campus_name = "";
    public String term_s = "";
    public String term_e = "";
    public String inTime = "";
    public String outTime = "";
    public String todayChasi = "";
    public String todayStudy = "";
    public String notice = "";
    public String notice_id = "";
    public String notice_num = "";
    public String notice_url = "";
    public String curriname = "";
    public String child_pic = "";
    public ArrayList<Banner> bannerArray = new ArrayList<>();

    /**
     * Each flag defaults to "Y", and clearLogout does not reset any of them.
     */
    public String push_student_inout    = "Y"; //원생등원알림
    public String push_parent_notify    = "Y"; //보호자안내
    public String push_event            = "Y"; //이벤트
    public String push_notice           = "Y"; //공지사항
    public String push_report           = "Y"; //코디네이터 리포트

    public int new1 = 0;
    public int new2 = 0;
    public int new3 = 0;

    /**
     * Runs in order: parent data, manager data, main-screen values, banners, then unchecking
     * children. selectedChildID, selectedChildName, info_CurrentPosition, new1 to new3 and the
     * push flags are left untouched.
     */
    public void clearLogout(){
        clearParentLoginInfo();
        clearManagerLoginInfo();
        clearMainInfo();
        clearBannerInfo();
        clearChildCheck(false);
    }

    /**
     * Returns the index of selectedChildID in id, or -1 when id is null or has no match; an empty
     * id list returns 0, not -1. Example: id = [a, b, c] with selectedChildID = b gives 1, and d
     * gives -1.
     */
    public int getSelectChildPosition() {
        int returnPosition = -1;

        if(id == null) return returnPosition;
        if(id.size() < 1) return 0;

        for(int i = 0, size = id.size(); i < size; i++) {
            if(selectedChildID.equals(id.get(i))) {
                returnPosition = i;
                // Stopping here keeps the first index when the same id appears twice.
                break;
            }
        }

        return returnPosition;
    }

    public void clearParentLoginInfo() {
        childCount = 0;
        parentId = "";
        // A null list is replaced with a new one, so later code can add to id and name without a
        // null check.
        if(id != null) {
            id.clear();
        } else {
            id = new ArrayList<>();
        }
        if(name != null) {
            name.clear();
        } else {
            name = new ArrayList<>();
        }
        // The arr_ lists are cleared in place with no null replacement, so each must be non-null
        // when this runs.
        for(ArrayList<String> list : Arrays.asList(arr_campus_id, arr_campus_name, arr_term_s, arr_term_e, arr_inTime, arr_outTime,
                arr_todayChasi, arr_todayStudy, arr_notice, arr_notice_id, arr_notice_num, arr_notice_url, arr_curriname, arr_pic)) {
            list.clear();
        }
    }

    public void clearManagerLoginInfo() {
        managerId = "";
        admin_kind = "";
        admin_name = "";
        childArray = new ArrayList<>();
        searchChildArray = new ArrayList<>();
        alarm1Array = new ArrayList<>();
        alarm2Array = new ArrayList<>();
        eventArray = new ArrayList<>();
        noticeArray = new ArrayList<>();
        photoArray = new ArrayList<>();
    }

    /**
     * Sets checked to the given value on every child in childArray; a null or empty list does
     * nothing. The Child objects are changed in place, so any other list that holds them sees the
     * change.
     */
    public void clearChildCheck(boolean bool) {
        if(childArray != null && childArray.size() > 0) {
            for(int i = 0, size = childArray.size(); i < size; i++) {
                Child child = childArray.get(i);
                child.checked = bool;
            }
        }
    }

    /**
     * Same as clearChildCheck, applied to searchChildArray.
     */
    public void clearsearchChildCheck(boolean bool) {
        if(searchChildArray != null && searchChildArray.size() > 0) {
            for(int i = 0, size = searchChildArray.size(); i < size; i++) {
                Child child = searchChildArray.get(i);
                child.checked = bool;
            }
        }
    }

    /**
     * todayChasi, notice_num, notice_url and child_pic are not reset here.
     */
    public void clearMainInfo() {
        campus_id = "";
        campus_name = "";
        term_s = "";
        term_e = "";
        inTime = "";
        outTime = "";
        todayStudy = "";
        notice = "";
        notice_id = "";
        curriname = "";
    }

    public void clearBannerInfo() {
        // Clears in place, so any reference to bannerArray held elsewhere also sees an empty list.
        bannerArray.clear();
    }
}
