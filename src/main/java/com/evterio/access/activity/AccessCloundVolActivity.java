/*
 * Voice-to-text screen: a tap on the record button starts speech recognition through
 * CloundVolHelper, and the iFlytek RecognizerListener callbacks drive the button animation, the
 * prompt text and the state field. Partial results are parsed from their JSON, keyed by their sn
 * field and joined when the last one arrives, and each finished sentence is appended to the list.
 * Tapping a sentence passes it to AccessInstance's AccessCallBack.success and finishes.
 * Cancelling, or a failed start, calls error with an empty string instead.
 */
package com.evterio.access.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.evterio.access.AccessInstance;
import com.evterio.access.util.CloundVolHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import icrm.enn.cn.accesslibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Description 语音转文字
 */
public class AccessCloundVolActivity extends AccessBaseActivity implements View.OnClickListener,RecognizerListener{

    public NBSTraceUnit _nbs_trace;
    private Context mContext;
    private List<String> mList=new ArrayList<>();
    /**
     * Rotation played on identificateImage while recognition runs; cancelled on a result, an error
     * or a new recording.
     */
    private Animation mAnimation;
    private VioceCloundVolAdapter mAdapter;
    private TextView textPrompt;
    private TextView recordingImage;
    /**
     * Frame animation taken from the record button's background when recording starts;
     * onEndOfSpeech and onError stop it.
     */
    private AnimationDrawable mAnimationDrawable;
    private TextView identificateImage;
    private ListView mListView;
    private AccessInstance.AccessCallBack mCallBack;
    private CloundVolHelper volHelper;

    //底部语音音标状态 0未开始 1开始状态 2识别中
    private int state=0;
    /**
     * Partial results keyed by sn; the LinkedHashMap keeps arrival order so joining its values
     * rebuilds the sentence, and a repeated sn replaces its earlier text.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.as_activity_cloundvol);
        mContext=this;
        mAnimation = AnimationUtils.loadAnimation(this,R.anim.rotate_tip);
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }


    private void initData() {
        mCallBack = AccessInstance.getInstance(mContext).getAccessCallBack();
        mAdapter=new VioceCloundVolAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // The tapped sentence is the final output of this screen.
                String s = mList.get(position);
                if (mCallBack!=null){
                    mCallBack.success(s);
                }
                AccessCloundVolActivity.this.finish();
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.as_actionbar_title);
        title.setText(getString(R.string.voice_discern));
        recordingImage = (TextView) findViewById(R.id.record);
        recordingImage.setOnClickListener(this);
        identificateImage = (TextView) findViewById(R.id.identificate);
        textPrompt = (TextView) findViewById(R.id.text_prompt);
        mListView = (ListView) findViewById(R.id.cloundvol_listview);
        findViewById(R.id.as_actionbar_cancel).setOnClickListener(this);

        // The helper is initialised and given this activity, which implements RecognizerListener,
        // before any record tap can call start().
        volHelper = new CloundVolHelper(this);
        volHelper.init();
        volHelper.setListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.record) {
            // While speech is being captured a tap is ignored; the exit hook still runs so the
            // tracing enter and exit calls stay paired.
            if (state == 1) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // A tap during recognition stops the pending recognition and its spinner before a new
            // recording begins.
            if (state == 2) {
                volHelper.stop();
                mAnimation.cancel();
                identificateImage.clearAnimation();
            }
            textPrompt.setText(R.string.voice_please_speak);
            recordingImage.setBackgroundResource(R.drawable.voice_speak);
            // The cast requires voice_speak to inflate as an AnimationDrawable; setOneShot(false)
            // makes it loop until stopped.
            mAnimationDrawable = (AnimationDrawable) recordingImage.getBackground();
            mAnimationDrawable.setOneShot(false);
            mAnimationDrawable.start();
            // If the helper reports it could not start, the host gets error with an empty message
            // and the screen closes.
            if (!volHelper.start()) {
                if (mCallBack!=null){
                    mCallBack.error("");
                }
                finish();
            }
        } else if (v.getId() == R.id.as_actionbar_cancel) {
            if (mCallBack!=null){
                mCallBack.error("");
            }
            finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onBeginOfSpeech() {
        // State 1 makes further record taps no-ops until speech ends.
        state = 1;
    }

    @Override
    public void onEndOfSpeech() {
        // Speech is over and recognition is pending: the button's loop stops, the spinner starts
        // on identificateImage, and the button ends up with the recognition-in-progress drawable
        // because the second setBackgroundResource replaces the first.
        state = 2;
        mAnimationDrawable.stop();
        recordingImage.setBackgroundResource(R.drawable.image_start_speak);
        identificateImage.setVisibility(View.VISIBLE);
        mAnimation.setInterpolator(new LinearInterpolator());
        identificateImage.startAnimation(mAnimation);
        textPrompt.setText(R.string.voice_doing);
        recordingImage.setBackgroundResource(R.drawable.image_recognition_doing);
    }

    @Override
    public void onError(SpeechError speechError) {
        Toast.makeText(mContext, speechError.toString(), Toast.LENGTH_SHORT).show();
        // Back to idle, so the next record tap starts fresh without calling stop().
        state = 0;
        mAnimationDrawable.stop();
        mAnimation.cancel();
        identificateImage.clearAnimation();
        identificateImage.setVisibility(View.GONE);
        recordingImage.setBackgroundResource(R.drawable.image_start_speak);
    }

    /**
     * Concatenates the first candidate word of every entry in ws. Example:
     * {"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]} yields 你好. Any parse failure is printed and
     * the text gathered so far is returned, so malformed input gives an empty or partial string
     * instead of an exception.
     */
    public static String parseIatResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
    
    @Override
    public void onResult(RecognizerResult results, boolean isLast) {
        mAnimation.cancel();
        identificateImage.clearAnimation();
        identificateImage.setVisibility(View.GONE);
        recordingImage.setBackgroundResource(R.drawable.image_start_speak);
        String result = parseIatResult(results.getResultString());
        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            // optString gives an empty string when sn is missing; if the JSON cannot be parsed at
            // all sn stays null, which the map still accepts as a key.
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, result);
        //判断转换是否结束
        if (isLast) {
            // On the last piece the parts are joined in arrival order, e.g. sn 1 → 你好 and sn 2 →
            // 世界 give 你好世界, which becomes a new row; clearing the map makes the next sentence
            // start empty.
            StringBuffer resultBuffer = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(key));
            }
            mList.add(resultBuffer.toString());
            mIatResults.clear();
            mAdapter.notifyDataSetChanged();
            // Scrolls to the sentence just added.
            mListView.setSelection(mList.size()-1);
            textPrompt.setText(R.string.voice_finished);
        }
    }

    @Override
    public void onEvent(int eventType, int isLast, int eventData, Bundle obj) {

    }

    /**
     * The remaining lifecycle overrides only wrap the framework calls with the tracing agent's
     * begin and end hooks.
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

    @Override
    public void onVolumeChanged(int i, byte[] bytes) {

    }


    /**
     * 语音转的内容是一段文字。
     */
    class VioceCloundVolAdapter  extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id because rows are only ever appended to mList.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused; only the text is rebound for each position.
            if (view==null){
                view=View.inflate(mContext, R.layout.as_item_voice_detalis,null);
            }
            TextView contentText= (TextView) view.findViewById(R.id.item_voice_details_id);
            contentText.setText(getItem(position));
            return view;
        }
    }
    
}
