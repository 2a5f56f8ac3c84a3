package core

/**
 * True when the text is not empty and every character is an ASCII digit, so "123" is numeric
 * while "G123", "<123>" and "" are not.
 */
fun String.isNumeric(): Boolean = isNotEmpty() && all { it in '0'..'9' }
