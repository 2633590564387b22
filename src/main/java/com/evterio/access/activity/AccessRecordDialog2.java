/*
 * A full-screen dialog that records voice clips, lists them with select marks and play controls,
 * and hands the selected clips to the registered access callback as JSON. Tapping the record icon
 * moves state from PREPARE to RECORDING, starts the recorder and a one-second timer whose ticks
 * reach tvTime through mHandler on the thread that built the dialog. Tapping the right button
 * while recording stops it, makes the new clip the only selection, and 600 ms later clicks the
 * same button again so the selection is sent and the dialog closes. The left button acts on its
 * own label, switching between pause/resume while recording and select-all/clear otherwise.
 */
package com.evterio.access.activity;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.evterio.access.AccessInstance;
import com.evterio.access.entity.RecordBean;
import com.evterio.access.util.BaseRecyclerAdapter;
import com.evterio.access.util.FilePathUtils;
import com.evterio.access.util.MediaRecordUtil;
import com.evterio.access.util.SmartViewHolder;

import icrm.enn.cn.accesslibrary.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AccessRecordDialog2 extends Dialog {
    protected String TAG = this.getClass().getName().toString();

    /**
     * 初始化
     */
    public static final int PREPARE = 0;
    /**
     * 录音中
     */
    public static final int RECORDING = 1;
    /**
     * 准备
     */
    public static final int READY = 2;
    /**
     * 播放
     */
    public static final int PLAYING = 3;
    /**
     * 暂停
     */
    public static final int PAUSE = 4;
    /**
     * What code posted to mHandler when playback of a clip finishes.
     */
    private static final int PLAYOK = 5;

    private ImageView ivRecord;
    private TextView tvTime;

    public Context mContext;
    private ImageView img_back;

    /**
     * What code for elapsed-time messages; msg.obj carries the text already formatted for tvTime.
     */
    private static final int TIME = 0x01;

    private int mMinute;// 分
    private int mSecond;// 秒

    private TextView tv_left, tv_right;
    private RecyclerView mRecyclerView;
    /**
     * Rows shown by the adapter; click handlers index into it with the row's current bound
     * position.
     */
    private List<RecordBean> recordBeans = new ArrayList<>();
    /**
     * Clips to send on confirm, kept in step with each bean's selected flag; contains checks keep
     * each bean in it at most once.
     */
    private List<RecordBean> selectedBeans = new ArrayList<>();
    private BaseRecyclerAdapter mAdpater;
    /**
     * Written on the UI thread and read by the timer thread, so the count stops while a recording
     * is paused.
     */
    private boolean isPause = false;
    private Timer mTimer;
    /**
     * Only ever switches between PREPARE and RECORDING here.
     */
    private int state = PREPARE;
    private MediaRecordUtil mRecorder;
    /**
     * Path of the clip being recorded, set by startRecord and stored in the new bean when
     * recording ends.
     */
    private String mFileSavePath;
    /**
     * Holds at most one player; stopMediaPlay releases it and sets it back to null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Created without a Looper, so it runs on the thread that builds the dialog; the timer thread
     * cannot touch views and posts through it instead.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == TIME) {
                tvTime.setText(String.valueOf(msg.obj));
            }
        }
    };
    private LottieAnimationView lottieRecordView;

    /**
     * The theme argument is not used; the full-screen style is always applied.
     */
    public AccessRecordDialog2(@NonNull Context context, int theme) {
        super(context, R.style.Dialog_Fullscreen);
        mContext = context;
        init();
    }

    private void init() {
        setContentView(R.layout.as_dialog_voice2);
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        initView();
        // 初始化录音组件
        mRecorder = MediaRecordUtil.getIntance();
    }
    /**
     * 准备录音
     */
    public void prepareStartRecord() {
        // Reuses the record icon's click handler, so this only starts recording when state is
        // PREPARE.
        if (ivRecord != null) {
            ivRecord.performClick();
        }
    }

    private void initView() {
        tvTime = findViewById(R.id.tv_record);
        img_back = findViewById(R.id.img_back);
        lottieRecordView = findViewById(R.id.lottie_record);
        tv_right = findViewById(R.id.tv_right);
        tv_left = findViewById(R.id.tv_left);
        mRecyclerView = findViewById(R.id.rv_dz);
        /** ---start--使用recycylerView-----*/
        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        // Rows fill from the bottom, keeping the last items in view.
        manager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(manager);
        mAdpater = new BaseRecyclerAdapter<RecordBean>(R.layout.item_record) {
            @Override
            protected void onBindViewHolder(SmartViewHolder holder, RecordBean model, int position) {
                getDuration(AccessRecordDialog2.this.mContext, model.getRecordPath());
                holder.text(R.id.desc, model.getDate() + " · " + model.getDuration());
                // Every bind copies the bean's flag into selectedBeans, so the list stays
                // consistent after a refresh.
                if (model.isSelected()) {
                    holder.image(R.id.img_choose, R.mipmap.choosed);
                    if(!selectedBeans.contains(model)) {
                        selectedBeans.add(model);
                    }
                } else {
                    holder.image(R.id.img_choose, R.mipmap.unchoose);
                    if(selectedBeans.contains(model)) {
                        selectedBeans.remove(model);
                    }
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time rather than captured at bind, so it
                        // follows rows that have moved.
                        RecordBean recordBean = recordBeans.get(holder.getBindingAdapterPosition());
                        if (recordBean.isSelected()) {
                            //取消选择
                            if(selectedBeans.contains(recordBean)) {
                                selectedBeans.remove(recordBean);
                            }
                            recordBean.setSelected(false);
                            holder.image(R.id.img_choose, R.mipmap.unchoose);
                        } else {
                            //选择
                            if(!selectedBeans.contains(recordBean)) {
                                selectedBeans.add(recordBean);
                            }
                            recordBean.setSelected(true);
                            holder.image(R.id.img_choose, R.mipmap.choosed);
                        }
                        setRightBtnDes(tv_right);
                    }
                });
                holder.itemView.findViewById(R.id.img_ctrl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any clip that is playing is paused by any row's control; otherwise this
                        // row's file starts from the beginning.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                        } else {
                            RecordBean recordBean = recordBeans.get(holder.getBindingAdapterPosition());
                            mediaPlay(recordBean.getRecordPath());
                        }
                    }
                });
                setRightBtnDes(tv_right);
            }

            @Override
            public long getItemId(int position) {
                // Ids are row positions, matching setHasStableIds below.
                return position;
            }
        };
        mAdpater.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdpater);
        mAdpater.refresh(recordBeans);
        /** ---end--使用recycylerView-----*/
        ivRecord = findViewById(R.id.image_record);
        ivRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while recording are ignored; recording ends only through the right button
                // or dismiss.
                if (state == PREPARE) {
                    state = RECORDING;
                    lottieRecordView.setVisibility(View.VISIBLE);
                    lottieRecordView.playAnimation();
                    // Playback is released before the recorder starts.
                    stopMediaPlay();
                    startRecord();
                    startTimer();
                    ivRecord.setImageResource(R.mipmap.img_record_press);
                    tv_left.setText("暂停");
                    tv_right.setText("结束录音");
                }

            }
        });
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label decides the action: pause, resume, select all, or otherwise clear the
                // selection.
                String actionStr = tv_left.getText().toString();
                if("暂停".equals(actionStr)) {
                    pauseRecord();
                } else if("继续".equals(actionStr)) {
                    resumeRecord();
                } else if("全选".equals(actionStr)) {
                    // With no rows, nothing changes and the label stays as it is.
                    if(recordBeans.isEmpty()) return;
                    for (RecordBean model : recordBeans) {
                        model.setSelected(true);
                    }
                    mAdpater.refresh(recordBeans);
                    // The list is rebuilt here directly, so it holds every bean even for rows that
                    // are not bound.
                    selectedBeans.clear();
                    selectedBeans.addAll(recordBeans);
                    tv_left.setText("取消全选");
                    setRightBtnDes(tv_right);
                } else {
                    if(recordBeans.isEmpty()) return;
                    for (RecordBean model : recordBeans) {
                        model.setSelected(false);
                    }
                    mAdpater.refresh(recordBeans);
                    selectedBeans.clear();
                    tv_left.setText("全选");
                    setRightBtnDes(tv_right);
                }
            }
        });
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While recording, the right button ends the clip; in any other state it submits
                // the selection.
                if (state == RECORDING) {
                    // Cleared so the next recording's timer counts from its first tick.
                    isPause = false;
                    state = PREPARE;
                    lottieRecordView.setVisibility(View.GONE);
                    lottieRecordView.pauseAnimation();
                    stopTimer();
                    stopRecord();
                    ivRecord.setImageResource(R.mipmap.img_record_unpress);
                    RecordBean bean = new RecordBean();
                    bean.setRecordPath(mFileSavePath);
                    bean.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
                    bean.setSelected(true);
                    // Both fields take the shown timer text, e.g. "00:01:05" after 65 ticks.
                    bean.setLength(tvTime.getText().toString());
                    bean.setDuration(tvTime.getText().toString());
                    // The new clip replaces any earlier selection.
                    selectedBeans.clear();
                    selectedBeans.add(bean);
                    // After 600 ms, unless a new recording has begun, the button is clicked again;
                    // state is now PREPARE, so the else branch sends the selection.
                    tv_right.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == PREPARE) {
                                tv_right.performClick();
                            }
                        }
                    }, 600);
                } else {
                    if(selectedBeans.isEmpty()) {
                        //提示选择语音
                        Toast.makeText(mContext, "请选择语音", Toast.LENGTH_LONG).show();
                    } else {
                        // With no callback set, nothing is sent and the dialog stays open.
                        AccessInstance.AccessCallBack accessCallBack = AccessInstance.getInstance(mContext).getAccessCallBack();
                        if(accessCallBack != null) {
                            Gson gson = new Gson();
                            // The selection goes out as one JSON array.
                            String recordsJson = gson.toJson(selectedBeans);
                            accessCallBack.success(recordsJson);
                            dismiss();
                        }
                    }
                }
            }
        });
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Back, the back button and the confirm all close here: a recording is stopped with its
        // timer, and the player is released.
        if (state == RECORDING) {
            state = PREPARE;
            stopTimer();
            stopRecord();
        }
        // Runs in every state, so a playing clip stops whenever the dialog closes.
        stopMediaPlay();
        super.dismiss();
    }

    /**
     * 停止播放录音
     */
    private void stopMediaPlay() {
        if (mMediaPlayer != null) {
            try {
                // Setting the field to null makes the next mediaPlay build a new player.
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 开始录制语音
     */
    private void startRecord() {
        // The current time in milliseconds names the file, so each recording gets a new .amr file
        // under the default record folder.
        mFileSavePath = FilePathUtils.getIntance(mContext).getDefaultRecordPath() + "/" + System.currentTimeMillis() + ".amr";
        mRecorder.start(mFileSavePath);
    }

    /**
     * 停止录音
     */
    private void stopRecord() {
        mRecorder.stop();
    }

    private void pauseRecord() {
        // Recorder pause and resume need API 24 (N); below it only a toast shows and the label
        // stays "暂停".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            mRecorder.pause();
            isPause = true;
            tv_left.setText("继续");
        } else {
            Toast.makeText(mContext, "此机型暂不支持暂停", Toast.LENGTH_LONG).show();
        }
    }

    private void resumeRecord() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Restoring the label lets the next tap pause again.
            tv_left.setText("暂停");
            isPause = false;
            mRecorder.resume();
        } else {
            Toast.makeText(mContext, "此机型暂不支持暂停", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 启用定时器，定时器主要用来更新录音时间
     */
    private void startTimer() {
        // Counters reset on each start, so each clip is timed from zero.
        mMinute = 0;
        mSecond = 0;
        mTimer = new Timer();
        // Hours stay fixed at 00 and minutes are not wrapped, so 61 minutes shows as 00:61:00.
        String formatStr = "00:%02d:%02d";
        tvTime.setText("00:00:00");
        // No initial delay and a 1000 ms period: the first tick runs at once and shows 00:00:01.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(!isPause) {
                    mSecond++;
                    // At 59 s the next tick gives 60, which becomes 0 s and adds one minute.
                    if (mSecond == 60) {// 60s表示1min
                        mSecond = 0;
                        mMinute++;
                    }
                    Message message = new Message();
                    message.what = TIME;
                    message.obj = String.format(formatStr, mMinute, mSecond);
                    mHandler.sendMessage(message);
                }
            }
        }, 0, 1000);
    }

    /**
     * 停止录音时间更新定时器
     */
    private void stopTimer() {
        // Needs a running timer, so it is only called in paths that leave RECORDING.
        mTimer.cancel();
        mTimer = null;
    }

    /**
     * 播放录制的音频文件
     */
    private void mediaPlay(String path) {
        //实例化一个播放类
        try {
            // The previous player is released first, so only one clip plays at a time.
            stopMediaPlay();
            mMediaPlayer = new MediaPlayer();
            //设置路径
            mMediaPlayer.setDataSource(path);
            //设置监听
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //播放完成
                    mHandler.sendEmptyMessage(PLAYOK);
                }
            });
            //准备播放
            mMediaPlayer.prepare();
            //开始播放
            mMediaPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setRightBtnDes(TextView textView) {
        // With nothing selected the label is plain "确认".
        if(selectedBeans.isEmpty()) {
            textView.setText("确认");
        } else {
            String depStr = "确认（共"+selectedBeans.size()+"条语音）";
            SpannableStringBuilder builder = new SpannableStringBuilder(depStr);
            // The span covers everything after the first two characters, e.g. "（共3条语音）" for three
            // clips, and draws it at 80% size.
            builder.setSpan(
                    new RelativeSizeSpan(0.8f),
                    2,depStr.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            textView.setText(builder);
        }
    }

    /**
     * 获取音频文件长度
     *
     * @param context
     * @param path    音频文件路径
     * @return 毫秒
     */
    public long getDuration(Context context, String path) {
        // A temporary player is prepared only to read the length; the result is 0 if opening
        // fails, and the player is always released in the finally block.
        long duration = 0;
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse(path));
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        }
        return duration;
    }

}
