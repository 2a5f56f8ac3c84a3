/*
 * Names the three kinds of source a skin's background can come from.
 */
package app.bible

enum class BackgroundType {
    RESOURCE,
    COLOR,
    FILE
}
