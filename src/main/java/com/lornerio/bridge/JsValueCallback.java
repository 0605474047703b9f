package com.lornerio.bridge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

// Turns the JSON-encoded result of evaluateJavascript back into a plain string.
public final class JsValueCallback implements ValueCallback {
    public final Ref.ObjectRef $result;
    public final CountDownLatch $latch;

    public JsValueCallback(Ref.ObjectRef objectRef, CountDownLatch countDownLatch) {
        this.$result = objectRef;
        this.$latch = countDownLatch;
    }

    @Override
    public final void onReceiveValue(Object value) {
        Ref.ObjectRef objectRef = this.$result;
        CountDownLatch countDownLatch = this.$latch;
        String str = (String) value;
        WebView webView = BrowserActivity.webView;
        String trim;
        if (str != null) {
            trim = StringsKt.trim((CharSequence) str).toString();
        } else {
            trim = null;
        }
        String decoded = "";
        if (trim == null) {
            trim = "";
        }
        if (!trim.equals("null") && trim.length() != 0) {
            if (trim.length() >= 2 && StringsKt.startsWith(trim, "\"", false) && trim.endsWith("\"")) {
                String inner = trim.substring(1, trim.length() - 1);
                StringBuilder sb = new StringBuilder();
                int i = 0;
                while (i < inner.length()) {
                    char charAt = inner.charAt(i);
                    // A trailing lone backslash is copied as is. Any other escape such as \" or \\
                    // yields the escaped character.
                    if (charAt == '\\' && i + 1 < inner.length()) {
                        char charAt2 = inner.charAt(i + 1);
                        // \r is dropped, \t becomes a space, a cut-off \\u escape is skipped.
                        if (charAt2 == 'n') {
                            sb.append('\n');
                        } else if (charAt2 == 't') {
                            sb.append(' ');
                        } else if (charAt2 == 'u') {
                            if (i + 5 < inner.length()) {
                                String hex = inner.substring(i + 2, i + 6);
                                i += 6;
                                Integer code = StringsKt.toIntOrNull(hex, 16);
                                if (code != null) {
                                    sb.append((char) code.intValue());
                                }
                                continue;
                            }
                        } else if (charAt2 != 'r') {
                            sb.append(charAt2);
                        }
                        i += 2;
                        continue;
                    }
                    sb.append(charAt);
                    i++;
                }
                decoded = sb.toString();
            } else {
                decoded = trim;
            }
        }
        objectRef.element = decoded;
        countDownLatch.countDown();
    }
}
