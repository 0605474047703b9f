/*
 * Receives the value of an evaluateJavascript call, turns it into a plain string, stores it in a
 * shared Ref.ObjectRef and then releases a latch for the waiting thread. A JS null or an empty or
 * missing value gives the empty string, and any unquoted value is kept as trimmed text.
 */
package com.lornerio.bridge;

import android.webkit.ValueCallback;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

// Turns the JSON-encoded result of evaluateJavascript back into a plain string.
public final class JsValueCallback implements ValueCallback {
    public final Ref.ObjectRef result;
    public final CountDownLatch latch;

    public JsValueCallback(Ref.ObjectRef result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    @Override
    public final void onReceiveValue(Object value) {
        Ref.ObjectRef result = this.result;
        CountDownLatch latch = this.latch;
        String json = (String) value;
        String trimmed;
        if (json != null) {
            trimmed = StringsKt.trim((CharSequence) json).toString();
        } else {
            trimmed = null;
        }
        String decoded = "";
        if (trimmed == null) {
            trimmed = "";
        }
        // Example: a script returning ok arrives wrapped in quotes, so the quotes are stripped and
        // ok is stored, while a bare 42 skips the unescaping and is stored as 42.
        if (!trimmed.equals("null") && trimmed.length() != 0) {
            if (trimmed.length() >= 2 && StringsKt.startsWith(trimmed, "\"", false) && trimmed.endsWith("\"")) {
                String inner = trimmed.substring(1, trimmed.length() - 1);
                StringBuilder sb = new StringBuilder();
                int i = 0;
                while (i < inner.length()) {
                    char c = inner.charAt(i);
                    // Other escapes, such as an escaped quote or backslash, keep only the escaped
                    // character, and a backslash that ends the text has no partner, so it is
                    // appended as-is.
                    if (c == '\\' && i + 1 < inner.length()) {
                        char next = inner.charAt(i + 1);
                        // \r is dropped, \t becomes a space, a cut-off \\u escape is skipped.
                        if (next == 'n') {
                            sb.append('\n');
                        } else if (next == 't') {
                            sb.append(' ');
                        } else if (next == 'u') {
                            // Four hex digits must follow the u. With inner text of backslash, u,
                            // 0041, i is 0 and 5 < 6 holds, so hex is 0041 and A is appended.
                            // Digits that fail to parse add nothing.
                            if (i + 5 < inner.length()) {
                                String hex = inner.substring(i + 2, i + 6);
                                i += 6;
                                Integer code = StringsKt.toIntOrNull(hex, 16);
                                if (code != null) {
                                    sb.append((char) code.intValue());
                                }
                                continue;
                            }
                        } else if (next != 'r') {
                            sb.append(next);
                        }
                        i += 2;
                        continue;
                    }
                    sb.append(c);
                    i++;
                }
                decoded = sb.toString();
            } else {
                decoded = trimmed;
            }
        }
        // The result is stored before countDown so the waiter sees it as soon as await returns.
        result.element = decoded;
        latch.countDown();
    }
}
