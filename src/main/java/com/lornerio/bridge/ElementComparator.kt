package com.lornerio.bridge

/** Orders screen elements; kind 2 (YouTube result cards) reads top to bottom, then left to right. */
class ElementComparator(kind: Int) : Comparator<ScreenElement> {
    override fun compare(a: ScreenElement, b: ScreenElement): Int =
        if (a.top != b.top) a.top.compareTo(b.top) else a.left.compareTo(b.left)
}
