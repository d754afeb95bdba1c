/*
 * Finds the app's widget theme packages and gathers device, locale and network facts. Theme lookup
 * builds an implicit Intent whose action is one of the filter constants and queries PackageManager
 * for matching activities. It then either joins the matching package names into a comma-separated
 * string or checks whether a given package is among them. The other static methods stand alone:
 * they open the store or a browser, save a bitmap as PNG, and read version, locale, SIM, screen,
 * account and connectivity details. They share no state, and several use the Context without a
 * null check.
 */
package com.prinotix.tools.finalmail.globaltheme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * 主题及设备信息工具类。
 *
 */
public abstract class GlobalThemeUtil
{
    /**
     * 用于过滤出appwidget主题的filter name
     */
    public static final String APP_WIDGET_FILTER_PACKAGE = "com.prinotix.tools.finalmail.theme.appwidget";

    /**
     * 用于过滤出gowidget主题的filter name
     */
    public static final String GO_WIDGET_FILTER_PACKAGE = "com.prinotix.tools.finalmail.theme.gowidget";

    /**
     * 用于过滤出nextwidget主题的filter name
     */
    public static final String NEXT_WIDGET_FILTER_PACKAGE = "com.prinotix.tools.finalmail.theme.nextwidget";

    /**
     * 用于过滤出go exposed的filter name
     */
    public static final String GO_EX_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * 免费APP主题未透明主题的包名
     */
    private static final String APP_FREETHEME_TRANSPARENCY_TASK = "com.prinotix.tools.finalmail.theme.appwidget.transparency_task";

    /**
     * 免费GO主题未透明主题的包名
     */
    private static final String GO_FREETHEME_TRANSPARENCY_OTHER = "com.prinotix.tools.finalmail.theme.gowidget.transparency_other";

    /**
     * com.prinotix.tools.finalmail.gowidget.taskmanagerex进程包名
     */
    private static final String DEFAULT_THEME = "com.prinotix.tools.finalmail.gowidget.taskmanagerex";

    /**
     * Intent.categories
     */
    public static final String GO_TASKMANAGEREX_APP_CATAGORY = "com.prinotix.tools.finalmail.theme.gowidget.app.DEFAULT";
    /**
     * Extra category that isFreeGOTheme adds next to CATEGORY_DEFAULT, so its query matches only
     * Go theme activities that also declare it; GO_TASKMANAGEREX_APP_CATAGORY does the same in
     * isFreeAppTheme.
     */
    public static final String GO_TASKMANAGEREX_GO_CATAGORY = "com.prinotix.tools.finalmail.theme.gowidget.go.DEFAULT";

