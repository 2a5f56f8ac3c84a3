package net.soltezo

import okhttp3.Route

/**
 * A blacklist of failed routes to avoid when creating a new route.
 */
class RouteDatabase {

        /**
         * Insertion-ordered set; every access goes through a synchronized method, so threads share
         * one consistent set of failed routes.
         */
        private val failedRoutes: MutableSet<Route> = LinkedHashSet<Route>()

        @Synchronized
        fun removeFailedRoute(route: Route) {
            failedRoutes.remove(route)
        }

        /** Records a failure connecting to `route`.  */
        @Synchronized
        fun addFailedRoute(failedRoute: Route) {
            failedRoutes.add(failedRoute)
        }

        /** Returns true if `route` has failed recently and should be avoided.  */
        @Synchronized
        fun containsFailedRoute(route: Route): Boolean {
            return failedRoutes.contains(route)
        }
    }
