/*
 * Settings tab screen: inflates the settings layout and wires its back button, five function rows
 * and logout button to one click handler. It shows the app version, plus a marker when an upgrade
 * URL is already known. Clicks finish the host activity, open another screen through AppManager,
 * show the logout dialog, or run an update check. The update check posts fixed parameters from
 * RequestConfig. On a response carrying a non-empty url, it stores that url in the shared
 * AppContext.UpgradeUrl, shows the marker and opens the update dialog. Each lifecycle override
 * wraps its super call in begin/end tracing calls keyed by the class name.
 */
package com.selvono.xinao.dianfen.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.FeedBackActivity;
import com.selvono.xinao.dianfen.activity.QrCodeActivity;
import com.selvono.xinao.dianfen.activity.ServiceAndSupportActivity;
import com.selvono.xinao.dianfen.activity.SoftInfoActivity;
import com.selvono.xinao.dianfen.entity.AppUpdateBean;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的fragment
 * 
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener
{
	public NBSTraceUnit _nbs_trace;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The begin and end tracing calls bracket the inflation, so the measured span covers only
		// building this layout; both pass the runtime class name and the fixed qualified name.
		NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
				"com.selvono.xinao.dianfen.activity.fragment.SettingFragment",
				container);
		// attachToRoot is false because the framework adds the returned view to container itself;
		// attaching here as well would add it twice.
		View view = inflater.inflate(R.layout.activity_tab_setting, container,
				false);
		NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),
				"com.selvono.xinao.dianfen.activity.fragment.SettingFragment");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// initViews looks views up through getActivity() rather than the fragment's own view, so
		// it depends on the inflated layout already being in the activity's hierarchy, which holds
		// after onCreateView has returned.
		initViews();
		super.onActivityCreated(savedInstanceState);
	}

	private void initViews()
	{
		getActivity().findViewById(R.id.back_bt).setOnClickListener(this);
		getActivity().findViewById(R.id.setting_func01).setOnClickListener(
				this);
		getActivity().findViewById(R.id.setting_func02).setOnClickListener(
				this);
		getActivity().findViewById(R.id.setting_func03).setOnClickListener(
				this);
		getActivity().findViewById(R.id.setting_func04).setOnClickListener(
				this);
		getActivity().findViewById(R.id.setting_func05).setOnClickListener(
				this);
		getActivity().findViewById(R.id.base_exit).setOnClickListener(this);

		// Example: if Util.getSoftVersion() returns 1.2.0, a build whose type is "test" shows "v
		// 1.2.0_test" and any other build type shows "v 1.2.0".
		String softVersion = "v " + Util.getSoftVersion();
		if (PubConstant.BUILD_VERSION_TYPE.equals("test"))
		{
			softVersion = softVersion + "_test";
		}
		((TextView) getActivity().findViewById(R.id.soft_version))
				.setText(softVersion);

		// AppContext.UpgradeUrl is static state set by checkUodate when the server reports a new
		// version, so the marker is shown again whenever this view is rebuilt later in the same
		// process.
		if (!TextUtils.isEmpty(AppContext.UpgradeUrl))
		{
			getActivity().findViewById(R.id.new_iv).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		// The enter and exit tracing calls bracket the whole switch, and each case ends in break
		// rather than return, so a normal click always reaches the exit call.
		NBSActionInstrumentation.onClickEventEnter(v, this);
		switch (v.getId())
		{
		case R.id.back_bt:// 返回
			// Back finishes the whole host activity instead of popping this fragment.
			getActivity().finish();
			break;
		case R.id.setting_func01:// 售后支持
			// Screens are opened through AppManager's startActivity with the host activity as
			// context, not through the fragment's own startActivity.
			AppManager.getAppManager().startActivity(
					getActivity(),
					new Intent(getActivity(),
							ServiceAndSupportActivity.class));
			break;
		case R.id.setting_func02:// 检查更新
			checkUodate();
			break;
		case R.id.setting_func03:// 软件信息
			AppManager.getAppManager().startActivity(getActivity(),
					new Intent(getActivity(), SoftInfoActivity.class));
			break;
		case R.id.setting_func04:// 意见反馈
			AppManager.getAppManager().startActivity(
					getActivity(),
					new Intent(getActivity(), FeedBackActivity.class));
			break;
		case R.id.setting_func05:// 二维码
			AppManager.getAppManager().startActivity(getActivity(),
					new Intent(getActivity(), QrCodeActivity.class));
			break;
		case R.id.base_exit:// 注销
			Util.showLogOutDialog(getActivity(), false);
			break;
		default:
			break;
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	private void checkUodate()
	{
		// Each of the four POST parameters takes its name from a
		// RequestConfig.SettingFragment_checkUodate constant's toString() and its value from that
		// constant's getValue(), so changing a field name or value means changing RequestConfig,
		// not this method.
		PubURL url = new PubURL();
		url.setUrl(RequestConfig.SettingFragment_checkUodate.url.getValue());
		Map<String, String> params = new HashMap<String, String>();
		params.put(RequestConfig.SettingFragment_checkUodate.key.toString(),
				RequestConfig.SettingFragment_checkUodate.key.getValue());
		params.put(RequestConfig.SettingFragment_checkUodate.plat.toString(),
				RequestConfig.SettingFragment_checkUodate.plat.getValue());
		params.put(RequestConfig.SettingFragment_checkUodate.ver.toString(),
				RequestConfig.SettingFragment_checkUodate.ver.getValue());
		params.put(RequestConfig.SettingFragment_checkUodate.vtype.toString(),
				RequestConfig.SettingFragment_checkUodate.vtype.getValue());
		url.setPostData(params);

		RequestTask.RequestListener listener = new RequestTask.RequestListener()
		{
			@Override
			public void responseResult(JSONObject data)
			{
				// optString returns an empty string when "url" is absent, so a missing field and
				// an empty one both mean the app is current and only show the toast.
				String updataUrl = data.optString("url");
				if (TextUtils.isEmpty(updataUrl))
				{
					ToastUtil.showToast(getActivity(),
							R.string.setting_the_new_version);
				}
				else
				{
					// 有新版本
					getActivity().findViewById(R.id.new_iv).setVisibility(
							View.VISIBLE);
					// A failure here is only printed, but the marker is already visible and
					// UpgradeUrl is set before parsing, so a failed parse still counts as a found
					// update even though no dialog opens.
					try
					{
						AppContext.UpgradeUrl = updataUrl;
						Gson gson = new Gson();
						// The whole response is serialised back to JSON and read by Gson into
						// AppUpdateBean for ver, remark and vf; the download URL passed on is the
						// one just stored.
						String json = NBSJSONObjectInstrumentation.toString(data);
						AppUpdateBean updateBean = NBSGsonInstrumentation.fromJson(
								gson, json, AppUpdateBean.class);
						Util.showUpdateDialog(getActivity(),
								AppContext.UpgradeUrl, updateBean.getVer(),
								updateBean.getRemark(), updateBean.getVf(),
								false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			// Request failures are ignored: no message is shown and UpgradeUrl keeps whatever
			// value it had.
			@Override
			public void responseException(String flag)
			{

			}
		};

		// The listener above receives the result of this task: responseResult with the parsed
		// JSON, or responseException with a flag.
		RequestTask task = new RequestTask(getActivity(), listener, true, "请稍后", "update");
		task.execute(url);

	}

	@Override
	public void refreshFragment()
	{
		// Only writes a marker to standard output; nothing on this screen is reloaded on refresh.
		System.out.println("Set----------------");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Tracing starts before super.onCreate and the create-end call follows it, so the span
		// includes the base class's onCreate.
		NBSTraceEngine.startTracingInFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
	}

	@Override
	public void onPause()
	{
		// Passes isVisible() so the session records whether the fragment was on screen when it
		// paused, before the base class runs its own pause.
		NBSFragmentSession.getInstance().fragmentSessionPause(
				getClass().getName(), isVisible());
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Resume is bracketed like onCreateView, with begin and end around super.onResume().
		NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
				"com.selvono.xinao.dianfen.activity.fragment.SettingFragment");
		super.onResume();
		NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
				"com.selvono.xinao.dianfen.activity.fragment.SettingFragment");
	}

	@Override
	public void onStart()
	{
		// Start is bracketed the same way, with the session start recorded before super.onStart().
		NBSFragmentSession.getInstance().fragmentSessionStarted(
				getClass().getName(),
				"com.selvono.xinao.dianfen.activity.fragment.SettingFragment");
		super.onStart();
		NBSFragmentSession.fragmentStartEnd(getClass().getName(),
				"com.selvono.xinao.dianfen.activity.fragment.SettingFragment");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// The hint is recorded before the base class updates its own visibility flag.
		NBSFragmentSession.setUserVisibleHint(isVisibleToUser,
				getClass().getName());
		super.setUserVisibleHint(isVisibleToUser);
	}

}
