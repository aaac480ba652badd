/* Server stand-in: endpoints for events: lists, join and interest. */
package server;

class EventRoutes {

	static void register(final Server s) {
	}
}
