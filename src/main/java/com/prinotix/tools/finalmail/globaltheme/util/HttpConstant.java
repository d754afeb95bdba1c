/*
 * Holds the fixed strings for talking to a remote app-listing service: two alternative server
 * bases, paths to append to them, two request values, and, in nested classes, the key names used
 * to build and read JSON objects. Each nested class groups the keys of one kind of message.
 * Several keys hold the same value across groups, so one JSON field can be reached through
 * different class names. All members are compile-time String constants, so callers get the values
 * inlined and must be rebuilt when a value changes.
 */
package com.prinotix.tools.finalmail.globaltheme.util;

public final class HttpConstant {
    /**
     * Both this value and P_VERSION are strings, so any JSON built from them carries quoted text
     * rather than numbers.
     */
    public static final String CLIENTID = "10";
    public static final String P_VERSION = "3.3";
    /**
     * Both server constants are scheme-and-host bases with no trailing slash, and every path below
     * begins with a slash, so a full address is plain base-plus-path concatenation. Either base
     * can take either path.
     */
    public static final String GO_MARKET_SERVER = "http://goappcenter.goforandroid.com";
    public static final String GO_MARKET_SERVER_CN = "http://goappcenter.3g.net.cn";
    public static final String GO_MARKET_TAB_URL = "/recommendedapp/remdinfo.do";
    /**
     * This path already carries a query parameter, so any further parameters must be joined with
     * "&" rather than "?". The tab path above carries none and takes "?".
     */
    public static final String GO_MARKET_APP_DETAIL_URL = "/recommendedapp/common.do?funid=2";
    
    /**
     * These nested classes are inner (non-static), yet their constants are read as
     * HttpConstant.HttpRequestHeadJson.KEY_SDK without any instance, since compile-time constants
     * belong to the class itself.
     */
    public final class HttpRequestHeadJson {
        public static final String KEY_PVERSION = "pversion";
        public static final String KEY_CLIENTID = "clientid";
        public static final String KEY_CHANNEL = "channel";
        public static final String KEY_CVERSION = "cversion";
        public static final String KEY_ANDROIDID = "androidid";
        public static final String KEY_SDK = "sdk";
        public static final String KEY_SBUY = "sbuy";
        public static final String KEY_VIP = "vip";
        public static final String KEY_OFFICIAL = "official";
        public static final String KEY_LANG = "lang";
        public static final String KEY_DPI = "dpi";
        public static final String KEY_IMSI = "imsi";
        public static final String KEY_HASMARKET = "hasmarket";
        public static final String KEY_LOCAL = "local";
        public static final String KEY_NET = "net";
        public static final String KEY_SYS = "sys";
        public static final String KEY_LAUNCHERID = "launcherid";
        public static final String KEY_MGTOKEN = "mgtoken";
        /**
         * "netlog" is also the value of HttpResponseHeadJson.KEY_NET_LOG, so the same field name
         * occurs in both the request head and response head groups.
         */
        public static final String KEY_NET_LOG = "netlog";
    
    }
    
    public final class HttpRequestTabUrlJson {
        /**
         * "phead" is also HttpRequestAppDetailUrlJson.KEY_PHEAD, so both request groups use the
         * same key for it.
         */
        public static final String KEY_PHEAD = "phead";
        public static final String KEY_REQS = "reqs";
    }
    
    public final class HttpResponseTabUrlJson {
        /**
         * "result" is shared with HttpResponseAppDetailUrlJson.KEY_RESULT.
         */
        public static final String KEY_RESULT = "result";
        public static final String KEY_TYPES = "types";
    }
    
    public final class HttpRequestListJson {
        /**
         * The same "typeid" string serves this list request and both classification response
         * groups, so a type id read from a response can be written back under the same key without
         * mapping.
         */
        public static final String KEY_TYPE_ID = "typeid";
        public static final String KEY_MUST = "must";
        public static final String KEY_PAGE_ID = "pageid";
        /**
         * "mark" has the same value here, in the classification unit, in the app detail request
         * and in the app detail response.
         */
        public static final String KEY_MARK = "mark";
        public static final String KEY_ACCESS = "access";
        public static final String KEY_ITP = "itp";
    }

    public final class HttpResponseClassificationInfoJson {
        public static final String KEY_TYPE_ID = "typeid";
        public static final String KEY_NAME = "name";
        public static final String KEY_ICON = "icon";
        public static final String KEY_DESC = "desc";
        public static final String KEY_IS_HOME = "ishome";
        public static final String KEY_FEATURE = "feature";
        public static final String KEY_PIC = "pic";
        public static final String KEY_FUN_BUTTON = "funbutton";
        public static final String KEY_SEQ = "seq";
        public static final String KEY_ACCESS_HOME = "accesshome";
        public static final String KEY_CICON = "cicon";

    }
    
