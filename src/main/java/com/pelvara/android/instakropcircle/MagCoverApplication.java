package com.pelvara.android.instakropcircle;

import android.app.Application;

import com.pelvara.android.magcover.BuildConfig;

/**
 * Holds what the screens share: the chosen shape index and the watermark settings.
 */
public class MagCoverApplication extends Application {

    /**
     * The pro edition is a separate paid app with its own application id, so the edition is
     * fixed by the build.
     */
    public static final String PRO_APPLICATION_ID = "com.pelvara.android.magcoverpro";

    private int sShapeIndex = 0;
    private boolean bwaterMarkVisible;
    private String waterMarkText;

    public boolean isAppPro() {
        return PRO_APPLICATION_ID.equals(BuildConfig.APPLICATION_ID);
    }

    public int getSShapeIndex() {
        return sShapeIndex;
    }

    public void setSShapeIndex(int sShapeIndex) {
        this.sShapeIndex = sShapeIndex;
    }

    public boolean isBwaterMarkVisible() {
        return bwaterMarkVisible;
    }

    public void setBwaterMarkVisible(boolean bwaterMarkVisible) {
        this.bwaterMarkVisible = bwaterMarkVisible;
    }

    public String getWaterMarkText() {
        return waterMarkText;
    }

    public void setWaterMarkText(String waterMarkText) {
        this.waterMarkText = waterMarkText;
    }
}
