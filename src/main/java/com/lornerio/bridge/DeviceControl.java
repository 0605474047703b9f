/*
 * Controls two kinds of device and keeps the device list as a JSON array string under the
 * "devices" key of the "lornerio_home" preferences. Devices of type "wiz" get a JSON command over
 * UDP, and devices of type "webhook" get an HTTP request to a stored URL. loadDevices and
 * saveDevices are the only code here that reads or writes the stored list. addDevice, removeDevice
 * and discoverBulbs each reload the whole list, change it and save it back, and discoverBulbs
 * passes each new address to addDevice, which picks a kind with guessDeviceKind. setDeviceState
 * and describeAction only read a device and build the reply texts.
 */
package com.lornerio.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Controls WiZ bulbs and webhook relays and keeps the device list in the preferences. */
public abstract class DeviceControl {

    /** Device kinds and the words in a device's name that point to them, in order. */
    public static final LinkedHashMap<String, Regex> deviceKeywords;
    /** The HTTP client used for the webhook relays. */
    public static final OkHttpClient httpClient;
    /** Where discoverBulbs sends its ping: the limited broadcast address, or loopback in tests. */
    public static volatile String broadcastAddress = "255.255.255.255";

    static {
        // Order matters, because guessDeviceKind returns the first kind whose pattern matches.
        // "door light" becomes "light", not "lock". The \b word boundaries stop short words
        // matching inside others, so "back door" is a "lock": the "ac" inside "back" is not a
        // whole word.
        deviceKeywords = MapsKt.linkedMapOf(new Pair[] {
                new Pair("light", new Regex("\\b(bulb|bulbs|light|lights|batti|battiyan|lamp|led|tubelight|tube\\s*light)\\b")),
                new Pair("switch", new Regex("\\b(fan|pankha|pankhe|plug|socket|switch|tv|ac|cooler|geyser|heater|motor)\\b")),
                new Pair("lock", new Regex("\\b(door|darwaza|darwaja|darwaje|darwaze|gate|lock|taala|tala)\\b"))
        });
        // The relay calls in setDeviceState block the calling thread, so these limits cap the wait
        // at about 4 s to connect plus 6 s for each read.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(4L, TimeUnit.SECONDS);
        builder.readTimeout(6L, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    /**
     * Switches a device on or off (or opens or closes it).
     * Returns null on success, otherwise a short text of what went wrong.
     */
    public static String setDeviceState(JSONObject dev, String action, Integer brightness, int[] rgb, Integer temperature) {
        try {
            // Only "on" and "open" switch a device on. Every other action string, including a
            // misspelt one, is sent as off.
            boolean on = action.equals("on") || action.equals("open");
            String type = dev.optString("type");
            String error = null;
            if (type.equals("wiz")) {
                JSONObject params = new JSONObject().put("state", on);
                if (on && brightness != null) {
                    // Brightness is clamped to 10..100, so 5 is sent as 10 and 150 as 100. It is
                    // only sent when switching on.
                    params.put("dimming", RangesKt.coerceIn(brightness.intValue(), 10, 100));
                }
                if (on && rgb != null) {
                    // rgb must have at least three entries, in red, green, blue order.
                    params.put("r", rgb[0]).put("g", rgb[1]).put("b", rgb[2]);
                }
                // A colour takes precedence: the temperature is only sent when no rgb is given.
                if (on && temperature != null && rgb == null) {
                    params.put("temp", temperature.intValue());
                }
                String ip = dev.optString("ip");
                String command = new JSONObject().put("method", "setPilot").put("params", params).toString();
                String reply;
                try (DatagramSocket socket = new DatagramSocket()) {
                    // Without this timeout, the receive below would block for ever on a bulb that
                    // never answers.
                    socket.setSoTimeout(1500);
                    byte[] bytes = command.getBytes(Charsets.UTF_8);
                    // The command is one UDP datagram to port 38899 at the stored ip, which must
                    // resolve as a host name or address.
                    socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), 38899));
                    byte[] buffer = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, 1024);
                    // This blocks up to 1500 ms. A timeout, a bad address or any socket failure
                    // lands in the catch and leaves reply null. Only the first 1024 bytes of the
                    // answer are kept.
                    socket.receive(packet);
                    reply = new String(buffer, 0, packet.getLength(), Charsets.UTF_8);
                } catch (Exception e) {
                    reply = null;
                }
                // No answer counts as a failure. An answer that contains the quoted word "error"
                // (case-sensitive) is reported with its first 80 characters. Any other answer
                // counts as success.
                if (reply == null) {
                    error = "the bulb did not answer (is it on the same Wi-Fi?)";
                } else if (StringsKt.contains(reply, "\"error\"", false)) {
                    error = "the bulb said: " + StringsKt.take(reply, 80);
                }
            } else {
                if (!type.equals("webhook")) {
                    return "unknown device type";
                }
                // The URL key depends on the on/off decision above, so "close" uses off_url.
                String url = dev.optString(on ? "on_url" : "off_url");
                if (StringsKt.isBlank(url)) {
                    return "no " + (on ? "ON/OPEN" : "OFF/CLOSE") + " URL is set";
                }
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    // The method is matched ignoring case, and anything other than POST, including
                    // a missing value, sends a GET.
                    if (StringsKt.equals(dev.optString("method"), "POST", true)) {
                        byte[] body = new byte[0];
                        // A POST carries an empty body with no content type.
                        requestBuilder.method("POST", RequestBody.create(body, null));
                    } else {
                        requestBuilder.method("GET", null);
                    }
                    Request request = requestBuilder.build();
                    // try-with-resources closes the response and frees the connection. Only the
                    // status code is read, never the body.
                    try (Response response = httpClient.newCall(request).execute()) {
                        int code = response.code();
                        // Redirects are followed by the client's default settings, and statuses
                        // below 400 count as success.
                        if (code >= 400) {
                            error = "the relay answered " + code;
                        }
                    }
                } catch (Exception e) {
                    // This also catches an unparseable URL, because Request.Builder.url throws
                    // IllegalArgumentException for one.
                    error = "the relay did not answer";
                }
            }
            return error;
        } catch (JSONException e) {
            // JSONObject.put declares the checked JSONException, which is passed on unchecked
            // instead of being declared by this method.
            throw sneakyThrow(e);
        }
    }

    /** Adds or replaces a device in the device list and saves it. */
    public static Pair<Boolean, String> addDevice(Context context, String name, String type, String input, String url) {
        try {
            // Runs of whitespace collapse to one space, then the name is trimmed and cut to 40
            // characters. For example, "  hall \t bulb " becomes "hall bulb".
            Pattern whitespace = Pattern.compile("\\s+");
            String collapsed = whitespace.matcher(name).replaceAll(" ");
            name = StringsKt.take(StringsKt.trim(collapsed).toString(), 40);
            // The type is lowercased, so "WiZ" or " Webhook " are accepted.
            String kind = StringsKt.trim(type).toString().toLowerCase(Locale.ROOT);
            input = StringsKt.trim(input).toString();
            if (StringsKt.isBlank(name)) {
                return new Pair<>(false, "Give the device a name, sir (for example: hall bulb, main door).");
            }
            JSONObject dev;
            if (kind.equals("wiz")) {
                // Only the shape is checked: four dot-separated groups of one to three digits,
                // with nothing else around them.
                Pattern ipAddress = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
                if (!ipAddress.matcher(input).matches()) {
                    return new Pair<>(false, "A WiZ bulb needs its IP address (like 192.168.0.50), sir.");
                }
                dev = new JSONObject().put("name", name).put("type", "wiz").put("ip", input);
            } else {
                if (!kind.equals("webhook")) {
                    return new Pair<>(false, "Unknown device type, sir.");
                }
                Pattern httpUrl = Pattern.compile("^https?://.+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                if (!httpUrl.matcher(input).matches()) {
                    return new Pair<>(false, "A relay needs its ON/OPEN URL (starting with http), sir.");
                }
                // The off URL is stored trimmed and may be blank. setDeviceState reports that only
                // when an off or close is attempted. New relays always start with GET.
                dev = new JSONObject().put("name", name).put("type", "webhook").put("on_url", input)
                        .put("off_url", StringsKt.trim(url).toString()).put("method", "GET");
            }
            dev.put("kind", guessDeviceKind(name, kind));
            // A device whose name matches ignoring case is dropped, so adding "Hall Bulb" replaces
            // "hall bulb", and the new entry goes to the end of the list.
            ArrayList others = new ArrayList();
            for (JSONObject device : loadDevices(context)) {
                if (!StringsKt.equals(device.optString("name"), name, true)) {
                    others.add(device);
                }
            }
            saveDevices(context, CollectionsKt.plus(others, dev));
            return new Pair<>(true, "Added " + name + ", sir.");
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** Reads the saved device list; devices without a name are left out. */
    public static List<JSONObject> loadDevices(Context context) {
        try {
            // Mode 0 is the private mode. A missing key reads as an empty array.
            String stored = context.getSharedPreferences("lornerio_home", 0).getString("devices", "[]");
            JSONArray array = new JSONArray(stored != null ? stored : "[]");
            ArrayList<JSONObject> devices = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for entries that are not objects, so those are skipped.
                JSONObject device = array.optJSONObject(i);
                if (device != null) {
                    devices.add(device);
                }
            }
            ArrayList<JSONObject> named = new ArrayList<JSONObject>();
            for (JSONObject device : devices) {
                if (!StringsKt.isBlank(device.optString("name"))) {
                    named.add(device);
                }
            }
            return named;
        } catch (Exception e) {
            // Any parse failure of the stored text yields an empty list rather than an error, so
            // callers never see a broken store.
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Broadcasts a WiZ discovery ping, adds every bulb that answers and is not yet known,
     * and returns the addresses of all bulbs that answered.
     */
    public static List discoverBulbs(Context context) {
        // The set drops repeated answers from one address and keeps the order in which bulbs first
        // answered.
        Set answered = new LinkedHashSet();
        try (DatagramSocket socket = new DatagramSocket()) {
            // Broadcasting must be enabled explicitly before a datagram can be sent to the
            // broadcast address.
            socket.setBroadcast(true);
            socket.setSoTimeout(700);
            byte[] bytes = "{\"method\":\"getPilot\",\"params\":{}}".getBytes(Charsets.UTF_8);
            InetAddress broadcast = InetAddress.getByName(broadcastAddress);
            socket.send(new DatagramPacket(bytes, bytes.length, broadcast, 38899));
            // Each receive waits at most 700 ms and the loop stops once 2500 ms have passed since
            // sending. The last wait can start just before the deadline, so the total can reach
            // about 3.2 s.
            long deadline = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < deadline) {
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, 1024);
                try {
                    socket.receive(packet);
                    String host = packet.getAddress().getHostAddress();
                    // Only the sender's address is kept, and the reply content is not checked.
                    if (host != null) answered.add(host);
                } catch (SocketTimeoutException e) {
                    // no answer yet; keep listening until the deadline
                }
            }
        } catch (Exception e) {
            // discovery is best effort; go on with whatever answered
        }
        // Addresses come from the "ip" field. Relays have none, and optString gives "" for them,
        // which never equals a real address.
        List<JSONObject> devices = loadDevices(context);
        ArrayList knownAddresses = new ArrayList(devices.size());
        for (JSONObject device : devices) {
            knownAddresses.add(device.optString("ip"));
        }
        Set known = CollectionsKt.toSet(knownAddresses);
        Iterator it = answered.iterator();
        while (it.hasNext()) {
            String host = (String) it.next();
            if (!known.contains(host)) {
                // The device count is reloaded for each new bulb. With 3 devices saved, two new
                // bulbs become "bulb 4" and "bulb 5"; a number whose name is taken is skipped, so
                // no saved device is replaced.
                List<JSONObject> saved = loadDevices(context);
                Set<String> taken = new LinkedHashSet<>();
                for (JSONObject device : saved) taken.add(device.optString("name").toLowerCase(Locale.ROOT));
                int n = saved.size() + 1;
                while (taken.contains("bulb " + n)) n++;
                // addDevice checks the address shape again, guesses a kind from the name (here
                // "light") and saves the list.
                addDevice(context, "bulb " + n, "wiz", host, "");
            }
        }
        // Both known and newly added bulbs are returned, as address strings.
        return CollectionsKt.toList(answered);
    }

    /** Picks a 'kind' for a new device from its name: the first keyword pattern that fits
     *  the lowercased name decides; otherwise WiZ devices are "light" and the rest "switch". */
    public static String guessDeviceKind(String name, String defaultKind) {
        // Lowercasing with Locale.ROOT keeps the patterns matching the same on every device
        // locale.
        String lowerName = name.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Regex> entry : deviceKeywords.entrySet()) {
            String kind = entry.getKey();
            if (entry.getValue().containsMatchIn(lowerName)) {
                return kind;
            }
        }
        // Only the exact lowercase type "wiz" falls back to "light". Any other type, including
        // unknown ones, gets "switch".
        if (defaultKind.equals("wiz")) {
            return "light";
        }
        return "switch";
    }

    /** The confirmation text after an action. */
    public static String describeAction(String action, String name, Integer brightness, boolean colour) {
        // Switching on the hash first, then confirming with equals on the same word, picks the
        // text for "off", "open" and "close". A word with the same hash but different text still
        // falls through to the "on" text.
        int hashCode = action.hashCode();
        if (hashCode != 109935) {
            if (hashCode != 3417674) {
                if (hashCode == 94756344 && action.equals("close")) {
                    return "Locked the " + name + ", sir.";
                }
            } else if (action.equals("open")) {
                return "Opened the " + name + ", sir.";
            }
        } else if (action.equals("off")) {
            return "Turned off the " + name + ", sir.";
        }
        // Any other action, including "on", gets this text. For example, "on", "hall bulb", 70 and
        // colour true give "Turned on the hall bulb at 70 percent in colour, sir."
        return "Turned on the " + name + (brightness != null ? " at " + brightness + " percent" : "")
                + (colour ? " in colour" : "") + ", sir.";
    }

    /** Removes a device by name. */
    public static Pair<Boolean, String> removeDevice(Context context, String name) {
        List all = loadDevices(context);
        ArrayList keep = new ArrayList();
        Iterator it = all.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            JSONObject device = (JSONObject) next;
            // The given name is trimmed and compared ignoring case, and every device with that
            // name is removed, not just the first.
            if (!StringsKt.equals(device.optString("name"), StringsKt.trim(name).toString(), true)) {
                keep.add(next);
            }
        }
        // When the sizes are equal nothing matched, so the store is left untouched.
        if (keep.size() == all.size())
            return new Pair<>(false, "No device named " + name + ", sir.");
        saveDevices(context, keep);
        return new Pair<>(true, "Removed " + name + ", sir.");
    }

    /** Exports device names, types, kinds and addresses (not the control details). */
    public static JSONArray exportDevices(Context context) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject device : loadDevices(context)) {
            String addr = device.optString("ip");
            if (StringsKt.isBlank(addr)) {
                // a relay has no IP; use the scheme and host of its ON URL
                Pattern origin = Pattern.compile("^(https?://[^/]+).*$");
                addr = origin.matcher(device.optString("on_url")).replaceAll("$1");
            }
            out.put(new JSONObject().put("name", device.optString("name"))
                    .put("type", device.optString("type"))
                    .put("kind", device.optString("kind"))
                    .put("addr", addr));
        }
        return out;
    }

    /** Saves the device list back to the preferences. */
    public static void saveDevices(Context context, List<JSONObject> list) {
        JSONArray arr = new JSONArray();
        for (JSONObject device : list) {
            arr.put(device);
        }
        SharedPreferences.Editor ed = context.getSharedPreferences("lornerio_home", 0).edit();
        // The whole list replaces what was stored. commit writes synchronously, so a loadDevices
        // right after sees the new list.
        ed.putString("devices", arr.toString()).commit();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception propagates
        // unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
