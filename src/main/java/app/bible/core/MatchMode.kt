package app.bible.core

/*
* Defines the different types of match modes
*/
enum class MatchMode { ANY, WHOLE, EXACT }
