package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend server, which can't be had: a small working server on this
 * machine's loopback address. It keeps users, channels, clips, comments, playlists and
 * notifications in memory (BackendState), answers the API paths of the app's ApiEndpoint from
 * that state, and serves the generated audio and images (Media) that its URLs point at. One staff
 * account (staff@clips.example, password staff-secret) has the admin role. The app finds it
 * through the system property "backend.url" (AppEnvironment.getApiBaseUrl).
 * Start it with main (port as the argument, 8080 by default) or with start() from a test.
 */
public final class BackendServer {
    private final HttpServer http;
    private final BackendState state;
    /** The base URL of the API and of every URL the server hands out. */
    public final String url;
    /** While set, each answer waits for it: a slow network, as a test makes it. */
    private volatile CountDownLatch held;

    public BackendServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        url = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
        state = new BackendState(url);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Starts a server on a free port and points the app at it. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer(0);
        System.setProperty("backend.url", server.url);
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Answers wait from now on until release. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
        held = null;
    }

    /** The last mail the server "sent" to this address (a new password), or null. */
    public String mailTo(String email) {
        return state.mailTo(email);
    }

    /** The push tokens the server keeps for this user's devices. */
    public Set<String> deviceTokens(String userId) {
        return state.deviceTokens(userId);
    }

    /** How many invites the user with this email address sent, as the server counted them. */
    public int invitesOf(String email) {
        return state.invitesOf(email);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + server.url + " (start the app with -Dbackend.url=" + server.url + ")");
    }

    /** One request: its path, the parameters of query, form and multipart text parts, a JSON body, a photo. */
    static final class Call {
        String method, path, json, userId;
        String[] segments;
        byte[] image;
        final Map<String, String> params = new LinkedHashMap<>();

        String get(String name) {
            return params.get(name);
        }

        String get(String name, String fallback) {
            return params.getOrDefault(name, fallback);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            CountDownLatch wait = held;
            if (wait != null) wait.await();
            Call call = read(exchange);
            if (call.path.startsWith("/v1/") || call.path.startsWith("/v2/")) {
                JSONObject reply;
                int status = 200;
                try {
                    reply = state.answer(call);
                } catch (BackendState.ApiError e) {
                    reply = BackendState.obj("error", e.code, "data", e.getMessage());
                    status = e.code >= 400 && e.code < 600 ? e.code : 400;
                }
                send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                media(exchange, call);
            }
        } catch (RuntimeException | InterruptedException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=utf-8",
                    BackendState.obj("error", 500, "data", "Server error.").toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getRawPath();
        // The app's dev mode uses the same server under /dev (AppEnvironment).
        if (call.path.startsWith("/dev/")) call.path = call.path.substring(4);
        call.segments = call.path.substring(1).split("/");
        form(call.params, exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            multipart(call, body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.contains("json") || text.trim().startsWith("[")) call.json = text;
            else form(call.params, text);
        }
        call.userId = exchange.getRequestHeaders().getFirst("X-User-Id");
        if (call.userId == null) call.userId = call.get("user_id");
        return call;
    }

    private static void form(Map<String, String> params, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Text parts become parameters; a file part is the uploaded photo. */
    private static void multipart(Call call, byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            Matcher matcher = name.matcher(head);
            if (!matcher.find()) continue;
            if (head.contains("filename=")) {
                call.image = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                call.params.put(matcher.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Audio files, images and the share pages of clips. */
    private void media(HttpExchange exchange, Call call) throws IOException {
        String[] segments = call.segments;
        String kind = segments[0], id = segments.length > 1 ? segments[1] : "";
        boolean image = segments.length > 2 && segments[2].equals("image");
        if (kind.equals("audio") && id.endsWith(".wav")) {
            String clipId = id.substring(0, id.length() - 4);
            double tempo = 1;
            if (clipId.endsWith("_05x") || clipId.endsWith("_2x")) {
                tempo = clipId.endsWith("_2x") ? BackendState.FAST_TEMPO : BackendState.SLOW_TEMPO;
                clipId = clipId.substring(0, clipId.lastIndexOf('_'));
            }
            int length = state.audioLength(clipId);
            if (length >= 0) {
                sendRange(exchange, "audio/wav", Media.tone(length / tempo, Media.pitch(clipId)));
                return;
            }
        } else if (kind.equals("user") && image) {
            byte[] photo = state.photo(id);
            sendRange(exchange, photo != null ? "image/jpeg" : "image/png", photo != null ? photo : Media.png(128, id));
            return;
        } else if ((kind.equals("clip") || kind.equals("channel")) && image) {
            boolean thumbnail = "1".equals(call.get("thumbnail"));
            sendRange(exchange, "image/png", Media.png(thumbnail ? 96 : 300, id));
            return;
        } else if ((kind.equals("clip") || kind.equals("c") || kind.equals("article")) && segments.length == 2) {
            String[] page = state.page(id);
            if (page != null) {
                send(exchange, 200, "text/html; charset=utf-8", Media.page(page[0], page[1], page[2]).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** The part that a "Range: bytes=N-" or "bytes=N-M" header asks for (206), else the whole file. */
    private static void sendRange(HttpExchange exchange, String type, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        long from = matcher.matches() ? Long.parseLong(matcher.group(1)) : data.length;
        long to = matcher.matches() && !matcher.group(2).isEmpty() ? Math.min(Long.parseLong(matcher.group(2)), data.length - 1) : data.length - 1;
        if (from > to) {
            send(exchange, 200, type, data);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, part, 0, part.length);
        send(exchange, 206, type, part);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
