/*
 * Serves requests for the appassets.lornerio host from the app's bundled assets and leaves every
 * other host to the WebView. When the page renderer dies, it detaches and destroys the dead
 * WebView, then recreates the HUD activity.
 */
package com.lornerio.bridge

import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/** Serves https://appassets.lornerio/ from the app's assets; a dead page renderer restarts the HUD. */
class HudWebViewClient(val activity: HudActivity, val root: FrameLayout) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        // Returning null lets the WebView load any other host itself.
        if (url.host != "appassets.lornerio") return null
        val path = (url.path ?: "").removePrefix("/")
        // For "js/app.js" the extension looked up is "js"; when the map knows no type, text/html
        // is used.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.')) ?: "text/html"
        return try {
            WebResourceResponse(mime, "utf-8", activity.assets.open(path))
        } catch (e: Exception) {
            // A missing or unreadable asset answers 404 instead of throwing into the WebView.
            WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null)
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        root.removeView(view)
        view.destroy()
        activity.recreate()
        // True tells the WebView the crash was handled, so the app process is not killed.
        return true
    }
}
