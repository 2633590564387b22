/*
 * Shows the pictures directly inside one folder as a selectable grid and returns the chosen paths
 * to the caller. The folder path, title, selection limit and single-mode flag come from the
 * starting intent. AccessImageGridAdapter tracks the selection and reports its count and total
 * size, which toggles the bottom bar and updates the submit and original-image labels. Submitting
 * puts the chosen paths and the original-image checkbox state into the result with RESULT_OK;
 * either cancel button finishes without a result.
 */
package com.evterio.access.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterio.access.adapter.AccessImageGridAdapter;
import com.evterio.access.entity.ImageItem;
import com.evterio.access.util.FilePathUtils;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import icrm.enn.cn.accesslibrary.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description 图片选择Activity
 */
public class AccessImageGridActivity extends AccessBaseActivity implements View.OnClickListener {

    public NBSTraceUnit _nbs_trace;
    private List<ImageItem> dataList=new ArrayList<>();
    private AccessImageGridAdapter adapter;
    private Button submit_btn;
    private CheckBox mapCheckBox;
    private String imageFileName;
    private TextView mTitleTxt;
    private RelativeLayout mMenuLayout;
    private GridView mGridView;
    /**
     * Original-image checkbox state, returned to the caller under states.
     */
    private boolean checkedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_image_grid);
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData() {
        imageFileName = getIntent().getStringExtra("name");
        mTitleTxt.setText(imageFileName);
        String path = getIntent().getStringExtra("path");
        // Only direct children are read, not subfolders; listFiles returns null if the path is not
        // a readable directory, and the loop then adds nothing.
        File[] files = new File(path).listFiles();
        for (int i = 0; files!=null && i < files.length; i++) {
            if(FilePathUtils.isPicture(files[i])){
                ImageItem imageItem = new ImageItem();
                imageItem.imagePath=files[i].getAbsolutePath();
                dataList.add(imageItem);
            }
        }
        // Reverses the order listFiles produced before the adapter receives the list.
        Collections.reverse(dataList);
        // A transparent selector removes the grid's default press highlight.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new AccessImageGridAdapter(this, dataList, new AccessImageGridAdapter.ChooseImageListenner
                () {
            //设置选择的数量回掉
            @Override
            public void onChanged(int num,String allImageSize) {
                // Example: with 2 images selected and size string s, the checkbox reads 原图(s) and
                // the submit button shows the as_submit text followed by (2); at 0 the whole
                // bottom bar is hidden.
                if (num>0){
                    mapCheckBox.setText("原图("+allImageSize+")");
                    String doneText = getResources().getString(R.string.as_submit);
                    doneText=doneText+"("+num+")";
                    submit_btn.setText(doneText);
                    mMenuLayout.setVisibility(View.VISIBLE);
                }else {
                    mMenuLayout.setVisibility(View.GONE);
                }
            }
        },getIntent().getBooleanExtra("isSingle",false),mGridView,getIntent().getIntExtra("maxCount",1));
        mGridView.setAdapter(adapter);
    }

    private void initView() {
        mMenuLayout = (RelativeLayout) findViewById(R.id.as_bottom_linear);
        mGridView = (GridView) findViewById(R.id.as_gridview);
        submit_btn = (Button) findViewById(R.id.as_submit_btn);
        submit_btn.setOnClickListener(this);
        findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);
        findViewById(R.id.as_cancel_btn).setOnClickListener(this);
        mapCheckBox = (CheckBox) findViewById(R.id.as_mapCheckBox);
        mapCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked){
                    checkedState=true;
                }else {
                    checkedState=false;
                }
            }
        });
        mTitleTxt = (TextView) findViewById(R.id.as_actionbar_title);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Both cancel controls finish without setResult, so the caller receives RESULT_CANCELED
        // and skips its compression step.
        if (v.getId() == R.id.as_actionbar_cancel) {
            finish();
        } else if (v.getId() == R.id.as_cancel_btn) {
            finish();
        } else if (v.getId() == R.id.as_submit_btn) {
            result();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Packs the adapter's chosen paths under result and the checkbox flag under states; the
     * Serializable cast needs the adapter's list to be serializable at runtime.
     */
    private void result(){
        List<String> chooseImages = adapter.getChooseImages();
        Intent intent = new Intent();
        Bundle bundle=new Bundle();
        bundle.putSerializable("result", (Serializable) chooseImages);
        bundle.putBoolean("states",checkedState);
        intent.putExtras(bundle);
        setResult(RESULT_OK,intent);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
