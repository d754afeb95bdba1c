/*
 * Holds the head section of a server response as public fields. toString prints all seven fields
 * after a header line, each followed by ##.
 */
package com.prinotix.tools.finalmail.globaltheme.model;

public class HttpResponseHeadBean {
    /**
     * The default -100 lies outside every range listed, so a status that was never set matches
     * none of them.
     */
    public int mStatus = -100;   //响应状态。 2xx：成功、3xx：跳转、4xx：客户端错误、5xx：服务端 错误
    public int mErrorcode ;   //异常代码(当status＝4xx或5xx时,返回)
    public String mMsg;    //响应消息 (当status＝4xx或5xx时,返回)
    public long mSevertime ; //当前服务器的系统时间
    public int mKeepalive; //是否需要客户端保活
    public int mNetlog; //是否需要开启日志记录
    public int mShowSs; //是否显示动效最新主题和排行图标。0:不显示， 1:显示
    
    @Override
	public String toString() {
    	StringBuffer sb = new StringBuffer("HttpResponseHeadBean===>>>\n");
    	sb.append("mStatus: ").append(mStatus).append(" ##");
    	sb.append("mErrorcode: ").append(mErrorcode).append(" ##");
    	sb.append("mMsg: ").append(mMsg).append(" ##");
    	sb.append("mSevertime: ").append(mSevertime).append(" ##");
    	sb.append("mKeepalive: ").append(mKeepalive).append(" ##");
    	sb.append("mNetlog: ").append(mNetlog).append(" ##");
    	sb.append("mShowSs: ").append(mShowSs);
    	return sb.toString();
	}
    
}
