/*
 * Stand-in for the SDK's servers, which can't be had here: the key config, log, user-id and
 * install servers (http, port 80) and the account login and payment servers (https, port 443).
 * stubs/hosts points their names at this machine; the build makes the https certificate
 * (target/stub-keystore.p12). The pay server, a billing service's, answers unpaid unless a test's
 * own call sets it (acceptPayments). It prints a line for each request that it takes or refuses.
 * Run it alone from the project root, as root, after a build: java stubs/stub/StubServer.java
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** The key that the SDK encrypts event values with (Php2EncryptOperate). */
    private static final byte[] EVENT_KEY = "calsario-evt-key".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern PURCHASE = Pattern.compile(
            "^\\s*\\{.*\"productId\"\\s*:\\s*\"[^\"]+\".*\\}\\s*$", Pattern.DOTALL);
    private static final Pattern TOKEN = Pattern.compile("\"purchaseToken\"\\s*:\\s*\"[^\"]+\"");

    /** Each event taken by the log server: its fields, the value decrypted. */
    public static final List<Map<String, String>> EVENTS = Collections.synchronizedList(new ArrayList<>());
    /** Each install report taken. */
    public static final List<Map<String, String>> INSTALLS = Collections.synchronizedList(new ArrayList<>());
    /** Each payment taken. */
    public static final List<Map<String, String>> PAYMENTS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> USERS = new HashMap<>();
    private static final Map<String, String> PLAYERS = new HashMap<>();
    private static HttpServer sHttp;
    /** Whether the pay server takes purchases: only a test's own call sets it; unpaid otherwise. */
    private static volatile boolean sAcceptPayments;

    /** A test's own call: the pay server takes well-formed purchases (true) or answers unpaid (false). */
    public static void acceptPayments(boolean accept) {
        sAcceptPayments = accept;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stub] servers running on 127.0.0.1:80 and :443");
    }

    public static synchronized void start() throws Exception {
        if (sHttp != null) {
            return;
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        route(http, "/tracking_sdk_conf.lua", StubServer::config);
        route(http, "/log", StubServer::log);
        route(http, "/userRegister", StubServer::register);
        route(http, "/install", StubServer::install);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        route(https, "/v1.0/account/log", StubServer::login);
        route(https, "/pay/ggdirectpay", StubServer::pay);
        http.start();
        https.start();
        sHttp = http;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Answers a form POST (or a query string) with what the handler makes of its fields. */
    private static void route(HttpServer server, String path, Function<Map<String, String>, String> handler) {
        server.createContext(path, (HttpExchange ex) -> {
            byte[] out;
            try {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (ex.getRequestURI().getRawQuery() != null) {
                    form = ex.getRequestURI().getRawQuery() + "&" + form;
                }
                Map<String, String> fields = new HashMap<>();
                for (String pair : form.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
                out = handler.apply(fields).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, out.length);
            } catch (RuntimeException e) {
                say(path + ": refused, " + e);
                out = new byte[0];
                ex.sendResponseHeaders(400, -1);
            }
            try (OutputStream body = ex.getResponseBody()) {
                body.write(out);
            }
        });
    }

    private static void say(String line) {
        System.out.println("[stub] " + line);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The key config of the product asked for, from stubs/keyconfig.properties; "null" for others. */
    private static String config(Map<String, String> form) {
        Properties configs = new Properties();
        try (FileReader in = new FileReader(System.getProperty("stub.dir", "stubs") + "/keyconfig.properties")) {
            configs.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String product = form.get("product_id");
        String config = configs.getProperty(String.valueOf(product));
        say("config: product " + product + (config == null ? " unknown, refused" : " served"));
        return config == null ? "null" : config;
    }

    /** Takes uploaded events, one a line, their fields split by \1, and answers with its clock. */
    private static String log(Map<String, String> form) {
        String product = form.get("product_id");
        String data = form.get("data");
        if (empty(product) || empty(data)) {
            say("log: refused, no product or no events");
            return "{\"content\":\"error\"}";
        }
        List<Map<String, String>> taken = new ArrayList<>();
        for (String line : data.split("\n")) {
            String[] f = line.split("\1", -1);
            String value = f.length == 6 ? decrypt(f[4]) : null;
            if (value == null) {
                say("log: refused, bad event " + line.replace('\1', '|'));
                return "{\"content\":\"error\"}";
            }
            Map<String, String> event = new HashMap<>();
            event.put("product", product);
            event.put("net", f[0]);
            event.put("type", f[1]);
            event.put("date", f[2]);
            event.put("key", f[3]);
            event.put("value", value);
            event.put("gid", f[5]);
            taken.add(event);
        }
        for (Map<String, String> event : taken) {
            say("log: product " + product + " event " + event.get("key") + " type " + event.get("type")
                    + " value " + event.get("value") + " gid " + event.get("gid"));
        }
        EVENTS.addAll(taken);
        return "{\"content\":\"ok\",\"date\":" + System.currentTimeMillis() + "}";
    }

    /** @return the plain value ("" stays ""), or null when it wasn't encrypted with the SDK's key */
    private static String decrypt(String value) {
        if (value.isEmpty()) {
            return value;
        }
        try {
            byte[] in = Base64.getDecoder().decode(value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(EVENT_KEY, "AES"), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Gives each device of a product one user id; statusCode 200 for a new one, 201 for a known one. */
    private static synchronized String register(Map<String, String> form) {
        String device = form.get("android_id");
        String product = form.get("product_id");
        if (empty(device) || empty(product)) {
            say("userRegister: refused, no device or product");
            return "{\"success\":false,\"statusCode\":400}";
        }
        String key = product + "/" + device;
        boolean known = USERS.containsKey(key);
        if (!known) {
            USERS.put(key, "u" + (100000 + USERS.size()));
        }
        say("userRegister: device " + device + " -> " + USERS.get(key) + (known ? " (known)" : " (new)"));
        return "{\"success\":true,\"userId\":\"" + USERS.get(key) + "\",\"statusCode\":" + (known ? 201 : 200) + "}";
    }

    private static String install(Map<String, String> form) {
        if (empty(form.get("product_id"))) {
            say("install: refused, no product");
            return "error";
        }
        say("install: product " + form.get("product_id") + " promotion " + form.get("promotion_id")
                + " subc " + form.get("subc_id") + " referrer " + form.get("referrer"));
        INSTALLS.add(form);
        return "ok";
    }

    /** Logs a guest (type 0, by game player and device) or a Facebook player (type 2, by open id). */
    private static synchronized String login(Map<String, String> form) {
        String type = form.get("type");
        String account;
        if ("0".equals(type) && !empty(form.get("game_key")) && !empty(form.get("android_id"))) {
            account = "guest/" + form.get("product_id") + "/" + form.get("android_id") + "/" + form.get("game_key");
        } else if ("2".equals(type) && !empty(form.get("open_id")) && !empty(form.get("open_token"))) {
            account = "facebook/" + form.get("open_id");
        } else {
            say("account login: refused, type " + type + " without its credentials");
            return "{\"code\":1,\"msg\":\"bad credentials\"}";
        }
        if (!PLAYERS.containsKey(account)) {
            PLAYERS.put(account, "p" + (PLAYERS.size() + 1));
        }
        String player = PLAYERS.get(account);
        String gamePlayer = form.get("product_id") + "-" + player;
        say("account login: " + account + " -> " + player + ", " + gamePlayer);
        return "{\"code\":0,\"playerId\":\"" + player + "\",\"gamePlayerId\":\"" + gamePlayer + "\"}";
    }

    /** Answers unpaid unless a test accepts payments; then takes a signed purchase's JSON. */
    private static String pay(Map<String, String> form) {
        String original = form.get("original");
        if (!sAcceptPayments) {
            say("pay: unpaid, player " + form.get("cp_player_id") + " purchase " + original);
            return "{\"code\":100,\"msg\":\"unpaid\"}";
        }
        if (empty(form.get("signature"))) {
            say("pay: refused, no signature");
            return "{\"code\":101,\"msg\":\"no signature\"}";
        }
        if (original == null || !PURCHASE.matcher(original).matches() || !TOKEN.matcher(original).find()) {
            say("pay: refused, original is not a purchase: " + original);
            return "{\"code\":102,\"msg\":\"bad original\"}";
        }
        say("pay: player " + form.get("cp_player_id") + " product " + form.get("product_id") + " purchase " + original);
        PAYMENTS.add(form);
        return "{\"code\":0}";
    }
}
