/*
 * A custom FrameLayout that records a 5 to 30 second voice clip while the user holds a button,
 * then lets the user play, pause or discard it. The touch listener on recordLayout moves a single
 * state field through idle, recording, cancel, complete, playing and pause, and updateViewState
 * turns each state into a label, an icon and the close button's visibility. Audio is captured
 * either by Mp3Recorder directly or by the iFlytek SpeechRecognizer, whose callbacks feed PCM
 * bytes to an encoder and gather recognized text. Two Handlers tick once a second: one counts
 * recording time up to 30, the other counts playback time down. A listener must be set before the
 * first press, and release should be called when the view is done.
 */
package me.zennerel.discovery.widget;

import keep.peiwo.peiwo.R;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.qiniu.android.utils.StringUtils;

import app.ui.CustomToast;
import app.core.CallState;
import app.model.types.ChannelScene;
import app.model.types.SpeechProvider;
import app.callmap.AudioPlayer;
import app.util.FileManager;
import app.util.HashUtil;
import app.util.PermissionUtils;
import app.util.PrefsUtils;
import app.recorder.Mp3Recorder;
import app.recorder.PcmMp3Encoder;
import app.call.DrawableRes;
import app.call.StringIds;
import app.call.ViewIds;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExploreAudioRecordView extends FrameLayout {

    public View animationView;
    public TextView durationText;
    public ImageView recordIcon;
    public TextView startText;
    public FrameLayout recordLayout;
    public ImageView closeIcon;
    /**
     * Reused by isTouchInside, so each touch check rewrites its four edges instead of allocating a
     * new rectangle.
     */
    public RectF touchBounds = new RectF();

    /**
     * Replaced with a new file by prepareFiles at each recording start; it stays null until then,
     * so getRecordFilePath returns null before the first recording.
     */
    public File recordFile;

    /**
     * Read by the recordLayout click listener to choose between starting playback and pausing it;
     * the completion and close handlers set it back to false.
     */
    public boolean playing = false;
    /**
     * A shared instance, so playFile sets its completion and error listeners again on each call.
     */
    public AudioPlayer audioPlayer = AudioPlayer.Companion.getInstance();

    /**
     * Used only when the recognizer captures audio: onVolumeChanged passes it raw buffers, and
     * stopRecording, the final result and release all call finish.
     */
    public PcmMp3Encoder pcmRecorder = new PcmMp3Encoder();

    /**
     * Set only when the last recognizer result arrives, so it stays empty when Mp3Recorder does
     * the capture.
     */
    public String audioContent = "";

    /**
     * Passed to the recognizer as asr_audio_path; prepareFiles must create it before
     * configureRecognizer reads its path.
     */
    public File pcmFile = null;

    /**
     * Cleared when speech begins and extended by each partial result until the last one is copied
     * into audioContent.
     */
    public StringBuilder resultBuffer = new StringBuilder();

    public OnAudioRecordListener listener;

    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    /**
     * The finger has been dragged outside recordLayout while recording; lifting it in this state
     * discards the take.
     */
    private static final int STATE_CANCEL_OPERATION = 2;
    private static final int STATE_COMPLETE = 3;
    private static final int STATE_PLAYING = 4;
    private static final int STATE_PAUSE = 5;
    public int state;
    public Mp3Recorder mediaRecorder;

    public AnimatorSet scaleAnimator;
    /**
     * A nonzero init code from the recognizer is reported to the user only with a toast, and
     * recording can still be attempted.
     */
    public InitListener initListener = new InitListener() {
        @Override
        public void onInit(int i) {
            if (i != 0) {
                CustomToast.Companion.showText(context, "创建讯飞录音失败", 0);
            }
        }
    };

    /**
     * True from startRecording until a lift, a cancel or the 30-second limit; timerHandler only
     * counts while it is set.
     */
    public boolean recording;
    /**
     * Whole seconds counted by timerHandler since the last start, reset to 0 by startRecording.
     */
    public int duration;
    /**
     * Playback countdown value; it is copied from duration when a take completes and restored from
     * it when playback ends or fails.
     */
    public int finalDuration;

    /**
     * Time of the last finger lift; a press within 500 ms of it is ignored.
     */
    public long lastTouchTime;

    public SpeechRecognizer speechRecognizer;

    // Ticks once per second while recording and stops the recording at 30 seconds
    @SuppressLint("HandlerLeak")
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When recording is false no new message is posted, so the one-second chain stops by
            // itself.
            if (recording) {
                duration++;
                // The 30th tick ends the take like a lift would, but with no 5-second check
                // because 30 always passes it; if the finger is outside, the take is dropped
                // instead.
                if (duration >= 30) {
                    stopRecording();
                    recording = false;
                    if (state == STATE_CANCEL_OPERATION) {
                        state = STATE_IDLE;
                        listener.onRecordStop();
                    } else if (state == STATE_RECORDING) {
                        state = STATE_COMPLETE;
                        finalDuration = duration;
                        listener.onRecordComplete(getRecordFilePath(), duration);
                    }
                    updateViewState();
                } else {
                    if (state == STATE_RECORDING) {
                        durationText.setText(duration + "秒");
                    } else if (state == STATE_CANCEL_OPERATION) {
                        durationText.setText(duration + "秒");
                    }
                }
                // Posted even after the limit branch, but that branch has already cleared
                // recording, so the next tick does nothing.
                timerHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    // Counts down the remaining seconds while the recording is played back
    public Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // For a 12-second clip the label reads 11, 10 and so on down to 0, where no further
            // tick is posted.
            finalDuration -= 1;
            durationText.setText(finalDuration + "秒");
            if (finalDuration > 0) {
                sendEmptyMessageDelayed(0, 1000);
            }
        }
    };
    public Context context;

    public RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int i, byte[] bytes) {
            // The buffers given here are the only input to pcmRecorder, so in recognizer mode the
            // saved clip is built from these callbacks.
            pcmRecorder.encodePcm(bytes);
        }

        @Override
        public void onBeginOfSpeech() {
            resultBuffer.delete(0, resultBuffer.length());
        }

        @Override
        public void onEndOfSpeech() {}

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean b) {
            // A null result or result string is ignored and adds nothing to the text.
            if (recognizerResult != null && recognizerResult.getResultString() != null) {
                String jsonTxt = recognizerResult.getResultString();
                String txt = parseRecognizedJson(jsonTxt);
                resultBuffer.append(txt);
                // The flag marks the last result: only then is the encoder finished, the text
                // published and the listener told.
                if (b) {
                    pcmRecorder.finish();
                    audioContent = resultBuffer.toString();
                    listener.onRecognizeResult(b);
                }
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            // Only capture is stopped here; state and recording are left for the touch handler to
            // settle on the next lift.
            stopRecording();
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {}
    };

    public final void configureRecognizer() {
        // Clears earlier parameters first, so only the values set below apply to this session.
        speechRecognizer.setParameter("params", null);
        // 设置听写引擎
        speechRecognizer.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        speechRecognizer.setParameter("result_type", "json");
        speechRecognizer.setParameter("language", "zh_cn");
        speechRecognizer.setParameter("accent", "mandarin");
        speechRecognizer.setParameter("vad_bos", "9999");
        speechRecognizer.setParameter("vad_eos", "9999");
        // 设置PTT参数
        speechRecognizer.setParameter("asr_ptt", "1");
        speechRecognizer.setParameter("audio_format", "pcm");
        // Reads pcmFile, so this must run after prepareFiles, as startRecording does.
        speechRecognizer.setParameter("asr_audio_path", pcmFile.getAbsolutePath());
    }

    /**
     * Read from preferences in initViews with the IFLYTEK code as default; CLOSED or BAIDU selects
     * Mp3Recorder, and any other value selects the recognizer.
     */
    public int asrMode = 0;

    /**
     * Recognized text, empty until the last result of a session arrives.
     */
    public String getAudioContent() {
        return audioContent;
    }

    /**
     * Seconds counted in the latest recording, which becomes 0 again as soon as a new one starts.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * In this view onRecordStart fires on each accepted press before the permission and call
     * checks, onRecordError gets 2307 or 2305 from checkRecordPreconditions, and onRecognizeResult
     * is called only with true.
     */
    public interface OnAudioRecordListener {
        void onRecordStart();

        void onRecordStop();

        void onRecordComplete(String filePath, int duration);

        void onRecognizeResult(boolean isLast);

        void onRecordError(int code);
    }

    public ExploreAudioRecordView(Context context) {
        super(context);

        this.context = context;

        initViews();
    }

    public ExploreAudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initViews();

    }

    public ExploreAudioRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        initViews();
    }

    /**
     * The file is deleted from disk but the field keeps pointing at it, which makes
     * getRecordFilePath return null afterwards.
     */
    public final void deleteRecordFile() {
        if (recordFile != null && recordFile.exists()) {
            recordFile.delete();
        }
    }

    /**
     * Returns null when nothing has been recorded or the file was deleted; playFile then returns
     * early on that null.
     */
    public String getRecordFilePath() {
        return recordFile != null && recordFile.exists() ? recordFile.getAbsolutePath() : null;
    }

    public final void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.discovery_layout_audio_record, this, true);

        // The views must be bound before initAnimator, because the animator targets animationView.
        animationView = findViewById(ViewIds.v_animation);
        durationText = (TextView) findViewById(ViewIds.tv_online_audio_duration);
        recordIcon = (ImageView) findViewById(ViewIds.iv_online_audio_record);
        startText = (TextView) findViewById(ViewIds.tv_online_audio_start);
        recordLayout = (FrameLayout) findViewById(ViewIds.fl_online_audio_record);
        closeIcon = (ImageView) findViewById(ViewIds.iv_online_audio_record_close);

        // startRecording hands the real file over with setRecordFile before each start.
        mediaRecorder = new Mp3Recorder(recordFile);

        initAnimator();
        setupListeners();

        speechRecognizer = SpeechRecognizer.createRecognizer(context, initListener);
        // Read once here, so a changed preference takes effect only for a new view.
        asrMode = PrefsUtils.INSTANCE.getInt2(context, "asr_mode", SpeechProvider.IFLYTEK.getCode());
    }

    /**
     * Pauses rather than resets the player so startPlayback can resume; removing the countdown
     * leaves finalDuration at the seconds still to play, which the pause state shows.
     */
    public final void stopPlayback() {
        animationView.setVisibility(GONE);
        if (scaleAnimator != null) {scaleAnimator.cancel();}

        audioPlayer.pause();
        playbackHandler.removeMessages(0);

        state = STATE_PAUSE;
        updateViewState();
    }

    /**
     * Builds the view's rectangle in screen coordinates to match the raw event coordinates the
     * caller passes. For a 200 by 200 view at (100, 800) the bounds are 100 to 300 and 800 to
     * 1000, so a raw point (250, 1050) is outside.
     */
    public final boolean isTouchInside(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        touchBounds.left = location[0];
        touchBounds.top = location[1];
        touchBounds.right = location[0] + view.getWidth();
        touchBounds.bottom = location[1] + view.getHeight();

        return touchBounds.contains(x, y);
    }

    public final void playFile(String filePath) {
        // A null or empty path returns with state and animation unchanged.
        if (TextUtils.isEmpty(filePath)) { return; }

        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                animationView.setVisibility(GONE);
                if (scaleAnimator != null) {scaleAnimator.cancel();}
                playing = false;
                playbackHandler.removeMessages(0);
                // Restores the full length so the next play counts down from the start again.
                finalDuration = duration;
                state = STATE_COMPLETE;
                updateViewState();
            }
        });

        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Stops the countdown and returns to the complete state.
                playbackHandler.removeMessages(0);
                finalDuration = duration;
                state = STATE_COMPLETE;
                updateViewState();
                return false;
            }
        });
        animationView.setVisibility(VISIBLE);
        scaleAnimator.start();
        audioPlayer.playPath(filePath, false);

        state = STATE_PLAYING;
        updateViewState();
        // The first countdown tick comes one second after playback starts.
        playbackHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Resumes a player paused by stopPlayback; the countdown continues from the finalDuration left
     * there.
     */
    public final void startPlayback() {
        animationView.setVisibility(VISIBLE);
        scaleAnimator.start();

        audioPlayer.resume();
        state = STATE_PLAYING;
        updateViewState();
        playbackHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public final void updateViewState() {
        switch (state) {
            case STATE_IDLE:
                // Idle shows the allowed length range instead of a count.
                durationText.setText("5-30秒");
                recordIcon.setImageResource(DrawableRes.discovery_audio_record);
                startText.setVisibility(VISIBLE);
                closeIcon.setVisibility(GONE);
                break;
            case STATE_RECORDING:
                durationText.setText(duration + "秒");
                recordIcon.setImageResource(DrawableRes.discovery_audio_record);
                startText.setVisibility(VISIBLE);
                closeIcon.setVisibility(GONE);
                break;
            case STATE_CANCEL_OPERATION:
                durationText.setText(duration + "秒");
                recordIcon.setImageResource(DrawableRes.discovery_audio_record);
                startText.setVisibility(VISIBLE);
                closeIcon.setVisibility(GONE);
                break;
            case STATE_COMPLETE:
                // A finished take shows its recorded length, the end icon and the close button for
                // discarding it.
                durationText.setText(duration + "秒");
                recordIcon.setImageResource(DrawableRes.discovery_audio_record_end);
                startText.setVisibility(GONE);
                closeIcon.setVisibility(VISIBLE);
                break;
            case STATE_PLAYING:
                // Playing and paused states show the countdown value rather than the recorded
                // length.
                durationText.setText(finalDuration + "秒");
                recordIcon.setImageResource(DrawableRes.discovery_record_audio_play);
                startText.setVisibility(GONE);
                closeIcon.setVisibility(GONE);
                break;
            case STATE_PAUSE:
                durationText.setText(finalDuration + "秒");
                recordIcon.setImageResource(DrawableRes.discovery_audio_record_end);
                startText.setVisibility(GONE);
                closeIcon.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * The touch listener handles hold-to-record, the click listener on the same layout handles
     * play and pause, and the close icon discards the take.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void setupListeners() {
        recordLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Once a clip exists, returning false lets the tap reach recordLayout's
                        // click listener, which handles playback.
                        if (state == STATE_PAUSE || state == STATE_PLAYING || state == STATE_COMPLETE) { return false; }

                        // For example, a lift at 1000 ms and a press at 1300 ms give 300, under
                        // 500, so the press only resets to idle and is not consumed.
                        if (System.currentTimeMillis() - lastTouchTime < 500) {
                            state = STATE_IDLE;
                            return false;
                        }

                        // Called before the checks, so the listener sees a start even when a check
                        // then refuses it.
                        listener.onRecordStart();
                        if (!checkRecordPreconditions()) { return false; }

                        // On failure startRecording has already stopped capture and shown a toast,
                        // so the press is simply not consumed.
                        if (startRecording()) {
                            state = STATE_RECORDING;
                            updateViewState();
                        } else { return false; }

                        // Checks the finger position once at press time; later moves update it.
                        if (recording) {
                            if (isTouchInside(v, event.getRawX(), event.getRawY())) {
                                state = STATE_RECORDING;
                            } else {
                                state = STATE_CANCEL_OPERATION;
                            }
                            updateViewState();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A lift is only handled while still in a recording phase; after a take
                        // exists, lifts belong to the click path.
                        if (state != STATE_COMPLETE && state != STATE_PLAYING && state != STATE_PAUSE) {
                            lastTouchTime = System.currentTimeMillis();
                            stopRecording();

                            // With a live recording the state decides: outside means discard, and
                            // inside keeps the take only from 5 seconds up, so a lift at 4 seconds
                            // returns to idle and one at 5 completes it.
                            if (recording) {
                                if (state == STATE_CANCEL_OPERATION) {
                                    state = STATE_IDLE;
                                    listener.onRecordStop();
                                } else if (state == STATE_RECORDING) {
                                    if (duration < 5) {
                                        state = STATE_IDLE;
                                        CustomToast.Companion.showText(getContext(), "至少录制5秒", 0);
                                        listener.onRecordStop();
                                    } else {
                                        state = STATE_COMPLETE;
                                        finalDuration = duration;
                                        listener.onRecordComplete(getRecordFilePath(), duration);
                                    }
                                }
                                recording = false;
                                updateViewState();
                            } else {
                                // Recording was already false here, so the lift only returns the
                                // view to idle.
                                state = STATE_IDLE;
                                recording = false;
                                listener.onRecordStop();
                                updateViewState();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging out of recordLayout and back switches between recording and
                        // cancel as often as the finger crosses the edge.
                        if (recording) {
                            if (isTouchInside(v, event.getRawX(), event.getRawY())) {
                                state = STATE_RECORDING;
                            } else {
                                state = STATE_CANCEL_OPERATION;
                            }
                            updateViewState();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // The gesture was taken away, so the take is always stopped and its file
                        // deleted.
                        stopRecording();
                        deleteRecordFile();
                        listener.onRecordStop();
                        recording = false;
                        state = STATE_IDLE;
                        updateViewState();
                        break;
                }

                // Consumes the gesture only in recording phases; in complete, playing or pause it
                // returns false so the click listener runs.
                return state != STATE_COMPLETE && state != STATE_PLAYING && state != STATE_PAUSE;
            }
        });

        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the player and deletes the clip, so the next press starts a new
                // recording.
                state = STATE_IDLE;
                audioPlayer.reset();
                playing = false;
                deleteRecordFile();
                listener.onRecordStop();
                updateViewState();
            }
        });

        recordLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the player is paused it resumes, otherwise it plays the saved file from the
                // start.
                if (!playing) {
                    if (audioPlayer.isPaused()) {
                        startPlayback();
                    } else {
                        playFile(getRecordFilePath());
                    }
                    playing = true;
                    CustomToast.Companion.showText(context, "播放语音", 0);
                } else {
                    stopPlayback();
                    playing = false;
                    CustomToast.Companion.showText(context, "暂停语音", 0);
                }
            }
        });
    }

    public void setOnAudioRecordListener(OnAudioRecordListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the recognizer, encoder, player, recorder, pending ticks and animator; stopRecording
     * checks timerHandler and scaleAnimator for null, which these steps leave behind.
     */
    public void release() {
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }

        pcmRecorder.finish();
        audioPlayer.reset();
        playbackHandler.removeMessages(0);

        if (mediaRecorder != null) {
            mediaRecorder.stop2();
        }
        mediaRecorder = null;

        timerHandler.removeMessages(0);
        timerHandler = null;

        if (scaleAnimator != null) {
            scaleAnimator.removeAllListeners();
            scaleAnimator.cancel();
            scaleAnimator = null;
        }
    }

    public final void initAnimator() {
        scaleAnimator = new AnimatorSet();
        // Pulses animationView from normal size to 1.4 times and back over 1500 ms, repeating on
        // both axes.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(animationView, View.SCALE_X, 1.0f, 1.4f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(animationView, View.SCALE_Y, 1.0f, 1.4f, 1.0f);
        scaleX.setRepeatCount(-1);
        scaleY.setRepeatCount(-1);
        scaleAnimator.setDuration(1500);
        scaleAnimator.setDuration(1500);
        scaleAnimator.setInterpolator(new AccelerateInterpolator());
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                animationView.setScaleX(1);
                animationView.setScaleY(1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animationView.setScaleX(1);
                animationView.setScaleY(1);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        scaleAnimator.playTogether(scaleX, scaleY);
    }

    public final void prepareFiles() {
        // The name is the MD5 of the current time in milliseconds, so each recording gets a new
        // file and earlier ones stay unless deleted.
        recordFile = new File(FileManager.getMomentAudioDir(), HashUtil.md5String(String.valueOf(System.currentTimeMillis())));
        if (!recordFile.exists()) {
            try {
                recordFile.createNewFile();
            } catch (IOException e) {
                // A failed create is only printed, and recording goes on.
                e.printStackTrace();
            }
        }

        // One fixed name in the external cache is reused for every session.
        pcmFile = new File(context.getExternalCacheDir(), "translate_temp.pcm");
        if (!pcmFile.exists()) {
            try {
                pcmFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean startRecording() {
        animationView.setVisibility(VISIBLE);
        prepareFiles();

        // duration and recording are set before either backend starts, so the first timer tick
        // counts from 0.
        duration = 0;
        recording = true;

        // CLOSED or BAIDU records straight to MP3; any other mode records through the recognizer
        // and encodes its buffers.
        if (asrMode == SpeechProvider.CLOSED.getCode() || asrMode == SpeechProvider.BAIDU.getCode()) {
            try {
                mediaRecorder.setRecordFile(recordFile);
                mediaRecorder.start2();
            } catch (Exception e) {
                stopRecording();
                CustomToast.Companion.showResource(getContext(), StringIds.audio_record_failed , 0);
                return false;
            }
        } else {
            pcmRecorder.setRecordFile(recordFile);
            pcmRecorder.initEncoder();
            configureRecognizer();
            // A nonzero return from startListening counts as failure and is handled like an
            // exception in the other branch.
            int ret = speechRecognizer.startListening(recognizerListener);
            if (ret != 0) {
                stopRecording();
                CustomToast.Companion.showResource(getContext(), StringIds.audio_record_failed , 0);
                return false;
            }
        }
        // The pulse and the timer start only after a backend started, so failed starts leave no
        // ticks running.
        scaleAnimator.start();
        timerHandler.sendEmptyMessageDelayed(0, 1000);
        state = STATE_RECORDING;
        return true;
    }

    /**
     * Stops both backends whatever asrMode is, so callers need not know which one ran.
     */
    public void stopRecording() {
        pcmRecorder.finish();

        if (speechRecognizer != null && speechRecognizer.isListening()) {
            speechRecognizer.stopListening();
        }

        animationView.setVisibility(GONE);
        if (mediaRecorder != null) {
            mediaRecorder.stop2();
        }
        if (scaleAnimator != null) {scaleAnimator.cancel();}
        if (timerHandler != null) {timerHandler.removeMessages(0);}
    }

    /**
     * Checks run in order: listener, microphone permission (2307), storage permission (2305), live
     * scene, then a call in progress; the first failure stops the rest.
     */
    public final boolean checkRecordPreconditions() {
        if (listener == null) {
            CustomToast.Companion.showResource(getContext(), StringIds.audio_record_failed , 0);
            return false;
        }

        if (!PermissionUtils.hasAllPermissions(context, new String[]{"android.permission.RECORD_AUDIO"})) {
            listener.onRecordError(2307);
            return false;
        }

        if (!PermissionUtils.hasAllPermissions(context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            listener.onRecordError(2305);
            return false;
        }

        ChannelScene channelScene = CallState.INSTANCE.getCallBusiness();
        if (channelScene == ChannelScene.LIVE_OWNER || channelScene == ChannelScene.LIVE_GUEST) {
            CustomToast.Companion.showResource(context, StringIds.audio_record_is_live , 0);
            return false;
        }

        if (CallState.INSTANCE.isInCall()) {
            CustomToast.Companion.showResource(context, StringIds.audio_record_is_calling , 0);
            return false;
        }

        return true;
    }

    /**
     * For each entry of ws it appends the w of the first candidate in cw; for example
     * {"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]} yields 你好.
     */
    public final String parseRecognizedJson(String txt) {
        StringBuilder ret = new StringBuilder();
        if (StringUtils.isNullOrEmpty(txt)) { return ret.toString(); }

        try {
            JSONTokener tokener = new JSONTokener(txt);
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            // A parse error is only printed, and any words appended before it are still returned.
            e.printStackTrace();
        }
        return ret.toString();
    }
}
