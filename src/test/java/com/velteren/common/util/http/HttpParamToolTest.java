/*
 * Robolectric tests of HttpParamTool's signed request URLs and its sync with the server clock,
 * plus SKeyBean's key URLs. The sign is an HMAC-SHA1 over the text before &sign=, keyed with
 * S_agentValue and written as lower-case hex. hmac and signed rebuild it so each URL can be
 * checked exactly, with the changing timeTag masked as T. up() sets the agent id, key, token, IMEI
 * and MAC that the fixed parameters are built from. down() resets those and the other statics the
 * tests touch, so results do not depend on test order.
 */
package com.velteren.common.util.http;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydatix.yingqiu.plugins.FindPluginParamBean;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.util.net.NetServer;
import com.velteren.common.util.sign.RsaUtils;
import com.velteren.common.util.sign.SKeyBean;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signed URLs and the server time sync. */
@RunWith(RobolectricTestRunner.class)
public class HttpParamToolTest {
	/**
	 * Fixed parameters for type 0, in the order they are appended; the order matters because the
	 * sign covers the exact text, and sid is empty since no session is set.
	 */
	private static final String ALL = "agentId=7&version=1.2.4&appType=1&sid=&clientType=1&imei=im&token=tk&macAdrs=mac&iv=2&timeTag=T";

	@Before
	public void up() {
		AcpConfig.S_agentId = "7";
		AcpConfig.S_agentValue = "key7";
		AcpConfig.S_bettoken = "tk";
		AcpConfig.S_mobileImei = "im";
		AcpConfig.S_macAdrs = "mac";
	}

	@After
	public void down() {
		AcpConfig.S_agentId = "2335405";
		AcpConfig.S_agentValue = AcpConfig.S_bettoken = AcpConfig.S_mobileImei = AcpConfig.S_keyWordIdValue = RsaUtils.RsaPublicKey = null;
		AcpConfig.S_macAdrs = AcpConfig.S_HTTP_HEADER_VERSION_VALUE = "";
		AcpConfig.S_fppBean = null;
		// Without resetting the flag and difference, a later getSystemTimestamp would skip its
		// request and timestamps would stay shifted.
		HttpParamTool.S_TIME_DIFFERENCE_GET = false;
		HttpParamTool.timedifference = 0;
		// Put back to 5, the value the sync test expects while the server's quizRefresh has not
		// yet been applied.
		HttpParamTool.G_guessforreflushtime = 5;
	}

	/**
	 * Same key as up() puts in S_agentValue; each byte becomes two lower-case hex digits, so 0x0a
	 * is written as 0a.
	 */
	static String hmac(String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("key7".getBytes(), "HmacSHA1"));
		StringBuilder sb = new StringBuilder();
		for (byte b : mac.doFinal(text.getBytes("UTF-8")))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** Checks the trailing sign against the text before it; returns that text with the time tag as T. */
	static String signed(String url) throws Exception {
		// lastIndexOf takes the final sign; 6 is the length of "&sign=".
		int i = url.lastIndexOf("&sign=");
		assertEquals(hmac(url.substring(0, i)), url.substring(i + 6));
		// timeTag holds clock digits, so it is masked before whole URLs are compared.
		return url.substring(0, i).replaceAll("timeTag=\\d+", "timeTag=T");
	}

