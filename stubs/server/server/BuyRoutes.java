/* Server stand-in: endpoints for cart, addresses, express fee, orders, coupons, favourites list, credit. */
package server;

class BuyRoutes {

	static void register(final Server s) {
	}
}
