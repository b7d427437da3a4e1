// Stand-in for an RMBT test server, the far end of the speed test that com.pelnevel.speedtest
// runs through the at.rtr.rmbt.client stand-in; the real one can't be had here.
package org.pelnevel.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain TCP on 127.0.0.1, one thread per connection. Lines are ASCII ending in "\n"; data goes
 * in chunks of the size the client names, each ending in a 0 byte, the last one in 0xFF:
 * <pre>
 * S: RMBTSTUB 1
 * C: TOKEN &lt;test token&gt;          S: OK             (any non-empty token)
 * C: PING   S: PONG   C: OK        S: TIME &lt;ns from PONG sent to OK read&gt;
 * C: GETTIME &lt;ms&gt; &lt;chunk&gt;         S: chunks for ms milliseconds
 * C: PUT &lt;chunk&gt;                   S: OK, C: chunks, S: TIME &lt;ns&gt; BYTES &lt;bytes received&gt;
 * C: QUIT                          S: BYE
 * </pre>
 * Anything else, or a command before TOKEN, is answered with "ERR ..." and the connection closed.
 */
public class RmbtTestServer {
    private static final int TIMEOUT_MILLIS = 30000;
    private static final int MAX_CHUNK = 1 << 20;
    private static final long MAX_MILLIS = 60000;

    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket serverSocket;

    public RmbtTestServer() { }

    /** Listens on 127.0.0.1; port 0 picks a free one. */
    public void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "RmbtTestServer-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** -1 before start. */
    public int getPort() {
        ServerSocket s = serverSocket;
        return s != null ? s.getLocalPort() : -1;
    }

    /** Closes the listening socket and every open connection. */
    public void stop() {
        ServerSocket s = serverSocket;
        if (s != null) {
            close(s);
        }
        for (Socket connection : connections) {
            close(connection);
        }
    }

    private void acceptLoop() {
        ServerSocket s = serverSocket;
        while (!s.isClosed()) {
            try {
                Socket connection = s.accept();
                connections.add(connection);
                Thread worker = new Thread(() -> serve(connection), "RmbtTestServer-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket connection) {
        try (Socket s = connection) {
            s.setSoTimeout(TIMEOUT_MILLIS);
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            send(out, "RMBTSTUB 1");
            boolean authorized = false;
            String line;
            while ((line = readLine(in)) != null) {
                String[] parts = line.trim().split(" +");
                String command = parts[0];
                if (command.equals("QUIT")) {
                    send(out, "BYE");
                    return;
                } else if (command.equals("TOKEN") && parts.length == 2) {
                    authorized = true;
                    send(out, "OK");
                } else if (!authorized) {
                    send(out, "ERR no token");
                    return;
                } else if (command.equals("PING")) {
                    send(out, "PONG");
                    long start = System.nanoTime();
                    if (!"OK".equals(readLine(in))) {
                        return;
                    }
                    send(out, "TIME " + (System.nanoTime() - start));
                } else if (command.equals("GETTIME") && parts.length == 3) {
                    long millis = Long.parseLong(parts[1]);
                    int chunk = Integer.parseInt(parts[2]);
                    if (millis < 0 || millis > MAX_MILLIS || chunk < 1 || chunk > MAX_CHUNK) {
                        send(out, "ERR bad GETTIME");
                        return;
                    }
                    sendData(out, millis, chunk);
                } else if (command.equals("PUT") && parts.length == 2) {
                    int chunk = Integer.parseInt(parts[1]);
                    if (chunk < 1 || chunk > MAX_CHUNK) {
                        send(out, "ERR bad PUT");
                        return;
                    }
                    send(out, "OK");
                    receiveData(in, out, chunk);
                } else {
                    send(out, "ERR unknown command");
                    return;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // client gone, timed out or sent a broken number: drop the connection
        } finally {
            connections.remove(connection);
        }
    }

    private static void sendData(OutputStream out, long millis, int chunkSize) throws IOException {
        byte[] chunk = new byte[chunkSize];
        long end = System.nanoTime() + millis * 1_000_000L;
        boolean last;
        do {
            last = System.nanoTime() >= end;
            chunk[chunkSize - 1] = last ? (byte) 0xFF : 0;
            out.write(chunk);
        } while (!last);
        out.flush();
    }

    private static void receiveData(DataInputStream in, OutputStream out, int chunkSize) throws IOException {
        byte[] chunk = new byte[chunkSize];
        long start = System.nanoTime();
        long bytes = 0;
        do {
            in.readFully(chunk);
            bytes += chunkSize;
        } while (chunk[chunkSize - 1] == 0);
        send(out, "TIME " + (System.nanoTime() - start) + " BYTES " + bytes);
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** One line without its end, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return line.length() > 0 ? line.toString() : null;
            }
            if (b != '\r' && line.length() < 1024) {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignore) {
            // nothing more to do
        }
    }

    /** Usage: RmbtTestServer [port]; runs until killed. */
    public static void main(String[] args) throws Exception {
        RmbtTestServer server = new RmbtTestServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("RMBT test server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
