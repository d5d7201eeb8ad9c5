/*
 * Builds server URLs for ad images and client tips and queues each request with
 * HttpParamTool.getNetConnet(), attaching a Handler that receives the reply. Each Handler is
 * created on the calling thread's Looper, ignores messages whose what is not 1, and passes an
 * AdImgListBean plus the requested place to DownloadImageCallback. getAdImagesList and
 * getExitDialogImg pass no parser and read the raw reply text as JSON with fastjson, while both
 * getImagesList variants pass an AdImgListParser and forward its bean only when respCode is
 * "0000".
 */
package com.velteren.common.util.image;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.AdImgListBean;
import com.velteren.common.domain.AdImgListParser;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.http.HttpParamTool;
import com.velteren.common.util.net.NetParam;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;


public class DownloadImage {
    /**
     * Paths appended to server addresses: G_adImageURL to S_serverScoreURL, the other two to
     * S_serverURL.
     */
    public static final String G_adImageURL = "/support/billUrl.do";
    public static final String G_ggURL = "/push/billUrl.do";
    public static final String G_queryclientTips = "/support/queryclientTips.do?";

    public static void getAdImagesList(Context context, final String place, final String billId, final DownloadImageCallback callBack) {
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (callBack == null) {
                    return;
                }
                if (msg.what == 1) {
                    try {
                        BaseBean bean = (BaseBean) msg.obj;
                        AdImgListBean dataBean = new AdImgListBean();
                        // Each billList entry becomes one AdImgBean; billId is read as an integer
                        // and turned into text, so a missing id becomes "null", and the JSON field
                        // reponseType fills actionType. An empty reply still calls back with an
                        // empty bean, while a parse error is printed and skips the callback.
                        if (StringTool.isNotNull(bean.respMesg)) {
                            JSONObject obj = JSONObject.parseObject(bean.respMesg);
                            JSONArray list = obj.getJSONArray("billList");
                            for (int i = 0; list != null && i < list.size(); i++) {
                                AdImgListBean.AdImgBean imageInfo = dataBean.new AdImgBean();
                                JSONObject subObj = (JSONObject)list.get(i);

                                imageInfo.billId = String.valueOf(subObj.getInteger("billId"));
                                imageInfo.pigUrl = subObj.getString("pigUrl");
                                imageInfo.actionUrl = subObj.getString("actionUrl");
                                imageInfo.title = subObj.getString("title");
                                imageInfo.content = subObj.getString("content");
                                imageInfo.pigSize = subObj.getString("pigSize");
                                imageInfo.actionType = subObj.getString("reponseType");

                                dataBean.addBeanToList(imageInfo);
                            }
                        }

                        callBack.onGetGgList(dataBean,place);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };

        // getJsonImageUrls returns null when neither place nor billId is set.
        String url = getJsonImageUrls(place,billId);
        DebugLog.logInfo("广告图url: "+url);
        NetParam netParams = new NetParam(context, url, null, handler, 1);

        HttpParamTool.getNetConnet().addNet(netParams);
    }

    /**
     * place wins over billId: place "home" with billId "7" sends only place=home. The map and the
     * score server address plus ad-image path go to HttpParamTool.getResultUrl.
     */
    public static String getJsonImageUrls(String place, String billId) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (StringTool.isNotNull(place)) {
            hashMap.put("place",place);
        }else if(StringTool.isNotNull(billId)){
            hashMap.put("billId",billId);
        }else{
            return null;
        }

        String url = AcpConfig.S_serverScoreURL+G_adImageURL;
        return HttpParamTool.getResultUrl(url,hashMap);
    }

    /**
     * Same request as the placeType overload with placeType 0, so screen-size fields are added
     * whenever place is set.
     */
    public static void getImagesList(Context context,final String place, final String billId, final DownloadImageCallback callBack){
        Handler handler = new Handler(){
            public void handleMessage(Message msg) {
                if (callBack == null) {
                    return;
                }
                if (msg.what == 1) {
                    AdImgListBean bean = (AdImgListBean) msg.obj;

                    // A bean with any other respCode, or none, is dropped without calling back.
                    if (bean != null && "0000".equalsIgnoreCase(bean.respCode) ) {
                        callBack.onGetGgList(bean, place);
                    }
                }
            }
        };

        String url = getImageUrls(place,billId,0);

        NetParam netParams = new NetParam(context, url,
                new AdImgListParser(), handler, 1);

        HttpParamTool.getNetConnet().addNet(netParams);
    }

