/*
 * Tests FindTool's login call and its agent-key thread against a local NetServer whose routes
 * return fixed replies. Each request is recorded in s.reqs, so the tests count and inspect what
 * was sent. agentHandler stands in for the caller: it records each message code and stores the key
 * from a 0000 reply in AcpConfig.S_agentValue. The agent thread keeps asking until that field is
 * set. down() stops all threads, re-enables them, and clears the keys so the next test starts
 * without a key.
 */
package com.cysabex.widget.find.tool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.SharedDataTool;
import com.velteren.common.util.net.NetServer;
import com.velteren.common.util.sign.RsaUtils;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FindTool.startLogin → LoginTest, FindTool.startGetAgent → AgentGetThread. */
@RunWith(RobolectricTestRunner.class)
public class LoginAgentTest {
	/**
	 * The activity is only created, not taken through its lifecycle; it serves as the context for
	 * shared data and system services.
	 */
	private final Activity a = Robolectric.buildActivity(Activity.class).get();
	/**
	 * The message codes the handler received, in order of arrival.
	 */
	private final List<Integer> got = new ArrayList<>();
	private NetServer s;

	/** The caller's handler: takes the key from a 0000 reply. */
	private final Handler agentHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			got.add(m.what);
			// Only a code-1 message whose respCode is 0000 sets the key; a 1001 reply is recorded
			// in got but leaves S_agentValue null.
			if (m.what == 1 && ((BaseBean) m.obj).ro.respCode.equals("0000"))
				AcpConfig.S_agentValue = JSON.parseObject(((BaseBean) m.obj).respMesg).getString("key");
		}
	};

	@Before
	public void up() throws Exception {
		// By default the key route answers 1001, so an agent thread never receives a key unless a
		// test replaces that route.
		s = new NetServer().on("/member/login.do", "<rss version=\"2.0\"><respCode>0000</respCode></rss>")
				.on("/jcob/secretKey.do", "{\"ro\":{\"respCode\":\"1001\"}}");
	}

	@After
	public void down() throws Exception {
		// Exit sets the stop flag, so it is reset afterwards; otherwise threads started in the
		// next test would stop at once.
		FindTool.exitByJcgscAction();
		FindTool.S_stopAllThread = false;
		AcpConfig.S_agentValue = RsaUtils.RsaPublicKey = null;
		s.stop();
	}

	@Test
	public void loginPostsThePasswordRsaEncryptedWhenAKeyIsLoaded() throws Exception {
		// The stored user id is sent as the bdUserId field of the login body.
		SharedDataTool.setSharedData(a, "baiduuserid", "u1");
		FindTool.startLogin(a);
		NetServer.settle();
		// With no RSA public key loaded, the password is posted as plain text.
		assertTrue(s.reqs.get(0).body.contains("&account=demo_user&password=PASSWORD_PLACEHOLDER&bdUserId=u1&channel="));

		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair kp = gen.generateKeyPair();
		// The public key is stored as Base64 of its X.509 encoding; once it is set, the next login
		// encrypts the password with it.
		RsaUtils.RsaPublicKey = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
		FindTool.startLogin(a);
		NetServer.settle();
		NetServer.Req r = s.reqs.get(1);
		// The body begins with the agentId field, and the request is a POST.
		assertEquals("POST agentId=" + AcpConfig.S_agentId, r.method + " " + r.body.substring(0, r.body.indexOf('&')));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		// The regex takes the value between "&password=" and the next "&", and URL-decoding it
		// yields the Base64 ciphertext.
		String password = URLDecoder.decode(r.body.replaceAll(".*&password=([^&]*)&.*", "$1"), "UTF-8");
		assertEquals("PASSWORD_PLACEHOLDER", new String(rsa.doFinal(Base64.getDecoder().decode(password))));
	}

	@Test
	public void agentThreadAsksAgainUntilTheKeyIsSet() throws Exception {
		// The route reads the request count: the first request is already recorded when it is
		// answered, so it gets 1001, and the second gets 0000 with key k1.
		s.routes.put("/jcob/secretKey.do", r -> s.reqs.size() == 1 ? "{\"ro\":{\"respCode\":\"1001\"}}" : "{\"ro\":{\"respCode\":\"0000\"},\"key\":\"k1\"}");
		FindTool.startGetAgent(a, agentHandler);
		// The thread is kept in a local variable so the test can join it even after the field
		// changes.
		Thread t = FindTool.S_agentThread;
		NetServer.await(() -> "k1".equals(AcpConfig.S_agentValue));
		t.join(5000);
		assertFalse(t.isAlive());
		// Exactly two requests were made: one 1001 reply, then one retry that returned the key.
		assertEquals(2, s.reqs.size());
		// The request parameters travel as a JSON object in the base query parameter.
		assertTrue(s.reqs.get(1).query.startsWith("base={"));
		// with a key, no new thread starts
		FindTool.exitByJcgscAction();
		FindTool.S_stopAllThread = false;
		FindTool.startGetAgent(a, agentHandler);
		// With k1 still stored, startGetAgent does not create a thread, so the field stays null.
		assertNull(FindTool.S_agentThread);
	}

	@Test
	public void agentThreadStopsOnExitOrWithoutNetwork() throws Exception {
		FindTool.startGetAgent(a, agentHandler);
		Thread t = FindTool.S_agentThread;
		// Waiting for the first message proves that the 1001 reply arrived before exit is called.
		NetServer.await(() -> got.size() == 1);
		FindTool.exitByJcgscAction();
		t.join(5000);
		assertFalse(t.isAlive());
		// Exit stopped the thread before it could send a retry, so only one request exists.
		assertEquals(1, s.reqs.size());

		FindTool.S_stopAllThread = false;
		// With no active network, the new thread sends code 2 to the handler without making any
		// request.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		FindTool.startGetAgent(a, agentHandler);
		FindTool.S_agentThread.join(5000);
		NetServer.await(() -> got.size() == 2);
		assertEquals(List.of(1, 2), got);
		assertEquals(1, s.reqs.size());
	}
}
