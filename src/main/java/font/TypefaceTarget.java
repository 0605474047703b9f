package font;

import android.graphics.Typeface;

/** Receives a loaded typeface on the main thread (SessionRunnable's last kind delivers it). */
public interface TypefaceTarget {
    void onTypeface(Typeface typeface);
}
