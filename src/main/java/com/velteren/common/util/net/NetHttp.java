/*
 * Runs one HTTP request on its own thread, as described by a NetParam, and reports the outcome as
 * a Message to the NetParam's handler. run calls getNetData, which first picks a direct or proxy
 * route, then opens the connection with get, post or newPost according to the channel type. It
 * then reads the reply either as text (parsed by a SAX handler, or as JSON for the ro block) or as
 * a bitmap. Success sends the NetParam's result code, and every failure sends 999. The connection,
 * body and stream are fields shared between these steps and with cancelConnect, which may run on
 * another thread and silences all later notifications.
 */
package com.velteren.common.util.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;
import android.os.Message;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.domain.Ro;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.HostTool;
import com.velteren.common.util.xml.BaseHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;

/**
 * 
 * httpurlconn 网络接口
 * 
 */

public class NetHttp extends Thread {

	/** 网络连接 */
	private HttpURLConnection httpconnection;

	/** 连接参数 */
	private NetParam netParam;

	/** 线程父Handler */
	private Handler parentHandler;
	
	/**
	 * Set only when a bean handler exists and the body contains "<rss version". parser consumes it
	 * and closeBais releases it.
	 */
	private ByteArrayInputStream resultStream;//httpURLConn 中读取回来的结果流
	
	/**
	 * Whole response body after replaceHtmls. readLine drops line breaks, so the lines are joined
	 * with no separators.
	 */
	private String content;

	/** WIFI & CMNET类型 */
	private final int WIFIAndCMNET = 1;
	/** CMWAP */
	private final int CMWAP = 2;

	/**
	 * Filled only by getNetTyle on a non-WIFI network. getAgentURL uses it to rewrite URLs.
	 */
	private String proxyHost;

	private int proxyPort;
	
	private BaseBean bean;
	
	private final String TAG = "AcpNet";
	
	
	/** 设置连接取消标记 */
	private volatile boolean isCancel = false;

	/**
	 * setParentHandler must be called before start, or the parent never hears that this request
	 * finished.
	 */
	public NetHttp(NetParam netParam) {
		this.netParam = netParam;
	}
	

	@Override
	public void run() {
		// Any unchecked exception inside getNetData becomes code 999, so the caller still gets a
		// message unless the request was cancelled.
		try {
			getNetData();
		} catch (Exception e) {
			e.printStackTrace();
			notifyUI(999, null);
		}
	}

	/**
	 * 获取网络数据
	 */
	public void getNetData() {
		// 保存网络类型
		netParam.setNetType(getNetTyle());
		// 网络连接：1、3 使用GET，2 表单POST，4 JSON POST
		boolean result = false;
		// Channel types outside 1 to 4 leave result false and fall through to the 999
		// notification.
		if (netParam.getChanneltype() == 1
				|| netParam.getChanneltype() == 3) {
			result = get();
		} else if (netParam.getChanneltype() == 2) {
			result = post();
		} else if (netParam.getChanneltype() == 4) {
			result = newPost();
		}

		
		if (result) {
			// 连接成功，根据不同流类别处理数据
			if (netParam.getChanneltype() == 1
					|| netParam.getChanneltype() == 2
					|| netParam.getChanneltype() == 4) {
				
				// False when the read failed or the body lacked the expected XML or JSON marker,
				// which also ends in 999.
				if(getNetContent()){
					
					// cancelConnect may run while the read is blocked, so the flag is checked
					// again before parsing.
					if(isCancel){
						return ;
					}
					
					// 解析保存网络数据到BaseBean
					if (netParam.getBeanHandler() == null) {
						// JSON path: ro is filled only if the body parses as JSON, but the raw
						// body is always kept in respMesg.
						bean = new BaseBean();
						setRoValueByJson(bean, content);
						bean.setRespMesg(content);
					} else {
						// resultStream is non-null here, because getNetContent accepts a handler
						// request only after creating it.
						bean = parser(resultStream, netParam.getBeanHandler());
						closeBais();
					}
					
					
					// 通知解析成功
					notifyUI(netParam.getResult(), bean);
					// Return skips the shared failure notification below.
					return ;
				}
				
			} else if (netParam.getChanneltype() == 3) {
				// 保存数据流

				bean = new BaseBean();
				// getNetImage gives null when the length is unknown or the bytes do not decode.
				bean.setObj(getNetImage());

				if (bean.getObj() != null) {
					DebugLog.logOnFile(TAG,"%s",netParam.getUrl()+"\r\n---IMG OK--");
					// 通知解析成功
					notifyUI(netParam.getResult(), bean);
					return ;
				}else{
					DebugLog.logOnFile(TAG,"%s",netParam.getUrl()+"\r\n---IMG fail--");
				}
				

			}
		}
		// 连接或读取失败
		notifyUI(999, null);
	}

