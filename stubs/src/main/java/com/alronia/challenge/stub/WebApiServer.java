package com.alronia.challenge.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web API server (app_web_url http://127.0.0.1:8089/api), in memory, for
 * tests and the launcher. Rides come from src/main/assets/list-rides.json and their confirmation
 * codes from stubs/ride-codes.properties (paths relative to the working directory). Each start()
 * after a stop() begins with no accounts.
 */
public class WebApiServer {

    public static final int PORT = 8089;
    static final String RIDES_FILE = "src/main/assets/list-rides.json";
    static final String CODES_FILE = "stubs/ride-codes.properties";

    private static WebApiServer running;

    private static class Account {
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        /** year -> ride id -> check-ins */
        final TreeMap<Integer, TreeMap<Long, Integer>> checkIns = new TreeMap<Integer, TreeMap<Long, Integer>>();
        /** ride id -> uploaded image (null: selfie without image) */
        final Map<Long, byte[]> selfies = new HashMap<Long, byte[]>();
    }

    private final HttpServer http;
    private final List<Long> rideIds = new ArrayList<Long>();
    private final Map<Long, String> rideCodes = new HashMap<Long, String>();
    private final Map<String, Account> byToken = new HashMap<String, Account>();
    private final Map<String, Account> byEmail = new HashMap<String, Account>();

    private WebApiServer() throws IOException {
        JSONArray rides;
        try {
            rides = new JSONArray(new String(Files.readAllBytes(Paths.get(RIDES_FILE)), StandardCharsets.UTF_8));
            for (int i = 0; i < rides.length(); i++) {
                long id = rides.getJSONObject(i).optLong("id", -1);
                if (id >= 0 && !rideIds.contains(id))
                    rideIds.add(id);
            }
        } catch (JSONException e) {
            throw new IOException("Bad " + RIDES_FILE, e);
        }
        Properties codes = new Properties();
        try (InputStream in = new FileInputStream(CODES_FILE)) {
            codes.load(in);
        }
        for (String key : codes.stringPropertyNames())
            rideCodes.put(Long.parseLong(key.trim()), codes.getProperty(key).trim());

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/api", this::handle);
    }

    /** Starts the server on 127.0.0.1:8089, or returns the one already running. */
    public static synchronized WebApiServer start() {
        if (running == null) {
            try {
                WebApiServer server = new WebApiServer();
                server.http.start();
                running = server;
            } catch (IOException e) {
                throw new IllegalStateException("Web API stand-in could not start: " + e, e);
            }
        }
        return running;
    }

    /** Stops the running server (if any) and frees the port; its accounts are dropped. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    // ---------------- read accessors for tests ----------------

    /** The confirmation code of a ride (null for an unknown ride). */
    public synchronized String rideCode(long ride) {
        return rideIds.contains(ride) ? rideCodes.get(ride) : null;
    }

    /** The device token of the account registered with this e-mail (any case), or null. */
    public synchronized String tokenOf(String email) {
        Account account = email == null ? null : byEmail.get(email.toLowerCase());
        return account == null ? null : account.fields.get("token");
    }

    /** The fields an account was registered with (name, email, birthday, ...), or null. */
    public synchronized Map<String, String> accountOf(String email) {
        Account account = email == null ? null : byEmail.get(email.toLowerCase());
        return account == null ? null : new LinkedHashMap<String, String>(account.fields);
    }

    /** The facebook_id sent at registration (null if none was sent or no such account). */
    public synchronized String facebookIdOf(String email) {
        Map<String, String> fields = accountOf(email);
        return fields == null ? null : fields.get("facebook_id");
    }

    /** All check-ins (every year) of the account for a ride. */
    public synchronized int checkInCount(String token, long ride) {
        Account account = byToken.get(token);
        int total = 0;
        if (account != null)
            for (Map<Long, Integer> year : account.checkIns.values())
                total += year.getOrDefault(ride, 0);
        return total;
    }

    /** True once /selfie or /selfie-upload was accepted for the account and ride. */
    public synchronized boolean hasSelfie(String token, long ride) {
        Account account = byToken.get(token);
        return account != null && account.selfies.containsKey(ride);
    }

    /** The image bytes uploaded with /selfie-upload, or null. */
    public synchronized byte[] getUploadedSelfie(String token, long ride) {
        Account account = byToken.get(token);
        byte[] image = account == null ? null : account.selfies.get(ride);
        return image == null ? null : image.clone();
    }

    // ---------------- HTTP ----------------

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            byte[] request = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath().substring("/api".length());
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                body = error("Use POST", "method_not_allowed");
            } else {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, Object> params = type != null && type.toLowerCase().startsWith("multipart/form-data")
                        ? parseMultipart(request, type) : parseUrlEncoded(request);
                synchronized (this) {
                    body = route(path, params);
                }
                if (body == null) {
                    code = 404;
                    body = error("Unknown API " + path, "not_found");
                }
            }
        } catch (ApiError e) {
            code = 400;
            body = e.getMessage();
        } catch (Exception e) {
            code = 500;
            body = error(String.valueOf(e), "server_error");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Returns the 200 body, null for an unknown path; throws ApiError for a 400. */
    private String route(String path, Map<String, Object> params) throws ApiError {
        switch (path) {
            case "/register-device":
                return register(params);
            case "/status":
                return status(account(params));
            case "/check-in": {
                Account account = account(params);
                long ride = ride(params);
                String code = rideCodes.get(ride);
                if (code == null || !code.equalsIgnoreCase(text(params, "confirmation")))
                    throw new ApiError("The confirmation code is not valid", "confirmation_invalid");
                int year = Calendar.getInstance().get(Calendar.YEAR);
                TreeMap<Long, Integer> counts = account.checkIns.get(year);
                if (counts == null)
                    account.checkIns.put(year, counts = new TreeMap<Long, Integer>());
                counts.merge(ride, 1, Integer::sum);
                return status(account);
            }
            case "/selfie": {
                Account account = account(params);
                long ride = ride(params);
                if (!account.selfies.containsKey(ride))
                    account.selfies.put(ride, null);
                return "{}";
            }
            case "/selfie-upload": {
                Account account = account(params);
                long ride = ride(params);
                Object image = params.get("image");
                if (!(image instanceof byte[]))
                    throw new ApiError("No image was sent", "image_invalid");
                account.selfies.put(ride, (byte[]) image);
                return "{}";
            }
            default:
                return null;
        }
    }

    private String register(Map<String, Object> params) throws ApiError {
        String name = text(params, "name");
        String email = text(params, "email");
        List<String> flags = new ArrayList<String>();
        if (name.trim().isEmpty())
            flags.add("name_empty");
        if (!isEmailValid(email))
            flags.add("email_invalid");
        else if (byEmail.containsKey(email.toLowerCase()))
            flags.add("email_registered");
        if (!flags.isEmpty())
            throw new ApiError("Registration refused: " + flags, flags.toArray(new String[0]));

        Account account = new Account();
        for (Map.Entry<String, Object> e : params.entrySet())
            account.fields.put(e.getKey(), String.valueOf(e.getValue()));
        String token = UUID.randomUUID().toString().replace("-", "");
        account.fields.put("token", token);
        byToken.put(token, account);
        byEmail.put(email.toLowerCase(), account);
        return new JSONObject(Map.of("token", token)).toString();
    }

    private static boolean isEmailValid(String email) {
        int at = email.indexOf('@');
        if (at <= 0 || at != email.lastIndexOf('@') || email.matches(".*\\s.*"))
            return false;
        String domain = email.substring(at + 1);
        int dot = domain.indexOf('.');
        return dot > 0 && !domain.endsWith(".");
    }

    private String status(Account account) {
        TreeMap<Long, Integer> totals = new TreeMap<Long, Integer>();
        JSONObject grouped = new JSONObject();
        try {
            for (Map.Entry<Integer, TreeMap<Long, Integer>> year : account.checkIns.entrySet()) {
                JSONObject counts = new JSONObject();
                for (Map.Entry<Long, Integer> c : year.getValue().entrySet()) {
                    counts.put(String.valueOf(c.getKey()), c.getValue());
                    totals.merge(c.getKey(), c.getValue(), Integer::sum);
                }
                grouped.put(String.valueOf(year.getKey()), counts);
            }
            JSONObject checkIns = new JSONObject();
            for (Map.Entry<Long, Integer> c : totals.entrySet())
                checkIns.put(String.valueOf(c.getKey()), c.getValue());
            boolean complete = !rideIds.isEmpty() && totals.keySet().containsAll(rideIds);
            JSONObject status = new JSONObject();
            status.put("challenge_complete", complete);
            status.put("prize_available", complete);
            status.put("check_ins", checkIns);
            status.put("grouped_check_ins", grouped);
            return status.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Account account(Map<String, Object> params) throws ApiError {
        Account account = byToken.get(text(params, "device_token"));
        if (account == null)
            throw new ApiError("The device token is not valid", "device_token_invalid");
        return account;
    }

    private long ride(Map<String, Object> params) throws ApiError {
        try {
            long ride = Long.parseLong(text(params, "ride").trim());
            if (rideIds.contains(ride))
                return ride;
        } catch (NumberFormatException e) {
        }
        throw new ApiError("The ride is not valid", "ride_invalid");
    }

    private static String text(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value instanceof String ? (String) value : "";
    }

    private static String error(String message, String... flags) {
        try {
            return new JSONObject().put("error", message).put("flags", new JSONArray(Arrays.asList(flags))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 400 answer; the message is the JSON body. */
    private static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        ApiError(String message, String... flags) {
            super(error(message, flags));
        }
    }

    // ---------------- request bodies ----------------

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, Object> parseUrlEncoded(byte[] body) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /**
     * Parses multipart/form-data: "--B" CRLF headers CRLF CRLF content, each part ended by CRLF
     * "--B" and the body by the closing CRLF "--B--". The part named "image" is kept as bytes,
     * the others as UTF-8 text.
     */
    private static Map<String, Object> parseMultipart(byte[] body, String contentType) throws ApiError {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find())
            throw new ApiError("No multipart boundary", "request_invalid");
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter needs no CRLF before it.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        int pos = indexOf(data, delimiter, 0);
        while (true) {
            if (pos < 0)
                throw new ApiError("Multipart body without its closing delimiter", "request_invalid");
            int partStart = pos + delimiter.length;
            if (startsWith(data, partStart, "--"))
                return params;
            if (!startsWith(data, partStart, "\r\n"))
                throw new ApiError("Bad multipart delimiter", "request_invalid");
            partStart += 2;
            int next = indexOf(data, delimiter, partStart);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next)
                throw new ApiError("Bad multipart part", "request_invalid");
            String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find())
                params.put(name.group(1), "image".equals(name.group(1)) ? content : new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static boolean startsWith(byte[] data, int at, String prefix) {
        if (at < 0 || at + prefix.length() > data.length)
            return false;
        for (int i = 0; i < prefix.length(); i++)
            if (data[at + i] != (byte) prefix.charAt(i))
                return false;
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
