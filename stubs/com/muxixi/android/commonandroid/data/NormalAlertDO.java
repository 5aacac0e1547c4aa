// Stand-in for the commonandroid library's NormalAlertDO (the app maker's library, not to be had).
package com.muxixi.android.commonandroid.data;

public class NormalAlertDO {
    private String appName;
    private String appDesc;
    private String appLocalUrl;
    private String appPackageName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public void setAppDesc(String appDesc) {
        this.appDesc = appDesc;
    }

    public String getAppLocalUrl() {
        return appLocalUrl;
    }

    public void setAppLocalUrl(String appLocalUrl) {
        this.appLocalUrl = appLocalUrl;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }
}
