// Stand-in for the app's server, which can't be had: written from the client's own calls.
// This is the listening socket in front of StubServer's
// HttpServer. The client asks for voice files as BASE_URL + "/voice/...", i.e. a request
// target starting with "//", and the JDK HttpServer answers every such target with 400 before
// any handler runs. So each connection is read up to the end of its request head, leading
// slashes of the target are collapsed to one, "Connection: close" is set (one request per
// connection, so every request head passes through here), and the bytes are piped on to the
// HttpServer on an internal loopback port. All real work stays in StubServer.
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

final class SlashFront {
    private final ServerSocket listener;
    private final int backendPort;
    private final ExecutorService pool;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final Thread accept;

    SlashFront(int port, int backendPort, ExecutorService pool) throws IOException {
        this.backendPort = backendPort;
        this.pool = pool;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        accept = new Thread(this::acceptLoop, "stub-server-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * A listener closed while its thread waits in accept() is only closed once that thread has
     * left it, so the accept thread is waited for: then the port is free and no connection taken
     * meanwhile is left open.
     */
    void close() {
        closeQuietly(listener);
        try {
            accept.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Closeable c : open) closeQuietly(c);
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                open.add(client);
                pool.execute(() -> serve(client));
            } catch (Exception e) {
                if (listener.isClosed()) return;
            }
        }
    }

    private void serve(Socket client) {
        Socket backend = null;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            byte[] head = readHead(in);
            if (head == null) return;
            backend = new Socket(InetAddress.getLoopbackAddress(), backendPort);
            open.add(backend);
            backend.getOutputStream().write(rewrite(new String(head, StandardCharsets.ISO_8859_1)));
            Socket b = backend;
            pool.execute(() -> pipe(in, b)); // request body, if any
            backend.getInputStream().transferTo(client.getOutputStream());
        } catch (Exception ignored) {
            // connection dropped by either side
        } finally {
            closeQuietly(client);
            closeQuietly(backend);
            open.remove(client);
            if (backend != null) open.remove(backend);
        }
    }

    /** The bytes up to and including the blank line ending the request head; null at EOF. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, match = 0;
        while (match < 4 && (c = in.read()) != -1) {
            head.write(c);
            match = (c == (match % 2 == 0 ? '\r' : '\n')) ? match + 1 : (c == '\r' ? 1 : 0);
            if (head.size() > 65536) throw new IOException("request head too long");
        }
        return match == 4 ? head.toByteArray() : null;
    }

    private static byte[] rewrite(String head) {
        String[] lines = head.split("\r\n");
        StringBuilder out = new StringBuilder();
        String[] request = lines[0].split(" ", 3);
        if (request.length == 3) request[1] = request[1].replaceFirst("^//+", "/");
        out.append(String.join(" ", request)).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].isEmpty() || lines[i].regionMatches(true, 0, "Connection:", 0, 11)) continue;
            out.append(lines[i]).append("\r\n");
        }
        return out.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) != -1; ) out.write(buf, 0, n);
        } catch (IOException ignored) {
            // closed when the answer is done
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
