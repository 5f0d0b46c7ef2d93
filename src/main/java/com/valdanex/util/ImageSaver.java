/*
 * Decodes a Base64 image string, with or without a data-URL header, and writes the bytes to a new
 * file in the public Pictures directory. It then asks the media scanner to index that file. A
 * failed write is logged and the method returns without scanning.
 */
package com.valdanex.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a Base64 image (a "data:image/...;base64," prefix allowed) as a picture file in the public
 * Pictures folder and has the media scanner add it to the gallery.
 */
public class ImageSaver {

    private final Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void saveBase64ImageData(String base64ImageData) {
        // png is used when there is no data: header or when its type does not begin with image/.
        String extension = "png";
        String data = base64ImageData;
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma > 0) {
            // The type runs from after "data:" to the first ';' or, if there is none, to the
            // comma. For example, "data:image/jpeg;base64,..." gives "image/jpeg", and the next
            // step turns that into the extension "jpg".
            String mimeType = data.substring("data:".length(), data.indexOf(';') > 0 ? data.indexOf(';') : comma);
            if (mimeType.startsWith("image/")) {
                extension = mimeType.substring("image/".length()).replace("jpeg", "jpg");
            }
            data = data.substring(comma + 1);
        }
        // This call is outside the try, so malformed Base64 throws IllegalArgumentException to the
        // caller instead of being logged.
        byte[] image = android.util.Base64.decode(data, android.util.Base64.DEFAULT);

        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The name comes from the current time in milliseconds, so two saves in the same
        // millisecond with the same extension target one file.
        File file = new File(directory, "Screenshot_" + System.currentTimeMillis() + "." + extension);
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(image);
            } finally {
                // Closing in finally releases the stream even when write throws.
                out.close();
            }
        } catch (IOException e) {
            Log.e("myValdanexMobile", "Failed to save image: " + e.getMessage());
            return;
        }
        // Scanning happens only after the bytes were written without error.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
