/*
 * Lets the user pick search filters (a name plus five coded categories) and hands them back to the
 * calling screen. Each category row launches ConditionItemActivity. Its result of type, key and
 * value arrives in onActivityResult and updates a pair of fields: the key that gets submitted and
 * the value label that is displayed. Both sets are saved through PreferenceUtils on search and
 * reloaded in initData, so the screen reopens with the last choices. The clear button wipes the
 * fields, the views and those stored entries, while the search button returns the name and the
 * five keys as extras with RESULT_OK.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

public class ConditionActivity extends BaseActivity implements OnClickListener{

	public NBSTraceUnit _nbs_trace;
	private Context ct;// 上下文
	private TextView tvData, tvCust, tvTrade, tvProject, tvEnergy;//筛选项显示
	
	/**
	 * Selected codes for the five categories (data type, customer, industry, project, energy);
	 * they start as null and are what the search result carries.
	 */
	private String data, cust, trade, project, energy;//筛选值
	/**
	 * Display labels matching the codes above, kept so they can be saved and shown again on the
	 * next visit; they are never put into the result intent.
	 */
	private String data_value, cust_value, trade_value, project_value, energy_value;//筛选项显示
	
	/**
	 * 初始化方法
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		ct = this;
		setContentView(R.layout.activity_condition);//填充布局
		
		// initView must run before initData, because initData writes into the TextView fields that
		// initView looks up; in the other order those calls would hit null fields.
		initView();
		
		initData();
		NBSAppInstrumentation.activityCreateEndIns();
	}
	

	private void initData() {
		//加载上次选中的项目
		((EditText) findViewById(R.id.edt_name)).setText(PreferenceUtils.getInstance().getString("name", ""));
		
		// The default argument is the field itself, which is still null at this point, so a
		// category that was never saved stays null rather than becoming an empty string.
		data = PreferenceUtils.getInstance().getString("gis_type", data);
		cust = PreferenceUtils.getInstance().getString("classify_type", cust);
		trade = PreferenceUtils.getInstance().getString("industry_type", trade);
		project = PreferenceUtils.getInstance().getString("project_type", project);
		energy = PreferenceUtils.getInstance().getString("energy_type", energy);
		
		// Labels fall back to the 请选择 prompt when nothing was saved, so a first visit shows the
		// prompt on every row.
		data_value = PreferenceUtils.getInstance().getString("gis_type_value", "请选择");
		cust_value = PreferenceUtils.getInstance().getString("classify_type_value", "请选择");
		trade_value = PreferenceUtils.getInstance().getString("industry_type_value", "请选择");
		project_value = PreferenceUtils.getInstance().getString("project_type_value", "请选择");
		energy_value = PreferenceUtils.getInstance().getString("energy_type_value", "请选择");
		
		tvData.setText(data_value);
		tvCust.setText(cust_value);
		tvTrade.setText(trade_value);
		tvProject.setText(project_value);
		tvEnergy.setText(energy_value);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// Every clickable row and both buttons share this activity as their listener; onClick
		// tells them apart by view id.
		findViewById(R.id.back_bt).setOnClickListener(this);
		
		tvData = (TextView) findViewById(R.id.tv_data);
		tvCust = (TextView) findViewById(R.id.tv_cust);
		tvTrade = (TextView) findViewById(R.id.tv_trade);
		tvProject = (TextView) findViewById(R.id.tv_project);
		tvEnergy = (TextView) findViewById(R.id.tv_energy);
		
		findViewById(R.id.llayout_data).setOnClickListener(this);
		findViewById(R.id.llayout_cust).setOnClickListener(this);
		findViewById(R.id.llayout_trade).setOnClickListener(this);
		findViewById(R.id.llayout_project).setOnClickListener(this);
		findViewById(R.id.llayout_energy).setOnClickListener(this);
		findViewById(R.id.llayout_del).setOnClickListener(this);
		findViewById(R.id.llayout_search).setOnClickListener(this);
	}

	/**
	 * The lifecycle and key overrides only wrap the superclass call with tracing hooks and add no
	 * behaviour of their own.
	 */
	@Override
	protected void onResume() {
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
	public void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}

	@Override
	public void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.back_bt:
			finish();//结束当前Activity,返回上一个Activity
			break;
		case R.id.llayout_data:
			// All five rows use request code 0, so onActivityResult cannot tell them apart by code
			// and relies on the type extra that ConditionItemActivity echoes back; the type string
			// here must therefore match one of the branches there.
			Intent intentData = new Intent(ct, ConditionItemActivity.class);
			intentData.putExtra("title", "选择数据类型");
			intentData.putExtra("type", "gis_type");
			startActivityForResult(intentData, 0);
			break;
		case R.id.llayout_cust:
			Intent intentCust = new Intent(ct, ConditionItemActivity.class);
			intentCust.putExtra("title", "选择客户分类");
			intentCust.putExtra("type", "classify_type");
			startActivityForResult(intentCust, 0);
			break;
		case R.id.llayout_trade:
			Intent intentTrade = new Intent(ct, ConditionItemActivity.class);
			intentTrade.putExtra("title", "选择行业分类");
			intentTrade.putExtra("type", "industry_type");
			startActivityForResult(intentTrade, 0);
			break;
		case R.id.llayout_project:
			Intent intentProject = new Intent(ct, ConditionItemActivity.class);
			intentProject.putExtra("title", "选择项目类别");
			intentProject.putExtra("type", "project_type");
			startActivityForResult(intentProject, 0);
			break;
		case R.id.llayout_energy:
			Intent intentEnergy = new Intent(ct, ConditionItemActivity.class);
			intentEnergy.putExtra("title", "选择能源种类");
			intentEnergy.putExtra("type", "energy_type");
			startActivityForResult(intentEnergy, 0);
			break;
		case R.id.llayout_del://清空
			tvData.setText("请选择");
			tvCust.setText("请选择");
			tvTrade.setText("请选择");
			tvProject.setText("请选择");
			tvEnergy.setText("请选择");
			
			// Fields are reset to null, not to the prompt text, so a search made straight after
			// clearing sends null for every category.
			data = null;
			cust = null;
			trade = null;
			project = null;
			energy = null;
			
			data_value = null;
			cust_value = null;
			trade_value = null;
			project_value = null;
			energy_value = null;
			
			//清空本地存储的筛选项
			PreferenceUtils.getInstance().remove("name");
			PreferenceUtils.getInstance().remove("gis_type_value");
			PreferenceUtils.getInstance().remove("classify_type_value");
			PreferenceUtils.getInstance().remove("industry_type_value");
			PreferenceUtils.getInstance().remove("project_type_value");
			PreferenceUtils.getInstance().remove("energy_type_value");
			
			PreferenceUtils.getInstance().remove("gis_type");
			PreferenceUtils.getInstance().remove("classify_type");
			PreferenceUtils.getInstance().remove("industry_type");
			PreferenceUtils.getInstance().remove("project_type");
			PreferenceUtils.getInstance().remove("energy_type");
			
			((EditText) findViewById(R.id.edt_name)).setText("");
			
			break;
		case R.id.llayout_search://确定 - 搜索
			Intent intent = new Intent();
			// The name is trimmed, so "  abc " is sent and saved as "abc"; an empty box gives an
			// empty string, not null.
			intent.putExtra("name", ((EditText) findViewById(R.id.edt_name)).getText().toString().trim());
			
			// Only the codes are returned; the caller never receives the display labels.
			intent.putExtra("gis_type", data);
			intent.putExtra("classify_type", cust);
			intent.putExtra("industry_type", trade);
			intent.putExtra("project_type", project);
			intent.putExtra("energy_type", energy);
			
			//保存当前搜索要素
			PreferenceUtils.getInstance().putString("name", ((EditText) findViewById(R.id.edt_name)).getText().toString().trim());
			
			// Labels and codes are both stored so that initData can restore the rows' text and the
			// submitted values the next time the screen opens.
			PreferenceUtils.getInstance().putString("gis_type_value", data_value);
			PreferenceUtils.getInstance().putString("classify_type_value", cust_value);
			PreferenceUtils.getInstance().putString("industry_type_value", trade_value);
			PreferenceUtils.getInstance().putString("project_type_value", project_value);
			PreferenceUtils.getInstance().putString("energy_type_value", energy_value);
			
			PreferenceUtils.getInstance().putString("gis_type", data);
			PreferenceUtils.getInstance().putString("classify_type", cust);
			PreferenceUtils.getInstance().putString("industry_type", trade);
			PreferenceUtils.getInstance().putString("project_type", project);
			PreferenceUtils.getInstance().putString("energy_type", energy);
			
			setResult(Activity.RESULT_OK, intent);//带回结果
			// The result is set before finish so that it is attached when the activity closes and
			// reaches the caller's onActivityResult.
			finish();
			break;

		default:
			break;
		}
		NBSActionInstrumentation.onClickEventExit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. The back button in ConditionItemActivity finishes without
		// setting a result, which Android reports as RESULT_CANCELED, so the returned intent is
		// not read in that case.
		if (resultCode == Activity.RESULT_OK) {//带回结果
			String type = data.getStringExtra("type");//类型
			String key = data.getStringExtra("key");//带回的key值(下一步提交的值)
			String value = data.getStringExtra("value");//带回的value值(显示给用户看的)
			// The parameter named data shadows the field of the same name, hence this.data below;
			// a type that matches no branch leaves all state unchanged.
			if ("gis_type".equals(type)) {//数据类型
				this.data = key;
				tvData.setText(value);
				
				this.data_value = value;
				
			}else if ("classify_type".equals(type)) {//客户分类
				this.cust = key;
				tvCust.setText(value);
				
				this.cust_value = value;
				
			}else if ("industry_type".equals(type)) {//行业分类
				this.trade = key;
				tvTrade.setText(value);
				
				this.trade_value = value;
				
			}else if ("project_type".equals(type)) {//项目类别
				this.project = key;
				tvProject.setText(value);
				
				this.project_value = value;
				
			}else if ("energy_type".equals(type)) {//能源种类
				this.energy = key;
				tvEnergy.setText(value);
				
				this.energy_value = value;
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
