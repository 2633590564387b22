/*
 * Shows the home screen as a list of modules, each row a title above a grid of function tiles.
 * Each row gets its own ModuleFuncAdapter and an ItemListener for that module's functions and id.
 * When the HomeFragment is in its managing mode, a click adds the function to the fragment's usage
 * area, which holds at most four. Otherwise a click opens the function: a map screen, an external
 * app (launched, or offered for install), a local unzipped index.html, or a web address. Launches
 * share state through DataCache, LeftLatelyDao and broadcasts.
 */
package com.selvono.xinao.dianfen.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.activity.MapMessageActivity;
import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.activity.fragment.HomeFragment;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.LeftLatelyDao;
import com.selvono.xinao.dianfen.entity.Module;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.AppUtil;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.DialogUtil;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.NotifiDownLoadManager;
import com.selvono.xinao.dianfen.utils.PackageUtil;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.utils.ZhuGeUtil;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新版主界面ModuleAdapter
 */
public class ModuleAdapter extends BaseAdapter{
	
	/**
	 * May be null: getCount then reports zero rows. It is replaced wholesale by refreshList.
	 */
	private List<Module> moduleList = null;   
	private Context mContext;
	private HomeFragment fragment;
	private LeftLatelyDao mLatelyDao;

	public ModuleAdapter(List<Module> moduleList, Context mContext ,HomeFragment fragment){
		this.moduleList = moduleList;
		this.mContext = mContext;
		this.fragment = fragment;
		// Records opened functions and their paths so the recent list can be rebuilt; one DAO is
		// used per adapter.
		mLatelyDao = new LeftLatelyDao(mContext);
	}
	
	@Override
	public int getCount() {
		
		return moduleList != null ? moduleList.size() : 0;
	}
	@Override
	public Object getItem(int position) {
		// No bounds or null check; it relies on the list only asking for positions below getCount.
		return moduleList.get(position);
	}
	
	/**
	 * Returns the adapter's own list reference, so changes made to it by callers show up after the
	 * next notifyDataSetChanged.
	 */
	public List<Module> getAllbindData(){
		return moduleList;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler holer = null ;
		// Inflates only when no recycled row is offered; the holder kept in the view's tag spares
		// repeated findViewById calls.
		if(convertView == null){
			holer = new ViewHoler();
			convertView = View.inflate(mContext, R.layout.item_module_new, null);
			holer.moduleTitle = (TextView) convertView.findViewById(R.id.item_module_title);
			holer.mGridView = (GridView) convertView.findViewById(R.id.item_module_grid);
			convertView.setTag(holer);
		}else{
			holer = (ViewHoler) convertView.getTag();
		}
		Module module = moduleList.get(position);
		holer.moduleTitle.setText(module.getModuleTitle());
		List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
		// A new grid adapter and listener are built on every bind, so a recycled row always shows
		// the current module's functions. The GridView is passed in so download callbacks can find
		// tagged views inside it.
		ModuleFuncAdapter moduleFuncAdapter = new ModuleFuncAdapter(moduleFuncs, mContext ,holer.mGridView,fragment);
		holer.mGridView.setAdapter(moduleFuncAdapter);
		// The module id is kept because it is the DataCache key that says whether shared resources
		// are ready for local pages.
		holer.mGridView.setOnItemClickListener(new ItemListener(moduleFuncs ,module.getmId()));
		return convertView;
	}
	
	/**
	 * Swaps the reference, then redraws every row.
	 */
	public void refreshList(List<Module> moduleList){
		this.moduleList = moduleList;
		notifyDataSetChanged();
	}
	private  static class ViewHoler{
		TextView moduleTitle = null ;
		GridView mGridView = null ;
	}
	
	/**
	 * ItemClick
	 */
	private class ItemListener implements AdapterView.OnItemClickListener{

		private List<ModuleFunc> moduleFuncs;
		private String mid;

