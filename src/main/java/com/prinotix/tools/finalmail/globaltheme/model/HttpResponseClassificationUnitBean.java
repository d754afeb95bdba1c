/*
 * Holds one classification unit from a server response as public fields, with no logic. Its
 * toString prints a header line followed by selected fields separated by ##.
 */
package com.prinotix.tools.finalmail.globaltheme.model;

public class HttpResponseClassificationUnitBean {
    
    public int mDatatype; // 数据类型（0:graph/1:list）
    public int mFeature;
    public String mTypename;
    public int mVersize;
    public int mFilter;
    public int mTypeid;
    public int mViewlocal;
    public int mViewtype;
    public int mShowlist;
    public String mMark;
    public String mSummary;
    public int mHasnew;
    public int mPages;
    public int mPageid;
    
    @Override
	public String toString() {
    	StringBuffer sb = new StringBuffer("HttpResponseClassificationUnitBean========>>\n");
    	sb.append("mTypeid: ").append(mTypeid).append("## ");
    	sb.append("mTypename: ").append(mTypename).append("## ");
    	sb.append("mHasnew: ").append(mHasnew).append("## ");
    	sb.append("mMark: ").append(mMark).append("## ");
    	sb.append("mPageid: ").append(mPageid).append("## ");
    	sb.append("mPages: ").append(mPages).append("## ");
    	sb.append("mDatatype: ").append(mDatatype).append("## ");
    	sb.append("mFeature: ").append(mFeature).append("## ");
    	sb.append("mFilter: ").append(mFilter);
		return sb.toString();
	}
    
    
}
