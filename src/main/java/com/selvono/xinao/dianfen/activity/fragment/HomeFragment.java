package com.selvono.xinao.dianfen.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.adapter.ModuleAdapter;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.entity.Module;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.entity.UsageFunc;
import com.selvono.xinao.dianfen.selectedlocation.UsageAdapter;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作台: the module groups of the signed-in user with their functions (ModuleAdapter), and above
 * them the frequently used functions (UsageAdapter), at most four. "管理" switches both lists to
 * editing: a tap on a function of a group adds it to the frequent ones, the cross of a frequent
 * one removes it.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * True while the frequent functions are being edited; the adapters read it.
     */
    public boolean isManagerUsageModel = false;
    /**
     * The frequently used functions, the same objects as in the module groups.
     */
    public List<ModuleFunc> moduleFuncList = new ArrayList<>();

    private View view;
    private TextView tvManage;
    private ModuleAdapter moduleAdapter;
    private UsageAdapter usageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        tvManage = view.findViewById(R.id.tv_manage);
        tvManage.setOnClickListener(this);
        RecyclerView rvUsage = view.findViewById(R.id.rv_usage);
        rvUsage.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        usageAdapter = new UsageAdapter(getActivity(), moduleFuncList, this);
        rvUsage.setAdapter(usageAdapter);
        ListView lvModule = view.findViewById(R.id.lv_module);
        moduleAdapter = new ModuleAdapter(new ArrayList<Module>(), getActivity(), this);
        lvModule.setAdapter(moduleAdapter);
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.getBoolean("isNotification") && !TextUtils.isEmpty(bundle.getString("path"))) {
            turnToMoudle(bundle.getString("path"));
        }
    }

    /**
     * Reads the user's modules and frequent functions cached at sign-in.
     */
    @Override
    public void refreshFragment() {
        List<Module> modules = (List<Module>) DataCache.getInstance().get(PubConstant.FUNCTION_KEY);
        List<UsageFunc> usageFuncs = (List<UsageFunc>) DataCache.getInstance().get(PubConstant.USAGE_FUNCS);
        if (modules == null) {
            modules = new ArrayList<>();
        }
        moduleFuncList.clear();
        for (Module module : modules) {
            for (ModuleFunc func : module.getModuleFuncs()) {
                func.setUsage(false);
            }
        }
        if (usageFuncs != null) {
            for (UsageFunc usage : usageFuncs) {
                for (Module module : modules) {
                    for (ModuleFunc func : module.getModuleFuncs()) {
                        if (func.getFid().equals(usage.getFid()) && !func.isUsage() && moduleFuncList.size() < 4) {
                            func.setUsage(true);
                            moduleFuncList.add(func);
                        }
                    }
                }
            }
        }
        usageAdapter.notifyDataSetChanged();
        moduleAdapter.refreshList(modules);
    }

    /**
     * Back on this tab: the unread counts of the functions may have changed.
     */
    @Override
    protected void onUserVisible() {
        moduleAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the page a push message points to.
     */
    public void turnToMoudle(String path) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("htmlPath", path);
        AppManager.getAppManager().startActivity(getActivity(), intent);
    }

    public void addModule(ModuleFunc moduleFunc) {
        moduleFuncList.add(moduleFunc);
        usageAdapter.notifyDataSetChanged();
        moduleAdapter.notifyDataSetChanged();
    }

    public void removeModule(ModuleFunc moduleFunc) {
        moduleFunc.setUsage(false);
        moduleFuncList.remove(moduleFunc);
        usageAdapter.notifyDataSetChanged();
        moduleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_manage) {
            isManagerUsageModel = !isManagerUsageModel;
            tvManage.setText(isManagerUsageModel ? "完成" : "管理");
            usageAdapter.notifyDataSetChanged();
            moduleAdapter.notifyDataSetChanged();
        }
    }
}
