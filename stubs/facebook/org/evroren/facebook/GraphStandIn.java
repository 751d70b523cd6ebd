/*
 * A plain stand-in for Facebook's Graph API and profile pages, not the real thing (the tests
 * cannot reach Facebook). It answers over HTTPS on 127.0.0.1:443 the requests FacebookSocialNetwork
 * sends, from what each request carries, by plain rules:
 * - a token is valid when it is "EAA" followed by letters and digits; any other token gets the
 *   Graph's OAuthException (code 190, status 400);
 * - the user of a token has a 15-digit id taken from the token's SHA-256 (see userId);
 * - the user of an id has each digit written as a letter ('0' as a, ... '9' as j): the first half
 *   is the first name, the rest the last name, and the username is both, lower case, with a dot
 *   between (see firstName, lastName, username); the email is the username at example.com.
 * graph.facebook.com: GET /me?fields=..&access_token=T, GET /ID?fields=..&access_token=T (the
 * fields asked for, with the id) and GET /NAME/picture?width=W&height=H (a PNG of one colour taken
 * from the name). www.facebook.com: GET /ID redirects to /USERNAME, which is a page; other paths
 * are not found.
 * The JVM reaches it through -Djdk.net.hosts.file=stubs/facebook/hosts and trusts its certificate
 * (stubs/facebook/keystore.p12) through -Djavax.net.ssl.trustStore=stubs/facebook/truststore.p12.
 * The tests start it in-process; binding port 443 needs root.
 */
package org.evroren.facebook;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GraphStandIn {
    private static final String LOG_TAG = "GraphStandIn";
    private static final boolean DEBUG = false;

    public static final String HOST = "127.0.0.1";

    public static final int PORT = 443;

    static final String KEY_STORE = "stubs/facebook/keystore.p12";

    static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();

    static final String GRAPH_HOST = "graph.facebook.com";

    static final String WWW_HOST = "www.facebook.com";

    static final int DEFAULT_PICTURE_SIZE = 50;

    private HttpsServer mServer;

    /**
     * Starts listening on 127.0.0.1:443 with the certificate of stubs/facebook/keystore.p12.
     */
    public void start() throws Exception {
        if (DEBUG) {
            System.out.println(LOG_TAG + " start");
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    GraphStandIn.this.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        if (DEBUG) {
            System.out.println(LOG_TAG + " stop");
        }

        mServer.stop(0);
    }

    //
    // The rules
    //

    public static boolean isValidToken(String token) {

        return token != null && token.matches("EAA[A-Za-z0-9]+");
    }

    /**
     * The id of the user of a token: "1" and 14 digits from the token's SHA-256.
     */
    public static String userId(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));

            return String.format(Locale.ROOT, "1%014d", Math.floorMod(ByteBuffer.wrap(digest).getLong(), 100000000000000L));

        } catch (NoSuchAlgorithmException exception) {

            throw new IllegalStateException(exception);
        }
    }

    public static String firstName(String id) {

        return capitalize(letters(id.substring(0, id.length() / 2)));
    }

    public static String lastName(String id) {

        return capitalize(letters(id.substring(id.length() / 2)));
    }

    public static String username(String id) {

        return (firstName(id) + "." + lastName(id)).toLowerCase(Locale.ROOT);
    }

    //
    // Private methods
    //

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (DEBUG) {
            System.out.println(LOG_TAG + " handle: host=" + host + " path=" + path + " query=" + query);
        }

        String[] parts = path.substring(1).split("/");
        if (GRAPH_HOST.equals(host)) {
            if (parts.length == 2 && "picture".equals(parts[1])) {
                sendPicture(exchange, parts[0], query);

            } else if (parts.length == 1 && ("me".equals(parts[0]) || isId(parts[0]))) {
                String token = query.get("access_token");
                if (!isValidToken(token)) {
                    sendJson(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
                } else {
                    sendUser(exchange, "me".equals(parts[0]) ? userId(token) : parts[0], query.get("fields"));
                }

            } else {
                sendJson(exchange, 404, "{\"error\":{\"message\":\"Unknown path components: " + path + "\",\"type\":\"OAuthException\",\"code\":2500}}");
            }

        } else if (WWW_HOST.equals(host) && parts.length == 1 && isId(parts[0])) {
            exchange.getResponseHeaders().set("Location", "https://" + WWW_HOST + "/" + username(parts[0]));
            exchange.sendResponseHeaders(302, -1);

        } else if (WWW_HOST.equals(host) && parts.length == 1 && parts[0].matches("[a-j]+\\.[a-j]+")) {
            send(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + parts[0] + "</body></html>").getBytes(StandardCharsets.UTF_8));

        } else {
            send(exchange, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendUser(HttpExchange exchange, String id, String fields) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        values.put("first_name", firstName(id));
        values.put("last_name", lastName(id));
        values.put("username", username(id));
        values.put("email", username(id) + "@example.com");

        StringBuilder json = new StringBuilder("{");
        if (fields != null) {
            for (String field : fields.split(",")) {
                if (values.containsKey(field)) {
                    json.append('"').append(field).append("\":\"").append(values.get(field)).append("\",");
                }
            }
        }
        json.append("\"id\":\"").append(id).append("\"}");
        sendJson(exchange, 200, json.toString());
    }

    private static void sendPicture(HttpExchange exchange, String name, Map<String, String> query) throws IOException {
        int width = query.containsKey("width") ? Integer.parseInt(query.get("width")) : DEFAULT_PICTURE_SIZE;
        int height = query.containsKey("height") ? Integer.parseInt(query.get("height")) : DEFAULT_PICTURE_SIZE;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xffffff).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equal = pair.indexOf('=');
                if (equal > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equal), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8));
                }
            }
        }

        return query;
    }

    private static boolean isId(String part) {

        return part.matches("[0-9]+");
    }

    private static String letters(String digits) {
        StringBuilder letters = new StringBuilder();
        for (char digit : digits.toCharArray()) {
            letters.append((char) ('a' + digit - '0'));
        }

        return letters.toString();
    }

    private static String capitalize(String name) {

        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
