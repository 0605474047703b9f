package com.lornerio.bridge

import android.view.View
import android.view.WindowInsets

/** Pads the HUD clear of the status and navigation bars. */
class InsetsPaddingListener : View.OnApplyWindowInsetsListener {
    @Suppress("DEPRECATION")
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
            insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        return insets
    }
}
