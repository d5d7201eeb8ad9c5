/*
 * Checks the three report requests ShareTool sends around a share. They go to a local NetServer
 * that answers each path with a canned success body and records every request in reqs. The calls
 * run asynchronously, so each is followed by NetServer.settle() before reqs is read. After each
 * test the server is stopped and the static ControlConfig flags that gate the first report are
 * reset.
 */
package com.cysabex.widget.control.share;

import static org.junit.Assert.*;

import android.app.Activity;

import com.velteren.common.util.net.NetServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The share records ShareTool sends to the server. */
@RunWith(RobolectricTestRunner.class)
public class ShareRecordTest {
	/**
	 * Each route answers respCode 0000: JSON for the share report, RSS-style XML for the other
	 * two.
	 */
	private final NetServer s = new NetServer().on("/guess/share.do", "{\"ro\":{\"respCode\":\"0000\"}}")
			.on("/activity/shareRecord.do", "<rss version=\"2.0\"><respCode>0000</respCode></rss>").on("/sns/core/shareSnsMsg.do", "<rss version=\"2.0\"><respCode>0000</respCode></rss>");

	public ShareRecordTest() throws Exception {
	}

	@After
	public void down() {
		// Stopping the server and restoring both statics keeps a successful share from one test
		// out of the next.
		s.stop();
		ControlConfig.S_isShareSuccess = false;
		ControlConfig.S_shareType = 0;
	}

	@Test
	public void recordsReachTheServer() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).get();
		// only a successful share is reported, and once
		ShareTool.afterGuessliveShare(s.url() + "/guess/share.do", act);
		ControlConfig.S_isShareSuccess = true;
		ControlConfig.S_shareType = 2;
		ShareTool.afterGuessliveShare(s.url() + "/guess/share.do", act);
		// The previous call cleared S_isShareSuccess, so this repeat sends nothing and reqs still
		// holds one request.
		ShareTool.afterGuessliveShare(s.url() + "/guess/share.do", act);
		NetServer.settle();
		assertFalse(ControlConfig.S_isShareSuccess);
		assertEquals(1, s.reqs.size());
		assertEquals("/guess/share.do", s.reqs.get(0).path);
		// The S_shareType set above (2) is what appears in the buzz JSON.
		assertTrue(s.reqs.get(0).query.contains("&buzz={\"shareType\":2}&format=json&sign="));

		ShareTool.sendStatics(act, "a1", "n", "t");
		NetServer.settle();
		assertEquals("/activity/shareRecord.do", s.reqs.get(1).path);
		// agentId and sign may be any value; only the order of the parameters and the three given
		// values are fixed.
		assertTrue(s.reqs.get(1).query.matches("actId=a1&notifyStr=n&notifyType=t&agentId=.*&format=json&sign=.*"));

		ShareTool.sendStaticsForFind(act, 12L);
		NetServer.settle();
		assertEquals("/sns/core/shareSnsMsg.do", s.reqs.get(2).path);
		assertTrue(s.reqs.get(2).query.contains("&buzz={\"msgId\":12}&"));
	}
}
