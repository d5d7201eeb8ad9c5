/*
 * Exercises the TTSPlayer and ForceVibration plugins through the page-side Bridge on a freshly
 * started MainActivity, with the Robolectric shadows standing in for the speech engine and the
 * vibrator. Each reply uses Cordova's encoding: a length, then S or F, the keep-callback flag, the
 * status, the callback id and the payload. For example, "18 S01 TTSPlayer2 sOK" has 18 characters
 * after the first space. Callback ids count up per service within each test, because Bridge
 * numbers its calls.
 */
package com.raltanix;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.privotra.app.Bridge;
import com.privotra.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    private Bridge bridge;

    @Before
    public void start() throws Exception {
        bridge = new Bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * The text is placed between quotes without escaping, so it must not contain quotes or
     * backslashes.
     */
    private String speak(String text, String options) {
        return bridge.exec("TTSPlayer", "speak", "[\"" + text + "\"," + options + "]");
    }

    @Test
    public void speakStartsTheEngineThenSpeaksWithEvents() throws Exception {
        // Before any engine exists, stop answers with an F09 error on callback 1.
        assertEquals("24 F09 TTSPlayer1 sTTS 未初始化", bridge.exec("TTSPlayer", "stop", "[]"));
        // The first speak returns nothing right away: it creates the engine, and the answer waits
        // for the init callback.
        assertEquals("", speak("你好", "{}"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Firing onInit with SUCCESS delivers OK to callback 2, and poll fetches that later reply.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("18 S01 TTSPlayer2 sOK", bridge.poll());

        // The Chinese locale is marked as available so that the locale option is accepted and set
        // as the engine's language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        assertEquals("", speak("你好", "{\"locale\":\"zh-CN\",\"rate\":1.5}"));
        assertEquals("你好 zh_CN", shadowOf(tts).getLastSpokenText() + " " + shadowOf(tts).getCurrentLanguage());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Running one main-looper task delivers only the start event; S11 keeps callback 3 open
        // for further events.
        main.runOneTask();
        assertEquals("49 S11 TTSPlayer3 {\"event\":\"start\",\"message\":\"开始播放\"}", bridge.poll());
        // The sleep makes the next utterance id differ from the current one.
        Thread.sleep(2); // utterance ids are made from the clock's milliseconds
        // A new speak interrupts the running one, and the interrupted event for callback 3 comes
        // back as the direct reply.
        assertEquals("59 S11 TTSPlayer3 {\"event\":\"interrupted\",\"message\":\"播放被新请求中断\"}", speak("再见", "{}"));
        // Idling runs every queued task, so the start and end events of callback 4 arrive together
        // in one poll.
        main.idle();
        assertEquals("49 S11 TTSPlayer4 {\"event\":\"start\",\"message\":\"开始播放\"}"
                + "47 S11 TTSPlayer4 {\"event\":\"end\",\"message\":\"播放完成\"}", bridge.poll());
        // The unavailable locale fails at once on callback 5.
        assertEquals("29 F09 TTSPlayer5 s不支持的语言: xx-YY", speak("x", "{\"locale\":\"xx-YY\"}"));

        speak("三", "{}");
        String reply = bridge.exec("TTSPlayer", "stop", "[]");
        // Stop first reports the interruption to the speaking callback, then answers OK on its own
        // callback.
        assertTrue(reply, reply.contains("TTSPlayer6 {\"event\":\"interrupted\"") && reply.endsWith("S01 TTSPlayer7 sOK"));
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void failedEngineStartAnswersTheError() {
        speak("你好", "{}");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        // TextToSpeech.ERROR is -1, and that number is included in the failure message.
        assertEquals("25 F09 TTSPlayer1 s初始化失败: -1", bridge.poll());
    }

    @Test
    public void vibrateRunsForTheGivenTimeAndCancelStops() {
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals("23 S01 ForceVibration1 sOK", bridge.exec("ForceVibration", "vibrate", "[300]"));
        assertEquals(300, vibrator.getMilliseconds());
        assertTrue(vibrator.isVibrating());
        assertEquals("23 S01 ForceVibration2 sOK", bridge.exec("ForceVibration", "cancel", "[]"));
        assertFalse(vibrator.isVibrating());

        // With no duration argument, vibrate fails with an error message.
        assertTrue(bridge.exec("ForceVibration", "vibrate", "[]").startsWith("54 F09 ForceVibration3 s震动失败: "));
        vibrator.setHasVibrator(false);
        // Once the shadow reports no vibrator, vibrate fails with a different, fixed message.
        assertEquals("29 F09 ForceVibration4 s设备没有震动硬件", bridge.exec("ForceVibration", "vibrate", "[300]"));
    }
}
