/*
 * Drives a hidden WebView per Site from a worker thread. Each public operation opens the site's
 * page, waits for it to load, runs JavaScript through evaluateScript and passes the outcome to a
 * callback. View work is posted to the main-thread handler while the caller blocks on latches and
 * sleep loops, so these methods must run off the main thread; if called on it, the posted tasks
 * cannot run until the waits expire. loadStates is the shared signal that a site's page has
 * loaded, and an empty script result means no answer.
 */
package com.lornerio.bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

// One hidden WebView per chat site: signed-in checks, chat pulls and sending
// all run JS on the live page.
public final class WebSiteBridge {
    public static final WebSiteBridge INSTANCE = new WebSiteBridge();
    /**
     * WebView calls are posted here because they belong on the main thread, while the public
     * methods block their own thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a Site to its WebView; reloadPage returns early when a site has no entry.
     */
    public static final HashMap webViews = new HashMap();
    /**
     * Per-site load flag that is shared across threads, so it is synchronized. Only Boolean.TRUE
     * counts as loaded, so a missing entry reads as not loaded.
     */
    public static final Map loadStates = Collections.synchronizedMap(new HashMap());
    /**
     * Epoch milliseconds of each site's latest pull attempt, set before the list script runs, even
     * when the pull then finds nothing.
     */
    public static volatile HashMap lastPullTimes = new HashMap();