    public final class HttpResponseClassificationUnitJson {

        public static final String KEY_TYPE_ID = "typeid";
        public static final String KEY_TYPE_NAME = "typename";
        public static final String KEY_VERSIZE = "versize";
        public static final String KEY_HAS_NEW = "hasnew";
        public static final String KEY_SUMMARY = "summary";
        public static final String KEY_FILTER = "filter";
        public static final String KEY_VIEW_TYPE = "viewtype";
        public static final String KEY_APP_DATA = "appdata";
        public static final String KEY_DATA_TYPE = "datatype";
        public static final String KEY_FEATURE = "feature";
        public static final String KEY_MARK = "mark";
        public static final String KEY_PAGES = "pages";
        public static final String KEY_PAGE_ID = "pageid";
        public static final String KEY_SHOW_LIST = "showlist";
        public static final String KEY_TYPE_DATA = "typedata";
        public static final String KEY_VIEW_LOCAL = "viewlocal";
    }
    
    public final class HttpResponseListDataUnitJson {

        public static final String KEY_NAME = "name";
        public static final String KEY_RID = "rid";
        public static final String KEY_PIC = "pic";
        public static final String KEY_ACT_TYPE = "acttype";
        public static final String KEY_ACT_VALUE = "actvalue";
        public static final String KEY_TYPE_INFO = "typeinfo";
        public static final String KEY_VIEW_TYPE = "viewtype";
        public static final String KEY_APP_INFO = "appinfo";
        public static final String KEY_TYPE = "type";
        public static final String KEY_CELL_SIZE = "cellsize";       
    }

    public final class HttpRequestPost {
        public static final String KEY_HANDLE = "handle";
        public static final String KEY_DATA = "data";

    }
    
    public final class HttpRequestAppDetailUrlJson {
        public static final String KEY_PHEAD = "phead";
        public static final String KEY_MUST = "must";
        public static final String KEY_APP_ID = "appid";
        /**
         * The request spells the package key "pkgname", while both app response groups use
         * "packname", so request and response package fields cannot share one constant.
         */
        public static final String KEY_PKG_NAME = "pkgname";
        public static final String KEY_NEED_RECMD = "needrecmd";
        public static final String KEY_DETAIL_STYLE = "detailstyle";        
        public static final String KEY_MARK = "mark";     
    }
    
    public final class HttpResponseAppDetailUrlJson {
   
        public static final String KEY_RESULT = "result";  
        public static final String KEY_APP_INFO = "appinfo";
        public static final String KEY_HASNEW = "hasnew";  
        public static final String KEY_MARK = "mark";
    }
    
    public final class HttpResponseHeadJson {
    				
        public static final String KEY_STATUS = "status";
        /**
         * "show_ss" is the only key in these groups that contains an underscore.
         */
        public static final String KEY_SHOW_SS = "show_ss";
        public static final String KEY_ERROR_CODE = "errorcode";
        /**
         * The value is "severtime", spelled exactly as given. A lookup must use this exact string,
         * so reading through the constant avoids a mismatch from a retyped literal.
         */
        public static final String KEY_SEVERTIME = "severtime";
        public static final String KEY_KEEP_ALIVE = "keepalive";
        /**
         * The field is named KEY_ERROR_MSG, but its value is just "msg".
         */
        public static final String KEY_ERROR_MSG = "msg"; 
        public static final String KEY_NET_LOG = "netlog";
    }
    
    public final class HttpResponseAppInfoUnitJson {
		
