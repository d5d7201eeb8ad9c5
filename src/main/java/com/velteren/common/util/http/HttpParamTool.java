/*
 * Builds signed request URLs and query strings for server calls from values held in AcpConfig and
 * AppData. GET-style URLs go through getResultUrl(url, type), which merges the block from
 * getFixedParams and then calls tiHuanUTF8url to sign the unencoded text, URL-encode it, restore
 * reserved characters and append sign. POST-style calls pack base, buzz and format either as a map
 * (getJsonParamMap, then getUtfSignParamMap, then SignParamMapToString) or as one string
 * (getJsonUrl, then getPostResultUrl). getSystemTimestamp fetches a server time offset, an RSA key
 * and a refresh interval, and the offset then shifts every timestamp made by getBaseParams.
 */
package com.velteren.common.util.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.AppData;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.net.NetConnect;
import com.velteren.common.util.net.NetParam;
import com.velteren.common.util.sign.HmacSHA1Signature;
import com.velteren.common.util.sign.RsaUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 网络通信工作类
 */
public class HttpParamTool {


	/**
	 * Refresh interval read from the quizRefresh field of the startconfig response; it is reset to
	 * 5 when that field is empty.
	 */
	public static int G_guessforreflushtime = 5;

	/**
	 * Shared NetConnect, created on the first getNetConnet call and reused for every later call.
	 */
	private static NetConnect S_netConnect;
	
	/**
	 * 获取网络对象
	 * @return
	 */
	public static NetConnect getNetConnet(){
		if (S_netConnect == null){
			S_netConnect = new NetConnect();
		}
		return S_netConnect;
	}
	/**
	 * Becomes true only after a startconfig response with respCode "0000" has been applied, so
	 * getSystemTimestamp keeps sending the request until one such response arrives.
	 */
	public static boolean S_TIME_DIFFERENCE_GET = false;
	/**
	 * Server time minus local time in milliseconds, added to the clock in getBaseParams so
	 * timestamps follow the server; it stays 0 until getSystemTimestamp succeeds.
	 */
	public static long timedifference=0; 
	
	/**
	 * 获得固定参数
	 * 
	 * @return
	 */
	public static Map<String, String> getFixedParamsForURL() {
		// Keys carry their own separators ("agentId=", "&version=", ...) because getFixedParams
		// looks them up by the exact text of AcpConfig.G_fixedParams entries and appends key and
		// value directly, so those entries must match these keys.
		Map<String, String> map = new HashMap<String, String>();
		map.put("agentId=", AcpConfig.S_agentId);
		map.put("&version=", AcpConfig.S_softVersion);
		map.put("&appType=", AcpConfig.S_appTypeValue);
		map.put("&sid=", (AppData.userData != null) ? AppData.userData.getSessionId() : "");
		map.put("&clientType=", AcpConfig.S_android);
		map.put("&imei=", AcpConfig.S_mobileImei != null ? AcpConfig.S_mobileImei : "");
		// The token is created once, as the current time plus one hour in milliseconds, and kept
		// in AcpConfig so later calls reuse the same value.
		if(!StringTool.isNotNull(AcpConfig.S_bettoken)){
			AcpConfig.S_bettoken =System.currentTimeMillis()+3600*1000+"";
		}
		map.put("&token=", AcpConfig.S_bettoken);
		map.put("&macAdrs=", AcpConfig.S_macAdrs); 
		map.put("&iv=", "2");
		map.put("webType", "2");
		map.put("&timeTag=", System.currentTimeMillis()+"");
		return map;
	}

