/*
 * Shows the options for one filter category and returns the chosen one to the caller. The category
 * arrives as the type extra, together with a title for the header. onCreate stores type before
 * loadData, which posts it to the map-search endpoint. The response's list array is parsed into
 * Item key/value pairs, skipping any whose value contains 民用, and shown through ConditionAdapter.
 * Tapping a row returns type, key and value with RESULT_OK and closes the screen; the back button
 * closes it with no result.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.xinao.dianfen.RequestConfig.MapSearchType;
import com.selvono.xinao.icrm.R;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.manager.RequestTask.RequestListener;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionItemActivity extends BaseActivity implements OnClickListener {

	public NBSTraceUnit _nbs_trace;
	private Context ct;//上下文
	/**
	 * Category code taken from the launching intent; it is sent as the request parameter and
	 * echoed in the result so the caller knows which row to update.
	 */
	private String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		ct = this;
		setContentView(R.layout.activity_condition_item);//填充布局
		
		// Read before loadData because the request body and the later click handler both use it.
		type = getIntent().getStringExtra("type");
		
		initView();
		
		loadData();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initView() {
		findViewById(R.id.back_bt).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.back_bt://返回
			finish();
			break;

		default:
			break;
		}
		NBSActionInstrumentation.onClickEventExit();
	}
	
	/**
	 * 加载数据
	 */
	private void loadData() {
		PubURL url = new PubURL();
		url.setUrl(MapSearchType.url.getValue());
		// The request body has a single entry: the string form of MapSearchType.enumType mapped to
		// the category code, for example to industry_type.
		Map<String, String> map = new HashMap<String, String>();
		map.put(MapSearchType.enumType.toString(), type);
		url.setPostData(map);
		RequestTask requestTask = new RequestTask(this, new RequestListener() {
			
			@Override
			public void responseResult(JSONObject jsonObject) {
				//解析接口返回数据
				final List<Item> datas = new ArrayList<Item>();
				// optJSONArray returns null when list is missing or not an array; the loop
				// condition then stops at once and an empty list is shown.
				JSONArray jsonArray = jsonObject.optJSONArray("list");
				for (int i = 0; jsonArray != null && (i < jsonArray.length()); i++) {
					JSONObject itemObject = jsonArray.optJSONObject(i);
					if (itemObject != null) {
						// optString gives an empty string for a missing field, so the contains
						// check below never sees null; a value such as 民用燃气 is dropped.
						String key = itemObject.optString("key");
						String value = itemObject.optString("value");
						if (!value.contains("民用")) {//去除民用的选项
							Item item = new Item(key, value);
							datas.add(item);
						}
					}
				}
				// The list gets its adapter and click handler only inside this callback, so it
				// stays empty until the response arrives.
				ListView listView = (ListView) findViewById(R.id.listview);
				listView.setDivider(null);
				listView.setAdapter(new ConditionAdapter(datas));
				
				//条目点击事件
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						NBSActionInstrumentation.onItemClickEnter(view, position, this);
						// The same datas list backs the adapter and no header views are added, so
						// the clicked position indexes it directly.
						Item item = datas.get(position);// 当前位置数据
						Intent intent = new Intent();
						intent.putExtra("type", type);
						intent.putExtra("key", item.key);
						intent.putExtra("value", item.value);
						setResult(Activity.RESULT_OK, intent);//带回结果
						finish();
						NBSActionInstrumentation.onItemClickExit();
					}
					
				});

			}
			
			@Override
			public void responseException(String ex) {
				
			}
		}, true, "", "");
		requestTask.execute(url);
	}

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
	
	/**
	 * 数据适配器
	 */
	class ConditionAdapter extends BaseAdapter {
		
		/**
		 * Holds the filtered list built in responseResult; the adapter keeps the reference rather
		 * than a copy.
		 */
		List<Item> datas;

		public ConditionAdapter(List<Item> datas) {
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Item getItem(int position) {
			return datas.get(position);
		}
		
		/**
		 * The position doubles as the id because items carry no id of their own.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//复用已有的条目视图
			if (convertView == null) {
				// Rows are inflated without a parent view, and only the tv label is filled, with
				// the item's display value.
				convertView = View.inflate(ct, R.layout.item_condition, null);
			}
			TextView tvLabel = (TextView) convertView.findViewById(R.id.tv);
			tvLabel.setText(getItem(position).value);
			return convertView;
		}
	}

	/**
	 * Pairs the code returned as key with the label that is both shown in the list and returned as
	 * value.
	 */
	class Item {
		String key;
		String value;
		public Item(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}
}
