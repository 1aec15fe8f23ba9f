/*
 * Builds the right-side sliding menu shared by the app's screens and keeps its count badges
 * current. setMenu attaches a new SlidingMenu to the calling activity and inflates the menu
 * layout. It picks button drawables and labels from YBMUtils.LOGIN_MODE and InfoSingleton, and
 * highlights the button for the caller's own screen. Clicking the caller's own button toggles the
 * menu. Any other button starts its screen with CLEAR_TOP and finishes the caller. refreshCount
 * fills the badges from InfoSingleton's counters; setMenu calls it once, and callers can call it
 * again later.
 */
package com.pelmera.ybmengloo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.InfoSingleton;

public class MenuManager {
    /**
     * Screen ids passed as menutype. Each matches one button, so that button is drawn pressed and
     * only toggles the menu.
     */
    public static int MENU1 = 1;
    public static int MENU2 = 2;
    public static int MENU3 = 3;
    public static int MENU4 = 4;
    public static int MENU5 = 5;
    public static int MENU6 = 6;

    /**
     * MENU_ALL is 0, which matches no button or the settings id. Passing it leaves every button
     * unhighlighted, so every button navigates.
     */
    public static int MENU_ALL = 0;
    public static int MENU_SETTING = 9999;

    /**
     * The menu argument is replaced at once by a new SlidingMenu, so callers must keep the
     * returned instance. context must be an Activity, because it is cast for attachToActivity,
     * startActivityForResult and finish().
     */
    public static SlidingMenu setMenu(SlidingMenu menu,final Context context, final int menutype) {
        menu = new SlidingMenu(context);
        menu.setMode(SlidingMenu.RIGHT);
        menu.attachToActivity((Activity)context,SlidingMenu.SLIDING_CONTENT);
        final View v = LayoutInflater.from(context).inflate(R.layout.menu, null);
        // The parameter is not final, so this final copy is what the click listeners capture for
        // toggle().
        final SlidingMenu menu_ = menu;

        Button menu1Button = (Button)v.findViewById(R.id.menu1_button);
        Button menu2Button = (Button)v.findViewById(R.id.menu2_button);
        Button menu3Button = (Button)v.findViewById(R.id.menu3_button);
        Button menu4Button = (Button)v.findViewById(R.id.menu4_button);
        Button menu5Button = (Button)v.findViewById(R.id.menu5_button);
        Button menu6Button = (Button)v.findViewById(R.id.menu6_button);

        InfoSingleton instance = InfoSingleton.getInstance();
        // Manager mode has two layouts. admin_kind "N" gets three buttons, with the third drawn
        // using the menu6 images, and the 교사 label. Any other admin_kind gets all six buttons and
        // the 원장 label. "N".equals keeps a null admin_kind from throwing and sends it to the
        // six-button branch.
        if(YBMUtils.LOGIN_MODE == YBMUtils.MANAGER_MODE){
            if( "N".equals( instance.admin_kind  ) ){
                if(menutype != MENU1)
                    menu1Button.setBackgroundResource(R.drawable.selector_menu1_1_button);
                else
                    menu1Button.setBackgroundResource(R.drawable.menu1_1_bg_press);

                if(menutype != MENU2)
                    menu2Button.setBackgroundResource(R.drawable.selector_menu2_1_button);
                else
                    menu2Button.setBackgroundResource(R.drawable.menu2_1_bg_press);

                if(menutype != MENU3)
                    menu3Button.setBackgroundResource(R.drawable.selector_menu6_button);
                else
                    menu3Button.setBackgroundResource(R.drawable.menu6_bg_press);

                // Hides the frames of the fourth to sixth buttons, so this layout can only reach
                // the first three.
                v.findViewById(R.id.menu4_frame).setVisibility(View.GONE);
                v.findViewById(R.id.menu5_frame).setVisibility(View.GONE);
                v.findViewById(R.id.menu6_frame).setVisibility(View.GONE);
                ((TextView)v.findViewById(R.id.student_textview)).setText(instance.admin_name+" 교사");
            }else{
                if(menutype != MENU1)
                    menu1Button.setBackgroundResource(R.drawable.selector_menu1_1_button);
                else
                    menu1Button.setBackgroundResource(R.drawable.menu1_1_bg_press);

                if(menutype != MENU2)
                    menu2Button.setBackgroundResource(R.drawable.selector_menu2_1_button);
                else
                    menu2Button.setBackgroundResource(R.drawable.menu2_1_bg_press);

                if(menutype != MENU3)
                    menu3Button.setBackgroundResource(R.drawable.selector_menu3_1_button);
                else
                    menu3Button.setBackgroundResource(R.drawable.menu3_1_bg_press);

                if(menutype != MENU4)
                    menu4Button.setBackgroundResource(R.drawable.selector_menu4_1_button);
                else
                    menu4Button.setBackgroundResource(R.drawable.menu4_1_bg_press);

                if(menutype != MENU5)
                    menu5Button.setBackgroundResource(R.drawable.selector_menu5_1_button);
                else
                    menu5Button.setBackgroundResource(R.drawable.menu5_1_bg_press);

                if(menutype != MENU6)
                    menu6Button.setBackgroundResource(R.drawable.selector_menu6_button);
                else
                    menu6Button.setBackgroundResource(R.drawable.menu6_bg_press);

                ((TextView)v.findViewById(R.id.student_textview)).setText(instance.admin_name+" 원장");
            }


            ((TextView)v.findViewById(R.id.campus_textview)).setText(instance.campus_name);
            // The term range is shown only to non-manager users.
            v.findViewById(R.id.term_textview).setVisibility( View.GONE );
        }else{
            // Non-manager mode uses the student drawable set for all six buttons and shows the
            // selected child's name and the term_s~term_e range.
            if(menutype != MENU1)
                menu1Button.setBackgroundResource(R.drawable.selector_menu1_button);
            else
                menu1Button.setBackgroundResource(R.drawable.menu1_bg_press);

            if(menutype != MENU2)
                menu2Button.setBackgroundResource(R.drawable.selector_menu2_button);
            else
                menu2Button.setBackgroundResource(R.drawable.menu2_bg_press);

            if(menutype != MENU3)
                menu3Button.setBackgroundResource(R.drawable.selector_menu3_button);
            else
                menu3Button.setBackgroundResource(R.drawable.menu3_bg_press);

            if(menutype != MENU4)
                menu4Button.setBackgroundResource(R.drawable.selector_menu4_button);
            else
                menu4Button.setBackgroundResource(R.drawable.menu4_bg_press);

            if(menutype != MENU5)
                menu5Button.setBackgroundResource(R.drawable.selector_menu5_button);
            else
                menu5Button.setBackgroundResource(R.drawable.menu5_bg_press);

            if(menutype != MENU6)
                menu6Button.setBackgroundResource(R.drawable.selector_menu6_button);
            else
                menu6Button.setBackgroundResource(R.drawable.menu6_bg_press);

            ((TextView)v.findViewById(R.id.campus_textview)).setText(instance.campus_name);
            ((TextView)v.findViewById(R.id.student_textview)).setText(instance.selectedChildName+" 학생");
            ((TextView)v.findViewById(R.id.term_textview)).setText("("+instance.term_s+"~"+instance.term_e+")");

            // The button becomes visible only when more than one child is registered; otherwise it
            // keeps the layout's visibility. Its listener is attached either way.
            Button child_select_button = ((Button)v.findViewById( R.id.child_select_button ));
            if( instance.childCount > 1 ) {
                child_select_button.setVisibility( View.VISIBLE );
            }
            child_select_button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started for a result with request code 0 on the hosting activity, so that
                    // activity's onActivityResult receives the chosen child.
                    Intent intent = new Intent( context,ChildrenSelectDialog.class );
                    ((Activity) context).startActivityForResult( intent , 0 );

                }
            });
        }
        // Each navigation handler follows the same pattern. On its own screen it toggles the menu.
        // Otherwise it starts the target with CLEAR_TOP and finishes the current activity, so
        // switching screens replaces the current one instead of stacking it.
        menu1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(menutype == MENU1){
                    if(menu_!=null){
                        menu_.toggle();
                    }
                }else{
                    Intent intent;
                    if(YBMUtils.LOGIN_MODE == YBMUtils.MANAGER_MODE)
                        intent = new Intent(context, StudentListActivity.class);
                    else
                        intent = new Intent(context, AttendanceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    ((Activity)context).finish();
                }
            }
        });
        menu2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(menutype == MENU2) {
                    if(menu_!=null){
                        menu_.toggle();
                    }
                }else {
                    Intent intent = new Intent(context, AlarmRenewalActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            }
        });

        // Non-managers go to EventActivity. Managers with admin_kind "N" get only a notice dialog,
        // and other managers go to EventActivity.
        menu3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(menutype == MENU3) {
                    if(menu_!=null){
                        menu_.toggle();
                    }
                }else {
                    if( YBMUtils.LOGIN_MODE != YBMUtils.MANAGER_MODE ) {
                        Intent intent = new Intent(context, EventActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    } else if(YBMUtils.LOGIN_MODE == YBMUtils.MANAGER_MODE){
                        if( "N".equals( InfoSingleton.getInstance().admin_kind  ) ){
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setPositiveButton("확인", null);
                            builder.setMessage("준비중입니다.");
                            builder.show();
                        }else {
                            Intent intent = new Intent(context, EventActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            ((Activity) context).finish();
                        }
                    }
                }
            }
        });

        menu4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( menutype == MENU4 ){
                    if( menu_ != null ) {
                        menu_.toggle();
                    }
                }else {
                    Intent intent = new Intent(context, NoticeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            }
        });

        // This handler has no toggle branch, so a click while already on MENU5 does nothing.
        // Managers go to NoPayListActivity and other users to PayActivity.
        menu5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(menutype != MENU5) {
                    Intent intent;
                    if(YBMUtils.LOGIN_MODE == YBMUtils.MANAGER_MODE)
                        intent = new Intent(context, NoPayListActivity.class);
                    else
                        intent = new Intent(context, PayActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            }
        });

        // Shows the same notice dialog whatever menutype or login mode is in effect.
        menu6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("확인", null);
                builder.setMessage("준비중입니다.");
                builder.show();
            }
        });

        v.findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MENU_SETTING is 9999, the screen id a settings screen passes so this button only
                // toggles the menu there.
                if(menutype == MENU_SETTING) {
                    if(menu_!=null){
                        menu_.toggle();
                    }
                }else{
                    Intent intent = new Intent(context, SettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    ((Activity)context).finish();
                }
            }
        });
        // Must run before refreshCount, which finds the badge views through menu.getMenu().
        menu.setMenu(v);

        refreshCount(menu);

        return menu;
    }

    /**
     * Maps new1, new2 and new3 to the badges on the second, third and fourth buttons. A count
     * above 99 shows "99+", and zero or less clears and hides the badge. Example: new1 = 150 shows
     * "99+", new2 = 7 shows "7", and new3 = 0 hides the badge. A null menu does nothing.
     */
    public static void refreshCount( SlidingMenu menu ) {
        if( menu != null ){
            View menuView = menu.getMenu();

            TextView menu2Badge = (TextView)menuView.findViewById(R.id.main_menu2_badge);
            TextView menu3Badge = (TextView)menuView.findViewById(R.id.main_menu3_badge);
            TextView menu4Badge = (TextView)menuView.findViewById(R.id.main_menu4_badge);

            InfoSingleton instance = InfoSingleton.getInstance();
            if( instance.new1 > 0 ) {
                menu2Badge.setText(instance.new1 > 99 ? "99+" : String.valueOf(instance.new1));
                menu2Badge.setVisibility(View.VISIBLE);
            }else{
                menu2Badge.setText("");
                menu2Badge.setVisibility(View.GONE);
            }
            if( instance.new2 > 0 ) {
                menu3Badge.setText(instance.new2 > 99 ? "99+" : String.valueOf(instance.new2));
                menu3Badge.setVisibility(View.VISIBLE);
            }else{
                menu3Badge.setText("");
                menu3Badge.setVisibility(View.GONE);
            }
            if( instance.new3 > 0 ) {
                menu4Badge.setText(instance.new3 > 99 ? "99+" : String.valueOf(instance.new3));
                menu4Badge.setVisibility(View.VISIBLE);
            }else{
                menu4Badge.setText("");
                menu4Badge.setVisibility(View.GONE);
            }

        }
    }
}
