package com.talbero.framework.test;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.net.httpserver.HttpServer;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

/** Stand-in for the host platform's REST test harness: serves the given resource packages on a local port. */
public class RestTester {

    private final String[] _packages;
    private HttpServer _server;
    private String _baseUri;

    /** @param inPackage the package of the resources to serve */
    public RestTester(@NotNull final String inPackage) {
        this(new String[]{inPackage});
    }

    /** @param inPackages the packages of the resources to serve */
    public RestTester(@NotNull final String[] inPackages) {
        _packages = inPackages.clone();
    }

    /** Starts serving the resources. */
    public void setUp() {
        try (ServerSocket socket = new ServerSocket(0)) {
            _baseUri = "http://localhost:" + socket.getLocalPort() + "/";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            _server = HttpServerFactory.create(_baseUri, new PackagesResourceConfig(_packages));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        _server.start();
    }

    /** Stops serving. */
    public void tearDown() {
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    /** @return the root resource of the served resources */
    public WebResource resource() {
        if (_baseUri == null) {
            throw new IllegalStateException("setUp() has not been called");
        }
        return Client.create().resource(_baseUri);
    }
}
