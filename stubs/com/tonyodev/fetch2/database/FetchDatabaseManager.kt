// Stand-in for Fetch2's FetchDatabaseManager (fetch2, not served by any registry): the store behind a
// DownloadDatabase. This app's Fetch keeps its downloads in memory, so no member is called on it.
package com.tonyodev.fetch2.database

interface FetchDatabaseManager
