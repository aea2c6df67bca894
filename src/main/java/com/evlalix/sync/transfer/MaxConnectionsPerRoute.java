/*
 * Connection pool rule that allows at most ten simultaneous connections per route, whatever
 * account is passed in.
 */
package com.evlalix.sync.transfer;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

class MaxConnectionsPerRoute implements ConnPerRoute {
	
	final ServerAccount client;
	
	MaxConnectionsPerRoute(ServerAccount c) {
		client = c;
	}
	
	public int getMaxForRoute(HttpRoute route) {
        return 10;
    }
}
