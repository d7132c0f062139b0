// Stands in for the servers the game's Java side talks to: the analytics upload server
// (com.valnetec.analyse.UploadManager posts there) and the redeem-code server
// (com.valnetec.redeem.CCRedeemInstance asks it). One HTTP server on loopback.
package com.valnetec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * POST /upload: the body is zlib-deflated UTF-8 JSON (as com.valnetec.analyse.Compressor packs it);
 * it is unpacked, kept and printed, and answered 200.
 * GET /exchangecodeValidation/?code=..&timestamp=..&status=..: a known unused code is answered
 * {"status":"ok","info":..,"sign":..} signed over "info,timestamp" with the secret; a used code
 * "code used", an unknown one "code invalid", both with an empty info; status=used marks a known
 * code used.
 */
public class StandInServer {
    private final HttpServer server;
    private final String secret;
    private final Map<String, String> codes;
    private final Set<String> usedCodes = new HashSet<String>();
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(int port, String secret, Map<String, String> codes) throws IOException {
        this.secret = secret;
        this.codes = new HashMap<String, String>(codes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/exchangecodeValidation/", this::redeem);
        server.start();
    }

    /** port 0 takes a free port */
    public static StandInServer start(int port, String secret, Map<String, String> codes) throws IOException {
        return new StandInServer(port, secret, codes);
    }

    public String uploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public String redeemUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/exchangecodeValidation/?";
    }

    /** the unpacked upload bodies, in arrival order */
    public List<String> uploads() {
        return uploads;
    }

    public synchronized boolean isUsed(String code) {
        return usedCodes.contains(code);
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = inflate(exchange.getRequestBody().readAllBytes());
        } catch (DataFormatException e) {
            System.out.println("server: upload not packed: " + e.getMessage());
            answer(exchange, 400, "bad data");
            return;
        }
        uploads.add(body);
        System.out.println("server: upload " + body);
        answer(exchange, 200, "ok");
    }

    private synchronized void redeem(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String code = query.get("code");
        String info = codes.get(code);
        String reply;
        if (info == null) {
            reply = "{\"status\":\"code invalid\",\"info\":\"\"}";
        } else if ("used".equals(query.get("status"))) {
            usedCodes.add(code);
            reply = "{\"status\":\"ok\"}";
        } else if (usedCodes.contains(code)) {
            reply = "{\"status\":\"code used\",\"info\":\"\"}";
        } else {
            String sign = sign(info + "," + query.get("timestamp"), secret);
            reply = "{\"status\":\"ok\",\"info\":" + quote(info) + ",\"sign\":" + quote(sign) + "}";
        }
        System.out.println("server: redeem " + code + " (" + query.get("status") + ") -> " + reply);
        answer(exchange, 200, reply);
    }

    /** the hash CCRedeemInstance.signWithText checks: a rolling code of the text, then MD5 of code + secret */
    static String sign(String text, String secret) {
        long code = 0;
        for (int i = text.length() - 1; i >= 0; --i) {
            long c = text.charAt(i);
            code = ((code << 6) & 0xfffffff) + c + (c << 14);
            long point = code & 0xfe00000;
            if (point != 0) {
                code ^= (point >> 21);
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((code + secret).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("truncated data");
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** args: port secret [CODE=info ...] */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: StandInServer <port> <secret> [CODE=info ...]");
            return;
        }
        Map<String, String> codes = new LinkedHashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            codes.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
        }
        StandInServer s = start(Integer.parseInt(args[0]), args[1], codes);
        System.out.println("server: codes " + codes.keySet() + "; point the game at it with");
        System.out.println("  -D" + "analyse.uploadUrl=" + s.uploadUrl() + " -D" + "redeem.serverUrl=" + s.redeemUrl());
    }
}
