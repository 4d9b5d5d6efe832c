package com.kakao.api.imagecache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    private static final int STORY_IMAGE_QUALITY = 90;

    /**
     * Writes the bitmap as JPEG to a new file in the app's cache folder.
     *
     * @return the file's path
     */
    public static String writeStoryImage(Context context, Bitmap image) throws IOException {
        // createTempFile picks a name that does not exist yet, so each story image gets its own
        // file and earlier ones stay intact for the caller.
        File file = File.createTempFile("story", ".jpg", context.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
            // compress reports failure by returning false, not by throwing, so it is turned into
            // an exception and no path is returned for an unwritten file.
            if (!image.compress(Bitmap.CompressFormat.JPEG, STORY_IMAGE_QUALITY, out)) {
                throw new IOException("Can't write the story image.");
            }
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
