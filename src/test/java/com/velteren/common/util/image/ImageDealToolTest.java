/*
 * Exercises ImageDealTool under Robolectric with native graphics, so bitmaps really decode,
 * compress and draw. Each test builds its input images with png() inside a JUnit temporary folder.
 * setUp points the static FilePathConfig.S_mSdRootPath at that folder so files ImageDealTool
 * writes under its root land there, and tearDown clears it again. Asynchronous compression is
 * waited on through NetServer.await, which idles the main looper until the callback has fired. The
 * intent tests read the activities started for a result from the Robolectric shadow of a real
 * activity.
 */
package com.velteren.common.util.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.privotra.app.R;
import com.velteren.common.config.FilePathConfig;
import com.velteren.common.util.net.NetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * ImageDealTool on bitmaps and files the test makes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDealToolTest {

	/**
	 * The rule makes a fresh folder before each test and deletes it afterwards, so image names can
	 * repeat across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Output paths are built from this static root, so the compressed file appears as
		// findimage/compress.jpg inside the temporary folder.
		FilePathConfig.S_mSdRootPath = tmp.getRoot().getPath();
	}

	@After
	public void tearDown() {
		// The field is static and outlives this test instance, so it is reset to keep later tests
		// from pointing at a deleted folder.
		FilePathConfig.S_mSdRootPath = null;
	}

	/** A PNG of w x h, red on top and blue below, or noise. */
	private String png(String name, int w, int h, boolean noise) throws Exception {
		// ARGB_8888 keeps full colour, so the exact red and blue halves can be compared after
		// decoding.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The fixed seed makes the noise image the same on every run, so its compressed size is
		// repeatable.
		Random r = new Random(7);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, noise ? 0xff000000 | r.nextInt() : y < h / 2 ? Color.RED : Color.BLUE);
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality argument does not change the pixels written.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	@Test
	public void compressBitmapWritesCompressJpgUnderTheThreshold() throws Exception {
		String pic = png("noise.png", 300, 300, true);
		final String[] result = new String[1];
		// The request is for a 150 x 150 result of at most 12 KB. The path arrives on a callback,
		// so it is captured in a one-element array that the lambda can write.
		ImageDealTool.compressBitmap(context, pic, 150, 150, 12, path -> result[0] = path);
		// await polls every 20 ms, idling the main looper each time, and fails after 10 s.
		NetServer.await(() -> result[0] != null);
		assertEquals(tmp.getRoot() + "/findimage/compress.jpg", result[0]);
		File out = new File(result[0]);
		// The size is counted in whole kilobytes by integer division, so anything up to 13311
		// bytes passes, because 13311 / 1024 is 12.
		assertTrue(out.length() > 0 && out.length() / 1024 <= 12);
		// The 300 pixel wide source comes back scaled to the requested 150.
		assertEquals(150, BitmapFactory.decodeFile(result[0]).getWidth());

		// a file that does not decode ends the worker quietly
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// An exception escaping the worker thread reaches the default handler. Swapping the
		// handler records it here instead of losing it in the log.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		// The callback calls fail(), so reaching it would also throw on the worker thread and show
		// up in crash.
		ImageDealTool.compressBitmap(context, tmp.getRoot() + "/none.png", 150, 150, 12, path -> fail());
		// The failing case sends no signal when it ends, so the test waits a fixed second.
		Thread.sleep(1000);
		// The old handler is restored before the assertion, so a failure does not leave the
		// recording handler in place.
		Thread.setDefaultUncaughtExceptionHandler(old);
		assertNull(crash[0]);
	}

	@Test
	public void ratiosAndSampleSizes() throws Exception {
		// 300 wide over 150 high gives a ratio of 2.
		assertEquals(2f, ImageDealTool.computeRatio(context, png("wide.png", 300, 150, false)), 0.001);
		assertEquals(1f, ImageDealTool.computeRatio(context, R.drawable.find_content_img_default), 0.001);
		// A null input yields 0 rather than an exception.
		assertEquals(0f, ImageDealTool.computeRatio(null), 0);

		// 3000 wide for 1080 is 2.78, so 3; 1500 is 1.39, so 1; within the target nothing changes
		assertEquals(1000, ImageDealTool.compressImage(context, 1080, 1920, png("a.png", 3000, 300, false)).getWidth());
		// 1500 / 1080 is about 1.39, which gives a sample size of 1, so the width stays 1500.
		assertEquals(1500, ImageDealTool.compressImage(context, 1080, 1920, png("b.png", 1500, 300, false)).getWidth());
		// With a target of 0 x 0 the 100 x 300 image is decoded unchanged.
		assertEquals(300, ImageDealTool.compressImage(context, 0, 0, png("c.png", 100, 300, false)).getHeight());
		// The requested config is honoured: the result is RGB_565 and 8 pixels wide.
		Bitmap rgb = ImageDealTool.compressImageRGB(context, 8, 8, R.drawable.find_content_img_default, Bitmap.Config.RGB_565);
		assertEquals(8, rgb.getWidth());
		assertEquals(Bitmap.Config.RGB_565, rgb.getConfig());

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = 4000;
		o.outHeight = 3000;
		// For 4000 x 3000 against 1080 x 1920 the width ratio is about 3.7 and the height ratio
		// about 1.56, and the expected size is 2.
		assertEquals(2, ImageDealTool.calculateInSampleSize(o, 1080, 1920));
		// A target equal to the source size needs no sampling.
		assertEquals(1, ImageDealTool.calculateInSampleSize(o, 4000, 3000));
		o.outHeight = 4000;
		// 4000 / 500 is 8 on both sides.
		assertEquals(8, ImageDealTool.calculateInSampleSize(o, 500, 500));
	}

	@Test
	public void thumbnailsAndRoundBitmaps() throws Exception {
		// A 400 x 300 image fitted into 50 x 40 comes back 40 high.
		assertEquals(40, ImageDealTool.getImageThumbnail(context, png("t.png", 400, 300, false), 50, 40).getHeight());
		Bitmap tall = BitmapFactory.decodeFile(png("tall.png", 100, 200, false));
		assertEquals(50, ImageDealTool.getImageThumbnail(context, tall, 50, 40).getWidth());
		// The Bitmap overload recycles its input, so callers must not use the source afterwards.
		assertTrue(tall.isRecycled());

		// wide: the centered square; tall: the top square
		Bitmap wide = ImageDealTool.toRoundBitmap(BitmapFactory.decodeFile(png("w.png", 400, 300, false)));
		assertEquals(300, wide.getWidth());
		assertEquals(300, wide.getHeight());
		// Pixel (2,2) lies outside the inscribed circle, so it is transparent.
		assertEquals(0, Color.alpha(wide.getPixel(2, 2)));
		// The alpha is forced to full before comparing, so only the colour counts. (150,200) maps
		// to source (200,200), which is in the blue lower half.
		assertEquals(Color.BLUE, wide.getPixel(150, 200) | 0xff000000);
		Bitmap top = ImageDealTool.toRoundBitmap(BitmapFactory.decodeFile(png("h.png", 100, 200, false)));
		assertEquals(100, top.getHeight());
		// For 100 x 200 the top square covers rows 0–99, which are all red. A centred square would
		// map (50,50) to source row 100, which is blue.
		assertEquals(Color.RED, top.getPixel(50, 50) | 0xff000000);

		Bitmap corner = ImageDealTool.getRoundCornerBitmap(BitmapFactory.decodeFile(png("r.png", 60, 40, false)), 12);
		// The corner pixel falls inside the 12 pixel rounding, so it is cut away.
		assertEquals(0, Color.alpha(corner.getPixel(0, 0)));
		// (30,35) lies on the bottom edge's straight part, so it stays opaque.
		assertEquals(255, Color.alpha(corner.getPixel(30, 35)));
	}

	@Test
	public void fileTypesCopiesAndPaths() throws Exception {
		// The extension check ignores case: 0 means PNG, 1 means JPEG, and any other extension
		// gives -1.
		assertEquals(0, ImageDealTool.getImageType("/x/A.PNG"));
		assertEquals(1, ImageDealTool.getImageType("b.JPEG"));
		assertEquals(-1, ImageDealTool.getImageType("c.gif"));

		String src = png("s.png", 10, 10, true);
		String copy = tmp.getRoot() + "/s.jpg";
		ImageDealTool.transFileFormat(src, copy);
		// transFileFormat copies the bytes unchanged, despite the .jpg name.
		assertArrayEquals(Files.readAllBytes(new File(src).toPath()), Files.readAllBytes(new File(copy).toPath()));

		assertNull(ImageDealTool.getRealFilePath(context, null));
		assertEquals("/a/b.png", ImageDealTool.getRealFilePath(context, Uri.parse("/a/b.png")));
		assertEquals("/a/c.png", ImageDealTool.getRealFilePath(context, Uri.parse("file:///a/c.png")));
		// Only plain paths, file: and content: URIs resolve, so an http URI yields null.
		assertNull(ImageDealTool.getRealFilePath(context, Uri.parse("http://h/d.png")));
		Uri content = Uri.parse("content://com.privotra.app.test/images/5");
		// The fake cursor answers only the DATA column, at index 0. The content URI therefore
		// resolves through that column.
		shadowOf(context.getContentResolver()).setCursor(content, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return MediaStore.Images.ImageColumns.DATA.equals(column) ? 0 : -1; }
			public String getString(int index) { return "/storage/5.jpg"; }
			public void close() { }
		});
		assertEquals("/storage/5.jpg", ImageDealTool.getRealFilePath(context, content));
	}

	@Test
	public void galleryAndCameraIntents() {
		// A set-up activity records each startActivityForResult call, so the intent and request
		// code can be read back.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageDealTool.selectNativeImg(activity, 7);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/png,image/jpg", pick.intent.getType());

		// With the root cleared, the returned path must still fall under sinaacp/userimage.
		FilePathConfig.S_mSdRootPath = null;
		String path = ImageDealTool.selectCaptureImg(activity, 8);
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(8, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera writes through the app's FileProvider
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The authority and file name are joined into one string, so a mismatch shows both values
		// at once.
		assertEquals("content://com.privotra.app.fileprovider " + new File(path).getName(), "content://" + out.getAuthority() + " " + out.getLastPathSegment());
		// Without the write grant, the camera app could not write into the provider URI.
		assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		assertTrue(path.contains("/sinaacp/userimage/") && path.endsWith(".png"));
	}
}
