/*
 * Builds a fresh JSON snapshot of the phone from Android system services and Build constants;
 * nothing is cached, so each call queries again.
 */
package device

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import org.json.JSONObject

object DeviceInfo {
    /** Battery percent, make, model, Android version, and RAM and storage sizes in kB. */
    @JvmStatic
    fun deviceInfo(context: Context): JSONObject {
        // BATTERY_PROPERTY_CAPACITY is the remaining charge in percent.
        val battery = (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val memory = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        // StatFs on the data directory measures internal storage; availableBytes is the space apps
        // can use.
        val storage = StatFs(Environment.getDataDirectory().path)
        // Sizes are divided by 1024 and truncated, so 8 GiB of RAM reads as 8388608 kB.
        return JSONObject().put("battery", battery).put("brand", Build.BRAND).put("model", Build.MODEL)
            .put("version", Build.VERSION.RELEASE)
            .put("ram_total_kb", memory.totalMem / 1024)
            .put("storage_free_kb", storage.availableBytes / 1024)
            .put("storage_total_kb", storage.totalBytes / 1024)
    }
}
