/*
 * Robolectric tests of ActivityTool: starting screens by ui key and by class with extras, request
 * codes and top-clearing flags; opening outside links; and clearing the registered screen list,
 * the cache directory and WebView cookies. Each test drives ActivityTool from one host Activity
 * and reads the started intents back in order from its shadow. Every start must therefore be taken
 * off the queue before the next one is checked. AppData.activityList is static and BaseUI screens
 * add themselves to it, so it is emptied after each test to keep tests independent.
 */
package com.velteren.common.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.privotra.app.MainActivity;
import com.syrelia.mytel.login.OneKeyLoginActivity;
import com.velteren.common.config.AcpUiConfig;
import com.velteren.common.domain.AppData;
import com.velteren.common.ui.BaseUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * ActivityTool navigation by uiKey (assets/acp_uiconfig.properties) and by class, and its
 * clean-ups.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityToolTest {

	/**
	 * Mask of both flags; a check ANDs an intent's flags with it, so other flags on the intent
	 * don't matter, and a result equal to the mask means both bits are set.
	 */
	private static final int CLEAR_TOP = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;

	/**
	 * Host screen built through create, start and resume; being a plain Activity it is not in
	 * AppData.activityList, which is why destroyAllActivity leaves it running in the last test.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Records each startActivity call on the host so the started intents can be popped in order.
	 */
	private final ShadowActivity shadow = shadowOf(activity);

	@After
	public void tearDown() {
		// Without this, screens registered in one test would still be listed, and finished, in the
		// next.
		AppData.activityList.clear();
	}

	/**
	 * Pops the oldest unread started intent and checks that its explicit component is the expected
	 * class; if nothing was started it fails with a NullPointerException rather than an assertion
	 * message.
	 */
	private Intent next(Class<?> target) {
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(target.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void forwardByUiKey() {
		// A bare key starts the mapped screen with no extras bundle at all, not an empty one.
		ActivityTool.forwardTarget(activity, AcpUiConfig.G_UIKEY_MAIN);
		assertNull(next(MainActivity.class).getExtras());
		// Each array is a key followed by its value; the one-element array and the pair with a
		// blank key are dropped, so only a=1 lands and the bundle size is 1.
		ActivityTool.forwardTarget(activity, AcpUiConfig.G_UIKEY_USER_LOGIN, new String[] { "a", "1" }, new String[] { "b" },
				new String[] { " ", "2" });
		Intent pairs = next(OneKeyLoginActivity.class);
		assertEquals("1", pairs.getStringExtra("a"));
		assertEquals(1, pairs.getExtras().size());
		// A name and an object put that object as a serializable extra under the name.
		ActivityTool.forwardTarget(activity, AcpUiConfig.G_UIKEY_MAIN, "dto", new ArrayList<String>(Arrays.asList("x")));
		assertEquals(Arrays.asList("x"), next(MainActivity.class).getSerializableExtra("dto"));
		// The extras of a passed Intent are carried over to the started screen.
		ActivityTool.forwardTarget(activity, AcpUiConfig.G_UIKEY_USER_LOGIN, new Intent().putExtra("k", "v"));
		assertEquals("v", next(OneKeyLoginActivity.class).getStringExtra("k"));
		// toLoginUi opens the login screen with LOGIN_BET set to 2.
		ActivityTool.toLoginUi(activity);
		assertEquals("2", next(OneKeyLoginActivity.class).getStringExtra("LOGIN_BET"));

		// for result: only the main screen's key clears the top
		ActivityTool.forwardTarget(activity, AcpUiConfig.G_UIKEY_MAIN, 5, new String[] { "p", "q" });
		// With a request code the start goes through startActivityForResult, so it is read from
		// the for-result queue and not with next(); for the main key ActivityTool also adds
		// back_to_desktop=1 next to the caller's p=q pair.
		IntentForResult main = shadow.getNextStartedActivityForResult();
		assertEquals(5, main.requestCode);
		assertEquals(CLEAR_TOP, main.intent.getFlags() & CLEAR_TOP);
		assertEquals("1", main.intent.getStringExtra("back_to_desktop"));
		assertEquals("q", main.intent.getStringExtra("p"));
		// The same call for the login key sets neither top-clearing flag.
		ActivityTool.forwardTarget(activity, AcpUiConfig.G_UIKEY_USER_LOGIN, 6);
		assertEquals(0, shadow.getNextStartedActivityForResult().intent.getFlags() & CLEAR_TOP);
	}

	@Test
	public void unknownKeyDoesNothing() {
		// None of these keys resolves to a screen, in any overload, and a null Intent starts
		// nothing even for a valid key; a single null check at the end covers all five calls
		// because any start would still be queued.
		ActivityTool.forwardTarget(activity, AcpUiConfig.G_UIKEY_TREND_CHART);
		ActivityTool.forwardTarget(activity, "uikey_none", new String[] { "a", "1" });
		ActivityTool.forwardTarget(activity, "uikey_none", "dto", "x");
		ActivityTool.forwardTarget(activity, "uikey_none", 3);
		ActivityTool.forwardTarget(activity, AcpUiConfig.G_UIKEY_MAIN, (Intent) null);
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void forwardByClass() {
		ActivityTool.forwardTarget(activity, MainActivity.class);
		assertNull(next(MainActivity.class).getExtras());
		// In this overload each value comes before its key (v1 under k1, v2 under k2), with the
		// class last.
		ActivityTool.forwardTarget(activity, "v1", "k1", "v2", "k2", MainActivity.class);
		Intent two = next(MainActivity.class);
		assertEquals("v1", two.getStringExtra("k1"));
		assertEquals("v2", two.getStringExtra("k2"));
		// Key then value, as in the key-based pair form.
		ActivityTool.forwardTarget(activity, MainActivity.class, new String[] { "a", "b" });
		assertEquals("b", next(MainActivity.class).getStringExtra("a"));
		Bundle bundle = new Bundle();
		bundle.putInt("n", 3);
		// A Bundle value goes in as a bundle extra, so it is read back with getBundleExtra.
		ActivityTool.forwardTarget(activity, MainActivity.class, "bundle", bundle);
		assertEquals(3, next(MainActivity.class).getBundleExtra("bundle").getInt("n"));

		// true sets both top-clearing flags; the list is put as a string array-list extra.
		ActivityTool.forwardTarget(activity, MainActivity.class, "ids", new ArrayList<String>(Arrays.asList("1", "2")), true);
		Intent top = next(MainActivity.class);
		assertEquals(Arrays.asList("1", "2"), top.getStringArrayListExtra("ids"));
		assertEquals(CLEAR_TOP, top.getFlags() & CLEAR_TOP);
		// false leaves both flags clear, and an empty list is accepted.
		ActivityTool.forwardTarget(activity, MainActivity.class, "ids", new ArrayList<String>(), false);
		assertEquals(0, next(MainActivity.class).getFlags() & CLEAR_TOP);

		// Request code 8 sends the class start through startActivityForResult with the c=d pair.
		ActivityTool.forwardTarget(activity, OneKeyLoginActivity.class, 8, new String[] { "c", "d" });
		IntentForResult forResult = shadow.getNextStartedActivityForResult();
		assertEquals(8, forResult.requestCode);
		assertEquals("d", forResult.intent.getStringExtra("c"));
	}

	@Test
	public void outsideUrl() {
		// A blank URL starts nothing; a real one starts an ACTION_VIEW intent with the parsed Uri
		// as its data.
		ActivityTool.toOutUrl(activity, " ");
		assertNull(shadow.getNextStartedActivity());
		ActivityTool.toOutUrl(activity, "https://m.example.com/x");
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://m.example.com/x"), view.getData());
	}

	@Test
	public void destroyAllFinishesRegisteredScreensAndCachesGo() throws Exception {
		// Each BaseUI adds itself to AppData.activityList when created, in creation order.
		BaseUI first = Robolectric.buildActivity(BaseUI.class).setup().get();
		BaseUI second = Robolectric.buildActivity(BaseUI.class).setup().get();
		assertEquals(Arrays.asList(first, second), AppData.activityList);
		// The null entry shows that destroyAllActivity steps over nulls and still empties the
		// list.
		AppData.activityList.add(null);
		ActivityTool.destroyAllActivity();
		assertTrue(first.isFinishing());
		assertTrue(second.isFinishing());
		assertTrue(AppData.activityList.isEmpty());
		// The host was never registered, so it keeps running.
		assertFalse(activity.isFinishing());

		// One file and one empty folder; an empty listing afterwards shows that deleteCacheFiles
		// removes folders as well as files.
		File cache = activity.getCacheDir();
		assertTrue(new File(cache, "a.tmp").createNewFile());
		assertTrue(new File(cache, "empty").mkdir());
		ActivityTool.deleteCacheFiles(activity);
		assertEquals(0, cache.list().length);

		// deleteWebviewCache also clears the cookies held by the shared CookieManager.
		CookieManager.getInstance().setCookie("https://m.example.com", "token=t1");
		ActivityTool.deleteWebviewCache(activity);
		assertNull(CookieManager.getInstance().getCookie("https://m.example.com"));
	}
}
