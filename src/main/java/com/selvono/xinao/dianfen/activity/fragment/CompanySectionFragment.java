/*
 * Shows a company's department tree one level at a time in a list, with sub-departments first and
 * then employees, loaded from the server by department id starting at root id "0". Tapping a
 * department pushes the current level onto a history stack and fetches the new one. The exit
 * button, or a BACK_COMPANY broadcast, pops the stack and fetches the parent again, and a failed
 * forward fetch undoes the push. At the root, going back either finishes the activity or, in
 * people-selection mode, broadcasts a switch to the first fragment. In selection mode, tapping an
 * employee toggles them in the activity's shared static selection map; otherwise it opens their
 * detail screen.
 */
package com.selvono.xinao.dianfen.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.AddPeopleFragActivity;
import com.selvono.xinao.dianfen.activity.EmpInfoActivity;
import com.selvono.xinao.dianfen.adapter.CompanySectionAdapter;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.entity.Department;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanySectionFragment extends Fragment implements
        View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    private ListView lvDept;
    //当前所在的部门及其位置
    private ItemPos curPos = new ItemPos();
    //上级部门的历史位置，最近的在最前
    private List<ItemPos> listHisPos;
    //当前列表实际显示的部门
    private ItemPos shownPos;
    /**
     * Logged-in user's id, taken from the cached user info; employees with this id are left out of
     * every loaded list.
     */
    private String mId;
    private CompanySectionAdapter adapter;
    private List<CompanySectionAdapter.CompanyItem> listData;
    private TextView mTitleTxt;
    /**
     * Read from the "single" argument; when true, a tap clears the selection before toggling, so
     * at most one person stays selected.
     */
    private boolean isSingle = false;//是否单选

    /**
     * Static, so shared by every instance; initData resets it to false and goBack sets it true at
     * the root, after which the exit button finishes the activity directly.
     */
    public static boolean isFinish = false;
    /**
     * Lets other components trigger the same back step as the exit button by broadcasting
     * BACK_COMPANY; registered in initReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            goBack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CompanySectionFragment", container);
        View view = inflater.inflate(R.layout.activity_company_section_fragment, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CompanySectionFragment");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first: initData uses the list and title views it looks up, and its
        // first fetch writes the title.
        initView();
        initData();
        initReceiver();
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PubConstant.BACK_COMPANY);
        // Registered on the activity for the fragment's whole lifetime, not only while it is
        // visible, so onDestroy must unregister it on the same activity.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private void initView() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            isSingle = bundle.getBoolean("single");
        }
        // Views are looked up through the activity rather than the fragment's own view, so these
        // ids must be unique in the activity's layout.
        lvDept = (ListView) getActivity().findViewById(R.id.section_listview);
        getActivity().findViewById(R.id.actionbar_title_exit).setOnClickListener(this);
        mTitleTxt = (TextView) getActivity().findViewById(R.id.title_text_tv);
        //选人界面时不显示title
        if (AddPeopleFragActivity.isSelectPeople) {
            getActivity().findViewById(R.id.company_title_layout).setVisibility(View.GONE);
            lvDept.setCacheColorHint(android.R.color.transparent);
        }
    }

    private void initData() {
        // Assumes a UserInfo was cached under this key earlier; if none was, user is null and
        // reading its id throws.
        UserInfo user = (UserInfo) DataCache.getInstance().get("user_info_object");
        mId = user.id;
        isFinish = false;
        // Root level uses id "0", which goBack treats as the top of the tree.
        curPos.id = "0";
        curPos.name = "公司部门";
        listHisPos = new ArrayList<ItemPos>();
        listData = new ArrayList<CompanySectionAdapter.CompanyItem>();
        if (AddPeopleFragActivity.isSelectPeople) {
            // With the local title bar hidden in selection mode, the root name is sent in a
            // REFRESH_TITLE_TXT broadcast instead.
            Intent intent = new Intent(PubConstant.REFRESH_TITLE_TXT);
            intent.putExtra("title", curPos.name);
            getActivity().sendBroadcast(intent);
        }
        adapter = new CompanySectionAdapter(getActivity(), listData, lvDept);
        lvDept.setAdapter(adapter);
        lvDept.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // The response handler builds type 0 rows with a Department and type 1 rows with a
                // People, and the casts below rely on that pairing.
                CompanySectionAdapter.CompanyItem item = (CompanySectionAdapter.CompanyItem) parent.getItemAtPosition(position);
                if (item.type == 0) {//点击部门item
                    // The current level must be pushed before curPos is replaced, because goBack
                    // pops index 0 to return here. The newest level always sits at the front.
                    // The tapped row's adapter position and top offset stay with the current
                    // level. The response handler scrolls the list back to them through
                    // setSelectionFromTop when this level is restored.
                    curPos.pos = position;
                    curPos.y = view.getY();
                    listHisPos.add(0, curPos);
                    Department department = (Department) item.obj;
                    curPos = new ItemPos();
                    curPos.id = department.getId();
                    curPos.name = department.getName();
                    getNetDepartment();
                } else {
                    People people = (People) item.obj;
                    if (AddPeopleFragActivity.isSelectPeople) {
                        if (isSingle) {//单选
                            // Clearing first means a tap in single mode always ends with just this
                            // person selected, even if they were already selected.
                            AddPeopleFragActivity.mPeoples.clear();
                        }
                        // Key is login name plus id, e.g. login "u1" and id "42" give "u142",
                        // matching the key set when the row was built.
                        String mapKey = people.getMapKey();
                        if (AddPeopleFragActivity.mPeoples.containsKey(mapKey)) {
                            AddPeopleFragActivity.mPeoples.remove(mapKey);
                        } else {
                            AddPeopleFragActivity.mPeoples.put(mapKey, people);
                        }
                        adapter.notifyDataSetChanged();
                        getActivity().sendBroadcast(new Intent(PubConstant.CHOOSE_PEOPLE));
                    } else {
                        // Outside selection mode the tapped person is passed to the detail screen
                        // as a Serializable extra named "Obj".
                        Intent intent = new Intent(getActivity(), EmpInfoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Obj", people);
                        intent.putExtras(bundle);
                        AppManager.getAppManager().startActivity(getActivity(), intent);
                    }
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        getNetDepartment();
    }

    /**
     * Sets the title, then requests the children of curPos.id; the URL is the configured base with
     * the id appended, so the root request ends in "0". The request runs asynchronously, so curPos
     * may already name the new level while the list still shows the old one, and shownPos records
     * which level is really on screen.
     */
    private void getNetDepartment() {
        mTitleTxt.setText(curPos.name);
        PubURL dataURL = new PubURL();
        dataURL.setUrl(RequestConfig.CompanySectionFragment_getNetDepartment.url.getValue() + curPos.id);
        dataURL.setRequestType(RequestConfig.CompanySectionFragment_getNetDepartment.requestType.getValue());
        RequestTask dataTask = new RequestTask(getActivity(), new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject result) {
                // Rows are rebuilt from scratch: departments first, then employees, each field
                // defaulting to an empty string when its key is absent.
                listData.clear();
                try {
                    JSONArray org = result.optJSONArray("org");
                    if (org != null) {
                        int len = org.length();
                        for (int i = 0; i < len; i++) {
                            String id = "", code = "", name = "";
                            JSONObject obj = org.getJSONObject(i);
                            if (obj.has("id")) id = obj.getString("id");
                            if (obj.has("code")) code = obj.getString("code");
                            if (obj.has("name")) name = obj.getString("name");
                            Department department = new Department(id, code, name);
                            listData.add(new CompanySectionAdapter.CompanyItem(0, null, name, department));
                        }
                    }
                    JSONArray emp = result.optJSONArray("emp");
                    if (emp != null) {
                        int len = emp.length();
                        for (int i = 0; i < len; i++) {
                            String id = "", loginName = "", userName = "", email = "";
                            JSONObject obj = emp.getJSONObject(i);
                            if (obj.has("id")) id = obj.getString("id");
                            if (id.equals(mId)) continue;//不显示自己
                            if (obj.has("loginName")) loginName = obj.getString("loginName");
                            if (obj.has("userName")) userName = obj.getString("userName");
                            if (obj.has("email")) email = obj.getString("email");
                            People people = new People();
                            // Same key format the tap handler uses to toggle the person in the
                            // selection map.
                            people.setMapKey(loginName + id);
                            people.setId(id);
                            people.setLoginName(loginName);
                            people.setUserName(userName);
                            people.setEmail(email);
                            // Fields this endpoint does not send are set to empty strings rather
                            // than left unset.
                            people.setAddress("");
                            people.setSex("");
                            people.setPhone("");
                            people.setTelephone("");
                            people.setImageAddress("");
                            people.setCatalog("");
                            listData.add(new CompanySectionAdapter.CompanyItem(1, null, userName, people));
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Only a successful load updates shownPos, so after a failure it still names
                    // the previous level.
                    shownPos = curPos;
                    // A newly opened level has pos 0 and y 0 and starts at the top; a level popped
                    // from history returns to its tapped row, e.g. pos 7 with y 120.5 puts row 7
                    // at 120 pixels from the top after the int cast.
                    lvDept.setSelectionFromTop(curPos.pos, (int) curPos.y);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseException(String error) {
                // The undo applies only when the head of the history is still the level on screen,
                // as after a forward tap whose fetch failed: that level is popped back into curPos
                // and its title restored, and the old rows stay in place with no new request.
                if (!listHisPos.isEmpty() && listHisPos.get(0) == shownPos) {
                    curPos = listHisPos.remove(0);
                    mTitleTxt.setText(curPos.name);
                }
            }
        }, true, "请稍候", "获取部门列表");
        dataTask.execute(dataURL);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.actionbar_title_exit) {
            if (isFinish) {//已在根目录返回过，直接finish
                getActivity().finish();
            } else {
                goBack();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Moves one level up. At the root it only sets isFinish and leaves the tree; elsewhere it pops
     * the newest history entry, which keeps its saved scroll position, and reloads that level.
     */
    private void goBack() {
        if ("0".equals(curPos.id)) {//已在根目录
            //选人界面返回1级界面，否则finish当前activity
            isFinish = true;
            if (AddPeopleFragActivity.isSelectPeople) {
                getActivity().sendBroadcast(new Intent(PubConstant.COMMUNICATE_SHOW_FRAGMENT_1));
            } else {
                getActivity().finish();
            }
        } else {
            // History is non-empty here, since every non-root curPos was reached by a push in the
            // item click handler.
            curPos = listHisPos.remove(0);
            getNetDepartment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initReceiver and uses the same activity.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * These lifecycle overrides only wrap the superclass calls with the tracing library's session
     * hooks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CompanySectionFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CompanySectionFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CompanySectionFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),
                "com.selvono.xinao.dianfen.activity.fragment.CompanySectionFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * One level of the tree: its department id and display name, plus the adapter position and top
     * offset of the row tapped to leave it, used to restore scrolling on return.
     */
    class ItemPos {
        float y;
        int pos;
        String id;
        String name;
    }
}
