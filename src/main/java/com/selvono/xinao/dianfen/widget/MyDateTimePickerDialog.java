/*
 * Shows a wheel-based date and time picker in an AlertDialog and reports the chosen values through
 * OnDateTimeSetListener. The format string picks one of six modes, and each mode decides which
 * wheels are visible. The constructor first calls checkFromatDate, which fills the init*, max* and
 * min* fields and may move the static START_YEAR and END_YEAR. It then builds five wheels from
 * those values and hides the ones the mode does not use. Every wheel change runs
 * checkIsMaxOrMinTime, which snaps the wheels back to a bound when the selection falls outside it.
 * The month and year listeners also resize the day wheel, and OK reports only after scrolling
 * stops and the bound check passes.
 */
package com.selvono.xinao.dianfen.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvono.xinao.dianfen.utils.DensityUtils;
import com.selvono.xinao.dianfen.widget.calendar.NumericWheelAdapter;
import com.selvono.xinao.dianfen.widget.calendar.OnWheelChangedListener;
import com.selvono.xinao.dianfen.widget.calendar.OnWheelScrollListener;
import com.selvono.xinao.dianfen.widget.calendar.WheelView;
import com.selvono.xinao.icrm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyDateTimePickerDialog extends AlertDialog implements View.OnClickListener {

	// 弹出日期时间选择器选项卡的监听
	private final OnDateTimeSetListener mCallBack;
	/**
	 * Set from the return value of checkFromatDate; it drives the title, which wheels are visible,
	 * the pattern used in the bound check, and whether the minute step applies (mode 4 only).
	 */
	private int mFormatTime = 0;// 0:年月日时分,1:年月日,2:年月,3:月日,4:时分,5:年

	private View mContenView;
	/**
	 * Wheel indices map to values as follows: year index is year minus mStartYear, month index is
	 * month minus 1 (the same zero base as Calendar.MONTH), day index is day minus 1, hour index
	 * is the hour, and the minute index is the minute, or the minute divided by the step when a
	 * step is in use.
	 */
	final WheelView wv_year;
	final WheelView wv_month;
	final WheelView wv_day;
	final WheelView wv_hours;
	final WheelView wv_mins;

	private ImageView mYearView;
	private ImageView mMonthView;
	private ImageView mDayView;

	private RelativeLayout mYearLayout;
	private RelativeLayout mMonthLayout;
	private RelativeLayout mDayLayout;

	// 定义当前选择的各项时间
	private int curr_year;
	private int curr_month;
	private int curr_day;
	private int curr_hour;
	private int curr_minute;

	/**
	 * Default to the current time and are overwritten by whatever parts of initDate the mode's
	 * pattern carries; initMonth is zero-based, as Calendar.MONTH returns it.
	 */
	private int initYear;
	private int initMonth;
	private int initDay;
	private int initHour;
	private int initMin;

	/**
	 * Parts of the bounds; months are zero-based and days one-based, and each is filled only in
	 * modes whose pattern contains that field, otherwise it stays 0.
	 */
	private int maxMonth;
	private int maxDay;
	private int maxHour;
	private int maxMin;
	private int minMonth;
	private int minDay;
	private int minHour;
	private int minMin;

	/**
	 * Parsed bound values, or null when the string is empty or fails to parse; checkIsMaxOrMinTime
	 * compares these against a Date rebuilt from the wheels with the same pattern.
	 */
	private Date maxDate;
	private Date minDate;

	// 月份判断
	private static final String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
	private static final String[] months_little = { "4", "6", "9", "11" };
	/**
	 * Month numbers are kept as strings, so lookups use String.valueOf(index + 1).
	 */
	final List<String> list_big;
	final List<String> list_little;

	// 计算开始、结束年份
	private static int START_YEAR = Calendar.getInstance().get(Calendar.YEAR) - 50, END_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 50;
	// This dialog's own start year, copied once its bounds are read.
	private int mStartYear;

	/**
	 * A single flag shared by all five wheels: it is false from onScrollingStarted until
	 * onScrollingFinished of whichever wheel moved.
	 */
	private boolean isScrollEnd = true;

	/**
	 * Minute step, or 0 for every minute; it is nonzero only when it divides 60, so a step of 15
	 * gives the items 0, 15, 30 and 45.
	 */
	private int mMinInterval;

	/**
	 * 时间选择的接口，用于回调。
	 */
	public interface OnDateTimeSetListener {
		/**
		 * month runs from 1 to 12. mins is a multiple of the step when a step is set in time-only
		 * (HH:mm) mode.
		 */
		void onDateTimeSet(int year, int month, int day, int hours, int mins);
	}

	/**
	 * Uses no initial value and a step of 0, and passes the current range ends as bare year
	 * strings. With the "yyyy" format these bound the years to now plus or minus 50; patterns that
	 * need more fields throw on parsing, and the exception is logged, leaving that bound null.
	 */
	public MyDateTimePickerDialog(Context context, String formatDate, OnDateTimeSetListener callback) {
		this(context, formatDate, "", END_YEAR + "", START_YEAR + "", 0, callback);
	}

	/**
	 * formatDate selects the mode; initDate, maxDate and minDate are parsed with that mode's
	 * pattern, and empty strings are skipped; value is the minute step.
	 */
	public MyDateTimePickerDialog(Context context, String formatDate, String initDate, String maxDate, String minDate,
			int value, OnDateTimeSetListener callback) {
		super(context);
		// Resets the shared static range before parsing, because checkFromatDate overwrites these
		// statics from the bound years of whichever dialog was built last.
		START_YEAR = Calendar.getInstance().get(Calendar.YEAR) - 50;
		END_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 50;
		try {
			// A value of 0 throws ArithmeticException, which is caught and leaves mMinInterval at
			// 0; a step such as 7 leaves remainder 4 and also gives 0.
			mMinInterval = (60 % value == 0) ? value : 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 设置时间
		mFormatTime = checkFromatDate(formatDate, initDate, maxDate, minDate);
		// Holds this dialog's own copy of the start year, taken after checkFromatDate may have
		// moved it to the min bound's year; the listeners and onClick use this copy, not the
		// static.
		mStartYear = START_YEAR;
		mCallBack = callback;
		list_big = Arrays.asList(months_big);
		list_little = Arrays.asList(months_little);

		// Modes 0 to 3 and 5 share the date title; only the time-only mode 4 gets its own.
		if (mFormatTime == 0 || mFormatTime == 1 || mFormatTime == 2 || mFormatTime == 3) {
			setTitle("日期时间选择");
		} else if (mFormatTime == 4) {
			setTitle("时间选择");
		} else if (mFormatTime == 5) {
			setTitle("日期时间选择");
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContenView = inflater.inflate(R.layout.view_calendar_layout, null);
		mYearView = (ImageView) mContenView.findViewById(R.id.year_view);
		mMonthView = (ImageView) mContenView.findViewById(R.id.month_view);
		mDayView = (ImageView) mContenView.findViewById(R.id.day_view);
		mYearLayout = (RelativeLayout) mContenView.findViewById(R.id.year_layout);
		mMonthLayout = (RelativeLayout) mContenView.findViewById(R.id.month_layout);
		mDayLayout = (RelativeLayout) mContenView.findViewById(R.id.day_layout);
		mContenView.findViewById(R.id.view_calendar_ok).setOnClickListener(this);
		mContenView.findViewById(R.id.view_calendar_cancel).setOnClickListener(this);

		// The full mode 0 shows all five wheels and gets the smaller 16dp text; every other mode
		// uses 20dp.
		int textSize = 0;
		if (mFormatTime == 0) {
			textSize = DensityUtils.dp2px(context, 16);
		} else {
			textSize = DensityUtils.dp2px(context, 20);
		}
		// 年
		wv_year = (WheelView) mContenView.findViewById(R.id.year);
		// The adapter covers START_YEAR to END_YEAR inclusive; for example, a min of 2020 and a
		// max of 2025 gives six items, with 2022 at index 2.
		NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(START_YEAR, END_YEAR);
		wv_year.setAdapter(numericWheelAdapter1);
		// 设置"年"的显示数据
		int diffYear = END_YEAR - START_YEAR;
		// A difference of 5 or less means at most six years, which are shown without wrap-around.
		if (diffYear <= 5) {
			wv_year.setCyclic(false);// 不循环滚动
		} else {
			wv_year.setCyclic(true);
		}
		wv_year.setLabel("年");// 添加文字
		wv_year.setCurrentItem(initYear - START_YEAR);// 初始化时显示的数据

		// 月
		wv_month = (WheelView) mContenView.findViewById(R.id.month);
		NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(1, 12);
		wv_month.setAdapter(numericWheelAdapter2);
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		// initMonth is already zero-based, so it is used directly as the index.
		wv_month.setCurrentItem(initMonth);

		// 日
		wv_day = (WheelView) mContenView.findViewById(R.id.day);
		// The day count is chosen from the initial month and year, using month index + 1 as the
		// month number.
		wv_day.setCyclic(true);
		// 判断大小月及是否闰年,用来确定"日"的数据
		if (list_big.contains(String.valueOf(initMonth + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(initMonth + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// Gregorian leap rule: 2024 and 2000 give 29 days, while 1900 and 2023 give 28.
			int year = initYear;
			if ((year % 4 == 0 && year % 100 != 0) || (year % 400) == 0) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				wv_day.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		wv_day.setLabel("日");
		// initDay is one-based, so the index is one less.
		wv_day.setCurrentItem(initDay - 1);

		// 时
		wv_hours = (WheelView) mContenView.findViewById(R.id.hour);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setCurrentItem(initHour);

		// 分
		wv_mins = (WheelView) mContenView.findViewById(R.id.mins);
		NumericWheelAdapter adapter = null;
		// The stepped adapter is used only in time-only mode; the other modes list all 60 minutes
		// even when a step was given.
		if (mFormatTime == 4 && mMinInterval != 0) {
			adapter = new NumericWheelAdapter(0, 59, mMinInterval, "%02d");
			// diffMin is the item count; a step of 15 gives 4 items (not cyclic), while a step of
			// 10 gives 6 items (cyclic).
			int diffMin = 60 / mMinInterval;
			if (diffMin <= 5) {
				wv_mins.setCyclic(false);// 不循环滚动
			} else {
				wv_mins.setCyclic(true);
			}

		} else {
			adapter = new NumericWheelAdapter(0, 59, "%02d");
			wv_mins.setCyclic(true);
		}

		wv_mins.setAdapter(adapter);
		if (mFormatTime != 4 || mMinInterval == 0) {
			wv_mins.setCurrentItem(initMin);
		} else {
			// Rounds the initial minute up to the next step; with a step of 15, a minute of 37
			// gives 37 / 15 = 2 plus 1, so index 3, which is 45.
			int minIndex = initMin % mMinInterval == 0 ? (initMin / mMinInterval) : (initMin / mMinInterval + 1);
			// 分钟向上取整到60时，小时进一
			if (minIndex * mMinInterval == 60) {
				minIndex = 0;
				// With a step of 15, 23:50 rounds to index 4, which is 60, so it becomes minute
				// index 0 and hour (23 + 1) % 24 = 0.
				initHour = (initHour + 1) % 24;
				wv_hours.setCurrentItem(initHour);
			}
			wv_mins.setCurrentItem(minIndex);
		}

		// 添加"年"监听
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Runs the bound check first, against the wheel's new position, and then adjusts
				// the day wheel.
				checkIsMaxOrMinTime(context);
				int year_num = newValue + mStartYear;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						// Before February shrinks to 28 days, a current day past 28 is reset to
						// the 1st so the index stays inside the new adapter.
						if (wv_day.getCurrentItem() + 1 > 28) {
							wv_day.setCurrentItem(0);
						}
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}
		};

		// 添加"月"监听
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				checkIsMaxOrMinTime(context);

				// Converts the index to a month number; index 1 gives February.
				int month_num = newValue + 1;
				// The day is read before the adapter is replaced, so the length check uses the old
				// selection.
				int day = wv_day.getCurrentItem() + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					// For example, moving from March 31 to April puts the day back on the 1st
					// before the 30-day adapter is set.
					if (day > 30) {
						wv_day.setCurrentItem(0);
					}
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					// The year comes from the year wheel plus this dialog's mStartYear; the same
					// leap rule then picks 29 or 28 days.
					if (((wv_year.getCurrentItem() + mStartYear) % 4 == 0 && (wv_year.getCurrentItem() + mStartYear) % 100 != 0)
							|| (wv_year.getCurrentItem() + mStartYear) % 400 == 0) {
						if (day > 29) {
							wv_day.setCurrentItem(0);
						}
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						if (day > 28) {
							wv_day.setCurrentItem(0);
						}
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}
		};

		// 添加"日"监听
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			// The day, hour and minute wheels do not change any other wheel's range, so their
			// listeners only run the bound check.
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				checkIsMaxOrMinTime(context);
			}
		};

		// 添加"时"监听
		OnWheelChangedListener wheelListener_hour = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				checkIsMaxOrMinTime(context);
			}
		};

		// 添加"分"监听
		OnWheelChangedListener wheelListener_min = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				checkIsMaxOrMinTime(context);
			}
		};

		// The listeners are added after all the initial setCurrentItem calls, so those calls
		// cannot trigger them.
		wv_year.addChangingListener(wheelListener_year);
		wv_month.addChangingListener(wheelListener_month);
		wv_day.addChangingListener(wheelListener_day);
		wv_hours.addChangingListener(wheelListener_hour);
		wv_mins.addChangingListener(wheelListener_min);

		// One listener instance is shared by all wheels, so isScrollEnd follows whichever wheel
		// moved last.
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				isScrollEnd = false;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				isScrollEnd = true;
			}
		};
		wv_year.addScrollingListener(scrollListener);
		wv_month.addScrollingListener(scrollListener);
		wv_day.addScrollingListener(scrollListener);
		wv_hours.addScrollingListener(scrollListener);
		wv_mins.addScrollingListener(scrollListener);

		// TEXT_SIZE is a field on WheelView that is written directly, after all the adapters are
		// set.
		wv_day.TEXT_SIZE = textSize;// 滚轮文字大小
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_year.TEXT_SIZE = textSize;

		// Mode 0 keeps everything visible. Modes 1, 2, 3 and 5 hide the hour and minute wheels; in
		// addition, mode 2 shows mDayView, mode 3 shows mYearView, and mode 5 shows mMonthView and
		// mDayView. Mode 4 hides the three date layouts and labels the time wheels.
		switch (mFormatTime) {
		case 1:
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
			break;
		case 2:
			mDayView.setVisibility(View.VISIBLE);
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
			break;
		case 3:
			mYearView.setVisibility(View.VISIBLE);
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
			break;
		case 4:
			wv_hours.setLabel("时");
			wv_mins.setLabel("分");
			mYearLayout.setVisibility(View.GONE);
			mMonthLayout.setVisibility(View.GONE);
			mDayLayout.setVisibility(View.GONE);
			break;
		case 5:
			mMonthView.setVisibility(View.VISIBLE);
			mDayView.setVisibility(View.VISIBLE);
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
			break;
		}

		// 校验初始时间是否超出范围
		checkIsMaxOrMinTime(context);
	}

	@Override
	public void onClick(View v) {
		// OK reports and dismisses; Cancel only dismisses, and the listener is not called.
		if (v.getId() == R.id.view_calendar_ok) {
			// Pressing OK while any wheel is still moving is ignored, and the dialog stays open.
			if (!isScrollEnd) {
				return;
			}

			// An out-of-range selection has just been snapped back, so the dialog stays open for
			// another press.
			if (checkIsMaxOrMinTime(getContext())) {
				return;
			}
			// Indices are turned back into values: the year is offset by mStartYear, and the month
			// and day are made one-based, so the callback gets months 1 to 12.
			curr_year = wv_year.getCurrentItem() + mStartYear;
			curr_month = wv_month.getCurrentItem() + 1;
			curr_day = wv_day.getCurrentItem() + 1;
			curr_hour = wv_hours.getCurrentItem();

			if (mFormatTime == 4 && mMinInterval != 0) {
				// Turns a stepped index back into minutes; index 3 with a step of 15 gives 45.
				curr_minute = wv_mins.getCurrentItem() * mMinInterval;
			} else {
				curr_minute = wv_mins.getCurrentItem();
			}

			// 得到当前日历的value
			if (mCallBack != null) {
				mCallBack.onDateTimeSet(curr_year, curr_month, curr_day, curr_hour, curr_minute);
			}
			if (isShowing()) {
				dismiss();
			}
		} else if (v.getId() == R.id.view_calendar_cancel) {
			if (isShowing()) {
				dismiss();
			}
		}
	}

	@Override
	public void show() {
		super.show();
		// The content view is installed after super.show, which creates the dialog's own layout on
		// the first show; this call replaces that layout with the wheel view.
		setContentView(mContenView);
	}

	/**
	 * Maps the screen width in pixels to a fixed size; a width of 720 returns 30, and anything
	 * wider than 800 returns 32.
	 */
	public static int adjustFontSize(WindowManager wm) {
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();
		if (screenWidth <= 240) {
			return 10;
		} else if (screenWidth <= 320) {
			return 14;
		} else if (screenWidth <= 480) {
			return 24;
		} else if (screenWidth <= 540) {
			return 26;
		} else if (screenWidth <= 800) {
			return 30;
		}
		return 32;
	}

	/**
	 * 判断所选时间是否超出最大或最小时间，如果超出，将滚轮重置到对应的边界值并返回true
	 */
	private boolean checkIsMaxOrMinTime(Context context) {
		// Rebuilds the selection as a zero-padded string in the mode's pattern; for example, year
		// 2024, month index 2 and day index 4 give "2024-03-05". Patterns without a year (MM-dd,
		// HH:mm) parse into the default year 1970, as the bounds do, so the two stay comparable.
		try {
			int year = wv_year.getCurrentItem() + mStartYear;
			int month = wv_month.getCurrentItem() + 1;
			int day = wv_day.getCurrentItem() + 1;
			Date date = null;
			switch (mFormatTime) {
			case 0:
				date = new SimpleDateFormat("yyyy-MM-dd").parse(year + "-" + (month < 10 ? ("0" + month) : month) + "-"
						+ (day < 10 ? ("0" + day) : day));
				break;
			case 1:
				date = new SimpleDateFormat("yyyy-MM-dd").parse(year + "-" + (month < 10? ("0" + month) : month) + "-"
						+ (day < 10 ? ("0" + day) : day));
				break;
			case 2:
				date = new SimpleDateFormat("yyyy-MM").parse(year + "-" + (month < 10 ? ("0" + month) : month));
				break;
			case 3:
				date = new SimpleDateFormat("MM-dd").parse((month < 10 ? ("0" + month) : month) + "-"
						+ (day < 10 ? ("0" + day) : day));
				break;
			case 4:
				int hour = wv_hours.getCurrentItem();
				int min = mMinInterval == 0 ? wv_mins.getCurrentItem() : (wv_mins.getCurrentItem() * mMinInterval);
				date = new SimpleDateFormat("HH:mm").parse(String.format("%02d", hour) + ":" + String.format("%02d", min));
				break;
			case 5:
				date = new SimpleDateFormat("yyyy").parse(year + "");
				break;
			}

			// The two tests together mean "strictly after maxDate". Only the month and day wheels,
			// plus the hour and minute wheels in mode 4, are moved back; the year wheel keeps its
			// position.
			if (maxDate != null && (date.before(maxDate) == false) && date.getTime() != maxDate.getTime()) {
				wv_month.setCurrentItem(maxMonth, true);
				wv_day.setCurrentItem(maxDay - 1, true);

				// In time-only mode, the minute index is rounded down to a step so that it stays
				// within the bound.
				if (mFormatTime == 4) {
					if (mMinInterval == 0) {
						wv_mins.setCurrentItem(maxMin);
					} else {
						// With a step of 15 and a max minute of 50, 50 / 15 = 3 gives index 3,
						// which is 45.
						wv_mins.setCurrentItem(maxMin / mMinInterval);
					}
					wv_hours.setCurrentItem(maxHour, true);
				}

				return true;
			} else if (minDate != null && date.before(minDate) && (date.getTime() != minDate.getTime())) {
				wv_month.setCurrentItem(minMonth, true);
				wv_day.setCurrentItem(minDay - 1, true);

				if (mFormatTime == 4) {
					if (mMinInterval == 0) {
						wv_mins.setCurrentItem(minMin);
					} else {
						// Rounds up so the minute stays at or above the bound; a min minute of 10
						// with a step of 15 gives index 1, which is 15.
						wv_mins.setCurrentItem(minMin % mMinInterval == 0 ? (minMin / mMinInterval)
								: (minMin / mMinInterval + 1));
					}
					wv_hours.setCurrentItem(minHour, true);
				}

				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Also returned when the built string fails to parse, because the exception is only
		// logged.
		return false;
	}

	/**
	 * Starts from the current time, then matches formatDate case-insensitively against five
	 * patterns, and anything else falls to mode 0. Each of the three strings is parsed in its own
	 * try, so one bad or empty string loses only that value. Bound years overwrite the static
	 * END_YEAR and START_YEAR.
	 */
	private int checkFromatDate(String formatDate, String initDate, String maxDate, String minDate) {
		initYear = Calendar.getInstance().get(Calendar.YEAR);
		initMonth = Calendar.getInstance().get(Calendar.MONTH);
		initDay = Calendar.getInstance().get(Calendar.DATE);
		initHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		initMin = Calendar.getInstance().get(Calendar.MINUTE);
		// Mode 1 takes the year, month and day from each string.
		if ("yyyy-MM-dd".equalsIgnoreCase(formatDate)) {
			Date date = null;
			try {
				if (!TextUtils.isEmpty(initDate)) {
					date = new SimpleDateFormat("yyyy-MM-dd").parse(initDate);
					Calendar now = Calendar.getInstance();
					now.setTime(date);
					initYear = now.get(Calendar.YEAR);
					initMonth = now.get(Calendar.MONTH);
					initDay = now.get(Calendar.DATE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(maxDate)) {
					this.maxDate = new SimpleDateFormat("yyyy-MM-dd").parse(maxDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.maxDate);
					// The max year becomes the last item of the year wheel.
					END_YEAR = now.get(Calendar.YEAR);
					this.maxMonth = now.get(Calendar.MONTH);
					this.maxDay = now.get(Calendar.DATE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(minDate)) {
					this.minDate = new SimpleDateFormat("yyyy-MM-dd").parse(minDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.minDate);
					START_YEAR = now.get(Calendar.YEAR);
					this.minMonth = now.get(Calendar.MONTH);
					this.minDay = now.get(Calendar.DATE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 1;
		} else if ("yyyy-MM".equalsIgnoreCase(formatDate)) {
			Date date = null;
			try {
				if (!TextUtils.isEmpty(initDate)) {
					date = new SimpleDateFormat("yyyy-MM").parse(initDate);
					Calendar now = Calendar.getInstance();
					now.setTime(date);
					initYear = now.get(Calendar.YEAR);
					initMonth = now.get(Calendar.MONTH);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(maxDate)) {
					this.maxDate = new SimpleDateFormat("yyyy-MM").parse(maxDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.maxDate);
					END_YEAR = now.get(Calendar.YEAR);
					this.maxMonth = now.get(Calendar.MONTH);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(minDate)) {
					this.minDate = new SimpleDateFormat("yyyy-MM").parse(minDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.minDate);
					START_YEAR = now.get(Calendar.YEAR);
					this.minMonth = now.get(Calendar.MONTH);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 2;
		} else if ("MM-dd".equalsIgnoreCase(formatDate)) {
			Date date = null;
			try {
				if (!TextUtils.isEmpty(initDate)) {
					date = new SimpleDateFormat("MM-dd").parse(initDate);
					Calendar now = Calendar.getInstance();
					now.setTime(date);
					initMonth = now.get(Calendar.MONTH);
					initDay = now.get(Calendar.DATE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(maxDate)) {
					this.maxDate = new SimpleDateFormat("MM-dd").parse(maxDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.maxDate);
					this.maxMonth = now.get(Calendar.MONTH);
					this.maxDay = now.get(Calendar.DATE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(minDate)) {
					this.minDate = new SimpleDateFormat("MM-dd").parse(minDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.minDate);
					this.minMonth = now.get(Calendar.MONTH);
					this.minDay = now.get(Calendar.DATE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 3;
		} else if ("HH-mm".equalsIgnoreCase(formatDate)) {
			Date date = null;
			try {
				if (!TextUtils.isEmpty(initDate)) {
					date = new SimpleDateFormat("HH-mm").parse(initDate);
					Calendar now = Calendar.getInstance();
					now.setTime(date);
					initHour = now.get(Calendar.HOUR_OF_DAY);
					initMin = now.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(maxDate)) {
					this.maxDate = new SimpleDateFormat("HH:mm").parse(maxDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.maxDate);
					this.maxHour = now.get(Calendar.HOUR_OF_DAY);
					this.maxMin = now.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(minDate)) {
					this.minDate = new SimpleDateFormat("HH:mm").parse(minDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.minDate);
					this.minHour = now.get(Calendar.HOUR_OF_DAY);
					this.minMin = now.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 4;
		} else if ("yyyy".equalsIgnoreCase(formatDate)) {
			Date date = null;
			try {
				if (!TextUtils.isEmpty(initDate)) {
					date = new SimpleDateFormat("yyyy").parse(initDate);
					Calendar now = Calendar.getInstance();
					now.setTime(date);
					initYear = now.get(Calendar.YEAR);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(maxDate)) {
					this.maxDate = new SimpleDateFormat("yyyy").parse(maxDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.maxDate);
					END_YEAR = now.get(Calendar.YEAR);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(minDate)) {
					this.minDate = new SimpleDateFormat("yyyy").parse(minDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.minDate);
					START_YEAR = now.get(Calendar.YEAR);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 5;
		} else {

			// Mode 0 reads initDate and maxDate as "yyyy-MM-dd HH:mm", but reads minDate as
			// "yyyy-MM-dd" only.
			Date date = null;
			try {
				if (!TextUtils.isEmpty(initDate)) {
					date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(initDate);
					Calendar now = Calendar.getInstance();
					now.setTime(date);
					initYear = now.get(Calendar.YEAR);
					initMonth = now.get(Calendar.MONTH);
					initDay = now.get(Calendar.DATE);
					initHour = now.get(Calendar.HOUR_OF_DAY);
					initMin = now.get(Calendar.MINUTE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(maxDate)) {
					this.maxDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(maxDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.maxDate);
					END_YEAR = now.get(Calendar.YEAR);
					this.maxMonth = now.get(Calendar.MONTH);
					this.maxDay = now.get(Calendar.DATE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			try {
				if (!TextUtils.isEmpty(minDate)) {
					this.minDate = new SimpleDateFormat("yyyy-MM-dd").parse(minDate);
					Calendar now = Calendar.getInstance();
					now.setTime(this.minDate);
					START_YEAR = now.get(Calendar.YEAR);
					this.minMonth = now.get(Calendar.MONTH);
					this.minDay = now.get(Calendar.DATE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
}
