/*
 * Displays a set of images in a swipeable pager, starting at a page the caller picks. The image
 * paths arrive as a serialized List<String> under "paths", and the starting page arrives as a
 * 1-based "curIndex". Both are read once in onCreate. The adapter builds a zoomable PhotoView for
 * each page and hands it to AsyImageLoader. The loader's callback posts the bitmap and a scale
 * mode onto the main thread. Page changes update the "n/total" title and hide the menu layout,
 * which the relabelled button and the back key also toggle.
 */
package com.evterio.access.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evterio.access.widget.HackyViewPager;
import com.evterio.network.manager.AsyImageLoader;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import icrm.enn.cn.accesslibrary.R;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * 图片浏览界面
 */
public class AccessImageVPagerActivity extends AccessBaseActivity implements View.OnClickListener {

	public NBSTraceUnit _nbs_trace;
	private TextView mTitleTxt;
	private int mLenPage;// 最大浏览图片页数
	/**
	 * Zero-based index of the page on screen. It starts at curIndex minus one and is overwritten
	 * on every page selection.
	 */
	private int mIndex;
	private HackyViewPager mViewPager;
	private List<String> mPaths;// 图片资源路径
	private SamplePagerAdapter pagerAdapter;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread. Loader callbacks post their view updates here.
	 */
	private Handler mHandler = new Handler();// 主线程handler
	private View mMenuLayout;
	private Context mContext;
	/**
	 * The same size serves two purposes: it is the target size passed to the loader, and it is the
	 * threshold that decides whether a local image counts as small.
	 */
	private static final Point mPoint = new Point(480, 800);// 照片压缩尺寸

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_activity_image_view_pager);
		mContext = this;
		// initView must run first, because initViewPageAdapter dereferences mViewPager and
		// mTitleTxt.
		initView();
		initViewPageAdapter();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initViewPageAdapter() {
		Bundle bundle = getIntent().getExtras();
		mPaths = (List<String>) bundle.getSerializable("paths");
		// curIndex is 1-based. For example, curIndex 3 gives mIndex 2 and the title "3/N". A
		// missing extra defaults to 1, which is page 0.
		mIndex = bundle.getInt("curIndex", 1) - 1;
		mLenPage = mPaths.size();// 获取分页数
		pagerAdapter = new SamplePagerAdapter(mPaths);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(mIndex);
		// The listener is attached after setCurrentItem, so the initial jump does not reach
		// onPageSelected. For that reason the title is set by hand on the next line.
		mViewPager.setOnPageChangeListener(new onPageChangeListener());
		mTitleTxt.setText((mIndex + 1) + "/" + mLenPage);
	}

	private void initView() {
		mTitleTxt = (TextView) findViewById(R.id.as_actionbar_title);
		mViewPager = (HackyViewPager) findViewById(R.id.as_access_image_viewer);
		// Keeps up to three pages on each side of the current one instantiated, so their images
		// load ahead of time and are not destroyed until the user moves further away.
		mViewPager.setOffscreenPageLimit(3);
		mMenuLayout = findViewById(R.id.as_access_image_viewer_choice);
		findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
		Button btn = (Button) findViewById(R.id.as_cancel_btn);
		// The layout's cancel button is relabelled "更多" and reused to toggle the menu layout.
		btn.setText("更多");
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		if (v.getId() == R.id.as_actionbar_cancel) {
			finish();
		} else if (v.getId() == R.id.as_cancel_btn) {
			if (mMenuLayout.getVisibility() == View.VISIBLE) {
				mMenuLayout.setVisibility(View.GONE);
			} else {
				mMenuLayout.setVisibility(View.VISIBLE);
			}
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		// Back first closes an open menu. Only a back press while the menu is hidden closes the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMenuLayout.getVisibility() == View.VISIBLE) {
				mMenuLayout.setVisibility(View.GONE);
			} else {
				finish();
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}

	@Override
	public void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	public void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	public void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		super.onStop();
	}

	class SamplePagerAdapter extends PagerAdapter {

		/**
		 * This is the same list instance as mPaths, so the page count and mLenPage agree.
		 */
		List<String> items = null;

		public SamplePagerAdapter(List<String> lists) {
			this.items = lists;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			// Each page gets a fresh view. It is tagged with its path so the load callback can
			// confirm the view still shows that path.
			final PhotoView photoView = new PhotoView(container.getContext());
			String s = items.get(position);
			photoView.setTag(s);
			AsyImageLoader.setImage(photoView, R.drawable.image_detail_load, R.drawable.image_load_error, s, mPoint, new AsyImageLoader.NetImgCallBack() {
				@Override
				public void resultImgCall(final Bitmap bitmap, final String path) {
					// The bitmap is applied only when the tag matches the path that was loaded. A
					// null bitmap leaves the view as it is.
					if (path.equals(photoView.getTag())) {
						if (bitmap != null) {
							// Posting through mHandler runs the view changes on the main thread,
							// whichever thread invoked the callback.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									photoView.setImageBitmap(bitmap);
									// 根据图片来源和尺寸选择缩放模式
									if (path.startsWith("http://") || path.startsWith("https://")) {
										photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
									} else {
										BitmapFactory.Options opts = new BitmapFactory.Options();
										// 在保持分辨率不变的情况下，先获取图片的宽与高
										opts.inJustDecodeBounds = true;
										// Because inJustDecodeBounds is set, this decodes only the
										// source file's dimensions, not the loaded bitmap. For
										// example, a 400x600 file stays CENTER, while a 500x600
										// file fails the width test and gets FIT_CENTER.
										NBSBitmapFactoryInstrumentation.decodeFile(path, opts);
										if (opts.outWidth < mPoint.x && opts.outHeight < mPoint.y) {
											// 图片本身是一个小图片,就使用CENTER模式,以免图片做放大操作,导致失真,模糊
										} else {
											// 图片尺寸大于判断值,即时做fit center操作保证图片的完整性
											photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
										}
									}
									photoView.invalidate();
								}
							});
						}
					}
				}
			});
			// This always runs before the posted runnable, because a post is queued even when the
			// callback fires synchronously. As a result, CENTER is the default that the runnable
			// may replace.
			photoView.setScaleType(ImageView.ScaleType.CENTER);
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((PhotoView) object);
		}
	}

	class onPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			NBSActionInstrumentation.onPageSelectedEnter(position, this);
			// The title converts the zero-based position to 1-based. For example, position 0 of 5
			// pages shows "1/5".
			mTitleTxt.setText((position + 1) + "/" + mLenPage);
			// Any open menu closes when the user swipes to another page.
			mMenuLayout.setVisibility(View.GONE);
			mIndex = position;
			NBSActionInstrumentation.onPageSelectedExit();
		}

	}

}
