/*
 * Shows a dialog that records a voice clip or, when built with a path, only plays an existing
 * file. An int state drives both the image button and the save button: PREPARE → RECORDING → READY
 * ↔ PLAYING, with the time row resetting READY or PLAYING back to PREPARE. A Timer counts up while
 * recording, and a plain thread counts down during playback. Both post formatted text to mHandler,
 * so the views are only touched on the handler's thread. Save hands mFileSavePath to the
 * AccessInstance callback, and cancel or close reports an empty error. The dismiss override stops
 * any recording or playback that is still running.
 */
package com.evterio.access.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterio.access.AccessInstance;
import com.evterio.access.util.FilePathUtils;
import com.evterio.access.util.MediaRecordUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import icrm.enn.cn.accesslibrary.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 录音dialog
 * 加入倒计时
 * 播放结束,恢复成播放状态
 *
 */
public class AccessRecordDialog extends Dialog implements View.OnClickListener {

    protected String TAG = getClass().getName().toString();
    /**
     * Set by startRecord or by the play-only constructor; it is what save reports and what
     * playback opens.
     */
    private String mFileSavePath;
    public Context mContext;

    /**
     * True only for the path constructor; it hides the bottom bar and blocks the reset gesture.
     */
    private boolean playOnly = false;

    //已准备,录音中,录音完成,播放中
    public static final int PREPARE = 0, RECORDING = 1, READY = 2, PLAYING = 3;
    private int state = PREPARE;
    /**
     * Message code for "playback ended or failed"; it differs from TIME (1), so both share one
     * handler.
     */
    private static final int PLAYOK = 5;

    private LinearLayout loTime;
    private TextView tvTime;
    private TextView tvNote;
    private ImageView ivRecord;
    private Button btnSave;

    private MediaRecordUtil mRecorder;
    private MediaPlayer mMediaPlayer;

