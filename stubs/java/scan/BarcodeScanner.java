// Stand-in for the camera barcode decoder (a device): returns the text a test put in front of the "camera".
package scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class BarcodeScanner {

    public interface Callback {
        void onDecoded(String text);
    }

    private static String next;

    private BarcodeScanner() {
    }

    /** 下一次 start 时“摄像头”看到的内容 */
    public static synchronized void setNext(String text) {
        next = text;
    }

    /** 有内容时在主线程回调 onDecoded 并清空；没有内容则什么也不做（一直在扫） */
    public static void start(Activity a, final Callback cb) {
        final String text;
        synchronized (BarcodeScanner.class) {
            text = next;
            next = null;
        }
        if (text == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onDecoded(text);
            }
        });
    }
}
