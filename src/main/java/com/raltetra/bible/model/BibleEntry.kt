package com.raltetra.bible.model

/** A Bible version known to the app besides the bundled ones (a module), named by its identifier. */
class BibleEntry(val identifier: String)
