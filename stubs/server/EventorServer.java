package eventor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the app's PHP backend (every path under /html/android/eventor/) and for its SMS
 * gateway: "sending" a verification code prints one line, "SMS from ExampleSender to PHONE: CODE".
 * It is not the real server. It uses only the JDK (com.sun.net.httpserver), keeps all data in
 * memory (empty at start but for a short list of tags) and computes every answer from that data.
 * Run it alone with "java stubs/server/EventorServer.java [port]" (default 8099, bound to
 * 127.0.0.1), or in-process from tests.
 */
public class EventorServer {

    static final String BASE = "/html/android/eventor/";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern UPDATE = Pattern.compile("update/v([^/]+)/get_update\\.php");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Random random = new Random();

    private final Map<Integer, String> tags = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    /** Each entry is [follower id, followed (eventor) id]. */
    private final Set<List<Integer>> follows = new LinkedHashSet<>();
    /** Pending SMS code per phone. */
    private final Map<String, Integer> codes = new LinkedHashMap<>();
    /** Stored JPEG bytes by path below BASE, e.g. "userimages/3.jpeg". */
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private String latestVersion = "0.1.8";

    private static class User {
        int id;
        String name, phone, email;
        boolean verified;
        List<Integer> tags = new ArrayList<>();
    }

    private static class Event {
        int id, owner;
        String name, description, start, end, lat, lng, website, link, email, phone, facebook;
        List<Integer> tags;
        List<String> gallery = new ArrayList<>();
    }

    private static class Comment {
        int id, user, event, parent;
        String text, date;
        boolean viewed;
    }

    /** A request that misses a needed field or names something unknown: answered {"success":0}. */
    private static final class Bad extends RuntimeException {
        Bad() {
            super(null, null, false, false);
        }
    }