	/**
	 * 拼装固定的参数
	 * 
	 * @param params
	 * @param url
	 * @param order
	 *            true为url中已带"?"号,false为url中不带"?"号
	 * @param type
	 *            网络请求的类型
	 * @return
	 */
	public static String getFixedParams(String[] params, String url, boolean order, int type) {
		StringBuffer pbuf = new StringBuffer();
		Map<String, String> map = getFixedParamsForURL();
		// Each fixed parameter is skipped when it is excluded for this request type (type 1 or
		// type 4, each with its own set) or its text already appears in the url; the rest are
		// appended in array order.
		for (int i = 0; i < AcpConfig.G_fixedParams.length; i++) {
			if ((type == 1 && AcpConfig.G_excludeParamsSet.contains(AcpConfig.G_fixedParams[i])) || ((type == 4 && AcpConfig.G_wbViewExcludeParamsSet.contains(AcpConfig.G_fixedParams[i])))) {// 需要排除的参数
				// 下句url.contains判定之句为判定url中是否已经拼装了该固定参数
			} else if (!StringTool.contains(AcpConfig.G_fixedParams[i], url)) {
				// Only the first entry gets separator handling; later entries rely on the leading
				// "&" in their own keys.
				if (i == 0) {
					// With a "?" already in the url, the character right after the first "?"
					// decides the separator: when the url ends with "?" or "&" follows the "?",
					// getResultUrl places the block directly after "?", so it must not start with
					// "&", e.g. "a.do?&x=1" becomes "a.do?agentId=...&version=...&x=1".
					if (order) {// 带参数"?"开头
						// 判定params[i]是否以&开头
						if (!(StringTool.contains("&", AcpConfig.G_fixedParams[i]))) {
							// 判定url最末尾是否以&或者？结束的，如果以&或者？结束时，不另外拼装&
							if (url.endsWith("?") || url.substring(url.indexOf("?") + 1, url.indexOf("?") + 2).equalsIgnoreCase("&")) {
								pbuf.append(AcpConfig.G_fixedParams[i]);
								pbuf.append(map.get(AcpConfig.G_fixedParams[i]));
							} else {
								pbuf.append("&" + AcpConfig.G_fixedParams[i]);
								pbuf.append(map.get(AcpConfig.G_fixedParams[i]));
							}

						} else {// 需要替换掉&符号
							// 判定url最末尾是否以&或者？结束的，如果以&或者？结束时，不另外拼装&
							if (url.endsWith("?") || url.substring(url.indexOf("?") + 1, url.indexOf("?") + 2).equalsIgnoreCase("&")) {
								// A leading "&" in the first key is dropped so the result never
								// reads "?&".
								pbuf.append(AcpConfig.G_fixedParams[i].replace("&", ""));
								pbuf.append(map.get(AcpConfig.G_fixedParams[i]));
							} else {
								pbuf.append(AcpConfig.G_fixedParams[i]);
								pbuf.append(map.get(AcpConfig.G_fixedParams[i]));
							}
						}
					} else {// url中不带"?"号,以"?"开头拼装
						// 判定params[i]是否以&开头
						if (!(StringTool.contains("&", AcpConfig.G_fixedParams[i]))) {
							// Without "?" the block opens the query itself, e.g. "?agentId=...".
							pbuf.append("?" + AcpConfig.G_fixedParams[i]);
							pbuf.append(map.get(AcpConfig.G_fixedParams[i]));
						} else {// 需要替换掉&符号
							pbuf.append("?" + AcpConfig.G_fixedParams[i].replace("&", ""));
							pbuf.append(map.get(AcpConfig.G_fixedParams[i]));
						}

					}
				} else {
					pbuf.append(AcpConfig.G_fixedParams[i]);
					pbuf.append(map.get(AcpConfig.G_fixedParams[i]));
				}
			}
		}
		return pbuf.toString();
	}

	/** UTF-8编码url并追加签名 */
	public static String tiHuanUTF8url(String url) {
		// The signature covers the url as given, before encoding; the sign value appended below is
		// not part of the signed text, so signing must stay ahead of the encoding step.
		String sign = HmacSHA1Signature.qianMing(url, AcpConfig.S_agentValue);
		url = StringTool.UTFCode(url);
		// Encoding also escapes the URL structure, so "?", "&", "=", ":", "!", "/" and "#" are
		// turned back to keep scheme, path and query intact.
		url = url.replaceAll("%3F", "?");
		url = url.replaceAll("%26", "&");
		url = url.replaceAll("%3D", "=");
		url = url.replaceAll("%3A", ":");
		url = url.replaceAll("%21", "!");
		url = url.replaceAll("%2F", "/");
		url = url.replaceAll("%2F%2F", "//");
		url = url.replaceAll("%23", "#");
		url = url.replaceAll("", "");
		StringBuffer urlbuf = new StringBuffer(url);
		urlbuf.append("&");
		urlbuf.append("sign=");
		urlbuf.append(sign);
		return urlbuf.toString();
	}

