package app.assistant;

import android.app.Notification;
import android.service.notification.StatusBarNotification;
import android.speech.tts.Voice;
import android.webkit.WebView;

import com.lornerio.bridge.Alias;
import com.lornerio.bridge.AssistantTools;
import com.lornerio.bridge.BrowserActivity;
import com.lornerio.bridge.HudActivity;
import com.lornerio.bridge.MessageInfo;
import com.lornerio.bridge.NotifListener;
import com.lornerio.bridge.ScreenElement;
import com.lornerio.bridge.Site;
import com.lornerio.bridge.WebSiteBridge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * One mapping whose behaviour is chosen by kind. Each kind expects its own input type, and any
 * other type throws ClassCastException. Any kind above 27 falls to the Voice name case.
 */
public final class ToolResultMapper implements Function1 {
    public final int kind;

    public ToolResultMapper(int kind) {
        this.kind = kind;
    }

    public ToolResultMapper(AssistantTools tools, int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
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
                    Intrinsics.checkNotNullParameter(message, "it");
                    JSONArray parts;
                    JSONObject firstPart;
                    boolean isFunctionResponse;
                    // False when role is not "user", parts is missing, or the first part is not an
                    // object. Only the first part is checked.
                    if (Intrinsics.areEqual(message.optString("role"), "user") && (parts = message.optJSONArray("parts")) != null
                            && (firstPart = parts.optJSONObject(0)) != null && firstPart.has("functionResponse")) {
                        isFunctionResponse = true;
                    } else {
                        isFunctionResponse = false;
                    }
                    return isFunctionResponse;
                }
            case 2:
                {
                    // True when the notification is not an ongoing one; ongoing ones are dropped.
                    StatusBarNotification notification = (StatusBarNotification) obj;
                    NotifListener listener = NotifListener.instance;
                    return (notification.getNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0;
                }
            case 3:
                {
                    Triple triple = (Triple) obj;
                    NotifListener listener = NotifListener.instance;
                    Intrinsics.checkNotNullParameter(triple, "it");
                    Object first = triple.getFirst();
                    Object second = triple.getSecond();
                    Object third = triple.getThird();
                    // Null members print as "null", so the parts always join with two bars.
                    return first + "|" + second + "|" + third;
                }
            case 4:
                // Throws on a null string. Otherwise always maps to null.
                Intrinsics.checkNotNullParameter((String) obj, "it");
                return null;
            case 5:
                {
                    Triple triple = (Triple) obj;
                    Intrinsics.checkNotNullParameter(triple, "t");
                    Object first = triple.getFirst();
                    Object second = triple.getSecond();
                    Object third = triple.getThird();
                    // The label is built as first, a colon, then second and third with a space
                    // between them.
                    String details = StringsKt.trim(second + " " + third).toString();
                    return StringsKt.trim(StringsKt.trimEnd(StringsKt.trim(first + ": " + details).toString(), new char[]{':'})).toString();
                }
            case 6:
                {
                    // Prefer an editable search-like element, then any search-like element
                    Iterable elements = (List) obj;
                    // If no element qualifies, the result is null.
                    Intrinsics.checkNotNullParameter(elements, "els");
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
                        String description = element.contentDescription;
                        if (!editable) {
                            continue;
                        }
                        if (StringsKt.contains(element.viewId, "search", true) || StringsKt.contains(description, "search", true)
                                || StringsKt.contains(text, "search", true)) {
                            break;
                        }
                        // The case-insensitive pattern catches search words in other languages
                        // that the plain "search" checks miss. It is recompiled for every editable
                        // element.
                        Pattern pattern = Pattern.compile("(?i)(search|khoj|dhoond|find|kya dhoond)");
                        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                        // The space keeps a keyword from being formed across the end of text and
                        // the start of description.
                        String combined = text + " " + description;
                        Intrinsics.checkNotNullParameter(combined, "input");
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
                                String description = element.contentDescription;
                                if (!StringsKt.contains(viewId, "search", true) && !StringsKt.contains(description, "search", true)
                                        && !StringsKt.contains(element.text, "search", true)
                                        && !Intrinsics.areEqual(description, "\u0916\u094b\u091c\u0947\u0902")) {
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
                    Intrinsics.checkNotNullParameter(message, "m");
                    return message.who + ": " + message.text;
                }
            case 8:
                {
                    Pair pair = (Pair) obj;
                    Intrinsics.checkNotNullParameter(pair, "c");
                    Object first = pair.getFirst();
                    Object second = pair.getSecond();
                    return first + " (" + second + ")";
                }
            case 9:
                {
                    JSONObject item = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(item, "it");
                    // optString gives "" when "name" is absent, so the result is never null. Cases
                    // 10 and 11 behave the same way.
                    String name = item.optString("name");
                    Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                    return name;
                }
            case 10:
                {
                    JSONObject item = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(item, "it");
                    String name = item.optString("name");
                    Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                    return name;
                }
            case 11:
                {
                    JSONObject item = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(item, "it");
                    String name = item.optString("name");
                    Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                    return name;
                }
            case 12:
                {
                    Pair pair = (Pair) obj;
                    Intrinsics.checkNotNullParameter(pair, "c");
                    // Throws ClassCastException if the pair's first member is not a CharSequence.
                    return (CharSequence) pair.getFirst();
                }
            case 13:
                {
                    MessageInfo message = (MessageInfo) obj;
                    Intrinsics.checkNotNullParameter(message, "m");
                    return message.who + " on " + message.app + ": " + message.text;
                }
            case 14:
                {
                    ScreenElement element = (ScreenElement) obj;
                    Intrinsics.checkNotNullParameter(element, "it");
                    return element.href;
                }
            case 15:
                {
                    ScreenElement element = (ScreenElement) obj;
                    Intrinsics.checkNotNullParameter(element, "it");
                    return element.value;
                }
            case 16:
                {
                    ScreenElement element = (ScreenElement) obj;
                    Intrinsics.checkNotNullParameter(element, "e");
                    String className = element.className;
                    int centerY = element.centerY();
                    String hint = element.hint;
                    // Flags appear only when set, for example "... '...' [editable] [clickable]".
                    return className + " y=" + centerY + " " + StringsKt.substringAfterLast(hint, '/', hint) + " '" + StringsKt.take(element.visibleText(), 70) + "'"
                            + (element.editable ? " [editable]" : "") + (element.clickable ? " [clickable]" : "");
                }
            case 17:
                {
                    Alias alias = (Alias) obj;
                    Intrinsics.checkNotNullParameter(alias, "it");
                    return alias.name;
                }
            case 18:
                {
                    Iterable elements = (List) obj;
                    Intrinsics.checkNotNullParameter(elements, "els");
                    Iterator iterator = elements.iterator();
                    while (true) {
                        Object candidate;
                        if (iterator.hasNext()) {
                            candidate = iterator.next();
                            ScreenElement element = (ScreenElement) candidate;
                            String viewId = element.viewId;
                            String description = element.contentDescription;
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
                    Intrinsics.checkNotNullParameter(site, "x");
                    return site.url;
                }
            case 20:
                {
                    Intrinsics.checkNotNullParameter((JSONObject) obj, "it");
                    WebView webView = BrowserActivity.webView;
                    String pageText;
                    // Reads only when a WebView exists and currentUrl is not blank. Otherwise the
                    // reply asks which site to open.
                    if (BrowserActivity.webView != null && !StringsKt.isBlank(BrowserActivity.currentUrl)) {
                        // The script caps the text at 4000 characters and returns '' on any script
                        // error, so failures come back as an empty read.
                        String text = WebSiteBridge.evaluateScript(WebSiteBridge.INSTANCE, BrowserActivity.webView, "(function(){try{return (document.body.innerText||'').slice(0,4000);}catch(e){return '';}})()");
                        pageText = StringsKt.isBlank(text) ? "I could not read the page." : StringsKt.take(text, 1500);
                    } else {
                        pageText = "No site is open in Lornerio. Say which site to open.";
                    }
                    return pageText;
                }
            case 21:
                {
                    JSONObject args = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(args, "it");
                    WebView webView = BrowserActivity.webView;
                    if (BrowserActivity.webView != null && !StringsKt.isBlank(BrowserActivity.currentUrl)) {
                        String target = StringsKt.trim(AssistantTools.argString("what", args)).toString();
                        if (StringsKt.isBlank(target)) {
                            result = "What should I press?";
                        } else {
                            // The script compares against lowercased page text. Locale.ROOT keeps
                            // the lowering free of device-locale rules such as Turkish dotted and
                            // dotless i.
                            String query = target.toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(query, "toLowerCase(...)");
                            String prefix;
                            String suffix;
                            // The script looks only at visible links and buttons, skipping
                            // zero-size ones. An exact text match beats the first partial match.
                            // It returns '1' only after scrolling to the element and clicking it.
                            if (Intrinsics.areEqual(StringsKt.trim(WebSiteBridge.evaluateScript(WebSiteBridge.INSTANCE, BrowserActivity.webView, "(function(){try{var q=" + HudActivity.jsonQuote(query)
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
                            result = prefix + target + suffix;
                        }
                    }
                    return result;
                }
            case 22:
                {
                    JSONObject args = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(args, "it");
                    WebView webView = BrowserActivity.webView;
                    if (BrowserActivity.webView != null && !StringsKt.isBlank(BrowserActivity.currentUrl)) {
                        // An empty field name is allowed. Only empty text stops here.
                        String field = StringsKt.trim(AssistantTools.argString("field", args)).toString();
                        String text = AssistantTools.argString("text", args);
                        if (StringsKt.isBlank(text)) {
                            result = "What should I type?";
                        } else {
                            String outcome = WebSiteBridge.evaluateScript(WebSiteBridge.INSTANCE, BrowserActivity.webView, AssistantTools.typeIntoFieldJs(field, text));
                            // Any result other than "1" leads to one retry, after trying to reveal
                            // a search box.
                            if (!Intrinsics.areEqual(StringsKt.trim(outcome).toString(), "1")) {
                                // No box found: try opening a search control, then type again
                                String fieldQuery = field.toLowerCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(fieldQuery, "toLowerCase(...)");
                                // Clicks the first visible element with text of at most 40
                                // characters and a size of at least 40x10 px. Its text must
                                // contain the field name (or "search" when the name is empty) or
                                // "search".
                                if (Intrinsics.areEqual(StringsKt.trim(WebSiteBridge.evaluateScript(WebSiteBridge.INSTANCE, BrowserActivity.webView, "(function(){try{var q=" + HudActivity.jsonQuote(!StringsKt.isBlank(fieldQuery) ? fieldQuery : defaultQuery)
                                        + ";var els=document.querySelectorAll('div,span,button,a,label,[role=button],[role=search]');for(var i=0;i<els.length;i++){var e=els[i]; var t=((e.innerText||e.getAttribute('aria-label')||e.title||'')+'').trim().toLowerCase(); if(!t||t.length>40) continue; var r=e.getBoundingClientRect(); if(r.width<40||r.height<10) continue; if(t.indexOf(q)>=0||t.indexOf('search')>=0){ e.scrollIntoView({block:'center'}); e.click(); return '1'; } }return '0';}catch(e){return '0';}})()"))
                                        .toString(), "1")) {
                                    try {
                                        // Lets the revealed box appear before typing again. There
                                        // is only one retry; its result replaces the first one.
                                        Thread.sleep(1400L);
                                    } catch (Exception e) {}
                                    WebView currentView = BrowserActivity.webView;
                                    outcome = WebSiteBridge.evaluateScript(WebSiteBridge.INSTANCE, BrowserActivity.webView, AssistantTools.typeIntoFieldJs(field, text));
                                }
                            }
                            // Maps the script's status words to replies. "NONE:" is followed by
                            // the fields the page offers, which are quoted back to the user.
                            String status = StringsKt.trim(outcome).toString();
                            if (Intrinsics.areEqual(status, "1")) {
                                result = "Typed it in.";
                            } else if (Intrinsics.areEqual(status, "BLOCKED")) {
                                result = "I do not type into password, PIN or OTP boxes.";
                            } else if (Intrinsics.areEqual(status, "NOTSET")) {
                                result = "I found the box but the page did not accept the text. Tap the box once and say it again.";
                            } else if (StringsKt.startsWith(status, "NONE:", false)) {
                                String available = StringsKt.trim(StringsKt.removePrefix(status, "NONE:")).toString();
                                if (StringsKt.isBlank(available)) {
                                    result = "I could not find a text box on this page.";
                                } else {
                                    result = "I could not find a '" + field + "' box. The page has: " + available + ".";
                                }
                            } else {
                                result = "I could not type on this page.";
                            }
                        }
                    }
                    return result;
                }
            case 23:
                Intrinsics.checkNotNullParameter((JSONObject) obj, "it");
                // Locale.US keeps day and month names in English whatever the phone's language.
                // The time uses the device's default zone.
                return "It is " + new SimpleDateFormat("h:mm a, EEEE d MMMM yyyy", Locale.US).format(new Date())
                        + " on this phone.";
            case 24:
                {
                    Alias alias = (Alias) obj;
                    Intrinsics.checkNotNullParameter(alias, "c");
                    return alias.name + " (" + CollectionsKt.joinToString(alias.packages, ", ", "", "", -1, "...", null) + ")";
                }
            case 25:
                // True when the voice language is not "en", so English voices map to false.
                return !Intrinsics.areEqual(((Voice) obj).getLocale().getLanguage(), "en");
            case 26:
                // True when the voice country is not "IN".
                return !Intrinsics.areEqual(((Voice) obj).getLocale().getCountry(), "IN");
            case 27:
                return ((Voice) obj).isNetworkConnectionRequired();
            default:
                return ((Voice) obj).getName();
        }
    }
}
