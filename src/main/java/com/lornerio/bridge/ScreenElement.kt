package com.lornerio.bridge

/** One element read from the screen (or a page), with its bounds in screen pixels. */
class ScreenElement(
    @JvmField val text: String,
    @JvmField val contentDescription: String,
    @JvmField val viewId: String,
    @JvmField val className: String,
    @JvmField val hint: String,
    @JvmField val href: String,
    @JvmField val value: String,
    @JvmField val editable: Boolean,
    @JvmField val clickable: Boolean,
    @JvmField val left: Int,
    @JvmField val top: Int,
    @JvmField val right: Int,
    @JvmField val bottom: Int,
) {
    fun centerY(): Int = (top + bottom) / 2

    /** What a user sees on it: the text, else the content description. */
    fun visibleText(): String = text.ifBlank { contentDescription }
}
