/*
 * Shrinks an image file to fit a box and writes it as a JPEG at quality 80. It first reads the
 * size without decoding pixels, then subsamples during decoding to save memory, and finally scales
 * to the exact target size.
 */
package com.cysalio.buygo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传前压缩图片
 */
public class ImageFactory {

    /**
     * 按比例缩小到 maxW x maxH 以内(横竖自适应), 压成 JPEG 写到 dst
     *
     * @param deleteSrc 是否删除原图
     */
    public static void ratioAndGenThumb(String src, String dst, float maxW, float maxH, boolean deleteSrc)
            throws FileNotFoundException {
        if (!new File(src).exists()) {
            throw new FileNotFoundException(src);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        float w = options.outWidth, h = options.outHeight;
        float longSide = Math.max(maxW, maxH), shortSide = Math.min(maxW, maxH);
        // The long side is compared with the long limit and the short side with the short limit,
        // so orientation does not matter. For example, a 4000x3000 image into 800x1280 gives
        // max(4000/1280, 3000/800) = max(3.125, 3.75) = 3.75.
        float scale = Math.max(Math.max(w, h) / longSide, Math.min(w, h) / shortSide);
        options.inJustDecodeBounds = false;
        // 3.75 is truncated to 3, and the decoder may round that down to a power of two, so the
        // decoded bitmap can still be larger than the target.
        options.inSampleSize = scale > 1 ? (int) scale : 1;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) {
            throw new FileNotFoundException(src);
        }
        if (scale > 1) {
            // The target size comes from the original size, not the subsampled one: 4000/3.75 by
            // 3000/3.75 gives 1066x800. Each side is at least 1 pixel.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w / scale)), Math.max(1, (int) (h / scale)), true);
        }
        FileOutputStream out = new FileOutputStream(dst);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // 已写完
            }
        }
        if (deleteSrc) {
            // The source is deleted only after the output has been written and its stream closed.
            new File(src).delete();
        }
    }
}
