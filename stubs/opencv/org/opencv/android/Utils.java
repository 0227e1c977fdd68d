/*
 * Fills bmp in Java from an 8-bit grey, RGB or RGBA Mat of its size through setPixels; any other
 * Mat throws IllegalArgumentException.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android-only org.opencv.android.Utils, whose native half comes only with
 * OpenCV's Android build. It holds the one member the app calls, matToBitmap, and copies the
 * pixels itself: an 8-bit Mat (3 channels RGB, as the app passes it, or 4 channels RGBA, or
 * 1 channel grey) into the ARGB_8888 Bitmap of the same size.
 */
public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int cn = mat.channels();
        if (mat.cols() != w || mat.rows() != h || mat.depth() != CvType.CV_8U || (cn != 1 && cn != 3 && cn != 4)) {
            throw new IllegalArgumentException("matToBitmap needs an 8-bit 1, 3 or 4 channel Mat of the Bitmap's size");
        }
        byte[] src = new byte[w * h * cn];
        mat.get(0, 0, src);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * cn;
            int r = src[o] & 0xff;
            int g = cn == 1 ? r : src[o + 1] & 0xff;
            int b = cn == 1 ? r : src[o + 2] & 0xff;
            int a = cn == 4 ? src[o + 3] & 0xff : 0xff;
            pixels[i] = Color.argb(a, r, g, b);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