    /**
     * Differs from the three-argument form only by forwarding placeType to getImageUrls.
     */
    public static void getImagesList(Context context,final String place, final String billId, final DownloadImageCallback callBack, int placeType){
        Handler handler = new Handler(){
            public void handleMessage(Message msg) {
                if (callBack == null) {
                    return;
                }
                if (msg.what == 1) {
                    AdImgListBean bean = (AdImgListBean) msg.obj;

                    if (bean != null && "0000".equalsIgnoreCase(bean.respCode) ) {
                        callBack.onGetGgList(bean, place);
                    }
                }
            }
        };

        String url = getImageUrls(place,billId,placeType);

        NetParam netParams = new NetParam(context, url,
                new AdImgListParser(), handler, 1);

        HttpParamTool.getNetConnet().addNet(netParams);
    }

    public static void getExitDialogImg(Context context, final String place, String billId, final DownloadImageCallback callBack){
        Handler handler = new Handler(){
            public void handleMessage(Message msg) {
                if (callBack == null) {
                    return;
                }
                if (msg.what == 1) {
                    try {
                        final BaseBean bean = (BaseBean) msg.obj;
                        AdImgListBean dataBean = new AdImgListBean();
                        if (StringTool.isNotNull(bean.respMesg)) {
                            JSONObject obj = JSONObject.parseObject(bean.respMesg);
                            // Only the first tipsStyles entry of each clientTipsList item is read,
                            // and each item overwrites pigUrl and actionUrl, so the last item's
                            // values are delivered.
                            JSONArray list = obj.getJSONArray("clientTipsList");
                            for (int i = 0; list != null && i < list.size(); i++) {
                                JSONObject subObj = (JSONObject)list.get(i);
                                JSONObject wcontent = subObj.getJSONObject("wcontent");
                                JSONArray tipsStyles = wcontent.getJSONArray("tipsStyles");
                                    JSONObject tipsStyle = (JSONObject)tipsStyles.get(0);
                                    dataBean.pigUrl = tipsStyle.getString("pic");
                                    dataBean.actionUrl = tipsStyle.getString("picLink");
                            }
                        }

                        // If reading the JSON throws, the callback is skipped.
                        callBack.onGetGgList(dataBean, place);
                    }catch(Exception e){
                    }
                }
            }
        };

        String url = AcpConfig.S_serverURL + G_queryclientTips;
        // The place value is sent as the tips type.
        url += "&type=" + place;

        NetParam netParams = new NetParam(context, HttpParamTool.getResultUrl(url,3), null, handler, 1);

        HttpParamTool.getNetConnet().addNet(netParams);
    }

    /**
     * The place is handed back with the bean so one callback can serve requests for several
     * places.
     */
    public interface DownloadImageCallback{
        void onGetGgList(AdImgListBean bean, String place);
    }

    /**
     * A non-null place takes precedence; with place null the billId is sent instead. placeType 1
     * sends only the place, while any other value also sends screen-size fields.
     */
    public static String getImageUrls(String place, String billId, int placeType) {
        StringBuilder url = new StringBuilder();
        url.append(AcpConfig.S_serverURL + G_ggURL);
        int scrSize = 800;
        int scrWidth = 480;

        if (place != null) {
            if (placeType == 1) {
                url.append("&place=" + place);
            } else {
                // A screen at least 600 wide and 800 high is reported with 720 and 1280, so a
                // 540x960 screen gets 480 and 800.
                if (AcpConfig.S_scrWidth >= 600 && AcpConfig.S_scrHeight >= 800) {
                    scrSize = 1280;
                    scrWidth = 720;
                } else {
                    scrSize = 800;
                    scrWidth = 480;
                }
                url.append("&place=" + place + "&scrSize=" + scrWidth + scrSize);
            }
        } else {
            url.append("&billId=" + billId);
        }

        return HttpParamTool.getResultUrl(url.toString(), 0);
    }
}
