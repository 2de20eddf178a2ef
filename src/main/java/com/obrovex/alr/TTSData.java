/*
 * Runs a single text-to-speech reading session over static state: startTTS builds the engine, the
 * dialog, a wake lock and the audio or call listeners, and stopTTS0 tears them all down again.
 * Once the engine reports ready, continueTTS1 moves currentPoint forward through
 * AlApp.ourInstance.getNextPointTTS and speaks its text, keeping the earlier point in prevPoint.
 * Pausing never halts the engine; it mutes the music stream, and while paused continueTTS1 queues
 * silence instead of text. Speed and volume steps act only while a session is unpaused, and the
 * speech rate is kept in the low 16 bits of a preference. Interruptions are handled either through
 * audio focus or through phone call state, chosen by bit 0 of another preference.
 */
package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

import java.util.HashMap;

public class TTSData {
    /**
     * Null when no session exists; startTTS refuses to start while it is set, and stopTTS0 clears
     * it.
     */
    public static TextToSpeech mTts;
    /**
     * currentPoint is the position being read; prevPoint keeps its value from before the last
     * advance so it can be put back after a stretch of silence.
     */
    private static TTSPoint currentPoint = new TTSPoint();
    private static TTSPoint prevPoint = new TTSPoint();
    public static long timestart;
    /**
     * paused means the music stream was muted by pauseTTS; audiopaused marks that the pause came
     * from focus loss or a call, so only such pauses are lifted automatically.
     */
    private static boolean paused = false;
    private static boolean audiopaused = false;
    public static boolean isShow = false;
    private static AudioManager am = null;
    private static int maxVolume = 0;
    /**
     * Speak parameters shared by every speak and playSilence call: the music stream and one fixed
     * utterance id, filled in onInit.
     */
    private static HashMap<String, String> myHashAlarm = new HashMap<String, String>();

    /**
     * Upper bound of the stored rate in percent, that is a speech rate of 3.9.
     */
    private static final int MAX_SPEED = 390;
    /**
     * Becomes true only once onInit has run; until then stopTTS0 does nothing.
     */
    private static boolean isStartTTS = false;
    private static PhoneStateListener phoneListener0 = null;
    private static AudioManager.OnAudioFocusChangeListener afChangeListener = null;
    private static IntentFilter intentFilterNoisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private static NoisyAudioReceiver myNoisyAudioStreamReceiver = null;
    public static ALTTSDialog visTTS = null;
    private static android.os.PowerManager.WakeLock wakeLock = null;

    /**
     * Read from bit 0 of keymain_ttstune at each start: true uses audio focus, false uses a phone
     * call listener.
     */
    private static boolean workWithAudioManager = true;

    public static boolean isPaused() {
        return paused;
    }

