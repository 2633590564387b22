/*
 * Runs the app's main screen: a FlipperLayout holds a left menu panel and a tabbed content view
 * whose three fragments share one container. onCreate builds the views, attaches only the first
 * fragment, starts NotificationService, registers a broadcast receiver and checks for an upgrade.
 * onDestroy unregisters the receiver, clears DataCache and stops the service. Tab buttons and
 * left-panel items both set index and call currentTab, which swaps fragments, the selected tab and
 * the title. Each onResume may start a background thread that uploads older log files and deletes
 * each file the upload call returns a result for.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.garmefen.androidpn.NotificationService;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.fragment.BaseFragment;
import com.selvono.xinao.dianfen.activity.fragment.CommunicateFragment;
import com.selvono.xinao.dianfen.activity.fragment.HomeFragment;
import com.selvono.xinao.dianfen.activity.fragment.SettingFragment;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.utils.AndroidUtil;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.widget.FlipperLayout;
import com.selvono.xinao.dianfen.widget.LeftMenuPanel;
import com.selvono.xinao.icrm.R;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.manager.Upload;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 主界面（集成Group）
 */

public class MainFragmentActivity extends BaseActivity implements View.OnClickListener{

	private Context mContext;
	private Button[] mTabs;	//标题栏
	private TextView mTitleTxt;	//标题
	private ImageView mImage;
	private ImageView mNewUpload;	//最新标识上新
	/**
	 * Positions 0 to 2 match mTabs and the index values used by currentTab; only the first is
	 * added in initFragment, and the others are added the first time they are selected.
	 */
	private BaseFragment[] fragments;		//fragments,栏目对应的下面主页内容部分
	private View fragment_activity;
	private FlipperLayout mRoot;
	public static LeftMenuPanel mLeftPanelLayout;
	
	/**
	 * Target tab, set by onTabClicked or the left panel before currentTab runs; it must stay
	 * within 0 to 2 or the array lookups throw.
	 */
	private int index;  //控制FragMent的位置
	/**
	 * Starts at 0, matching the home fragment attached in initFragment and mTabs[0] selected in
	 * initView.
	 */
	private int currentTabIndex;	//当前活动fragment位置
	
	/**
	 * Set in onResume before UploadThread starts, cleared by UploadThread, so resuming during an
	 * upload does not start a second pass.
	 */
	private volatile boolean uploading = false;	//是否在上传日志
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Order matters: initFragment needs R.id.fragment_container, which exists only after
		// initGroupView has set the content view, and initLeftListenner needs the panel created
		// there.
		initGroupView();
		initFragment();
		startService();
		initReceiver();
		initLeftListenner();
		checkUpgload();
		Toast.makeText(mContext,"nihaohhh",Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * desc:初始Receiver
	 */
	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		//检查版本更新通知广播
		filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
		//刷新最近浏览文件广播
		filter.addAction(PubConstant.REFRESH_LEFT_LATELY);
		//左侧面板点击 回到 主界面
		filter.addAction(PubConstant.MAIN_TO_LEFT);
		filter.addAction(PubConstant.SHOW_NEW_LOGO);
		// Unregistered in onDestroy, so the receiver lives exactly as long as this activity.
		registerReceiver(receiver, filter);
	}

	/**
	 * desc:初始化layout
	 */
	private void initGroupView() {
		// The left panel is added first and the content view second; slideToRight, slideToLeft and
		// show(fragment_activity) move between the two.
		mRoot = new FlipperLayout(mContext);
		fragment_activity = LayoutInflater.from(this).inflate(R.layout.activity_main_fragment, null);
		mLeftPanelLayout = new LeftMenuPanel(mContext);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mRoot.addView(mLeftPanelLayout.getView(), lp);
		mRoot.addView(fragment_activity, lp);
		setContentView(mRoot);
		initView();
	}	

	/**
	 * desc:初始化view
	 */
	public void initView(){
		mTabs = new Button[3];
		mTabs[0] = (Button) fragment_activity.findViewById(R.id.main_word_bt);
		mTabs[1] = (Button) fragment_activity.findViewById(R.id.main_contact_bt);
		mTabs[2] = (Button) fragment_activity.findViewById(R.id.main_me_bt);
		// 把第一个tab设为选中状态
		mTabs[0].setSelected(true);
		// Looking these up on the activity works because setContentView(mRoot) has already run in
		// initGroupView.
		findViewById(R.id.main_title_layout).setOnClickListener(this);
		findViewById(R.id.include_main_title_exit).setOnClickListener(this);
		mTitleTxt = (TextView) findViewById(R.id.include_main_title_name);
		mImage = (ImageView) findViewById(R.id.include_main_title_image);
		mNewUpload = (ImageView) findViewById(R.id.main_new_logo_iv);
		mTitleTxt.setText(getString(R.string.main_worksop));
        mImage.setVisibility(View.GONE);
	}

