/*
 * Holds one classification entry from a server response as public fields, with no logic; every
 * field starts at Java's default.
 */
package com.prinotix.tools.finalmail.globaltheme.model;

public class HttpResponseClassificationInfoBean {
    public int mTypeid;
    public String mName;
    public String mPic;
    public int mSeq;
    public String mDesc;
    public int mFeature;
    
    public int mIshome;
    public String mIcon;
    public String mCicon;
    public String mFunbutton;
    public String mAccesshome;
}
