/*
 * Checks what InstaFrameSpreadUtil keeps in shared preferences and reads back, using the
 * Robolectric application context with fresh preferences in each test. Counters read back as
 * decimal strings and reset to "0". Flags default to false, and a long timestamp keeps values
 * beyond int range. Display records and recommended apps are stored as separate lists, and
 * unparseable stored text reads as null rather than empty. The last two tests cover a date format
 * round trip and the package-existence check.
 */
package com.pelvara.android.instakropcircle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.muxixi.android.commonandroid.constance.Constance;
import com.muxixi.android.commonandroid.data.LocalDisplayAppDO;
import com.muxixi.android.commonandroid.data.NormalAlertDO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstaFrameSpreadUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countersAndFlagsPersist() {
        InstaFrameSpreadUtil.countAndSaveEditTimes(context);
        InstaFrameSpreadUtil.countAndSaveEditTimes(context);
        InstaFrameSpreadUtil.countAndSaveStartTimes(context);
        // Two edit counts read "2" and one start count reads "1", so each call adds one to a
        // counter that starts at zero.
        assertEquals("2", InstaFrameSpreadUtil.getEditTimes(context));
        assertEquals("1", InstaFrameSpreadUtil.getStartTimes(context));
        InstaFrameSpreadUtil.clearEditTimes(context);
        InstaFrameSpreadUtil.clearStartTimes(context);
        // Clearing reads back as "0", not as a missing value.
        assertEquals("0", InstaFrameSpreadUtil.getEditTimes(context));
        assertEquals("0", InstaFrameSpreadUtil.getStartTimes(context));

        // Both flags read false before anything has set them.
        assertFalse(InstaFrameSpreadUtil.isAppFirstStarted(context));
        InstaFrameSpreadUtil.setIsAppFirstStart(true, context);
        assertTrue(InstaFrameSpreadUtil.isAppFirstStarted(context));
        assertFalse(InstaFrameSpreadUtil.isDragerShowed(context));
        InstaFrameSpreadUtil.setDrawerShow(true, context);
        assertTrue(InstaFrameSpreadUtil.isDragerShowed(context));
        // This value exceeds the int range, so a full long must be stored.
        InstaFrameSpreadUtil.setLastUpdateTime(1234567890123L, context);
        assertEquals(1234567890123L, InstaFrameSpreadUtil.getLastUpdateTime(context));
    }

    @Test
    public void storedListsReadBackAndTextThatDoesNotParseReadsAsNull() {
        // Nothing stored yet gives an empty list, not null.
        assertTrue(InstaFrameSpreadUtil.getLocalAppInfoList(context).isEmpty());
        LocalDisplayAppDO shown = new LocalDisplayAppDO();
        shown.setAppID("com.example.a");
        shown.setAppStartTimes("3");
        shown.setBeginTime("20131016");
        shown.setShowTimes("2");
        shown.setShowType("banner");
        InstaFrameSpreadUtil.saveLocalAppInfoList(Collections.singletonList(shown), context);
        LocalDisplayAppDO read = InstaFrameSpreadUtil.getLocalAppInfoList(context).get(0);
        // All five fields of the display record must survive the save and reload.
        assertEquals(Arrays.asList("com.example.a", "3", "20131016", "2", "banner"), Arrays.asList(
                read.getAppID(), read.getAppStartTimes(), read.getBeginTime(), read.getShowTimes(), read.getShowType()));

        NormalAlertDO app = new NormalAlertDO();
        app.setAppName("Example");
        app.setAppDesc("An app");
        app.setAppLocalUrl("market://details?id=com.example.b");
        app.setAppPackageName("com.example.b");
        InstaFrameSpreadUtil.saveRecommandAppInfoList(Collections.singletonList(app), context);
        NormalAlertDO recommended = InstaFrameSpreadUtil.getRecommandAppInfoList(context).get(0);
        assertEquals(Arrays.asList("Example", "An app", "market://details?id=com.example.b", "com.example.b"), Arrays.asList(
                recommended.getAppName(), recommended.getAppDesc(), recommended.getAppLocalUrl(), recommended.getAppPackageName()));
        // Saving the recommended list leaves the display list untouched, so the two use separate
        // keys.
        assertEquals("com.example.a", InstaFrameSpreadUtil.getLocalAppInfoList(context).get(0).getAppID());

        // Writes unparseable text under both keys directly, in private mode (0).
        context.getSharedPreferences(Constance.SHARED_PRENFERENCE_LOCAL_ADDRESS, 0).edit()
                .putString(Constance.LOCAL_AD_INFO_KEY, "not json")
                .putString(Constance.LOCAL_RECOMMAND_APP_INFO_KEY, "not json").commit();
        // Unparseable text reads as null, unlike the empty list returned when nothing is stored.
        assertNull(InstaFrameSpreadUtil.getLocalAppInfoList(context));
        assertNull(InstaFrameSpreadUtil.getRecommandAppInfoList(context));
        InstaFrameSpreadUtil.saveDisplayInfoWithAppIDAndAlertType("com.example.a", "banner", context);
        // Adding a record over unparseable text starts a fresh list of one.
        assertEquals(1, InstaFrameSpreadUtil.getLocalAppInfoList(context).size());
    }

    @Test
    public void aDisplayRecordIsAddedOnceAndThenCountedUp() {
        // The same app id and type twice give one record with a show count of "2" and a start
        // count still "0".
        InstaFrameSpreadUtil.saveDisplayInfoWithAppIDAndAlertType("com.example.a", "banner", context);
        InstaFrameSpreadUtil.saveDisplayInfoWithAppIDAndAlertType("com.example.a", "banner", context);
        List<LocalDisplayAppDO> records = InstaFrameSpreadUtil.getLocalAppInfoList(context);
        assertEquals(1, records.size());
        assertEquals("2", records.get(0).getShowTimes());
        assertEquals("0", records.get(0).getAppStartTimes());

        InstaFrameSpreadUtil.saveDisplayInfoWithAppIDAndAlertType("com.example.a", "dialog", context);
        // A new type for the same app id adds a second record, so records are keyed by both
        // values.
        assertEquals(2, InstaFrameSpreadUtil.getLocalAppInfoList(context).size());
    }

    @Test
    public void datesFormatAndParseBack() throws Exception {
        Date day = InstaFrameSpreadUtil.getDateFromTextAndFormate("20131016", "yyyyMMdd");
        // Formatting a date parsed with the same pattern gives the original text back.
        assertEquals("20131016", InstaFrameSpreadUtil.getTextFromDateAndFormate(day, "yyyyMMdd"));
    }

    @Test
    public void checkApkExistTellsAnInstalledPackageFromAMissingOneAndAnEmptyName() {
        assertTrue(InstaFrameSpreadUtil.checkApkExist(context, context.getPackageName()));
        assertFalse(InstaFrameSpreadUtil.checkApkExist(context, "com.example.missing"));
        // An empty package name reports false, as an uninstalled package does.
        assertFalse(InstaFrameSpreadUtil.checkApkExist(context, ""));
    }
}
