/*
 * Bridges Cordova calls to Android's TextToSpeech engine through "speak" and "stop" actions. The
 * engine is created lazily by the first speak call and reports readiness through onInit, which
 * answers that stored callback; only a later speak call actually voices text. Each utterance gets
 * an id held in currentUtteranceId, and the progress listener acts only when a callback's id still
 * matches it, so a flushed or stopped utterance cannot emit events for its successor. Events reach
 * JavaScript as {event, message} objects on the kept-open speak callback, which speak, stop, the
 * listener and onInit all share.
 */
package com.raltanix.ttsplayer;

import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTSPlayer extends CordovaPlugin implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    /**
     * Set only by a successful onInit; until then speak re-creates the engine and stop replies
     * with an error.
     */
    private boolean isInitialized = false;
    /**
     * Null when nothing is playing; cleared by onDone, onError, onStop and stop.
     */
    private String currentUtteranceId = null;
    /**
     * Callback of the most recent speak call; the init outcome and every progress event are sent
     * through it.
     */
    private CallbackContext speakCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("speak")) {
            this.speak(args, callbackContext);
            return true;
        } else if (action.equals("stop")) {
            this.stop(callbackContext);
            return true;
        }
        return false;
    }

    private void speak(JSONArray args, CallbackContext callbackContext) {
        if (!isInitialized) {
            // An engine whose init did not succeed is shut down before being replaced, so only one
            // engine is held.
            if (tts != null) {
                tts.shutdown();
            }
            // The text and options of this call are not used; this callback instead receives
            // success or error from onInit.
            tts = new TextToSpeech(cordova.getActivity().getApplicationContext(), this);
            speakCallbackContext = callbackContext;
        } else {
            try {
                // 如果已有正在播放的音频，则发送 "interrupted" 事件，然后停止播放
                if (currentUtteranceId != null) {
                    sendInterruptedEvent();
                    tts.stop();
                }

                // A missing text or options object throws JSONException, which the catch below
                // turns into an error reply.
                String text = args.getString(0);
                JSONObject options = args.getJSONObject(1);
                // Example: options {"rate":1.5} with no locale speak zh-CN at rate 1.5 and the
                // default pitch 1.0.
                String locale = options.optString("locale", "zh-CN");
                float rate = (float) options.optDouble("rate", 1.0);
                float pitch = (float) options.optDouble("pitch", 1.0);

                Locale locObj = Locale.forLanguageTag(locale);
                int result = tts.setLanguage(locObj);
                // Missing or unsupported languages fail here, before rate, pitch or the stored
                // callback are changed.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    callbackContext.error("不支持的语言: " + locale);
                    return;
                }

                tts.setSpeechRate(rate);
                tts.setPitch(pitch);

                // 保存当前调用的 CallbackContext
                this.speakCallbackContext = callbackContext;

                // 设置唯一的 utteranceId
                currentUtteranceId = "utterance_" + System.currentTimeMillis();

                // The listener is replaced on every speak; the id checks inside it make callbacks
                // for earlier ids do nothing. An id is built from the clock, e.g. a reading of
                // 1234 gives "utterance_1234".
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        if (utteranceId.equals(currentUtteranceId)) {
                            sendEvent("start", "开始播放");
                        }
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        if (utteranceId.equals(currentUtteranceId)) {
                            currentUtteranceId = null;
                            sendEvent("end", "播放完成");
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        if (utteranceId.equals(currentUtteranceId)) {
                            currentUtteranceId = null;
                            // An error ends the utterance with an error reply rather than an event
                            // object.
                            speakCallbackContext.error("播放错误");
                        }
                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        if (utteranceId.equals(currentUtteranceId)) {
                            currentUtteranceId = null;
                            // A stop that was not an interruption sends no event.
                            if (interrupted) {
                                sendEvent("interrupted", "播放被中断");
                            }
                        }
                    }
                });

                Bundle params = new Bundle();
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, currentUtteranceId);

                // API 21 and later take a Bundle plus an explicit id; older versions carry the id
                // in a HashMap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops anything still queued, so only this utterance plays.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, currentUtteranceId);
                } else {
                    HashMap<String, String> paramsMap = new HashMap<>();
                    paramsMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, currentUtteranceId);
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, paramsMap);
                }

                // 不立即回调，因为我们将使用多次回调
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                // NO_RESULT with keepCallback holds the JavaScript callback open so start, end and
                // interrupted events can arrive on it later.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

            } catch (Exception e) {
                callbackContext.error("错误: " + e.getMessage());
            }
        }
    }

    /**
     * Uses the stored callback, so the event goes to the caller whose playback is being cut off,
     * before speak replaces it.
     */
    private void sendInterruptedEvent() {
        if (speakCallbackContext != null) {
            try {
                JSONObject eventObj = new JSONObject();
                eventObj.put("event", "interrupted");
                eventObj.put("message", "播放被新请求中断");

                PluginResult eventResult = new PluginResult(PluginResult.Status.OK, eventObj);
                eventResult.setKeepCallback(true);
                speakCallbackContext.sendPluginResult(eventResult);
            } catch (JSONException e) {
                speakCallbackContext.error("JSON 解析错误: " + e.getMessage());
            }
        }
    }

    private void sendEvent(String eventType, String message) {
        try {
            JSONObject eventObj = new JSONObject();
            eventObj.put("event", eventType);
            eventObj.put("message", message);

            PluginResult eventResult = new PluginResult(PluginResult.Status.OK, eventObj);
            // keepCallback keeps the callback usable for further events; a JSON failure instead
            // ends it with an error.
            eventResult.setKeepCallback(true);
            speakCallbackContext.sendPluginResult(eventResult);
        } catch (JSONException e) {
            speakCallbackContext.error("JSON 解析错误: " + e.getMessage());
        }
    }

    private void stop(CallbackContext callbackContext) {
        if (isInitialized && tts != null) {
            if (currentUtteranceId != null) {
                // 通知前端当前播放被中断
                sendInterruptedEvent();
                // Clearing the id before tts.stop keeps the listener's onStop from sending a
                // second interrupted event for the same utterance.
                currentUtteranceId = null;
            }
            tts.stop();
            callbackContext.success();
        } else {
            callbackContext.error("TTS 未初始化");
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            isInitialized = true;
            if (speakCallbackContext != null) {
                // success without keepCallback completes the initializing speak call; the caller
                // must call speak again to play text.
                speakCallbackContext.success();
            }
        } else {
            if (speakCallbackContext != null) {
                // The numeric status is appended, e.g. "初始化失败: -1" for TextToSpeech.ERROR.
                speakCallbackContext.error("初始化失败: " + status);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }
}
