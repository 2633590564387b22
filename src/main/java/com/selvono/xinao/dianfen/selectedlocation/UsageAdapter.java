/*
 * Shows module-function tiles in a RecyclerView, each with a title and an icon loaded from the app
 * host, and sizes each tile after layout. When a fragment is given and its isManagerUsageModel
 * flag is set at bind time, tiles show a remove icon that hands the module back to the fragment.
 * Otherwise a tap goes through turn(), which opens the customer map, launches or offers to install
 * an external app, or opens a web page from a remote URL or an unzipped local index.html. Opening
 * a web page also records it with LeftLatelyDao and broadcasts REFRESH_LEFT_LATELY, while
 * addSaleClick posts click-tracking data on a background thread.
 */
package com.selvono.xinao.dianfen.selectedlocation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.activity.MapMessageActivity;
import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.activity.fragment.HomeFragment;
import com.selvono.xinao.dianfen.adapter.SaleClickRequest;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.LeftLatelyDao;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.AppUtil;
import com.selvono.xinao.dianfen.utils.BitmapUtil;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.DialogUtil;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.NotifiDownLoadManager;
import com.selvono.xinao.dianfen.utils.PackageUtil;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UsageAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private List<ModuleFunc> moduleFuncList;
    private boolean isSelect;
    private HomeFragment fragment;
    private LeftLatelyDao mLatelyDao;
    public int mPosition = 0;
    /**
     * With this constructor, onBindViewHolder reads fragment.isManagerUsageModel, so manage mode
     * can be switched by the fragment and takes effect on the next rebind.
     */
    public UsageAdapter(Context context, List<ModuleFunc> funcList, HomeFragment fragment) {
        this.mContext = context;
        this.moduleFuncList = funcList;
        this.fragment = fragment;
        mLatelyDao = new LeftLatelyDao(context);
    }
    /**
     * Here fragment stays null, so onBindViewHolder always takes the normal click branch and no
     * remove icons appear.
     */
    public UsageAdapter(Context context, List<ModuleFunc> funcList, boolean isSelect) {
        this.mContext = context;
        this.moduleFuncList = funcList;
        this.isSelect = isSelect;
        mLatelyDao = new LeftLatelyDao(context);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage, parent, false);
        // Each item takes a quarter of the enclosing layout's width
        view.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until the item is laid out, so getWidth is no longer zero;
                // the RecyclerView's own parent must be a LinearLayout or the cast throws.
                // Example: a 1080 px wide parent gives 1080 / 4 = 270 px per tile.
                LinearLayout parent_ = (LinearLayout) parent.getParent();
                int parentWidth = parent_.getWidth();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                int itemWidth = parentWidth / 4;
                layoutParams.width = itemWidth;
                view.setLayoutParams(layoutParams);
            }
        });
        return new Myviewholders(view);
    }

    public class Myviewholders extends RecyclerView.ViewHolder {
        private ImageView img;
        private TextView tvUsage;
        private ImageView remove;

        public Myviewholders(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.img_usage);
            tvUsage = itemView.findViewById(R.id.tv_usage);
            remove = itemView.findViewById(R.id.img_remove);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((Myviewholders) holder).tvUsage.setText(moduleFuncList.get(position).getFtitle());
        // Both branches set visibility and listeners explicitly, because recycled holders keep
        // whatever state the previous binding left on them.
        if (fragment != null && fragment.isManagerUsageModel) {//管理界面
            ((Myviewholders) holder).remove.setVisibility(View.VISIBLE);
            ((Myviewholders) holder).itemView.setOnClickListener(null);
            ((Myviewholders) holder).remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment owns removal, so any change to the list and refresh happens
                    // there, not in this adapter.
                    fragment.removeModule(moduleFuncList.get(position));
                }
            });
        } else {
            ((Myviewholders) holder).remove.setVisibility(View.GONE);
            ((Myviewholders) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    turn(moduleFuncList.get(position));
                }
            });
        }

        String icon = moduleFuncList.get(position).getFicon();
        // The icon path is appended to the host as-is, so ficon must carry any leading separator
        // the host string lacks.
        String iconUrl = AppContext.getInstance().getAppHost() + icon;
        Glide.with(mContext).load(iconUrl).apply(BitmapUtil.headOptions(R.drawable.ic_launcher)).into(((Myviewholders) holder).img);


    }

    @Override
    public int getItemCount() {
        return moduleFuncList.size();
    }

    private void turn(final ModuleFunc moduleFunc) {
        // These flags are reset before the double-click check, so even a suppressed tap clears
        // them.
        ConstantConfig.isHomeIn = false;
        ConstantConfig.isResetResponse = false;
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        Log.e("MYTAG", String.valueOf(moduleFunc.getFunckey()));
        // funckey is matched exactly and case-sensitively, while fstatus below is compared
        // ignoring case.
        if ("customer-map".equals(moduleFunc.getFunckey())) {
            final Intent intent = new Intent(mContext, MapMessageActivity.class);
            AppManager.getAppManager().startActivity(mContext, intent);
        } else if ("SETUPFILE".equalsIgnoreCase(moduleFunc.getFstatus())) {
            String ftag = moduleFunc.getFid();
            // DataCache must already hold a JSONObject under the module's fid; a missing entry or
            // another type makes the following lines throw.
            Object cache = DataCache.getInstance().get(ftag);
            final JSONObject jsonObject = (JSONObject) cache;
            final String packageName = jsonObject.optString("apkg");
            final String url = jsonObject.optString("url");
            final String fileName = url != null ? url.substring(url.lastIndexOf("/") + 1, url.length()) : mContext.getString(R.string.download_start_prompt);
            if (!AppUtil.isAvilible(mContext, packageName)) {
                // Without a url the dialog only informs the user; with one it offers installation
                // through the OK button.
                String message = TextUtils.isEmpty(url) ? "您没有安装此APP" : "您没有安装此APP,是否需要安装";
                DialogUtil.showDialog(mContext, mContext.getString(R.string.exit_prompt_title), message,
                        mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK with no url just closes the dialog.
                                if (TextUtils.isEmpty(url))
                                    return;
                                // Only .apk/.APK links are downloaded through the notification
                                // manager; other links open in the system browser. A relative path
                                // such as "/files/x.apk" is prefixed with the app host first.
                                if (url.endsWith(".APK") || url.endsWith(".apk")) {
                                    String downUrl = null;
                                    if (!url.startsWith("http")) {
                                        downUrl = AppContext.getInstance().getAppHost() + url;
                                    } else {
                                        downUrl = url;
                                    }
                                    NotifiDownLoadManager.getInstance(mContext.getApplicationContext()).startNotiUpdateTask(downUrl, fileName);
                                } else {
                                    Util.startSystemWebClent(mContext, url);
                                }

                            }
                        }, mContext.getString(android.R.string.cancel), null, false);
            } else {
                // An installed app is launched directly with no dialog.
                PackageUtil.startAppByPackageName(mContext, packageName);
            }
        } else {

            String webUrl = moduleFunc.getInterfaceUrl();

            // Click tracking runs off the UI thread, and its exceptions are caught and printed so
            // a failed report never blocks navigation; it fires before the page checks below, even
            // if no page ends up opening.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The user code comes from the "save_name" preference and is empty when
                        // the key is unset.
                        addSaleClick(moduleFunc.getFtitle(), PreferenceUtils.getInstance().getString("save_name",""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
            // A non-empty interface URL takes precedence over the local zip package.
            if (!TextUtils.isEmpty(webUrl)) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("htmlPath", webUrl);
                AppManager.getAppManager().startActivity(mContext, intent);
                mLatelyDao.addLately(moduleFunc, webUrl);
            } else {
                String localUrl = moduleFunc.getZip();
                if (TextUtils.isEmpty(localUrl)) {
                    ToastUtil.showToast(mContext, "html文件地址为空!" + localUrl+"ZUsageAdapter");
                    return;
                } else {
                    try {
                        // The folder name lies between the last "_" and the last ".", e.g.
                        // "mod_report.zip" gives "report" and the path <unzip
                        // dir>/report/index.html. A name whose last "." comes before its last "_"
                        // makes substring throw, which the catch below turns into a silent return.
                        String filestr = localUrl.substring(localUrl.lastIndexOf("_") + 1, localUrl.lastIndexOf("."));
                        String fileUrl = FilePathUtils.getDefaultUnzipFile() + "/" + filestr + "/index.html";

                        // A missing index.html shows a toast and returns early, so no recent entry
                        // is saved and no refresh broadcast is sent.
                        if (new File(fileUrl).exists()) {
                            Intent intent = new Intent(mContext, WebViewActivity.class);
                            intent.putExtra("htmlPath", "file://" + fileUrl);
                            AppManager.getAppManager().startActivity(mContext, intent);
                            mLatelyDao.addLately(moduleFunc, "file://" + fileUrl);
                        } else {
                            ToastUtil.showToast(mContext, "html文件地址为空!" + fileUrl+"PUsageAdapter");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            // This is reached only after a web page was opened and recorded; listeners receive the
            // ModuleFunc under the key "function".
            Intent intent = new Intent(PubConstant.REFRESH_LEFT_LATELY);
            Bundle bundle = new Bundle();
            bundle.putSerializable("function", moduleFunc);
            intent.putExtras(bundle);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Builds a SaleClickRequest with the module title, platform ("harmony" on HarmonyOS, else
     * "Android"), the fixed project "ICRM" and the user code, serializes it with Gson, and sends
     * it as a JSON body to a fixed endpoint.
     */
    private void addSaleClick(String clickModule,String code) {

        PubURL params = new PubURL();
        Gson gson = new Gson();
        SaleClickRequest request = new SaleClickRequest();
        request.setClickModule(clickModule);

        String plat = "Android";
        if (CommonUtils.isHarmonyOs()){
            plat ="harmony";
        }

        request.setPlat(plat);
        request.setProject("ICRM");
        request.setUserCode(code);
        String json = gson.toJson(request);
        params.setBodyStr(json);
        params.setUrl("http://sale-apm.example:80/clickData/addSaleClick");
        Map<String, String> headerData = new HashMap<String, String>();
        headerData.put("Content-Type", "application/json;charset=UTF-8");
        params.setHerderData(headerData);
        // The listener does not act on the response; failures are only written to the debug log.
        RequestTask task = new RequestTask(mContext, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject jsonObjectData) {
                Gson gson = new Gson();
                if (null != jsonObjectData) {
                    String tempString = jsonObjectData.toString();
                    int length = tempString == null ? 0 : tempString.length();
                }
            }

            @Override
            public void responseException(String message) {
                Log.d("llllll", message);
            }
        }, false, "", "bubble");
        task.execute(params);

    }
}
