/*
 * Drives both ways MainActivity opens the editor, one after the other. A gallery click must start
 * ACTION_PICK, and a RESULT_OK result with a GalleryProvider uri must start the editor with the
 * path that the provider's query returns. A camera click must start ACTION_IMAGE_CAPTURE with an
 * output file in CAMERA_SAVE_PATH, and a RESULT_OK result with no data must start the editor with
 * that same path.
 */
package com.pelvara.android.instakropcircle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvara.android.instakropcircle.constant.MagCoverConstant;
import com.pelvara.android.instakropcircle.editor.MagCoverEditorActivity;
import com.pelvara.android.magcover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void galleryAndCameraResultsOpenTheEditorWithThePicturePath() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.button_gallery).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = GalleryProvider.pick("/sdcard/DCIM/picked.jpg");
        // The expected path comes from the provider's query, not from the content uri itself.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEditorStartedWith(shadow, "/sdcard/DCIM/picked.jpg");

        activity.findViewById(R.id.button_camera).performClick();
        Intent capture = shadow.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        String target = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Only the directory is compared, because the file name depends on the clock.
        assertEquals(MagCoverConstant.CAMERA_SAVE_PATH, target.substring(0, target.lastIndexOf('/') + 1));
        // Null data is enough, since the camera case reads the path saved at click time.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertEditorStartedWith(shadow, target);
    }

    private static void assertEditorStartedWith(ShadowActivity shadow, String path) {
        // getNextStartedActivity removes the intent it returns, so each check sees the activity
        // started after the previous one.
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(MagCoverEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(path, editor.getStringExtra(MagCoverConstant.EXTRA_STR_EDITPHOTO_PATH));
    }
}