	/**
	 * 拼装服务器地址(通过网页地址)
	 * 
	 * @param url
	 * @param type
	 *            网络请求的类型
	 * @return
	 */
	public static String getResultUrl(String url, int type) {

		StringBuffer urlbuf = new StringBuffer(url);
		boolean isKeyWord=StringTool.isNotNull(AcpConfig.S_keyWordIdValue);
		String  keyWordId="";
		if (isKeyWord){
			keyWordId = "&keyWordId=" + AcpConfig.S_keyWordIdValue;
		}
		String format  = "";
		// Type 2 asks for datatype=json and type 3 for format=json; other types add no format
		// parameter.
		if (type == 2) {
			format = "&datatype=json";
		} else if (type == 3) {
			format = "&format=json";
		}
		
		// Format and keyWordId go after the fixed parameters and the existing query, just before
		// signing.
		format=format+keyWordId;
		// With a "?" present: a url ending with "?" or with a parameter right after "?" gets the
		// block appended (in the second case it starts with "&"); when "&" follows "?" directly,
		// the block is inserted right after "?" and joins the existing "&..." part.
		if (StringTool.contains("\\?", url)) {// 包含?号

			// 判定url最末尾是否以&或者？结束的，如果以&或者？结束时，不另外在末尾拼装&
			if (url.endsWith("?")) {
				urlbuf.append(getFixedParams(AcpConfig.G_fixedParams, url, true, type));
			} else if (!url.endsWith("?") && !url.substring(url.indexOf("?") + 1, url.indexOf("?") + 2).equalsIgnoreCase("&")) {
				urlbuf.append(getFixedParams(AcpConfig.G_fixedParams, url, true, type));
			} else {
				urlbuf.insert(urlbuf.indexOf("?") + 1, getFixedParams(AcpConfig.G_fixedParams, url, true, type));
			}

		} else {
			// Without "?", a "&" after the first character means parameters are already attached;
			// the block, which starts with "?", goes before the first "&", e.g. "a.do&x=1" becomes
			// "a.do?agentId=...&x=1".
			if (urlbuf.indexOf("&") > 0) {// url中已经存在参数，需要在url中第一个"&"之前插入固定参数

				urlbuf.insert(urlbuf.indexOf("&"), getFixedParams(AcpConfig.G_fixedParams, url, false, type));
			} else {
				urlbuf.append(getFixedParams(AcpConfig.G_fixedParams, url, false, type));
			}

			return HttpParamTool.tiHuanUTF8url(urlbuf.toString() + format);
		}

		return HttpParamTool.tiHuanUTF8url(urlbuf.toString() + format);
	}

	/**
	 * 拼装服务器地址(通过POST)
	 * 
	 * @param url
	 * @param jsonMap
	 * @return
	 */
	public static String getResultUrl(String url, HashMap<String, ?> jsonMap) {

		// The parameters pass through three steps in a fixed order: build base, buzz and format,
		// store the signature under the "&sign=" key, then serialize; serializing before signing
		// would leave the sign value as "null".
		StringBuffer urlbuf = new StringBuffer(url);
		// UTF8
		String paramUtf8Map = SignParamMapToString(getUtfSignParamMap(getJsonParamMap((HashMap<String, Object>) jsonMap)));

		// The query is appended after "?", adding one unless the url already ends with it.
		if (url.endsWith("?")) {
			urlbuf.append(paramUtf8Map);
		} else {
			urlbuf.append("?");
			urlbuf.append(paramUtf8Map);
		}
		// After encoding, both URL structure characters and the JSON characters {, }, " and , are
		// restored, so the base and buzz values appear as literal JSON in the query.
		String str = StringTool.UTFCode(urlbuf.toString());
		str = str.replaceAll("%3F", "?");
		str = str.replaceAll("%26", "&");
		str = str.replaceAll("%3D", "=");
		str = str.replaceAll("%3A", ":");
		str = str.replaceAll("%21", "!");
		str = str.replaceAll("%2F", "/");
		str = str.replaceAll("%2F%2F", "//");

		str = str.replaceAll("%7B", "{");
		str = str.replaceAll("%7D", "}");
		str = str.replaceAll("%22", "\"");
		str = str.replaceAll("%2C", ",");

		return str;
	}

