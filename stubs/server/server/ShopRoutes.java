/* Server stand-in: endpoints for shop home, hot list, product lookup and search, categories, brands, promotions, overseas, product grids, favourites toggle. */
package server;

class ShopRoutes {

	static void register(final Server s) {
	}
}
