/*
 * The display's side for the tests: one HTTP/1.1 request a connection, sent from the display's
 * address to the phone's relay, over TLS that trusts any certificate or over plain HTTP. It keeps
 * the cookie that pairing sets.
 */
package app.qualarel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class Display {
    static final String PHONE = "10.87.0.1";

    final String address;
    final boolean tls;
    String cookie;

    Display(String address, boolean tls) {
        this.address = address;
        this.tls = tls;
    }

    static final class Response {
        int status;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    Socket connect() throws Exception {
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(address, 0));
        socket.connect(new InetSocketAddress(PHONE, 8765), 5000);
        socket.setSoTimeout(60_000);
        if (!tls) return socket;
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLSocket secure = (SSLSocket) context.getSocketFactory()
            .createSocket(socket, PHONE, 8765, true);
        secure.startHandshake();
        return secure;
    }

    /** Sends one request; extra headers come as "Name: value" strings. */
    Response send(String method, String path, String body, String... headers) throws Exception {
        try (Socket socket = connect()) {
            // Host and X-Drift are sent as a display's page sends them unless given.
            String given = String.join("\n", headers);
            StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\n");
            if (!given.contains("Host:")) request.append("Host: " + PHONE + ":8765\r\n");
            if (cookie != null) request.append("Cookie: ").append(cookie).append("\r\n");
            for (String header : headers) request.append(header).append("\r\n");
            if (body != null) {
                if (!given.contains("X-Drift:")) request.append("X-Drift: 1\r\n");
                request.append("Content-Length: ").append(body.length()).append("\r\n");
            }
            request.append("\r\n").append(body == null ? "" : body);
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return read(socket.getInputStream());
        }
    }

    Response read(InputStream in) throws Exception {
        Response response = new Response();
        String[] first = line(in).split(" ");
        response.status = Integer.parseInt(first[1]);
        for (String line; !(line = line(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            response.headers.put(line.substring(0, colon).toLowerCase(),
                line.substring(colon + 1).trim());
        }
        String set = response.headers.get("set-cookie");
        if (set != null) cookie = set.substring(0, set.indexOf(';'));
        response.body = in.readAllBytes();
        return response;
    }

    static String line(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int value; (value = in.read()) != '\n'; ) {
            if (value < 0) throw new java.io.EOFException();
            if (value != '\r') line.write(value);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
