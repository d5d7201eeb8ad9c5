/*
 * Drives both request stacks, NetConnect and NetHttpClient, against a loopback NetServer that
 * serves XML, JSON, plain text, a PNG and UTF-8 Chinese text by path. Each result comes back as a
 * Message to a main-looper Handler, which copies it into got. send() fires one request, settles
 * until no NetHttp or NetHttpCon thread is alive and the looper is idle, then demands exactly one
 * message. A what of 7 is success because every param is built with 7, and failures arrive as 999.
 * After each test the slow route is released, the server stopped and the static config reset.
 */
package com.velteren.common.util.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cydatix.yingqiu.plugins.FindPluginParamBean;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.ActivationBean;
import com.velteren.common.util.ActivationParser;
import com.velteren.common.util.http.NetHttpClient;
import com.velteren.common.util.http.NetHttpParam;
import com.velteren.common.util.xml.BaseHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both HTTP stacks (NetConnect/NetHttp and NetHttpClient/NetHttpCon) against a local server. */
@RunWith(RobolectricTestRunner.class)
public class NetStacksTest {
	/**
	 * ActivationParser reads respCode and time from this reply.
	 */
	private static final String XML = "<rss version=\"2.0\"><respCode>0000</respCode><time>2024/03/01</time></rss>";
	private final Context c = RuntimeEnvironment.getApplication();
	private final List<Message> got = new ArrayList<>();
	/**
	 * The handler runs on the main looper, so messages are delivered only when settle or await
	 * idles it.
	 */
	private final Handler h = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			// The message is copied because the looper recycles the original after handleMessage
			// returns.
			got.add(Message.obtain(m));
		}
	};
	/**
	 * The latch holds the /slow route open until a test or down() counts it down. The 5 s timeout
	 * ends the route otherwise.
	 */
	private final CountDownLatch slow = new CountDownLatch(1);
	private NetServer s;

	@Before
	public void up() throws Exception {
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The 3 x 2 PNG is encoded with javax ImageIO, so the server holds real image bytes.
		// Decoding them back to 3 x 2 proves the image path.
		ImageIO.write(img, "png", png);
		// The JSON respCode is padded with spaces, and the test expects "0000", so the stack trims
		// it.
		s = new NetServer().on("/x", XML).on("/j", "{\"ro\":{\"respCode\":\" 0000 \",\"respMesg\":\"ok\"},\"n\":1}")
				.on("/plain", "hello").on("/img", png.toByteArray()).on("/zh", "比赛");
		s.routes.put("/slow", r -> {
			try {
				slow.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return XML;
		});
		// This value is sent as the version header, which the tests read back as v9.
		AcpConfig.S_HTTP_HEADER_VERSION_VALUE = "v9";
	}

	@After
	public void down() throws Exception {
		// Releasing the latch first lets a blocked /slow handler finish before the server is
		// stopped.
		slow.countDown();
		s.stop();
		AcpConfig.S_HTTP_HEADER_VERSION_VALUE = "";
		AcpConfig.S_fppBean = null;
	}

	/** Sends p through one stack and returns the one message its handler got (7 = success). */
	private Message send(boolean client, NetParam p) throws InterruptedException {
		got.clear();
		if (client)
			new NetHttpClient().addNet((NetHttpParam) p);
		else
			new NetConnect().addNet(p);
		NetServer.settle();
		// Exactly one message proves the stack neither drops a reply nor reports it twice.
		assertEquals(1, got.size());
		return got.get(0);
	}

	private BaseBean ok(boolean client, NetParam p) throws InterruptedException {
		Message m = send(client, p);
		assertEquals(7, m.what);
		return (BaseBean) m.obj;
	}

	private NetServer.Req last() {
		// reqs is a copy-on-write list, so server threads can append while the test reads it.
		return s.reqs.get(s.reqs.size() - 1);
	}

	@Test
	public void netConnectRunsEachKind() throws Exception {
		ActivationBean xml = (ActivationBean) ok(false, new NetParam(c, s.url() + "/x", new ActivationParser(), h, 7));
		assertEquals("0000 2024/03/01", xml.respCode + " " + xml.getTime());
		assertEquals("GET v9", last().method + " " + last().headers.get("version"));

		BaseBean json = ok(false, new NetParam(c, s.url() + "/j", null, h, 7));
		assertEquals("0000 ok", json.ro.respCode + " " + json.ro.respMesg);
		// Without a parser the raw JSON body stays in respMesg next to the parsed ro fields, and
		// the request URL is echoed back.
		assertTrue(json.respMesg.endsWith("\"n\":1}"));
		assertEquals(s.url() + "/j", json.url);

		// A string body turns the request into a form-encoded POST.
		ok(false, new NetParam(c, s.url() + "/j", "a=1&b=2", null, h, 7));
		assertEquals("POST a=1&b=2 application/x-www-form-urlencoded", last().method + " " + last().body + " " + last().headers.get("content-type"));

		AcpConfig.S_fppBean = new FindPluginParamBean();
		AcpConfig.S_fppBean.token = "tk";
		AcpConfig.S_fppBean.uuid = "uu";
		NetParam jp = new NetParam(c, s.url() + "/plain", "{\"a\":1}", null, h, 7);
		// Channel type 4 with an fppBean set sends a JSON body plus the token and uuid headers.
		jp.setChanneltype(4);
		assertEquals("hello", ok(false, jp).respMesg);
		Map<String, String> hd = last().headers;
		assertEquals("{\"a\":1} tk uu application/json;charset=UTF-8", last().body + " " + hd.get("ztytoken") + " " + hd.get("deviceuuid") + " " + hd.get("content-type"));

		Bitmap bmp = (Bitmap) ok(false, new NetParam(c, s.url() + "/img", h, 7)).getObj();
		assertEquals("3x2", bmp.getWidth() + "x" + bmp.getHeight());
	}

	@Test
	public void netHttpClientRunsEachKind() throws Exception {
		ActivationBean xml = (ActivationBean) ok(true, new NetHttpParam(c, s.url() + "/x", new ActivationParser(), h, 7));
		assertEquals("0000 2024/03/01", xml.respCode + " " + xml.getTime());
		assertEquals("GET v9", last().method + " " + last().headers.get("version"));
		// without a parser the body comes back as it is, JSON or not
		assertEquals("hello", ok(true, new NetHttpParam(c, s.url() + "/plain", null, h, 7)).respMesg);
		// a body without a charset is read as UTF-8
		assertEquals("比赛", ok(true, new NetHttpParam(c, s.url() + "/zh", null, h, 7)).respMesg);
		// A Map body is form-encoded, so the space in "1 2" becomes +.
		ok(true, new NetHttpParam(c, s.url() + "/x", Map.of("a", "1 2"), new BaseHandler(), h, 7));
		assertEquals("POST a=1+2", last().method + " " + last().body);
		Bitmap bmp = (Bitmap) ok(true, new NetHttpParam(c, s.url() + "/img", h, 7)).getObj();
		assertEquals(3, bmp.getWidth());
	}

	@Test
	public void failuresGive999() throws Exception {
		NetServer dead = new NetServer();
		// Stopping closes the port at once, so requests to it are refused.
		dead.stop();
		ThreadSafeClientConnManager pool = (ThreadSafeClientConnManager) NetHttpClient.getHttpClient().getConnectionManager();
		pool.closeIdleConnections(0, TimeUnit.SECONDS);
		// The baseline is taken after idle connections are closed, so only leaked connections can
		// change the count.
		int open = pool.getConnectionsInPool();
		for (boolean client : new boolean[] { false, true }) {
			// refused connection, missing page, XML expected but other body
			assertEquals(999, send(client, new NetHttpParam(c, dead.url() + "/x", new BaseHandler(), h, 7)).what);
			assertEquals(999, send(client, new NetHttpParam(c, s.url() + "/none", null, h, 7)).what);
			assertEquals(999, send(client, new NetHttpParam(c, s.url() + "/plain", new BaseHandler(), h, 7)).what);
		}
		// the missing page gave its connection back
		pool.closeIdleConnections(0, TimeUnit.SECONDS);
		assertEquals(open, pool.getConnectionsInPool());
		// NetHttp wants a respCode in a raw JSON reply
		assertEquals(999, send(false, new NetParam(c, s.url() + "/plain", null, h, 7)).what);
		// NetHttpCon gives up without a network
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, NetHttpCon fails before connecting.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(999, send(true, new NetHttpParam(c, s.url() + "/x", new BaseHandler(), h, 7)).what);
	}

	@Test
	public void cancelStaysSilent() throws Exception {
		NetConnect nc = new NetConnect();
		NetHttpClient hc = new NetHttpClient();
		NetHttpParam p1 = new NetHttpParam(c, s.url() + "/slow", new BaseHandler(), h, 7);
		NetHttpParam p2 = new NetHttpParam(c, s.url() + "/slow", new BaseHandler(), h, 7);
		nc.addNet(p1);
		hc.addNet(p2);
		// Waiting until both requests reach the server ensures the cancels hit requests that are
		// already in flight.
		NetServer.await(() -> s.reqs.size() == 2);
		nc.netMap.get(p1).cancelConnect();
		hc.cancelAllConnect();
		// The replies are released only after the cancels, so any message would come from a
		// cancelled request.
		slow.countDown();
		NetServer.settle();
		assertTrue(got.isEmpty());
	}
}
