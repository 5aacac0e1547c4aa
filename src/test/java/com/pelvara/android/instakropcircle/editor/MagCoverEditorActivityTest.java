/*
 * Exercises MagCoverEditorActivity in Robolectric while holding its background work. @Before
 * routes every AsyncTask to a paused executor, so start() leaves the photo loading.
 * runBackgroundWork() then runs the queued tasks and idles the main looper, which lets their
 * results reach the UI, and it returns how many tasks ran. The helpers write solid-colour JPEG
 * files, press menu items by title, and read the mask bitmap and the photo view's matrix. The
 * tests cover loading, dragging and rotating, replacing the photo, the shape picker, watermark
 * config, saving, sharing, ad banners, the visit counter, path resolution and two static helpers.
 */
package com.pelvara.android.instakropcircle.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.muxixi.android.commonandroid.data.CommonAppFilePath;
import com.pelvara.android.instakropcircle.GalleryProvider;
import com.pelvara.android.instakropcircle.MagCoverApplication;
import com.pelvara.android.instakropcircle.constant.MagCoverConstant;
import com.pelvara.android.instakropcircle.mask.MaskShapeSelectorActivity;
import com.pelvara.android.instakropcircle.util.InstaFrameSpreadUtil;
import com.pelvara.android.instakropcircle.watermark.WaterMarkConfigActivity;
import com.pelvara.android.magcover.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MagCoverEditorActivityTest {

    /**
     * Every AsyncTask the code under test executes waits here until runAll() is called.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private MagCoverEditorActivity editor;

    @Before
    public void pauseBackgroundWork() {
        // Installed before any test starts an activity, so the editor's loader task is queued here
        // instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * Solid-colour pictures keep pixel checks simple; JPEG compression shifts colours slightly,
     * which assertNear tolerates.
     */
    static File picture(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private int runBackgroundWork() {
        // The count lets tests assert that an action queued one task, or none.
        int tasks = executor.runAll();
        // Runs the work that finished tasks posted to the main thread, such as showing the loaded
        // bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        return tasks;
    }

    /** Starts the editor on the path; its loader waits for runBackgroundWork(). */
    private ActivityController<MagCoverEditorActivity> start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagCoverEditorActivity.class)
                .putExtra(MagCoverConstant.EXTRA_STR_EDITPHOTO_PATH, path);
        ActivityController<MagCoverEditorActivity> controller =
                Robolectric.buildActivity(MagCoverEditorActivity.class, intent).setup();
        editor = controller.get();
        return controller;
    }

    private MagCoverEditorActivity open(String path) {
        start(path);
        runBackgroundWork();
        return editor;
    }

    private void menu(String title) {
        // Menu items are found on the toolbar by title and fed to onOptionsItemSelected directly;
        // every item with a matching title is selected.
        Menu menu = ((Toolbar) editor.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle())) editor.onOptionsItemSelected(menu.getItem(i));
        }
    }

    private Bitmap mask() {
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imageview_mask)).getDrawable()).getBitmap();
    }

    private float[] matrix() {
        float[] values = new float[9];
        // stapview.matrix maps the photo onto the view; values come back in Matrix index order.
        editor.stapview.matrix.getValues(values);
        return values;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void assertNear(int expected, int actual) {
        // Each channel may differ by up to 40 to absorb JPEG loss; alpha is not compared.
        assertEquals(Color.red(expected), Color.red(actual), 40);
        assertEquals(Color.green(expected), Color.green(actual), 40);
        assertEquals(Color.blue(expected), Color.blue(actual), 40);
    }

    private int shapeColor(int drawable) {
        // Pixel (5,5) of a shape drawable is the sample compared against the same pixel of the
        // mask.
        return BitmapFactory.decodeResource(editor.getResources(), drawable).getPixel(5, 5);
    }

    @Test
    public void opensThePhotoScaledDownAndAlertsOnAFileThatIsNoPicture() throws Exception {
        open(picture(file("wide.jpg"), 2400, 1200, Color.BLUE).getPath());
        // A 2400 by 1200 picture is expected to load as 2000 by 1000, which keeps its 2:1 ratio.
        assertEquals(2000, editor.stapview.oBitmap.getWidth());
        assertEquals(1000, editor.stapview.oBitmap.getHeight());
        assertEquals(View.GONE, editor.loadPictureProgress.getVisibility());

        File text = file("notes.jpg");
        try (FileOutputStream out = new FileOutputStream(text)) {
            // Text under a .jpg name does not decode as a picture, which must raise the
            // unsupported-type alert.
            out.write("no picture".getBytes());
        }
        open(text.getPath());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.unsupporttype), shadowOf(alert).getTitle());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button is expected to finish the editor once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aDragInsideThePhotoMovesItAndTheRotateButtonTurnsAndScalesIt() throws Exception {
        open(picture(file("photo.jpg"), 400, 300, Color.BLUE).getPath());
        float[] start = matrix();
        touch(editor.stapview, MotionEvent.ACTION_DOWN, 100, 100);
        touch(editor.stapview, MotionEvent.ACTION_MOVE, 130, 120);
        touch(editor.stapview, MotionEvent.ACTION_UP, 130, 120);
        float[] moved = matrix();
        // A drag from (100,100) to (130,120) that starts on the photo shifts its translation by
        // exactly (30,20).
        assertEquals(start[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01);
        assertEquals(start[Matrix.MTRANS_Y] + 20, moved[Matrix.MTRANS_Y], 0.01);

        // A drag that starts at (5,5) is expected to miss the photo, so the translation must not
        // change.
        touch(editor.stapview, MotionEvent.ACTION_DOWN, 5, 5);
        touch(editor.stapview, MotionEvent.ACTION_MOVE, 60, 60);
        assertEquals(moved[Matrix.MTRANS_X], matrix()[Matrix.MTRANS_X], 0.01);
        touch(editor.stapview, MotionEvent.ACTION_UP, 60, 60);

        // Pressing the rotate button makes the next drag turn and scale the photo about the view's
        // centre.
        touch(editor.stapview.rotateBtn, MotionEvent.ACTION_DOWN, 5, 5);
        float cx = editor.stapview.getWidth() / 2f, cy = editor.stapview.getHeight() / 2f;
        // The touch moves from 50 px right of the centre to 100 px below it. The distance doubles,
        // so the scale doubles, and the angle turns 90 degrees, so MSCALE_X, which is scale times
        // cos 90, becomes 0. The scale is read as hypot(MSCALE_X, MSKEW_Y).
        touch(editor.stapview, MotionEvent.ACTION_DOWN, cx + 50, cy);
        touch(editor.stapview, MotionEvent.ACTION_MOVE, cx, cy + 100);
        float[] turned = matrix();
        assertEquals(2 * Math.hypot(moved[Matrix.MSCALE_X], moved[Matrix.MSKEW_Y]),
                Math.hypot(turned[Matrix.MSCALE_X], turned[Matrix.MSKEW_Y]), 0.01);
        assertEquals(0, turned[Matrix.MSCALE_X], 0.01);
    }

    @Test
    public void galleryAndCameraResultsReplaceThePhotoAndAMissingFileKeepsIt() throws Exception {
        open(picture(file("first.jpg"), 400, 300, Color.BLUE).getPath());
        editor.galleryBtn.performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        // The editor's gallery button takes the same pick-and-query path as the launcher.
        Uri picked = GalleryProvider.pick(picture(file("picked.jpg"), 200, 100, Color.RED).getPath());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        runBackgroundWork();
        assertEquals(200, editor.stapview.oBitmap.getWidth());

        editor.cameraBtn.performClick();
        Intent capture = shadowOf(editor).getNextStartedActivity();
        // The test writes the camera's output file itself at the path the capture intent names.
        picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 200, Color.GREEN);
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        runBackgroundWork();
        Bitmap fromCamera = editor.stapview.oBitmap;
        assertEquals(300, fromCamera.getWidth());

        editor.cameraBtn.performClick();
        // This time no file is written, so the editor must toast, queue no loader and keep the
        // same bitmap object.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("Failed to get picture", ShadowToast.getTextOfLatestToast());
        assertEquals(0, runBackgroundWork());
        assertSame(fromCamera, editor.stapview.oBitmap);
    }

    @Test
    public void theShapePickedInThePickerBecomesTheMask() throws Exception {
        open(picture(file("photo.jpg"), 400, 300, Color.BLUE).getPath());
        editor.shapeBtn.performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        MaskShapeSelectorActivity picker = Robolectric.buildActivity(MaskShapeSelectorActivity.class, intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gridview_shape_selector);
        // Cover numbers the grid shows, in order; index 10 is "Cover 15", drawn from mag_15.
        int[] shapes = {1, 2, 3, 4, 5, 6, 8, 12, 13, 14, 15};
        assertEquals(shapes.length, grid.getAdapter().getCount());
        assertEquals(shapes.length, MagCoverConstant.shapeArr.length);
        for (int i = 0; i < shapes.length; i++) {
            RelativeLayout cell = (RelativeLayout) grid.getAdapter().getView(i, null, grid);
            assertEquals("Cover " + shapes[i], ((TextView) cell.getChildAt(1)).getText().toString());
        }

        // Clicking position 10 must store 10 as the shared shape index and finish with RESULT_OK.
        grid.performItemClick(null, 10, 0);
        assertEquals(10, ((MagCoverApplication) picker.getApplication()).getSShapeIndex());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
        // Passing the picker's result to the editor redraws the mask from the shape stored in the
        // application.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(shapeColor(R.drawable.mag_15), mask().getPixel(5, 5));
        assertNotEquals(shapeColor(R.drawable.mag_1), mask().getPixel(5, 5));
    }

    private WaterMarkConfigActivity config(String text) {
        // Opens the watermark screen from the editor's intent and types text that is not yet
        // confirmed.
        menu("Config");
        Intent intent = shadowOf(editor).getNextStartedActivity();
        WaterMarkConfigActivity config = Robolectric.buildActivity(WaterMarkConfigActivity.class, intent).setup().get();
        ((EditText) config.findViewById(R.id.edittext_watermark)).setText(text);
        return config;
    }

    @Test
    public void configRedrawsTheMaskWithTheNewTextAndABlankTextGivesThePlainShape() throws Exception {
        open(picture(file("photo.jpg"), 400, 300, Color.BLUE).getPath());
        Bitmap withName = mask();
        Bitmap plain = BitmapFactory.decodeResource(editor.getResources(), R.drawable.mag_1);
        // By default something is drawn over the shape, so the first mask differs from the bare
        // mag_1 bitmap.
        assertFalse(withName.sameAs(plain));

        WaterMarkConfigActivity config = config("Summer");
        config.findViewById(R.id.button_confirm).performClick();
        // Passes the result code the config screen actually set, as the editor would receive it.
        shadowOf(editor).receiveResult(config.getIntent(), shadowOf(config).getResultCode(), null);
        assertFalse(mask().sameAs(withName));
        assertFalse(mask().sameAs(plain));

        // A text of only blanks must leave the mask equal to the plain shape.
        config = config("  ");
        config.findViewById(R.id.button_confirm).performClick();
        shadowOf(editor).receiveResult(config.getIntent(), shadowOf(config).getResultCode(), null);
        assertTrue(mask().sameAs(plain));
    }

    @Test
    public void leavingConfigByTheUpButtonChangesNothing() throws Exception {
        open(picture(file("photo.jpg"), 400, 300, Color.BLUE).getPath());
        WaterMarkConfigActivity config = config("Summer");
        config.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        // Only the confirm button writes the text, so the default "Mag Cover" survives.
        assertEquals("Mag Cover", ((MagCoverApplication) editor.getApplication()).getWaterMarkText());
    }

    @Test
    public void saveWritesA720WideJpegOfThePhotoUnderItsMaskAndRegistersIt() throws Exception {
        open(picture(file("photo.jpg"), 400, 300, Color.BLUE).getPath());
        menu("Save");
        menu("Save");
        // Two Save presses before any work runs must queue a single save task.
        assertEquals(1, runBackgroundWork());
        // The save directory is expected to hold only this one file.
        File[] saved = new File(CommonAppFilePath.APP_PATH(editor)).listFiles();
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        View area = editor.findViewById(R.id.layout_control);
        assertEquals(720, jpeg.getWidth());
        // The height keeps the editing area's ratio at a width of 720, within 1 for rounding; for
        // example, a 1080 by 1620 area gives 1620 * 720 / 1080 = 1080.
        assertEquals(area.getHeight() * 720 / area.getWidth(), jpeg.getHeight(), 1);
        // The top centre shows the mask shape and the middle shows the blue photo beneath it.
        assertNear(shapeColor(R.drawable.mag_1), jpeg.getPixel(360, 10));
        assertNear(Color.BLUE, jpeg.getPixel(360, jpeg.getHeight() / 2));
        // The save must also register the file in MediaStore under its display name.
        Cursor entry = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals(saved[0].getName(), entry.getString(0));
        assertEquals("Picture has been saved to " + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingHandsTheTempJpegToTheInstalledAppOrAsksToInstallIt() throws Exception {
        open(picture(file("photo.jpg"), 400, 300, Color.BLUE).getPath());
        // Registers a package that handles ACTION_SEND of image/jpeg, so the first share target
        // counts as installed.
        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "Share";
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), instagram);
        menu("Instagram");
        runBackgroundWork();
        // The share must write a 720 by 720 temporary JPEG and start a chooser whose inner intent
        // names that package.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.instagram.android", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        Bitmap square = BitmapFactory.decodeFile(CommonAppFilePath.EXPORT_IMAGE_TMP_PATH(editor));
        assertEquals(720, square.getWidth());
        assertEquals(720, square.getHeight());

        menu("Twitter");
        // With no handler registered, the second target alerts and queues no task.
        assertEquals("Please install Twitter first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, runBackgroundWork());

        menu("Other");
        runBackgroundWork();
        // The generic share sends ACTION_SEND with the hashtag text.
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("#MagCover", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theFreeEditionBuildsBannersAndCountsVisitsToTheSeventh() throws Exception {
        // The tiny picture and the unrun loader keep this test to the free edition's setup.
        ActivityController<MagCoverEditorActivity> controller = start(picture(file("photo.jpg"), 40, 30, Color.BLUE).getPath());
        RelativeLayout ads = (RelativeLayout) controller.get().findViewById(R.id.layout_ads);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(50, ads.getLayoutParams().height);
        // The counter reads 1 after the first resume and rises by one on each pause and resume;
        // the seventh visit resets it to "0".
        for (int visit = 1; visit < 7; visit++) {
            assertEquals(String.valueOf(visit), InstaFrameSpreadUtil.getEditTimes(controller.get()));
            controller.pause().resume();
        }
        assertEquals("0", InstaFrameSpreadUtil.getEditTimes(controller.get()));

        MaskShapeSelectorActivity picker = Robolectric.buildActivity(MaskShapeSelectorActivity.class).setup().get();
        assertTrue(((RelativeLayout) picker.findViewById(R.id.layout_ads)).getChildAt(0) instanceof AdView);
        picker.findViewById(R.id.button_getmore).performClick();
        // The picker's get-more button opens the store page of PRO_APPLICATION_ID.
        assertEquals("market://details?id=com.pelvara.android.magcoverpro",
                shadowOf(picker).getNextStartedActivity().getDataString());
    }

    @Test
    public void getPathReadsAContentUriFromItsCursorAndDecodesAFileUri() throws Exception {
        open(picture(file("photo.jpg"), 40, 30, Color.BLUE).getPath());
        // A content uri returns the cursor's value verbatim, so '+' and '%' survive.
        assertEquals("/sdcard/DCIM/a.jpg", editor.getPath(GalleryProvider.pick("/sdcard/DCIM/a.jpg")));
        // A file uri is percent-decoded, so %20 becomes a space, while a '+' stays a '+'.
        assertEquals("/sdcard/DCIM/My Photo.jpg", editor.getPath(Uri.parse("file:///sdcard/DCIM/My%20Photo.jpg")));
        assertEquals("/sdcard/DCIM/C++ 100%.jpg", editor.getPath(GalleryProvider.pick("/sdcard/DCIM/C++ 100%.jpg")));
        assertEquals("/sdcard/DCIM/C++.jpg", editor.getPath(Uri.parse("file:///sdcard/DCIM/C++.jpg")));
    }

    @Test
    public void saveAndShareWaitWhileThePhotoLoads() throws Exception {
        start(picture(file("photo.jpg"), 40, 30, Color.BLUE).getPath());
        menu("Save");
        menu("Other");
        // Save and Other pressed during loading add no task, so the single task run is the loader;
        // once the photo is loaded, Save queues its own task.
        assertEquals(1, runBackgroundWork());
        menu("Save");
        assertEquals(1, runBackgroundWork());
    }

    @Test
    public void replaceBlankStripsAllWhitespaceAndGetMetaDataReadsTheManifest() {
        // Removes spaces, tabs, carriage returns and line feeds, and maps null to "".
        assertEquals("#MagCover", MagCoverEditorActivity.replaceBlank(" #Mag Cover\t\r\n"));
        assertEquals("", MagCoverEditorActivity.replaceBlank(null));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Missing manifest metadata reads as null; after a bundle is placed in the package info,
        // the value is returned.
        assertNull(MagCoverEditorActivity.getMetaData(activity, MagCoverEditorActivity.ADMOB_PUBLISHER_ID));
        Bundle metaData = new Bundle();
        metaData.putString(MagCoverEditorActivity.ADMOB_PUBLISHER_ID, "unit-1");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        assertEquals("unit-1", MagCoverEditorActivity.getMetaData(activity, MagCoverEditorActivity.ADMOB_PUBLISHER_ID));
    }
}
