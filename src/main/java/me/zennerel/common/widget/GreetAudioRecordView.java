/*
 * Records a short voice greeting and plays it back with a ring progress animation. Recording uses
 * the iFlytek SpeechRecognizer when asrMode is neither CLOSED nor BAIDU: its volume callbacks feed
 * PCM data to asrRecorder, which was pointed at recordFile, and its results build a transcript.
 * Otherwise it uses Mp3Recorder. Clicks on startLayout drive the state field (0 idle, 1 recording,
 * 2 recorded, 3 playing), and updateUi redraws for each state. RecordTimerHandler counts recording
 * seconds up to maxDuration, while CountdownHandler counts down during playback. Outcomes go to
 * AudioRecordListener, and release tears down the recognizer, player and handlers.
 */
package me.zennerel.common.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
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
import app.core.AppState;
import app.core.CallState;
import app.core.DrawableIds;
import me.obvenia.peiwo.R;
import app.core.StringIds;
import app.callmap.AudioPlayer;
import app.model.types.ChannelScene;
import app.model.types.SpeechProvider;
import app.util.FileManager;
import app.util.HashUtil;
import app.util.PermissionUtils;
import app.util.PrefsUtils;
import app.recorder.Mp3Recorder;
import app.recorder.PcmMp3Encoder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GreetAudioRecordView extends FrameLayout {
    public Context context;
    /**
     * Shortest accepted recording in seconds; a shorter one is treated as a cancel. It can be
     * overridden by an XML attribute.
     */
    public int minDuration = 3;
    /**
     * Recording length limit in seconds. It also sets the length of the ring animation and becomes
     * RecordTimerHandler's limit.
     */
    public int maxDuration = 60;
    /**
     * Whole seconds recorded, incremented once per RecordTimerHandler tick and reset by
     * startRecord.
     */
    public int duration;
    /**
     * Only while this is true do RecordTimerHandler ticks count and re-post.
     */
    public boolean recording;
    public AudioRecordListener audioRecordListener;
    public File recordFile;
    public FrameLayout startLayout;
    public TextView timeText;
    public ImageView startImage;
    public TextView startText;
    public RingProgressBar progressBar;
    public AudioPlayer audioPlayer = AudioPlayer.Companion.getInstance();
    /**
     * 0 idle, 1 recording, 2 recorded, 3 playing, matching the branches in bindClick and updateUi.
     */
    public int state;
    /**
     * Seconds shown during playback; set to duration before playback and decremented by
     * CountdownHandler.
     */
    public int countdown;
    public Handler timerHandler;
    public Mp3Recorder soundRecorder;
    public ImageView leftStartView;
    public ImageView rightStartView;
    public ImageView leftAnimationView;
    public ImageView rightAnimationView;
    public AnimationDrawable leftAnimation;
    public AnimationDrawable rightAnimation;
    public SpeechRecognizer speechRecognizer;
    /**
     * Read from the "asr_mode" preference, with the IFLYTEK code as the default; it picks the
     * recording backend in startRecord.
     */
    public int asrMode = 0;
    public PcmMp3Encoder asrRecorder = new PcmMp3Encoder();
    public String audioContent = "";
    public File translateTempFile = null;
    /**
     * Accumulates partial recognition results; it is cleared on each begin-of-speech callback.
     */
    public StringBuilder resultBuilder = new StringBuilder();
    /**
     * A value of 1 selects the discover layout; any other value selects the IM layout.
     */
    public int useCase = 1;
    /**
     * Shared by the recording and playback ring animations; cancelProgressAnimation nulls it so
     * the next start builds a fresh one.
     */
    public ValueAnimator progressAnimator = null;
    /**
     * Ring value captured when recording stops, used as the starting point of the playback
     * animation.
     */
    public Float savedProgress = 0f;

    public GreetAudioRecordView(Context context) {
        super(context);
        this.context = context;
        this.initView((AttributeSet)null, 0);
    }

    public GreetAudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initView(attrs, 0);
    }

    public GreetAudioRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.initView(attrs, defStyleAttr);
    }

    public String getAudioContent() {
        return this.audioContent;
    }

    public void setOnAudioRecordListener(GreetAudioRecordView.AudioRecordListener listener) {
        this.audioRecordListener = listener;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getRecordFilePath() {
        if (this.recordFile != null && this.recordFile.exists()) {
            return this.recordFile.getAbsolutePath();
        }
        return null;
    }

    public final void initView(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            // Attributes are read before inflation because useCase chooses the layout. maxDuration
            // must also be final before timerHandler copies it as its limit.
            TypedArray array = this.context.obtainStyledAttributes(attrs, R.styleable.GreetAudioRecordView, defStyleAttr, 0);
            if (array != null) {
                this.useCase = array.getInt(R.styleable.GreetAudioRecordView_useCase, 1);
                this.minDuration = array.getInt(R.styleable.GreetAudioRecordView_minDuration, 3);
                this.maxDuration = array.getInt(R.styleable.GreetAudioRecordView_maxDuration, 60);
                array.recycle();
            }
        }

        int layoutId = this.useCase == 1 ? R.layout.discover_widget_greet_audio_record : R.layout.im_widget_greet_audio_record;
        LayoutInflater.from(this.getContext()).inflate(layoutId, this, true);
        this.startLayout = (FrameLayout)this.findViewById(R.id.fl_audio_start);
        this.timeText = (TextView)this.findViewById(R.id.tv_audio_time);
        this.startImage = (ImageView)this.findViewById(R.id.iv_start_audio);
        this.startText = (TextView)this.findViewById(R.id.tv_audio_start);
        this.progressBar = (RingProgressBar)this.findViewById(R.id.rpv_progress);
        this.leftStartView = (ImageView)this.findViewById(R.id.iv_greeting_left_start);
        this.leftAnimationView = (ImageView)this.findViewById(R.id.iv_greeting_left_animation);
        this.rightStartView = (ImageView)this.findViewById(R.id.iv_greeting_right_start);
        this.rightAnimationView = (ImageView)this.findViewById(R.id.iv_greeting_right_animation);
        // recordFile is still null here; startRecord supplies the real file through setRecordFile
        // before starting.
        this.soundRecorder = new Mp3Recorder(this.recordFile);
        this.timerHandler = new GreetAudioRecordView.RecordTimerHandler(this, this.maxDuration);
        this.bindClick();
        // initListener is already set at this point, because field initializers run before the
        // constructor body calls initView.
        this.speechRecognizer = SpeechRecognizer.createRecognizer(this.context, this.initListener);
        this.asrMode = PrefsUtils.INSTANCE.getInt2(this.context, "asr_mode", SpeechProvider.IFLYTEK.getCode());
    }

    public InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != 0) {
                CustomToast.Companion.showText(GreetAudioRecordView.this.context, "创建讯飞录音失败", 0);
            }

        }
    };

    public final Handler countdownHandler = new GreetAudioRecordView.CountdownHandler(this);

    public RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Each buffer the recognizer reports is encoded into the MP3 file that startRecord
            // attached to asrRecorder.
            GreetAudioRecordView.this.asrRecorder.encodePcm(data);
        }

        @Override
        public void onBeginOfSpeech() {
            GreetAudioRecordView.this.resultBuilder.delete(0, GreetAudioRecordView.this.resultBuilder.length());
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            if (result != null && result.getResultString() != null) {
                String text = GreetAudioRecordView.this.parseResult(result.getResultString());
                GreetAudioRecordView.this.resultBuilder.append(text);
                // Only the last result finishes the recording, and only when duration is at least
                // minDuration. Earlier partial results just accumulate.
                if (isLast && GreetAudioRecordView.this.duration >= GreetAudioRecordView.this.minDuration) {
                    // The ring value is captured before updateUi, because the state 2 branch pins
                    // the ring to savedProgress and cancels the animator.
                    GreetAudioRecordView.this.savedProgress = Float.valueOf(GreetAudioRecordView.this.progressBar.getProgress());
                    GreetAudioRecordView.this.state = 2;
                    GreetAudioRecordView.this.updateUi();
                    GreetAudioRecordView.this.stopRecord();
                    GreetAudioRecordView.this.audioContent = GreetAudioRecordView.this.resultBuilder.toString();
                    // This path reports onRecognizeFinish, not onRecordFinish; the transcript is
                    // then available through getAudioContent.
                    GreetAudioRecordView.this.audioRecordListener.onRecognizeFinish(isLast);
                }
            }

        }

        @Override
        public void onError(SpeechError error) {
            // Error 10118 after at least minDuration seconds is kept as a finished recording. Any
            // other error, or a shorter recording, cancels and clears the ring.
            if (error.getErrorCode() == 10118 && GreetAudioRecordView.this.duration >= GreetAudioRecordView.this.minDuration) {
                GreetAudioRecordView.this.savedProgress = Float.valueOf(GreetAudioRecordView.this.progressBar.getProgress());
                GreetAudioRecordView.this.state = 2;
                GreetAudioRecordView.this.audioRecordListener.onRecordFinish(GreetAudioRecordView.this.getRecordFilePath(), GreetAudioRecordView.this.duration);
            } else {
                GreetAudioRecordView.this.state = 0;
                GreetAudioRecordView.this.progressBar.resetProgress();
                GreetAudioRecordView.this.audioRecordListener.onRecordCancel();
            }

            // Both branches redraw before stopRecord, and stopRecord then cancels the ring
            // animation and timer.
            GreetAudioRecordView.this.updateUi();
            GreetAudioRecordView.this.stopRecord();
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
        }
    };

    /**
     * Checks run in this order: a listener must exist, since later steps call it; then
     * RECORD_AUDIO (denial code 2307); then WRITE_EXTERNAL_STORAGE (2305); then no live scene and
     * no active call. Only when all pass does it return true, and each failure either notifies the
     * listener or shows a toast.
     */
    public final boolean checkRecordPermission() {
        if (this.audioRecordListener == null) {
            CustomToast.Companion.showResource(this.getContext(), StringIds.audio_record_failed, 0);
            return false;
        } else {
            Application application = AppState.INSTANCE.getApplication();
            if (!PermissionUtils.hasAllPermissions(application, new String[]{"android.permission.RECORD_AUDIO"})) {
                this.audioRecordListener.onPermissionDenied(2307);
                return false;
            } else if (!PermissionUtils.hasAllPermissions(application, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
                this.audioRecordListener.onPermissionDenied(2305);
                return false;
            } else {
                ChannelScene scene = CallState.INSTANCE.getCallBusiness();
                if (scene != ChannelScene.LIVE_OWNER && scene != ChannelScene.LIVE_GUEST) {
                    if (CallState.INSTANCE.isInCall()) {
                        CustomToast.Companion.showResource(application, StringIds.audio_record_is_calling, 0);
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    CustomToast.Companion.showResource(application, StringIds.audio_record_is_live, 0);
                    return false;
                }
            }
        }
    }

    public final void bindClick() {
        // Every click, even during playback, first passes the permission check, then acts on the
        // current state: playing pauses, recorded plays, recording stops, and idle starts.
        this.startLayout.setOnClickListener(view -> {
            if (this.checkRecordPermission()) {
                if (this.state == 3) {
                    this.pausePlayback();
                } else if (this.state == 2) {
                    this.playAudio(this.getRecordFilePath());
                } else if (this.state == 1) {
                    this.stopRecord();
                    // For example, with minDuration 3, a stop after two timer ticks gives duration
                    // 2, so the recording is discarded and the ring is reset.
                    if (this.duration < this.minDuration) {
                        this.state = 0;
                        CustomToast.Companion.showText(this.getContext(), "录音时间太短", 0);
                        this.audioRecordListener.onRecordCancel();
                        this.progressBar.resetProgress();
                    } else {
                        this.state = 2;
                        this.audioRecordListener.onRecordFinish(this.getRecordFilePath(), this.duration);
                    }
                    this.updateUi();
                } else if (this.state == 0) {
                    // The ring animation starts before recording; if startRecord fails, its
                    // stopRecord call cancels the animation again.
                    this.startProgressAnimation();
                    this.startRecord();
                }

            }
        });
    }

    public final void pausePlayback() {
        this.stopRecordAnimation();
        this.audioPlayer.pause();
        this.countdownHandler.removeMessages(0);
        this.state = 2;
        // countdown returns to the full duration so the next playback counts down from the start.
        this.countdown = this.duration;
        this.updateUi();
    }

    public final void playAudio(String path) {
        this.startRecordAnimation();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The completion and error callbacks both return the view to state 2 with a full
        // countdown, in the same way as pausePlayback.
        this.audioPlayer.setOnCompletionListener(player -> {
            this.stopRecordAnimation();
            this.countdownHandler.removeMessages(0);
            this.countdown = this.duration;
            this.state = 2;
            this.updateUi();
        });
        this.audioPlayer.setOnErrorListener((mp, what, extra) -> {
            this.stopRecordAnimation();
            this.countdownHandler.removeMessages(0);
            this.countdown = this.duration;
            this.state = 2;
            this.updateUi();
            return false;
        });

        this.audioPlayer.playPath(path, false);
        // Entering state 3 makes updateUi run animatePlayback(countdown). The text countdown
        // begins one second later through CountdownHandler.
        this.state = 3;
        this.updateUi();
        this.countdownHandler.sendEmptyMessageDelayed(0, 1000L);
    }

    public final void startRecord() {
        this.startRecordAnimation();
        // A new recordFile is created on each start, so an earlier recording's file is not
        // overwritten.
        this.createRecordFiles();
        this.duration = 0;
        this.recording = true;
        // The recognizer branch records through iFlytek and encodes its PCM callbacks. The else
        // branch records directly with Mp3Recorder. In both branches, a failure stops everything,
        // returns to state 0 and shows a toast.
        if (asrMode != SpeechProvider.CLOSED.getCode() && asrMode != SpeechProvider.BAIDU.getCode()) {
            this.asrRecorder.setRecordFile(this.recordFile);
            this.asrRecorder.initEncoder();
            this.setRecognizerParams();
            int code = this.speechRecognizer.startListening(this.recognizerListener);
            if (code != 0) {
                this.stopRecord();
                this.state = 0;
                CustomToast.Companion.showResource(this.getContext(), StringIds.audio_record_failed, 0);
            } else {
                // The first duration tick is due one second after recording starts.
                this.timerHandler.sendEmptyMessageDelayed(0, 1000L);
                this.state = 1;
            }
        } else {
            try {
                this.soundRecorder.setRecordFile(this.recordFile);
                this.soundRecorder.start2();
                this.timerHandler.sendEmptyMessageDelayed(0, 1000L);
                this.state = 1;
            } catch (Exception e) {
                this.stopRecord();
                this.state = 0;
                CustomToast.Companion.showResource(this.getContext(), StringIds.audio_record_failed, 0);
            }
        }
        this.updateUi();
    }

    /**
     * Stops both backends whichever one was started, drops any pending timer tick, and cancels the
     * ring animation, which also saves the ring value in savedProgress.
     */
    public void stopRecord() {
        this.stopRecordAnimation();
        this.recording = false;
        this.asrRecorder.finish();
        if (this.speechRecognizer != null && this.speechRecognizer.isListening()) {
            this.speechRecognizer.stopListening();
        }

        if (this.soundRecorder != null) {
            this.soundRecorder.stop2();
        }

        if (this.timerHandler != null) {
            this.timerHandler.removeMessages(0);
        }

        this.cancelProgressAnimation();
    }

    public final void setRecognizerParams() {
        this.speechRecognizer.setParameter("params", null);
        this.speechRecognizer.setParameter("engine_type", "cloud");
        this.speechRecognizer.setParameter("result_type", "json");
        this.speechRecognizer.setParameter("language", "zh_cn");
        this.speechRecognizer.setParameter("accent", "mandarin");
        this.speechRecognizer.setParameter("vad_bos", "9999");
        this.speechRecognizer.setParameter("vad_eos", "9999");
        this.speechRecognizer.setParameter("asr_ptt", "1");
        this.speechRecognizer.setParameter("audio_format", "pcm");
        // translateTempFile must already exist, so createRecordFiles has to run before this
        // method, as startRecord does.
        this.speechRecognizer.setParameter("asr_audio_path", this.translateTempFile.getAbsolutePath());
    }

    public final void updateUi() {
        switch (this.state) {
            case 0:
                this.timeText.setText("0s");
                this.startImage.setImageResource(DrawableIds.im_greet_start_record_selector);
                this.startText.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.timeText.setText(this.duration + "s");
                this.startImage.setImageResource(DrawableIds.im_greet_stop_record_selector);
                this.startText.setVisibility(View.INVISIBLE);
                break;
            case 2:
                this.timeText.setText(this.duration + "s");
                this.startImage.setImageResource(DrawableIds.im_greet_play_audio_selector);
                this.startText.setVisibility(View.INVISIBLE);
                // The ring is pinned to the value captured at stop, and the animator is then
                // cancelled so it cannot move the ring further.
                this.progressBar.setProgress(this.savedProgress);
                this.cancelProgressAnimation();
                break;
            case 3:
                this.timeText.setText(this.duration + "s");
                this.startImage.setImageResource(DrawableIds.im_greet_stop_record_selector);
                this.startText.setVisibility(View.INVISIBLE);
                // No break follows, but this is the last case.
                this.animatePlayback(this.countdown);
        }

    }

    public void release() {
        if (this.speechRecognizer != null) {
            this.speechRecognizer.stopListening();
            this.speechRecognizer.cancel();
            // The recognizer is stopped, cancelled and destroyed in that order before the player
            // and handlers are cleared.
            this.speechRecognizer.destroy();
        }
        this.asrRecorder.finish();

        this.audioPlayer.reset();
        this.countdownHandler.removeMessages(0);
        if (this.soundRecorder != null) {
            this.soundRecorder.stop2();
        }
        this.soundRecorder = null;
        this.timerHandler.removeMessages(0);
        // timerHandler and soundRecorder are nulled here, and stopRecord checks both for null.
        this.timerHandler = null;
    }

    public void reset() {
        // Playback is paused first so the player and countdown stop before the recording file is
        // deleted.
        this.pausePlayback();
        this.duration = 0;
        this.countdown = 0;
        this.progressBar.resetProgress();
        this.state = 0;
        this.deleteRecordFile();
        this.audioRecordListener.onRecordCancel();
        this.updateUi();
    }

    public final void startRecordAnimation() {
        this.leftStartView.setVisibility(View.GONE);
        this.rightStartView.setVisibility(View.GONE);
        this.leftAnimationView.setVisibility(View.VISIBLE);
        this.rightAnimationView.setVisibility(View.VISIBLE);
        // Both animation image views must hold AnimationDrawable drawables, or these casts throw.
        this.leftAnimation = (AnimationDrawable)this.leftAnimationView.getDrawable();
        this.leftAnimation.start();
        this.rightAnimation = (AnimationDrawable)this.rightAnimationView.getDrawable();
        this.rightAnimation.start();
    }

    public final void startProgressAnimation() {
        if (this.progressAnimator == null) {
            // The "progress" property makes the animator call the progress bar's setProgress with
            // each animated value.
            this.progressAnimator = ObjectAnimator.ofFloat(this.progressBar, "progress", new float[]{0.0F, 1.0F});
            this.progressAnimator.setInterpolator(new LinearInterpolator());
        }

        this.progressAnimator.setFloatValues(0.0F, 1f);
        // The ring takes maxDuration seconds to fill; for example, 60 gives 60000 ms, so it fills
        // as RecordTimerHandler reaches its limit.
        this.progressAnimator.setDuration(this.maxDuration * 1000);
        this.progressAnimator.start();
    }

    public final void animatePlayback(int second) {
        if (this.progressAnimator == null) {
            this.progressAnimator = ObjectAnimator.ofFloat(this.progressBar, "progress", new float[]{this.savedProgress.floatValue(), 0.0F});
            this.progressAnimator.setInterpolator(new LinearInterpolator());
        }

        this.progressAnimator.setFloatValues(this.savedProgress.floatValue(), 0.0F);
        // For example, a 15 s recording stopped with the ring at 0.25 gives countdown 15, so the
        // ring drains from 0.25 to 0 over 15000 ms.
        this.progressAnimator.setDuration(second * 1000);
        this.progressAnimator.start();
    }

    public final void stopRecordAnimation() {
        this.leftStartView.setVisibility(View.VISIBLE);
        this.rightStartView.setVisibility(View.VISIBLE);
        this.leftAnimationView.setVisibility(View.GONE);
        this.rightAnimationView.setVisibility(View.GONE);
        if (this.leftAnimation != null && this.rightAnimation != null) {
            this.leftAnimation.stop();
            this.rightAnimation.stop();
        }
    }

    public final void cancelProgressAnimation() {
        // The ring value is saved before cancelling, so later code can restore the ring to the
        // exact point where it stopped.
        this.savedProgress = this.progressBar.getProgress();
        if (this.progressAnimator != null) {
            this.progressAnimator.cancel();
            this.progressAnimator = null;
        }

    }

    /**
     * Joins the first candidate word of each entry in the "ws" array. For example,
     * {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]} yields "ab". A parse error is logged and
     * returns whatever text was collected before it.
     */
    public final String parseResult(String content) {
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNullOrEmpty(content)) {
            return builder.toString();
        } else {
            try {
                JSONTokener tokener = new JSONTokener(content);
                JSONObject json = new JSONObject(tokener);
                JSONArray wsArr = json.getJSONArray("ws");

                for(int j = 0; j < wsArr.length(); ++j) {
                    JSONObject wsObj = wsArr.getJSONObject(j);
                    JSONArray cwJsonArr = wsObj.getJSONArray("cw");
                    JSONObject cwObj = cwJsonArr.getJSONObject(0);
                    String str = cwObj.getString("w");
                    builder.append(str);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return builder.toString();
        }
    }

    public final void createRecordFiles() {
        // The file is named from a hash of the current time in milliseconds, in the chat audio
        // directory.
        this.recordFile = new File(FileManager.getChatAudioDir(), HashUtil.md5String(String.valueOf(System.currentTimeMillis())));
        if (!this.recordFile.exists()) {
            try {
                this.recordFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The recognizer's audio path uses one fixed file in the external cache, reused on every
        // recording.
        this.translateTempFile = new File(this.context.getExternalCacheDir(), "translate_temp.pcm");
        if (!this.translateTempFile.exists()) {
            try {
                this.translateTempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public final void deleteRecordFile() {
        if (this.recordFile != null && this.recordFile.exists()) {
            this.recordFile.delete();
        }
    }

    public interface AudioRecordListener {
       void onRecordFinish(String path, int duration);

       void onRecordCancel();

       void onPermissionDenied(int requestCode);

       void onRecognizeFinish(boolean isLast);
    }

    /**
     * Holds the view only weakly so that pending delayed messages do not keep a detached view
     * alive.
     */
    public static class CountdownHandler extends Handler {
        public WeakReference<GreetAudioRecordView> viewRef;

        public CountdownHandler(GreetAudioRecordView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GreetAudioRecordView view = (GreetAudioRecordView)this.viewRef.get();
            if (view != null) {
                view.countdown--;
                view.timeText.setText(view.countdown + "s");
                // Each tick decrements and re-posts while time remains; for example, countdown 3
                // shows 2, 1, 0 and then stops.
                if (view.countdown > 0) {
                    this.sendEmptyMessageDelayed(0, 1000L);
                }

            }
        }
    }

    public static class RecordTimerHandler extends Handler {
        public int limit = 0;
        public WeakReference<GreetAudioRecordView> viewRef;

        /**
         * limit is copied once at construction, so a later change to maxDuration does not affect
         * it.
         */
        public RecordTimerHandler(GreetAudioRecordView view, int limit) {
            this.viewRef = new WeakReference<>(view);
            this.limit = limit;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GreetAudioRecordView view = (GreetAudioRecordView)this.viewRef.get();
            if (view != null && view.recording) {
                ++view.duration;
                // For example, with limit 60, the sixtieth tick makes duration 60, so recording
                // stops and is reported as finished.
                if (view.duration >= this.limit) {
                    view.stopRecord();
                    view.recording = false;
                    // The finish is reported only if the view is still in state 1; a recognizer
                    // callback may already have moved it to another state.
                    if (view.state == 1) {
                        view.state = 2;
                        view.countdown = view.duration;
                        view.audioRecordListener.onRecordFinish(view.getRecordFilePath(), view.duration);
                    }
                    view.updateUi();
                } else if (view.state == 1) {
                    // countdown tracks duration so that playback starts from the full recorded
                    // length.
                    view.countdown = view.duration;
                    view.timeText.setText(view.duration + "s");
                }
                // After the limit is reached, this re-post comes after stopRecord has cleared
                // recording, so that next tick does nothing and no further tick is posted.
                sendEmptyMessageDelayed(0, 1000L);
            }
        }
    }
}