    public AccessRecordDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        init();
    }

    public AccessRecordDialog(Context context, int theme, String path) {
        super(context, theme);
        mFileSavePath = path;
        mContext = context;
        playOnly = true;
        // Starts in READY so the first tap on the image goes straight to playback.
        state = READY;
        init();
    }

    private void init() {
        setContentView(R.layout.as_dialog_voice);
        this.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        initView();
        // Recorder is a shared singleton, so only one recording can run through it at a time.
        mRecorder = MediaRecordUtil.getIntance();
    }

    private void initView() {
        loTime = (LinearLayout) findViewById(R.id.layout_time);
        tvTime = (TextView) findViewById(R.id.tv_record);
        ivRecord = (ImageView) findViewById(R.id.image_record);
        ivRecord.setOnClickListener(this);
        ivRecord.setImageResource(R.drawable.record_start_seletor);
        tvNote = (TextView) findViewById(R.id.tv_note);
        btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        findViewById(R.id.layout_btn_close).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        loTime.findViewById(R.id.iv_del).setVisibility(View.GONE);
        if (playOnly) {
            tvNote.setText(mContext.getString(R.string.play));
            ivRecord.setImageResource(R.drawable.record_play_seletor);
            findViewById(R.id.layout_bottom).setVisibility(View.GONE);
            try {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(mFileSavePath);
                player.prepare();

                // Probes the file's duration to fill the label and seed the countdown. For
                // example, 125000 ms gives 125 s, so minute 2 and second 5, shown as 02'05''.
                mSecond = player.getDuration() / 1000 % 60;
                mMinute = player.getDuration() / 1000 / 60;
                loTime.setVisibility(View.VISIBLE);
                tvTime.setText(String.format("%02d\'%02d\'\'", mMinute, mSecond));

                player.release();
            } catch (Exception e) {
                e.printStackTrace();
                ivRecord.setVisibility(View.GONE);
                loTime.setVisibility(View.GONE);
                tvNote.setText(mContext.getString(R.string.record_no_file));
            }
        } else {
            // INVISIBLE, not GONE, keeps the row's space so the layout does not jump once
            // recording starts.
            loTime.setVisibility(View.INVISIBLE);
            loTime.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v,this);
        if (v.getId() == R.id.btn_cancel || v.getId() == R.id.layout_btn_close) {
            AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(mContext)
                    .getAccessCallBack();
            if (callBack != null) {
                callBack.error("");
            }
            if (this.isShowing())
                this.dismiss();
        } else if (v.getId() == R.id.btn_save) {
            // Save is ignored until a recording exists, that is, in state READY or PLAYING.
            if (state < READY) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if (state == RECORDING) {
                stopRecord();
            }
            // Playback is released before the path is handed to the callback.
            if (state == PLAYING) {
                stopMediaPlay();
            }

            AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(mContext).getAccessCallBack();
            if (callBack != null) {//成功获取
                callBack.success(mFileSavePath);
            }

            if (this.isShowing())
                this.dismiss();
        } else if (v.getId() == R.id.layout_time) {
            if (playOnly) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            // Reset is ignored while recording, so the recorder is never left running unstopped.
            if (state == RECORDING) {

                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if (state == PLAYING) {
                stopMediaPlay();
            }

            // Returns to PREPARE and greys out save; the next record tap makes a new timestamped
            // file.
            state = PREPARE;
            tvNote.setText(mContext.getString(R.string.record_start));
            ivRecord.setImageResource(R.drawable.record_start_seletor);
            loTime.setVisibility(View.INVISIBLE);
            btnSave.setTextColor(Color.parseColor("#aaaaaa"));

            loTime.findViewById(R.id.iv_del).setVisibility(View.GONE);
        } else if (v.getId() == R.id.image_record) {
            switch (state) {
                //已准备
                case PREPARE:
                    state = RECORDING;
                    // Any running playback is released before the recorder starts.
                    stopMediaPlay();
                    startRecord();
                    startTimer();

                    tvNote.setText(mContext.getString(R.string.record_stop));
                    ivRecord.setImageResource(R.drawable.record_stop_seletor);
                    loTime.setVisibility(View.VISIBLE);
                    break;
                //录音中
                case RECORDING:
                    // Stopping the timer freezes mMinute and mSecond at the recorded length, which
                    // the countdown and the time labels reuse later.
                    state = READY;
                    stopTimer();
                    stopRecord();

                    tvNote.setText(mContext.getString(R.string.play));
                    ivRecord.setImageResource(R.drawable.record_play_seletor);
                    btnSave.setTextColor(Color.parseColor("#3c8dda"));

                    loTime.findViewById(R.id.iv_del).setVisibility(View.VISIBLE);
                    break;
                //准备就绪
                case READY:
                    state = PLAYING;
                    mediaPlay();
                    // Countdown runs on its own thread and stops once state leaves PLAYING.
                    startCountDown();

                    tvNote.setText(mContext.getString(R.string.stop));
                    ivRecord.setImageResource(R.drawable.record_stop_seletor);
                    break;
                //播放中
                case PLAYING:
                    state = READY;
                    stopMediaPlay();
                    tvNote.setText(mContext.getString(R.string.play));
                    ivRecord.setImageResource(R.drawable.record_play_seletor);
                    // Restores the full clip length in place of the partial countdown.
                    tvTime.setText(String.format("%02d\'%02d\'\'", mMinute, mSecond));
                    break;

                default:
                    break;
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void startRecord() {
        // Each recording gets a new name: default record folder + "/" + current millis + ".amr".
        mFileSavePath = FilePathUtils.getIntance(mContext).getDefaultRecordPath()
                + "/" + System.currentTimeMillis() + ".amr";
        mRecorder.start(mFileSavePath);
    }

    private void stopRecord() {

        mRecorder.stop();
    }

    private void mediaPlay() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mFileSavePath);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion happens off the UI flow, so it only posts PLAYOK and the handler
                    // resets the views.
                    mHandler.sendEmptyMessage(PLAYOK);
                }
            });
            mMediaPlayer.prepare();
            mMediaPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
            // A failure to open or start also posts PLAYOK, so the UI falls back to READY and does
            // not stay stuck in PLAYING.
            mHandler.sendEmptyMessage(PLAYOK);
        }
    }

    private void stopMediaPlay() {

        if (mMediaPlayer != null) {
            try {
                // Releasing and nulling the player makes repeated calls no-ops.
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Timer mTimer;
    private int mMinute;
    private int mSecond;
    private static final int TIME = 1;

    private void startTimer() {
        mMinute = 0;
        mSecond = 0;
        // The first tick runs with no delay, so the label shows 00'01'' at once. Later ticks come
        // every 1000 ms, and 59 becomes 01'00'' at the minute rollover.
        mTimer = new Timer();
        tvTime.setText("00\'00\'\'");
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                mSecond++;
                if (mSecond == 60) {
                    mSecond = 0;
                    mMinute++;
                }
                Message msg = new Message();
                msg.what = TIME;
                // The timer thread formats the text itself, so the handler only sets it.
                msg.obj = String.format("%02d\'%02d\'\'", mMinute, mSecond);
                mHandler.sendMessage(msg);
            }

        }, 0, 1000);
    }

    private void stopTimer() {

        // Expects startTimer to have run; it is only called while state is RECORDING.
        mTimer.cancel();
        mTimer = null;
    }

    private void startCountDown() {
        tvTime.setText(String.format("%02d\'%02d\'\'", mMinute, mSecond));
        new Thread() {
            @Override
            public void run() {
                // Works on copies, so the countdown never changes the recorded length. For
                // example, starting from 01'02'': after 1 s it shows 01'01'', then 01'00'',
                // 00'59'' … 00'00'', and then it stops.
                int minute = mMinute;
                int second = mSecond;
                // state is re-checked once per iteration, so after playback stops the thread may
                // still run up to one more second; the handler's PLAYOK branch then rewrites the
                // full length.
                while (second > -1 && state == PLAYING) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    second--;
                    if (second == -1 && minute > 0) {
                        minute--;
                        second = 59;
                    }
                    if (second < 0) {
                        break;
                    }
                    Message msg = new Message();
                    msg.what = TIME;
                    msg.obj = String.format("%02d\'%02d\'\'", minute, second);
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Built with no Looper argument, so it runs on the thread that constructs the dialog.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case TIME:
                    tvTime.setText(String.valueOf(msg.obj));
                    break;

                case PLAYOK:
                    // Moving state away from PLAYING also ends the countdown loop.
                    state = READY;
                    stopMediaPlay();
                    tvNote.setText(mContext.getString(R.string.play));
                    ivRecord.setImageResource(R.drawable.record_play_seletor);
                    tvTime.setText(String.format("%02d\'%02d\'\'", mMinute, mSecond));
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void dismiss() {
        try {
            // The recorder and timer are stopped, and the player is released, before the window
            // closes; errors are logged so that super.dismiss() still runs.
            if (state == RECORDING) {
                stopTimer();
                stopRecord();
            }
            if (state == PLAYING) {
                stopMediaPlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.dismiss();
    }

}
