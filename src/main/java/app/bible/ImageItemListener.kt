package app.bible

/**
 * Listener slot of ImageAdapter; the activity detaches it (sets null) when it pauses.
 */
interface ImageItemListener
