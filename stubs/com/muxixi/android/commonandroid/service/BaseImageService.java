// Stand-in for the commonandroid library's BaseImageService (the app maker's library, not to be
// had): reads, decodes and writes picture files with Android's BitmapFactory and registers saved
// files with the media store.
package com.muxixi.android.commonandroid.service;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;

import com.muxixi.android.commonandroid.struct.TPSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseImageService {

    public BaseImageService(Context context) {
    }

    private static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** True when the path is a file that decodes as an image. */
    public boolean checkPicture(String path) {
        if (path == null || !new File(path).isFile()) return false;
        BitmapFactory.Options options = readBounds(path);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /** The image's size scaled down to at most reqWidth wide, aspect kept; null when unreadable. */
    public TPSize.TPImageSize getScaleSize(String path, int reqWidth) {
        BitmapFactory.Options options = readBounds(path);
        int width = options.outWidth, height = options.outHeight;
        if (width <= 0 || height <= 0) return null;
        if (width <= reqWidth) return new TPSize.TPImageSize(width, height);
        return new TPSize.TPImageSize(reqWidth, Math.max(1, Math.round(height * (float) reqWidth / width)));
    }

    /** Decodes the picture, sampled down first when it is at least twice the size, to that size. */
    public Bitmap decodeImageFile(String path, TPSize size) throws FileNotFoundException, IOException {
        if (!new File(path).isFile()) throw new FileNotFoundException(path);
        BitmapFactory.Options options = readBounds(path);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= size.width
                && options.outHeight / (options.inSampleSize * 2) >= size.height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) throw new IOException("Not a picture: " + path);
        if (bitmap.getWidth() == size.width && bitmap.getHeight() == size.height) return bitmap;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    public void bitmapToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality)
            throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!bitmap.compress(format, quality, out)) throw new IOException("Cannot encode " + path);
        } finally {
            out.close();
        }
    }

    /**
     * Registers the file with the media store. A null or zero argument is left out of the entry,
     * and the location is not kept. From Android 10 the store takes no path, so the entry is made
     * under Pictures/ with the folder's name and the file's bytes are copied into it.
     */
    public static Uri saveMediaEntry(Context context, String path, String title, String description,
                                     long dateTaken, int orientation, Location location, String mimeType)
            throws IOException {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        if (title != null) values.put(MediaStore.Images.Media.TITLE, title);
        if (description != null) values.put(MediaStore.Images.Media.DESCRIPTION, description);
        if (dateTaken != 0) values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        if (orientation != 0) values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        if (Build.VERSION.SDK_INT < 29) {
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + file.getParentFile().getName());
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("The media store refused " + path);
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            FileUtils.copy(in, out);
        }
        return uri;
    }
}
