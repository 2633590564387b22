/*
 * Shows a contact list that starts with a fixed company-department entry, followed by people read
 * from ContactDao or, when the database has none, from a server request that is parsed, sorted by
 * pinyin and saved back to the database. Background threads do the reading and parsing, and
 * mHandler applies each result on the main thread: message 0 appends to peoples, message 1 starts
 * the server request, and message 2 swaps in search results. The search button sends the filter
 * text to a search endpoint, and clearing the text restores the full list. An item click either
 * opens a department or employee screen or, in select mode, toggles the person in
 * AddPeopleFragActivity.mPeoples and broadcasts the change. A letter overlay is added to the
 * WindowManager for the side bar and removed again in onDestroy.
 */
package com.selvono.xinao.dianfen.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.AddPeopleFragActivity;
import com.selvono.xinao.dianfen.activity.CompanySectionActivity;
import com.selvono.xinao.dianfen.activity.EmpInfoActivity;
import com.selvono.xinao.dianfen.adapter.CoverPeopleAdapter;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.db.ContactDao;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.PingYinUtil;
import com.selvono.xinao.dianfen.utils.PinyinComparator;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.widget.ClearEditText;
import com.selvono.xinao.dianfen.widget.SideBar;
import com.selvono.xinao.icrm.R;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通讯录界面
 */