	/**
	 * 回调XML解析
	 * 
	 * @param inputStream
	 *            网络返回数据流
	 * @param handler
	 *            DefaultHandler子类，请以BeanHandler类为基类，通过重载startElement、endElement
	 *            、characters方法来实现各个节点数据的保存
	 * @return BaseBean
	 */
	public BaseBean parser(InputStream inputStream, BaseHandler handler) {

		// Parse failures are only logged, and whatever the handler collected so far is still
		// returned.
		SAXParserFactory javaFactory = SAXParserFactory.newInstance();
		try {
			// 禁止解析外部实体
			javaFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			javaFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// 解析器不支持该特性时保持默认设置
		}
		try {
			SAXParser saxJavaParser = javaFactory.newSAXParser();
			saxJavaParser.parse(inputStream, handler);
		} catch (Exception e) {
			DebugLog.logOnFile(TAG,"%s","---parser fail--");
		}
		
		return handler.getDataBean();
	}

	/**
	 * 修改UI
	 * 
	 * @param resultCode
	 *            通知码
	 * @param obj
	 *            用于回显数据的对象
	 */

	public void notifyUI(int resultCode, BaseBean obj) {
		
		// Once cancelled, neither the request handler nor the parent handler receives anything.
		if (isCancel){
			return;
		}
		
		
		// 保存处理结果
		Message msg = new Message();
		msg.what = resultCode;
		if (obj != null) {
			// A null obj still sends a message carrying only the code.
			obj.url=netParam.getUrl();//记录访问URL
			msg.obj = obj;
		}
		// 主线程处理
		netParam.getNetHandler().sendMessage(msg);

		// 结束父类Handler
		if (parentHandler != null) {
			Message msgParent = new Message();
			// The parent gets what=1 with the NetParam on success and on failure alike, so it can
			// treat the request as finished.
			msgParent.what = 1;
			msgParent.obj = netParam;
			parentHandler.sendMessage(msgParent);
		}

	}