    /**
     * Joins the package names of the activities that handle the APP_WIDGET_FILTER_PACKAGE action
     * in the default category, in the order PackageManager returns them. Returns an empty string
     * when nothing matches, and a package with two matching activities appears twice.
     */
    public static String getAppWidgetPackageNames(Context context)
    {
        StringBuffer packageNames = new StringBuffer();

        PackageManager pm = context.getPackageManager();

        // App主题的过滤器
        Intent intent = new Intent(APP_WIDGET_FILTER_PACKAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Flags 0 asks for no extra resolve data; a match needs both the action and
        // CATEGORY_DEFAULT in the activity's filter.
        List<ResolveInfo> skinApks = pm.queryIntentActivities(intent, 0);
        final int size = skinApks.size();
        for (int i = 0; i < size; i++)
        {
            packageNames.append(skinApks.get(i).activityInfo.packageName);
            // The separator goes only between entries: for size 3, commas follow indices 0 and 1,
            // which gives "a,b,c".
            if (i < size - 1)
            {
                packageNames.append(",");
            }
        }

        return packageNames.toString();
    }

    /**
     * Same join as getAppWidgetPackageNames, but for activities handling GO_WIDGET_FILTER_PACKAGE.
     */
    public static String getGoWidgetPackageNames(Context context)
    {
        StringBuffer packageNames = new StringBuffer();

        PackageManager pm = context.getPackageManager();

        // Go主题的过滤器
        Intent intent = new Intent(GO_WIDGET_FILTER_PACKAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> skinApks = pm.queryIntentActivities(intent, 0);
        final int size = skinApks.size();
        for (int i = 0; i < size; i++)
        {
            packageNames.append(skinApks.get(i).activityInfo.packageName);
            if (i < size - 1)
            {
                packageNames.append(",");
            }
        }

        return packageNames.toString();
    }

    /**
     * Same join again, for activities handling NEXT_WIDGET_FILTER_PACKAGE.
     */
    public static String getNextWidgetPackageNames(Context context)
    {
        StringBuffer packageNames = new StringBuffer();

        PackageManager pm = context.getPackageManager();

        // Next主题的过滤器
        Intent intent = new Intent(NEXT_WIDGET_FILTER_PACKAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> skinApks = pm.queryIntentActivities(intent, 0);
        final int size = skinApks.size();
        for (int i = 0; i < size; i++)
        {
            packageNames.append(skinApks.get(i).activityInfo.packageName);
            if (i < size - 1)
            {
                packageNames.append(",");
            }
        }

        return packageNames.toString();
    }

    /**
     * Appends the Go, App and Next theme query results to one buffer, always in that order, using
     * a single PackageManager.
     */
    public static String getAllWidgetPackageNames(Context context)
    {
        StringBuffer packageNames = new StringBuffer();

        PackageManager pm = context.getPackageManager();

        // Go主题的过滤器
        Intent intentGo = new Intent(GO_WIDGET_FILTER_PACKAGE);
        intentGo.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> skinApksGo = pm.queryIntentActivities(intentGo, 0);
        final int sizeGo = skinApksGo.size();
        for (int i = 0; i < sizeGo; i++)
        {
            packageNames.append(skinApksGo.get(i).activityInfo.packageName);
            if (i < sizeGo)
            {
                packageNames.append(",");
            }
        }

        // App主题的过滤器
        Intent intentApp = new Intent(APP_WIDGET_FILTER_PACKAGE);
        intentApp.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> skinApksApp = pm.queryIntentActivities(intentApp, 0);
        final int sizeApp = skinApksApp.size();
        for (int i = 0; i < sizeApp; i++)
        {
            packageNames.append(skinApksApp.get(i).activityInfo.packageName);
            if (i < sizeApp)
            {
                packageNames.append(",");
            }
        }

        // Next主题的过滤器
        Intent intentNext = new Intent(NEXT_WIDGET_FILTER_PACKAGE);
        intentNext.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> skinApksNext = pm.queryIntentActivities(intentNext, 0);
        final int sizeNext = skinApksNext.size();
        for (int i = 0; i < sizeNext; i++)
        {
            packageNames.append(skinApksNext.get(i).activityInfo.packageName);
            if (i < sizeNext - 1)
            {
                packageNames.append(",");
            }
        }

        return packageNames.toString();
    }

    /**
     * 保存图片到SD卡上
     *
     * @param bitmap
     * @param fileName
     * @param path
     */
    public static String saveBitmap(Bitmap bitmap, String fileName, String path)
    {
        // Stays null unless every step up to closing the stream succeeds, so a null return means
        // the save failed.
        String imgPath = null;
        BufferedOutputStream bos = null;
        try
        {
            File dirFile = new File(path);
            if (!dirFile.exists())
            {
                // Creates any missing parent directories as well, so a nested path is built in one
                // call.
                dirFile.mkdirs();
            }
            File imgFile = new File(dirFile.getPath() + File.separator + fileName);
            // Opening a FileOutputStream this way replaces any existing file with the same name.
            bos = new BufferedOutputStream(new FileOutputStream(imgFile));
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
            imgPath = imgFile.getPath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Reached only on failure; it closes the stream if it was opened before the exception
            // and ignores any error from closing.
            IOUtils.closeQuietly(bos);
        }
        return imgPath;
    }

    /**
     * 跳转到指定应用的首页
     * 
     * @param context
     * @param pkgName
     */
    public static boolean goToAppMarket(Context context, String pkgName, String apkUrl)
    {
        // Builds a market details URI for pkgName and limits the Intent to the com.android.vending
        // package, so no other app can handle it. Returns false only when startActivity throws;
        // with a null context nothing is launched and the result is true.
        String uriString = "market://details?id=" + pkgName;
        Uri uri = Uri.parse(uriString);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (context != null)
        {
            try
            {
                intent.setPackage("com.android.vending");
                // NEW_TASK is needed to start an activity from a non-Activity context, such as an
                // application or service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询Market中是否有对应的搜索地址
     * 
     * @param context
     * @param pk_name
     * @return
     */
    public static boolean hasMarket(Context context, String pk_name)
    {
        // True when the com.android.vending package has at least one activity for a market search
        // on pk_name. This shows the store app can handle the search, not that pk_name exists in
        // the store.
        String uriString = "market://search?q=" + pk_name;
        Uri uri = Uri.parse(uriString);
        Intent mainIntent = new Intent(Intent.ACTION_VIEW, uri);
        mainIntent.setPackage("com.android.vending");
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        if (apps == null || apps.size() == 0)
        {
            return false;
        }
        return true;

    }

    /**
     * 跳转到浏览器
     * 
     * @param context
     * @param uriString
     */
    public static void gotoBrowser(Context context, String uriString)
    {
        // A null context, or a null, empty or whitespace-only URI string, returns without
        // launching anything.
        if (context == null || uriString == null || "".equals(uriString.trim()))
        {
            return;
        }
        Uri browserUri = Uri.parse(uriString);
        if (browserUri != null)
        {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                context.startActivity(browserIntent);
            }
            catch (ActivityNotFoundException e)
            {
                // Only ActivityNotFoundException, raised when no app can view the URI, is caught
                // and logged; any other exception from startActivity reaches the caller.
                e.printStackTrace();
            }

        }
    }

    /**
     * 获取当前VersionCode
     * 
     * @param context
     * @return
     */
    public static int getVersionCode(Context context)
    {
        // Returned as 0 if the lookup of this app's own package fails.
        int versionCode = 0;

        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 返回用户设置的语言信息
     * 
     * @return
     */
    public static String getLanguageAndCountry(Context context)
    {
        // Both parts are lower-cased, so a locale of en_US gives "en_us", and a locale with no
        // country gives "en_".
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        language = language.toLowerCase();
        country = country.toLowerCase();
        return language + "_" + country;
    }

    /**
     * 获取国家代码，SIM卡国家为空时返回默认Locale的国家
     * 
     * @param context
     * @return
     */
    public static String getCountry(Context context)
    {
        TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM ISO code is returned unchanged; only the fallback, the JVM default Locale's
        // country, is lower-cased here, so US becomes "us".
        String cn = telManager.getSimCountryIso();
        if (cn == null || "".equals(cn))
        {
            cn = Locale.getDefault().getCountry().toLowerCase();
        }
        return cn;
    }

    /**
     * 获取当前语言代码
     * 
     * @param context
     * @return
     */
    public static String getLanguageCode(Context context)
    {
        // Only the language part of the configuration locale, such as "en" for en_US, with no
        // change of case.
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language;

    }

    /**
     * 获取当前地区代码
     * 
     * @param context
     * @return
     */
    public static String getRegionCode(Context context)
    {
        String regionCode = null;
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM country is read only when the SIM state is READY. Otherwise the configuration
        // locale's country is returned without lower-casing, such as "US", unlike getCountry,
        // which uses the default Locale and lower-cases it.
        if (manager.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
            regionCode = manager.getSimCountryIso();
        }
        else
        {
            Locale locale = context.getResources().getConfiguration().locale;
            regionCode = locale.getCountry();
        }
        return regionCode;
    }

    public static String getScreenResolution(Context context)
    {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Fills dm from the default display; width always comes first, so a 1080 by 1920 display
        // gives "1080_1920".
        wMgr.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return width + "_" + height;
    }

    /**
     * 获取IMSI，获取失败时返回空串
     * 
     * @return
     */
    public static String getImsi(Context context)
    {
        // Starts empty, so a null context, any Throwable (for example a SecurityException without
        // phone-state permission) or a null subscriber ID all return "" instead of null.
        String imsi = "";
        if (context != null)
        {
            try
            {
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                imsi = manager.getSubscriberId();
            }
            catch (Throwable e)
            {

            }
        }
        if (imsi == null)
        {
            imsi = "";
        }
        return imsi;
    }

    /**
     * 检测 Google 市场是否存在
     * 
     * @param context
     * @return
     */
    public static boolean isExistGoogleMarket(Context context)
    {
        boolean isExist = false;

        String googleMarketPkgName = "com.android.vending";

        // Delegates to isApplicationExist for the com.android.vending package, so a null context
        // gives false.
        isExist = isApplicationExist(context, googleMarketPkgName);

        return isExist;
    }

    /**
     * 检测应用是否存在
     * 
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isApplicationExist(Context context, String packageName)
    {
        // Any exception from getPackageInfo, including NameNotFoundException for a package that is
        // not installed, counts as absent; a null context or packageName returns false without a
        // lookup.
        boolean result = false;
        if (context != null && packageName != null)
        {
            try
            {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SHARED_LIBRARY_FILES);
                result = true;
            }
            catch (Exception e)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * 判断是否存在外部存储
     * 
     * @return
     */
    public static boolean isExistSdCard()
    {
        // Only the MOUNTED state counts; read-only, removed or shared storage gives false.
        boolean isSdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return isSdCardExist;
    }

    /**
     * Codes returned by getNetworkType; 0 also stands for no usable network.
     */
    public static final int NET_TYPE_UNKNOW = 0; // 网络不可用的情况
    public static final int NET_TYPE_WIFI = 1;
    public static final int NET_TYPE_GPRS = 2;
    public static final int NET_TYPE_3G = 3;
    public static final int NET_TYPE_4G = 4;

    /**
     * Root state codes; getRootState returns ROOT_UNKNOW.
     */
    public static final int ROOT_NO = 0;
    public static final int ROOT_YES = 1;
    public static final int ROOT_UNKNOW = 2;

    /**
     * 判断网络类型
     * 
     * @return
     */
    public static int getNetworkType(Context ctx)
    {
        // Connectivity is checked only after Machine.isNetworkOK(ctx) returns true; otherwise the
        // result stays NET_TYPE_UNKNOW.
        int netType = NET_TYPE_UNKNOW;
        if (Machine.isNetworkOK(ctx))
        {
            ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {// wifi网络
                netType = NET_TYPE_WIFI;
            }
            else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            {// mobile网络
                // Any mobile connection maps to NET_TYPE_GPRS. An active network that is neither
                // Wi-Fi nor mobile, such as Ethernet, leaves NET_TYPE_UNKNOW.
                netType = NET_TYPE_GPRS;
            }
        }
        return netType;
    }

    public static boolean isAssociationGmail(Context context)
    {
        boolean isAssociationGmail = false;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        int len = accounts.length;
        for (int i = 0; i < len; i++)
        {
            Account account = accounts[i];
            if (account.name.toLowerCase().endsWith("@gmail.com"))
            {
                isAssociationGmail = true;
                break;
            }
        }
        return isAssociationGmail;
    }

    /**
     * 获取Root状态
     * @return
     */
    public static int getRootState()
    {
        // No root check is made; the result is always ROOT_UNKNOW.
        return ROOT_UNKNOW;
    }

    /**
     * 是否为免费的APP主题
     * 
     * @param packageName
     * @param context
     * @return
     */
    public static boolean isFreeAppTheme(String packageName, Context context)
    {
        // 过滤默认主题
        boolean isFreeAppTheme = false;
        // Two fixed package names count as free without any query. packageName must not be null,
        // because equals is called on it.
        if (packageName.equals(APP_FREETHEME_TRANSPARENCY_TASK) || packageName.equals(DEFAULT_THEME))
        {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        // app主题的过滤器
        Intent intent = new Intent(APP_WIDGET_FILTER_PACKAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An activity matches only if its filter declares both categories, so app themes without
        // GO_TASKMANAGEREX_APP_CATAGORY are not free here, even though getAppWidgetPackageNames
        // lists them.
        intent.addCategory(GO_TASKMANAGEREX_APP_CATAGORY);
        List<ResolveInfo> skinApks = pm.queryIntentActivities(intent, 0);
        int size = skinApks.size();
        for (int i = 0; i < size; i++)
        {
            String name = skinApks.get(i).activityInfo.packageName;
            if (packageName.equals(name))
            {
                isFreeAppTheme = true;
                break;
            }
        }
        return isFreeAppTheme;
    }

    /**
     * 是否为免费Go主题
     * 
     * @param packageName
     * @param context
     * @return
     */
    public static boolean isFreeGOTheme(String packageName, Context context)
    {
        // Works like isFreeAppTheme, but uses the Go transparency package, the Go action and
        // GO_TASKMANAGEREX_GO_CATAGORY.
        boolean isFreeGOTheme = false;
        // 过滤默认主题
        if (packageName.equals(GO_FREETHEME_TRANSPARENCY_OTHER) || packageName.equals(DEFAULT_THEME))
        {
            return true;
        }
        PackageManager pm = context.getPackageManager();

        // go主题的过滤器
        Intent intent = new Intent(GO_WIDGET_FILTER_PACKAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(GO_TASKMANAGEREX_GO_CATAGORY);
        List<ResolveInfo> skinApks = pm.queryIntentActivities(intent, 0);
        int size = skinApks.size();
        for (int i = 0; i < size; i++)
        {
            String name = skinApks.get(i).activityInfo.packageName;
            if (packageName.equals(name))
            {
                isFreeGOTheme = true;
                break;
            }
        }

        return isFreeGOTheme;
    }

    /**
     * 是否是免费主题
     * 
     * @param freeType
     * @return
     */
    public static boolean isFreeTheme(int freeType)
    {
        boolean isFreeTheme;
        // Only freeType 0 means free; 1 and every other value, negatives included, give false.
        if (freeType == 0)
        {
            isFreeTheme = true;
        }
        else if (freeType == 1)
        {
            isFreeTheme = false;
        }
        else
        {
            isFreeTheme = false;
        }

        return isFreeTheme;
    }
}
