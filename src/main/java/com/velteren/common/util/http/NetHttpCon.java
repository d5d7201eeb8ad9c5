/*
 * Runs one HTTP request on its own thread and reports the outcome to Android Handlers. run calls
 * getNetData, which sets the network type from the active connection (recording a carrier proxy
 * when one applies), sends a GET or POST through the shared NetHttpClient.httpClient, then turns a
 * 200 reply into a BaseBean holding raw text, a SAX-parsed bean or a decoded bitmap. The response,
 * body text and body stream live in fields shared by these steps, and closeConnection and
 * closeBais release them. Results and errors go out through notifyUI, which sends nothing once
 * cancelConnect has set the cancel flag.
 */
package com.velteren.common.util.http;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;
import android.os.Message;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.xml.BaseHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NetHttpCon extends Thread {
	private Handler parentHandler;

	private NetHttpParam netHttpParam;
	/**
	 * Set by get or post and left null when execution threw, so the status check in getNetData
	 * treats that as failure; closeConnection consumes its entity and clears it.
	 */
	private HttpResponse response;
	private String content;
	private ByteArrayInputStream resultStream;

	/**
	 * Filled by getNetType only on non-Wi-Fi connections, and read by get and post when the net
	 * type is WAP.
	 */
	private String proxyHost;
	private BaseBean bean;

	private int proxyPort;

	/**
	 * These values are stored through netHttpParam.setNetType and compared in getNetData, get and
	 * post.
	 */
	private final int NONET = 0;
	private final int WIFIOrNET = 1;
	private final int WAP = 2;
	private final String TAG = "AcpNet";
	/**
	 * Volatile because cancelConnect is called from another thread while run is in progress; once
	 * set, notifyUI drops every message.
	 */
	private volatile boolean isCancel = false;

	public NetHttpCon(NetHttpParam netHttpParam) {
		this.netHttpParam = netHttpParam;
	}

	@Override
	public void run() {
		// Any exception escaping getNetData is logged against the URL and reported as NET_ERROR.
		try {
			getNetData();
		} catch (Exception e) {
			DebugLog.logToTxt(e, netHttpParam.getUrl());
			notifyUI(NetHttpClient.NET_ERROR, null);
		}
	}

	public void getNetData() {

		// Must run before the request, since get and post choose direct or proxied execution from
		// this value.
		netHttpParam.setNetType(getNetType());

		if (netHttpParam.getNetType() == NONET) {
			notifyUI(NetHttpClient.NET_ERROR, null);
			return;
		}

		// channel types 1 and 3 are fetched with GET, 2 with POST
		if (netHttpParam.getChanneltype() == 1
				|| netHttpParam.getChanneltype() == 3) {
			get();
		} else if (netHttpParam.getChanneltype() == 2) {
			post();
		}

		// A null response, any non-200 status or an unknown channel type falls through to the
		// cleanup and NET_ERROR at the end.
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			if (netHttpParam.getChanneltype() == 1
					|| netHttpParam.getChanneltype() == 2) {
				if (!getNetContent()) {
					notifyUI(NetHttpClient.NET_ERROR, null);
					return;
				}
				// A cancel during the body read ends the thread here without sending any message.
				if (isCancel) {
					return;
				}
				// With no bean handler, the cleaned body text itself is delivered as the response
				// message.
				if(netHttpParam.beanHandler == null){
					bean = new BaseBean();
					bean.setRespMesg(content);
					notifyUI(netHttpParam.getResult(), bean);
					return;
				}
				// closeBais runs after parsing to drop the stream and the body text before the
				// result is sent.
				bean = parser(resultStream, netHttpParam.getBeanHandler());
				closeBais();
				notifyUI(netHttpParam.getResult(), bean);
				return;
			} else if (netHttpParam.getChanneltype() == 3) {
				bean = new BaseBean();
				bean.setObj(getNetImage());
				// A null bitmap, from an unknown length or undecodable bytes, is logged as a
				// failure and falls through to NET_ERROR.
				if (bean.getObj() != null) {
					DebugLog.logOnFile(TAG, "%s",netHttpParam.getUrl() + "|" + netHttpParam.getNetType() + "\r\n---IMG OK--");
					notifyUI(netHttpParam.getResult(), bean);
					return;
				}else{
					DebugLog.logOnFile(TAG, "%s",netHttpParam.getUrl() + "|" + netHttpParam.getNetType() + "\r\n---IMG fail--");
				}
			}
		}
		closeConnection();
		notifyUI(NetHttpClient.NET_ERROR, null);
		return;
	}

	@SuppressWarnings("unchecked")
	public BaseBean parser(InputStream resultStream, BaseHandler beanHandler) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(resultStream, beanHandler);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logOnFile(TAG, "%s", "---parser fail--");
		}
		return beanHandler.getDataBean();
	}

	private int getNetType() {
		// Wi-Fi or direct is the default, so an exception while querying connectivity leaves
		// requests unproxied.
		int netType = WIFIOrNET;

		try {

			ConnectivityManager connectivityManager = (ConnectivityManager) netHttpParam
					.getContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				int type = activeNetInfo.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					netType = WIFIOrNET;
				} else {
					// On a non-Wi-Fi connection the proxy is used only when both host and port are
					// set; a host with port -1 still counts as direct.
					proxyHost = Proxy.getDefaultHost();
					proxyPort = Proxy.getDefaultPort();
					if (proxyHost != null) {
						if (proxyPort != -1) {
							netType = WAP;
						} else {
							netType = WIFIOrNET;
						}
					} else {
						netType = WIFIOrNET;
					}
				}
			} else {
				netType = NONET;
			}
		} catch (Exception e) {
			DebugLog.logToTxt(e, netHttpParam.getUrl());
		}

		return netType;
	}

	public void notifyUI(int msg, BaseBean bean) {
		// Both the caller's handler and the optional parent handler are skipped once cancelled.
		if (isCancel) {
			return;
		}
		Message message = new Message();
		message.what = msg;
		if (bean != null) {
			message.obj = bean;
		}
		netHttpParam.getNetHandler().sendMessage(message);

		// After the result message, the parent handler gets a message with what 1 and the
		// NetHttpParam itself as obj.
		if(parentHandler!=null){
			Message msgParent = new Message();
			msgParent.what = 1;
			msgParent.obj = netHttpParam;
			parentHandler.sendMessage(msgParent);
		}
	};

	private void get() {
		HttpGet get = new HttpGet(netHttpParam.getUrl());
		get.addHeader("charset", "UTF-8");
		addHeaderVersion(get);

		// Execution errors are logged and swallowed; response then stays null and getNetData
		// reports NET_ERROR.
		try {
			if (netHttpParam.getNetType() == WIFIOrNET) {
				response = NetHttpClient.httpClient
						.execute(get);
			} else if (netHttpParam.getNetType() == WAP) {
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				response = NetHttpClient.httpClient.execute(
						proxy, get);
			}
		} catch (Exception e) {
			DebugLog.logToTxt(e, netHttpParam.getUrl());
		}
	}

	private void post() {
		try {
			HttpPost post = new HttpPost(netHttpParam.getUrl());
			post.addHeader("charset", "UTF-8");
			post.addHeader("Content-Type", "application/x-www-form-urlencoded");
			addHeaderVersion(post);

			// Each postParams entry becomes a form field encoded as UTF-8; with no params the POST
			// carries no body.
			if (netHttpParam.postParams != null && !netHttpParam.postParams.isEmpty()) {
				List<NameValuePair> params = new ArrayList<>();
				for(Map.Entry<String,String> entry: netHttpParam.postParams.entrySet()){
					BasicNameValuePair basicNameValuePair = new BasicNameValuePair(entry.getKey(),entry.getValue()) ;
					params.add(basicNameValuePair);
				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				post.setEntity(entity);
			}

			if (netHttpParam.getNetType() == WIFIOrNET) {
				response = NetHttpClient.httpClient.execute(post);
			} else if (netHttpParam.getNetType() == WAP) {
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				response = NetHttpClient.httpClient.execute(proxy, post);
			}
		} catch (Exception e) {
			DebugLog.logToTxt(e, netHttpParam.getUrl());
		}
	}

	private boolean getNetContent() {
		// The body is read as UTF-8 and cleaned by replaceHtmls. With no bean handler any body
		// succeeds; with one, only a body containing "<rss version" is kept as a stream for SAX,
		// otherwise false is returned. The finally block closes the connection on every path.
		boolean result = false;
		try {

			content = EntityUtils.toString(response.getEntity(), "UTF-8");
			content = replaceHtmls(content);
			if (netHttpParam.beanHandler == null) {
				DebugLog.logOnFile(TAG, "%s", content + "\r\n");
				return true;
			} else {
				if (content.indexOf("<rss version") >= 0) {
					resultStream = new ByteArrayInputStream(content.getBytes());
					result = true;
				}
			}

		} catch (Exception e) {
			DebugLog.logToTxt(e, netHttpParam.getUrl());
		} finally {
			closeConnection();
		}

		// Reached only on the bean-handler path, so it logs the body whether or not it was
		// accepted.
		DebugLog.logOnFile(TAG, "%s", netHttpParam.getUrl() + "\r\n" + content);

		return result;
	}

	/**
	 * Turns "<br/>" and "<br />" into newlines and strips p tags in either case, with or without a
	 * slash; e.g. "a<br/>b<p>c</p>" becomes "a", a newline, then "bc".
	 */
	private String replaceHtmls(String s){
		String rs = s;
		if(rs.indexOf("<br/>") > 0){
			rs = rs.replaceAll("<br/>", "\n");
		}
		
		if(rs.indexOf("<br />") > 0){
			rs = rs.replaceAll("<br />", "\n");
		}
		
		rs = rs.replaceAll("</?[p|P]/?>", "");
		
		return rs;
	}
	
	private Object getNetImage() {
		Object obj = null;
		try {
			// A content length of -1 means the server sent no length; then no bitmap is decoded
			// and null is returned.
			int legth = (int) response.getEntity().getContentLength();

			if (legth != -1) {
				byte[] imgByte = EntityUtils.toByteArray(response.getEntity());
				obj = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
			}

		} catch (Exception e) {
			DebugLog.logToTxt(e, netHttpParam.getUrl());
		} finally {
			closeConnection();
		}
		return obj;
	}

	public void setParentHandler(Handler parentHandler) {
		this.parentHandler = parentHandler;
	}

	/**
	 * consumeContent finishes reading the entity so the client can reuse the connection; clearing
	 * the field makes repeated calls harmless.
	 */
	private void closeConnection() {
		try {
			if (response != null) {
                response.getEntity().consumeContent();
				response = null;
			}
		} catch (Exception e) {
			DebugLog.logToTxt(e, netHttpParam.getUrl());
		}
	}

	/**
	 * Also clears content, so the body text is gone after a parsed result or a cancel.
	 */
	private void closeBais() {
		try {
			if (resultStream != null) {
				resultStream.close();
				resultStream = null;
				content = null;
			}
		} catch (Exception e) {
			DebugLog.logToTxt(e, netHttpParam.getUrl());
		}
	}

	/**
	 * The flag is set first so no message escapes while the stream and response are being
	 * released.
	 */
	public void cancelConnect() {
		isCancel = true;
		closeBais();
		closeConnection();
	}

	public void addHeaderVersion(AbstractHttpMessage httpMessage) {
		httpMessage.addHeader("version", AcpConfig.S_HTTP_HEADER_VERSION_VALUE);
	}
}