		public ItemListener(List<ModuleFunc> moduleFuncs ,String id) {
			this.moduleFuncs = moduleFuncs;
			this.mid = id;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
			// Both flags are cleared before the double-click check, so even a suppressed click
			// resets them.
			ConstantConfig.isHomeIn=false;

			ConstantConfig.isResetResponse = false;
			if (CommonUtils.isFastDoubleClick()) {
                return;
            }

			final ModuleFunc moduleFunc = moduleFuncs.get(position);
			// Usage is reported only in normal mode. The report runs on a separate thread and
			// before any launch step, so clicks that later fail to open are still reported; its
			// exceptions are only printed.
			if (!fragment.isManagerUsageModel) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							addSaleClick(moduleFunc.getFtitle(), PreferenceUtils.getInstance().getString("save_name", ""));

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}

            if(fragment.isManagerUsageModel){//维护常用应用市场应用
                // The limit is checked before the usage flag, so a full area shows the toast even
                // for a function that is already added.
                if(fragment.moduleFuncList.size()>=4){//限制维护区域应用数量
                    ToastUtil.show(mContext,"该区域最多添加4个应用");
                    return;
                }else{
                    // Skips duplicates: a function already marked as usage is neither re-flagged
                    // nor added again.
                    if(!moduleFunc.isUsage()){
                        //该应用未被添加过
                        moduleFunc.setUsage(true);
                        fragment.addModule(moduleFunc);
                    }
                }
            }else{//正常使用常用应用

				Log.e("MYTAG",String.valueOf(moduleFunc.getFunckey()));
                // This key opens the map screen directly and returns, so it is neither recorded as
                // recent nor broadcast.
                if("customer-map".equals(moduleFunc.getFunckey())){
					AppManager.getAppManager().startActivity(mContext,new Intent(mContext, MapMessageActivity.class));
					return;
				}
				//setupfile 情况
				if("SETUPFILE".equalsIgnoreCase(moduleFunc.getFstatus())){
					String fid = moduleFunc.getFid();
					// The function's fid must already map to a JSONObject in DataCache; it
					// supplies the package name and the download address.
					JSONObject jsonObject = (JSONObject) DataCache.getInstance().get(fid);
					final String packageName = jsonObject.optString("apkg");
					final String url = jsonObject.optString("url");

					String fileName = null;
					if(url!=null){
						// Takes the text after the last slash, e.g. "/dl/crm.apk" gives "crm.apk";
						// with no slash the whole url is kept.
						fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
					}else{
						fileName = mContext.getString(R.string.download_start_prompt);
					}
					//检测应用是否安装
					if (!AppUtil.isAvilible(mContext,packageName)) {

						String  msg = "";
						// With no address the dialog only informs, and its OK button does nothing.
						if(TextUtils.isEmpty(url)){
							msg = "您没有安装此APP";
						}else{
							msg = "您没有安装此APP,是否需要安装";
						}

						// Copied into a local so the anonymous click listener can capture it.
						String fn = fileName;
						DialogUtil.showDialog(mContext,
								mContext.getString(R.string.exit_prompt_title),
								msg,
								mContext.getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(TextUtils.isEmpty(url)){
											return;
										}

										//判断是否为apk安装包
										if(url.endsWith(".APK") || url.endsWith(".apk")){
											String apkUrl = url;
											// Relative addresses are prefixed with the app host,
											// e.g. "/dl/crm.apk" becomes host + "/dl/crm.apk";
											// "http" also matches "https".
											if (!url.startsWith("http")) {
												apkUrl = AppContext.getInstance().getAppHost() + url;
											}
											NotifiDownLoadManager manager = NotifiDownLoadManager.getInstance(mContext.getApplicationContext());
											manager.startNotiUpdateTask(apkUrl, fn);
										}else{
											Util.startSystemWebClent(mContext, url);
										}
									}
								}, mContext.getString(android.R.string.cancel),
								null , false);
						return;
					}else{//安装且打开应用
						PackageUtil.startAppByPackageName(mContext,packageName);
					}
					// Both SETUPFILE outcomes stop here, so external apps never enter the recent
					// list.
					return;
				}

