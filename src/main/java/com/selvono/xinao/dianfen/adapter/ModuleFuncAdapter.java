/*
 * Fills one module's grid with function tiles: a title, an unread badge, a circular icon, an "add"
 * marker while the fragment is managing usage apps, and a download overlay for zip packages. A
 * package whose unzip folder is missing, or whose zip key is still in preferences, is downloaded.
 * DataCache entries keyed by fid keep each download from starting twice. Download callbacks find
 * progress views by tag inside the owning GridView, so updates go to whichever tile currently
 * shows that zip. A finished download is unzipped, the archive deleted, the preference key removed
 * and the overlay hidden.
 */
package com.selvono.xinao.dianfen.adapter;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.activity.fragment.HomeFragment;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.utils.BitmapUtil;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.ZipUtil;
import com.selvono.xinao.icrm.R;
import com.evterio.network.manager.DownloadFileManager;

import java.io.File;
import java.util.List;

/**
 * 新版主界面ModuleFuncAdapter
 */
public class ModuleFuncAdapter extends BaseAdapter{
	
	private List<ModuleFunc> moduleFuncList = null;   
	private Context context;
	/**
	 * Search root for the tagged progress views while a download runs.
	 */
	private GridView mGridView;
	private Point mPoint = new Point(120, 120);
	
	private HomeFragment fragment;

	public ModuleFuncAdapter(List<ModuleFunc> bindList, Context context,GridView gridView ,HomeFragment fragment){
		this.moduleFuncList = bindList;
		this.context = context;
		this.mGridView = gridView;
		this.fragment = fragment;
	}
	
	@Override
	public int getCount() {
		
		return moduleFuncList != null ? moduleFuncList.size() : 0;
	}
	@Override
	public Object getItem(int position) {
		return moduleFuncList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler holer = null ;
		if(convertView == null){
			holer = new ViewHoler();
			convertView = View.inflate(context, R.layout.item_module_func, null);
			holer.cardview = (CardView) convertView.findViewById(R.id.cardview);
			holer.icon = (ImageView) convertView.findViewById(ando.file.R.id.icon);
			holer.newimg = (TextView) convertView.findViewById(R.id.newimage);
			holer.bubbleText = (TextView) convertView.findViewById(ando.file.R.id.text);
			holer.progressBar = (ProgressBar) convertView.findViewById(R.id.func_item_progressbar);
	        holer.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.fun_item_progress_rlayout);
			holer.ivAdd = (ImageView) convertView.findViewById(R.id.iv_add);
			convertView.setTag(holer);
		}else{
			holer = (ViewHoler) convertView.getTag();
		}
		final ModuleFunc mFunc = moduleFuncList.get(position);
		holer.bubbleText.setText(mFunc.getFtitle());
		int unreadcount = mFunc.getNewmag();
		// A string cached under the function key overrides the count from the model; parseInt
		// throws if it is not numeric.
		String count = (String) DataCache.getInstance().get(mFunc.getFunckey());
		if(count !=null && !TextUtils.isEmpty(count)){
			unreadcount = Integer.parseInt(count);
		}
		if(unreadcount > 0){
			try {
				// Counts of 100 or more show "99+", e.g. 150 gives "99+" while 42 gives "42".
				if(unreadcount>=100){
					holer.newimg.setText("99+");
				}else{
					holer.newimg.setText(String.valueOf(unreadcount));
				}
				holer.newimg.setVisibility(View.VISIBLE);
			} catch (Exception e) {e.printStackTrace();}
		}else{
			holer.newimg.setVisibility(View.GONE);
		}
		
		String iconTAG = mFunc.getFicon();
		// The marker matches the click rule in ModuleAdapter: shown only while managing, and only
		// for functions not yet added.
		if(fragment.isManagerUsageModel&&!mFunc.isUsage()){
            //当为维护状态且该应用未常用时
            holer.ivAdd.setVisibility(View.VISIBLE);
        }else{
            holer.ivAdd.setVisibility(View.GONE);
        }
		if(TextUtils.isEmpty(iconTAG)){
			holer.icon.setImageResource(R.drawable.ic_app_load);
		}else{
			// Icon paths are relative to the app host; Glide shows the ic_app_load placeholder and
			// crops the loaded image to a circle.
			String url = AppContext.getInstance().getAppHost() + iconTAG;
		
			holer.cardview.setTag(url);
			
			Glide.with(context).load(url).apply(BitmapUtil.headOptions(R.drawable.ic_app_load)).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(holer.icon);
		}
		
