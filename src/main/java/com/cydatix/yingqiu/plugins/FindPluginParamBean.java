/*
 * Holds the page's session parameters; each public field takes the JSON key of the same name.
 */
package com.cydatix.yingqiu.plugins;

/**
 * 页面传来的参数，由fastjson解析
 */
public class FindPluginParamBean {
    public String uuid;
    public String agentId;
    public String platform;
    public String appVersion;
    public String token;
    public String version;
    public String apiHost;
}
