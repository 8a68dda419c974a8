package com.pridanor.selfie360;

import backend.BackendServer;

import java.io.IOException;

/**
 * One backend stand-in per test run, on a free port of 127.0.0.1, with "admin" as its admin
 * username; the app reaches it through the setting selfie360.server.
 */
public final class TestBackend {
    private static BackendServer server;

    private TestBackend() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            try {
                server = BackendServer.start(0, "admin");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("selfie360.server", server.getUrl());
        }
        return server;
    }
}
