/*
 * Robolectric tests, with native graphics, of the file cache used by ImageUtil and ImageTool.
 * Images missing on disk are downloaded from a local NetServer, handed to a callback and saved
 * under the storage root. Later loads read the saved file without a new request. ImageUtil takes a
 * folder type per call, while ImageTool keeps its files in adimage. The tests also cover which
 * extensions get saved, clearing by age and by folder, and PNG encoding.
 */
package com.velteren.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.velteren.common.config.FilePathConfig;
import com.velteren.common.util.net.NetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The image cache of ImageUtil and ImageTool, with downloads from a local server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Each bitmap delivered to the ImageUtil callback, in arrival order; null stands for a failed
	 * download.
	 */
	private final List<Bitmap> loaded = new ArrayList<Bitmap>();
	private final ImageUtil.SDCImageCallback callback = new ImageUtil.SDCImageCallback() {
		@Override
		public void imageLoad(Bitmap bi) {
			loaded.add(bi);
		}
	};
	private NetServer server;
	private byte[] png;

	@Before
	public void setUp() throws Exception {
		FilePathConfig.S_mSdRootPath = tmp.getRoot().getPath();
		// An 8x6 red PNG that the server returns; true recycles the source bitmap after encoding,
		// which is harmless because that bitmap is thrown away.
		png = ImageUtil.bmpToByteArray(bitmap(8, 6), true);
		server = new NetServer();
	}

	@After
	public void tearDown() {
		server.stop();
		FilePathConfig.S_mSdRootPath = null;
	}

	private static Bitmap bitmap(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		return b;
	}

	/**
	 * Cache path: root/folder/name followed by ImageUtil's suffix.
	 */
	private File cached(String folder, String name) {
		return new File(tmp.getRoot(), folder + "/" + name + ImageUtil.G_IMGFILE_SUFFIX);
	}

	@Test
	public void missingImageIsDownloadedSavedThenReadFromCache() throws Exception {
		String url = server.on("/logos/Team.PNG", png).url() + "/logos/Team.PNG";
		// Not cached yet, so the call returns null and starts a download that calls back with the
		// bitmap.
		assertNull(ImageUtil.loadSDBitmapEx(context, url, 2, callback));
		NetServer.settle();
		assertEquals(8, loaded.get(0).getWidth());
		// Saving runs after the callback, so the test waits until the file can be read from
		// findimage, where type 2 keeps it, under the lower-cased file name plus the suffix.
		NetServer.await(() -> ImageUtil.getBitmap(ImageUtil.getFileName(url).toLowerCase() + ImageUtil.G_IMGFILE_SUFFIX, "findimage") != null);

		// loadSDBitmapEx returns a hit without calling back; loadSDBitmap calls back too
		Bitmap hit = ImageUtil.loadSDBitmapEx(context, url, 2, callback);
		// A cache hit comes back directly and the callback count stays at 1; loadSDBitmap returns
		// the hit and also calls back, raising the count to 2; the server has still seen only one
		// request.
		assertEquals(6, hit.getHeight());
		assertEquals(1, loaded.size());
		assertEquals(8, ImageUtil.loadSDBitmap(context, url, 2, callback).getWidth());
		assertEquals(2, loaded.size());
		assertEquals(1, server.reqs.size());
		// the same name elsewhere, or in another case, is not that image
		assertNull(ImageUtil.loadSDBitmapEx(context, server.url() + "/other/Team.PNG", 2, null));
		assertNull(ImageUtil.loadSDBitmapEx(context, server.url() + "/logos/team.png", 2, null));
		NetServer.settle();

		// For a path the server does not serve, the callback still runs, with null.
		ImageUtil.loadSDBitmap(context, server.url() + "/missing.png", 1, callback);
		NetServer.settle();
		assertNull(loaded.get(2));
	}

	@Test
	public void imageToolKeepsItsImagesInAdimage() throws Exception {
		final List<Bitmap> got = new ArrayList<Bitmap>();
		// On a cache hit, ImageTool's loadSDBitmap calls back as well, so the second load adds a
		// second bitmap without a new request.
		ImageTool.SDCImageCallback cb = bi -> got.add(bi);
		server.on("/a/b.jpg", png);
		ImageTool.loadSDBitmap(context, server.url() + "/a/b.jpg", cb);
		NetServer.settle();
		// Same wait as above; ImageTool's getBitmap takes no folder because its files live in
		// adimage.
		NetServer.await(() -> ImageTool.getBitmap(ImageTool.getFileName(server.url() + "/a/b.jpg").toLowerCase() + ImageTool.G_IMGFILE_SUFFIX) != null);
		assertEquals(8, got.get(0).getWidth());
		ImageTool.loadSDBitmap(context, server.url() + "/a/b.jpg", cb);
		assertEquals(2, got.size());
		assertEquals(6, got.get(1).getHeight());
		assertEquals(1, server.reqs.size());

		ImageTool.loadSDBitmap(context, server.url() + "/missing.jpg", cb);
		NetServer.settle();
		assertNull(got.get(2));
	}

	@Test
	public void onlyPngAndJpgAreSaved() {
		// gif, png followed by a query, and webp are all skipped, so nothing is created under the
		// root, not even a folder.
		ImageUtil.saveBitmapForUrl("http://h/x.gif", "matchimage", bitmap(4, 4));
		ImageUtil.saveBitmapForUrl("http://h/y.png?v=1", "matchimage", bitmap(4, 4));
		ImageTool.saveBitmapForUrl("http://h/z.webp", bitmap(4, 4));
		assertArrayEquals(new String[0], tmp.getRoot().list());
		// A jpeg URL is saved and can be decoded back at its 4-pixel width.
		ImageUtil.saveBitmapForUrl("http://h/p.jpeg", "matchimage", bitmap(4, 4));
		assertEquals(4, BitmapFactory.decodeFile(cached("matchimage", ImageUtil.getFileName("http://h/p.jpeg")).getPath()).getWidth());
		// savaBitmap returns false for q.imgfile and writes no q file.
		assertFalse(ImageUtil.savaBitmap("q.imgfile", "matchimage", bitmap(4, 4), 2));
		assertFalse(cached("matchimage", "q").exists());
	}

	@Test
	public void clearingOldAndAllImages() throws Exception {
		// Three empty files in findimage, aged now, just over two days and six days through their
		// modified times.
		long day = ImageUtil.G_ONE_DAY_TIME, now = System.currentTimeMillis();
		File dir = tmp.newFolder("findimage");
		File fresh = new File(dir, "fresh"), twoDays = new File(dir, "two"), sixDays = new File(dir, "six");
		for (File f : new File[] { fresh, twoDays, sixDays })
			assertTrue(f.createNewFile());
		// The extra second puts this file just past two days, so a two-day limit removes it while
		// a three-day limit keeps it.
		twoDays.setLastModified(now - 2 * day - 1000);
		sixDays.setLastModified(now - 6 * day);

		// Six days is past clearOldAdImg's limit, while two days is within it.
		ImageUtil.clearOldAdImg("findimage");
		assertFalse(sixDays.exists());
		assertTrue(twoDays.exists());
		ImageUtil.clearFileByPath(2, 3);
		assertTrue(twoDays.exists());
		ImageUtil.clearFileByPath(2, 2);
		assertFalse(twoDays.exists());
		assertTrue(fresh.exists());

		// deleteFile removes the folder itself, not only its contents; ImageTool.deleteFile does
		// the same for adimage.
		ImageUtil.deleteFile("findimage");
		assertFalse(dir.exists());
		File old = new File(tmp.newFolder("adimage"), "old");
		assertTrue(old.createNewFile());
		old.setLastModified(now - 6 * day);
		ImageTool.clearOldAdImg();
		assertFalse(old.exists());
		ImageTool.deleteFile();
		assertFalse(new File(tmp.getRoot(), "adimage").exists());
	}

	@Test
	public void bitmapToPngBytes() {
		Bitmap b = bitmap(5, 3);
		// false keeps the bitmap usable and true recycles it after encoding; PNG ignores the
		// quality value of 10, so the bytes are identical.
		byte[] bytes = ImageTool.bmpToByteArray(b, false);
		assertFalse(b.isRecycled());
		assertEquals(3, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getHeight());
		assertArrayEquals(bytes, ImageUtil.bmpToByteArray(b, true, 10));
		assertTrue(b.isRecycled());
	}
}