    /** Binds to 127.0.0.1 on the given port (0 picks a free one); call start() to serve. */
    public EventorServer(int port) {
        String[] names = {"Music", "Sports", "Tech", "Art", "Food", "Health"};
        for (int i = 0; i < names.length; i++) {
            tags.put(i + 1, names[i]);
        }
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "eventor-stub");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + BASE;
    }

    /** The code last "sent" by SMS to this phone and not yet used, or null. */
    public synchronized String lastCode(String phone) {
        Integer code = codes.get(phone);
        return code == null ? null : String.valueOf(code);
    }

    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    public static void main(String[] args) {
        EventorServer server = new EventorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        server.start();
        System.out.println("Eventor stub server at " + server.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // the raw target, since URI reads a leading "//" as an authority
            String path = exchange.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/{2,}", "/");
            Object answer = null;
            byte[] image = null;
            if (path.startsWith(BASE)) {
                String rest = path.substring(BASE.length());
                synchronized (this) {
                    image = images.get(rest);
                }
                if (image == null) {
                    answer = answer(rest, body);
                }
            }
            if (image != null) {
                send(exchange, 200, "image/jpeg", image);
            } else if (answer != null) {
                send(exchange, 200, "application/json; charset=utf-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    /** The answer to a path below BASE, or null for an unknown path (404). */
    @SuppressWarnings("unchecked")
    private Object answer(String rest, String body) {
        Matcher update = UPDATE.matcher(rest);
        if (update.matches()) {
            synchronized (this) {
                return obj("update", newer(latestVersion, update.group(1)));
            }
        }
        Map<String, Object> req = null;
        try {
            Object parsed = body.trim().isEmpty() ? new LinkedHashMap<String, Object>() : Json.parse(body);
            if (parsed instanceof Map) {
                req = (Map<String, Object>) parsed;
            }
        } catch (RuntimeException e) {
            req = null;
        }
        try {
            synchronized (this) {
                return route(rest, req);
            }
        } catch (Bad e) {
            return obj("success", 0);
        } catch (RuntimeException e) {
            System.err.println("EventorServer " + rest + ": " + e);
            return obj("success", 0);
        }
    }

    private Object route(String name, Map<String, Object> req) {
        switch (name) {
            case "register.php": return register(req);
            case "login.php": return login(req);
            case "verify_sms.php": return verifySms(req);
            case "get_all_tags.php": return allTags(req);
            case "add_user_tags.php": return addUserTags(req);
            case "get_user_tags.php": return userTags(req);
            case "add_event.php": return addEvent(req);
            case "upload_event_image.php": return uploadEventImage(req, false);
            case "upload_event_images.php": return uploadEventImage(req, true);
            case "get_event_images.php": return eventImages(req);
            case "get_all_events.php": return allEvents(req);
            case "get_all_user_events.php": return userEvents(req);
            case "get_all_events_locations.php": return eventLocations(req);
            case "get_interest.php": return interest(req);
            case "get_my_followers.php": return followers(req, true);
            case "get_my_following.php": return followers(req, false);
            case "add_following.php": return follow(req, true);
            case "unfollow.php": return follow(req, false);
            case "update_user_profile.php": return updateProfile(req);
            case "get_comments_by_event.php": return eventComments(req);
            case "add_comment_to_event.php": return addComment(req);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts and tags

    private Object register(Map<String, Object> req) {
        String name = str(req, "name");
        String phone = str(req, "phone");
        String email = str(req, "email");
        if (userByPhone(phone) != null) {
            return obj("success", 0, "message", "This phone is already registered");
        }
        User user = new User();
        user.id = users.size() + 1;
        user.name = name;
        user.phone = phone;
        user.email = email;
        users.put(user.id, user);
        sendCode(phone);
        return obj("success", 1);
    }

    private Object login(Map<String, Object> req) {
        String phone = str(req, "phone");
        if (userByPhone(phone) == null) {
            return obj("success", 0, "message", "This phone is not registered");
        }
        sendCode(phone);
        return obj("success", 1);
    }

    private void sendCode(String phone) {
        int code = 10000 + random.nextInt(90000);
        codes.put(phone, code);
        System.out.println("SMS from ExampleSender to " + phone + ": " + code);
        System.out.flush();
    }

    private Object verifySms(Map<String, Object> req) {
        String phone = str(req, "phone");
        int code = num(req, "code");
        Integer expected = codes.get(phone);
        User user = userByPhone(phone);
        if (expected == null || expected != code || user == null) {
            return obj("success", 0, "message", "Wrong code");
        }
        codes.remove(phone);
        return obj("success", 1, "user", obj("id", user.id, "name", user.name, "email", user.email,
                "phone", user.phone, "image", userImage(user, "null"), "tags", new ArrayList<>(user.tags)));
    }

    private Object allTags(Map<String, Object> req) {
        if (req == null) {
            throw new Bad();
        }
        List<Object> list = new ArrayList<>();
        for (int id : tags.keySet()) {
            list.add(obj("id", id, "name", tags.get(id)));
        }
        return obj("success", 1, "event", list);
    }

    private Object addUserTags(Map<String, Object> req) {
        User user = user(num(req, "user_id"));
        user.tags = tagIds(req.get("tags"));
        return obj("success", 1);
    }

    private Object userTags(Map<String, Object> req) {
        User user = user(num(req, "user_id"));
        List<Object> list = new ArrayList<>();
        for (int id : user.tags) {
            list.add(obj("id", id, "name", tags.get(id)));
        }
        return Arrays.asList(obj("tags", list));
    }

    // ---------------------------------------------------------------- events

    private Object addEvent(Map<String, Object> req) {
        Event event = new Event();
        event.owner = user(num(req, "user_id")).id;
        event.name = str(req, "name");
        event.start = time(str(req, "start_time"));
        event.end = time(str(req, "end_time"));
        event.description = opt(req, "description", "");
        event.lat = opt(req, "location_lat", "0.0");
        event.lng = opt(req, "location_long", "0.0");
        event.website = opt(req, "website", "");
        event.link = opt(req, "link", "");
        event.email = opt(req, "contact_email", "");
        event.phone = opt(req, "contact_phone", "");
        event.facebook = opt(req, "contact_facebook", "");
        event.tags = req.containsKey("tags") ? tagIds(req.get("tags")) : new ArrayList<Integer>();
        event.id = events.size() + 1;
        events.put(event.id, event);
        return obj("success", 1, "event_id", event.id);
    }

    /** Cover (gallery false) or one more gallery image (gallery true) of an event. */
    private Object uploadEventImage(Map<String, Object> req, boolean gallery) {
        Event event = event(num(req, "event_id"));
        byte[] bytes = jpeg(str(req, "image"));
        String path = "eventimages/" + event.id + (gallery ? "_" + (event.gallery.size() + 1) : "") + ".jpeg";
        images.put(path, bytes);
        if (gallery) {
            event.gallery.add(path);
        }
        return obj("success", 1, "image", url() + path);
    }

    private Object eventImages(Map<String, Object> req) {
        Event event = event(num(req, "event_id"));
        if (event.gallery.isEmpty()) {
            return obj("success", 2);
        }
        List<Object> list = new ArrayList<>();
        for (String path : event.gallery) {
            list.add(obj("image", url() + path));
        }
        return obj("success", 1, "events", list);
    }

    private Object allEvents(Map<String, Object> req) {
        int viewer = num(req, "user_id");
        List<Object> list = new ArrayList<>();
        for (Event event : events.values()) {
            list.add(eventJson(event, viewer));
        }
        return obj("success", 1, "event", list);
    }

    private Object userEvents(Map<String, Object> req) {
        User owner = user(num(req, "user_id"));
        List<Object> list = new ArrayList<>();
        for (Event event : events.values()) {
            if (event.owner == owner.id) {
                list.add(eventJson(event, owner.id));
            }
        }
        return list.isEmpty() ? obj("success", 0) : obj("success", 1, "event", list);
    }

    private Object eventLocations(Map<String, Object> req) {
        int viewer = num(req, "user_id");
        List<Object> list = new ArrayList<>();
        for (Event event : events.values()) {
            list.add(obj("id", "" + event.id, "by_id", byId(event), "location_lat", event.lat,
                    "location_long", event.lng, "start_time", event.start, "end_time", event.end,
                    "name", event.name, "interests", "" + interests(event),
                    "interested", "" + interested(event, viewer)));
        }
        return obj("success", 1, "event", list);
    }

    private Object interest(Map<String, Object> req) {
        int viewer = num(req, "user_id");
        List<Object> list = new ArrayList<>();
        for (Event event : events.values()) {
            if (interested(event, viewer)) {
                list.add(eventJson(event, viewer));
            }
        }
        return list.isEmpty() ? obj("success", 0) : obj("success", 1, "events", list);
    }

    /** The full event as the viewer sees it: every value a String except comment_ids. */
    private Map<String, Object> eventJson(Event event, int viewer) {
        User owner = users.get(event.owner);
        List<Integer> commentIds = new ArrayList<>();
        int unread = 0;
        for (Comment comment : comments.values()) {
            if (comment.event == event.id) {
                commentIds.add(comment.id);
                if (!comment.viewed) {
                    unread++;
                }
            }
        }
        Map<String, Object> json = obj("id", "" + event.id, "website", event.website, "by_id", byId(event),
                "contact_email", event.email, "contact_facebook", event.facebook, "contact_phone", event.phone,
                "location_lat", event.lat, "location_long", event.lng, "start_time", event.start,
                "end_time", event.end, "image", images.containsKey("eventimages/" + event.id + ".jpeg")
                        ? url() + "eventimages/" + event.id + ".jpeg" : "null",
                "tags_ids", toJson(event.tags), "name", event.name, "description", event.description,
                "link", event.link, "interests", "" + interests(event),
                "interested", "" + interested(event, viewer), "comment_ids", commentIds);
        if (viewer == event.owner) {
            json.put("unread_comments", "" + unread);
        }
        LocalDateTime now = LocalDateTime.now();
        json.put("happeining_now", "" + (!now.isBefore(LocalDateTime.parse(event.start, TIME))
                && !now.isAfter(LocalDateTime.parse(event.end, TIME))));
        json.put("followed", "" + follows.contains(Arrays.asList(viewer, event.owner)));
        json.put("eventor_image", userImage(owner, "false"));
        json.put("verified_account", "" + owner.verified);
        json.put("attend", "false");
        return json;
    }

    private String byId(Event event) {
        return toJson(Arrays.asList(event.owner, users.get(event.owner).name));
    }

    /** How many users' tags meet the event's tags. */
    private int interests(Event event) {
        int count = 0;
        for (User user : users.values()) {
            if (meet(user.tags, event.tags)) {
                count++;
            }
        }
        return count;
    }

    private boolean interested(Event event, int viewer) {
        User user = users.get(viewer);
        return user != null && meet(user.tags, event.tags);
    }

    private static boolean meet(List<Integer> a, List<Integer> b) {
        for (Integer id : a) {
            if (b.contains(id)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- people

    /** get_my_followers (followers true) or get_my_following (false); an empty list is still success 1. */
    private Object followers(Map<String, Object> req, boolean followers) {
        User user = user(num(req, "user_id"));
        List<Object> list = new ArrayList<>();
        for (List<Integer> follow : follows) {
            if (follow.get(followers ? 1 : 0) == user.id) {
                User other = users.get(follow.get(followers ? 0 : 1));
                list.add(obj(followers ? "user_id" : "eventor_id", other.id, "name", other.name,
                        "image", userImage(other, "null")));
            }
        }
        return obj("success", 1, "data", list);
    }

    /** add_following (add true) or unfollow (add false). */
    private Object follow(Map<String, Object> req, boolean add) {
        User user = user(num(req, "user_id"));
        User eventor = user(num(req, "eventor_id"));
        List<Integer> follow = Arrays.asList(user.id, eventor.id);
        boolean changed = user != eventor && (add ? follows.add(follow) : follows.remove(follow));
        return obj("success", changed ? 1 : 0);
    }

    private Object updateProfile(Map<String, Object> req) {
        User user = user(num(req, "user_id"));
        String name = str(req, "name");
        String email = str(req, "email");
        byte[] bytes = jpeg(str(req, "user_image"));
        user.name = name;
        user.email = email;
        images.put("userimages/" + user.id + ".jpeg", bytes);
        return obj("success", 1, "image", userImage(user, "null"));
    }

    private String userImage(User user, String none) {
        String path = "userimages/" + user.id + ".jpeg";
        return images.containsKey(path) ? url() + path : none;
    }

    // ---------------------------------------------------------------- comments

    private Object addComment(Map<String, Object> req) {
        User user = user(num(req, "user_id"));
        Event event = event(num(req, "event_id"));
        int parent = num(req, "parent_comment_id");
        String text = str(req, "comment");
        Comment top = comments.get(parent);
        if (text.trim().isEmpty() || parent != 0 && (top == null || top.event != event.id || top.parent != 0)) {
            throw new Bad();
        }
        Comment comment = new Comment();
        comment.id = comments.size() + 1;
        comment.user = user.id;
        comment.event = event.id;
        comment.parent = parent;
        comment.text = text;
        comment.date = LocalDateTime.now().format(TIME);
        comment.viewed = user.id == event.owner;
        comments.put(comment.id, comment);
        return obj("success", 1);
    }

    /** Top-level comments keyed by id, each with its replies in child_ids; the owner's fetch marks them viewed. */
    private Object eventComments(Map<String, Object> req) {
        int viewer = num(req, "user_id");
        Event event = event(num(req, "event_id"));
        Map<String, Object> tops = new LinkedHashMap<>();
        List<Comment> seen = new ArrayList<>();
        for (Comment top : comments.values()) {
            if (top.event != event.id || top.parent != 0) {
                continue;
            }
            List<Object> children = new ArrayList<>();
            for (Comment child : comments.values()) {
                if (child.parent == top.id) {
                    children.add(commentJson(child));
                    seen.add(child);
                }
            }
            Map<String, Object> json = commentJson(top);
            json.put("child_ids", children);
            tops.put("" + top.id, json);
            seen.add(top);
        }
        if (tops.isEmpty()) {
            return obj("success", 2);
        }
        if (viewer == event.owner) {
            for (Comment comment : seen) {
                comment.viewed = true;
            }
        }
        return obj("success", 1, "comments", tops);
    }

    private Map<String, Object> commentJson(Comment comment) {
        return obj("id", comment.id, "comment", comment.text, "parent_comment_id", Arrays.asList(comment.parent),
                "user_id", Arrays.asList(comment.user, users.get(comment.user).name),
                "event_id", Arrays.asList(comment.event), "create_date", comment.date,
                "viewed_by_eventor", comment.viewed);
    }

    // ---------------------------------------------------------------- lookups and fields

    private User userByPhone(String phone) {
        for (User user : users.values()) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private User user(int id) {
        User user = users.get(id);
        if (user == null) {
            throw new Bad();
        }
        return user;
    }

    private Event event(int id) {
        Event event = events.get(id);
        if (event == null) {
            throw new Bad();
        }
        return event;
    }

    private List<Integer> tagIds(Object value) {
        if (!(value instanceof List)) {
            throw new Bad();
        }
        List<Integer> ids = new ArrayList<>();
        for (Object item : (List<?>) value) {
            int id = toInt(item);
            if (!tags.containsKey(id)) {
                throw new Bad();
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String time(String value) {
        try {
            return LocalDateTime.parse(value, TIME).format(TIME);
        } catch (DateTimeParseException e) {
            throw new Bad();
        }
    }

    private static byte[] jpeg(String base64) {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        if (bytes.length == 0) {
            throw new Bad();
        }
        return bytes;
    }

    private static String str(Map<String, Object> req, String key) {
        Object value = req == null ? null : req.get(key);
        if (value == null || value instanceof Map || value instanceof List) {
            throw new Bad();
        }
        return value.toString();
    }

    /** The value, or the fallback when it is missing or empty (as a numeric column stores ''). */
    private static String opt(Map<String, Object> req, String key, String fallback) {
        return req.get(key) == null || str(req, key).isEmpty() ? fallback : str(req, key);
    }

    private static int num(Map<String, Object> req, String key) {
        return toInt(req == null ? null : req.get(key));
    }

    private static int toInt(Object value) {
        if (value instanceof Long) {
            return ((Long) value).intValue();
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return ((Double) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                throw new Bad();
            }
        }
        throw new Bad();
    }

    /** True when version latest is newer than version current ("0.1.9" vs "0.1.8"). */
    private static boolean newer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].matches("\\d{1,9}") ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && b[i].matches("\\d{1,9}") ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- JSON

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            out.append('"');
            String s = (String) value;
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            out.append(value);
        }
    }

    /** A small JSON reader: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != json.s.length()) {
                throw new Bad();
            }
            return value;
        }

        private void space() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
        }

        private char next() {
            if (i >= s.length()) {
                throw new Bad();
            }
            return s.charAt(i++);
        }

        private boolean take(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw new Bad();
            }
        }

        private Object value() {
            space();
            char c = next();
            switch (c) {
                case '{': {
                    Map<String, Object> map = new LinkedHashMap<>();
                    if (take('}')) {
                        return map;
                    }
                    do {
                        expect('"');
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (take(','));
                    expect('}');
                    return map;
                }
                case '[': {
                    List<Object> list = new ArrayList<>();
                    if (take(']')) {
                        return list;
                    }
                    do {
                        list.add(value());
                    } while (take(','));
                    expect(']');
                    return list;
                }
                case '"':
                    return string();
                case 't':
                    return word("rue", Boolean.TRUE);
                case 'f':
                    return word("alse", Boolean.FALSE);
                case 'n':
                    return word("ull", null);
                default:
                    i--;
                    return number();
            }
        }

        private Object word(String rest, Object value) {
            if (!s.startsWith(rest, i)) {
                throw new Bad();
            }
            i += rest.length();
            return value;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = next();
                int simple = "bfnrt\"\\/".indexOf(e);
                if (simple >= 0) {
                    out.append("\b\f\n\r\t\"\\/".charAt(simple));
                } else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                    out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    throw new Bad();
                }
            }
        }

        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String text = s.substring(start, i);
            try {
                if (text.matches("-?\\d+")) {
                    return Long.parseLong(text);
                }
                if (text.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                    return Double.parseDouble(text);
                }
            } catch (NumberFormatException e) {
                // too long for a long
            }
            throw new Bad();
        }
    }
}