	/**
	 * Builds "base=<json>[&buzz=<json>]&format=json" as one string, leaving buzz out for a null
	 * map; getPostResultUrl signs exactly this text.
	 */
	public static String getJsonUrl(HashMap<String, Object> jsonMap) {
		StringBuffer urlbuf = new StringBuffer("");
		// base=
		String base = "base=" + JSON.toJSONString(HttpParamTool.getBaseParams());
		urlbuf.append(base);
		// buzz=
		if (jsonMap != null) {
			String buzz = "&buzz=" + JSON.toJSONString(jsonMap);
			urlbuf.append(buzz);
		}
		String format = "&format=json";
		urlbuf.append(format);
		return urlbuf.toString();
	}

	/**
	 * Returns base, optional buzz and format as separate values for map signing; when a keyword id
	 * is configured it is written into the caller's jsonMap, or, for a null map, into a new map
	 * holding only keyWordId.
	 */
	public static HashMap<String, String> getJsonParamMap(HashMap<String, Object> jsonMap) {

		HashMap<String, Object> keyWordParams = null;
		if (StringTool.isNotNull(AcpConfig.S_keyWordIdValue)) {
			if (jsonMap == null) {
				keyWordParams = new HashMap<String, Object>();
				keyWordParams.put("keyWordId", AcpConfig.S_keyWordIdValue);
			} else {
				jsonMap.put("keyWordId", AcpConfig.S_keyWordIdValue);
			}
		}
		// A null jsonMap stays null when no keyword id is set, and buzz is then omitted.
		if (jsonMap == null) {
			jsonMap = keyWordParams;
		}
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// base=
		String base = JSON.toJSONString(HttpParamTool.getBaseParams());
		paramMap.put("base", base);
		// buzz=
		if (jsonMap != null) {
			String buzz = JSON.toJSONString(jsonMap);
			paramMap.put("buzz", buzz);
		}
		String format = "json";
		paramMap.put("format", format);
		return paramMap;
	}

	/**
	 * base and buzz are written only when non-empty, while format and sign are always written;
	 * sign is read from the "&sign=" key, so getUtfSignParamMap must run first or the text ends in
	 * "&sign=null".
	 */
	public static String SignParamMapToString(HashMap<String, String> paramMap) {
		StringBuffer paramBuffer = new StringBuffer("");

		if (StringTool.isNotNull(paramMap.get("base"))) {
			String base = "base=" + paramMap.get("base");
			paramBuffer.append(base);
		}

		if (StringTool.isNotNull(paramMap.get("buzz"))) {
			String buzz = "&buzz=" + paramMap.get("buzz");
			paramBuffer.append(buzz);
		}

		String format = "&format=" + paramMap.get("format");
		paramBuffer.append(format);

		String sign = "&sign=" + paramMap.get("&sign=");
		paramBuffer.append(sign);
		return paramBuffer.toString();
	}

	/**
	 * The signature is computed on the unencoded jsonUrl and appended as "&sign=...", then the
	 * whole string is encoded and the structure and JSON characters are restored as in the
	 * map-based getResultUrl.
	 */
	public static String getPostResultUrl(HashMap<String, Object> jsonMap) {
		StringBuffer urlbuf = new StringBuffer("");
		String jsonUrl = getJsonUrl(jsonMap);
		urlbuf.append(jsonUrl);
		urlbuf.append(getUtfSignUrl(jsonUrl));

		String str = StringTool.UTFCode(urlbuf.toString());

		str = str.replaceAll("%3F", "?");
		str = str.replaceAll("%26", "&");
		str = str.replaceAll("%3D", "=");
		str = str.replaceAll("%3A", ":");
		str = str.replaceAll("%21", "!");
		str = str.replaceAll("%2F", "/");
		str = str.replaceAll("%2F%2F", "//");

		str = str.replaceAll("%7B", "{");
		str = str.replaceAll("%7D", "}");
		str = str.replaceAll("%22", "\"");
		str = str.replaceAll("%2C", ",");

		return str;
	}

