package app.assistant;

import android.service.notification.StatusBarNotification;
import android.speech.tts.Voice;
import android.webkit.WebView;

import androidx.emoji2.text.t_2;

import c1.r_2;

import com.lornerio.bridge.Alias;
import com.lornerio.bridge.AssistantTools;
import com.lornerio.bridge.BrowserAccessor;
import com.lornerio.bridge.BrowserActivity;
import com.lornerio.bridge.MessageInfo;
import com.lornerio.bridge.NotifListener;
import com.lornerio.bridge.ScreenElement;
import com.lornerio.bridge.Site;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One mapping whose behaviour is chosen by kind. Each kind expects its own input type, and any
 * other type throws ClassCastException. Any kind above 27 falls to the Voice name case.
 */
public final class ToolResultMapper implements w0.l_2 {
    public final int kind;

    public ToolResultMapper(int kind) {
        this.kind = kind;
    }

    public ToolResultMapper(AssistantTools tools, int kind) {
        this.kind = kind;
    }

    @Override
    public Object b(Object obj) {
        int kind = this.kind;
        // Cases 21 and 22 return this unchanged when no page is open.
        String result = "No site is open in Lornerio. Open the site first.";
        // Case 22 searches for this word when the spoken field name is empty.
        String defaultQuery = "search";
        switch (kind) {
            case 0:
                // True only for a null input.
                return obj == null;
            case 1:
                {
                    JSONObject message = (JSONObject) obj;
                    x0.Intrinsics.checkNotNullParameter(message, "it");
                    JSONArray parts;
                    JSONObject firstPart;
                    boolean isFunctionResponse;
                    // False when role is not "user", parts is missing, or the first part is not an
                    // object. Only the first part is checked.
                    if (x0.Intrinsics.areEqual(message.optString("role"), "user") && (parts = message.optJSONArray("parts")) != null
                            && (firstPart = parts.optJSONObject(0)) != null && firstPart.has("functionResponse")) {
                        isFunctionResponse = true;
                    } else {
                        isFunctionResponse = false;
                    }
                    return isFunctionResponse;
                }
            case 2:
                {
                    // True when bit 2 is clear. Notifications carrying it are dropped.
                    StatusBarNotification notification = (StatusBarNotification) obj;
                    NotifListener listener = NotifListener.instance;
                    // flag 2: ongoing event
                    return (notification.getNotification().flags & 2) == 0;
                }
            case 3:
                {
                    p0.c_2 triple = (p0.c_2) obj;
                    NotifListener listener = NotifListener.instance;
                    x0.Intrinsics.checkNotNullParameter(triple, "it");
                    Object first = triple.a;
                    Object second = triple.b;
                    Object third = triple.c;
                    // Null members print as "null", so the parts always join with two bars.
                    return first + "|" + second + "|" + third;
                }
            case 4:
                // Throws on a null string. Otherwise always maps to null.
                x0.Intrinsics.checkNotNullParameter((String) obj, "it");
                return null;
            case 5:
                {
                    p0.c_2 triple = (p0.c_2) obj;
                    x0.Intrinsics.checkNotNullParameter(triple, "t");
                    Object first = triple.a;
                    Object second = triple.b;
                    Object third = triple.c;
                    // The label is built as first, a colon, then second and third with a space
                    // between them.
                    String details = c1.j_2.v0(second + " " + third).toString();
                    return c1.j_2.v0(c1.j_2.x0(c1.j_2.v0(first + ": " + details).toString(), ':')).toString();
                }
            case 6:
                {
                    // Prefer an editable search-like element, then any search-like element
                    Iterable elements = (List) obj;
                    // If no element qualifies, the result is null.
                    x0.Intrinsics.checkNotNullParameter(elements, "els");
                    Iterator iterator = elements.iterator();
                    Object candidate;
                    while (true) {
                        if (!iterator.hasNext()) {
                            candidate = null;
                            break;
                        }
                        candidate = iterator.next();
                        ScreenElement element = (ScreenElement) candidate;
                        boolean editable = element.editable;
                        String text = element.text;
                        String description = element.description;
                        if (!editable) {
                            continue;
                        }
                        if (c1.j_2.b0(element.viewId, "search", true) || c1.j_2.b0(description, "search", true)
                                || c1.j_2.b0(text, "search", true)) {
                            break;
                        }
                        // The case-insensitive pattern catches search words in other languages
                        // that the plain "search" checks miss. It is recompiled for every editable
                        // element.
                        Pattern pattern = Pattern.compile("(?i)(search|khoj|dhoond|find|kya dhoond)");
                        x0.Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                        // The space keeps a keyword from being formed across the end of text and
                        // the start of description.
                        String combined = text + " " + description;
                        x0.Intrinsics.checkNotNullParameter(combined, "input");
                        if (pattern.matcher(combined).find()) {
                            break;
                        }
                    }
                    ScreenElement editableMatch = (ScreenElement) candidate;
                    // Second pass accepts non-editable elements too. It also accepts an exact
                    // match on the fixed escaped label, but not the regex.
                    if (editableMatch == null) {
                        Iterator fallbackIterator = elements.iterator();
                        while (true) {
                            Object fallback;
                            if (fallbackIterator.hasNext()) {
                                fallback = fallbackIterator.next();
                                ScreenElement element = (ScreenElement) fallback;
                                String viewId = element.viewId;
                                String description = element.description;
                                if (!c1.j_2.b0(viewId, "search", true) && !c1.j_2.b0(description, "search", true)
                                        && !c1.j_2.b0(element.text, "search", true)
                                        && !x0.Intrinsics.areEqual(description, "\u0916\u094b\u091c\u0947\u0902")) {
                                    continue;
                                }
                            } else {
                                fallback = null;
                            }
                            // The first hit wins. Later matches are never looked at.
                            return (ScreenElement) fallback;
                        }
                    }
                    return editableMatch;
                }
            case 7:
                {
                    MessageInfo message = (MessageInfo) obj;
                    x0.Intrinsics.checkNotNullParameter(message, "m");
                    return message.sender + ": " + message.text;
                }
            case 8:
                {
                    p0.a_2 pair = (p0.a_2) obj;
                    x0.Intrinsics.checkNotNullParameter(pair, "c");
                    Object first = pair.a;
                    Object second = pair.b;
                    return first + " (" + second + ")";
                }
            case 9:
                {
                    JSONObject item = (JSONObject) obj;
                    x0.Intrinsics.checkNotNullParameter(item, "it");
                    // optString gives "" when "name" is absent, so the result is never null. Cases
                    // 10 and 11 behave the same way.
                    String name = item.optString("name");
                    x0.Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                    return name;
                }
            case 10:
                {
                    JSONObject item = (JSONObject) obj;
                    x0.Intrinsics.checkNotNullParameter(item, "it");
                    String name = item.optString("name");
                    x0.Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                    return name;
                }
            case 11:
                {
                    JSONObject item = (JSONObject) obj;
                    x0.Intrinsics.checkNotNullParameter(item, "it");
                    String name = item.optString("name");
                    x0.Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                    return name;
                }
            case 12:
                {
                    p0.a_2 pair = (p0.a_2) obj;
                    x0.Intrinsics.checkNotNullParameter(pair, "c");
                    // Throws ClassCastException if the pair's first member is not a CharSequence.
                    return (CharSequence) pair.a;
                }
            case 13:
                {
                    MessageInfo message = (MessageInfo) obj;
                    x0.Intrinsics.checkNotNullParameter(message, "m");
                    return message.sender + " on " + message.app + ": " + message.text;
                }
            case 14:
                {
                    ScreenElement element = (ScreenElement) obj;
                    x0.Intrinsics.checkNotNullParameter(element, "it");
                    return element.href;
                }
            case 15:
                {
                    ScreenElement element = (ScreenElement) obj;
                    x0.Intrinsics.checkNotNullParameter(element, "it");
                    return element.value;
                }
            case 16:
                {
                    ScreenElement element = (ScreenElement) obj;
                    x0.Intrinsics.checkNotNullParameter(element, "e");
                    String className = element.className;
                    int centerY = element.centerY();
                    String hint = element.hint;
                    // Flags appear only when set, for example "... '...' [editable] [clickable]".
                    return className + " y=" + centerY + " " + c1.j_2.s0(hint, hint) + " '" + c1.j_2.t0(element.visibleText(), 70) + "'"
                            + (element.editable ? " [editable]" : "") + (element.clickable ? " [clickable]" : "");
                }
            case 17:
                {
                    Alias alias = (Alias) obj;
                    x0.Intrinsics.checkNotNullParameter(alias, "it");
                    return alias.packageName;
                }
            case 18:
                {
                    Iterable elements = (List) obj;
                    x0.Intrinsics.checkNotNullParameter(elements, "els");
                    Iterator iterator = elements.iterator();
                    while (true) {
                        Object candidate;
                        if (iterator.hasNext()) {
                            candidate = iterator.next();
                            ScreenElement element = (ScreenElement) candidate;
                            String viewId = element.viewId;
                            String description = element.description;
                            // Stricter than case 6: the viewId must end with the suffix, or the
                            // description must equal "Search" in any case or exactly equal the
                            // fixed escaped label. viewId and description must be non-null or this
                            // throws.
                            if (!viewId.endsWith("menuitem_search") && !description.equalsIgnoreCase("Search")
                                    && !description.equals("\u0916\u094b\u091c\u0947\u0902")) {
                                continue;
                            }
                        } else {
                            candidate = null;
                        }
                        return (ScreenElement) candidate;
                    }
                }
            case 19:
                {
                    Site site = (Site) obj;
                    x0.Intrinsics.checkNotNullParameter(site, "x");
                    return site.url;
                }
            case 20:
                {
                    x0.Intrinsics.checkNotNullParameter((JSONObject) obj, "it");
                    WebView webView = BrowserActivity.webView;
                    String pageText;
                    // Reads only when a WebView exists and j0 rejects currentUrl. Otherwise the
                    // reply asks which site to open.
                    if (BrowserActivity.webView != null && !c1.j_2.j0(BrowserActivity.currentUrl)) {
                        // The script caps the text at 4000 characters and returns '' on any script
                        // error, so failures come back as an empty read.
                        String text = BrowserAccessor.evaluateJs("(function(){try{return (document.body.innerText||'').slice(0,4000);}catch(e){return '';}})()");
                        pageText = c1.j_2.j0(text) ? "I could not read the page." : c1.j_2.t0(text, 1500);
                    } else {
                        pageText = "No site is open in Lornerio. Say which site to open.";
                    }
                    return pageText;
                }
            case 21:
                {
                    JSONObject args = (JSONObject) obj;
                    x0.Intrinsics.checkNotNullParameter(args, "it");
                    WebView webView = BrowserActivity.webView;
                    if (BrowserActivity.webView != null && !c1.j_2.j0(BrowserActivity.currentUrl)) {
                        String target = c1.j_2.v0(AssistantTools.argString("what", args)).toString();
                        if (c1.j_2.j0(target)) {
                            result = "What should I press?";
                        } else {
                            // The script compares against lowercased page text. Locale.ROOT keeps
                            // the lowering free of device-locale rules such as Turkish dotted and
                            // dotless i.
                            String query = target.toLowerCase(Locale.ROOT);
                            x0.Intrinsics.checkNotNullExpressionValue(query, "toLowerCase(...)");
                            String prefix;
                            String suffix;
                            // The script looks only at visible links and buttons, skipping
                            // zero-size ones. An exact text match beats the first partial match.
                            // It returns '1' only after scrolling to the element and clicking it.
                            if (x0.Intrinsics.areEqual(c1.j_2.v0(BrowserAccessor.evaluateJs("(function(){try{var q=" + AssistantTools.jsString(query)
                                    + ";var els=document.querySelectorAll('a,button,input[type=submit],input[type=button],[role=button],[onclick]');var hit=null;for(var i=0;i<els.length;i++){var e=els[i]; var t=((e.innerText||e.value||e.getAttribute('aria-label')||e.title||'')+'').trim().toLowerCase(); if(!t) continue; var r=e.getBoundingClientRect(); if(r.width<1||r.height<1) continue; if(t===q){hit=e;break;} if(!hit&&t.indexOf(q)>=0){hit=e;} }if(!hit) return '0'; hit.scrollIntoView({block:'center'}); hit.click(); return '1';}catch(e){return '0';}})()"))
                                    .toString(), "1")) {
                                try {
                                    // Gives the page time to react to the click before replying.
                                    // This blocks the calling thread for 1.5 s, and an interrupt
                                    // is swallowed.
                                    Thread.sleep(1500L);
                                } catch (Exception e) {}
                                prefix = "Pressed '";
                                suffix = "'.";
                            } else {
                                prefix = "I could not find '";
                                suffix = "' on the page.";
                            }
                            result = t_2.c(prefix, target, suffix);
                        }
                    }
                    return result;
                }
            case 22:
                {
                    JSONObject args = (JSONObject) obj;
                    x0.Intrinsics.checkNotNullParameter(args, "it");
                    WebView webView = BrowserActivity.webView;
                    if (BrowserActivity.webView != null && !c1.j_2.j0(BrowserActivity.currentUrl)) {
                        // An empty field name is allowed. Only empty text stops here.
                        String field = c1.j_2.v0(AssistantTools.argString("field", args)).toString();
                        String text = AssistantTools.argString("text", args);
                        if (c1.j_2.j0(text)) {
                            result = "What should I type?";
                        } else {
                            String outcome = BrowserAccessor.evaluateJs(AssistantTools.typeIntoFieldJs(field, text));
                            // Any result other than "1" leads to one retry, after trying to reveal
                            // a search box.
                            if (!x0.Intrinsics.areEqual(c1.j_2.v0(outcome).toString(), "1")) {
                                // No box found: try opening a search control, then type again
                                String fieldQuery = field.toLowerCase(Locale.ROOT);
                                x0.Intrinsics.checkNotNullExpressionValue(fieldQuery, "toLowerCase(...)");
                                // Clicks the first visible element with text of at most 40
                                // characters and a size of at least 40x10 px. Its text must
                                // contain the field name (or "search" when the name is empty) or
                                // "search".
                                if (x0.Intrinsics.areEqual(c1.j_2.v0(BrowserAccessor.evaluateJs("(function(){try{var q=" + AssistantTools.jsString(!c1.j_2.j0(fieldQuery) ? fieldQuery : defaultQuery)
                                        + ";var els=document.querySelectorAll('div,span,button,a,label,[role=button],[role=search]');for(var i=0;i<els.length;i++){var e=els[i]; var t=((e.innerText||e.getAttribute('aria-label')||e.title||'')+'').trim().toLowerCase(); if(!t||t.length>40) continue; var r=e.getBoundingClientRect(); if(r.width<40||r.height<10) continue; if(t.indexOf(q)>=0||t.indexOf('search')>=0){ e.scrollIntoView({block:'center'}); e.click(); return '1'; } }return '0';}catch(e){return '0';}})()"))
                                        .toString(), "1")) {
                                    try {
                                        // Lets the revealed box appear before typing again. There
                                        // is only one retry; its result replaces the first one.
                                        Thread.sleep(1400L);
                                    } catch (Exception e) {}
                                    WebView currentView = BrowserActivity.webView;
                                    outcome = BrowserAccessor.evaluateJs(AssistantTools.typeIntoFieldJs(field, text));
                                }
                            }
                            // Maps the script's status words to replies. "NONE:" is followed by
                            // the fields the page offers, which are quoted back to the user.
                            String status = c1.j_2.v0(outcome).toString();
                            if (x0.Intrinsics.areEqual(status, "1")) {
                                result = "Typed it in.";
                            } else if (x0.Intrinsics.areEqual(status, "BLOCKED")) {
                                result = "I do not type into password, PIN or OTP boxes.";
                            } else if (x0.Intrinsics.areEqual(status, "NOTSET")) {
                                result = "I found the box but the page did not accept the text. Tap the box once and say it again.";
                            } else if (r_2.a0(status, "NONE:", false)) {
                                String available = c1.j_2.v0(c1.j_2.n0(status, "NONE:")).toString();
                                if (c1.j_2.j0(available)) {
                                    result = "I could not find a text box on this page.";
                                } else {
                                    result = t_2.d("I could not find a '", field, "' box. The page has: ", available, ".");
                                }
                            } else {
                                result = "I could not type on this page.";
                            }
                        }
                    }
                    return result;
                }
            case 23:
                x0.Intrinsics.checkNotNullParameter((JSONObject) obj, "it");
                // Locale.US keeps day and month names in English whatever the phone's language.
                // The time uses the device's default zone.
                return t_2.c("It is ", new SimpleDateFormat("h:mm a, EEEE d MMMM yyyy", Locale.US).format(new Date()),
                        " on this phone.");
            case 24:
                {
                    Alias alias = (Alias) obj;
                    x0.Intrinsics.checkNotNullParameter(alias, "c");
                    return alias.packageName + " (" + q0.g_2.c0(alias.packages, ", ", null, 62) + ")";
                }
            case 25:
                // True when the voice language is not "en", so English voices map to false.
                return !x0.Intrinsics.areEqual(((Voice) obj).getLocale().getLanguage(), "en");
            case 26:
                // True when the voice country is not "IN".
                return !x0.Intrinsics.areEqual(((Voice) obj).getLocale().getCountry(), "IN");
            case 27:
                return ((Voice) obj).isNetworkConnectionRequired();
            default:
                return ((Voice) obj).getName();
        }
    }
}
