package com.prinotix.tools.finalmail.globaltheme.model;

/**
 * Unset ints are 0: the recommended type for mTypeid, the important level for mAccess.
 */
public class HttpRequestListBean {
    public int mTypeid;  //类型ID  0为推荐
    public int mMust;    //是否为强制性更新，0－不是、1－是  对应配置中onwifi onnetwork
    public String mMark; 
    public int mPageid;  //第几页
    public int mItp;     //客户端显示类别 0:列表, 1:大图
    public int mAccess;  //请求页的情况,默认为0，必须，重要:0、一般:1、可有可无:2
}