    /**
     * Makes the view behave like a desktop Chrome browser with JavaScript, DOM storage and cookies
     * turned on. Cookie setup failures are swallowed so the last step still runs.
     */
    public static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportMultipleWindows(false);
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } catch (Exception unused) {
        }
        // A plain WebViewClient keeps link navigation inside this view instead of handing URLs to
        // another app.
        webView.setWebViewClient(new WebViewClient());
    }

    // Gets the site's hidden WebView on the main thread, then waits up to 20s for its page to load.
    public static WebView openPage(WebSiteBridge bridge, HudActivity activity, Site site) {
        // One-slot array handed to the posted task; only a non-null entry after the wait lets the
        // method go on.
        WebView[] views = new WebView[1];
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new OpenPageTask(views, activity, site, latch, 2));
        try {
            // Waits at most 5s. If views[0] is still null after that, the method returns null,
            // which every caller here treats as failure.
            latch.await(5L, TimeUnit.SECONDS);
        } catch (Exception unused) {
        }
        WebView view = views[0];
        if (view == null) {
            return null;
        }
        long waited = 0L;
        // Polls every 250ms for up to 20000ms, so at most 80 rounds. If the flag turns TRUE after
        // the third sleep, waited is 750 and that value is logged.
        while (!Intrinsics.areEqual(loadStates.get(site), Boolean.TRUE) && waited < 20000L) {
            try {
                Thread.sleep(250L);
            } catch (Exception unused) {
            }
            waited += 250;
        }
        // A page that never reports loaded is logged but still returned, so scripts may run on a
        // partial page. A page already loaded on entry leaves waited at 0 and logs nothing.
        if (!Intrinsics.areEqual(loadStates.get(site), Boolean.TRUE)) {
            BridgeService service = BridgeService.instance;
            BridgeService.log("web " + site.label + ": page abhi load nahi hua (20000ms)");
        } else if (waited > 0L) {
            BridgeService service = BridgeService.instance;
            BridgeService.log("web " + site.label + ": page " + waited + "ms mein load hua");
        }
        // Give the page's own scripts time to render after load.
        try {
            Thread.sleep(site == Site.WHATSAPP ? 9000L : 4000L);
        } catch (Exception unused) {
        }
        return view;
    }

    // Runs JS on the main thread, waits for the string result.
    public static String evaluateScript(WebSiteBridge bridge, WebView webView, String script) {
        CountDownLatch latch = new CountDownLatch(1);
        Ref.ObjectRef result = new Ref.ObjectRef();
        // Starts empty, so a script that gives no answer within 9s yields the empty string.
        result.element = "";
        JsValueCallback callback = new JsValueCallback(result, latch);
        PostedTask task = new PostedTask(webView, script, callback, 5);
        mainHandler.post(task);
        try {
            // After 9s the method returns whatever result holds. Callers compare the result with 1
            // or check its length, so an empty result reads as failure.
            latch.await(9000L, TimeUnit.MILLISECONDS);
        } catch (Exception unused) {
        }
        return (String) result.element;
    }

    // Quotes a string as a JS literal; tabs and control chars become spaces, CR is dropped.
    public static String escapeJs(String text) {
        // Example: the text say "hi" followed by a newline becomes a quoted literal with both
        // inner quotes escaped and the newline written as backslash n, ready to splice into a
        // script.
        StringBuilder sb = new StringBuilder("\"");
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\"') {
                sb.append("\\\"");
            } else if (c != '\n') {
                if (c != '\r') {
                    if (c != '\t') {
                        // Other control characters become a space, while non-ASCII characters pass
                        // through unchanged.
                        if (c < ' ') {
                            sb.append(' ');
                        } else {
                            sb.append(c);
                        }
                    } else {
                        sb.append(" ");
                    }
                }
            } else {
                sb.append("\\n");
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * Picks, by the Site's ordinal, a script that answers 1 when the page shows the site's
     * signed-in layout, and 0 otherwise or on any error.
     */
    public static String signedInScript(Site site) {
        switch (site.ordinal()) {
            case 0:
                return "(function(){try{return document.querySelector('#pane-side')?'1':'0';}catch(e){return '0';}})()";
            case 1:
                return "(function(){try{return (document.querySelector('a[href*=\\\"/direct/t/\\\"]')||document.querySelector('div[role=\\\"grid\\\"]'))?'1':'0';}catch(e){return '0';}})()";
            case 2:
                return "(function(){try{return document.querySelector('[role=\\\"navigation\\\"]')&&!document.querySelector('input[name=\\\"pass\\\"]')?'1':'0';}catch(e){return '0';}})()";
            case 3:
                return "(function(){try{return (document.querySelector('.chat-list')||document.querySelector('#LeftColumn'))?'1':'0';}catch(e){return '0';}})()";
            default:
                // Only ordinals 0 to 3 have scripts, so any further Site constant throws here.
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Picks, by ordinal, a script that returns a JSON array of up to 15 chat rows holding who,
     * text and an unread of 0, or [] on error.
     */
    public static String chatListScript(Site site) {
        switch (site.ordinal()) {
            case 0:
                // Ordinal 0 tries the row selectors in order and uses the first one that matches
                // more than one element. If none does, it returns DBG| plus the first 200
                // characters of the pane text instead of JSON.
                return "(function(){try{\n  var p=document.querySelector('#pane-side'); if(!p) return '[]';\n  var sels=['[role=\"listitem\"]','[role=\"row\"]','[role=\"gridcell\"]','div[data-id]','li'];\n  var rows=null, used='';\n  for(var s=0;s<sels.length;s++){ var r=p.querySelectorAll(sels[s]); if(r && r.length>1){ rows=r; used=sels[s]; break; } }\n  if(!rows){ return 'DBG|'+(p.innerText||'').slice(0,200).split(String.fromCharCode(10)).join(' ~ '); }\n  var out=[];\n  for(var i=0;i<rows.length && out.length<15;i++){\n    var r=rows[i];\n    var who='', msg='';\n    var t=r.querySelectorAll('span[title]');\n    if(t.length){ who=(t[0].getAttribute('title')||t[0].innerText||'').trim();\n                  msg=t.length>1?((t[t.length-1].getAttribute('title')||t[t.length-1].innerText||'').trim()):''; }\n    if(!who){ var ln=(r.innerText||'').split(String.fromCharCode(10)).filter(function(x){return x.trim();});\n              if(ln.length){ who=ln[0].trim(); msg=(ln[ln.length-1]||'').trim(); } }\n    if(who && who.length<60) out.push({who:who,text:msg,unread:0,via:used});\n  }\n  return JSON.stringify(out);\n}catch(e){return '[]';}})()";
            case 1:
                return "(function(){try{\n  var links=document.querySelectorAll('a[href*=\"/direct/t/\"]'), out=[];\n  for(var i=0;i<links.length && out.length<15;i++){\n    var txt=(links[i].innerText||'').split(String.fromCharCode(10)).filter(function(x){return x.trim();});\n    if(!txt.length) continue;\n    out.push({who:txt[0].trim(), text:(txt[1]||'').trim(), unread:0});\n  }\n  return JSON.stringify(out);\n}catch(e){return '[]';}})()";
            case 2:
                return "(function(){try{\n  var links=document.querySelectorAll('a[href*=\"/messages/t/\"]'), out=[];\n  for(var i=0;i<links.length && out.length<15;i++){\n    var txt=(links[i].innerText||'').split(String.fromCharCode(10)).filter(function(x){return x.trim();});\n    if(!txt.length) continue;\n    out.push({who:txt[0].trim(), text:(txt[1]||'').trim(), unread:0});\n  }\n  return JSON.stringify(out);\n}catch(e){return '[]';}})()";
            case 3:
                return "(function(){try{\n  var rows=document.querySelectorAll('.chat-list .ListItem, #LeftColumn .ListItem'), out=[];\n  for(var i=0;i<rows.length && out.length<15;i++){\n    var txt=(rows[i].innerText||'').split(String.fromCharCode(10)).filter(function(x){return x.trim();});\n    if(txt.length<1) continue;\n    out.push({who:txt[0].trim(), text:(txt[2]||txt[1]||'').trim(), unread:0});\n  }\n  return JSON.stringify(out);\n}catch(e){return '[]';}})()";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    // Reloads the site's page and waits up to 20s for it to finish loading.
    public static void reloadPage(WebSiteBridge bridge, Site site) {
        Map map = loadStates;
        WebView webView = (WebView) webViews.get(site);
        if (webView == null) {
            return;
        }
        // The flag is cleared before posting, so the poll below cannot see a TRUE left over from
        // the earlier load and end at once.
        map.put(site, Boolean.FALSE);
        mainHandler.post(new SessionRunnable(webView, 10, site));
        long waited;
        for (waited = 0L; !Intrinsics.areEqual(map.get(site), Boolean.TRUE) && waited < 20000L; waited += 250) {
            try {
                Thread.sleep(250L);
            } catch (Exception unused) {
            }
        }
        try {
            Thread.sleep(site == Site.WHATSAPP ? 9000L : 4000L);
        } catch (Exception unused) {
        }
        BridgeService service = BridgeService.instance;
        // waited is capped at 20000, and it reaches that value when the reload never finished as well.
        BridgeService.log("web " + site.label + ": reloaded (" + waited + "ms)");
    }

    /**
     * A reply other than 1 triggers one reload and a second check. The callback gets FALSE when
     * the page cannot be opened, and otherwise the final result, on the calling thread.
     */
    public final void checkSignedIn(HudActivity activity, Site site, Function1 callback) {
        WebView view = openPage(this, activity, site);
        if (view == null) {
            callback.invoke(Boolean.FALSE);
            return;
        }
        boolean signedIn = Intrinsics.areEqual(StringsKt.trim((CharSequence) evaluateScript(this, view, signedInScript(site))).toString(), "1");
        if (!signedIn) {
            reloadPage(this, site);
            signedIn = Intrinsics.areEqual(StringsKt.trim((CharSequence) evaluateScript(this, view, signedInScript(site))).toString(), "1");
        }
        BridgeService service = BridgeService.instance;
        BridgeService.log("web " + site.label + ": signed-in=" + signedIn);
        callback.invoke(Boolean.valueOf(signedIn));
    }

    /**
     * Stores each usable chat row as a WEB notification. The callback gets the number stored, or 0
     * when the page cannot be opened or the script returns only its DBG| text.
     */
    public final void pullMessages(HudActivity activity, Site site, Function1 callback) {
        WebView view = openPage(this, activity, site);
        if (view == null) {
            callback.invoke(0);
            return;
        }
        lastPullTimes.put(site, Long.valueOf(System.currentTimeMillis()));
        String raw = evaluateScript(this, view, chatListScript(site));
        // Empty result: wait once, then reload the page and try again.
        int attempts = 0;
        // A length of 2 or less catches both the empty string and []. The list script runs at most
        // three times: attempt 1 first waits 5s, and attempt 2 first reloads the page.
        while (StringsKt.trim((CharSequence) raw).toString().length() <= 2 && attempts < 2) {
            attempts++;
            if (attempts == 1) {
                try {
                    Thread.sleep(5000L);
                } catch (Exception unused) {
                }
            } else {
                reloadPage(this, site);
            }
            raw = evaluateScript(this, view, chatListScript(site));
        }
        // DBG| means the row selectors failed, so the pane text is logged, cut to 220 characters,
        // and nothing is stored.
        if (StringsKt.startsWith(raw, "DBG|", false)) {
            BridgeService service = BridgeService.instance;
            BridgeService.log("web " + site.label + " DOM: " + StringsKt.take(raw, 220));
            callback.invoke(0);
            return;
        }
        int count = 0;
        try {
            // A blank raw value becomes []. Text that is not a JSON array throws into the catch,
            // which logs the message, and rows stored before the throw still count.
            JSONArray rows = new JSONArray(StringsKt.isBlank(raw) ? "[]" : raw);
            int length = rows.length();
            for (int index = 0; index < length; index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null) {
                    String rawWho = row.optString("who");
                    String who = StringsKt.trim((CharSequence) rawWho).toString();
                    String rawText = row.optString("text");
                    String text = StringsKt.trim((CharSequence) rawText).toString();
                    // optString gives an empty string for a missing key, so a row lacking who or
                    // text after trimming is skipped and not counted.
                    if (!StringsKt.isBlank(who) && !StringsKt.isBlank(text)) {
                        NotifListener listener = NotifListener.instance;
                        // The id web|label|who is the same for a contact on every pull. Timestamps
                        // drop 1s per row index, so index 0 is newest: with three rows they are
                        // now, now minus 1000 and now minus 2000.
                        NotificationHub.storeNotification(new MessageInfo("web|" + site.label + "|" + who, site.pkg, site.app, who, text,
                                System.currentTimeMillis() - index * 1000L, null, MessageSource.WEB));
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            BridgeService service = BridgeService.instance;
            BridgeService.log("web " + site.label + " pull: " + e.getMessage());
        }
        BridgeService service = BridgeService.instance;
        BridgeService.log("web " + site.label + ": " + count + " messages, raw " + raw.length() + " chars -> " + StringsKt.take(raw, 80));
        callback.invoke(count);
    }

    // Opens the contact's chat by name, then types the message and presses Enter (WhatsApp only).
    public final void sendMessage(HudActivity activity, Site site, String who, String msg, Function1 callback) {
        String label = site.label;
        // The page is opened before the site check, so a non-WhatsApp site still waits through the
        // full open before getting FALSE.
        WebView view = openPage(this, activity, site);
        if (view == null) {
            callback.invoke(Boolean.FALSE);
            return;
        }
        if (site != Site.WHATSAPP) {
            callback.invoke(Boolean.FALSE);
            return;
        }
        // Escaping keeps quotes or backslashes in the name from ending the JS string early.
        String whoLiteral = escapeJs(who);
        String openChatScript;
        switch (site) {
            case WHATSAPP:
                // Both sides are lowercased and compared by containment, and the first matching
                // row is clicked, so asking for ann opens a chat titled Joanna if that row comes
                // first.
                openChatScript = "(function(){try{var who=" + whoLiteral
                        + ".toLowerCase();var p=document.querySelector('#pane-side'); if(!p) return '0';var sels=['[role=\"row\"]','[role=\"listitem\"]','[role=\"gridcell\"]','div[data-id]','li'];var rows=null; for(var s=0;s<sels.length;s++){var r=p.querySelectorAll(sels[s]); if(r&&r.length>1){rows=r;break;}}if(!rows) return '0';for(var i=0;i<rows.length;i++){var t=rows[i].querySelector('span[title]'); var n=t?((t.getAttribute('title')||t.innerText||'')+'').trim().toLowerCase():((rows[i].innerText||'').split(String.fromCharCode(10))[0]||'').trim().toLowerCase(); if(n && n.indexOf(who)>=0){ (t||rows[i]).click(); return '1'; } }return '0';}catch(e){return '0';}})()";
                break;
            default:
                openChatScript = "(function(){return '0';})()";
                break;
        }
        // Any reply but 1, including the empty timeout result, means no chat was opened, so
        // nothing is typed.
        if (!Intrinsics.areEqual(StringsKt.trim((CharSequence) evaluateScript(this, view, openChatScript)).toString(), "1")) {
            BridgeService service = BridgeService.instance;
            BridgeService.log("web " + label + ": chat '" + who + "' nahi mili");
            callback.invoke(Boolean.FALSE);
            return;
        }
        try {
            // Leaves time for the clicked chat to show its message box before the typing script
            // runs.
            Thread.sleep(3000L);
        } catch (Exception unused) {
        }
        // Types into the last editable box on the page and checks that the text landed there, then
        // dispatches Enter keydown, keypress and keyup. It answers 1, NOBOX, NOTSET or ERR.
        String sendResult = StringsKt.trim((CharSequence) evaluateScript(this, view,
                "(function(){try{var msg=" + escapeJs(msg)
                + ";var boxes=document.querySelectorAll('div[contenteditable=\"true\"]');if(!boxes.length) return 'NOBOX';var box=boxes[boxes.length-1];box.focus(); document.execCommand('insertText', false, msg);var got=(box.innerText||'');if(got.indexOf(msg)<0) return 'NOTSET';['keydown','keypress','keyup'].forEach(function(n){ box.dispatchEvent(new KeyboardEvent(n,{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true}));});return '1';}catch(e){return 'ERR';}})()"))
                .toString();
        BridgeService service = BridgeService.instance;
        BridgeService.log("web " + label + ": send -> " + sendResult);
        // A 1 only shows that the key events were dispatched, not that the site delivered the
        // message.
        callback.invoke(Intrinsics.areEqual(sendResult, "1"));
    }
}
