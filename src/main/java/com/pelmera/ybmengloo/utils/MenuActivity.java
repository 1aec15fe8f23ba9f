package com.pelmera.ybmengloo.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelmera.ybmengloo.MainActivity;
import com.pelmera.ybmengloo.MenuManager;
import com.pelmera.ybmengloo.R;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.views.MenuChildAdpater;

/**
 * Two roles. As the base of the screens that carry the sliding menu, it only holds that menu: the
 * subclass sets it from MenuManager.setMenu and builds its own screen.
 * Started as itself (extra menu_id names the screen it came from), it is the app's menu screen:
 * the menu MenuManager builds, shown in full with its entries and badges, the parent's children
 * above it, and a way back to the screen it came from.
 */
public class MenuActivity extends BaseActivity {
	protected SlidingMenu menu;

	/**
	 * True only when this class itself is the screen, not a subclass.
	 */
	private boolean menuScreen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getClass() != MenuActivity.class) {
			return;
		}
		menuScreen = true;
		setContentView(R.layout.activity_menu);

		findViewById(R.id.menu_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		InfoSingleton info = InfoSingleton.getInstance();
		if (YBMUtils.LOGIN_MODE == YBMUtils.PARENT_MODE && info.childCount > 0) {
			ViewPager pager = (ViewPager) findViewById(R.id.menu_child_viewpager);
			pager.setAdapter(new MenuChildAdpater(this));
			pager.setCurrentItem(info.info_CurrentPosition);
			pager.setVisibility(View.VISIBLE);
		}

		// MenuManager builds the entries, their targets and badges. Its menu view is moved from the
		// sliding layer into this screen, so it shows in full.
		menu = MenuManager.setMenu(menu, this, getMenuType(getIntent().getStringExtra("menu_id")));
		final View menuView = menu.getMenu();
		((ViewGroup) menuView.getParent()).removeView(menuView);
		menuView.setVisibility(View.VISIBLE);
		((ViewGroup) findViewById(R.id.menu_container)).addView(menuView);

		// The entry of the screen it came from toggles the menu closed: that goes back there.
		menuView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!menu.isMenuShowing() && !isFinishing()) {
					close();
				}
			}
		});
	}

	/**
	 * The screen that opened the menu gets its entry marked; tapping that entry returns to it.
	 */
	private int getMenuType(String menuId) {
		if ("attendance".equals(menuId) || "studentlist".equals(menuId)) {
			return MenuManager.MENU1;
		} else if ("alarm".equals(menuId)) {
			return MenuManager.MENU2;
		} else if ("notice".equals(menuId)) {
			return MenuManager.MENU4;
		} else if ("pay".equals(menuId) || "nopay".equals(menuId)) {
			return MenuManager.MENU5;
		} else if ("setting".equals(menuId)) {
			return MenuManager.MENU_SETTING;
		}
		return MenuManager.MENU_ALL;
	}

	private void close() {
		finish();
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	}

	@Override
	public void onBackPressed() {
		if (menuScreen) {
			close();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child picked in ChildrenSelectDialog (request 0) shows on the main screen.
		if (menuScreen && requestCode == 0 && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
