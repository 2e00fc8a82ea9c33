// Stand-in for the app's backend server (CustomApplication.host), which can't be had here: a small working HTTP server fed by stubs/seed.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers the app's /api/... requests from the seed data plus what was posted, and serves the
 * avatars, images, video thumbnails and forum pages those answers point to. Every API answer is
 * HTTP 200 JSON with "status" "OK" or "ERROR" (with a Spanish "message"); an unknown path is
 * HTTP 404 with such an ERROR body.
 */
public class BackendServer {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final int PAGE_SIZE = 25;
    private static final Pattern YOUTUBE_URL = Pattern.compile("^https?://(www\\.)?youtube\\.com/watch\\?(.*&)?v=([A-Za-z0-9_-]+)(&.*)?$");
    private static BackendServer shared;

    /** A refused request: answered as {"status":"ERROR","message":...}. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Refusal(String message) { super(message); }
    }

    // ---- model ----
    private static final class Node { // federation, category, league or group
        int id; String name; Node parent; boolean forum;
        final List<Node> children = new ArrayList<>();
        final List<Team> teams = new ArrayList<>();
        final List<Day> days = new ArrayList<>();
    }
    private static final class Team { int id; String name; Node group; }
    private static final class Day { int number; LocalDate date; final List<Game> games = new ArrayList<>(); }
    private static final class Game {
        int id; Team home, away; Node group; LocalDateTime playedOn;
        Integer homeScore, awayScore; boolean suspended; int rating;
        final List<Comment> comments = new ArrayList<>();
    }
    private static final class User {
        int id; String email, password, nickname, provider, token, secret, screenName, registrationId;
        final Set<Integer> favourites = new LinkedHashSet<>();
        String avatar() { return "/avatars/" + id + ".png"; }
    }
    private static final class Comment {
        int id, reports; Game game; User user; String content; LocalDateTime created;
        String fileType, filePath; // null, "image" ("/uploads/N") or "youtube" (watch URL)
    }
    private static final class Notice {
        User to; String text; LocalDateTime date; String avatar; int gameId, groupId; boolean seen;
    }

    // ---- state (guarded by this) ----
    private final Map<Integer, Node> federations = new LinkedHashMap<>(), categories = new HashMap<>(),
            leagues = new HashMap<>(), groups = new HashMap<>();
    private final Map<Integer, Team> teams = new HashMap<>();
    private final Map<Integer, Game> games = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new HashMap<>();
    private final Map<Integer, byte[][]> uploads = new HashMap<>(); // id -> {full jpg, mid jpg}
    private final Map<String, String> videos = new LinkedHashMap<>(); // id -> title
    private final Map<String, Integer> sessions = new HashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private int nextUser, nextComment, nextUpload;
    /** The URI, path and query, of each request since the last reset, for runs to look at. */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final Path seedPath;
    private final LocalDate startDate = LocalDate.now();
    private final SecureRandom random = new SecureRandom();

    private BackendServer(int port, Path seedPath, boolean daemon) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        this.seedPath = seedPath;
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(daemon);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    private static Path seedPath() {
        return Paths.get(System.getProperty("backend.seed", "stubs/seed.json"));
    }

