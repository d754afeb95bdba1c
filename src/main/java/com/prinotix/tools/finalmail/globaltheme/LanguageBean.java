/*
 * Holds one language pack entry: display name, language code, package name, version string and
 * number, several download links, and installed and renewable flags. It can be filled field by
 * field through setters or parsed from a '#'-delimited string. The parsing constructor sets only
 * the five fields that string carries; it leaves the links null and the app id 0.
 */
package com.prinotix.tools.finalmail.globaltheme;

public class LanguageBean
{
    /**
     * Not set by the parsing constructor; it stays 0 until setAppId is called.
     */
    private int mAppId;
    
    private String mLangName;
    // 语言代码
    private String mLangCode;
    
    private String mVersion;
    // 版本code
    private int mVersionNum;
    // 包名
    private String mPkgName;
    // 应用市场链接
    private String mAppMarketUrl;
    // 网页市场链接
    private String mWebMarketUrl;
    // FTP地址
    private String mFtpUrl;
    // GO精品链接
    private String mGoBoutiqueUrl;
    // 备用链接
    private String mOtherUrl;

    /**
     * Public and false by default; neither constructor sets this flag or mIsRenewable.
     */
    public boolean mIsInstalled = false;

    public boolean mIsRenewable = false;

    public LanguageBean()
    {

    }

    // 格式：语言名#语言代码#包名#版本#版本code
    public LanguageBean(String langItem)
    {
        // Fields are set only when the split gives exactly five parts; for example
        // "English#en#pkg#1.2#12" gives version number 12. Any other count leaves every field at
        // its default, and since split drops trailing empty parts, "a#b#c#d#" has four parts and
        // is ignored.
        String[] items = langItem.split("#");
        if (items.length == 5)
        {
            mLangName = items[0];
            mLangCode = items[1];
            mPkgName = items[2];
            mVersion = items[3];

            try
            {
                // A non-numeric fifth part, such as "1.2", is logged and stored as 0, while the
                // first four fields keep their parsed values.
                mVersionNum = Integer.valueOf(items[4]);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                mVersionNum = 0;
            }

            mAppMarketUrl = null;
            mWebMarketUrl = null;
            mFtpUrl = null;
            mGoBoutiqueUrl = null;
            mOtherUrl = null;
        }

    }

    public int getAppId()
    {
        return mAppId;
    }

    public void setAppId(int appId)
    {
        this.mAppId = appId;
    }

    public String getLangCode()
    {
        return mLangCode;
    }

    public void setLangCode(String lang)
    {
        this.mLangCode = lang;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public void setVersion(String version)
    {
        this.mVersion = version;
    }

    public int getVersionNum()
    {
        return mVersionNum;
    }

    public void setVersionNum(int versionNum)
    {
        this.mVersionNum = versionNum;
    }

    public String getPackageName()
    {
        return mPkgName;
    }

    public void setPackageName(String packageName)
    {
        this.mPkgName = packageName;
    }

    public String getFtpUrl()
    {
        return mFtpUrl;
    }

    public void setFtpUrl(String ftpUrl)
    {
        this.mFtpUrl = ftpUrl;
    }

    public String getAppMarketUrl()
    {
        return mAppMarketUrl;
    }

    public void setAppMarketUrl(String appMarketUrl)
    {
        this.mAppMarketUrl = appMarketUrl;
    }

    public String getGoBoutiqueUrl()
    {
        return mGoBoutiqueUrl;
    }

    public void setGoBoutiqueUrl(String goBoutiqueUrl)
    {
        this.mGoBoutiqueUrl = goBoutiqueUrl;
    }

    public String getOtherUrl()
    {
        return mOtherUrl;
    }

    public void setOtherUrl(String otherUrl)
    {
        this.mOtherUrl = otherUrl;
    }

    public String getWebMarketUrl()
    {
        return mWebMarketUrl;
    }

    public void setWebMarketUrl(String webMarketUrl)
    {
        this.mWebMarketUrl = webMarketUrl;
    }

    public String getLangName()
    {
        return mLangName;
    }

    public void setLangName(String langName)
    {
        this.mLangName = langName;
    }

}
