/*
 * Lets the user pick images from on-device albums and hands compressed copies to the host through
 * AccessInstance's image callback. On creation it walks the DCIM and Pictures folders of each
 * external storage path and lists every non-hidden folder that directly holds a picture. Tapping
 * one opens AccessImageGridActivity for result, forwarding the maxCount and isSingle limits this
 * screen was started with. When the grid returns RESULT_OK, each selected path is compressed, and
 * the compressed paths plus the original-image flag go to the callback before this screen
 * finishes. If no selection ever arrives, onDestroy reports an empty list instead.
 */
package com.evterio.access.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.enn.builtincamera.util.LogUtil;
import com.hjq.toast.ToastUtils;
import com.evterio.access.AccessInstance;
import com.evterio.access.adapter.AccessImageBucketAdapter;
import com.evterio.access.util.BitmapUtil;
import com.evterio.access.util.FilePathUtils;
import com.evterio.network.widget.ProgressDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import icrm.enn.cn.accesslibrary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.OnCompressListener;

public class AccessChooseImaActivity extends AccessBaseActivity implements View.OnClickListener {
    
    public NBSTraceUnit _nbs_trace;
    private List<String> dataList = new ArrayList<>();
    private ListView mListView;
    private AccessImageBucketAdapter adapter;
    private static final int START_GRID_CODE=1;
    /**
     * Paths selected in the grid; stays null until a RESULT_OK comes back, and onDestroy uses that
     * to decide whether to report an empty result.
     */
    private List<String> resultImages=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_image_bucket);
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData() {
        for (String extSdCard :  FilePathUtils.getExtSDCardPaths()){
            checkAdd(extSdCard+"/DCIM");
            checkAdd(extSdCard+"/Pictures");
        }
    }

    /**
     * Adds path to dataList if it is a directory with at least one picture directly inside, then
     * recurses into every child. Example: for /DCIM holding Camera/a.jpg and Camera/b.jpg, the
     * call on /DCIM/Camera adds that folder at a.jpg and skips it at b.jpg through the contains
     * check, while the calls on the two jpg files return at once because they are not directories.
     */
    private void checkAdd(String path) {
        File file = new File(path);
        // Hidden folders (name starting with a dot) are skipped together with everything below
        // them.
        if(file.isDirectory() && !file.getName().startsWith(".")){
            File[] files = file.listFiles();
            // listFiles can return null for an unreadable folder, so the null check stops the loop
            // instead of throwing.
            for (int i = 0; files!=null && i < files.length; i++) {
                if(FilePathUtils.isPicture(files[i]) && !dataList.contains(file.getAbsolutePath())){
                    dataList.add(file.getAbsolutePath());
                }
                checkAdd(files[i].getAbsolutePath());
            }
        }
    }


    private void initView(){
        findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
        ((TextView)findViewById(R.id.as_actionbar_title)).setText("相册");
        mListView = (ListView) findViewById(R.id.as_buckt_list);
        adapter=new AccessImageBucketAdapter(this,dataList,mListView);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                String path = dataList.get(position);
                String name = new File(path).getName();
                Intent intent = new Intent(AccessChooseImaActivity.this, AccessImageGridActivity.class);
                intent.putExtra("path",path);
                intent.putExtra("name",name);
                // The limits are passed through from this activity's own intent, defaulting to at
                // most 1 image and isSingle false when absent.
                intent.putExtra("maxCount",getIntent().getIntExtra("maxCount",1));
                intent.putExtra("isSingle",getIntent().getBooleanExtra("isSingle",false));
                startActivityForResult(intent,START_GRID_CODE);
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed selection is handled; the grid's cancel buttons finish without
        // setResult, so they arrive as RESULT_CANCELED and this screen stays open.
        if (requestCode == START_GRID_CODE && resultCode==RESULT_OK){
            boolean status=false;
            Bundle bundle  = data.getExtras();
            if (bundle!=null){
                // The grid stores the chosen path list under result and the original-image
                // checkbox state under states.
                resultImages=(List<String>) bundle.getSerializable("result");
                status = bundle.getBoolean("states");
            }
            
            final ProgressDialog dialog = ProgressDialog.createDialog(this,null,false);
            final AccessInstance.NativeImgCallBack imgCallBack = AccessInstance.getInstance(this).getImgCallBack();
            final List<String> tempImagsPath=new ArrayList<>();
            // Final copy of status so the anonymous listener below can capture it.
            final boolean statusFlag=status;
            // Starts one compression per selected path; the shared tempImagsPath collects outputs
            // in the order onSuccess is invoked.
            for (String path:resultImages){
                LogUtil.i("压缩前路径"+path);
                BitmapUtil.compressImage(path, this, new OnCompressListener() {

                    @Override
                    public void onStart() {
                        // Every compression calls onStart, so the isShowing check keeps the single
                        // dialog from being shown more than once.
                        if (dialog!=null && !dialog.isShowing() && !AccessChooseImaActivity.this.isFinishing()){
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(File file) {
                        LogUtil.i("压缩后路径"+file.getAbsolutePath());
                        tempImagsPath.add(file.getAbsolutePath());
                        // Completion is detected by count: with 3 selected images the third
                        // onSuccess makes the sizes 3 == 3, which dismisses the dialog, delivers
                        // all compressed paths with the original-image flag and finishes.
                        if (tempImagsPath.size()==resultImages.size() && !AccessChooseImaActivity.this.isFinishing()){
                            if (dialog!=null && !AccessChooseImaActivity.this.isFinishing()){
                                dialog.dismiss();
                            }
                            if (imgCallBack!=null){
                                imgCallBack.resultImgCall(tempImagsPath,statusFlag);
                            }
                            AccessChooseImaActivity.this.finish();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (dialog!=null && !AccessChooseImaActivity.this.isFinishing()){
                            dialog.dismiss();
                        }
                        ToastUtils.show("图片压缩失败:"+throwable.getMessage());
                        if (!AccessChooseImaActivity.this.isFinishing()){
                            if (imgCallBack!=null){
                                imgCallBack.resultImgCall(new ArrayList<String>(),false);
                            }
                            AccessChooseImaActivity.this.finish();
                        }
                    }
                });
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.as_actionbar_cancel){
            finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onDestroy() {
        // Backing out with no confirmed selection (resultImages null or empty) still reports an
        // empty list and false to the host; after a selection the compression listeners report
        // instead.
        super.onDestroy();
        if (resultImages==null || resultImages.size()==0){
            AccessInstance.NativeImgCallBack imgCallBack = AccessInstance.getInstance(this).getImgCallBack();
            if (imgCallBack!=null){
                imgCallBack.resultImgCall(new ArrayList<String>(),false);
            }
        }
    }

    /**
     * The remaining overrides only wrap the framework calls with the tracing agent's begin and end
     * hooks.
     */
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
}
