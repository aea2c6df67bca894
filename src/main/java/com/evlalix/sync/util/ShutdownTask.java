/*
 * Closes the shared client's pooled connections, then clears it so init builds anew.
 */
package com.evlalix.sync.util;

final class ShutdownTask implements Runnable {
    public void run() {
        HttpManager.client.getConnectionManager().shutdown();
        HttpManager.client = null;
    }
}