	/**
	 * desc:初始化fragment,默认显示第一个fragment
	 */
	private void initFragment() {
		HomeFragment mHomeFragment = new HomeFragment();	//加载"工作坊"页面
		fragments = new BaseFragment[] { mHomeFragment, new CommunicateFragment(),
				new SettingFragment() };
		// Only the home fragment is attached now; currentTab adds the others on demand.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, mHomeFragment)
				.show(mHomeFragment).commit();	//加载
	}
	
	/**
	 * desc:初始化左面板监听,如消息栏，我的信息等内容
	 */
	private void initLeftListenner() {
		// Panel positions 1, 2 and 3 show the content view and select tabs 0, 1 and 2; for
		// example, item 3 sets index 2 and the title becomes the "set" string. Item 0 opens
		// EmpInfoActivity for the logged-in person, and item 4 shows the logout dialog.
		mLeftPanelLayout.setOnChangeViewListener(new LeftMenuPanel.onChangeViewListener() {

			@Override
			public void onChangeView(int index) {
				//点击左面板某项，回到主页，然后显示相应的内容
				switch (index) {
				case 4://退出

					Util.showLogOutDialog(mContext, true);
					break;
				case 3:// 我的信息
					mRoot.show(fragment_activity);
					MainFragmentActivity.this.index = 2;
					currentTab();
					break;

				case 2:// 设置
					mRoot.show(fragment_activity);
					MainFragmentActivity.this.index = 1;
					currentTab();
					break;

				case 1:// 消息
					mRoot.show(fragment_activity);
					MainFragmentActivity.this.index = 0;
					currentTab();
					break;
				//个人信息
				case 0:
					Intent intent = new Intent(mContext,EmpInfoActivity.class);
					intent.putExtra("isMe", true);
					Bundle data = new Bundle();
					data.putSerializable("Obj", Util.getLoginPeople());
					intent.putExtras(data);
					AppManager.getAppManager().startActivity(mContext,intent);
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * desc:显示当前选项卡
	 */
	private void currentTab() {
		//更新界面
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			// Adding a fragment that is already in the container would fail, so an added fragment
			// is refreshed instead, which updates its data each time it is reshown.
			if (!fragments[index].isAdded()) {	//如果该fragment没在栈中，先添加到其中				
				trx.add(R.id.fragment_container, fragments[index]);
			}else{
				//有值，则刷新
				fragments[index].refreshFragment();
			}
			trx.show(fragments[index]).commit();
		}
		// Deselect before select, so when index equals currentTabIndex the same button ends up
		// selected.
		mTabs[currentTabIndex].setSelected(false);
		//把当前tab设为选中状态
		mTabs[index].setSelected(true);
		currentTabIndex = index;
		switch (index) {
			case 0:
				mTitleTxt.setText(getString(R.string.main_worksop));
				break;
			case 1:	//与客户沟通
				mTitleTxt.setText(getString(R.string.main_contacts));
				break;
			case 2:	//我
				mTitleTxt.setText(getString(R.string.set));
				break;
		}
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		// Only the exit image acts; the title layout is registered as well but has no branch of
		// its own.
		if (v.getId()==R.id.include_main_title_exit){
			mRoot.slideToRight();
		}
		NBSActionInstrumentation.onClickEventExit();
	}
	
	/**
	 * desc:tab切换方法
	 * @param v 当前选中的View
	 */
	public void onTabClicked(View v) {
		// An id other than the three tabs leaves index unchanged, so currentTab just reapplies the
		// current tab.
		switch (v.getId()) {
			case R.id.main_word_bt:	//工作坊
				index = 0;
				mTitleTxt.setText(getString(R.string.main_worksop));
				break;
			// 与客户沟通
			case R.id.main_contact_bt:
				index = 1;
				break;
			//我
			case R.id.main_me_bt:
				index = 2;
				break;
		}
		currentTab();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag stops a resume during a running upload from starting a second thread over the
		// same files.
		if (!uploading) {
			uploading = true;
			new UploadThread().start();
		}
	}
	
	class UploadThread extends Thread { //上传日志线程类 
		@Override
		public void run() {
			uploading = true;
			Context c = MainFragmentActivity.this;
			String logPath = FilePathUtils.getDefaultLogPath();	//系统log路径
			File logFiles = new File(logPath);
			File[] fs = logFiles.listFiles();
			if (fs == null) {	//日志目录不存在
				uploading = false;
				return;
			}
			// A file whose name contains today's six-digit yyMMdd stamp is skipped and left for a
			// later pass.
			String dateTime = new SimpleDateFormat("yyMMdd").format(new Date()); //日期

			for (File file : fs) {
				String name = file.getName();

				if (name.contains(dateTime)) {//不上传当天文件
					continue;
				}
				
				String fileName = logPath + File.separator + name;
				
				// A name starting with "2014" is renamed to package name, a dash, the old name, a
				// dash, the device id and ".txt"; fileName then points at the renamed file, which
				// is the one uploaded.
				if (name.startsWith("2014")) {
					String devId = AndroidUtil.getDevId(c);
					fileName = logPath + File.separator
							+ c.getPackageName() + "-" + name + "-"	+ devId + ".txt";
					File to = new File(fileName);
					file.renameTo(to);
				}
				
				String result = Upload.uploadFile(fileName, "https://files.example/cloud/client/mobileFileManager");
				// A non-null result counts as success and the local copy is deleted; on null the
				// file stays for the next onResume pass.
				if (result != null){
					new File(fileName).delete();
				}
			}
			super.run();
			// Cleared here and on the empty-directory return, so a later onResume can start a new
			// pass.
			uploading = false;
		}

	}

	/**
	 * desc:启动service
	 */
	private void startService() {
		Intent intent = new Intent(mContext, NotificationService.class);
		startService(intent);
	}
	
	/**
	 * desc:关闭service
	 */
	private void stopService() {
		Intent intent = new Intent(mContext, NotificationService.class);
		stopService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		DataCache.getInstance().clear();
		stopService();
	}
	
	/**
	 * desc:返回键的监听事件
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Passes false, while the left panel's exit item passes true to the same dialog helper.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// The key is consumed, so the framework's Back doesn't close the screen under the dialog.
    		Util.showLogOutDialog(mContext, false);
    		return true;
	    }
		return super.onKeyDown(keyCode, event);
	} 

	/**
	 * desc:更新数据
	 */
	private void UpdateData(){
		//设置RequestTask执行的URL
		PubURL param = new PubURL();
		// Posts type and versionNum taken from RequestConfig.UodateData; a non-empty "undateInfo"
		// field in the reply opens UpdateDialog, and request errors are ignored.
		param.setUrl(RequestConfig.UodateData.url.getValue());
		//post数据
		Map<String,String> postData = new HashMap<String,String>();
		postData.put(RequestConfig.UodateData.type.toString(),RequestConfig.UodateData.type.getValue());
		postData.put(RequestConfig.UodateData.versionNum.toString(),RequestConfig.UodateData.versionNum.getValue());
		param.setPostData(postData);
		//执行请求
		new RequestTask(mContext, new RequestTask.RequestListener() {
			
			@Override
			public void responseResult(JSONObject object) {
				String updateInfo = object.optString("undateInfo");
				if(!TextUtils.isEmpty(updateInfo)){
					UpdateDialog(updateInfo);
				}
			}
			
			@Override
			public void responseException(String error) {
			}
		},false,"请稍后","").execute(param);
	}
	
	/**
	 * desc:弹出更新对话框
	 * @param content 更新内容
	 */
	public void UpdateDialog(String content){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.update_title));	
		builder.setMessage(content);
		builder.setIcon(R.color.bg_color);
		// Confirming the dialog finishes this activity.
		builder.setPositiveButton(mContext.getString(android.R.string.ok),new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainFragmentActivity.this.finish();
			}
		});
		builder.create().show(); 
	}
	
