/*
 * Serves canned answers in place of the app's remote hosts: handle normalises host and path,
 * answer dispatches on them to local files under the stubs directory, the image resizer, the
 * search helper or fixed bodies, and each request is logged after the reply is written. Request
 * bodies and query parameters are read only by the point-user lookup, the resizer and the search;
 * the other POST routes ignore them.
 */
package stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The fixed hosts the app names, told apart by the Host header (port dropped), on both HTTP and
 * HTTPS. Paths are matched with repeated slashes folded ("//api/v1/..." = "/api/v1/...").
 * Anything not listed here answers 404.
 */
class Hosts extends AbstractHandler {
    private static final String FEED_PATH = "/library/sp/app/info/";
    private static final String SPAPP_PATH = "/library/spapp/";

    private final Path stubs;
    private final RequestLog log;
    private final ImageResizer resizer;
    private final TwitterSearch twitter;

    Hosts(Path stubs, RequestLog log) {
        this.stubs = stubs;
        this.log = log;
        this.resizer = new ImageResizer(stubs.resolve("images"));
        this.twitter = new TwitterSearch(stubs.resolve("tweets.json"));
    }

    /** An answer: status, content type, body. */
    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer text(int status, String type, String body) {
            return new Answer(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Answer NOT_FOUND = Answer.text(404, "text/plain; charset=UTF-8", "not found\n");

    @Override
    public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        base.setHandled(true);
        String hostHeader = req.getHeader("Host");
        String host = hostHeader == null ? "" : hostHeader.toLowerCase().replaceFirst(":\\d+$", "");
        // The raw request target: Pusher's URLs hold "//api/v1/...".
        String rawPath = req.getRequestURI();
        String query = req.getQueryString() == null ? "" : req.getQueryString();
        String path = rawPath.replaceAll("/{2,}", "/");
        String method = req.getMethod();
        byte[] requestBody = req.getInputStream().readAllBytes();

        Answer a;
        try {
            a = answer(host, method, path, query, requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            a = Answer.text(500, "text/plain; charset=UTF-8", e.toString() + "\n");
        }
        resp.setStatus(a.status);
        resp.setContentType(a.type);
        resp.setContentLength(a.body.length);
        resp.getOutputStream().write(a.body);
        log.log(req.getScheme(), host, method, rawPath + (query.isEmpty() ? "" : "?" + query),
                a.status, a.body.length);
    }

    private Answer answer(String host, String method, String path, String query, byte[] body)
            throws IOException {
        switch (host) {
            case "points.example":
            case "staging.points.example":
                if (path.equals(FEED_PATH + "app_banner_a02.xml")) {
                    return file(stubs.resolve("feeds/app_banner_a02.xml"), "application/xml; charset=UTF-8");
                }
                if (path.equals("/api/GetUserinfo") && method.equals("POST")) {
                    return auPoint(form(new String(body, StandardCharsets.UTF_8)));
                }
                break;
            case "info-server.example":
                if (path.equals(FEED_PATH + "app_info_a01.xml")) {
                    return file(stubs.resolve("feeds/app_info_a01.xml"), "application/xml; charset=UTF-8");
                }
                break;
            case "item-info.example":
                if (path.equals(FEED_PATH + "app_item_comment.xml")) {
                    return file(stubs.resolve("feeds/app_item_comment.xml"), "application/xml; charset=UTF-8");
                }
                break;
            case "images.example":
                if (path.equals("/mgen/stylife:scripts/resize.ms")) {
                    return resizer.resize(form(query));
                }
                if (path.startsWith(SPAPP_PATH)) {
                    return image(stubs.resolve("images/icon"), path.substring(SPAPP_PATH.length()));
                }
                break;
            case "banners.example":
                if (path.startsWith(SPAPP_PATH)) {
                    return image(stubs.resolve("images/banner"), path.substring(SPAPP_PATH.length()));
                }
                break;
            case "search.example":
                if (path.equals("/search.json")) {
                    return twitter.search(form(query));
                }
                break;
            case "pusher.example":
                if (method.equals("POST") && (path.equals("/api/v1/customers")
                        || path.equals("/api/v1/customers/update_attributes"))) {
                    // Both customer routes answer 201 with an empty JSON object, whatever is
                    // posted.
                    return Answer.text(201, "application/json; charset=UTF-8", "{}");
                }
                break;
            case "tracking.example":
                if (method.equals("POST") && (path.equals("/api/v1/customers/beacon")
                        || path.equals("/api/v1/customers/open_notification"))) {
                    return Answer.text(201, "application/json; charset=UTF-8", "{}");
                }
                break;
            case "push-server.example":
                if (method.equals("POST") && (path.equals("/api/devices/register")
                        || path.equals("/api/devices/refresh") || path.equals("/api/devices/remove"))) {
                    // Register, refresh and remove all give the same success result and notify id,
                    // regardless of the device posted.
                    return Answer.text(200, "application/xml; charset=UTF-8",
                            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                                    + "<result><resultCode>0</resultCode><notify_id>1001</notify_id></result>");
                }
                break;
            default:
                break;
        }
        return NOT_FOUND;
    }

    private static Answer file(Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) {
            return NOT_FOUND;
        }
        return new Answer(200, type, Files.readAllBytes(file));
    }

    private static Answer image(Path dir, String name) throws IOException {
        if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) {
            return NOT_FOUND;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        return file(dir.resolve(name), type);
    }

    /**
     * The au point server: "key=value" lines for the token from stubs/aupoint-users.txt; an
     * unknown token gets result=2, result_detail=HNY14003 (expired token).
     */
    private Answer auPoint(Map<String, String> form) throws IOException {
        String token = form.getOrDefault("user_key", "");
        Map<String, StringBuilder> users = new HashMap<>();
        StringBuilder current = null;
        for (String line : Files.readAllLines(stubs.resolve("aupoint-users.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new StringBuilder();
                users.put(line.substring(1, line.length() - 1), current);
            } else if (current != null) {
                current.append(line).append('\n');
            }
        }
        StringBuilder user = users.get(token);
        String body = user != null ? user.toString() : "result=2\nresult_detail=HNY14003\n";
        return Answer.text(200, "text/plain; charset=UTF-8", body);
    }

    /** Parses "a=1&b=2" (query string or form body); values are URL-decoded. */
    static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
