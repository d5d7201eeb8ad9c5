/*
 * Tests FindTool's static helpers under Robolectric: image sizes and default bitmaps derived from
 * the screen width, the network check, the agent-value check, character-limited substrings, and
 * the exit routine. FindTool, AcpConfig and HttpParamTool keep their state in static fields that
 * outlive a single test in the same JVM, so tearDown puts every field these tests touch back to
 * zero, false or null.
 */
package com.cysabex.widget.find.tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydatix.yingqiu.plugins.FindPluginParamBean;
import com.cysabex.widget.find.timer.KeepTool;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.AppData;
import com.velteren.common.util.http.HttpParamTool;
import com.velteren.member.domain.LoginBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * FindTool's helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class FindToolHelpersTest {

	/**
	 * Robolectric's application context, used both as the resource source for the default bitmaps
	 * and to look up system services.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Without these resets, values from one test, such as the image sizes that are only
		// computed once, would carry into the next test.
		AcpConfig.S_scrWidth = 0;
		AcpConfig.S_applicationContext = null;
		AcpConfig.S_applicationPackageName = null;
		AcpConfig.S_agentValue = null;
		HttpParamTool.S_TIME_DIFFERENCE_GET = false;
		FindTool.S_stopAllThread = false;
		FindTool.S_img_width_big = FindTool.S_img_width_small = FindTool.S_img_width_multi = 0;
		FindTool.S_img_height_big = FindTool.S_img_height_team = 0;
		FindTool.S_defaultImgBitmap = FindTool.S_defaultIconBitmap = FindTool.S_defaultTeamBitmap = null;
	}

	/**
	 * The xxhdpi qualifier fixes the display density, so the expected sizes below hold only for a
	 * 1080 px width at that density.
	 */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void imageSizesFromScreenWidthAndDefaultImages() {
		AcpConfig.S_scrWidth = 1080;
		AcpConfig.S_applicationContext = context;
		AcpConfig.S_applicationPackageName = context.getPackageName();
		// The screen width, context and package name are set first so that the call can read them.
		FindTool.initImgStaticVaues(context);
		// These are exact results for the 1080 px width and xxhdpi density, so changing either
		// input changes every expected number.
		assertEquals(966, FindTool.S_img_width_big);
		assertEquals(386, FindTool.S_img_width_small);
		assertEquals(304, FindTool.S_img_width_multi);
		assertEquals(450, FindTool.S_img_height_big);
		assertEquals(90, FindTool.S_img_height_team);
		assertNotNull(FindTool.S_defaultImgBitmap);
		assertNotNull(FindTool.S_defaultIconBitmap);
		assertNotNull(FindTool.S_defaultTeamBitmap);

		// computed once
		AcpConfig.S_scrWidth = 720;
		// The result is still 966, not a value derived from 720: once the sizes are set, a second
		// call does not recompute them from the new width.
		FindTool.initImgStaticVaues(context);
		assertEquals(966, FindTool.S_img_width_big);
	}

	@Test
	public void networkAgentValueAndSubstrings() {
		// Robolectric starts with a connected default network, so the check passes before any
		// change.
		assertTrue(FindTool.isNetworkAvailable(context));
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Marking the mobile network as DISCONNECTED is enough to make the check fail, even while
		// a default network is still reported as active.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(FindTool.isNetworkAvailable(context));
		cm.setDefaultNetworkActive(false);
		assertFalse(FindTool.isNetworkAvailable(context));

		// A non-blank agent value alone is not enough; the check also needs
		// HttpParamTool.S_TIME_DIFFERENCE_GET to be true, and a value of a single space counts as
		// absent.
		AcpConfig.S_agentValue = "key";
		assertFalse(FindTool.hasAgentValue());
		HttpParamTool.S_TIME_DIFFERENCE_GET = true;
		assertTrue(FindTool.hasAgentValue());
		AcpConfig.S_agentValue = " ";
		assertFalse(FindTool.hasAgentValue());

		// The limit counts characters, not bytes: a limit of 2 keeps two of the four CJK
		// characters, a limit equal to the length returns the whole string, null comes back as
		// null, and a negative limit throws.
		assertEquals("比赛", FindTool.subStringByLimit("比赛直播", 2));
		assertEquals("abc", FindTool.subStringByLimit("abc", 3));
		assertNull(FindTool.subStringByLimit(null, 3));
		assertThrows(StringIndexOutOfBoundsException.class, () -> FindTool.subStringByLimit("abc", -1));
	}

	@Test
	public void exitStopsThreadsCancelsTheAlarmAndForgetsTheUser() {
		// A real alarm is scheduled with the same PendingIntent that KeepTool holds, so the test
		// can check that exit cancels it.
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("keep"), PendingIntent.FLAG_IMMUTABLE);
		alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, pi);
		FindTool.S_keepTool = new KeepTool(context, pi);
		AcpConfig.S_fppBean = new FindPluginParamBean();
		AppData.userData = new LoginBean();

		// One call sets the stop flag for all threads, cancels the scheduled alarm, and clears the
		// KeepTool, the plugin parameters and the logged-in user.
		FindTool.exitByJcgscAction();
		assertTrue(FindTool.S_stopAllThread);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertNull(FindTool.S_keepTool);
		assertNull(AcpConfig.S_fppBean);
		assertNull(AppData.userData);
	}
}
