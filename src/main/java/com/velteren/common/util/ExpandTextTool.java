/*
 * Asks the score server for expand data for one channel and passes the parsed result to an
 * ExpandCallBack. getExpandData builds the request URL from AcpConfig.S_serverScoreURL and two
 * query keys, then queues a NetParam carrying a local Handler and message code 1 on a NetConnect.
 * The Handler reacts only to message 1, parses respMesg into ExpandDataBean and calls the callback
 * on the thread that made the call.
 */
package com.velteren.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.domain.ExpandDataBean;
import com.velteren.common.util.http.HttpParamTool;
import com.velteren.common.util.net.NetConnect;
import com.velteren.common.util.net.NetParam;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;

public class ExpandTextTool {
    
    public static void getExpandData(Context mContext, String channelId, final ExpandCallBack callBack) {
        // The Handler is built with no Looper argument, so it binds to the calling thread's
        // Looper; getExpandData must be called on a thread that has one, and the callback runs
        // there.
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    BaseBean mBaseBean = (BaseBean) msg.obj;
                    try {
                        // The callback is reached only when respCode equals "0000"; any other
                        // code, or an exception while parsing, produces no callback at all.
                        if ("0000".equals(mBaseBean.ro.respCode)) {
                            ExpandDataBean mExpandDataBean = JSON.parseObject(mBaseBean.respMesg, ExpandDataBean.class);
                            // A missing bean, a null list or an empty list are all reported to the
                            // callback as null.
                            if ((mExpandDataBean != null) && (mExpandDataBean.expandList != null) && (mExpandDataBean.expandList.size() > 0)) {
                                callBack.onExpandDataLoaded(mExpandDataBean);
                            } else {
                                callBack.onExpandDataLoaded(null);
                            }
                        }
                    } catch (Exception mE) {
                        mE.printStackTrace();
                    }
                }
            };
        };
        
        HashMap<String, String> mkeys = new HashMap<String, String>();
        // customType carries the channel id, and operationType is always "1";
        // HttpParamTool.getResultUrl joins these keys onto the path.
        mkeys.put("customType", channelId);
        mkeys.put("operationType", "1");
        StringBuffer mBuffer = new StringBuffer();
        mBuffer.append(AcpConfig.S_serverScoreURL).append("/support/serviceDemand.do");
        String url = mBuffer.toString();
        url = HttpParamTool.getResultUrl(url, mkeys);
        NetParam mNetParam = new NetParam(mContext, url, null, mHandler, 1);
        NetConnect mNetConnect = new NetConnect();
        mNetConnect.addNet(mNetParam);
    }
    
    public interface ExpandCallBack {
        void onExpandDataLoaded(ExpandDataBean expandData);
    }
}
