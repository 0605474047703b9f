/*
 * Turns an index into the entries array into one display line, for use as a Kotlin Function1.
 * Style 0 gives a bulleted line with the time and day-month. Any other style gives "text at time".
 * A JSONException is rethrown unchecked through sneakyThrow.
 */
package com.lornerio.bridge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class HistoryFormatter implements Function1 {
    public final int style;
    public final JSONArray entries;

    public HistoryFormatter(JSONArray entries, int style) {
        this.style = style;
        this.entries = entries;
    }

    @Override
    public Object invoke(Object index) {
        try {
            switch (style) {
                case 0: {
                    // The argument must be an Integer. An index out of range, or an element that
                    // is not an object, makes getJSONObject throw.
                    int position = (Integer) index;
                    JSONObject entry = this.entries.getJSONObject(position);

                    SimpleDateFormat format = new SimpleDateFormat("h:mm a, d MMM", Locale.US);
                    // A missing "at" gives 0, so the epoch start is shown. A missing "text" gives
                    // an empty string.
                    long at = entry.optLong("at");
                    Date date = new Date(at);
                    String text = entry.optString("text");

                    String line = "\u2022 "
                            + text
                            + " — "
                            + format.format(date);

                    return line;

                }
                default: {
                    int position = (Integer) index;
                    JSONArray entries = this.entries;

                    JSONObject entry = entries.getJSONObject(position);

                    // Example: text "Call" with a timestamp at 3:05 PM gives "Call at 3:05 PM".
                    SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
                    long at = entry.optLong("at");
                    Date date = new Date(at);
                    String text = entry.optString("text");

                    String line = text
                            + " at "
                            + format.format(date);

                    return line;

                }
            }
        } catch (JSONException e) {
            // sneakyThrow never returns. The throw keyword only lets invoke end without a return
            // value.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
