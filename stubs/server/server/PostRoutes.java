/* Server stand-in: endpoints for articles, reviews, ads, posts, comments, praises, unread messages. */
package server;

class PostRoutes {

	static void register(final Server s) {
	}
}