public class CommunicateFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Display name of the pseudo-entry whose userId "gsbm" makes clicks open departments instead
     * of a person.
     */
    public static final String DEMP_NAME = "公司部门";
    private ListView mListView;
    private ClearEditText mClearEditText;
    private TextView viewShowLetter;
    private SideBar mSideBar;
    private WindowManager mWindowManager;
    private ImageView mProgressImage;
    private RelativeLayout mLoadingLayout;
    /**
     * Full list backing the adapter. The department entry is always at index 0, and loaded people
     * are appended after it, so it stays first.
     */
    private List<People> peoples = new ArrayList<>();
    /**
     * Reused holder for search results. It is refilled in place so peoples is left untouched and
     * can be restored.
     */
    private List<People> searchPeoples = new ArrayList<>();
    private CoverPeopleAdapter mAdapter;

    private ContactDao mContactDao;
    /**
     * Current user's id. Server entries with this id are skipped, so the user never appears in the
     * list.
     */
    private String mId;
    /**
     * Comes from the "single" argument and defaults to false when it is absent. When true, each
     * selecting click clears the shared selection first.
     */
    private boolean isSingle = false;
    /**
     * Null until the first edit. search() treats null as empty and sends nothing.
     */
    private String mSearchValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CommunicateFragment", container);
        // The layout is inflated here, but iniViewt looks up views through getActivity(), which
        // finds them because onActivityCreated runs after this view is attached.
        View view = inflater.inflate(R.layout.activity_tab_communicate, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CommunicateFragment");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views, adapter and the data thread are set up before super.onActivityCreated, so
        // BaseFragment's refreshFragment and isViewCreated come after the list exists.
        iniViewt();
        initData();

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 初始化View
     */
    private void iniViewt() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            isSingle = arguments.getBoolean("single");
        }
        mProgressImage = (ImageView) getActivity().findViewById(R.id.loading_dialog_view);
        mLoadingLayout = (RelativeLayout) getActivity().findViewById(R.id.main_tab_comm_layout);
        mClearEditText = (ClearEditText) getActivity().findViewById(R.id.filter_edit);
        mSideBar = (SideBar) getActivity().findViewById(R.id.communicate_sideBar);
        mListView = (ListView) getActivity().findViewById(R.id.communicate_listview);
        getActivity().findViewById(R.id.communicate_tv_search).setOnClickListener(this);

        // Precondition: a UserInfo must be cached under "user_info_object" before this runs, or
        // the cast or the field read fails.
        mId = ((UserInfo) DataCache.getInstance().get("user_info_object")).id;
        mClearEditText.addTextChangedListener(MyTextWatcher);
        //初始化侧边Item栏
        initSideBar();
        // Created here because initData, which runs right after iniViewt, reads from it on a
        // background thread.
        mContactDao = new ContactDao(getActivity());
        if (AddPeopleFragActivity.isSelectPeople) {
            mListView.setCacheColorHint(android.R.color.transparent);
        }
    }

    /**
     * 初始化联系人数据
     */
    private void initData() {
        People people = new People();
        people.setUserName(DEMP_NAME);
        people.setUserId("gsbm");
        // The "#" catalog groups this entry apart from the pinyin initials that loaded people get.
        people.setCatalog("#");
        peoples.add(people);
        // The adapter holds the peoples list itself, so the handler's addAll plus
        // notifyDataSetChanged is enough to show new rows.
        mAdapter = new CoverPeopleAdapter(getActivity(), peoples, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                People people = (People) parent.getItemAtPosition(position);//查询出点击Item的联系人对象
                String userId = people.getUserId();
                if (AddPeopleFragActivity.isSelectPeople) {
                    // In select mode the department entry opens no screen. It broadcasts
                    // COMMUNICATE_SHOW_FRAGMENT_2 with the department id and name for another
                    // receiver to handle.
                    if ("gsbm".equals(userId)) {
                        Intent intent = new Intent(PubConstant.COMMUNICATE_SHOW_FRAGMENT_2);
                        intent.putExtra("depId", people.getDeptid());
                        intent.putExtra("depName", people.getUserName());
                        getActivity().sendBroadcast(intent);
                    } else {
                        if (isSingle) {
                            // With single selection the map is emptied before the toggle. A click
                            // on the already chosen person therefore re-adds that person instead
                            // of removing them.
                            AddPeopleFragActivity.mPeoples.clear();
                        }
                        String mapKey = people.getMapKey();
                        // Toggle by mapKey: a first click on key "li7" puts the person, and a
                        // second click removes them.
                        if (AddPeopleFragActivity.mPeoples.containsKey(mapKey)) {
                            AddPeopleFragActivity.mPeoples.remove(mapKey);
                        } else {
                            AddPeopleFragActivity.mPeoples.put(mapKey, people);
                        }
                        // Redraws rows so the selection change shows, then broadcasts
                        // CHOOSE_PEOPLE so listeners can reread the shared map.
                        mAdapter.notifyDataSetChanged();
                        getActivity().sendBroadcast(new Intent(PubConstant.CHOOSE_PEOPLE));
                    }
                } else {
                    if ("gsbm".equals(userId)) {
                        //公司部门
                        Intent intent = new Intent(getActivity(), CompanySectionActivity.class);
                        intent.putExtra("depId", people.getDeptid());
                        intent.putExtra("depName", people.getUserName());
                        AppManager.getAppManager().startActivity(getActivity(), intent);
                    } else {
                        //联系人
                        Intent intent = new Intent(getActivity(), EmpInfoActivity.class);
                        Bundle bundle = new Bundle();
                        // The whole People object is passed as a Serializable extra under "Obj"
                        // for EmpInfoActivity.
                        bundle.putSerializable("Obj", people);
                        intent.putExtras(bundle);
                        AppManager.getAppManager().startActivity(getActivity(), intent);
                    }

                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        // The database read happens off the main thread. A non-empty result goes to message 0 to
        // be appended, and a null or empty result goes to message 1, which starts the server
        // request on the main thread.
        new Thread() {//本地联系人数据
            @Override
            public void run() {
                List<People> contacts = mContactDao.getContacts();
                if (contacts != null && contacts.size() > 0) {
                    mHandler.obtainMessage(0, contacts).sendToTarget();
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            }
        }.start();

    }

    /**
     * 请求联系人数据
     */
    private void requestData() {
        // The spinner shown here is hidden by message 0, by a response without "list", or by
        // responseException.
        startAnimation();

        PubURL url = new PubURL();
        url.setUrl(RequestConfig.CommunicateFragment_requestData.url.getValue());
        url.setRequestType(RequestConfig.CommunicateFragment_requestData.requestType.getValue());

        RequestTask task = new RequestTask(getActivity(), new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject object) {
                // A response without "list" only stops the spinner. A present list is parsed on a
                // new thread so the UI is not blocked.
                final JSONArray listArray = object.optJSONArray("list");//list中就是通讯录的所有人
                if (listArray != null) {
                    new Thread() {
                        public void run() {
                            List<People> listPeoples = new ArrayList<People>();
                            int length = listArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject item = listArray.optJSONObject(i);
                                People people = new People();
                                String id = item.optString("id");
                                // optString gives "" for a missing key, never null, so equals is
                                // called safely and an entry without an id is kept.
                                if (id.equals(mId))//过滤自己
                                    continue;
                                String loginName = item.optString("loginName");
                                // mapKey joins login name and id, for example "li" and "7" give
                                // "li7". This key identifies the person in the selection map.
                                people.setMapKey(loginName + id);
                                people.setId(id);
                                people.setLoginName(loginName);
                                String userName = item.optString("userName");
                                people.setUserName(userName);
                                people.setEmail(item.optString("email"));
                                people.setImageAddress(item.optString("imageAddress"));
                                people.setAddress(item.optString("address"));
                                people.setSex(item.optString("sex"));
                                people.setPhone(item.optString("phone"));
                                people.setTelephone(item.optString("telephone"));
                                people.setPost(item.optString("post"));
                                people.setUserId(item.optString("userId"));
                                people.setParentOrgName(item.optString("parentOrgName"));
                                people.setUserSystem(item.optString("userSystem"));
                                people.setUserType(item.optString("userType"));
                                // The catalog holds the first-spell letters used for grouping, and
                                // the full pinyin is stored for sorting.
                                people.setCatalog(PingYinUtil.converterToFirstSpell(userName));
                                people.setPinyin(PingYinUtil.getPingYin(userName));
                                listPeoples.add(people);
                            }
                            Collections.sort(listPeoples, new PinyinComparator());

                            // The message is sent before the database write, so the list shows
                            // without waiting for addContacts. The write still runs on this
                            // background thread.
                            mHandler.obtainMessage(0, listPeoples).sendToTarget();
                            mContactDao.addContacts(listPeoples);//联系人数据添加到数据库
                        }
                    }.start();
                } else {
                    stopAnimation();
                }
            }

            @Override
            public void responseException(String execptionmsg) {
                Log.e("---获取联系人失败", "---------------->");
                stopAnimation();
            }
        }, false, "请稍后", "通讯录");

        task.execute(url);
    }

    /**
     * 初始化侧边Item栏
     */

    private void initSideBar() {
        // Inflated with no parent because it is added straight to the WindowManager as its own
        // window.
        viewShowLetter = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_list_position, null);
        mSideBar.setListView(mListView);
        mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // NOT_FOCUSABLE and NOT_TOUCHABLE let touches and key input pass through the letter
        // overlay to the list beneath it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // Each call adds one overlay window, and onDestroy removes it. Without that removal the
        // window would outlive the fragment.
        mWindowManager.addView(viewShowLetter, lp);
        mSideBar.setTextView(viewShowLetter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWindowManager is still null when initSideBar never ran, so there is no overlay to
        // remove.
        if (mWindowManager != null) {
            mWindowManager.removeView(viewShowLetter);
        }
    }

    //搜索框的输入监听
    private TextWatcher MyTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // onTextChanged runs before afterTextChanged, so mSearchValue is set by the time it is
            // read below.
            mSearchValue = s.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only an empty field changes the list, switching the adapter back to the full
            // peoples. Typing does not filter locally, and results come only from the search
            // button.
            if (mSearchValue.length() == 0) {
                mAdapter.refreshList(peoples);
            }

        }
    };

    /**
     * 开始动画
     */

    private void startAnimation() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        LinearInterpolator lin = new LinearInterpolator();
        // 10000 degrees over 20000 ms is half a degree per millisecond, about half a turn per
        // second. The rotation is linear around the image centre and repeats without end.
        RotateAnimation rotateAnimation = new RotateAnimation(0,
                10000f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(20000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(lin);

        mProgressImage.startAnimation(rotateAnimation);
    }

    /**
     * 关闭动画
     */
    private void stopAnimation() {
        mLoadingLayout.setVisibility(View.GONE);
        mProgressImage.clearAnimation();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.communicate_tv_search) {
            search();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 根据查询内容查询联系人数据
     */
    private void search() {
        // Null or empty text sends no request.
        if (TextUtils.isEmpty(mSearchValue)) {
            return;
        }
        PubURL url = new PubURL();
        url.setUrl(RequestConfig.CommunicateFragment_search.url.getValue());
        url.setRequestType(RequestConfig.CommunicateFragment_search.requestType.getValue());
        Map<String, String> map = new HashMap();
        // The sent value is the trimmed field text, while the check above uses the untrimmed
        // mSearchValue, so text of only spaces still sends a request with an empty value.
        map.put(RequestConfig.CommunicateFragment_search.name.toString(), mClearEditText.getText().toString().trim());
        url.setPostData(map);

        RequestTask task = new RequestTask(getActivity(), new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jsonObject) {
                // Old results are replaced on the UI thread after parsing. Message 2 is sent only
                // when the response has "list".
                new Thread() {
                    public void run() {
                        // Parsed the same way as requestData, but the results are neither saved to
                        // ContactDao nor appended to peoples.
                        final JSONArray listArray = jsonObject.optJSONArray("list");
                        if (listArray != null) {
                            List<People> results = new ArrayList<People>();
                            int length = listArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject item = listArray.optJSONObject(i);
                                People people = new People();
                                String id = item.optString("id");
                                if (id.equals(mId))
                                    continue;
                                String loginName = item.optString("loginName");
                                people.setMapKey(loginName + id);
                                people.setId(id);
                                people.setLoginName(loginName);
                                String userName = item.optString("userName");
                                people.setUserName(userName);
                                people.setEmail(item.optString("email"));
                                people.setImageAddress(item.optString("imageAddress"));
                                people.setAddress(item.optString("address"));
                                people.setSex(item.optString("sex"));
                                people.setPhone(item.optString("phone"));
                                people.setTelephone(item.optString("telephone"));
                                people.setPost(item.optString("post"));
                                people.setUserId(item.optString("userId"));
                                people.setParentOrgName(item.optString("parentOrgName"));
                                people.setUserSystem(item.optString("userSystem"));
                                people.setUserType(item.optString("userType"));
                                people.setCatalog(PingYinUtil.converterToFirstSpell(userName));
                                people.setPinyin(PingYinUtil.getPingYin(userName));
                                results.add(people);
                            }
                            Collections.sort(results, new PinyinComparator());
                            mHandler.obtainMessage(2, results).sendToTarget();
                        }
                    }
                }.start();
            }

            @Override
            public void responseException(String execptionmsg) {
                // A failed search shows the error text as a short toast and leaves the current
                // list as it is.
                Toast.makeText(getActivity(), execptionmsg, Toast.LENGTH_SHORT).show();
            }
        }, true, null, "searchEmp");

        task.execute(url);
    }

    /**
     * 在主线程中刷新列表或请求联系人数据
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://刷新数据
                    if (msg.obj != null) {
                        // A null obj leaves peoples unchanged, but the spinner is still hidden and
                        // the adapter notified, even when the data came from the database and no
                        // spinner was started.
                        peoples.addAll((List<People>) msg.obj);
                    }
                    stopAnimation();
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1://是否下载联系人数据
                    // Handled here on the main thread because requestData starts the loading
                    // animation, which touches views.
                    requestData();
                    break;

                case 2:
                    // The results are refilled into the same searchPeoples object before
                    // refreshList, and peoples stays intact for when the search text is cleared.
                    searchPeoples.clear();
                    searchPeoples.addAll((List<People>) msg.obj);
                    mAdapter.refreshList(searchPeoples);
                    break;
            }
        }
    };

    @Override
    public void refreshFragment() {
        System.out.println("Com----------------");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        // The NBSFragmentSession pause is reported before super.onPause, which in BaseFragment may
        // call onUserInvisible.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The begin and end tracing calls bracket super.onResume, which re-applies the visibility
        // hint through setUserVisibleHint.
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CommunicateFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CommunicateFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(),
                        "com.selvono.xinao.dianfen.activity.fragment.CommunicateFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CommunicateFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // NBSFragmentSession is told first, then BaseFragment may fire onUserVisible or
        // onUserInvisible once the view is created.
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

    public NBSTraceUnit _nbs_trace;
}
