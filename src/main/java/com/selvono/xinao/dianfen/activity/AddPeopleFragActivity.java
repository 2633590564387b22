/*
 * A people picker that hosts two fragments in one container and keeps the chosen people in the
 * static mPeoples map. On start, the map is seeded from the "excludeList" extra and a
 * CHOOSE_PEOPLE broadcast is sent, so the receiver redraws the horizontal strip of chosen people.
 * COMMUNICATE_SHOW_FRAGMENT_1 and _2 broadcasts switch between the contacts fragment and the
 * department fragment through currentTab. REFRESH_TITLE_TXT sets the title, and CHOOSE_PEOPLE
 * rebuilds the strip from the map. Confirm sends the map's values in an ADD_PEOPLE_OK broadcast.
 * Exit, and back on the contacts page, clear the map.
 */
package com.selvono.xinao.dianfen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selvono.xinao.dianfen.activity.fragment.CommunicateFragment;
import com.selvono.xinao.dianfen.activity.fragment.CompanySectionFragment;
import com.selvono.xinao.dianfen.adapter.AddPeoleAdapter;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.utils.DensityUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddPeopleFragActivity extends BaseActivity implements View.OnClickListener {

    public NBSTraceUnit _nbs_trace;
    private CompanySectionFragment companySectionFragment;
    private CommunicateFragment communicateFragment;
    private Fragment[] fragments;
    /**
     * Index into fragments of the fragment now shown: 0 is the contacts fragment, 1 the department
     * fragment.
     */
    private int currentTabIndex;
    /**
     * Index the next currentTab call switches to; the receiver sets it before calling currentTab.
     */
    private int index;
    private Context mContext;
    private HorizontalScrollView mHScrollView;
    private GridView mGridView;
    private AddPeoleAdapter mAddPeoleAdapter;
    private Bundle mbundle;
    /**
     * True while the department fragment is shown; onKeyDown uses it to choose between closing and
     * sending BACK_COMPANY.
     */
    private boolean isShow = false;
    private TextView mTitleTxt;//标题
    /**
     * Set when the "type" extra equals "single"; it reaches both fragments as their "single"
     * argument.
     */
    private boolean isSingle = false;
    /**
     * Static flag, true from initView until onDestroy.
     */
    public static boolean isSelectPeople;
    /**
     * Created on the UI thread, so the runnables it posts run on the main looper after the current
     * layout pass.
     */
    private Handler mHandler = new Handler();
    /**
     * Keyed by loginName + id (People's mapKey, as the lists look it up), so the same person is held only once. LinkedHashMap keeps the order
     * people were added, which is the order the strip and the result list show them in.
     */
    public static Map<String, People> mPeoples = new LinkedHashMap<>();
    /**
     * Backing list of mAddPeoleAdapter; it is refilled in place, so the adapter keeps the same
     * list object.
     */
    private List<People> mChoosePeoList = new ArrayList<People>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_people_activity);
        mContext = this;
        // The receiver is registered before initView so the CHOOSE_PEOPLE broadcast sent there
        // finds it.
        initReceiver();
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.COMMUNICATE_SHOW_FRAGMENT_1);
        filter.addAction(PubConstant.COMMUNICATE_SHOW_FRAGMENT_2);
        filter.addAction(PubConstant.REFRESH_TITLE_TXT);
        filter.addAction(PubConstant.CHOOSE_PEOPLE);

        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        isSelectPeople = true;
        mHScrollView = findViewById(R.id.add_people_h_scrollview);
        mGridView = findViewById(R.id.add_people_gridview);

        mTitleTxt = findViewById(R.id.title_text_tv);
        mTitleTxt.setText(getString(R.string.main_contacts));
        findViewById(R.id.actionbar_title_exit).setOnClickListener(this);
        findViewById(R.id.add_people_confirm).setOnClickListener(this);

        mAddPeoleAdapter = new AddPeoleAdapter(mContext, mChoosePeoList, mGridView);
        mGridView.setAdapter(mAddPeoleAdapter);
        // The map is static and outlives earlier pickers, so it is emptied before being seeded.
        mPeoples.clear();

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // People passed in are put into the selection, so they show in the strip and come back
            // in the confirmed list.
            List<People> list = (List<People>) bundle.getSerializable("excludeList");
            if (null != list) {
                for (People p : list) {
                    mPeoples.put(p.getLoginName() + p.getId(), p);
                }
            }
        }
        mContext.sendBroadcast(new Intent(PubConstant.CHOOSE_PEOPLE));

        communicateFragment = new CommunicateFragment();
        companySectionFragment = new CompanySectionFragment();
        String type = getIntent().getStringExtra("type");
        // For example, a "type" extra of "single" gives the contacts fragment arguments with
        // single=true; any other value or no extra leaves it without arguments.
        if ("single".equals(type)) {
            isSingle = true;
            Bundle args = new Bundle();
            args.putBoolean("single", isSingle);
            communicateFragment.setArguments(args);
        }
        fragments = new Fragment[]{communicateFragment, companySectionFragment};
        // Only the contacts fragment is added here; currentTab adds the department fragment the
        // first time it is shown.
        getSupportFragmentManager().beginTransaction().add(R.id.add_people_container, communicateFragment).show(communicateFragment).commit();
    }

    /**
     * Hides the current fragment, adds the target one if it is not added yet, and shows it. When
     * index equals currentTabIndex no transaction runs.
     */
    private void currentTab() {
        if (currentTabIndex != index) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.add_people_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
        currentTabIndex = index;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PubConstant.COMMUNICATE_SHOW_FRAGMENT_2.equals(action)) {
                index = 1;
                // The bundle is built only once, so later department broadcasts keep the first
                // depId and depName as the fragment's arguments. Only the title takes the new
                // depName.
                if (mbundle == null) {
                    mbundle = new Bundle();
                    mbundle.putString("depId", intent.getStringExtra("depId"));
                    mbundle.putString("depName", intent.getStringExtra("depName"));
                    mbundle.putBoolean("single", isSingle);
                    companySectionFragment.setArguments(mbundle);
                }
                currentTab();
                mTitleTxt.setText(intent.getStringExtra("depName"));
                isShow = true;
                CompanySectionFragment.isFinish = false;
            } else if (PubConstant.COMMUNICATE_SHOW_FRAGMENT_1.equals(action)) {
                index = 0;
                currentTab();
                mTitleTxt.setText(getString(R.string.main_contacts));
                isShow = false;
            } else if (PubConstant.REFRESH_TITLE_TXT.equals(action)) {
                mTitleTxt.setText(intent.getStringExtra("title"));
            } else if (PubConstant.CHOOSE_PEOPLE.equals(action)) {
                // Rebuilt from the map's values in insertion order, so duplicates never reach the
                // strip.
                mChoosePeoList.clear();
                mChoosePeoList.addAll(new ArrayList<People>(mPeoples.values()));
                mAddPeoleAdapter.notifyDataSetChanged();
                int length = mChoosePeoList.size();
                // One 60 dp column per person keeps the grid in a single row inside the scroll
                // view. For example, with 3 people and dp2px(60) returning 120, the grid is 360 px
                // wide with 3 columns.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        DensityUtils.dp2px(mContext, 60.0F) * length,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                mGridView.setLayoutParams(params);
                mGridView.setNumColumns(length);
                // Posted so the scroll runs after the new width is laid out; scrolling at once
                // would use the old width and miss the newest person.
                mHandler.post(new Runnable() {
                    public void run() {
                        mHScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        }
    };

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.actionbar_title_exit) {
            // Leaving without confirming drops the whole selection, including the seeded people.
            mPeoples.clear();
            finish();
        } else if (id == R.id.add_people_confirm) {
            // With nothing chosen, a toast is shown and the picker stays open.
            if (mPeoples.size() == 0) {
                ToastUtil.showToast(mContext, R.string.pealse_add_people_txt);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The values are copied into an ArrayList because the Bundle needs a Serializable
            // list.
            List<People> list = new ArrayList<People>();
            for (String key : mPeoples.keySet()) {
                list.add(mPeoples.get(key));
            }
            Intent intent = new Intent(PubConstant.ADD_PEOPLE_OK);
            Bundle bundle = new Bundle();
            bundle.putSerializable("list", (Serializable) list);
            intent.putExtras(bundle);
            // The result goes out as a broadcast rather than an activity result, so any registered
            // ADD_PEOPLE_OK receiver gets it.
            mContext.sendBroadcast(intent);
            finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    /**
     * Back on the contacts page clears and closes the picker. On the department page it only sends
     * BACK_COMPANY. Either way it returns false without calling super, so the default back
     * handling does not run.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (isShow == false) {
                mPeoples.clear();
                finish();
            } else {
                mContext.sendBroadcast(new Intent(
                        PubConstant.BACK_COMPANY));
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the flag set in initView and the registration made in onCreate.
        isSelectPeople = false;
        unregisterReceiver(receiver);
    }

    /**
     * The lifecycle overrides below only wrap the super calls with tracing hooks.
     */
    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
