/*
 * Drives the one-key login flow end to end. The page calls MobileLoginPlugin through the Bridge,
 * the Intent it starts is used to build OneKeyLoginActivity, and the auth page appears as the
 * latest dialog. The test finds views on that dialog by their text and taps them. Replies reach
 * the page later, so replies() polls the Bridge into a shared buffer while idling the main looper.
 * The telephony shadow controls the outcome: the line number decides whether a number comes back,
 * and the SIM state decides whether the flow fails at once.
 */
package com.syrelia.mytel;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.privotra.app.Bridge;
import com.privotra.app.MainActivity;
import com.privotra.app.R;
import com.syrelia.mytel.login.OneKeyLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page calls MobileLoginPlugin, OneKeyLoginActivity shows the auth page, results come back to the page. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {
    /**
     * The line number and SIM state are set through this shadow before open, so the login flow
     * sees them.
     */
    private final ShadowTelephonyManager phone = shadowOf((TelephonyManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
    /**
     * Arguments with a secret key and privacy_state true; wxLoginNeedsTerms leaves out
     * privacy_state and must tick the terms checkbox itself.
     */
    private static final String CHECKED = "{\"mySECRET_KEY\":\"k\",\"privacy_state\":true}";
    /**
     * The buffer collects every polled reply, so earlier replies stay visible to later checks
     * within a test.
     */
    private final StringBuilder replies = new StringBuilder();
    private Bridge bridge;
    private ActivityController<OneKeyLoginActivity> screen;
    private OneKeyLoginActivity login;

    /**
     * Each call makes a new MainActivity and Bridge, so a second open in the same test starts a
     * fresh flow.
     */
    private void open(String args) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = new Bridge(main);
        bridge.exec("MobileLoginPlugin", "oneKeyLogin", "[" + args + "]");
        // The plugin starts the login screen with an Intent, which Robolectric records instead of
        // launching, so it is built here with that Intent.
        screen = Robolectric.buildActivity(OneKeyLoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        login = screen.get();
    }

    private Dialog page() {
        return ShadowDialog.getLatestDialog();
    }

    private View find(String text) {
        ArrayList<View> views = new ArrayList<>();
        page().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // If no view has this text, get(0) throws and fails the test.
        return views.get(0);
    }

    /** What the page has received so far, waiting up to 5 s for text sent from a background thread. */
    private String replies(String text) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; each round idles the main looper so that posted
        // work runs before polling.
        for (int i = 0; i < 100 && replies.indexOf(text) < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            replies.append(bridge.poll());
            Thread.sleep(50);
        }
        return replies.toString();
    }

    /**
     * A flow is closed when the reply has arrived, the dialog is hidden and the activity is
     * finishing.
     */
    private void assertClosed(String reply) throws InterruptedException {
        assertTrue(replies(reply).contains(reply));
        assertFalse(page().isShowing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void numberReachesPage() throws Exception {
        phone.setLine1Number("13912345678");
        open(CHECKED);
        find("本机号码一键登录").performClick();
        // The line number set on the shadow is what reaches the page.
        assertClosed("13912345678");
    }

    @Test
    public void loginTappedTwiceThenClosedReportsNoFailure() throws Exception {
        phone.setLine1Number("13912345678");
        open(CHECKED);
        find("本机号码一键登录").performClick();
        find("本机号码一键登录").performClick();
        assertClosed("13912345678");
        screen.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After destroy and 5 s of main-looper time, the page has received no failure reply, so a
        // second tap followed by closing leaves no late timeout.
        assertFalse(replies.append(bridge.poll()).toString().contains("一键登录失败"));
    }

    @Test
    public void wxLoginNeedsTerms() throws Exception {
        // hasWx makes the dialog show the wx view; without privacy_state, the first tap only shows
        // a toast.
        open("{\"mySECRET_KEY\":\"k\",\"hasWx\":true}");
        View wx = page().findViewById(R.id.wx);
        wx.performClick();
        assertEquals("同意服务条款才可以登录", ShadowToast.getTextOfLatestToast());
        find("我已阅读并同意").performClick();
        wx.performClick();
        assertTrue(replies("wx|").contains("wx|点击微信登录"));
    }

    @Test
    public void switchToSmsAndBack() throws Exception {
        open(CHECKED);
        find("切换到短信登录").performClick();
        // Switching to SMS closes the flow with a "1|" reply.
        assertClosed("1|切换到短信登录方式");
        open(CHECKED);
        page().onBackPressed();
        // Pressing back on the dialog closes the flow with code 700000.
        assertClosed("700000");
    }

    @Test
    public void noTokenWithin5s() throws Exception {
        open(CHECKED);
        find("本机号码一键登录").performClick();
        // No line number is set, so no number arrives; 5 s of main-looper time triggers the "0|"
        // failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertClosed("0|一键登录失败切换到其他登录方式");
    }

    @Test
    public void tokenFailsBeforeAndAfterPageOpened() throws Exception {
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        open(CHECKED);
        // With no SIM, the flow fails with "999|" as soon as it opens, before any tap.
        assertTrue(replies("999|").contains("999|一键登录失败切换到其他登录方式"));
        assertTrue(login.isFinishing());
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setLine1Number("13912345678");
        // The number is available, but the arguments have no mySECRET_KEY, and the tap still ends
        // in the "0|" failure.
        open("{\"privacy_state\":true}");
        find("本机号码一键登录").performClick();
        assertTrue(replies("0|").contains("0|一键登录失败切换到其他登录方式"));
        assertTrue(login.isFinishing());
    }
}