        public static final String KEY_APP_ID = "appid";
        public static final String KEY_EFFECT = "effect";
        public static final String KEY_FEATURE = "feature";
        public static final String KEY_NAME = "name";
        public static final String KEY_SUMMARY = "summary";
        public static final String KEY_ICON = "icon";
        public static final String KEY_FICON = "ficon";
        public static final String KEY_PACK_NAME = "packname";
        /**
         * Named KEY_PAYID here but KEY_PAY_ID in HttpResponseAppDetailUnitJson; both hold "payid".
         */
        public static final String KEY_PAYID = "payid";
        public static final String KEY_PRICE = "price";
        public static final String KEY_SIZE = "size";
        public static final String KEY_GRADE = "grade";
        public static final String KEY_DEV_GRADE = "devgrade";
        public static final String KEY_OLD_PRICE = "oldprice";
        public static final String KEY_COMMENTSNUM = "commentsnum";
        /**
         * This group names the time key "changetime", whereas HttpResponseAppDetailUnitJson uses
         * "updatetime", so code reading either object must pick the matching constant.
         */
        public static final String KEY_CHANGE_TIME = "changetime";
        public static final String KEY_VERSION_CODE = "versioncode";
        public static final String KEY_VERSION = "version";
        public static final String KEY_DETAIL_URL = "detailurl";
        public static final String KEY_DETAIL_TYPE = "detailtype";
        public static final String KEY_REMD_TYPE = "remdtype";
        public static final String KEY_REMD_MSG = "remdmsg";
        public static final String KEY_PAY_TYPE = "paytype";
        public static final String KEY_DETAIL_STYLE = "detailstyle";
        public static final String KEY_IS_FREE = "isfree";
        public static final String KEY_PICS = "pics";
        public static final String KEY_TYPE_INFO = "typeinfo";
        public static final String KEY_TAG = "tag";
        public static final String KEY_DOWNLOAD_TYPE = "downloadtype";
        public static final String KEY_DOWNLOAD_URL = "downloadurl";
        public static final String KEY_RESOURCE_URL = "resourceurl";
        public static final String KEY_CBACK = "cback";
        public static final String KEY_CBACK_URL = "cbackurl";
        public static final String KEY_DOWNLOAD_COUNT = "downloadcount";
        public static final String KEY_DEVELOPER = "developer";
        public static final String KEY_APP_TYPE = "apptype";
        public static final String KEY_JF = "jf";
        public static final String KEY_TREATMENT = "treatment";
        public static final String KEY_CBACK_TYPE = "cbacktype";
        /**
         * KEY_JF_TYPE here and KEY_JFTYPE in the detail group both hold "jftype". Likewise,
         * KEY_MGC_BACK_URL below and KEY_MG_CBACK_URL there both hold "mgcbackurl", so searching
         * by field name alone misses one of each pair.
         */
        public static final String KEY_JF_TYPE = "jftype";
        public static final String KEY_IC_BACK_URL = "icbackurl";
        public static final String KEY_MGC_BACK_URL = "mgcbackurl";

    }
    
    /**
     * Shares most of its values with HttpResponseAppInfoUnitJson. It adds keys the info unit
     * lacks, such as "atype", "updatetime", "security", "detail", "updatelog", "recmdapps",
     * "recmdid" and "support".
     */
    public final class HttpResponseAppDetailUnitJson {
        public static final String KEY_APP_ID = "appid";
        public static final String KEY_NAME = "name";
        public static final String KEY_ICON = "icon";
        public static final String KEY_PACK_NAME = "packname";
        public static final String KEY_PAY_ID = "payid";
        public static final String KEY_ATYPE = "atype";
        public static final String KEY_PRICE = "price";
        public static final String KEY_SIZE = "size";
        public static final String KEY_GRADE = "grade";
        public static final String KEY_UPDATE_TIME = "updatetime";
        public static final String KEY_VERSION_CODE = "versioncode";
        public static final String KEY_VERSION = "version";
        public static final String KEY_TAG = "tag";
        public static final String KEY_DEVELOPER = "developer";
        public static final String KEY_DETAIL_STYLE = "detailstyle";
        public static final String KEY_REMD_MSG = "remdmsg";
        public static final String KEY_IS_FREE = "isfree";
        public static final String KEY_DOWNLOAD_TYPE = "downloadtype";
        public static final String KEY_DOWNLOAD_URL = "downloadurl";
        public static final String KEY_RESOURCE_URL = "resourceurl";
        public static final String KEY_CBACK = "cback";
        public static final String KEY_CBACK_URL = "cbackurl";
        public static final String KEY_SECURITY = "security";
        public static final String KEY_DETAIL = "detail";
        public static final String KEY_UPDATE_LOG = "updatelog";
        public static final String KEY_PAY_TYPE = "paytype";
        public static final String KEY_JF = "jf";
        public static final String KEY_CBACK_TYPE = "cbacktype";
        public static final String KEY_JFTYPE = "jftype";
        public static final String KEY_IC_BACK_URL = "icbackurl";
        public static final String KEY_MG_CBACK_URL = "mgcbackurl";
        public static final String KEY_APP_TYPE = "apptype";
        public static final String KEY_DOWNLOAD_COUNT = "downloadcount";
        public static final String KEY_PICS = "pics";
        public static final String KEY_RECMD_APPS = "recmdapps";
        public static final String KEY_TYPE_INFO = "typeinfo";
        public static final String KEY_RECMD_ID = "recmdid";
        public static final String KEY_SUPPORT = "support";
    }

}
