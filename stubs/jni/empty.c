/* Stand-in for the app's native core (simulated cameras), not the real library.
 * Built into the empty libIOTCAPIs.so, libRDTAPIs.so and libnetmgr.so: the Java loads them,
 * nothing calls into them. */
int p2pmaster_stub_empty_lib;
