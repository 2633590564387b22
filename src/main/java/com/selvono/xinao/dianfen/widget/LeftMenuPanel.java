/*
 * Builds the left side menu from view_main_left and lets callers get that view, receive menu taps
 * and update a recent-visits list. The constructor runs initView then initData. The five entries
 * are wired to report indices 0 to 4 to the change-view listener, and cached user info fills the
 * header. The recent list starts empty while a background thread reads the stored entries and
 * posts them to mHandler, which appends them. Tapping a recent entry opens WebViewActivity on its
 * URL and sends MAIN_TO_LEFT 100 ms later. refreshLatelyList moves a function's entry to the top,
 * or adds it there.
 */
package com.selvono.xinao.dianfen.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.adapter.LeftClickRecordAdapter;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.db.LeftLatelyDao;
import com.selvono.xinao.dianfen.entity.Lately;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * 左侧菜单
 **/
public class LeftMenuPanel implements View.OnClickListener {

    /**
     * Indices passed to onChangeView, one per menu entry in onClick; receivers compare against
     * these values.
     */
    public static final int MyInfo_layout = 0;  //我的信息
    public static final int workspace_layout = 1;  //我的办公台
    public static final int linkman_layout = 2;  //通讯录
    public static final int setting_layout = 3;  //设置
    public static final int ExitApp = 4; //退出程序

    private LeftClickRecordAdapter mAdapter; //最近访问 Adapter
    private LeftLatelyDao mLatelyDao;

    /**
     * List handed to the adapter in initData; every change made here is followed by
     * notifyDataSetChanged. mHandler fills it after the background load, and refreshLatelyList
     * reorders it.
     */
    private List<Lately> mLatelys = new ArrayList<>();
    private CircleImageView mImageView;
    private ListView mListView;
    private Context mContext;
    private View mLeftView;

    private onChangeViewListener mOnChangeViewListener;

    public LeftMenuPanel(Context context) {
        mContext = context;
        mLeftView = LayoutInflater.from(context).inflate(R.layout.view_main_left, null);
        initView();
        initData();
    }

    private void initView() {

        mListView = (ListView) mLeftView.findViewById(R.id.lately_list);
        mImageView = (CircleImageView) mLeftView.findViewById(R.id.desktop_top_avatar);

        mLeftView.findViewById(R.id.desktop_top_layout).setOnClickListener(this); //我的信息
        mLeftView.findViewById(R.id.workspace_layout).setOnClickListener(this); //我的办公台
        mLeftView.findViewById(R.id.linkman_layout).setOnClickListener(this); //通讯录
        mLeftView.findViewById(R.id.setting_layout).setOnClickListener(this); //设置
        mLeftView.findViewById(R.id.exit_linear).setOnClickListener(this); //退出程序

        // With no user_info_object in DataCache, the header texts and avatar keep their layout
        // defaults.
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
        if (userInfo != null) {
            ((TextView) mLeftView.findViewById(R.id.desktop_top_job)).setText(userInfo.userName);
            ((TextView) mLeftView.findViewById(R.id.desktop_top_name)).setText(userInfo.parentOrgName);
            //加载头像
            Util.initMyIcon(mContext, mImageView);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                Lately lately = (Lately) parent.getItemAtPosition(position);
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("htmlPath", lately.getUrl());
                AppManager.getAppManager().startActivity(mContext, intent);
                // The MAIN_TO_LEFT broadcast goes out 100 ms after the activity start request, on
                // mHandler's thread.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        //延迟发送 MAIN_TO_LEFT 广播
                        mContext.sendBroadcast(new Intent(PubConstant.MAIN_TO_LEFT));
                    }
                }, 100);
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    private void initData() {
        mLatelyDao = new LeftLatelyDao(mContext);
        mAdapter = new LeftClickRecordAdapter(mContext, mLatelys, mListView);
        mListView.setAdapter(mAdapter);
        // Reads the stored entries off the main thread. mHandler is a field initialised before the
        // constructor body runs, so it already exists here.
        new Thread() {
            @Override
            public void run() {
                // The DAO result is copied into a new list, which is passed to the handler as the
                // message object.
                List<Lately> latelys = new ArrayList<Lately>(mLatelyDao.findAllLately());
                mHandler.sendMessage(mHandler.obtainMessage(0, latelys));
            }
        }.start();
    }

    /**
     * Moves a function to the top of the recent list, matching on funckey. With keys [A, B, C] and
     * func B, index 1 is removed, giving [A, C], and a new B entry goes to index 0, giving [B, A,
     * C]. An unknown key D gives [D, A, B, C], so the list grows with no cap. It updates the
     * adapter and the ListView, so call it on the UI thread.
     */
    public void refreshLatelyList(ModuleFunc func) {
        String funckey = func.getFunckey();

        int position = -1;
        for (int i = 0; i < mLatelys.size(); i++) {
            // Only the first matching entry is removed, because the loop stops at it.
            if (mLatelys.get(i).getKey().equals(funckey)) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            mLatelys.remove(position);
        }

        String ficon = func.getFicon();
        String ftitle = func.getFtitle();
        String interfaceUrl = func.getInterfaceUrl();
        Lately lately = new Lately(ficon, ftitle, funckey, interfaceUrl);
        mLatelys.add(0, lately);

        mAdapter.notifyDataSetChanged();
        mListView.setSelection(0);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the panel. Message what is ignored, and obj must be a List of Lately.
     */
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // Appends after any entries already present, such as ones added by refreshLatelyList
            // before the load finished.
            mLatelys.addAll((List<Lately>) msg.obj);
            mAdapter.notifyDataSetChanged();
        }

    };

    public View getView() {
        return mLeftView;
    }

    public interface onChangeViewListener {
        void onChangeView(int index);
    }

    public void setOnChangeViewListener(onChangeViewListener onChangeViewListener) {
        mOnChangeViewListener = onChangeViewListener;
    }

    /**
     * Each branch does nothing when no change-view listener has been set.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.desktop_top_layout: //我的信息
                if (mOnChangeViewListener != null) {
                    mOnChangeViewListener.onChangeView(MyInfo_layout);
                }
                break;
            case R.id.workspace_layout: //我的办公台
                if (mOnChangeViewListener != null) {
                    mOnChangeViewListener.onChangeView(workspace_layout);
                }
                break;
            case R.id.linkman_layout: // 通讯录
                if (mOnChangeViewListener != null) {
                    mOnChangeViewListener.onChangeView(linkman_layout);
                }
                break;
            case R.id.setting_layout: //设置
                if (mOnChangeViewListener != null) {
                    mOnChangeViewListener.onChangeView(setting_layout);
                }
                break;
            case R.id.exit_linear: //退出程序
                if (mOnChangeViewListener != null) {
                    mOnChangeViewListener.onChangeView(ExitApp);
                }
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
