package com.raltetra.bible.model

/** Settings that come with a Bible version (Bible.extra). */
class VersionPreset