	/**
	 * Values sent with every JSON request under the base key; sid is empty when AppData.userData
	 * is null and imei is empty when unknown.
	 */
	public static HashMap<String, String> getBaseParams() {
		HashMap<String, String> baseParams = new HashMap<String, String>();
		baseParams.put("agentId", AcpConfig.S_agentId);
		baseParams.put("sid", (AppData.userData != null) ? AppData.userData.getSessionId() : "");
		baseParams.put("version", AcpConfig.S_softVersion);
		baseParams.put("clientType", AcpConfig.S_android);
		baseParams.put("imei", AcpConfig.S_mobileImei != null ? AcpConfig.S_mobileImei : "");
		baseParams.put("appType", AcpConfig.S_appTypeValue);
		baseParams.put("macAdrs", AcpConfig.S_macAdrs);
		baseParams.put("iv", "2");
		baseParams.put("webType", "2");
		// timestamp is a six-digit random number followed by the server-corrected time in
		// milliseconds, e.g. random 123456 and corrected time 1000 give "1234561000".
		baseParams.put("timestamp", getRandomInt(100000,999999)+""+(System.currentTimeMillis()+timedifference));
		return baseParams;
	}
	/**
	 * Returns a value in [min, max] inclusive, or 0 when max is not above min or min is negative;
	 * for 100000 and 999999, nextInt(900000) yields 0 to 899999, shifted to 100000 to 999999, so
	 * always six digits.
	 */
	public static int getRandomInt(int min,int max) {
		
		if (max<=min || min < 0) {
			return 0;
		}
		
		Random rand = new Random();
	    return rand.nextInt((max - min) + 1) + min;     
	    
	}

	/**
	 * Returns only the "&sign=..." suffix; the caller appends it to the same text it passed in.
	 */
	public static String getUtfSignUrl(String url) {
		String sign = HmacSHA1Signature.qianMing(url, AcpConfig.S_agentValue);

		StringBuffer urlbuf = new StringBuffer("");
		urlbuf.append("&");
		urlbuf.append("sign=");
		urlbuf.append(sign);
		return urlbuf.toString();
	}

	/**
	 * The signature is taken over the map before the sign entry exists, then stored under the
	 * "&sign=" key that SignParamMapToString reads; the passed map itself is changed and returned.
	 */
	public static HashMap<String, String> getUtfSignParamMap(HashMap<String, String> paramMap) {
		String sign = HmacSHA1Signature.qianMing(paramMap, AcpConfig.S_agentValue);
		paramMap.put("&sign=", sign);
		return paramMap;
	}

	/**
	 * Joins entries with non-empty values as key=value pairs separated by "&" in the map's
	 * iteration order and drops the trailing "&"; null or empty input gives "", and values are not
	 * encoded.
	 */
	public static String getUrlParam(Map<String, String> params) {
		StringBuffer url = new StringBuffer("");

		if (params != null && !params.isEmpty()) {
			for (String key : params.keySet()) {
				String value = params.get(key);
				if (StringTool.isNotNull(value)) {
					url.append(key + "=" + value + "&");
				}
			}
			if (url.length() > 0) {
				url.deleteCharAt(url.length() - 1);
			}
		}
		return url.toString();
	}
	

