/*
 * Checks UserTool's stored credentials, login state, account refresh and input validators under
 * Robolectric. Login state lives in two statics: AcpConfig.S_fppBean holds the token, and
 * AppData.userData holds the session and member id. login() fills both and tearDown clears them.
 * Validators return a BaseBean: on a pass respCode is 0000 and respMesg null, on a failure 9999
 * with a message. msg() checks that pairing and returns the message. The refresh test serves
 * account XML from a NetServer route keyed by UserTool.G_accountFileUrl.
 */
package com.velteren.member.util;

import android.content.Context;

import com.cydatix.yingqiu.plugins.FindPluginParamBean;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.AppData;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.SharedDataTool;
import com.velteren.common.util.net.NetServer;
import com.velteren.member.domain.LoginBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/**
 * Stored credentials, login state, the account refresh and the validators of UserTool.
 */
@RunWith(RobolectricTestRunner.class)
public class UserToolTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Both statics are shared by every test in the JVM, so they are cleared after each one.
		AcpConfig.S_fppBean = null;
		AppData.userData = null;
	}

	private static LoginBean login(String token) {
		AcpConfig.S_fppBean = new FindPluginParamBean();
		AcpConfig.S_fppBean.token = token;
		AppData.userData = new LoginBean();
		AppData.userData.sessionId = "s1";
		AppData.userData.memberId = 7;
		return AppData.userData;
	}

	/** The message of a failed check, or null when it passes. */
	private static String msg(BaseBean result) {
		// Enforces the pairing: a null message must come with 0000, and any message with 9999.
		assertEquals(result.respMesg == null ? "0000" : "9999", result.respCode);
		return result.respMesg;
	}

	@Test
	public void reFlushUserInfoReplacesTheUserAndCallsBack() throws Exception {
		NetServer server = new NetServer().on(UserTool.G_accountFileUrl, "<rss version=\"2.0\"><respCode>0000</respCode><sessionId>s2</sessionId>"
				+ "<memberId>42</memberId><name>张三</name><certNo>110101199003071234</certNo><mobile>13800138000</mobile></rss>");
		try {
			AtomicInteger calls = new AtomicInteger();
			UserTool.reFlushUserInfo(context, calls::incrementAndGet);
			// With nobody logged in, no request is made and the callback never runs.
			assertEquals(0, calls.get());
			login("t1");
			AcpConfig.S_isReflushMoney = true;
			UserTool.reFlushUserInfo(context, calls::incrementAndGet);
			// The refresh flag is cleared at once, before the reply arrives.
			assertFalse(AcpConfig.S_isReflushMoney);
			NetServer.settle();
			assertEquals(1, calls.get());
			// One refresh sends exactly one request, and it goes to the account path.
			assertEquals(1, server.reqs.size());
			assertEquals(UserTool.G_accountFileUrl, server.reqs.get(0).path);
			assertEquals("s2", AppData.userData.getSessionId());
			assertTrue(UserTool.isUserSelf(42));
			// The reply replaces the user. Session s2 and member 42 come from the XML, and the
			// name, certificate and mobile it carries make isAuthen true.
			assertTrue(UserTool.isAuthen());
		} finally {
			server.stop();
		}
	}

	@Test
	public void credentialsAreStoredAndReadBack() {
		UserTool.setUserName(context, "球迷A");
		UserTool.setUserPwd(context, "abc123");
		UserTool.setThirdLoginId(context, "wx-openid-9");
		UserTool.setThirdLoginType(context, "wx");
		// The password and third-party id are stored encoded rather than as typed. The getters
		// below return the original values.
		assertEquals("YWJjMTIz", SharedDataTool.getSharedData(context, "userpwd"));
		assertEquals("d3gtb3BlbmlkLTk=", SharedDataTool.getSharedData(context, "third_login_id"));
		assertEquals("球迷A", UserTool.getUserName(context));
		assertEquals("abc123", UserTool.getUserPwd(context));
		assertEquals("wx-openid-9", UserTool.getThirdLoginId(context));
		assertEquals("wx", UserTool.getThirdLoginType(context));
	}

	@Test
	public void loginStateNeedsUserTokenAndSession() {
		assertFalse(UserTool.isLogin());
		LoginBean user = login(" ");
		// A blank token counts as logged out, even with a user and session set.
		assertFalse(UserTool.isLogin());
		AcpConfig.S_fppBean.token = "t1";
		assertTrue(UserTool.isLogin());
		assertTrue(UserTool.isUserSelf(7));
		assertFalse(UserTool.isUserSelf(8));
		assertFalse(UserTool.isAuthen());
		user.name = "张三";
		user.certNo = "110101199003071234";
		assertFalse(UserTool.isAuthen());
		user.mobile = "13800138000";
		// isAuthen needs name, certNo and mobile all set; two of three is not enough.
		assertTrue(UserTool.isAuthen());
		user.sessionId = "";
		// An empty session ends both login and authentication.
		assertFalse(UserTool.isLogin());
		assertFalse(UserTool.isAuthen());
	}

	@Test
	public void mobileChecks() {
		assertEquals("请输入11位手机号", msg(UserTool.validateMobile(null)));
		// A 10-digit number fails with the wrong-number message, not the length message.
		assertEquals("请输入正确手机号", msg(UserTool.validateMobile("2380013800")));
		assertNull(msg(UserTool.validateMobile("16612345678")));
		// validateMobileForm is stricter than validateMobile: it rejects 166 and 154 prefixes but
		// accepts 159.
		assertEquals("请输入正确手机号", msg(UserTool.validateMobileForm("16612345678")));
		assertEquals("请输入正确手机号", msg(UserTool.validateMobileForm("15412345678")));
		assertNull(msg(UserTool.validateMobileForm("15912345678")));
	}

	@Test
	public void accountCountsDoubleWidthCharactersTwice() {
		// Double-width characters count twice, so two Chinese characters reach the minimum of 4.
		assertNull(msg(UserTool.validateAccount("张三")));
		assertNull(msg(UserTool.validateAccount("ab_9")));
		assertEquals("请输入4-14位用户名", msg(UserTool.validateAccount("")));
		assertEquals("请输入4-14位用户名", msg(UserTool.validateAccount("张")));
		// Eight Chinese characters count as 16, which exceeds 14.
		assertEquals("请输入4-14位用户名", msg(UserTool.validateAccount("一二三四五六七八")));
		assertEquals("用户名中不能包含空格", msg(UserTool.validateAccount("ab c")));
		assertEquals("用户名中只能输入数字，字母与汉字", msg(UserTool.validateAccount("ab-c")));
		// Full-width Latin letters are rejected as not digits, letters or Chinese.
		assertEquals("用户名中只能输入数字，字母与汉字", msg(UserTool.validateAccount("ａｂｃ")));
	}

	@Test
	public void passwords() {
		// Lengths 5 and 16 fall just outside 6–15, and null gets the same message.
		for (String bad : new String[] { null, "abc12", "abcdef1234567890" }) {
			assertEquals("请输入6-15位密码", msg(UserTool.validatePwd(bad)));
			assertEquals("请输入6-15位密码", msg(UserTool.validateRegPwd(bad)));
		}
		assertEquals("密码只能输入字母和数字", msg(UserTool.validatePwd("abc 123")));
		assertEquals("密码只能输入字母和数字", msg(UserTool.validateRegPwd("abc_123")));
		assertNull(msg(UserTool.validatePwd("111111")));
		// validatePwd accepts repeated digits, while validateRegPwd rejects them.
		assertEquals("密码不能为重复的数字或字母", msg(UserTool.validateRegPwd("111111")));
		assertEquals("密码不能为重复的数字或字母", msg(UserTool.validateRegPwd("AAAAAAA")));
		// Runs are rejected in both directions, for digits and for either letter case.
		for (String order : new String[] { "123456", "987654", "abcdefg", "zyxwvu", "FGHIJK", "LKJIHG" })
			assertEquals(order, "密码不能为连续的数字或字母", msg(UserTool.validateRegPwd(order)));
		// 123457 breaks the run at its last step, and 121212 alternates rather than repeating.
		// Mixed case in aBcDeF is also accepted.
		for (String ok : new String[] { "abc123", "123457", "abcdeg", "aBcDeF", "121212" })
			assertNull(ok, msg(UserTool.validateRegPwd(ok)));
	}

	@Test
	public void namesAndIdNumbers() {
		assertEquals("姓名为2-20个汉字", msg(UserTool.validateName("张")));
		assertEquals("姓名为2-20个汉字", msg(UserTool.validateName(null)));
		assertEquals("姓名含非法字符", msg(UserTool.validateName("张san")));
		assertNull(msg(UserTool.validateName("欧阳明月")));

		assertEquals("身份证为15或18位", msg(UserTool.validateCertNo("")));
		// Sixteen characters fail the length check, which accepts only 15 or 18.
		assertEquals("身份证为15或18位", msg(UserTool.validateCertNo("1101011990030712")));
		assertEquals("身份证只能为数字和字母", msg(UserTool.validateCertNo("11010119900307-23X")));
		// A letter before the last position is rejected.
		assertEquals("身份证号错误", msg(UserTool.validateCertNo("1101011990030712A4")));
		// A lowercase x in the last place is accepted.
		assertNull(msg(UserTool.validateCertNo("11010119900307123x")));
		assertNull(msg(UserTool.validateCertNo("110101900307123")));
	}
}
