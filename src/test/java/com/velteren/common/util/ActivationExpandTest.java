/*
 * Tests ActivationTool.activationToTxt and ExpandTextTool.getExpandData against NetServer routes.
 * Each activation call is followed by a check of the total number of requests so far. The
 * SharedPreferences file "activation" stores the first server date, the success count and the done
 * flag across calls. Resetting AcpConfig.S_isJudgeActivation stands for a later app start.
 */
package com.velteren.common.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.ExpandDataBean;
import com.velteren.common.util.net.NetServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ActivationTool.activationToTxt, ExpandTextTool.getExpandData. */
@RunWith(RobolectricTestRunner.class)
public class ActivationExpandTest {
	private final Context c = RuntimeEnvironment.getApplication();
	private NetServer s;

	@Before
	public void up() throws Exception {
		// The activation route always answers 0000, so every activation request counts as a
		// success.
		s = new NetServer().on("/support/clientBrush.do", "<rss version=\"2.0\"><respCode>0000</respCode></rss>");
	}

	@After
	public void down() {
		s.stop();
		// The flag is static, so it is cleared here or it would carry into the next test.
		AcpConfig.S_isJudgeActivation = false;
	}

	/**
	 * The settings reply carries the server time; the date part of that time is what gets stored.
	 */
	private void serverTime(String time) {
		s.on("/support/clientBrushSet.do", "<rss version=\"2.0\"><respCode>0000</respCode><clientBrTime>2</clientBrTime><time>" + time
				+ "</time><isClientBr>0</isClientBr></rss>");
	}

	/**
	 * The count passed in is the total since the server started, not the number sent by this call.
	 */
	private void activate(ActivationTool tool, int requests) throws InterruptedException {
		tool.activationToTxt();
		NetServer.settle();
		assertEquals(requests, s.reqs.size());
	}

	@Test
	public void activationWaitsForTheDayCountAndEndsAfterFourSuccesses() throws Exception {
		ActivationTool tool = new ActivationTool(c);
		SharedPreferences sp = c.getSharedPreferences("activation", Context.MODE_PRIVATE);
		serverTime("2024/03/01 10:00:00");
		// The first start fetches the settings only, and stores their date as the baseline.
		activate(tool, 1);
		assertEquals("2024/03/01", sp.getString("time", null));
		// settings are fetched once; the same day sends nothing
		activate(tool, 1);
		// a later start, three days on: the first time stays the baseline and the request goes out
		AcpConfig.S_isJudgeActivation = false;
		serverTime("2024/03/04 09:00:00");
		// Three days later, both the settings and one activation request go out, bringing the
		// total to 3.
		activate(tool, 3);
		assertEquals("2024/03/01", sp.getString("time", null));
		assertEquals("/support/clientBrush.do", s.reqs.get(2).path);
		// The request carries the stored first date, not the current server date.
		assertTrue(s.reqs.get(2).query.startsWith("contentDesc=2024/03/01-2&agentId="));
		assertEquals(1, sp.getInt("activationCount", 0));
		activate(tool, 4);
		activate(tool, 5);
		// After three successes, the done flag is still false.
		assertFalse(sp.getBoolean("isActivation", false));
		activate(tool, 6);
		// The fourth success sets the done flag.
		assertTrue(sp.getBoolean("isActivation", false));
		// done: neither a request nor, on a later start, the settings
		activate(tool, 6);
		AcpConfig.S_isJudgeActivation = false;
		activate(tool, 6);
	}

	@Test
	public void expandDataCallsBackOnlyFor0000() throws Exception {
		List<ExpandDataBean> got = new ArrayList<>();
		for (String list : new String[] { "[{\"a\":1},{\"b\":2}]", "[]" }) {
			s.on("/support/serviceDemand.do", "{\"ro\":{\"respCode\":\"0000\"},\"expandList\":" + list + "}");
			ExpandTextTool.getExpandData(c, "ch9", got::add);
			NetServer.settle();
		}
		s.on("/support/serviceDemand.do", "{\"ro\":{\"respCode\":\"1001\"},\"expandList\":[1]}");
		ExpandTextTool.getExpandData(c, "ch9", got::add);
		NetServer.settle();
		assertEquals(3, s.reqs.size());
		assertEquals(2, got.size());
		assertEquals(2, got.get(0).expandList.size());
		assertNull(got.get(1));
		// Either key order is accepted, because the order in the serialized buzz JSON is not
		// fixed.
		assertTrue(s.reqs.get(0).query.matches(".*buzz=\\{\"(customType\":\"ch9\",\"operationType\":\"1|operationType\":\"1\",\"customType\":\"ch9)\"}.*"));
	}
}
