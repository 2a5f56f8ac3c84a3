package net.soltezo

import l8.h0_2

/**
 * A blacklist of failed routes to avoid when creating a new route.
 */
class RouteDatabase {

        /**
         * Insertion-ordered set; every access goes through a synchronized method, so threads share
         * one consistent set of failed routes.
         */
        private val failedRoutes: MutableSet<h0_2> = LinkedHashSet<h0_2>()

        @Synchronized
        fun removeFailedRoute(route: h0_2) {
            failedRoutes.remove(route)
        }

        /** Records a failure connecting to `route`.  */
        @Synchronized
        fun addFailedRoute(failedRoute: h0_2) {
            failedRoutes.add(failedRoute)
        }

        /** Returns true if `route` has failed recently and should be avoided.  */
        @Synchronized
        fun containsFailedRoute(route: h0_2): Boolean {
            return failedRoutes.contains(route)
        }
    }