		String fileName = mFunc.getZip();
		if(!TextUtils.isEmpty(fileName)){
			// Tags are reset on every bind so recycled views follow the current zip; the download
			// callbacks rebuild the same strings to find them.
			holer.progressBar.setTag("progressBar"+fileName);
			holer.relativeLayout.setTag("relativeLayout"+fileName);
			// Folder name rule shared with ModuleAdapter: "pkg_crm.zip" gives "crm"; a name
			// without "_" before its last "." makes substring throw.
			String name = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
			File name_file = new File(FilePathUtils.getDefaultUnzipFile(), name);
			if(!name_file.exists()){
				holer.relativeLayout.setVisibility(View.VISIBLE);
				downloadZip(mFunc.getFid(),fileName);
			}else{
				// A folder can exist while the zip key is still stored; that case is treated as an
				// unfinished download and fetched again.
				if(PreferenceUtils.getInstance().isContains(mFunc.getZip())){
					//下载失败
					holer.relativeLayout.setVisibility(View.VISIBLE);
					downloadZip(mFunc.getFid(),fileName);
				}else{
					holer.relativeLayout.setVisibility(View.GONE);
				}
			}
		}else{
			holer.relativeLayout.setVisibility(View.GONE);
		}
		holer.relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the fid guard lets a tap restart a download that is still marked as
				// started.
				DataCache.getInstance().remove(mFunc.getFid());
				downloadZip(mFunc.getFid(),mFunc.getZip());
			}
		});
		return convertView;
	}
	
	private  static class ViewHoler{
		CardView cardview;
		ImageView icon = null ;
		TextView newimg = null ;
		TextView bubbleText = null;
		ProgressBar progressBar = null ;
		RelativeLayout relativeLayout = null ;
		ImageView ivAdd;
	}
	
	/**
	 * 下载
	 * @param zip
	 */
	private void  downloadZip(String fid,final String zip){
		// Any entry under fid means a download was already started. The callbacks never clear it;
		// only the overlay tap does.
		if(DataCache.getInstance().get(fid) !=null){
			return ;
		}
		DataCache.getInstance().put(fid, true);
		String url = AppContext.getInstance().getAppHost()+zip;
		DownloadFileManager.downloadFile(context,url,new DownloadFileManager.DownloadListenner() {
			@Override
			public void downloadProgress(String fileUrl, int progress) {
				// Stripping the host prefix from the address gives back the zip path used in the
				// tags, e.g. host + "/z/pkg_crm.zip" becomes "/z/pkg_crm.zip".
				String n = fileUrl.replace("" + AppContext.getInstance().getAppHost(),"");
				// Null when no bound tile shows this zip, for example after scrolling, and then
				// the update is skipped.
				ProgressBar bar = (ProgressBar) mGridView.findViewWithTag("progressBar"+n);
				if(bar != null){
					bar.setProgress(progress);
				}
			}
			@Override
			public void downloadFinish(String fileUrl, File file) {
				try {
					// Cleanup only happens when unzip succeeds; otherwise the archive, the
					// preference key and the overlay stay as they were.
					if(ZipUtil.unzip(file.getAbsolutePath(), FilePathUtils.getDefaultUnzipFile() + "/")){

						if(file.exists()){
							file.delete();
						}
						String n = fileUrl.replace("" + AppContext.getInstance().getAppHost(), "");
						// This is the key getView checks, so later binds treat the package as
						// complete.
						PreferenceUtils.getInstance().remove(n);
						RelativeLayout relativeLayout = (RelativeLayout) mGridView.findViewWithTag("relativeLayout"+n);
						if(relativeLayout!=null)
							relativeLayout.setVisibility(View.GONE);
					}
				} catch (Exception e) {e.printStackTrace();}
			}

			@Override
			public void downloadBegin(String fileUrl, int count) {

				String n = fileUrl.replace("" + AppContext.getInstance().getAppHost(),"");
				ProgressBar bar = (ProgressBar) mGridView.findViewWithTag("progressBar"+n);
				if(bar != null){
					// The maximum is set to the total reported by the downloader, so later
					// progress values share its units.
					bar.setMax(count);
				}
			}
			@Override
			public void downloadError(String msg) {
			}
			@Override
			public void downloadErrorMsg(Object msg) {
			}
		});
	}
}