	@Test
	public void resultUrlAddsFixedParamsPerFormAndType() throws Exception {
		// Every form of base URL (no '?', a trailing '?', existing params, '?&', or '&' in place
		// of '?') ends with a single '?'. Existing params come before the fixed ones, except with
		// '?&' or a bare '&', where they end up after them.
		assertEquals("http://h/a.do?" + ALL, signed(HttpParamTool.getResultUrl("http://h/a.do", 0)));
		assertEquals("http://h/a.do?" + ALL, signed(HttpParamTool.getResultUrl("http://h/a.do?", 0)));
		assertEquals("http://h/a.do?x=1&" + ALL, signed(HttpParamTool.getResultUrl("http://h/a.do?x=1", 0)));
		assertEquals("http://h/a.do?" + ALL + "&x=1", signed(HttpParamTool.getResultUrl("http://h/a.do?&x=1", 0)));
		assertEquals("http://h/a.do?" + ALL + "&x=1", signed(HttpParamTool.getResultUrl("http://h/a.do&x=1", 0)));
		// a '+' stays encoded, so the server reads back the signed text
		String plus = HttpParamTool.getResultUrl("http://h/a.do?x=a+b", 0);
		// The sign covers the decoded text, which holds a literal '+', while the URL carries it
		// encoded; only hashing the decoded text matches.
		int sign = plus.lastIndexOf("&sign=");
		assertEquals(hmac(URLDecoder.decode(plus.substring(0, sign), "UTF-8")), plus.substring(sign + 6));
		// a parameter already in the url is not added again
		assertEquals("http://h/a.do?x=1&version=9&" + ALL.replace("&version=1.2.4", ""), signed(HttpParamTool.getResultUrl("http://h/a.do?x=1&version=9", 0)));
		// type 1 leaves out session and device, 4 the device; 2 and 3 ask for JSON; then the keyword id
		AcpConfig.S_keyWordIdValue = "kw";
		// Type 1 drops sid, imei, token and macAdrs; type 4 drops imei and macAdrs but keeps sid
		// and token. Type 2 adds datatype=json and type 3 adds format=json, both before keyWordId,
		// which is appended last once S_keyWordIdValue is set.
		assertEquals("http://h/a.do?agentId=7&version=1.2.4&appType=1&clientType=1&iv=2&timeTag=T&keyWordId=kw", signed(HttpParamTool.getResultUrl("http://h/a.do", 1)));
		assertEquals("http://h/a.do?agentId=7&version=1.2.4&appType=1&sid=&clientType=1&token=tk&iv=2&timeTag=T&keyWordId=kw", signed(HttpParamTool.getResultUrl("http://h/a.do", 4)));
		assertEquals("http://h/a.do?" + ALL + "&datatype=json&keyWordId=kw", signed(HttpParamTool.getResultUrl("http://h/a.do", 2)));
		assertEquals("http://h/a.do?" + ALL + "&format=json&keyWordId=kw", signed(HttpParamTool.getResultUrl("http://h/a.do", 3)));
		// SKeyBean: the key service, and its signed post text
		assertEquals("http://h/support/secretkey.do", SKeyBean.getKeyUrl().replace(AcpConfig.S_serverURL, "http://h"));
		// The post text is the type 3 parameter string with no host in front, signed the same way.
		assertEquals(ALL + "&format=json&keyWordId=kw", signed(SKeyBean.getPostKeyUrl()));
	}

	@Test
	public void jsonUrlsSignBaseBuzzAndFormat() throws Exception {
		// A difference of -10^12 ms moves the server time far enough back to be told apart from
		// the local clock inside the timestamp.
		AcpConfig.S_keyWordIdValue = "kw";
		HttpParamTool.timedifference = -1000000000000L;
		HashMap<String, String> map = new HashMap<>();
		map.put("id", "5");
		// A map selects the JSON form: base holds the fixed fields as JSON, buzz holds the map
		// plus keyWordId as JSON, then format=json comes last, and the sign covers exactly these
		// three in that order.
		String url = HttpParamTool.getResultUrl("http://h/b.do", map);
		Map<String, String> q = query(url.substring("http://h/b.do?".length()));
		assertEquals(hmac("base=" + q.get("base") + "&buzz=" + q.get("buzz") + "&format=json"), q.get("sign"));
		assertEquals("{\"id\":\"5\",\"keyWordId\":\"kw\"}", q.get("buzz"));
		JSONObject base = JSON.parseObject(q.get("base"));
		assertEquals("7 1.2.4 im mac", base.getString("agentId") + " " + base.getString("version") + " " + base.getString("imei") + " " + base.getString("macAdrs"));
		// six random digits, then the server's time
		long ts = Long.parseLong(base.getString("timestamp").substring(6));
		// The time part is now plus timedifference, so it lands near now minus 10^12 ms; the 5 s
		// slack covers the run time.
		assertEquals(System.currentTimeMillis() - 1000000000000L, ts, 5000);

		// The post text has the same buzz and format fields with no URL in front, ending in its
		// sign.
		String post = HttpParamTool.getPostResultUrl(new HashMap<String, Object>(Map.of("n", 1)));
		int i = post.lastIndexOf("&sign=");
		assertEquals(hmac(post.substring(0, i)), post.substring(i + 6));
		assertEquals("{\"n\":1} json", query(post).get("buzz") + " " + query(post).get("format"));
	}

