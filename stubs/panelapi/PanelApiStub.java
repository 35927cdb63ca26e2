/*
 * A plain stand-in for the panel API (https://api.service.example/api/ and its staging host), the
 * cloud service that commands alarm panels, which can't be had here. It holds one panel:
 * GET v1/panel, GET v1/areas and PUT v1/panel/mode/1/MODE, each for the token it was started with
 * (any other ABODE-API-KEY gets 401). It listens on a free loopback port as the JVM's HTTPS proxy:
 * it answers CONNECT, then serves TLS itself with stubs/panelapi.p12, whose certificate names both
 * hosts (the JVM trusts it through javax.net.ssl.trustStore).
 */
package panelapi;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PanelApiStub implements AutoCloseable {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final String token;
    private final int homeExitDelay;
    private final int awayExitDelay;
    private final ServerSocket server;
    private final SSLSocketFactory tls;

    /** The panel's mode, as PUT v1/panel/mode/1/MODE leaves it. */
    public volatile String mode;
    /** The host named by each CONNECT, in order. */
    public final List<String> hosts = new CopyOnWriteArrayList<>();

    /** Starts the stand-in and points the JVM's HTTPS proxy at it. */
    public PanelApiStub(String token, String mode, int homeExitDelay, int awayExitDelay) throws Exception {
        this.token = token;
        this.mode = mode;
        this.homeExitDelay = homeExitDelay;
        this.awayExitDelay = awayExitDelay;

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/panelapi.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();

        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "panel-api-stub");
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty("https.proxyHost", server.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", Integer.toString(server.getLocalPort()));
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket plain) {
        try (Socket socket = plain) {
            // CONNECT host:443 HTTP/1.1
            String host = readHead(socket.getInputStream()).split(" ")[1].split(":")[0];
            hosts.add(host);
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true);
            ssl.setUseClientMode(false);
            serve(ssl);
            ssl.close();
        } catch (IOException | RuntimeException ex) {
            System.err.println("panel API stand-in: " + ex);
        }
    }

    private void serve(Socket ssl) throws IOException {
        InputStream in = ssl.getInputStream();
        String[] head = readHead(in).split("\r\n");
        String[] request = head[0].split(" ");
        String method = request[0];
        String path = request[1].replaceFirst("^/api/", "");
        String key = null;
        int length = 0;
        for (String header : head) {
            String[] field = header.split(":", 2);
            if (field[0].equalsIgnoreCase("ABODE-API-KEY")) key = field[1].trim();
            if (field[0].equalsIgnoreCase("Content-Length")) length = Integer.parseInt(field[1].trim());
        }
        in.readNBytes(length);

        int status = 200;
        String body;
        if (!token.equals(key)) {
            status = 401;
            body = "{\"message\":\"unauthorized\"}";
        } else if (method.equals("GET") && path.equals("v1/panel")) {
            body = "{\"mode\":{\"area_1\":\"" + mode + "\"}}";
        } else if (method.equals("GET") && path.equals("v1/areas")) {
            body = "{\"area_1\":{\"home_exit_delay\":" + homeExitDelay + ",\"away_exit_delay\":" + awayExitDelay + "}}";
        } else if (method.equals("PUT") && path.startsWith("v1/panel/mode/1/")) {
            mode = path.substring("v1/panel/mode/1/".length());
            body = "{}";
        } else {
            status = 404;
            body = "{\"message\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = ssl.getOutputStream();
        out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** Reads up to the blank line that ends a request's head, byte by byte so that nothing after it is taken. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) return text;
        }
        throw new IOException("connection closed in the request head");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
