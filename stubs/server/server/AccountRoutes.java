/* Server stand-in: endpoints for login, SMS codes, register, profile saves, password change. */
package server;

class AccountRoutes {

	static void register(final Server s) {
	}
}
