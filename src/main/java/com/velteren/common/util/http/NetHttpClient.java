/*
 * Runs HTTP requests on a shared, pooled Apache HttpClient and keeps track of the ones in flight.
 * The static client is built once by the synchronized getHttpClient on a thread-safe connection
 * manager, so every instance and the static helpers use the same pool. addNet wraps each
 * NetHttpParam in a NetHttpCon, stores it in netHttpMap and starts it; the connection reports back
 * through handler, which drops the entry, and cancelAllConnect cancels and clears whatever
 * remains.
 */
package com.velteren.common.util.http;

import android.os.Handler;
import android.os.Message;

import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class NetHttpClient {
	
	/**
	 * Seconds a connection may sit idle before cancelAllConnect closes it; IDLE_TIMEOUT_ONE is the
	 * shorter limit used by cancelSomeConnect.
	 */
	public static final int IDLE_TIMEOUT = 3;
	
	public static final int IDLE_TIMEOUT_ONE = 1;
	
	public static final int NET_MAX_COUNT = 50;
	
	public static final int PAGE_NET_MAX_COUNT = 50;
	
	public static final int NET_COUNT_OUT = 996;
	
	/**
	 * Code passed to notifyUI when addNet fails with an exception.
	 */
	public static final int NET_ERROR = 999;
	
	/**
	 * Connect, socket and pool timeouts are in seconds and are multiplied by 1000 when applied.
	 */
	public static final int CONNNET_TIMEOUT = 15;
	
	public static final int SOCKET_TIMEOUT = 15;
	
	public static final int POOL_TIMEOUT = 5;

	
	/**
	 * 请求类型:请求类型有 get post 上传文件等预留
	 */	
	public static final int TYPE_GET = 1;
	public static final int TYPE_POST = 2;
	public static final int TYPE_IMG = 3;
	/**
	 * 保存httpclient的网络请求列表
	 */
	public Map<NetHttpParam,NetHttpCon> netHttpMap = new Hashtable<NetHttpParam, NetHttpCon>();
	/**
	 * httpclient为线程池
	 */
	public static  HttpClient httpClient;	

	/**
	 * Each construction assigns the static client; after the first, getHttpClient returns the
	 * existing one, so all instances share one pool.
	 */
	public NetHttpClient(){
		httpClient = getHttpClient();
	}
	
	
	/**
	 * 配置httpclient
	 * @return
	 */
	public synchronized static HttpClient getHttpClient() {
        // If building throws, the error is logged and null may be returned; a later call tries
        // again because the field is still null.
        try {
        	if (httpClient == null){
        		BasicHttpParams params = new BasicHttpParams();

				HttpProtocolParams.setContentCharset(params, "UTF-8");
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setUseExpectContinue(params, true);
				HttpProtocolParams.setUserAgent(params, "Android client");
				HttpConnectionParams.setConnectionTimeout(params, CONNNET_TIMEOUT * 1000);
				HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT * 1000);
				// 从连接池获取连接的超时时间
				ConnManagerParams.setTimeout(params, POOL_TIMEOUT * 1000);
				// 定义每个路由的最大连接数   
				ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean(PAGE_NET_MAX_COUNT);
				// The per-route limit and the total limit are both 50, so requests to one host can
				// take the whole pool.
				ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRouteBean);

				ConnManagerParams.setMaxTotalConnections(params, PAGE_NET_MAX_COUNT);

	            SchemeRegistry schemeRegistry = new SchemeRegistry();
	            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

	            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	            // HTTPS uses the default SSL socket factory with strict hostname checking.
	            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	            schemeRegistry.register(new Scheme("https", sf, 443));

	            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
	            // Create an HttpClient with the ThreadSafeClientConnManager.   
	            // This connection manager must be used if more than one thread will    
	            // be using the HttpClient.
	            httpClient = new DefaultHttpClient(ccm, params);
        	}            
            
        } catch (Exception e) {
        	DebugLog.logToTxt(e);
        }
        return httpClient;
	}
	/**
	 * 收到请求结束消息后从请求列表中移除
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				NetHttpParam netHttpParam = (NetHttpParam)msg.obj;
	    		// Only what == 1 removes the entry, matched through NetHttpParam's equality as the
	    		// Hashtable key; the Handler is bound to the Looper of the thread that constructed
	    		// this object.
	    		if (msg.what == 1){
	    			netHttpMap.remove(netHttpParam);
	    		}
			}catch(Exception e){
				DebugLog.logToTxt(e);
			}						
		}
	};
	
	
	
	/**
	 * 新增一个网络请求到网络线程列表中
	 */
	public boolean addNet(final NetHttpParam netHttpParam){

		NetHttpCon netHttpThread = null;
		try{
			// The connection is created before the checks so the catch can report NET_ERROR
			// through it; a null param or empty url returns false without storing or starting
			// anything.
			netHttpThread = new NetHttpCon(netHttpParam);
				if (netHttpParam != null && StringTool.isNotNull(netHttpParam.getUrl())){
					netHttpThread.setParentHandler(handler);
					// The entry is stored before start, so the finish message always finds it to
					// remove.
					netHttpMap.put(netHttpParam, netHttpThread);
		    		netHttpThread.start();
		    		return true;
				} else{
					DebugLog.logInfo("网络参数netParam或请求地址为空");
				}
		}catch(Exception e){
			DebugLog.logToTxt(e);
			if (netHttpThread != null){
				netHttpThread.notifyUI(NET_ERROR, null);
			}
			
		}
		return false;
	}
	
	/**
	 * 取消所有网络请求
	 */
	public void cancelAllConnect(){
		try{
			Iterator<NetHttpParam> iterator = netHttpMap.keySet().iterator();
			while (iterator.hasNext()){
				netHttpMap.get(iterator.next()).cancelConnect();
			}
			netHttpMap.clear();
			// After cancelling, pooled connections idle longer than IDLE_TIMEOUT seconds are
			// closed; any failure is only logged.
			httpClient.getConnectionManager().closeIdleConnections(IDLE_TIMEOUT, TimeUnit.SECONDS);
		}catch(Exception e){
			DebugLog.logToTxt(e);
		}		
	}
	

	/**
	 * Static helpers act on the shared client and need getHttpClient to have built it first.
	 */
	public static void cancelSomeConnect(){
		 httpClient.getConnectionManager().closeIdleConnections(IDLE_TIMEOUT_ONE, TimeUnit.SECONDS); 
	}
	/**
	 * 清除过期连接
	 */
	public static void closeExpiredConnect(){		
		 httpClient.getConnectionManager().closeExpiredConnections();
	}
	/**
	 * 打印当前线程池中的连接数
	*/			
	public static void printPoolCons(String s){
		// The cast holds because getHttpClient always builds the client on a
		// ThreadSafeClientConnManager.
		System.out.println(s+" 连接数 = " + ((ThreadSafeClientConnManager)httpClient
	             .getConnectionManager()).getConnectionsInPool());
	}
	

}
