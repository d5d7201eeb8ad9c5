/*
 * Holds a key and an isrsa value from the server's secret-key response. It builds that endpoint's
 * URL from AcpConfig.S_serverURL, and the agent-id query that HttpParamTool.getResultUrl completes
 * in mode 3.
 */
package com.velteren.common.util.sign;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.http.HttpParamTool;

public class SKeyBean extends BaseBean {
	
   public String key;
   public String isrsa;

   public static String getKeyUrl() {
		return AcpConfig.S_serverURL + "/support/secretkey.do";
	}
	
	public static String getPostKeyUrl() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( "agentId=" + AcpConfig.S_agentId );
		return HttpParamTool.getResultUrl(buffer.toString(), 3);
	}
	
}