	/**
	 * Splits on & and at the first = of each pair; values are not URL-decoded, so base can be
	 * parsed as JSON directly.
	 */
	static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		for (String kv : q.split("&"))
			m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		return m;
	}

	@Test
	public void urlParamHelpers() {
		// addParamToUrl chooses the separator for each form ('?', '&', or none after a trailing
		// '?' or '?&') and leaves a URL that already has the key unchanged. removeParam drops the
		// pair with one adjoining separator and drops the '?' when no pair is left.
		assertEquals("a?k=v", HttpParamTool.addParamToUrl("a", "k", "v"));
		assertEquals("a?k=v", HttpParamTool.addParamToUrl("a?", "k", "v"));
		assertEquals("a?x=1&k=v", HttpParamTool.addParamToUrl("a?x=1", "k", "v"));
		assertEquals("a?&k=v", HttpParamTool.addParamToUrl("a?&", "k", "v"));
		assertEquals("a?k=1", HttpParamTool.addParamToUrl("a?k=1", "k", "v"));
		assertEquals("a?x=1&y=3", HttpParamTool.removeParam("a?x=1&k=2&y=3", "k"));
		assertEquals("a?y=3", HttpParamTool.removeParam("a?k=2&y=3", "k"));
		assertEquals("a", HttpParamTool.removeParam("a?k=2", "k"));
		assertEquals("a?x=1", HttpParamTool.removeParam("a?x=1", "k"));
		Map<String, String> m = new HashMap<>();
		m.put("a", "1");
		m.put("b", " ");
		m.put("c", "3");
		// Blank values are skipped, and a null map gives an empty string.
		assertEquals("a=1&c=3", HttpParamTool.getUrlParam(m));
		assertEquals("", HttpParamTool.getUrlParam(null));
		AcpConfig.S_fppBean = new FindPluginParamBean();
		AcpConfig.S_fppBean.platform = "android";
		AcpConfig.S_fppBean.version = "2 0";
		AcpConfig.S_fppBean.appVersion = "3";
		AcpConfig.S_fppBean.agentId = "7";
		// Plugin params come from AcpConfig.S_fppBean in a fixed order with form-encoded values,
		// so the space in "2 0" becomes '+'.
		assertEquals("http://h/t.html?platform=android&version=2+0&appVersion=3&agentId=7", HttpParamTool.getTTYQResultUrl("http://h/t.html"));
	}

	@Test
	public void systemTimestampSetsKeyHeaderAndTimeDifference() throws Exception {
		// The stub serves the public key, and the private key lets the test decrypt the header
		// value encrypted with it.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair kp = gen.generateKeyPair();
		String pub = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
		// Local server answering the start-config path with this JSON; its reqs list records each
		// request it receives.
		NetServer s = new NetServer().on("/support/startconfig.do", "{\"ro\":{\"respCode\":\"0000\"},\"key\":\"" + pub + "\",\"quizRefresh\":\"9\"}");
		try {
			// no nowTime: the key is taken but the flag stays down, so the next call asks again
			HttpParamTool.getSystemTimestamp(RuntimeEnvironment.getApplication());
			// Waits until the asynchronous request and its handling have finished before the
			// checks run.
			NetServer.settle();
			assertEquals(pub, RsaUtils.RsaPublicKey);
			assertFalse(HttpParamTool.S_TIME_DIFFERENCE_GET);
			// Without nowTime, quizRefresh is not applied either, so the refresh value stays at
			// its default of 5.
			assertEquals(5, HttpParamTool.G_guessforreflushtime);

			// Server time one minute ahead: the stored difference comes out near 60000 ms and the
			// flag is set.
			s.on("/support/startconfig.do", "{\"ro\":{\"respCode\":\"0000\"},\"key\":\"" + pub + "\",\"nowTime\":\"" + (System.currentTimeMillis() + 60000) + "\",\"quizRefresh\":\"9\"}");
			HttpParamTool.getSystemTimestamp(RuntimeEnvironment.getApplication());
			NetServer.settle();
			assertTrue(HttpParamTool.S_TIME_DIFFERENCE_GET);
			assertEquals(9, HttpParamTool.G_guessforreflushtime);
			assertEquals(60000, HttpParamTool.timedifference, 5000);
			// The header value is the version text, RSA-encrypted with the served public key under
			// PKCS#1 v1.5 padding and Base64-encoded.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			assertEquals("cydatix_1.2.4", new String(rsa.doFinal(Base64.getDecoder().decode(AcpConfig.S_HTTP_HEADER_VERSION_VALUE))));
			// the request was the signed JSON form; once synced, no more requests
			Map<String, String> q = query(s.reqs.get(1).query);
			// The second request, at index 1, is signed over base and format only, as it carries
			// no buzz.
			assertEquals(hmac("base=" + q.get("base") + "&format=json"), q.get("sign"));
			// With the flag set, the call sends no request, so the count stays at 2.
			HttpParamTool.getSystemTimestamp(RuntimeEnvironment.getApplication());
			NetServer.settle();
			assertEquals(2, s.reqs.size());
		} finally {
			// Stopped in finally so the server goes down even when an assertion fails.
			s.stop();
		}
	}
}