	/**
	 * The early return below skips the request only after a successful run; a failed or unparsable
	 * response leaves the flag false so a later call tries again. The Handler binds to the calling
	 * thread's Looper, so this must be called from a thread that has one, and the response is
	 * handled there.
	 */
	public static void getSystemTimestamp(Context context) {
		
		if(S_TIME_DIFFERENCE_GET){//获取过一次就可以不用再次获取
			return;
		}
		DebugLog.logInfo("getSystemTimestamp---1");
		
		Handler timestampHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				BaseBean baseBean = (BaseBean) msg.obj;
				if (baseBean != null) {
					try {
						// Any parse error, including a missing or non-numeric nowTime, lands in
						// the catch below and leaves S_TIME_DIFFERENCE_GET false.
						JSONObject jsonObject = JSON.parseObject(baseBean.getRespMesg());
						if (jsonObject != null) {
							JSONObject ro = jsonObject.getJSONObject("ro");
							String respCode = ro != null ? ro.getString("respCode") : null;
							if("0000".equals(respCode)){
								
								// The key from the response replaces RsaUtils.RsaPublicKey; when
								// it is non-empty, the version header value becomes the encryption
								// of "cydatix_" plus the app version under that key.
								RsaUtils.RsaPublicKey = jsonObject.getString("key");
								
								if(StringTool.isNotNull(RsaUtils.RsaPublicKey)){
									String header = "cydatix_" + AcpConfig.S_softVersion;
									AcpConfig.S_HTTP_HEADER_VERSION_VALUE =RsaUtils.encryptByPublicKey(header, RsaUtils.RsaPublicKey);
								}
								String times = jsonObject.getString("nowTime");
								// Example: server nowTime 5000 against a local clock of 3000 gives
								// 2000, which getBaseParams adds to the local time.
								timedifference = Long.valueOf(times) - System.currentTimeMillis();
								DebugLog.logInfo("--timedifference:"+timedifference+" key:"+RsaUtils.RsaPublicKey);
								String refreshTime = jsonObject.getString("quizRefresh");
								if(StringTool.isNotNull(refreshTime)){
									G_guessforreflushtime = Integer.parseInt(refreshTime);
								}else{
									G_guessforreflushtime = 5;
								}
								S_TIME_DIFFERENCE_GET = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		String timestampUrl = AcpConfig.S_serverURL + "/support/startconfig.do";
		// null selects the HashMap overload, since an int cannot be null, so this request carries
		// only base, format, sign and keyWordId when one is set.
		String tiHuanUTF8url = getResultUrl(timestampUrl,null);
		NetParam param = new NetParam(context, tiHuanUTF8url, null, timestampHandler, 0);
		getNetConnet().addNet(param);
	}
	
	/**
	 * url添加参数
	 * @param url
	 * @param key
	 * @param value
	 * @return
	 */
	public static String addParamToUrl(String url,String key,String value){
		// Adds key=value unless the url is null or already contains the key text, a plain
		// substring test. Examples: "a.do" gives "a.do?k=v", "a.do?" gives "a.do?k=v", and
		// "a.do?x=1" gives "a.do?x=1&k=v". Exceptions are swallowed and the url built so far is
		// returned.
		try{
			if(url==null||url.contains(key)){
				return url;
			}
			key+="=";
			key+=value;
			if(!url.contains("?")){
				url+="?";
				url+=key;
			}
			else if(url.endsWith("?")){
				url+=key;
			}
			else if(!url.endsWith("?") && !url.substring(url.indexOf("?") + 1, url.indexOf("?") + 2).equalsIgnoreCase("&")){
				url+="&";
				url+=key;
			}else{
				url+=key;	
			}			
		}catch(Exception e){
			
		}				
		return url;
	}
	/**
	 * 去掉指定的url 参数 
	 * @param url
	 * @param key
	 * @return
	 */
	public static String removeParam(String url,String key){
		// Cuts from the first occurrence of key up to, but not including, the next "&", then
		// tidies separators: "a.do?x=1&k=v&y=2" becomes "a.do?x=1&&y=2" and then "a.do?x=1&y=2";
		// for a last parameter, "a.do?k=v" leaves "a.do?" and the trailing "?" is dropped to give
		// "a.do".
		try{			
			if(url==null||!url.contains(key)){				
				return url;
			}
			String suffix="";
			int begin=url.indexOf(key);
			String prefix= url.substring(0,begin);
			String temp=url.substring(begin, url.length());
			if(temp!=null&&temp.contains("&")){
				begin=temp.indexOf("&");
				suffix=temp.substring(begin, temp.length());
			}
			url=prefix+suffix;
			url = url.replace("?&", "?");
			url = url.replace("&&", "&");
			if (url != null && (url.endsWith("?") || url.endsWith("&"))) {
				url = url.substring(0, url.length() - 1);
			}
		}catch(Exception e){
			
		}		
		return url;
	}
	
	
	/**
	 * 获取天天有奇的链接地址
	 * @param id
	 * @return
	 */
	public static String getTTYQResultUrl(String id){
		// Appends platform, version, appVersion and agentId from AcpConfig.S_fppBean as a query to
		// the given address, then encodes it and restores structure and JSON characters like the
		// other builders; unlike them, it adds no signature.
		StringBuffer urlbuf = new StringBuffer(id);
		urlbuf.append("?").append("platform="+AcpConfig.S_fppBean.platform)
		.append("&version="+AcpConfig.S_fppBean.version)
		.append("&appVersion="+AcpConfig.S_fppBean.appVersion)
		.append("&agentId="+AcpConfig.S_fppBean.agentId);
		String url = StringTool.UTFCode(urlbuf.toString());

		url = url.replaceAll("%3F", "?");
		url = url.replaceAll("%26", "&");
		url = url.replaceAll("%3D", "=");
		url = url.replaceAll("%3A", ":");
		url = url.replaceAll("%21", "!");
		url = url.replaceAll("%2F", "/");
		url = url.replaceAll("%2F%2F", "//");

		url = url.replaceAll("%7B", "{");
		url = url.replaceAll("%7D", "}");
		url = url.replaceAll("%22", "\"");
		url = url.replaceAll("%2C", ",");

		return url;
	}
}
