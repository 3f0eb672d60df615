package com.zaltavex.home.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    private static final String TAG = "FELIWAY_HOME";

    /**
     * Downloads the image at url with Volley and shows it in imageView once it arrives. A null
     * url, the text "null" or a null view loads nothing; a failed download leaves the view as it
     * is.
     */
    public static void displayImage(Context context, String url, ImageView imageView) {
        if (url == null || "null".equals(url) || imageView == null) {
            return;
        }
        RequestQueue queue = HttpRequestUtil.getQueue(context);
        ImageRequest imageRequest = new ImageRequest(url,
            imageView::setImageBitmap,
            0, 0, imageView.getScaleType(), Bitmap.Config.ARGB_8888,
            error -> Log.d(TAG, "Image error: " + String.valueOf(error)));
        queue.add(imageRequest);
    }

    /**
     * Decodes the image behind uri and turns it upright according to its EXIF orientation.
     * Returns null when the content is not an image (e.g. an empty MediaStore entry).
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        if (bitmap == null) {
            return null;
        }

        int orientation;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