    /**
     * Acts only on a session whose engine has finished init; it unmutes first so the stream is not
     * left silent, then undoes what startTTS set up and returns true, or returns false when
     * nothing was torn down.
     */
    public synchronized static boolean stopTTS0(AlReader3Activity act) {
        if (isStartTTS && mTts != null) {
            muteOff();
            // Each teardown step has its own try so that a failure in one still lets the later
            // steps run.
            try {
                act.unregisterReceiver(myNoisyAudioStreamReceiver);
                APIWrap.unregisterMediaButtonEventReceiver(act, getAU(act));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Undoes whichever interruption mechanism startTTS chose for this session.
            if (workWithAudioManager)
                try {
                    Log.e("TTSData", "abandon AUDIOFOCUS");
                    getAU(act).abandonAudioFocus(afChangeListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            else {
                try {
                    if (phoneListener0 != null)
                        ((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener0, PhoneStateListener.LISTEN_NONE);
                    phoneListener0 = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (wakeLock != null)
                    wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The engine is stopped while it is speaking and shut down in every case before the
                // reference is dropped.
                if (mTts != null){
                    if (mTts.isSpeaking())
                        mTts.stop();
                    mTts.shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mTts = null;
            AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TEXT;
            return true;
        }

        return false;
    }

    /**
     * Toggles the pause by muting or unmuting the music stream while the engine keeps running;
     * timestart is reset on every call.
     */
    public static void pauseTTS() {
        timestart = System.currentTimeMillis();
        try {
            if (mTts!= null) {
                if (paused) {
                    // When resuming after silence was queued, currentPoint is overwritten with the
                    // saved prevPoint.
                    if (isPlaySilent)
                        prevPoint.copy2prev(currentPoint);
                    muteOff();
                } else {
                    muteOn();
                }
                paused = !paused;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isSpeaking() {
        boolean res = false;
        try {
            if (mTts != null)
                res = mTts.isSpeaking();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Raises the rate by 10 percent, but only while speaking and not paused; the new rate goes
     * both to the engine and to the preference.
     */
    public static boolean incSpeed() {
        int speed;
        boolean res = false;
        try {
            if (paused)
                return false;
            if (mTts!= null && mTts.isSpeaking()) {
                speed = PrefManager.getInt(R.string.keymain_tts);
                // the low 16 bits hold the speech rate in percent
                int rate = (speed & 65535);
                if (rate < MAX_SPEED) {
                    rate += 10;
                    mTts.setSpeechRate((float) (rate / 100f));
                    // Only the low 16 bits are replaced: a stored 380 becomes 390 and the engine
                    // gets 3.9f, after which 390 is no longer below MAX_SPEED and further calls
                    // return false.
                    speed = (speed & (~65535)) | rate;
                    PrefManager.setInt(R.string.keymain_tts, speed);
                    res = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static boolean decSpeed() {
        int speed;
        boolean res = false;
        try {
            if (paused)
                return false;

            if (mTts!= null && mTts.isSpeaking()) {
                speed = PrefManager.getInt(R.string.keymain_tts);
                int rate = speed & 65535;
                // The floor is 10, a rate of 0.1: from 20 one step gives 10, then calls return
                // false.
                if (rate > 10) {
                    rate -= 10;
                    mTts.setSpeechRate((float) rate / 100f);
                    speed = (speed & (~65535)) | rate;
                    PrefManager.setInt(R.string.keymain_tts, speed);
                    res = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Caches the AudioManager and the music stream maximum on first use, taking them from
     * whichever activity is passed first.
     */
    private static AudioManager getAU(AlReader3Activity act) {
        if (am == null) {
            am = (AudioManager)act.getSystemService(Context.AUDIO_SERVICE);

            if (am != null)
                maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        return am;
    }

    /**
     * Uses the activity behind visTTS, so this must not run before startTTS has created the
     * dialog.
     */
    private static void muteOn() {
        getAU(visTTS.getAct()).setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    private static void muteOff() {
        getAU(visTTS.getAct()).setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * Returns true whenever an AudioManager is available, even when paused or already at maxVolume
     * and nothing changes.
     */
    public static boolean incVolume(AlReader3Activity act) {
        boolean res = false;
        if (getAU(act) != null) {
            res = true;
            if (!paused) {
                int res0=getAU(act).getStreamVolume(AudioManager.STREAM_MUSIC);
                if (res0 < maxVolume)
                    getAU(act).setStreamVolume(AudioManager.STREAM_MUSIC, res0 + 1, 0);
            }
        }

        return res;
    }

    public static boolean decVolume(AlReader3Activity act) {
        boolean res = false;
        if (getAU(act) != null) {
            res = true;
            if (!paused) {
                int res0=getAU(act).getStreamVolume(AudioManager.STREAM_MUSIC);
                // Never lowers the volume below 1, so the stream is not silenced this way.
                if (res0 > 1)
                    getAU(act).setStreamVolume(AudioManager.STREAM_MUSIC, res0 - 1, 0);
            }
        }

        return res;
    }

    @SuppressLint("InlinedApi")
    public synchronized static boolean startTTS(final AlReader3Activity act, boolean ref) {
        timestart = System.currentTimeMillis();
        boolean result = true;

        workWithAudioManager = 1 == (PrefManager.getInt(R.string.keymain_ttstune) & 1);
        if (AlApp.IS_API >= 24) {
            try {
                // On API 24 and above a raw resource named silence is played once through
                // MediaPlayer before speech starts.
                MediaPlayer.create(act.getApplicationContext(),act.getResources().getIdentifier("silence", "raw", act.getPackageName())).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (workWithAudioManager) {
            if (afChangeListener == null) {
                afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {

                        // Permanent loss ends the whole session through the dialog.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            Log.e("TTSData", "AudioManager.AUDIOFOCUS_LOSS");
                            visTTS.stopTTS();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            Log.e("TTSData", "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                            // Transient loss pauses only a running session and records that the
                            // pause came from focus.
                            if (mTts != null && !paused) {
                                pauseTTS();
                                audiopaused = true;
                            }
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            Log.e("TTSData", "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            Log.e("TTSData", "AudioManager.AUDIOFOCUS_GAIN");
                            // Regaining focus resumes only a pause that focus loss caused, not one
                            // the user chose.
                            if (mTts != null && paused && audiopaused) {
                                pauseTTS();
                                audiopaused = false;
                            }
                        }
                    }
                };
            }
            Log.e("TTSData", "request AUDIOFOCUS");
            // Refusal returns before any engine, dialog or receiver is created, so there is
            // nothing to undo.
            if (getAU(act).requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("TTSData", "request AUDIOFOCUS false");
                return false;
            } else {
                Log.e("TTSData", "request AUDIOFOCUS true");
            }
        }

        // A fresh start always begins unpaused, even if the last session ended while paused.
        paused = false;
        try {
            if (mTts == null) {
                isStartTTS = false;
                mTts = new TextToSpeech(act, new TextToSpeech.OnInitListener() {
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            mTts.setOnUtteranceCompletedListener(act);
                            int speed = PrefManager.getInt(R.string.keymain_tts);
                            int rate = (speed & 65535);
                            // A stored rate outside 10..390 falls back to normal speed 1.0.
                            if (rate>=10 && rate<=MAX_SPEED)
                                mTts.setSpeechRate((float)rate/100f);
                            else
                                mTts.setSpeechRate(1f);
                            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"END MESSAGE");

                            // The first queued item is 300 ms of silence and is flagged as such
                            // through isPlaySilent.
                            isPlaySilent = true;
                            mTts.playSilence(300, TextToSpeech.QUEUE_FLUSH, myHashAlarm);

                            // All three indices start one before the start point, e.g. a start
                            // point of 500 gives 499.
                            currentPoint.currentVisual = currentPoint.speakEnd = currentPoint.speakStart = AlApp.main_calc.getStartPoint() - 1;

                            currentPoint.copy2prev(prevPoint);
                        } else {
                            // On failure the session is undone through stopTTS0 and mTts is
                            // cleared.
                            isStartTTS = true;
                            stopTTS0(act);
                            mTts = null;
                        }
                        // Set on both paths, so stopTTS0 can run from the failure branch above and
                        // afterwards.
                        isStartTTS = true;
                    }
                });

                isShow = true;

                try {
                    visTTS = new ALTTSDialog(act);
                    if (visTTS != null) {
                        visTTS.show();
                        try {
                            // A partial wake lock is created only once the dialog exists and is
                            // held until stopTTS0.
                            wakeLock = ((android.os.PowerManager) act.getSystemService(Context.POWER_SERVICE)).newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "ARTTS");
                        } catch (Exception e) {
                            e.printStackTrace();
                            wakeLock = null;
                        }
                        if (wakeLock != null)
                            wakeLock.acquire();
                    }

                    if (!workWithAudioManager)
                    try {
                        phoneListener0 = new PhoneStateListener() {
                            @Override
                            public void onCallStateChanged(int state, String incomingNumber){
                                Log.e("TTSData", "PHONESTATE"+Integer.toString(state));
                                if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    if (mTts != null && !paused) {
                                        pauseTTS();
                                        audiopaused = true;
                                    }
                                } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                                    if (mTts != null && paused && audiopaused) {
                                        pauseTTS();
                                        audiopaused = false;
                                    }
                                }
                            }
                        };
                        ((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener0, PhoneStateListener.LISTEN_CALL_STATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    APIWrap.registerMediaButtonEventReceiver(act, getAU(act));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // An engine already exists, so no second session is started.
                result = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        // Unmutes, listens for audio becoming noisy and switches the screen to TTS mode only on a
        // successful start.
        if (result) {
            muteOff();
            try {
                myNoisyAudioStreamReceiver = new NoisyAudioReceiver();
                act.registerReceiver(myNoisyAudioStreamReceiver, intentFilterNoisy);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlApp.SCREEN_MODE = AlApp.SCREEN_MODE_TTS;
        }
        return result;
    }

    /**
     * True while the last queued item is silence rather than text.
     */
    private static boolean isPlaySilent = false;

    /**
     * Meant to run after each finished utterance: while paused it queues silence, otherwise it
     * saves the current point and advances to the next one.
     */
    public static TTSPoint continueTTS1() {

        if (paused) {
            isPlaySilent = true;
            muteOff();
            // One second of muted silence keeps the engine queue busy with the same utterance id
            // while the stream is paused.
            mTts.playSilence(1000, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        } else {
            isPlaySilent = false;
            // currentPoint is copied into prevPoint before it is advanced.
            currentPoint.copy2prev(prevPoint);
            AlApp.ourInstance.getNextPointTTS(currentPoint);
            // Text is spoken only when currentVisual is 0 after the advance; currentVisual is then
            // set to speakStart.
            if (currentPoint.currentVisual == 0) {
                currentPoint.currentVisual = currentPoint.speakStart;
                mTts.speak(currentPoint.text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            }
        }

        return currentPoint;
    }

}
