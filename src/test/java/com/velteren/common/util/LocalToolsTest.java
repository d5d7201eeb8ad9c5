/*
 * Robolectric tests for UUIDTool, DebugLog and MathTool. Before each test the static storage root
 * FilePathConfig.S_mSdRootPath points at a temporary folder, so init.ini, the error log and the
 * per-agent files are written there. tearDown restores the root, the agent id and the log size
 * limit, because these statics are shared across tests. The UUID tests check both copies of the
 * id: the uuidShare preferences and log/init.ini. When the two differ, the file takes priority.
 */
package com.velteren.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.config.FilePathConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * UUIDTool, DebugLog files and MathTool.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalToolsTest {

	/**
	 * New folder for each test, deleted afterwards; it serves as the storage root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences uuidPrefs = context.getSharedPreferences("uuidShare", Context.MODE_PRIVATE);
	/**
	 * Agent id read at construction, so tests that change it can restore it and the asset value
	 * can be compared with it.
	 */
	private final String agentId = AcpConfig.S_agentId;
	private File iniFile;

	@Before
	public void setUp() {
		FilePathConfig.S_mSdRootPath = tmp.getRoot().getPath();
		iniFile = new File(tmp.getRoot(), "log/init.ini");
	}

	@After
	public void tearDown() {
		FilePathConfig.S_mSdRootPath = null;
		AcpConfig.S_agentId = agentId;
		// Restores the 5 MiB limit (5 * 1024 * 1024 = 5242880 bytes) that the log test lowers.
		DebugLog.FILE_SIZE = 5 * 1024 * 1024;
	}

	/**
	 * Reads the whole file as UTF-8, since the logs hold Chinese text.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void uuidIsMadeOnceAndKeptInPrefsAndFile() throws Exception {
		// With empty preferences and no file, a new 36-character id of hex digits and dashes is
		// made and stored in both places; later calls return it unchanged and leave the file as it
		// was.
		String id = UUIDTool.getUUID(context);
		assertTrue(id.matches("[0-9a-f-]{36}"));
		assertEquals(id, uuidPrefs.getString("uuid", ""));
		assertEquals(id, read(iniFile).trim());
		assertEquals(id, UUIDTool.getUUID(context));
		assertEquals(id, read(iniFile).trim());
	}

	@Test
	public void uuidFromTheFileWinsOverPrefs() throws Exception {
		// An id found only in the preferences is used and copied into the file.
		uuidPrefs.edit().putString("uuid", "from-prefs").commit();
		assertEquals("from-prefs", UUIDTool.getUUID(context));
		assertEquals("from-prefs", read(iniFile).trim());

		// Once the file holds a different id, the file wins and its value is copied back into the
		// preferences; the returned id has no trailing newline.
		Files.write(iniFile.toPath(), "from-file\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("from-file", UUIDTool.getUUID(context));
		assertEquals("from-file", uuidPrefs.getString("uuid", "").trim());

		// without a storage root only the preferences keep it
		FilePathConfig.S_mSdRootPath = null;
		// With no root and empty preferences a new id is made; the root stays null afterwards, and
		// the second call returns the same id from the preferences alone.
		uuidPrefs.edit().clear().commit();
		String id = UUIDTool.getUUID(context);
		assertNull(FilePathConfig.S_mSdRootPath);
		assertNotEquals("from-file", id);
		assertEquals(id, UUIDTool.getUUID(context));
	}

	@Test
	public void rootPathIsCachedElseExternalElseCache() {
		// Lookup order: a root already set is returned as is; with no root and no context the
		// result is null; with a context the result falls back to the cache dir plus /sinaacp, or
		// to external storage plus /sinaacp once that is mounted.
		assertEquals(tmp.getRoot().getPath(), DebugLog.getRootPath(null));
		FilePathConfig.S_mSdRootPath = null;
		assertNull(DebugLog.getRootPath(null));
		assertEquals(context.getCacheDir().getPath() + "/sinaacp", DebugLog.getRootPath(context));
		// Cleared again because the call above cached the cache-dir path as the root, which would
		// otherwise win over external storage.
		FilePathConfig.S_mSdRootPath = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory() + "/sinaacp", DebugLog.getRootPath(context));
	}

	@Test
	public void logToTxtAppendsAndStartsAnewPastFileSize() throws Exception {
		// Each entry is a prefix then ": " and either the message, the exception's toString, or
		// the note, a space and the exception.
		File log = new File(tmp.getRoot(), "error/acp_net.log");
		DebugLog.logToTxt("第一条");
		DebugLog.logToTxt(new IllegalStateException("boom"));
		DebugLog.logToTxt(new RuntimeException("x"), "请求失败");
		String text = read(log);
		assertTrue(text.contains(": 第一条\n"));
		assertTrue(text.contains(": java.lang.IllegalStateException: boom"));
		assertTrue(text.contains(": 请求失败 java.lang.RuntimeException: x"));

		// A file exactly at the limit is still appended to; only once it is past the limit does
		// the next write replace the file, which then holds just the new entry.
		DebugLog.FILE_SIZE = (int) log.length();
		DebugLog.logToTxt("再一条");
		assertTrue(read(log).startsWith(text));
		DebugLog.logToTxt("新文件");
		assertFalse(read(log).contains("第一条"));
		assertTrue(read(log).trim().endsWith(": 新文件"));
	}

	@Test
	public void bdeIsKeptPerAgentId() {
		// Each agent id has its own file, bde/<id>.bde, where a later write replaces the earlier
		// text; an id with no file reads as an empty string.
		AcpConfig.S_agentId = "a1";
		DebugLog.writeBDEToSD(context, "first");
		DebugLog.writeBDEToSD(context, "latest");
		AcpConfig.S_agentId = "a2";
		assertEquals("", DebugLog.readBDEFromSD(context));
		DebugLog.writeBDEToSD(context, "其他");
		assertEquals("其他", DebugLog.readBDEFromSD(context).trim());
		AcpConfig.S_agentId = "a1";
		assertEquals("latest", DebugLog.readBDEFromSD(context).trim());
		assertTrue(new File(tmp.getRoot(), "bde/a2.bde").exists());

		// The value read from the assets equals the agent id saved when the test was constructed.
		assertEquals(agentId, DebugLog.readBDEFromAsset(context));
	}

	@Test
	public void roundingAndArithmetic() {
		// The double nearest 2.675 lies just below it, yet the result is 2.68, so rounding works
		// on the decimal form; -2.5 rounds away from zero to -3. getRoundDown cuts toward zero,
		// giving -1.239 as -1.23.
		assertEquals(2.68, MathTool.getRoundHalfup(2.675, 2), 0);
		assertEquals(-3.0, MathTool.getRoundHalfup(-2.5, 0), 0);
		assertEquals(-1.23f, MathTool.getRoundDown(-1.239f, 2), 0);
		// two places, a 5 rounds to an even second decimal
		assertEquals(2.34f, MathTool.getTwoFloat(2.335f), 0);
		assertEquals(2.32f, MathTool.getTwoFloat(2.325f), 0);
		// A digit after the 5 makes it round up whatever the parity (2.3351 gives 2.34); a digit
		// below 5 rounds down, and negative values mirror positive ones.
		assertEquals(2.34f, MathTool.getTwoFloat(2.3351f), 0);
		assertEquals(2.33f, MathTool.getTwoFloat(2.334f), 0);
		assertEquals(-2.34f, MathTool.getTwoFloat(-2.337f), 0);
		assertEquals(0.3f, MathTool.addFloat(0.1f, 0.2f), 0);
		assertEquals(0.3f, MathTool.mulFloat(0.1f, 3f), 0);
	}

	@Test
	public void parsingAndChineseUnits() {
		// parseIntSafely gives 0 for text that is not a whole number, such as 1.5, and the given
		// default for null or blank text; parseDouble throws instead.
		assertEquals(12, MathTool.parseIntSafely("12"));
		assertEquals(0, MathTool.parseIntSafely("1.5"));
		assertEquals(9, MathTool.parseIntSafely(null, 9));
		assertEquals(9, MathTool.parseIntSafely(" ", 9));
		assertThrows(Exception.class, () -> MathTool.parseDouble("x"));
		// Up to 9999 the number is printed as is. From 10000 only whole 万 are kept and the
		// remainder is dropped, so 12345 gives 1万 and 99999 gives 9万. From 100000000 the result is
		// 亿 then the 万 part, and a 万 part of 0 is left out, so 100001234 gives 1亿.
		assertEquals("1234", MathTool.parseNumToChinese(1234));
		assertEquals("1万", MathTool.parseNumToChinese(12345));
		assertEquals("9万", MathTool.parseNumToChinese(99999));
		assertEquals("1亿2345万", MathTool.parseNumToChinese(123456789));
		assertEquals("1亿", MathTool.parseNumToChinese(100001234));
	}
}
