package com.cn21.ued.apm.instrumentation;

import java.net.URLConnection;

/**
 * The APM's hook for URLConnections opened by the app's code (instrumented call sites pass the
 * connection through here). Connections are handed back unchanged: only okhttp calls are traced.
 */
public final class HttpInstrumentation {

    private HttpInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
