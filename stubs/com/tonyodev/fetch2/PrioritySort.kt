// Stand-in for Fetch2's PrioritySort (fetch2, not served by any registry): the order of a sorted query.
package com.tonyodev.fetch2

enum class PrioritySort { ASC, DESC }
