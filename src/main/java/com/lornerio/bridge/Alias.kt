package com.lornerio.bridge

/** A spoken app name and the packages that may stand for it, best first. */
class Alias(@JvmField val name: String, @JvmField val packages: List<String>)
