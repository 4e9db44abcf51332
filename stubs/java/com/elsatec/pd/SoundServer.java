package com.elsatec.pd;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the soundboard's web server, which cannot be had here: serves the files of one
 * folder (stubs/sounds, plain generated tones) over HTTP on this machine's loopback, as
 * audio/wav, and answers 404 for a file it does not have.
 */
public final class SoundServer {
    private final HttpServer server;

    private SoundServer(HttpServer server) {
        this.server = server;
    }

    /** Serves the folder at the port; the playlist's source names the same port. */
    public static SoundServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            exchange.getResponseHeaders().set("Content-Type", file.isFile() ? "audio/wav" : "text/plain");
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new SoundServer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