	/**
	 * 连接网络
	 */
	private boolean get() {
		boolean result;
		try {
			// 根据网络类型进行网络连接
			if (netParam.getNetType() == WIFIAndCMNET) {
				httpconnection = (HttpURLConnection) new URL(netParam.getUrl())
						.openConnection();
			} else {
				httpconnection = (HttpURLConnection) new URL(
						getAgentURL(netParam.getUrl())).openConnection();
				httpconnection.setRequestProperty("X-Online-Host",
						getDomain(netParam.getUrl()));
			}
			
			addHeaderVersion();
			httpconnection.setUseCaches(false);
			httpconnection.setRequestMethod("GET");
			httpconnection.setConnectTimeout(NetConnect.CONNNET_TIMEOUT * 1000);
			httpconnection.setReadTimeout(NetConnect.CONNNET_TIMEOUT * 1000);
			// Only the connection is made here; getNetContent or getNetImage reads the reply later
			// and then disconnects.
			httpconnection.connect();
			result = true;

		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * 获取网络数据
	 * 
	 * @return boolean
	 */
	private boolean getNetContent() {
		boolean result = true;
		BufferedReader buread = null;
		try {
			// 取得输入流，并使用Reader读取
			StringBuffer retBuffer = new StringBuffer();// 临时变量
			// HttpURLConnection throws here for error statuses, so those end with a false result.
			InputStream in = httpconnection.getInputStream();
			// InputStreamReader decodes with the platform default charset.
			buread = new BufferedReader(new InputStreamReader(in));
			String line = "";

			while ((line = buread.readLine()) != null) {
				retBuffer.append(line);
			}
			content = retBuffer.toString();
			content = replaceHtmls(content);
			//判根据xml、json做校验
			boolean isResult = false;
			// Accepted shapes: RSS XML when a handler is set, a body containing "respCode" without
			// one, or any body on channel 4 without one.
			if(netParam.getBeanHandler() != null && content.indexOf("<rss version") >= 0 ){
				resultStream = new ByteArrayInputStream(content.getBytes());
				isResult = true;
			}else if(netParam.getBeanHandler() == null && content.indexOf("respCode") >= 0){
				isResult = true;
			}else if(netParam.getBeanHandler() == null && netParam.getChanneltype()==4){
				isResult = true;
			}
			
			if (!isResult) {
				result = false;
			}else{
				result = true;
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		} finally {
			// 关闭流
			try {
				if (buread != null) {
					buread.close();
				}
			} catch (IOException ioe) {

			}
			// Runs on every path, so the connection is always disconnected once reading ends.
			closeConnection();
		}

		// Logs the body, which stays null if reading failed before content was set.
		DebugLog.logOnFile(TAG,"%s",netParam.getUrl()+"\r\n"+content);
		return result;
	}

	private String replaceHtmls(String result) {
		// Turns both spellings of the br tag into newlines, for example "a<br/>b" becomes "a\nb".
		if (result.indexOf("<br/>") > 0) {
			result = result.replaceAll("<br/>", "\n");
		}

		if (result.indexOf("<br />") > 0) {
			result = result.replaceAll("<br />", "\n");
		}

		// 处理p标签
		String regex = "</?[p|P]/?>";
		result = result.replaceAll(regex, "");

		return result;
	}

	/**
	 * 获取代理模式请求URL
	 * 
	 * @param url
	 *            原请求URL地址
	 * @return String
	 */
	private String getAgentURL(String url) {
		int domain = url.indexOf("/", 8);
		String lastUrl = url.substring(domain + 1);
		lastUrl = "http://" + proxyHost + ":" + proxyPort + "/" + lastUrl;
		return lastUrl;
	}

	/**
	 * 获取域名
	 * 
	 * @param url
	 *            原请求URL地址
	 * @return String
	 */
	private String getDomain(String url) {
		int host = url.indexOf("//") + 2;
		String domain = url.substring(host, url.indexOf("/", host));
		return domain;
	}

	/**
	 * post连接
	 */
	private boolean post() {
		boolean result = false;
		try {
			// 根据网络类型进行网络连接
			if (netParam.getNetType() == WIFIAndCMNET) {
				httpconnection = (HttpURLConnection) new URL(netParam.getUrl())
						.openConnection();
			} else {
				httpconnection = (HttpURLConnection) new URL(
						getAgentURL(netParam.getUrl())).openConnection();
				httpconnection.setRequestProperty("X-Online-Host",
						getDomain(netParam.getUrl()));
			}
			
			addHeaderVersion();
			
			// getOutputStream connects implicitly, so the body is sent before the later connect
			// call, which then does nothing.
			httpconnection.setRequestProperty("connection", "keep-alive");
			// 设置请求方式为POST
			httpconnection.setRequestMethod("POST");
			// 设置表示请求参数类型为表单
			httpconnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// 发送参数长度
			httpconnection.setRequestProperty("Content-Length",
					Integer.toString(netParam.getPostCon().getBytes().length));
			httpconnection.setDoInput(true);
			// 设置是否向HttpURLConnection输出
			httpconnection.setDoOutput(true);
			// post请求缓存设为false
			httpconnection.setUseCaches(false);
			httpconnection.setConnectTimeout(NetConnect.CONNNET_TIMEOUT * 1000);
			httpconnection.setReadTimeout(NetConnect.CONNNET_TIMEOUT * 1000);

			OutputStream outstrem = httpconnection.getOutputStream();
			DataOutputStream out = new DataOutputStream(outstrem);
			// These are the same default-charset bytes whose count was sent as Content-Length.
			out.write(netParam.getPostCon().getBytes());
			out.flush();
			out.close();
			outstrem.close();

			httpconnection.connect();
			result = true;
		} catch (Exception e) {
			// On any failure the connection is dropped and false is returned.
			closeConnection();
		}
		return result;
	}
	
	/***
	 * 新的post连接
	 * @return
	 */
	private boolean newPost(){
		boolean result = false;
		try {
			// 根据网络类型进行网络连接
			if (netParam.getNetType() == WIFIAndCMNET) {
				httpconnection = (HttpURLConnection) new URL(netParam.getUrl())
						.openConnection();
			} else {
				httpconnection = (HttpURLConnection) new URL(
						getAgentURL(netParam.getUrl())).openConnection();
				httpconnection.setRequestProperty("X-Online-Host",
						getDomain(netParam.getUrl()));
			}
			
			addHeaderVersion();

			// JSON variant: adds the token and device id headers taken from HostTool.
			httpconnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			httpconnection.setRequestProperty("ztyToken", HostTool.getJcgcsToken());
			httpconnection.setRequestProperty("deviceUuid", HostTool.getJcgcsUuid());
			httpconnection.setRequestProperty("connection", "keep-alive");
			// 设置请求方式为POST
			httpconnection.setRequestMethod("POST");
			httpconnection.setRequestProperty("Content-Length",
					Integer.toString(netParam.getPostCon().getBytes().length));
			httpconnection.setDoInput(true);
			// 设置是否向HttpURLConnection输出
			httpconnection.setDoOutput(true);
			// post请求缓存设为false
			httpconnection.setUseCaches(false);
			httpconnection.setConnectTimeout(NetConnect.CONNNET_TIMEOUT * 1000);
			httpconnection.setReadTimeout(NetConnect.CONNNET_TIMEOUT * 1000);

			OutputStream outstrem = httpconnection.getOutputStream();
			DataOutputStream out = new DataOutputStream(outstrem);
			out.write(netParam.getPostCon().getBytes());
			out.flush();
			out.close();
			outstrem.close();
			
			httpconnection.connect();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			closeConnection();
		}
		return result;
	}

	/**
	 * 获取网络图片数据
	 * 
	 * @return
	 */
	private Object getNetImage() {
		Bitmap bmp = null;
		try {
			InputStream in = httpconnection.getInputStream();
			int len = httpconnection.getContentLength();
			
			// A missing Content-Length (-1) returns null without reading the body.
			if(len != -1){//如果字节长度未知，则不执行解析图片
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte buffer[] = new byte[512];
				
				int offset = 0;
				int readLen = 0;
				// Reads in 512-byte chunks until len bytes arrive or the stream ends early.
				// decodeByteArray returns null if the bytes are not an image.
				while (offset < len
						&& (readLen=in.read(buffer, 0, Math.min(buffer.length, len - offset))) > 0) {
					output.write(buffer, 0, readLen);
					offset = offset + readLen;
				}
				byte data[] = output.toByteArray();
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			
		} catch (Exception e) {

		}finally{
			// Disconnects whether decoding succeeded, failed or was skipped.
			this.closeConnection();
		}

		return bmp;
	}

	/**
	 * 根据getActiveNetworkInfo获取网络类型 CMNET/CMWAP 或者WIFI
	 * 
	 * @return 网络类型
	 */
	private int getNetTyle() {
		int netType = WIFIAndCMNET;
		try {
			Context context = netParam.getContext();
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// No active network is treated like WIFI, so the request goes direct.
			if (networkInfo == null || networkInfo.getType() == cm.TYPE_WIFI) {
				// WIFI网络
				netType = WIFIAndCMNET;
			} else {
				// CMWAP
				proxyHost = Proxy.getDefaultHost();
				proxyPort = Proxy.getDefaultPort();
				DebugLog.logInfo("WAP  proxyHost = " + proxyHost + "  proxyPort = "
						+ proxyPort);
				// No system proxy also falls back to a direct connection.
				if (proxyHost == null || proxyPort == -1) 
					netType = WIFIAndCMNET;
				else
					netType = CMWAP;
			}
		} catch (Exception e) {
		}
		// Any exception, such as a missing context, leaves the direct type.
		return netType;
	}
	

	public void setParentHandler(Handler parentHandler) {
		this.parentHandler = parentHandler;
	}
	
	/** 关闭连接 */
	private void closeConnection(){
		if(httpconnection != null){
			try {
				// The field is nulled so that later close calls, including one from cancelConnect,
				// skip the disconnect.
				httpconnection.disconnect();
				httpconnection = null;
			} catch (Exception e) {
			}
		}
	}
	
	private void closeBais(){
		try {
			if(resultStream != null){
				resultStream.close();
				resultStream = null;
				// content is cleared only when a stream existed, which means only on the XML path.
				content = null;
			}
		} catch (Exception e) {
			
		}
	}
	
	/** 执行连接取消 */
	public void cancelConnect(){
		// The flag is set first so that a read broken by the disconnect below ends in a suppressed
		// notification rather than a 999 message.
		this.isCancel = true;
		closeBais();
		closeConnection();
	}

	/** 给httpUrlConnection设置版本号 */
	public void addHeaderVersion() {
		// Requires an open httpconnection, so it is called right after the connection is created.
		httpconnection.setRequestProperty("version",
				AcpConfig.S_HTTP_HEADER_VERSION_VALUE);
	}
	
	
	/**
	 * 根据json设置BaseBean中RO类的值
	 * */
	public void setRoValueByJson(BaseBean base,String res){
		try {
			// A non-JSON body throws here and is caught, leaving base.ro unset. A missing respCode
			// or respMesg becomes an empty string, and both values are trimmed.
			JSONObject json = new JSONObject(res);
			if (json.has("ro")) {
				JSONObject ro = json.optJSONObject("ro");
				if (ro != null) {
					Ro baseRo = new Ro();

					String respCode = ro.optString("respCode", "");
					baseRo.respCode = respCode.trim();

					String respMesg = ro.optString("respMesg", "");
					baseRo.respMesg = respMesg.trim();

					base.ro = baseRo;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