				// An empty interface address means the function is a zip package already unzipped
				// on the device.
				String interfaceUrl = moduleFunc.getInterfaceUrl();
				if(TextUtils.isEmpty(interfaceUrl)){
					final String fileName = moduleFunc.getZip();
					if(TextUtils.isEmpty(fileName)){
						ToastUtil.showToast(mContext, "html文件地址为空!"+fileName+"ZMonItemClick");
						return;
					}
					try {
						// The folder name lies between the last "_" and the last ".", e.g.
						// "pkg_crm.zip" gives "crm"; ModuleFuncAdapter unzips into that same
						// folder. A name without that shape makes substring throw, and the catch
						// below ends the click.
						String name = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
						final String filePath = FilePathUtils.getDefaultUnzipFile() + "/" + name+"/index.html";
						if(!new File(filePath).exists()){

							ToastUtil.showToast(mContext, "html文件地址为空!"+filePath+"PMonItemClick");
							return;
						}

						// The value under the module id decides the outcome. No entry opens the
						// page at once; a Boolean false asks for the public resources to be
						// downloaded again instead; true opens the page.
						if(DataCache.getInstance().get(mid)==null ){

							Intent intent = new Intent(mContext,WebViewActivity.class );
							intent.putExtra("htmlPath", "file://"+filePath);
							AppManager.getAppManager().startActivity(mContext, intent);
							mLatelyDao.addLately(moduleFunc ,"file://"+filePath);
						}else{
							boolean b = (boolean) DataCache.getInstance().get(mid);
							if(!b){
								//需要重新下载脚本和静态资源
								ToastUtil.showToast(mContext, "重新下载公共资源文件!");
								Intent intent = new Intent(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP);
								mContext.sendBroadcast(intent);
							}else{

								Intent intent = new Intent(mContext,WebViewActivity.class );
								intent.putExtra("htmlPath", "file://"+filePath);
								AppManager.getAppManager().startActivity(mContext, intent);
								mLatelyDao.addLately(moduleFunc ,"file://"+filePath);
							}
							// Returning here means only the no-entry branch goes on to the
							// recent-list broadcast below.
							return;
						}

					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

				}else{//内嵌站点
					// Embedded sites pass their address through unchanged as the page to load.
					Intent intent = new Intent(mContext,WebViewActivity.class );
					intent.putExtra("htmlPath", interfaceUrl);
					AppManager.getAppManager().startActivity(mContext, intent);
					mLatelyDao.addLately(moduleFunc ,interfaceUrl);
				}

				
				// Tells listeners to refresh the recent list and sends the clicked function as a
				// Serializable extra under "function".
				Intent intent = new Intent(PubConstant.REFRESH_LEFT_LATELY);
				Bundle bundle = new Bundle();
				bundle.putSerializable("function", moduleFunc);
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
            }

		}
	}
	/**
	 * Sends an analytics event, then builds a JSON POST of the clicked module name, the platform
	 * ("harmony" or "Android"), the project and the user code. The user code is read from the
	 * "save_name" preference and defaults to empty.
	 */
	private void addSaleClick(String name, String userCode) {
		// 添加应用埋点

		ZhuGeUtil.trackEvent(mContext, "iCRM_应用中心", "应用名称", name);
		ZhuGeUtil.setModelName(name);

		PubURL herderUrl = new PubURL();
		Gson gsons = new Gson();
		SaleClickRequest apmClick = new SaleClickRequest();
		apmClick.setClickModule(name);
		apmClick.setPlat(CommonUtils.isHarmonyOs() ? "harmony" : "Android");
		apmClick.setProject("ICRM");
		apmClick.setUserCode(userCode);
		// Gson serializes the request object's fields into the request body.
		String paramsJson = gsons.toJson(apmClick);
		herderUrl.setBodyStr(paramsJson);

		herderUrl.setUrl("http://sale-apm.example:80/clickData/addSaleClick");
		Map<String, String> headerMap = new HashMap<>();
		headerMap.put("Content-Type", "application/json;charset=UTF-8");
		herderUrl.setHerderData(headerMap);
		RequestTask task = new RequestTask(mContext, new RequestTask.RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				Gson gson = new Gson();
				if(result != null){
					String str = result.toString();
					int i = str.length();
				}
			}

			@Override
			public void responseException(String errorMsg) {
				Log.d("llllll",errorMsg);
			}
		},false, "", "bubble");
		task.execute(herderUrl);

	}


}
