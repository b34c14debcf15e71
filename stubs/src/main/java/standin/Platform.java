/*
 * Stands in for the hosted platform (sign-in and link codes): its account sign-in, modelled on
 * the Supabase Auth calls, and the PostgREST calls the plug-in and its panel make, kept in memory
 * and served on loopback.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The hosted platform, in memory on 127.0.0.1.
 *
 * <p>HTTP, as the plug-in and the panel page call it: {@code POST /auth/v1/token?grant_type=password}
 * ({@code {email, password}}) or {@code grant_type=refresh_token} ({@code {refresh_token}}) gives
 * {@code {access_token, token_type, expires_in, refresh_token, user}}; {@code GET /auth/v1/user};
 * CORS preflight on every path. {@code POST /rest/v1/rpc/<fn>} with a JSON body, the user's
 * token as {@code Authorization: Bearer} where a user is needed:
 * {@code arbiter_my_caps(p_server_id)} the user's grants on that server (the owner holds all, a
 * user who redeemed a code for it the rest but settings and presets);
 * {@code arbiter_redeem_code(p_code)} links the user to the code's server and player;
 * for the server's owner only, {@code arbiter_managers(p_server_id)} the accounts with access there,
 * {@code [{id, email, grants}]}, and {@code arbiter_revoke(p_server_id, p_user_id)} takes an
 * account's link away (not the owner's);
 * and from the server: {@code arbiter_mint_link_code(p_server_id, p_player_uuid, p_player_name)}
 * a one-time code for 10 minutes; {@code arbiter_claim_owner(p_server_id, p_player_uuid)} true
 * once the account linked to that player owns the server; {@code arbiter_report(p_server_id, …)}
 * kept; {@code arbiter_poll_requests(p_server_id)} the queued requests {@code {id, method, path,
 * body, token}}, each handed out once; {@code arbiter_answer_request(p_server_id, p_id, p_status,
 * p_content_type, p_body)} with the body in Base64.
 *
 * <p>In-process, for tests and the console: {@link #start(int)} (0 takes a free port),
 * {@link #url()}, {@link #stop()}, {@link #addUser(String, String)}, {@link #signIn(String,
 * String)} (token or null), {@link #redeem(String, String)} (server id or null),
 * {@link #queue(String, String, String, String, String)} (request id), {@link #answer(long)}
 * (null until answered), {@link #reports(String)}.
 */
public final class Platform {

    private static final List<String> OWNER_GRANTS = List.of("view", "chat", "punish", "undo", "settings", "presets");
    private static final List<String> LINKED_GRANTS = List.of("view", "chat", "punish", "undo");
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** A request's answer as the server handed it back. */
    public record Answer(int status, byte[] body) {}

    private record User(String id, String email, String password) {}

    private record Code(String server, String player, long expires) {}

    private record Request(String server, JsonObject json) {}

    /** A refusal, sent as {@code {code, msg, message}} with its status. */
    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    /** Server id → user id → linked player uuid. */
    private final Map<String, Map<String, String>> links = new HashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, List<JsonObject>> reports = new HashMap<>();
    private final Map<Long, Request> queued = new LinkedHashMap<>();
    private final Map<Long, Request> taken = new HashMap<>();
    private final Map<Long, Answer> answers = new HashMap<>();
    private long lastId;

