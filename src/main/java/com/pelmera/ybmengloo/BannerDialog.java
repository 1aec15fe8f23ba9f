/*
 * Shows a full-screen popup that pages through InfoSingleton's bannerArray in a ViewPager, with
 * one small dot Button per banner that marks and selects the current page. Each page loads its
 * image through the shared image loader, scales it to the device size and opens the banner's link
 * on tap. Closing by the button or by back goes through setFinish. That method clears the loader
 * caches, stores today's date as a number under banner_show if the checkbox is ticked, and returns
 * RESULT_OK.
 */
package com.pelmera.ybmengloo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelmera.ybmengloo.utils.BaseActivity;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.Banner;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.PreferencesValues;

import java.util.ArrayList;

public class BannerDialog extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, PreferencesValues{
	
	private ViewPager pager = null;
	private CheckBox checkbox = null;
	private SharedPreferences preferences = null;
	/**
	 * Process-wide loader instance; its caches are cleared in setFinish.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private ArrayList<Button> navi_dot = new ArrayList<Button>();
    private LinearLayout navi_layout;
    private int pre_position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_banner);
		
		init();
	}

	public void onBackPressed() {
		setFinish();
	}

	private void init(){
		// Empty or failed URIs show the launcher icon, and images are cached on disc. RGB_565
		// takes two bytes per pixel, and each image fades in over 300 ms.
		options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Sets up the loader with the default configuration each time the popup opens, before any
        // page requests an image.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        findViewById(R.id.close_button).setOnClickListener(this);
		preferences = getSharedPreferences("login", MODE_PRIVATE);

        checkbox = ((CheckBox)findViewById(R.id.checkbox));

        // On SDK 16 and below, tv_24hour is pulled 10 pixels to the left through a negative
        // margin.
        if(Build.VERSION.SDK_INT <= 16){
            TextView tv_24hour = (TextView) findViewById(R.id.tv_24hour);
            ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams)tv_24hour.getLayoutParams());
            mlp.leftMargin = -10;
            tv_24hour.setLayoutParams(mlp);
        }

        navi_layout = (LinearLayout)findViewById(R.id.navi_layout);

        // One dot is built per banner from the same list the adapter pages through, so page
        // positions are valid indexes into navi_dot.
        int bannerCount = InfoSingleton.getInstance().bannerArray.size();
        navi_dot.clear();
        for(int i=0;i<bannerCount;i++){
            Button bt = new Button(getApplicationContext());
            // LayoutParams sizes are in pixels, so each dot is 13 by 13 pixels.
            bt.setLayoutParams(new LinearLayout.LayoutParams(13,13));
            // A final copy of i lets each dot's click handler jump to its own page.
            final int index = i;
            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(bt.getLayoutParams());
            margin.setMargins(0, 0, 10, 0);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(index);
                }
            });

            bt.setLayoutParams(new LinearLayout.LayoutParams(margin));
            // The first dot starts on, matching pre_position 0 and the pager's first page.
            if(i==0){
                bt.setBackgroundResource(R.drawable.main_navi_on);
            }else{
                bt.setBackgroundResource(R.drawable.main_navi_off);
            }
            navi_dot.add(bt);
            navi_layout.addView(bt);
        }

        pager = (ViewPager)findViewById(R.id.viewpager);
        // The adapter holds the same bannerArray object, not a copy.
        pager.setAdapter(new BannerPagerAdapter(InfoSingleton.getInstance().bannerArray));
        pager.setOnPageChangeListener(this);
	}

	private void setFinish(){
		imageLoader.clearMemoryCache();
		imageLoader.clearDiscCache();

		if(checkbox.isChecked()) {
			// The dots are stripped from getToDate's text before Long.parseLong, so the stored
			// value is the date's digits joined into one number.
			preferences.edit().putLong("banner_show", Long.parseLong(YBMUtils.getToDate().replace(".", ""))).commit();
		}

		setResult(RESULT_OK);
		// Also ends any activity this one started with request code 1.
		finishActivity(1);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
	    case R.id.close_button : {
	    	setFinish();
	    	break;
	    }
		}
	}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // Turns off the previously marked dot and turns on the new one, then remembers the new
        // position for the next change.
        navi_dot.get(pre_position).setBackgroundResource(R.drawable.main_navi_off);
        navi_dot.get(position).setBackgroundResource(R.drawable.main_navi_on);
        pre_position = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) { }
	

	/**
	 * 배너 광고
	 */
	private class BannerPagerAdapter extends PagerAdapter {
		private ArrayList<Banner> banners;
		LayoutInflater inflater;

		public BannerPagerAdapter(ArrayList<Banner> bannerArray) {
			banners = bannerArray;
			inflater = LayoutInflater.from(getApplicationContext());
		};

		@Override
		public int getCount() {
			return banners.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison
			// matches views to keys.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final View v;
			// Inflated without a parent and added to the pager below by hand.
			v = inflater.inflate(R.layout.banner, null);

            ImageView image = (ImageView) v.findViewById(R.id.image);
			image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is read when tapped. Null or blank links do nothing, and any
                    // failure to start a viewer, such as a URI no app handles, is caught and
                    // logged.
                    String link = banners.get(position).link;
                    if(link != null && !"".equals(link.trim())){
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            final ProgressBar spinner = (ProgressBar)v.findViewById(R.id.progress);
            // The spinner is shown while loading and hidden on failure or completion.
            imageLoader.displayImage(banners.get(position).imageUrl, image, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                    // Stretches the loaded bitmap to the full device width and height, so the
                    // aspect ratio is not kept.
                    Bitmap resizeImage = Bitmap.createScaledBitmap(loadedImage, YBMUtils.getDeviceWidth(BannerDialog.this), YBMUtils.getDeviceHeight(BannerDialog.this), true);
                    ((ImageView) view).setImageBitmap(resizeImage);
                }

            });

			((ViewPager)container).addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
	}
}
