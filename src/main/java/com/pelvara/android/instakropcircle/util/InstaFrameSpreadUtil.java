/*
 * Keeps usage counters, flags and two app-list records in one private SharedPreferences file, plus
 * helpers for device details, date text and launching installed apps. Each writer ends with a
 * synchronous commit, so a counter reads back at once. Display records are stored as a JSON
 * envelope holding an "array" of string-only objects. saveDisplayInfoWithAppIDAndAlertType reads
 * them and bumps or adds the entry matching the current launch count, app ID and show type. It
 * then writes the whole list back. The recommended-app list uses the same envelope under its own
 * key.
 */
package com.pelvara.android.instakropcircle.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.muxixi.android.commonandroid.constance.Constance;
import com.muxixi.android.commonandroid.data.LocalDisplayAppDO;
import com.muxixi.android.commonandroid.data.NormalAlertDO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstaFrameSpreadUtil {

    public static void setDrawerShow(boolean isShow, Context context){
        // Mode 0 is the private mode; the literal key DRAG_SHOW is shared only with
        // isDragerShowed, which reads false until this runs.
        SharedPreferences.Editor editor = context.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0).edit();
        editor.putBoolean("DRAG_SHOW", isShow);
        editor.commit();
    }

    public static boolean isDragerShowed(Context context){
        boolean isShow = context.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0).getBoolean("DRAG_SHOW", false);
        return isShow;
    }


    /**
     * 获取已记录的编辑图片的次数。
     *
     * @param activity
     */
    public static String getEditTimes(final Context activity) {
        // Reads the counter that countAndSaveEditTimes raises, returning "0" when nothing has been
        // stored yet.
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        int currentEditTime = sharedPreferences.getInt(
                Constance.APP_EDIT_TIMES, 0);
        return String.valueOf(currentEditTime);
    }

    public static void clearEditTimes(Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores 0 instead of removing the key; readers see the same value either way, since 0 is
        // also their default.
        editor.putInt(Constance.APP_EDIT_TIMES, 0);
        editor.commit();
    }

    public static void countAndSaveEditTimes(Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        // A missing key reads as 0, so the first call stores 1.
        int currentEditTime = sharedPreferences.getInt(
                Constance.APP_EDIT_TIMES, 0);
        currentEditTime++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constance.APP_EDIT_TIMES, currentEditTime);
        editor.commit();
    }

    /**
     * 记录上次拉取推荐应用列表信息的时间，miliseconds
     *
     * @param activity
     */
    public static long getLastUpdateTime(final Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        // Returns 0 until setLastUpdateTime has stored a time.
        return sharedPreferences.getLong(
                Constance.LAST_RECOMMAND_LIST_GETTIME, 0l);
    }

    public static void setLastUpdateTime(long time, final Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the value as given; no unit conversion happens here.
        editor.putLong(Constance.LAST_RECOMMAND_LIST_GETTIME, time);
        editor.commit();
    }

	/*************************************************** 推广相关的 **********************************************************/

    /**
     * 保存应用的是否第一次启动信息
     *
     * @param activity
     */
    public static void setIsAppFirstStart(boolean isFirstStart,
                                          final Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Constance.APP_IS_FIRST_START, isFirstStart);
        editor.commit();
    }

    /**
     * 获取应用是否第一次启动
     *
     * @param activity
     */
    public static boolean isAppFirstStarted(final Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        // Reads false when the flag was never written, so a fresh install reports false until
        // setIsAppFirstStart runs.
        return sharedPreferences.getBoolean(Constance.APP_IS_FIRST_START, false);
    }

    /**
     * 获取应用ID。这里为了方便直接用了包名
     *
     * @param activity
     */
    public static String getAppID(final Context activity) {
        return activity.getPackageName();
    }

    /**
     * 获取app版本信息
     *
     * @param activity
     */
    public static String getAppVersion(final Context activity) {
        // The default is returned only when the lookup of this app's own package throws; otherwise
        // the manifest's versionName is returned as is.
        String versionName = "1.0.0";
        PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取应用启动次数
     *
     * @param activity
     */
    public static String getStartTimes(final Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        // Returned as a string because display records store their launch count as text and are
        // compared with equals.
        int currentStartTimes = sharedPreferences.getInt(
                Constance.APP_STARIT_TIMES, 0);
        return String.valueOf(currentStartTimes);
    }

    /**
     * 获取wifi mac地址
     *
     * @param activity
     */
    public static String getWifiMac(final Context activity) {
        WifiManager wifi = (WifiManager) activity
                .getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    /**
     * 获取设备ID
     *
     * @param activity
     */
    public static String getDeviceID(final Context activity) {
        TelephonyManager telephonyManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = telephonyManager.getDeviceId();
        // A null ID from the telephony service becomes an empty string.
        if (deviceID != null)
            return deviceID;
        else
            return "";
    }

    /**
     * get device language
     */
    public static String getSystemLanguage() {
        // Language and country come from the JVM default locale at call time, e.g. "en" and "US".
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    public static String getSystemCountry() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    public static String getDeviceType() {
        return "2";
    }

    /**
     * 记录应用启动次数。
     *
     * @param activity
     */
    public static void countAndSaveStartTimes(Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        // A missing key reads as 0, so the first launch counted stores 1; after each call, display
        // records tagged with the previous count no longer match in
        // saveDisplayInfoWithAppIDAndAlertType.
        int currentStartTimes = sharedPreferences.getInt(
                Constance.APP_STARIT_TIMES, 0);
        currentStartTimes++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constance.APP_STARIT_TIMES, currentStartTimes);
        editor.commit();
    }

    public static void clearStartTimes(Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constance.APP_STARIT_TIMES, 0);
        editor.commit();
    }

    /**
     * 读取本地保存的应用展示记录列表，解析失败时返回null
     *
     * @param activity
     */
    public static ArrayList<LocalDisplayAppDO> getLocalAppInfoList(Context activity) {
        ArrayList<LocalDisplayAppDO> appInfoList = new ArrayList<LocalDisplayAppDO>();
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        String data = sharedPreferences.getString(
                Constance.LOCAL_AD_INFO_KEY, "");
        // No stored text gives an empty list, not null; null is returned only for a stored string
        // that fails to parse, and records read before the failure are discarded.
        if (data.length() > 0) {
            try {
                JSONObject objects = new JSONObject(data);
                JSONArray array = objects.getJSONArray("array");
                for (int i = 0; i < array.length(); i++) {
                    // Each element must be an object holding all five fields; getString throws
                    // JSONException on a missing key, which makes the whole call return null.
                    JSONObject object = (JSONObject) array.get(i);
                    LocalDisplayAppDO displayApp = new LocalDisplayAppDO();
                    displayApp.setAppID(object.getString("appID"));
                    displayApp.setAppStartTimes(object.getString("startTimes"));
                    displayApp.setBeginTime(object.getString("beginTime"));
                    displayApp.setShowTimes(object.getString("showTimes"));
                    displayApp.setShowType(object.getString("showType"));
                    appInfoList.add(displayApp);
                }
                return appInfoList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return appInfoList;
        }
    }

    public static void saveLocalAppInfoList(List<LocalDisplayAppDO> appInfoList,
                                            Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        // The stored text is rebuilt from the given list each time, replacing what was there; the
        // shape {"array":[{appID, startTimes, beginTime, showTimes, showType}]} must match what
        // getLocalAppInfoList reads.
        JSONArray array = new JSONArray();
        try {
            for (LocalDisplayAppDO appDO : appInfoList) {
                JSONObject object = new JSONObject();
                object.put("appID", appDO.getAppID());
                object.put("startTimes", appDO.getAppStartTimes());
                object.put("beginTime", appDO.getBeginTime());
                object.put("showTimes", appDO.getShowTimes());
                object.put("showType", appDO.getShowType());
                array.put(object);
            }
            JSONObject objects = new JSONObject();
            objects.put("array", array);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constance.LOCAL_AD_INFO_KEY, objects.toString());
            // Commit runs only after the whole envelope is built, so a JSONException leaves the
            // previously stored list untouched.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes under LOCAL_RECOMMAND_APP_INFO_KEY, apart from the display records that
     * saveLocalAppInfoList keeps under LOCAL_AD_INFO_KEY.
     */
    public static void saveRecommandAppInfoList(List<NormalAlertDO> appInfoList,
                                                Context activity) {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        JSONArray array = new JSONArray();
        try {
            for (NormalAlertDO appDO : appInfoList) {
                JSONObject object = new JSONObject();
                object.put("appName", appDO.getAppName());
                object.put("appDesc", appDO.getAppDesc());
                object.put("appLocalUrl", appDO.getAppLocalUrl());
                object.put("appPackageName", appDO.getAppPackageName());
                array.put(object);
            }
            // Same envelope as the display records, but with the four name, description, local URL
            // and package fields that getRecommandAppInfoList reads back.
            JSONObject objects = new JSONObject();
            objects.put("array", array);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constance.LOCAL_RECOMMAND_APP_INFO_KEY, objects.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<NormalAlertDO> getRecommandAppInfoList(Context activity) {
        ArrayList<NormalAlertDO> appInfoList = new ArrayList<NormalAlertDO>();
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences(
                        Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0);
        String data = sharedPreferences.getString(
                Constance.LOCAL_RECOMMAND_APP_INFO_KEY, "");
        // Same three outcomes as getLocalAppInfoList: an empty list when nothing is stored, the
        // parsed list, or null if any element fails to parse.
        if (data.length() > 0) {
            try {
                JSONObject objects = new JSONObject(data);
                JSONArray array = objects.getJSONArray("array");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    NormalAlertDO normalAlertDO = new NormalAlertDO();
                    normalAlertDO.setAppName(object.getString("appName"));
                    normalAlertDO.setAppDesc(object.getString("appDesc"));
                    normalAlertDO.setAppLocalUrl(object.getString("appLocalUrl"));
                    normalAlertDO.setAppPackageName(object.getString("appPackageName"));
                    appInfoList.add(normalAlertDO);
                }
                return appInfoList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return appInfoList;
        }
    }

    /**
     * get local date string like "20131016" from Date object and date format.
     *
     * @param date
     * @param format like "yyyyMMdd"
     */
    public static String getTextFromDateAndFormate(Date date, String format) {
        // android.text.format.DateFormat formats in the device's default time zone, so the same
        // instant can give a different day on another device.
        CharSequence dateStr = DateFormat.format(format, date);
        return dateStr.toString();
    }

    /**
     * get date object from string and formate. 20131016 "yyyyMMdd"
     *
     * @param text
     * @param format
     */
    public static Date getDateFromTextAndFormate(String text, String format)
            throws ParseException {
        // Uses the default locale and SimpleDateFormat's default lenient parsing; text that cannot
        // be parsed at all throws ParseException to the caller.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.parse(text);
    }

    public static boolean checkApkExist(Context context, String packageName) {
        // Null or empty names are rejected before any package lookup.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // GET_UNINSTALLED_PACKAGES also matches apps that were removed but kept their data, so
            // true does not guarantee the app can be launched.
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(String packageName, Context context) {
        PackageInfo packageinfo = null;
        // Returns without doing anything when the package is missing or, below, when its info
        // cannot be read.
        if (!checkApkExist(context, packageName)) {
            return;
        }
        try {
            packageinfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The launcher query is limited to this package; when it has no launcher activity the
        // method ends without starting anything.
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageinfo.packageName);
        List<ResolveInfo> resolveinfoList = context.getPackageManager()
                .queryIntentActivities(resolveIntent, 0);
        // Only the first match is used if the package has several launcher activities.
        ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.get(0);
        if (resolveinfo != null) {
            String packageName_start = resolveinfo.activityInfo.packageName;
            String className = resolveinfo.activityInfo.name;
            // Starts that activity through an explicit component, so no chooser appears.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(packageName_start, className);
            intent.setComponent(cn);
            context.startActivity(intent);
        }
    }

    /**
     * save or update the specific recommand app item.
     *
     * @param appID
     * @param alertType
     * @param activity
     */
    public static void saveDisplayInfoWithAppIDAndAlertType(String appID,
                                                            String alertType, Context activity) {
        List<LocalDisplayAppDO> localAppInfoList = getLocalAppInfoList(activity);
        // A stored list that fails to parse reads as null; the records then start afresh.
        if (localAppInfoList == null) localAppInfoList = new ArrayList<LocalDisplayAppDO>();
        boolean doesAppIDExist = false;
        // A record matches only when its launch count equals the current one and both app ID and
        // show type agree; every matching record gets showTimes raised by one. Example: with
        // launch count "3", a record (appA, "3", type "1", showTimes "2") becomes "3", while appA
        // recorded at launch "2" does not match, so a fresh record is added.
        for (LocalDisplayAppDO item : localAppInfoList) {
            if (item.getAppStartTimes().equals(getStartTimes(activity))) {
                if (item.getAppID().equals(appID)) {
                    if (item.getShowType().equals(alertType)) {
                        // showTimes is stored as text and must hold a decimal integer for this
                        // increment.
                        item.setShowTimes(String.valueOf(Integer.parseInt(item
                                .getShowTimes()) + 1));
                        doesAppIDExist = true;
                    }
                }
            }
        }
        // if the info does not exist in local. It should be added
        if (!doesAppIDExist) {
            // A new record starts at showTimes "1" and is tagged with the current launch count and
            // the day it was first shown.
            LocalDisplayAppDO appDO = new LocalDisplayAppDO();
            appDO.setAppID(appID);
            appDO.setAppStartTimes(getStartTimes(activity));
            appDO.setBeginTime(getTextFromDateAndFormate(new Date(), "yyyyMMdd"));
            appDO.setShowTimes("1");
            appDO.setShowType(alertType);
            localAppInfoList.add(appDO);
        }

        // The full list, old records included, is written back in one commit.
        InstaFrameSpreadUtil.saveLocalAppInfoList(localAppInfoList, activity);
    }
}
