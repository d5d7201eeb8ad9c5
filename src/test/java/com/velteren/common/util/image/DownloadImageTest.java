/*
 * Tests DownloadImage's list requests against a local NetServer, and the URLs it builds. The
 * callback cb flattens each result into one string (place, list size, the first item's fields, and
 * the bean's own pigUrl and actionUrl) and collects it in got. Callbacks that arrive in any order
 * can then be sorted and compared at once. Screen width and height are zeroed around each test
 * because getImageUrls puts them into scrSize.
 */
package com.velteren.common.util.image;

import static org.junit.Assert.*;

import android.content.Context;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.AdImgListBean;
import com.velteren.common.util.net.NetServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DownloadImage's lists from a local server, and its URLs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadImageTest {
	private final Context c = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<>();
	private final DownloadImage.DownloadImageCallback cb = (bean, place) -> {
		AdImgListBean.AdImgBean first = bean.list.isEmpty() ? null : bean.list.get(0);
		got.add(place + " " + bean.list.size() + (first == null ? "" : " " + first.billId + " " + first.pigUrl + " " + first.actionType)
				+ (bean.pigUrl == null ? "" : " " + bean.pigUrl + " " + bean.actionUrl));
	};
	private NetServer s;

	@Before
	public void up() throws Exception {
		s = new NetServer();
		AcpConfig.S_scrWidth = AcpConfig.S_scrHeight = 0;
	}

	@After
	public void down() {
		s.stop();
		AcpConfig.S_scrWidth = AcpConfig.S_scrHeight = 0;
	}

	/**
	 * XML reply with the given code and two bills, where only the first has an image and an action
	 * type.
	 */
	private static String xml(String code) {
		return "<rss version=\"2.0\"><respCode>" + code + "</respCode><billList><bill><billId>4</billId><pigUrl>x.png</pigUrl>"
				+ "<actionType>1</actionType></bill><bill><billId>5</billId></bill></billList></rss>";
	}

	@Test
	public void listsComeFromTheServer() throws Exception {
		// The ad list is read as JSON from /support/billUrl.do, where reponseType fills
		// actionType; both image list calls read XML from /push/billUrl.do; the exit dialog reads
		// the client tips.
		s.on("/support/billUrl.do", "{\"ro\":{\"respCode\":\"0000\"},\"billList\":[{\"billId\":3,\"pigUrl\":\"a.png\",\"reponseType\":\"2\"}]}");
		s.on("/push/billUrl.do", xml("0000"));
		s.on("/support/queryclientTips.do", "{\"respCode\":\"0000\",\"clientTipsList\":[{\"wcontent\":{\"tipsStyles\":[{\"pic\":\"p1\",\"picLink\":\"l1\"}]}},"
				+ "{\"wcontent\":{\"tipsStyles\":[{\"pic\":\"p2\",\"picLink\":\"l2\"},{\"pic\":\"p3\"}]}}]}");
		DownloadImage.getAdImagesList(c, "top", null, cb);
		DownloadImage.getImagesList(c, "mid", null, cb);
		DownloadImage.getImagesList(c, "low", null, cb, 1);
		DownloadImage.getExitDialogImg(c, "exit", null, cb);
		NetServer.settle();
		got.sort(null);
		// The exit dialog leaves the list empty and sets pigUrl and actionUrl on the bean from the
		// second tip's first style (p2, l2), not from p1.
		assertEquals(List.of("exit 0 p2 l2", "low 2 4 x.png 1", "mid 2 4 x.png 1", "top 1 3 a.png 2"), got);
		// One request per call, four in all.
		assertEquals(4, s.reqs.size());
	}

	@Test
	public void onlyA0000XmlListCallsBack() throws Exception {
		// A code other than 0000 gives no callback, though the request is still made once.
		s.on("/push/billUrl.do", xml("1001"));
		DownloadImage.getImagesList(c, "mid", null, cb);
		NetServer.settle();
		assertEquals(1, s.reqs.size());
		assertTrue(got.isEmpty());
	}

	@Test
	public void urls() {
		String push = AcpConfig.S_serverURL + "/push/billUrl.do?";
		// With no screen size, scrSize defaults to 480800; set sizes are joined as digits, so 720
		// and 1280 give 7201280. Mode 1 leaves scrSize out, and a null place sends billId instead.
		assertTrue(DownloadImage.getImageUrls("p", "9", 0).startsWith(push) && DownloadImage.getImageUrls("p", "9", 0).contains("&place=p&scrSize=480800&sign="));
		AcpConfig.S_scrWidth = 720;
		AcpConfig.S_scrHeight = 1280;
		assertTrue(DownloadImage.getImageUrls("p", null, 0).contains("&place=p&scrSize=7201280&sign="));
		assertTrue(DownloadImage.getImageUrls("p", null, 1).contains("&place=p&sign="));
		assertTrue(DownloadImage.getImageUrls(null, "9", 0).contains("&billId=9&sign="));
		// The JSON form puts place into buzz, or billId when place is blank; with no place and an
		// empty billId it returns null.
		assertTrue(DownloadImage.getJsonImageUrls("p", "9").contains("buzz={\"place\":\"p\"}"));
		assertTrue(DownloadImage.getJsonImageUrls(" ", "9").contains("buzz={\"billId\":\"9\"}"));
		assertNull(DownloadImage.getJsonImageUrls(null, ""));
	}
}
