/*
 * Keeps the user's saved credentials in shared data, checks login state and identity against the
 * in-memory AppData.userData, refreshes that data from the server, and validates form input. The
 * stored password and third-party login id are Base64-encoded on write and decoded on read, so
 * those setters and getters must be used as pairs. Each validator returns a BaseBean whose
 * respCode is "0000" on success, or "9999" with the message of the first rule that fails.
 */
package com.velteren.member.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.AppData;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.HostTool;
import com.velteren.common.util.SharedDataTool;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.http.HttpParamTool;
import com.velteren.common.util.net.NetParam;
import com.velteren.common.util.sign.Base64;
import com.velteren.member.domain.LoginBean;
import com.velteren.member.domain.LoginParser;

public class UserTool {
	public static final int G_userHead_size = 160;
	
	public static final String G_accountFileUrl = "/member/account.do";
	
	/**
	 * Equals 900; this class does not fix its unit.
	 */
	public static final int G_operateTimeInterval = 15 * 60;
	
	
	/**
	 * 设置登陆用户名
	 * @param context
	 * @param userName
	 */
	public static void setUserName(Context context, String userName){
		SharedDataTool.setSharedData(context, "username", userName);
	}
	/**
	 * 设置登陆密码
	 * @param context
	 * @param password
	 */
	public static void setUserPwd(Context context, String password){
		// If encoding throws, the unencoded password is stored under the same key instead.
		try {
			byte[] data = Base64.encode(password.getBytes("UTF-8"));
			password = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		SharedDataTool.setSharedData(context, "userpwd", password);
	}
	
	/**
	 * 设置三方登陆用户名
	 * @param context
	 * @param userName
	 */
	public static void setThirdLoginId(Context context, String userName){
		// If encoding throws, the unencoded id is stored instead.
		try {
			byte[] data = Base64.encode(userName.getBytes("UTF-8"));
			userName = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		SharedDataTool.setSharedData(context, "third_login_id", userName);
	}
	
	/**
	 * 设置三方登陆类型
	 * @param context
	 * @param type
	 */
	public static void setThirdLoginType(Context context, String type){
		SharedDataTool.setSharedData(context, "third_login_type", type);
	}
	
	public static String getUserName(Context context) {
		String account = SharedDataTool.getSharedData(context, "username").trim();
		return account;
	}
	
	public static String getUserPwd(Context context) {
		// The stored value is trimmed, then Base64-decoded; if decoding throws, the trimmed stored
		// text is returned as is.
		String password = SharedDataTool.getSharedData(context, "userpwd").trim();
		try {
			byte[] data = Base64.decode(password);
			password = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		return password;
	}
	
	public static String getThirdLoginId(Context context) {
		String userName = SharedDataTool.getSharedData(context, "third_login_id").trim();
		try {
			byte[] data = Base64.decode(userName);
			userName = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		return userName;
	}
	
	public static String getThirdLoginType(Context context) {
		String type = SharedDataTool.getSharedData(context, "third_login_type").trim();
		return type;
	}
	
	/**
	 * 用户是否已经登陆
	 */
	public static boolean isLogin(){
		// All three must hold: user data loaded, a non-empty token from HostTool, and a non-empty
		// session id. userData is checked first, so the getter calls never run on null.
		return AppData.userData != null
				&& StringTool.isNotNull(HostTool.getJcgcsToken())
				&& StringTool.isNotNull(AppData.userData.getSessionId());
	}
	
	public static boolean isUserSelf(long memberId){
		// isLogin runs first, which guarantees AppData.userData is non-null before getMemberId is
		// read.
		return isLogin() && AppData.userData.getMemberId() == memberId;
	}
	
	
	public static interface AfterReFlushCallback {
		public void afterSucceedFlush();
	}
	/**
	 * 刷新用户信息
	 * @param context
	 * @param callBack
	 */
	public static void reFlushUserInfo(Context context, final UserTool.AfterReFlushCallback callBack) {
		// When not logged in nothing is requested, but the money-refresh flag below is still
		// cleared.
		if (isLogin()){
			// The Handler binds to the calling thread's Looper, so this method must run on a
			// thread that has one, such as the main thread.
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// 更新用户数据
					if (msg.what == 1){
						AppData.userData = (LoginBean)msg.obj;
						callBack.afterSucceedFlush();
					}
				}
			};
			String newUrl = AcpConfig.S_serverURL + G_accountFileUrl;
			String url = HttpParamTool.getResultUrl(newUrl, 0);
			
	        LoginParser parser = new LoginParser();
	        NetParam param = new NetParam(context, url, parser, handler, 1);
			// The request is queued on the shared connection from getNetConnet; its reply reaches
			// the handler later.
			HttpParamTool.getNetConnet().addNet(param);
		}
		// Cleared at once on every call, before any reply arrives and whether or not a request was
		// sent.
		AcpConfig.S_isReflushMoney = false;
	}
	
	
	public static BaseBean validateMobile(String mobile){
		BaseBean result = new BaseBean();
		result.respCode = "0000";
		// A null or empty value gets the length prompt; anything else must be 1 followed by
		// exactly ten digits, so 13800138000 passes and 23800138000 fails.
		if (!StringTool.isNotNull(mobile)){
			result.respMesg = "请输入11位手机号";
			result.respCode = "9999";
		}else if (!StringTool.matchingText("^1\\d{10}$", mobile)) {
			result.respMesg = "请输入正确手机号";
			result.respCode = "9999";
		}
		return result;
	}
	
	public static BaseBean validateMobileForm(String mobile){
		BaseBean result = new BaseBean();
		result.respCode = "0000";
		if (!StringTool.isNotNull(mobile)){
			result.respMesg = "请输入11位手机号";
			result.respCode = "9999";
		}else if (!StringTool.matchingText("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(14[0-9])|(17[0-9]))\\d{8}$", mobile)) {
			result.respMesg = "请输入正确手机号";
			result.respCode = "9999";
		}
		return result;
	}	
	
	public static BaseBean validateAccount(String account) {
		BaseBean result = new BaseBean();
		result.respCode = "0000";
		if (!StringTool.isNotNull(account)){
			result.respMesg = "请输入4-14位用户名";
			result.respCode = "9999";
		}else{
			// Length comes from StringTool.getStringlength, not String.length, and must be 4 to
			// 14; whitespace is then rejected before the character-set check.
			int length = StringTool.getStringlength(account);
			if (length < 4 || length > 14){
				result.respMesg = "请输入4-14位用户名";
				result.respCode = "9999";
			}else if (StringTool.matchText("\\s", account)){
				result.respMesg = "用户名中不能包含空格";
				result.respCode = "9999";
			}else if (!StringTool.matchText("^[0-9a-zA-Z_\u4e00-\u9fff]{2,14}$", account)){
				result.respMesg = "用户名中只能输入数字，字母与汉字";
				result.respCode = "9999";
			}
		}
		return result;
	}
	
	public static BaseBean validatePwd(String pwd){
		BaseBean result = new BaseBean();
		result.respCode = "0000";
		if (!StringTool.isNotNull(pwd)){
			result.respMesg = "请输入6-15位密码";
			result.respCode = "9999";
			return result;
		}
		// The early return above means length is never read on null.
		int length = pwd.length();
		if (length < 6 || length > 15){
			result.respMesg = "请输入6-15位密码";
			result.respCode = "9999";
		}else if (!StringTool.matchingText("^([a-zA-Z0-9]){6,15}$", pwd)){
			result.respMesg = "密码只能输入字母和数字";
			result.respCode = "9999";
		}
		return result;
	}
	
	public static BaseBean validateRegPwd(String pwd){
		BaseBean result = new BaseBean();
		result.respCode = "0000";
		if (!StringTool.isNotNull(pwd)){
			result.respMesg = "请输入6-15位密码";
			result.respCode = "9999";
			return result;
		}
		int length = pwd.length();
		if (length < 6 || length > 15){
			result.respMesg = "请输入6-15位密码";
			result.respCode = "9999";
		}else if (!StringTool.matchingText("^([a-zA-Z0-9]){6,15}$", pwd)){
			result.respMesg = "密码只能输入字母和数字";
			result.respCode = "9999";
		}else if(isDuplicateNumOrLetter(pwd)) {
			result.respMesg = "密码不能为重复的数字或字母";
			result.respCode = "9999";
		}else if(isOrderNumOrLetter(pwd)){
			result.respMesg = "密码不能为连续的数字或字母";
			result.respCode = "9999";
		}
		return result;
	}
	
	/**
	 * 判断所有字符串是否由重复的数字或字母组成
	 * @param str
	 */
	public static boolean isDuplicateNumOrLetter(String str) {
		boolean result = true;
		// Needs a non-empty string; an empty one throws here. Every character is compared with
		// this first one, so 111111 gives true and 111112 false.
		char c = str.charAt(0);//取当前字符串的第一个字符
		
		for (int i = 0; i < str.length(); i++) {
			if( c != str.charAt(i)) {
				result = false;
				break;
			}
		}
		return result;
	}
	public static boolean isOrderNumOrLetter(String text){
		boolean result  = true;
		boolean isOrderNum = false;
		boolean isOrderNumDesc = false;
		boolean isOrderLeter = false;
		boolean isOrderLeterDesc = false;
		boolean isOrderWordUpper = false;
		boolean isOrderWordDesc = false;
		// Only an all-digit, all-lowercase or all-uppercase string of 6 to 15 characters can
		// qualify; mixed text such as abc123 returns false below. The matched group starts with
		// both its ascending and descending flags true, and the others stay false.
		if (StringTool.matchingText("^([0-9]){6,15}$", text)){
			isOrderNum = true;
			isOrderNumDesc = true;
		}else if (StringTool.matchingText("^([a-z]){6,15}$", text)){
			isOrderLeter = true;
			isOrderLeterDesc = true;
		}else if (StringTool.matchingText("^([A-Z]){6,15}$", text)) {
			isOrderWordUpper = true;
			isOrderWordDesc = true;
		}
		
		if ( !isOrderNum && !isOrderLeter && !isOrderWordUpper ) {
			return false;
		}
		
		int length = text.length();
		// Each neighbour pair clears the ascending flags unless the current char is the previous
		// plus one, and the descending flags unless it is the previous minus one. 123456 keeps
		// ascending true and 654321 keeps descending true. 123465 loses descending at 1 to 2 and
		// ascending at 4 to 6, giving false.
		for (int i = 0; i < length; i++) {
			if (i > 0){
				//拿到当前字符
				char word = text.charAt(i);
				//拿到上一个字符
				char formerWord = text.charAt(i - 1);
				char nextWord = (char) (formerWord + 1);
				char nextWordDesc = (char) (formerWord - 1);
				
				if (word != nextWord){
					isOrderNum = false;
					isOrderLeter = false;
					isOrderWordUpper = false;
				}
				if (word != nextWordDesc){
					isOrderNumDesc = false;
					isOrderLeterDesc = false;
					isOrderWordDesc = false;
				}
			}
		}
		
		//都不是连续的数字或字母，符合要求
		if (!isOrderNum && !isOrderLeter && !isOrderWordUpper &&
				!isOrderNumDesc && !isOrderLeterDesc && !isOrderWordDesc){
			result = false;
		}
		
		return result;
	}
	
	public static BaseBean validateName(String name) {
		BaseBean result = new BaseBean();
		result.respCode = "0000";
		// Checks stop at the first failure: empty, then length 2 to 20 by String.length, then only
		// ideographs U+4E00 to U+9FFF, so a name with Latin letters fails.
		if (!StringTool.isNotNull(name)){
			result.respMesg = "姓名为2-20个汉字";
			result.respCode = "9999";
			return result;
		}
		int length = name.length();
		if (length < 2 || length > 20){
			result.respMesg = "姓名为2-20个汉字";
			result.respCode = "9999";
		}else if (!StringTool.matchingText("^[\u4e00-\u9fff]+$", name)){
			result.respMesg = "姓名含非法字符";
			result.respCode = "9999";
		}
		return result;
	}

	public static BaseBean validateCertNo(String certNo) {
		BaseBean result = new BaseBean();
		result.respCode = "0000";
		if (!StringTool.isNotNull(certNo)) {
			result.respMesg = "身份证为15或18位";
			result.respCode = "9999";
			return result;
		}
		int length = certNo.length();
		// Length must be exactly 15 or 18, then only letters and digits, then the last pattern,
		// whose alternatives are 18 digits, 17 digits plus x or X, or 15 digits.
		if (length != 15 && length != 18) {
			result.respMesg = "身份证为15或18位";
			result.respCode = "9999";
		} else if (!StringTool.matchingText("^([a-zA-Z0-9]){15,18}$", certNo)) {
			result.respMesg = "身份证只能为数字和字母";
			result.respCode = "9999";
		}else if (!StringTool.matchingText("\\d{18}|\\d{17}[xX]{1}|\\d{15}", certNo)){
			result.respMesg = "身份证号错误";
			result.respCode = "9999";
		}
		return result;
	}
	
	/**
	 * 是否已认证
	 */
	public static boolean isAuthen(){
		// The login check keeps userData non-null for the getters below; name, certificate number
		// and mobile must then all be non-empty.
		if (!isLogin()){
			return false;
		}
		return (StringTool.isNotNull(AppData.userData.getName()) 
				&& StringTool.isNotNull(AppData.userData.getCertNo())
				&& StringTool.isNotNull(AppData.userData.getMobile()));
	}
	
	public static interface GetUserHeadCallback {
		public void onGetUserHead(Bitmap bitmap);
	}

	public static void getUserHeadBitmap(Context context, ImageView myHead_iv) {
	}
	
}
