/*
 * Shows a title-less activity that pages through receipt messages handed over in the intent extra
 * "list", one ViewPager page per message, with a "current/total" counter in the title. onCreate
 * raises AppContext.isShowReceiptDialog and onDestroy clears it, so the flag is true only while
 * this screen exists. initData must run before initView, because initView reads the list size. The
 * receiver is registered last, once the adapter and title view it updates exist. While the screen
 * is open, broadcasts of PubConstant.SEND_REFRESH_RECEIPT_DATA append more messages to the same
 * list. Each batch, first or appended, has its ids removed from PushReceiptDao right after it is
 * added.
 */
package com.selvono.xinao.dianfen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.data.db.PushReceiptDao;
import com.selvono.xinao.dianfen.entity.ReceiptMessage;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

public class ReceiptMsgDialog extends BaseActivity implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;

    /**
     * One-based number of the page on screen, shown before the slash; the pager starts on page 0,
     * hence the initial 1.
     */
    private int mIndex = 1;

    private Context mContext;
    private PushReceiptDao mPushReceiptDao;
    private List<ReceiptMessage> mReceiptMessages;
    private ReceiptAdapter mReceiptAdapter;
    private ViewPager mViewPager;
    private TextView mTitleTxt;
    /**
     * Total shown after the slash; it is kept apart from the list and raised by the receiver by
     * the size of each appended batch.
     */
    private int mLenPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        // Window features have to be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_receipt_msg);

        AppContext.isShowReceiptDialog = true;

        initData();
        initView();
        initReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initReceiver() {
        // Registered on this activity and unregistered in onDestroy; onReceive then runs on the
        // main thread, which lets it update the views directly.
        mContext.registerReceiver(receiver, new IntentFilter(PubConstant.SEND_REFRESH_RECEIPT_DATA));
    }

    /**
     * 初始化数据
     */
    private void initData() {
        try {
            // If the extras are absent or the cast fails, the exception is swallowed and
            // mReceiptMessages stays null.
            mReceiptMessages = (List<ReceiptMessage>) getIntent().getExtras().getSerializable("list");
        } catch (Exception ex) {

        }
        mPushReceiptDao = new PushReceiptDao(mContext);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mTitleTxt = findViewById(R.id.receipt_title);
        mViewPager = findViewById(R.id.receipt_viewpager);
        findViewById(R.id.receipt_cancel).setOnClickListener(this);

        // With three messages the title starts as "1/3".
        mLenPage = mReceiptMessages.size();
        mTitleTxt.setText(mIndex + "/" + mLenPage);
        if (mReceiptAdapter == null) {
            mReceiptAdapter = new ReceiptAdapter();
        }
        mViewPager.setAdapter(mReceiptAdapter);
        mViewPager.setOnPageChangeListener(new onPageChangeListener());

        // The initial batch is removed from the store as soon as the pager is set up, before the
        // user has paged to every message.
        removeMessage(mReceiptMessages);
    }

    // Joins the message ids with ";" and removes them from the local store
    private void removeMessage(List<ReceiptMessage> receiptMessages) {
        String ids = "";
        for (ReceiptMessage message : receiptMessages) {
            ids += message.getId() + ";";
        }
        // Example: ids 5 and 7 build "5;7;", and dropping the last character gives "5;7"; an empty
        // list leaves ids as "" and skips the trim.
        if (!TextUtils.isEmpty(ids)) {
            ids = ids.substring(0, ids.length() - 1);
        }

        mPushReceiptDao.removeMsg(ids);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.receipt_cancel:
                finish();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Reads mReceiptMessages live at each call, so appending to that list and calling
     * notifyDataSetChanged adds pages at the end without a new adapter.
     */
    class ReceiptAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mReceiptMessages != null ? mReceiptMessages.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its own view, the one instantiateItem returns.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh page is inflated for every position the pager asks for, and destroyItem
            // detaches it again, so no page view is reused.
            View view = View.inflate(mContext, R.layout.item_receipt_msg, null);
            TextView title = view.findViewById(R.id.item_receipt_title);
            TextView msg = view.findViewById(R.id.item_receipt_message);

            final ReceiptMessage receiptMessage = mReceiptMessages.get(position);
            title.setText(receiptMessage.getTitle());
            msg.setText(receiptMessage.getMessage());

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    class onPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            NBSActionInstrumentation.onPageSelectedEnter(position, this);
            // Positions are zero-based: selecting position 2 of five pages sets the title to
            // "3/5".
            mIndex = position + 1;
            mTitleTxt.setText(mIndex + "/" + mLenPage);
            NBSActionInstrumentation.onPageSelectedExit();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppContext.isShowReceiptDialog = false;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * This and the lifecycle overrides below only wrap the superclass call with tracing-agent
     * hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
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

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                List<ReceiptMessage> list = (List<ReceiptMessage>) extras.getSerializable("list");
                if (list != null && list.size() > 0) {
                    // New messages join the list the adapter reads, so they appear after the
                    // existing pages while mIndex stays put: on "2/3", a batch of two makes the
                    // title "2/5".
                    mReceiptMessages.addAll(list);
                    mReceiptAdapter.notifyDataSetChanged();

                    mLenPage += list.size();
                    mTitleTxt.setText(mIndex + "/" + mLenPage);

                    // Only the new batch is passed, so ids removed earlier are not sent to the
                    // store again.
                    removeMessage(list);
                }
            }
        }
    };
}
