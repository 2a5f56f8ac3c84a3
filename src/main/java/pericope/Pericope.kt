package pericope

/** A section heading of a module Bible chapter, shown before the verse it belongs to. */
class Pericope(val title: String)