    /** One server per JVM on 127.0.0.1 and an ephemeral port; its threads are daemon threads. */
    public static synchronized BackendServer startShared() {
        if (shared == null) {
            BackendServer[] made = new BackendServer[1];
            RuntimeException[] failure = new RuntimeException[1];
            // Started from a daemon thread so that the server's dispatcher thread is a daemon too.
            Thread starter = new Thread(() -> {
                try {
                    made[0] = new BackendServer(0, seedPath(), true);
                } catch (IOException e) {
                    failure[0] = new UncheckedIOException(e);
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            if (failure[0] != null) throw failure[0];
            shared = made[0];
        }
        return shared;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getHost() { return "http://127.0.0.1:" + getPort(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = new BackendServer(port, seedPath(), false);
        System.out.println(s.getHost());
    }

    // ---- seed ----

    /** Reloads the seed file and drops everything created since (users, sessions, comments, results, favourites, notifications). */
    public synchronized void reset() {
        JSONObject seed;
        try {
            seed = new JSONObject(new String(Files.readAllBytes(seedPath), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("No se puede leer la semilla " + seedPath.toAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("Semilla no válida: " + e.getMessage(), e);
        }
        federations.clear(); categories.clear(); leagues.clear(); groups.clear(); teams.clear(); games.clear();
        users.clear(); comments.clear(); uploads.clear(); videos.clear(); sessions.clear(); notices.clear();
        nextUser = 1; nextComment = 1; nextUpload = 1;
        requested.clear();
        try {
            JSONArray feds = seed.getJSONArray("federations");
            for (int f = 0; f < feds.length(); f++) {
                JSONObject fj = feds.getJSONObject(f);
                Node fed = node(fj, null, federations);
                JSONArray cats = fj.optJSONArray("categories");
                for (int c = 0; cats != null && c < cats.length(); c++) {
                    JSONObject cj = cats.getJSONObject(c);
                    Node cat = node(cj, fed, categories);
                    JSONArray ls = cj.optJSONArray("leagues");
                    for (int l = 0; ls != null && l < ls.length(); l++) {
                        JSONObject lj = ls.getJSONObject(l);
                        Node league = node(lj, cat, leagues);
                        JSONArray gs = lj.optJSONArray("groups");
                        for (int g = 0; gs != null && g < gs.length(); g++) loadGroup(gs.getJSONObject(g), league);
                    }
                }
            }
            JSONArray us = seed.optJSONArray("users");
            for (int i = 0; us != null && i < us.length(); i++) {
                JSONObject uj = us.getJSONObject(i);
                User u = new User();
                u.id = uj.getInt("id");
                u.email = uj.optString("email", null);
                u.password = uj.optString("password", null);
                u.nickname = uj.getString("nickname");
                u.provider = uj.optString("provider", null);
                u.token = uj.optString("access_token", null);
                u.secret = uj.optString("access_token_secret", null);
                u.screenName = uj.optString("screen_name", null);
                users.put(u.id, u);
                nextUser = Math.max(nextUser, u.id + 1);
            }
            JSONArray vs = seed.optJSONArray("videos");
            for (int i = 0; vs != null && i < vs.length(); i++) {
                videos.put(vs.getJSONObject(i).getString("id"), vs.getJSONObject(i).getString("title"));
            }
            JSONArray cs = seed.optJSONArray("comments");
            for (int i = 0; cs != null && i < cs.length(); i++) {
                JSONObject cj = cs.getJSONObject(i);
                Comment c = new Comment();
                c.id = cj.getInt("id");
                c.game = must(games.get(cj.getInt("game_id")), "partido " + cj.get("game_id"));
                c.user = must(users.get(cj.getInt("user_id")), "usuario " + cj.get("user_id"));
                c.content = cj.getString("content");
                c.created = LocalDateTime.of(startDate.plusDays(cj.getInt("days_from_today")), LocalTime.parse(cj.getString("time")));
                JSONObject file = cj.optJSONObject("file");
                if (file != null && file.getString("type").equals("image")) {
                    BufferedImage img = solid(file.optInt("width", 640), file.optInt("height", 480), Color.decode(file.getString("color")));
                    c.fileType = "image";
                    c.filePath = storeUpload(img);
                } else if (file != null && file.getString("type").equals("youtube")) {
                    c.fileType = "youtube";
                    c.filePath = "http://www.youtube.com/watch?v=" + file.getString("video_id");
                }
                comments.put(c.id, c);
                c.game.comments.add(c);
                nextComment = Math.max(nextComment, c.id + 1);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Semilla no válida: " + e.getMessage(), e);
        }
    }

    private static <T> T must(T value, String what) {
        if (value == null) throw new IllegalStateException("Semilla no válida: no existe " + what);
        return value;
    }

    private Node node(JSONObject j, Node parent, Map<Integer, Node> index) throws JSONException {
        Node n = new Node();
        n.id = j.getInt("id");
        n.name = j.getString("name");
        n.parent = parent;
        n.forum = j.optBoolean("forum", false);
        if (parent != null) parent.children.add(n);
        index.put(n.id, n);
        return n;
    }

    private void loadGroup(JSONObject gj, Node league) throws JSONException {
        Node group = node(gj, league, groups);
        JSONArray ts = gj.getJSONArray("teams");
        for (int i = 0; i < ts.length(); i++) {
            Team t = new Team();
            t.id = ts.getJSONObject(i).getInt("id");
            t.name = ts.getJSONObject(i).getString("name");
            t.group = group;
            group.teams.add(t);
            teams.put(t.id, t);
        }
        JSONArray ds = gj.optJSONArray("days");
        for (int i = 0; ds != null && i < ds.length(); i++) {
            JSONObject dj = ds.getJSONObject(i);
            Day d = new Day();
            d.number = dj.getInt("number");
            d.date = startDate.plusDays(dj.getInt("days_from_today"));
            JSONArray gs = dj.getJSONArray("games");
            for (int k = 0; k < gs.length(); k++) {
                JSONObject g = gs.getJSONObject(k);
                Game game = new Game();
                game.id = g.getInt("id");
                game.group = group;
                game.home = must(teams.get(g.getInt("home")), "equipo " + g.get("home"));
                game.away = must(teams.get(g.getInt("away")), "equipo " + g.get("away"));
                LocalDate date = g.has("days_from_today") ? startDate.plusDays(g.getInt("days_from_today")) : d.date;
                game.playedOn = LocalDateTime.of(date, LocalTime.parse(g.optString("time", "12:00")));
                if (g.has("home_score") && g.has("away_score")) {
                    game.homeScore = g.getInt("home_score");
                    game.awayScore = g.getInt("away_score");
                    game.suspended = g.optBoolean("suspended", false);
                    game.rating = g.optInt("rating", 1);
                }
                d.games.add(game);
                games.put(game.id, game);
            }
            group.days.add(d);
        }
        group.days.sort(Comparator.comparingInt(d -> d.number));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            requested.add(ex.getRequestURI().toString());
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                    parseMultipart(body, type, params, files);
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                }
            }
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            String host = "http://" + (hostHeader != null && !hostHeader.isEmpty() ? hostHeader : "127.0.0.1:" + getPort());
            if (path.startsWith("/api/")) {
                JSONObject out;
                synchronized (this) {
                    try {
                        out = api(path.substring(5), params, files, host, ex);
                        out.put("status", "OK");
                    } catch (Refusal r) {
                        out = new JSONObject().put("status", "ERROR").put("message", r.getMessage());
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object[] file;
            synchronized (this) {
                file = file(path, host);
            }
            if (file == null) {
                String body = new JSONObject().put("status", "ERROR").put("message", "No encontrado").toString();
                send(ex, 404, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, (String) file[0], (byte[]) file[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String body = new JSONObject().put("status", "ERROR").put("message", "Error interno del servidor").toString();
                send(ex, 500, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the exchange is already broken
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                // ignore a malformed pair
            }
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, blank, start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int end = Math.max(headerEnd + 4, next - 2); // CRLF before the next boundary
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
            Matcher name = Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.toLowerCase(Locale.ROOT).contains("filename=")) files.put(name.group(1), content);
                else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- API ----

    private JSONObject api(String name, Map<String, String> p, Map<String, byte[]> files, String host, HttpExchange ex) throws JSONException {
        User me = sessionUser(ex);
        JSONObject out = new JSONObject();
        switch (name) {
            case "login": {
                String email = p.getOrDefault("email", "").trim();
                String password = p.getOrDefault("password", "");
                User found = null;
                for (User u : users.values()) {
                    if (u.email != null && u.email.equalsIgnoreCase(email) && u.password != null && u.password.equals(password)) found = u;
                }
                if (found == null) throw new Refusal("Email o contraseña incorrectos.");
                startSession(found, ex);
                return out.put("user_data", userData(found, host));
            }
            case "register": {
                String email = p.getOrDefault("email", "").trim();
                String password = p.getOrDefault("password", "");
                String nickname = p.getOrDefault("nickname", "").trim();
                if (email.isEmpty() || password.isEmpty()) throw new Refusal("El email y la contraseña son obligatorios.");
                if (!email.contains("@")) throw new Refusal("El email no es válido.");
                for (User u : users.values()) {
                    if (u.email != null && u.email.equalsIgnoreCase(email)) throw new Refusal("Ya existe un usuario registrado con ese email.");
                }
                User u = newUser(nickname.isEmpty() ? email.substring(0, email.indexOf('@')) : nickname);
                u.email = email;
                u.password = password;
                startSession(u, ex);
                return out.put("user_data", userData(u, host));
            }
            case "facebook_login":
            case "twitter_login":
            case "google_login": {
                String provider = name.substring(0, name.indexOf('_'));
                String token = p.getOrDefault("access_token", "").trim();
                String screenName = p.getOrDefault("screen_name", "").trim();
                if (token.isEmpty()) throw new Refusal("Falta el token de acceso.");
                User found = null;
                for (User u : users.values()) if (provider.equals(u.provider) && token.equals(u.token)) found = u;
                if (found == null && !screenName.isEmpty()) {
                    for (User u : users.values()) if (provider.equals(u.provider) && screenName.equals(u.screenName)) found = u;
                }
                if (found == null) {
                    found = newUser(screenName.isEmpty() ? "usuario" + nextUser : screenName);
                    found.provider = provider;
                }
                found.token = token;
                if (p.containsKey("access_token_secret")) found.secret = p.get("access_token_secret");
                if (!screenName.isEmpty()) found.screenName = screenName;
                startSession(found, ex);
                return out.put("user_data", userData(found, host));
            }
            case "get_user_data":
                return out.put("user_data", userData(need(me), host));
            case "register_android_device": {
                User u = need(me);
                String id = p.getOrDefault("registration_id", "").trim();
                if (id.isEmpty()) throw new Refusal("Falta el identificador de registro del dispositivo.");
                u.registrationId = id;
                return out;
            }
            case "get_federations":
                return out.put("federations", list(federations.values()));
            case "get_categories":
                return out.put("categories", list(find(federations, p, "federation_id", "Federación no encontrada.").children));
            case "get_leagues":
                return out.put("leagues", list(find(categories, p, "category_id", "Categoría no encontrada.").children));
            case "get_groups":
                return out.put("groups", list(find(leagues, p, "league_id", "Liga no encontrada.").children));
            case "get_league": {
                Node g = find(groups, p, "group_id", "Grupo no encontrado.");
                JSONObject league = new JSONObject()
                        .put("id", g.parent.id).put("name", g.parent.name).put("group", g.name).put("group_id", g.id)
                        .put("category", g.parent.parent.name).put("federation", g.parent.parent.parent.name);
                if (g.forum) league.put("forum_link", host + "/forum/" + g.id);
                return out.put("league", league);
            }
            case "get_games": {
                Node g = find(groups, p, "group_id", "Grupo no encontrado.");
                JSONArray days = new JSONArray();
                Day current = null;
                LocalDateTime now = LocalDateTime.now();
                for (Day d : g.days) {
                    days.put(new JSONObject().put("number", d.number).put("date", d.date.format(DAY)));
                    if (current == null) {
                        for (Game game : d.games) if (game.homeScore == null && game.playedOn.isAfter(now)) current = d;
                    }
                }
                if (current == null && !g.days.isEmpty()) current = g.days.get(g.days.size() - 1);
                Day shown = current;
                String dayParam = p.getOrDefault("day", "").trim();
                if (!dayParam.isEmpty()) {
                    shown = null;
                    for (Day d : g.days) if (String.valueOf(d.number).equals(dayParam)) shown = d;
                    if (shown == null) throw new Refusal("Jornada no encontrada.");
                }
                JSONArray list = new JSONArray();
                if (shown != null) for (Game game : shown.games) list.put(gameJson(game));
                return out.put("days", days).put("current_day", current == null ? 0 : current.number).put("games", list);
            }
            case "get_game": {
                Game game = find(games, p, "game_id", "Partido no encontrado.");
                JSONObject j = gameJson(game);
                j.put("group", game.group.name).put("group_id", game.group.id).put("league", game.group.parent.name)
                        .put("category", game.group.parent.parent.name).put("federation", game.group.parent.parent.parent.name);
                return out.put("game", j);
            }
            case "change_result": {
                User u = need(me);
                Game game = find(games, p, "game_id", "Partido no encontrado.");
                boolean suspended = bool(p.get("suspended"));
                int home = score(p.get("home_score"), suspended);
                int away = score(p.get("away_score"), suspended);
                game.homeScore = home;
                game.awayScore = away;
                game.suspended = suspended;
                game.rating = 1;
                notifyFans(game, u, suspended
                        ? "Partido suspendido: " + teamsOf(game)
                        : "Nuevo resultado en " + teamsOf(game) + ": " + home + " - " + away);
                return out.put("game", gameJson(game));
            }
            case "confirm_result": {
                User u = need(me);
                Game game = find(games, p, "game_id", "Partido no encontrado.");
                if (game.homeScore == null) throw new Refusal("El partido todavía no tiene resultado que confirmar.");
                game.rating++;
                notifyFans(game, u, "Resultado confirmado en " + teamsOf(game) + ": " + game.homeScore + " - " + game.awayScore);
                return out.put("game", gameJson(game));
            }
            case "get_classification": {
                Node g = find(groups, p, "group_id", "Grupo no encontrado.");
                return out.put("teams", classification(g, me));
            }
            case "set_favourite_team":
            case "unset_favourite_team": {
                User u = need(me);
                Team t = find(teams, p, "team_id", "Equipo no encontrado.");
                if (name.startsWith("set")) u.favourites.add(t.id);
                else u.favourites.remove(t.id);
                return out.put("is_favourite", u.favourites.contains(t.id));
            }
            case "get_favourite_teams": {
                User u = need(me);
                JSONArray list = new JSONArray();
                for (int id : u.favourites) {
                    Team t = teams.get(id);
                    if (t == null) continue;
                    list.put(new JSONObject().put("id", t.id).put("name", t.name)
                            .put("federation", t.group.parent.parent.parent.name).put("category", t.group.parent.parent.name)
                            .put("league", t.group.parent.name).put("group", t.group.name).put("group_id", t.group.id));
                }
                return out.put("teams", list);
            }
            case "get_comments": {
                Game game = find(games, p, "id", "Partido no encontrado.");
                int page = 1;
                String raw = p.getOrDefault("page", "").trim();
                if (!raw.isEmpty()) {
                    try {
                        page = Integer.parseInt(raw);
                    } catch (NumberFormatException e) {
                        throw new Refusal("Página no válida.");
                    }
                    if (page < 1) throw new Refusal("Página no válida.");
                }
                List<Comment> sorted = newestFirst(game.comments);
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * PAGE_SIZE; i < Math.min(sorted.size(), page * PAGE_SIZE); i++) list.put(commentJson(sorted.get(i)));
                return out.put("comments", list);
            }
            case "save_comment": {
                User u = need(me);
                Game game = find(games, p, "id", "Partido no encontrado.");
                String content = p.getOrDefault("content", "").trim();
                byte[] image = files.get("file-data");
                String youtube = p.getOrDefault("youtube_url", "").trim();
                Comment c = new Comment();
                if (image != null && image.length > 0) {
                    BufferedImage img;
                    try {
                        img = ImageIO.read(new ByteArrayInputStream(image));
                    } catch (IOException e) {
                        img = null;
                    }
                    if (img == null) throw new Refusal("La imagen adjunta no es válida.");
                    c.fileType = "image";
                    c.filePath = storeUpload(img);
                } else if (!youtube.isEmpty()) {
                    Matcher m = YOUTUBE_URL.matcher(youtube);
                    if (!m.matches()) throw new Refusal("La dirección del vídeo no es válida.");
                    c.fileType = "youtube";
                    c.filePath = "http://www.youtube.com/watch?v=" + m.group(3);
                }
                if (content.isEmpty() && c.fileType == null) throw new Refusal("El comentario está vacío.");
                c.id = nextComment++;
                c.game = game;
                c.user = u;
                c.content = content;
                c.created = LocalDateTime.now();
                comments.put(c.id, c);
                game.comments.add(c);
                notifyFans(game, u, "Nuevo comentario de " + u.nickname + " en " + teamsOf(game));
                return out.put("comment", commentJson(c));
            }
            case "report_comment": {
                find(comments, p, "comment_id", "Comentario no encontrado.").reports++;
                return out;
            }
            case "youtube_search": {
                String q = p.getOrDefault("query", "").trim().toLowerCase(new Locale("es"));
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> v : videos.entrySet()) {
                    if (v.getValue().toLowerCase(new Locale("es")).contains(q)) {
                        list.put(new JSONObject().put("id", v.getKey()).put("title", v.getValue())
                                .put("thumbnail_url", host + "/thumbnails/" + v.getKey() + ".jpg"));
                    }
                }
                return out.put("videos", list);
            }
            case "youtube_info": {
                String id = p.getOrDefault("id", "").trim();
                if (!videos.containsKey(id)) throw new Refusal("Vídeo no encontrado.");
                return out.put("id", id).put("title", videos.get(id)).put("thumbnail_url", host + "/thumbnails/" + id + ".jpg");
            }
            case "get_notifications": {
                User u = need(me);
                JSONArray list = new JSONArray();
                for (int i = notices.size() - 1; i >= 0; i--) {
                    Notice n = notices.get(i);
                    if (n.to != u || n.seen) continue;
                    list.put(new JSONObject().put("text", n.text).put("date", n.date.format(STAMP))
                            .put("user_avatar", n.avatar).put("game_id", n.gameId).put("group_id", n.groupId));
                }
                return out.put("notifications", list);
            }
            case "update_activity": {
                User u = need(me);
                for (Notice n : notices) if (n.to == u) n.seen = true;
                return out;
            }
            default:
                throw new Refusal("Operación desconocida: " + name);
        }
    }

    private User sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        User found = null;
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String c = part.trim();
                if (c.startsWith("session=")) {
                    Integer id = sessions.get(c.substring(8));
                    if (id != null && users.containsKey(id)) found = users.get(id);
                }
            }
        }
        return found;
    }

    private void startSession(User u, HttpExchange ex) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        sessions.put(token.toString(), u.id);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
    }

    private static User need(User me) {
        if (me == null) throw new Refusal("Tienes que iniciar sesión para hacer esto.");
        return me;
    }

    private User newUser(String nickname) {
        User u = new User();
        u.id = nextUser++;
        u.nickname = nickname;
        users.put(u.id, u);
        return u;
    }

    private static JSONObject userData(User u, String host) throws JSONException {
        return new JSONObject().put("id", u.id).put("nickname", u.nickname).put("avatar", host + u.avatar());
    }

    private static JSONArray list(Iterable<Node> nodes) throws JSONException {
        JSONArray a = new JSONArray();
        for (Node n : nodes) a.put(new JSONObject().put("id", n.id).put("name", n.name));
        return a;
    }

    /** The entry of index named by parameter key, or the refusal missing. */
    private static <T> T find(Map<Integer, T> index, Map<String, String> p, String key, String missing) {
        try {
            T found = index.get(Integer.parseInt(p.getOrDefault(key, "").trim()));
            if (found != null) return found;
        } catch (NumberFormatException e) {
            // falls through to the refusal
        }
        throw new Refusal(missing);
    }

    private static boolean bool(String v) {
        if (v == null || v.trim().isEmpty() || v.trim().equalsIgnoreCase("false")) return false;
        if (v.trim().equalsIgnoreCase("true")) return true;
        throw new Refusal("El valor de suspendido no es válido.");
    }

    /** A score is a whole number from 0; a suspended game may leave it empty (taken as 0). */
    private static int score(String v, boolean suspended) {
        String s = v == null ? "" : v.trim();
        if (s.isEmpty() && suspended) return 0;
        if (!s.matches("\\d{1,3}")) throw new Refusal("El resultado no es válido: los goles deben ser números enteros no negativos.");
        return Integer.parseInt(s);
    }

    private static String teamsOf(Game g) {
        return g.home.name + " - " + g.away.name;
    }

    private void notifyFans(Game game, User actor, String text) {
        for (User u : users.values()) {
            if (u.favourites.contains(game.home.id) || u.favourites.contains(game.away.id)) {
                Notice n = new Notice();
                n.to = u;
                n.text = text;
                n.date = LocalDateTime.now();
                n.avatar = actor.avatar();
                n.gameId = game.id;
                n.groupId = game.group.id;
                notices.add(n);
            }
        }
    }

    private static List<Comment> newestFirst(List<Comment> list) {
        List<Comment> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing((Comment c) -> c.created).thenComparingInt(c -> c.id).reversed());
        return sorted;
    }

    private JSONObject gameJson(Game g) throws JSONException {
        int pictures = 0, videoCount = 0;
        for (Comment c : g.comments) {
            if ("image".equals(c.fileType)) pictures++;
            if ("youtube".equals(c.fileType)) videoCount++;
        }
        boolean noScore = g.homeScore == null;
        JSONObject j = new JSONObject()
                .put("id", g.id)
                .put("home_team", g.home.name).put("away_team", g.away.name)
                .put("home_team_id", g.home.id).put("away_team_id", g.away.id)
                .put("home_score", noScore ? "0" : String.valueOf(g.homeScore))
                .put("away_score", noScore ? "0" : String.valueOf(g.awayScore))
                .put("played_on", g.playedOn.format(STAMP))
                .put("total_comments", g.comments.size())
                .put("total_pictures", pictures)
                .put("total_videos", videoCount)
                .put("score_rating", noScore ? 0 : g.rating)
                .put("no_score", noScore)
                .put("suspended", g.suspended)
                .put("show_date", g.playedOn.isAfter(LocalDateTime.now()));
        List<Comment> sorted = newestFirst(g.comments);
        if (sorted.isEmpty()) {
            j.put("comment_content", JSONObject.NULL).put("comment_user_name", JSONObject.NULL)
                    .put("comment_created_on", JSONObject.NULL).put("comment_user_avatar", JSONObject.NULL);
        } else {
            Comment c = sorted.get(0);
            j.put("comment_content", c.content).put("comment_user_name", c.user.nickname)
                    .put("comment_created_on", c.created.format(STAMP)).put("comment_user_avatar", c.user.avatar());
        }
        return j;
    }

    private static JSONObject commentJson(Comment c) throws JSONException {
        JSONArray files = new JSONArray();
        if (c.fileType != null) files.put(new JSONObject().put("type", c.fileType).put("path", c.filePath));
        return new JSONObject().put("id", c.id).put("content", c.content).put("user_name", c.user.nickname)
                .put("created_on", c.created.format(STAMP)).put("user_avatar", c.user.avatar()).put("files", files);
    }

    private JSONArray classification(Node group, User me) throws JSONException {
        Map<Integer, int[]> rows = new LinkedHashMap<>(); // ptos, played, won, lost, tied, pf, pc, ps
        for (Team t : group.teams) rows.put(t.id, new int[8]);
        for (Day d : group.days) {
            for (Game g : d.games) {
                if (g.homeScore == null) continue;
                int[] h = rows.get(g.home.id), a = rows.get(g.away.id);
                if (g.suspended) {
                    h[7]++;
                    a[7]++;
                    continue;
                }
                tally(h, g.homeScore, g.awayScore);
                tally(a, g.awayScore, g.homeScore);
            }
        }
        Collator collator = Collator.getInstance(new Locale("es"));
        List<Team> order = new ArrayList<>(group.teams);
        order.sort((x, y) -> {
            int[] rx = rows.get(x.id), ry = rows.get(y.id);
            if (rx[0] != ry[0]) return Integer.compare(ry[0], rx[0]);
            int dx = rx[5] - rx[6], dy = ry[5] - ry[6];
            if (dx != dy) return Integer.compare(dy, dx);
            return collator.compare(x.name, y.name);
        });
        JSONArray a = new JSONArray();
        for (Team t : order) {
            int[] r = rows.get(t.id);
            a.put(new JSONObject().put("id", t.id).put("name", t.name).put("ptos", r[0]).put("played", r[1])
                    .put("won", r[2]).put("lost", r[3]).put("tied", r[4]).put("pf", r[5]).put("pc", r[6]).put("ps", r[7])
                    .put("is_favourite", me != null && me.favourites.contains(t.id)));
        }
        return a;
    }

    private static void tally(int[] row, int goalsFor, int goalsAgainst) {
        row[1]++;
        row[5] += goalsFor;
        row[6] += goalsAgainst;
        if (goalsFor > goalsAgainst) { row[2]++; row[0] += 3; }
        else if (goalsFor < goalsAgainst) row[3]++;
        else { row[4]++; row[0] += 1; }
    }

    // ---- files ----

    private String storeUpload(BufferedImage source) {
        int id = nextUpload++;
        BufferedImage full = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = full.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, full.getWidth(), full.getHeight());
        g.drawImage(source, 0, 0, null);
        g.dispose();
        double scale = Math.min(1.0, 320.0 / Math.max(full.getWidth(), full.getHeight()));
        int w = Math.max(1, (int) Math.round(full.getWidth() * scale)), h = Math.max(1, (int) Math.round(full.getHeight() * scale));
        BufferedImage mid = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g = mid.createGraphics();
        g.drawImage(full, 0, 0, w, h, null);
        g.dispose();
        uploads.put(id, new byte[][] {encode(full, "jpg"), encode(mid, "jpg")});
        return "/uploads/" + id;
    }

    private static BufferedImage solid(int w, int h, Color color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Color colourOf(String key) {
        int h = key.hashCode();
        return new Color(60 + (h & 0x7f), 60 + ((h >> 8) & 0x7f), 60 + ((h >> 16) & 0x7f));
    }

    /** {content type, bytes} for a served file, or null when there is none. */
    private Object[] file(String path, String host) {
        Matcher m;
        if ((m = Pattern.compile("^/avatars/(\\d+)\\.png$").matcher(path)).matches()) {
            User u = users.get(Integer.parseInt(m.group(1)));
            return u == null ? null : new Object[] {"image/png", encode(solid(64, 64, colourOf("avatar" + u.id)), "png")};
        }
        if ((m = Pattern.compile("^/uploads/(\\d+)(_mid)?\\.jpg$").matcher(path)).matches()) {
            byte[][] img = uploads.get(Integer.parseInt(m.group(1)));
            return img == null ? null : new Object[] {"image/jpeg", img[m.group(2) == null ? 0 : 1]};
        }
        if ((m = Pattern.compile("^/thumbnails/([A-Za-z0-9_-]+)\\.jpg$").matcher(path)).matches()) {
            return videos.containsKey(m.group(1)) ? new Object[] {"image/jpeg", encode(solid(320, 180, colourOf(m.group(1))), "jpg")} : null;
        }
        if ((m = Pattern.compile("^/forum/(\\d+)(/2)?/?$").matcher(path)).matches()) {
            Node g = groups.get(Integer.parseInt(m.group(1)));
            if (g == null || !g.forum) return null;
            return new Object[] {"text/html; charset=utf-8", forumPage(g, m.group(2) != null, host).getBytes(StandardCharsets.UTF_8)};
        }
        return null;
    }

    /** Page 1 lists the played games as threads; page 2 the games still to play. */
    private String forumPage(Node g, boolean second, String host) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Foro - ")
                .append(esc(g.parent.name)).append(" - ").append(esc(g.name)).append("</title></head><body>")
                .append("<h1>Foro de ").append(esc(g.parent.name)).append(" - ").append(esc(g.name)).append("</h1>")
                .append("<h2>").append(second ? "Próximos partidos (página 2)" : "Partidos jugados (página 1)").append("</h2><ul>");
        for (Day d : g.days) {
            for (Game game : d.games) {
                if ((game.homeScore == null) != second) continue;
                html.append("<li>Jornada ").append(d.number).append(": ").append(esc(game.home.name)).append(' ')
                        .append(second ? "-" : game.homeScore + " - " + game.awayScore).append(' ').append(esc(game.away.name))
                        .append(" (").append(game.comments.size()).append(" comentarios)</li>");
            }
        }
        html.append("</ul>");
        if (second) html.append("<a id=\"anterior\" href=\"").append(host).append("/forum/").append(g.id).append("\">Página anterior</a>");
        else html.append("<a id=\"siguiente\" href=\"").append(host).append("/forum/").append(g.id).append("/2\">Página siguiente</a>");
        return html.append("</body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