	/**
	 * desc:监听Intent 需要更新时的弹框实现
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){

	//收到更新提示 弹出提示
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the four registered actions arrive here; REFRESH_LEFT_LATELY hands its "function"
		// extra to the left panel, and SHOW_NEW_LOGO reveals the new-upload marker.
		String action = intent.getAction();
		//检查版本更新通知广播
		if(PubConstant.SHOW_UPDATA_SOFT.equals(action)){
			checkUpgload();
		}
		//刷新最近浏览文件
		else if (PubConstant.REFRESH_LEFT_LATELY.equals(action)) {
			ModuleFunc function = (ModuleFunc) intent.getSerializableExtra("function");
			mLeftPanelLayout.refreshLatelyList(function);
		}
		//回到主界面
		else if (PubConstant.MAIN_TO_LEFT.equals(action)) {
			mRoot.slideToLeft();
		}
		else if (PubConstant.SHOW_NEW_LOGO.equals(action)) {
			mNewUpload.setVisibility(View.VISIBLE);
		}
	}
};

/**
 * desc:检查升级
 */
private void checkUpgload(){
	//检查升级
	if (!TextUtils.isEmpty(AppContext.UpgradeUrl)) {
		// Runs only when AppContext.UpgradeUrl is non-empty; UpgradeType must parse as an int, for
		// example "2" gives type 2, and a non-numeric value is caught so no dialog appears.
		int type;
		try {
			type = Integer.parseInt(AppContext.UpgradeType);
			Util.showUpdateDialog(mContext, AppContext.UpgradeUrl,"",getString(R.string.exit_prompt_title), type,true);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
}
