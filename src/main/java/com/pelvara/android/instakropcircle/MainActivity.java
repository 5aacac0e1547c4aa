/*
 * Lets the user choose a picture from the gallery or take one with the camera, then opens the
 * editor on that picture's file path. Each button starts an activity for a result, and
 * onActivityResult turns the result into a path. For a gallery pick it queries the content uri's
 * DATA column through fCursorManager. For a camera shot it reuses mPath, which the camera click
 * set before launching. The cursor manager owns the query cursor until onDestroy closes it.
 */
package com.pelvara.android.instakropcircle;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelvara.android.instakropcircle.common.KeyCursorManager;
import com.pelvara.android.instakropcircle.constant.MagCoverConstant;
import com.pelvara.android.instakropcircle.editor.MagCoverEditorActivity;
import com.pelvara.android.magcover.R;

import java.io.File;

/**
 * The launcher: picks a photo from the gallery or the camera and opens it in the editor.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Shared with the editor's onActivityResult, so they stay distinct from its 1003 to 1005.
     */
    public static final int SELECT_PICTURE = 1001;
    public static final int TAKE_PICTURE = 1002;

    /**
     * Written by the camera click before the capture starts and read back when its result arrives;
     * a gallery result overwrites it with the resolved path.
     */
    private String mPath;
    private KeyCursorManager fCursorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The camera is handed a file:// uri, as in the editor.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Bound to this activity so its cursors can be closed together in onDestroy.
        fCursorManager = new KeyCursorManager(this);

        findViewById(R.id.button_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE);
            }
        });
        findViewById(R.id.button_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current time in milliseconds names the file, so each capture gets its own
                // file under CAMERA_SAVE_PATH, such as CAMERA_SAVE_PATH + "<millis>.jpg".
                mPath = MagCoverConstant.CAMERA_SAVE_PATH + System.currentTimeMillis() + ".jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes straight to this file, so its result intent carries nothing
                // the result handler needs.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPath)));
                startActivityForResult(intent, TAKE_PICTURE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick or capture opens nothing and leaves mPath as it was.
        if (resultCode != RESULT_OK) return;
        if (requestCode == SELECT_PICTURE && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Cursor cursor = fCursorManager.GetManagedQuery("Picture", uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            mPath = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } else if (requestCode != TAKE_PICTURE) {
            // Results for any other request code are ignored; a camera result falls through and
            // opens the editor with the mPath set at click time.
            return;
        }
        Intent intent = new Intent(this, MagCoverEditorActivity.class);
        intent.putExtra(MagCoverConstant.EXTRA_STR_EDITPHOTO_PATH, mPath);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes every cursor the gallery queries left open.
        fCursorManager.Clear();
    }
}
