/*
 * Turns an image file into a bitmap of bounded size. getCompressedBitmap first reads only the
 * image bounds. It then uses double960 to pick a target size no larger than 1080x1920 and
 * calculateInSampleSize to pick a decode subsampling factor. It decodes the file, stretches the
 * result onto a target-sized canvas, rotates it by the EXIF orientation, and passes it once
 * through JPEG encoding before returning it.
 */
package com.norvatra.cardionet.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageUtils {

    private static ImageUtils mInstant=null;

    /**
     * The shared instance is created on the first call; the class holds no other state.
     */
    public static ImageUtils getInstant(){
        if(mInstant==null){
            mInstant = new ImageUtils();
        }
        return mInstant;
    }


    public Bitmap getCompressedBitmap(String imagePath) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this decode fills only outWidth and outHeight and returns
        // no pixels.
        options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        int w = options.outWidth;
        int h = options.outHeight;
        // Smaller images keep their own size as the target.
        if (options.outHeight > 1920 || options.outWidth > 1080) {
            int[] dst = double960(options);
            w = dst[0];
            h = dst[1];
        }
        options.inSampleSize = calculateInSampleSize(options, w, h);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        Bitmap destBitmap = null;
        // After the full decode, these hold the subsampled size. Example: a 4000x3000 file gets a
        // 1080x810 target and factor 4, so it decodes to 1000x750 and both scales are 1.08.
        float realWidth = options.outWidth;
        float realHeight = options.outHeight;
        try {
            destBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        float scaleX = w / realWidth;
        float scaleY = h / realHeight;
        float px = w / 2f;
        float py = h / 2f;
        Matrix m = new Matrix();
        m.setScale(scaleX, scaleY, px, py);
        Canvas canvas = new Canvas(destBitmap);
        canvas.setMatrix(m);
        // The bitmap is centred at (px, py), and the matrix scales it about that centre, so it
        // exactly fills the w x h canvas.
        canvas.drawBitmap(bitmap, px - bitmap.getWidth() / 2, py
                - bitmap.getHeight() / 2, new Paint(
                Paint.FILTER_BITMAP_FLAG));

        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // Orientations other than the three rotations leave the matrix as identity, so the
            // copy is unrotated. An IOException skips rotation entirely.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            destBitmap = Bitmap.createBitmap(destBitmap, 0, 0, destBitmap.getWidth(), destBitmap.getHeight(), matrix, true); // rotating bitmap
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Encoding at JPEG quality 85 and decoding again makes the returned bitmap carry that
        // compression.
        destBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        byte[] pixelsToCompress = bos.toByteArray();
        destBitmap = BitmapFactory.decodeByteArray(pixelsToCompress, 0,pixelsToCompress.length);         //bitmap is now ready

        return destBitmap;
    }


    // Fits the decoded bounds into 1080x1920 keeping the aspect ratio; returns {width, height}.
    private int[] double960(BitmapFactory.Options options) {
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        float height = srcHeight;
        float width = srcWidth;
        float deviceRatio = width/ height;
        int dstWidth = srcWidth;
        int dstHeight = srcHeight;
        // 0.5625 is 1080/1920. Taller shapes are fitted to height 1920; for example, 1000x3000
        // becomes 640x1920. Wider shapes are fitted to width 1080.
        if (deviceRatio < 0.5625f) {
            dstWidth = (int) ((1920f / height) * width);
            dstHeight = (int) 1920f;
        } else if (deviceRatio > 0.5625f) {
            dstWidth = (int) 1080f;
            dstHeight = (int) ((1080f / width) * height);
        } else {
            dstWidth = (int) 1080f;
            dstHeight = (int) 1920f;
        }
        return new int[]{dstWidth, dstHeight};
    }
    private int calculateInSampleSize(BitmapFactory.Options options,int w2,int h2) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // The smaller of the two rounded ratios is used, so the decode stays at least as large as
        // the target along one side.
        if (height > h2 || width > w2) {
            int heightRatio = Math.round((float) height / (float) h2);
            int widthRatio = Math.round((float) width / (float) w2);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;
        final float totalReqPixelsCap = w2 * h2 * 2;
        float allowedTotalPixels=totalPixels/(inSampleSize*inSampleSize);
        // The factor grows until the decoded pixel count is at most twice the target area. With a
        // 4000x3000 source and a 1080x810 target, the cap is 1749600 and 12000000/16 = 750000, so
        // 4 stays.
        while (allowedTotalPixels > totalReqPixelsCap) {
            inSampleSize++;
            allowedTotalPixels=totalPixels/(inSampleSize*inSampleSize);
        }
        return inSampleSize;
    }

}