    private Platform(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static Platform start(int port) throws IOException {
        return new Platform(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void addUser(String email, String password) {
        users.put(email, new User(UUID.randomUUID().toString(), email, password));
    }

    public synchronized String signIn(String email, String password) {
        User user = check(email, password);
        return user == null ? null : session(user).get("access_token").getAsString();
    }

    public synchronized String redeem(String token, String code) {
        try {
            return redeem(tokens.get(token), code);
        } catch (Refused refused) {
            return null;
        }
    }

    public synchronized long queue(String serverId, String method, String pathAndQuery, String body, String token) {
        JsonObject json = new JsonObject();
        json.addProperty("id", ++lastId);
        json.addProperty("method", method);
        json.addProperty("path", pathAndQuery);
        json.addProperty("body", body);
        json.addProperty("token", token);
        queued.put(lastId, new Request(serverId, json));
        return lastId;
    }

    public synchronized Answer answer(long id) {
        return answers.get(id);
    }

    public synchronized List<JsonObject> reports(String serverId) {
        return new ArrayList<>(reports.getOrDefault(serverId, List.of()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        if (exchange.getRequestMethod().equals("OPTIONS")) {
            exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "apikey, authorization, content-type, x-client-info");
            exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        int status = 200;
        JsonElement out;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                out = route(exchange.getRequestURI().getPath(), String.valueOf(exchange.getRequestURI().getQuery()),
                        in, auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", "")));
            }
        } catch (Refused refused) {
            status = refused.status;
            out = error(status, refused.getMessage());
        } catch (RuntimeException bad) {
            status = 400;
            out = error(status, String.valueOf(bad.getMessage()));
        }
        if (out == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** One call's result: JSON, or null for 204. */
    private JsonElement route(String path, String query, JsonObject in, User user) {
        String server = in.has("p_server_id") ? in.get("p_server_id").getAsString() : null;
        switch (path) {
            case "/auth/v1/token" -> {
                return session(query.contains("grant_type=refresh_token")
                        ? tokens.get(in.get("refresh_token").getAsString())
                        : check(in.get("email").getAsString(), in.get("password").getAsString()));
            }
            case "/auth/v1/user" -> {
                return profile(signedIn(user));
            }
            case "/rest/v1/rpc/arbiter_my_caps" -> {
                return grants(server, signedIn(user).id());
            }
            case "/rest/v1/rpc/arbiter_managers" -> {
                owned(server, user);
                JsonArray managers = new JsonArray();
                for (User each : users.values()) {
                    JsonObject manager = profile(each);
                    manager.add("grants", grants(server, each.id()));
                    if (!manager.getAsJsonArray("grants").isEmpty()) {
                        managers.add(manager);
                    }
                }
                return managers;
            }
            case "/rest/v1/rpc/arbiter_revoke" -> {
                String id = in.get("p_user_id").getAsString();
                if (owned(server, user).equals(id)) {
                    throw new Refused(400, "The owner keeps access");
                }
                links.get(server).remove(id);
                return null;
            }
            case "/rest/v1/rpc/arbiter_redeem_code" -> {
                return new JsonPrimitive(redeem(user, in.get("p_code").getAsString()));
            }
            case "/rest/v1/rpc/arbiter_mint_link_code" -> {
                String code;
                do {
                    StringBuilder letters = new StringBuilder();
                    for (int i = 0; i < 8; i++) {
                        letters.append(i == 4 ? "-" : "").append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
                    }
                    code = letters.toString();
                } while (codes.containsKey(code));
                codes.put(code, new Code(server, in.get("p_player_uuid").getAsString(),
                        System.currentTimeMillis() + 600_000L));
                return new JsonPrimitive(code);
            }
            case "/rest/v1/rpc/arbiter_claim_owner" -> {
                String player = in.get("p_player_uuid").getAsString();
                for (Map.Entry<String, String> link : links.getOrDefault(server, Map.of()).entrySet()) {
                    if (link.getValue().equals(player)) {
                        owners.put(server, link.getKey());
                        return new JsonPrimitive(true);
                    }
                }
                return new JsonPrimitive(false);
            }
            case "/rest/v1/rpc/arbiter_report" -> {
                reports.computeIfAbsent(server, s -> new ArrayList<>()).add(in);
                return null;
            }
            case "/rest/v1/rpc/arbiter_poll_requests" -> {
                JsonArray out = new JsonArray();
                queued.entrySet().removeIf(entry -> {
                    if (!entry.getValue().server().equals(server)) {
                        return false;
                    }
                    out.add(entry.getValue().json());
                    taken.put(entry.getKey(), entry.getValue());
                    return true;
                });
                return out;
            }
            case "/rest/v1/rpc/arbiter_answer_request" -> {
                long id = in.get("p_id").getAsLong();
                Request request = taken.get(id);
                if (request == null || !request.server().equals(server)) {
                    throw new Refused(404, "No such request for this server");
                }
                taken.remove(id);
                answers.put(id, new Answer(in.get("p_status").getAsInt(),
                        Base64.getDecoder().decode(in.get("p_body").getAsString())));
                return null;
            }
            default -> throw new Refused(404, "Not found: " + path);
        }
    }

    /** Links the user to the code's server and player; the code is spent. */
    private String redeem(User user, String typed) {
        signedIn(user);
        Code code = codes.remove(typed.trim().toUpperCase());
        if (code == null || code.expires() < System.currentTimeMillis()) {
            throw new Refused(400, "Unknown or expired code");
        }
        links.computeIfAbsent(code.server(), s -> new HashMap<>()).put(user.id(), code.player());
        return code.server();
    }

    /** The user's grants on the server: the owner holds all, a linked user the rest but settings and presets. */
    private JsonArray grants(String server, String id) {
        JsonArray grants = new JsonArray();
        (id.equals(owners.get(server)) ? OWNER_GRANTS
                : links.getOrDefault(server, Map.of()).containsKey(id) ? LINKED_GRANTS : List.<String>of())
                .forEach(grants::add);
        return grants;
    }

    /** @return the signed-in user's id, who must own the server */
    private String owned(String server, User user) {
        String id = signedIn(user).id();
        if (!id.equals(owners.get(server))) {
            throw new Refused(403, "Only the server's owner may do that");
        }
        return id;
    }

    private User check(String email, String password) {
        User user = users.get(email);
        return user != null && user.password().equals(password) ? user : null;
    }

    private static User signedIn(User user) {
        if (user == null) {
            throw new Refused(401, "Not signed in");
        }
        return user;
    }

    private JsonObject session(User user) {
        if (user == null) {
            throw new Refused(400, "Invalid login credentials");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject session = new JsonObject();
        session.addProperty("access_token", token);
        session.addProperty("token_type", "bearer");
        session.addProperty("expires_in", 3600);
        session.addProperty("refresh_token", token);
        session.add("user", profile(user));
        return session;
    }

    private static JsonObject profile(User user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", user.id());
        profile.addProperty("email", user.email());
        return profile;
    }

    private static JsonObject error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("msg", message);
        error.addProperty("message", message);
        return error;
    }
}
