/*
 * Robolectric tests, with native graphics so views draw real pixels. They cover UiTool's resource
 * lookup, clipboard, toasts, click throttling, dp conversion, view sizing, view lookup and bitmap
 * capture. They also cover ControlTool's capped capture and PNG saving, and EncryptUtil's digests.
 * Many of these calls read static AcpConfig or FilePathConfig values, so tearDown sets those back
 * to null or 0 and each test starts from the unconfigured state its first assertions expect.
 */
package com.velteren.common.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysabex.widget.control.share.ControlTool;
import com.cysabex.widget.control.share.EncryptUtil;
import com.privotra.app.R;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.config.FilePathConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;

/**
 * UiTool, ControlTool and EncryptUtil.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		AcpConfig.S_applicationContext = null;
		AcpConfig.S_applicationPackageName = null;
		AcpConfig.S_scrDensity = 0;
		AcpConfig.S_scrHeight = 0;
		FilePathConfig.S_mSdRootPath = null;
	}

	/** A view laid out at w x h with a green background. */
	private View view(int w, int h) {
		// Exact measure specs followed by layout give the view its size without a parent, which
		// drawing it into a bitmap needs.
		View v = new View(context);
		v.setBackgroundColor(Color.GREEN);
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		return v;
	}

	@Test
	public void resourcesByName() {
		// With a context, a type and a name find the generated id, and an unknown name gives 0.
		// The overloads without a context depend on AcpConfig's application context and package
		// name. While those are unset, a real layout gives 0 and an array gives null. Once they
		// are set, the layout resolves and an unknown array gives an int array of two zeros.
		assertEquals(R.drawable.find_login_logo, UiTool.getResId(context, "drawable", "find_login_logo"));
		assertEquals(0, UiTool.getResId(context, "drawable", "no_such_image"));
		assertEquals(0, UiTool.getResId("layout", "activity_bottom"));
		assertNull(UiTool.getResIdArray("array", "no_such_array"));
		AcpConfig.S_applicationContext = context;
		AcpConfig.S_applicationPackageName = context.getPackageName();
		assertEquals(R.layout.activity_bottom, UiTool.getResId("layout", "activity_bottom"));
		assertArrayEquals(new int[2], UiTool.getResIdArray("array", "no_such_array"));
	}

	@Test
	public void clipboardToastAndClicks() throws Exception {
		// The copied text becomes the first item of the primary clip.
		UiTool.copyToClipboard(context, "复制的文字");
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("复制的文字", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// An empty message shows no toast at all.
		UiTool.DisplayToast(context, "");
		assertNull(ShadowToast.getLatestToast());
		UiTool.DisplayToast(context, "已保存");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());

		// a tap within the interval of the last accepted one is a repeat; blocked taps don't count
		UiTool.isFastClick(0);
		// The call with interval 0 is accepted and records the time. 30 ms later the 60 s calls
		// count as repeats: they return true and do not move the record. The 10 ms call therefore
		// measures from the first tap, about 30 ms back, and is accepted.
		Thread.sleep(30);
		assertTrue(UiTool.isFastClick(60000));
		assertTrue(UiTool.isFastClick(60000));
		assertFalse(UiTool.isFastClick(10));
	}

	@Test
	public void dpAndViewSizes() {
		// With S_scrDensity unset the result is 0; at 240 dpi the scale is 240/160 = 1.5, so 10 dp
		// is 15 px. The context form uses the display metrics instead: hdpi is also 1.5, and 3 dp,
		// which is 4.5 px, comes out as 4.
		assertEquals(0, UiTool.dpToPx(10));
		AcpConfig.S_scrDensity = 240;
		assertEquals(15, UiTool.dpToPx(10));
		RuntimeEnvironment.setQualifiers("hdpi");
		assertEquals(4, UiTool.dpToPx(context, 3));

		View v = new View(context);
		v.setLayoutParams(new ViewGroup.LayoutParams(1, 2));
		// The setters change the view's existing layout params, so the view needs params first.
		UiTool.setViewHeight(v, 30);
		UiTool.setViewWidth(v, 40);
		assertEquals(30, v.getLayoutParams().height);
		assertEquals(40, v.getLayoutParams().width);

		LinearLayout parent = new LinearLayout(context);
		TextView a = new TextView(context), b = new TextView(context);
		a.setId(11);
		b.setId(12);
		parent.addView(a);
		parent.addView(b);
		View[] found = new View[3];
		// With fewer ids than slots nothing is filled; with three, slot i gets the child whose id
		// is ids[i], or null when no child has that id, as for 13.
		UiTool.setViewArray(new int[] { 12, 11 }, found, parent);
		assertArrayEquals(new View[3], found);
		UiTool.setViewArray(new int[] { 12, 11, 13 }, found, parent);
		assertArrayEquals(new View[] { b, a, null }, found);
	}

	@Test
	public void viewsDrawnToBitmapsAndSaved() {
		// The capture keeps the view's height and colors; a null view gives null.
		Bitmap drawn = UiTool.convertViewToBitmap(view(40, 20));
		assertEquals(20, drawn.getHeight());
		assertEquals(Color.GREEN, drawn.getPixel(10, 10));
		assertNull(UiTool.convertViewToBitmap(null));

		// ControlTool caps the height at 1.5 screens
		AcpConfig.S_scrHeight = 100;
		// With a screen height of 100 the cap is 150, so a 400-pixel view is cut to 150 and a
		// 120-pixel one is kept whole.
		assertEquals(150, ControlTool.convertViewToBitmap(view(30, 400)).getHeight());
		assertEquals(120, ControlTool.convertViewToBitmap(view(30, 120)).getHeight());

		// With no storage root the save returns null; with one it writes adimage/acp_temp.png
		// under the root and returns that path.
		assertNull(ControlTool.saveBitmap2file(drawn));
		FilePathConfig.S_mSdRootPath = tmp.getRoot().getPath();
		String saved = ControlTool.saveBitmap2file(drawn);
		assertEquals(tmp.getRoot() + "/adimage/acp_temp.png", saved);
		assertEquals(Color.GREEN, BitmapFactory.decodeFile(saved).getPixel(1, 1));
		// delPic deletes the file, and a null path passes without throwing.
		ControlTool.delPic(saved);
		assertFalse(new File(saved).exists());
		ControlTool.delPic(null);
	}

	@Test
	public void teamLogosDigestsAndTwoPlaces() {
		// Cleared first so that the fill can be seen on its own; 哥斯达黎加 and 哥斯达 share one logo, and
		// 拜仁 maps to 999003.
		UiTool.WorldCupTeamImg.clear();
		UiTool.initWorldCupTeamLog(context);
		assertEquals(UiTool.WorldCupTeamImg.get("哥斯达黎加"), UiTool.WorldCupTeamImg.get("哥斯达"));
		assertEquals(Integer.valueOf(999003), UiTool.WorldCupTeamImg.get("拜仁"));
		UiTool.WorldCupTeamImg.put("巴西", 1);
		// Filling again does not overwrite an entry already present, so 巴西 stays 1.
		UiTool.initWorldCupTeamLog(context);
		assertEquals(Integer.valueOf(1), UiTool.WorldCupTeamImg.get("巴西"));
		// Cleared again because the map is static and shared with other tests.
		UiTool.WorldCupTeamImg.clear();

		// A null algorithm still gives a digest of 32 hex digits, and SHA-1 gives 40; null text or
		// an unknown algorithm name gives null.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtil.encrypt("abc", null));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", EncryptUtil.encrypt("abc", "SHA-1"));
		assertNull(EncryptUtil.encrypt(null, "MD5"));
		assertNull(EncryptUtil.encrypt("abc", "NO-SUCH"));

		// The result shows two decimals: 3.14159 is cut to 3.14 and 2 is padded to 2.00.
		assertEquals("3.14", ControlTool.cutDoubleStr("3.14159"));
		assertEquals("2.00", ControlTool.cutDoubleStr("2"));
	}
}
