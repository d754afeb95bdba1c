package com.prinotix.tools.finalmail.globaltheme.model;

/**
 * Bare field holder with no defaults. Ints start at 0 and strings at null, so mOfficial, mVip,
 * mSbuy, mHasmarket and mNetlog read as 0 until set.
 */
public class HttpRequestHeadBean {
    public String mCversion; //客户端软件版本
    public String mPversion; //主题商店布局版本
    public String mClientid; //客户端入口参数
    public int mOfficial;//是否取官方接口的值，1为取官方的值
    public String mLauncherid; // 当前使用的桌面包名
    public String mMgtoken; // 校验用token
    public String mLang; //当前的语言；default:default(表示英语); zh_CN:中文简体; zh_TW:中文繁体; BrazilianPortuguese:葡萄牙语; Czech:捷克语; DUitch:荷兰语; French:法语; German:德语; Indonesian:印度尼西亚语; Italian:意大利语; Japanese:日语; Korean:韩语; Polish:波兰语; Romanian:罗马尼亚语; Russian:俄语; Spanish:西班牙语;Swedish:瑞典; Pada:阿拉伯
    public String mLocal; //当前是国内还是国外；国外：OVERSEAS; 国内:MAINLAND
    public String mDpi; // 客户端的dpi
    public String mSys; //  操作系统版本信息
    public int mVip; //是否是vip用户
    public int mSbuy;//是否上报购买状态，0为否，1为是
    public String mSdk;//sdk版本
    public String mImsi;//imsi
    public int mHasmarket;//是否真的安装了市场，0-无，1-有,
    public int mNetlog;//是否需要开启日志记录，0-关闭，1-开启
    public String mNet; //当前网络类型 类型及优先级顺序：wifi > 60 > 50 > 40 > 30
    public String mChannel; //客户端上次渠道号
    public String mAndroidid; //ANDROID_ID
}
