// Stand-in for the game's server: answers the SDK's requests under /user/v1/ on 127.0.0.1, keeping users,
// tokens, roles, orders and bindings in memory. Web pay pages answer unpaid.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each exchange goes through handle, which merges the URL-decoded query and form-body parameters,
 * then, under the instance lock, logs them for paths, requests and lastRequest and builds the
 * reply: bytes for download/, an HTML page for pay, cash and customer-service, or a JSON object of
 * code, message and data. Reg, login, changepass, appstart, sdklog and channel need no session;
 * other known paths need a uid whose current token matches. Orders are paid once, through payment
 * for pay_type 2 or the ONE store details path for pay_type 6, whose sign is an MD5 of joined
 * fields.
 */
public class GameServer {
    public static final String PREFIX = "/user/v1/";
    public static final int OK = 200;
    public static final int BAD_TOKEN = 10400;
    public static final int BAD_SIGN = 10403;
    public static final int NO_ORDER = 10404;
    public static final int NO_USER = 104041;
    public static final int BAD_PASSWORD = 104042;
    public static final int BAD_PARAMS = 104040;
    public static final int NAME_EXISTS = 104046;
    public static final int ALREADY_BOUND = 104047;
    public static final int BOUND_ELSEWHERE = 104048;
    public static final int NOT_GUEST = 104049;
    // usertype 2, 3, 4 sign in through these platforms
    private static final String[] PLATFORMS = {"google", "facebook", "naver"};
    // every path but reg, login, changepass, appstart, sdklog and channel needs the user's uid and token
    private static final Set<String> SIGNED_IN_PATHS = new HashSet<>(Arrays.asList("init", "heart", "rolename", "level",
            "query-bind", "bind-google", "bind-facebook", "bind-naver", "board", "banner", "order", "payment", "express",
            "one-store/consume-purchase", "one-store/purchase-product-details"));

    // one request as the server saw it: its path under /user/v1/ and its query and form parameters
    private static class Seen {
        final String path;
        final Map<String, String> params;

        Seen(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private static class User {
        String uid, username, userpass, token, time;
        int visitor;
        int paidOrders;
        Set<String> bound = new HashSet<>();
    }

    private static class Role {
        int roleid;
        int level;
    }

    private static class Order {
        String orderid, uid, productId, title, amount, currency, payType;
        int expressState = -1;
        JsonObject paid;
    }

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonObject board;
    private final JsonObject banner;
    private boolean inviteUserSwitch, oceanPaySwitch, molPaySwitch;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> platformUsers = new LinkedHashMap<>();
    private final Map<String, Role> roles = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Seen> seen = new ArrayList<>();
    private int nextUid = 10001, nextRoleId = 1, nextOrder = 1;

    public GameServer(int port) throws IOException {
        this(port, null, null);
    }

    /**
     * boardJson: a BoardInfoModel object (board_type, board_title, board_content, ...) that the board path then
     * reports; bannerJson: a BannerModel object (img_url, link_url) for the banner path. Null leaves each out.
     */
    public GameServer(int port, String boardJson, String bannerJson) throws IOException {
        board = boardJson == null ? null : JsonParser.parseString(boardJson).getAsJsonObject();
        banner = bannerJson == null ? null : JsonParser.parseString(bannerJson).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        GameServer gameServer = new GameServer(port, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Game server stand-in at " + gameServer.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    /** The switches every user model this server sends carries from now on. */
    public synchronized void setUserSwitches(boolean inviteUser, boolean oceanPay, boolean molPay) {
        inviteUserSwitch = inviteUser;
        oceanPaySwitch = oceanPay;
        molPaySwitch = molPay;
    }

    /** Paths seen so far, in order. */
    public synchronized List<String> paths() {
        List<String> list = new ArrayList<>();
        for (Seen s : seen) {
            list.add(s.path);
        }
        return list;
    }

    /** Parameters of every request to this path (e.g. "login", "one-store/consume-purchase"), in order. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Seen s : seen) {
            if (s.path.equals(path)) {
                list.add(s.params);
            }
        }
        return list;
    }

    /** Parameters of the latest request to this path, or null. */
    public synchronized Map<String, String> lastRequest(String path) {
        List<Map<String, String>> list = requests(path);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        String answer;
        synchronized (this) {
            seen.add(new Seen(path, params));
            if (path.startsWith("download/")) {
                // the download-update board's file (its baseUrl + urlName): a few bytes with Content-Length
                contentType = "application/vnd.android.package-archive";
                answer = "stand-in package " + path;
            } else if (path.equals("pay") || path.equals("cash") || path.equals("customer-service")) {
                contentType = "text/html; charset=utf-8";
                answer = page(path, params);
                if (answer == null) {
                    status = 404;
                    answer = html("Not found", "<p>No such order.</p>");
                }
            } else {
                JsonObject result = answer(path, params, common(params));
                if (result == null) {
                    status = 404;
                    result = result(NO_ORDER, "unknown path " + path, null);
                }
                answer = gson.toJson(result);
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, Map<String, String> p, JsonObject common) {
        if (path.equals("reg")) {
            if (empty(p.get("username")) || empty(p.get("userpass"))) {
                return result(BAD_PARAMS, "username and userpass are required", null);
            }
            if (named(p.get("username")) != null) {
                return result(NAME_EXISTS, "username already exists", null);
            }
            User user = newUser(p.get("username"), p.get("userpass"), "1".equals(p.get("visitor")) ? 1 : 0);
            return result(OK, "ok", userJson(user, 1));
        } else if (path.equals("login")) {
            return login(p);
        } else if (path.equals("changepass")) {
            User user = named(p.get("username"));
            if (user == null || user.userpass == null) {
                return result(NO_USER, "no such user", null);
            }
            if (!user.userpass.equals(p.get("userpass"))) {
                return result(BAD_PASSWORD, "wrong password", null);
            }
            if (empty(p.get("newpass"))) {
                return result(BAD_PARAMS, "newpass is required", null);
            }
            user.userpass = p.get("newpass");
            newToken(user);
            return result(OK, "ok", userJson(user, 0));
        } else if (path.equals("appstart") || path.equals("sdklog") || path.equals("channel")) {
            return result(OK, "ok", null);
        }
        if (!SIGNED_IN_PATHS.contains(path)) {
            return null;
        }
        User user = signedIn(p);
        if (user == null) {
            return result(BAD_TOKEN, "token invalid", null);
        }
        switch (path) {
            case "init":
            case "heart":
                return result(OK, "ok", userJson(user, 0));
            case "rolename": {
                if (empty(p.get("rolename"))) {
                    return result(BAD_PARAMS, "rolename is required", null);
                }
                Role role = role(user, str(common, "serverid"), p.get("rolename"), p.get("roleid"));
                JsonObject data = new JsonObject();
                data.addProperty("id", str(common, "serverid"));
                data.addProperty("servername", str(common, "servername"));
                data.addProperty("roleid", role.roleid);
                return result(OK, "ok", data);
            }
            case "level": {
                if (!number(p.get("level"))) {
                    return result(BAD_PARAMS, "level is required", null);
                }
                role(user, str(common, "serverid"), p.get("rolename"), str(common, "roleid")).level = Integer.parseInt(p.get("level"));
                return result(OK, "ok", null);
            }
            case "query-bind": {
                JsonObject data = new JsonObject();
                for (String platform : PLATFORMS) {
                    data.addProperty(platform, user.bound.contains(platform) ? 1 : 0);
                }
                return result(OK, "ok", data);
            }
            case "board": {
                JsonObject data = new JsonObject();
                data.addProperty("has_board", board != null);
                data.add("board_data", board);
                return result(OK, "ok", data);
            }
            case "banner":
                return result(OK, "ok", banner);
            case "order":
                return order(user, p);
            case "payment": {
                // Google Play purchases (pay_type 2) only; web pay orders are paid on their page
                Order order = orders.get(p.get("orderid"));
                if (order == null || !order.uid.equals(user.uid) || !order.payType.equals("2")) {
                    return result(NO_ORDER, "no such order", null);
                }
                return result(OK, "ok", pay(user, order, p.get("partner_orderid")));
            }
            case "express": {
                Order order = orders.get(p.get("orderid"));
                if (order == null || !order.uid.equals(user.uid)) {
                    return result(NO_ORDER, "no such order", null);
                }
                if (!number(p.get("express_state"))) {
                    return result(BAD_PARAMS, "express_state is required", null);
                }
                order.expressState = Integer.parseInt(p.get("express_state"));
                return result(OK, "ok", null);
            }
            case "one-store/consume-purchase":
                if (empty(p.get("purchase_id")) || !md5(p.get("purchase_id") + str(common, "gameid") + str(common, "serverid")).equals(p.get("sign"))) {
                    return result(BAD_SIGN, "bad sign", null);
                }
                return result(OK, "ok", null);
            case "one-store/purchase-product-details": {
                if (empty(p.get("purchase_id")) || !md5(p.get("purchase_id") + str(common, "gameid") + p.get("product_id")).equals(p.get("sign"))) {
                    return result(BAD_SIGN, "bad sign", null);
                }
                Order order = orders.get(p.get("orderid"));
                if (order == null || !order.uid.equals(user.uid) || !order.payType.equals("6")) {
                    return result(NO_ORDER, "no such order", null);
                }
                return result(OK, "ok", pay(user, order, p.get("purchase_id")));
            }
            default:
                return bind(user, path.substring("bind-".length()), p.get("loginresult"));
        }
    }

    // usertype 1 checks the password; 2, 3 and 4 sign in with the platform's loginresult, creating a user at first.
    private JsonObject login(Map<String, String> p) {
        String usertype = p.get("usertype");
        if ("1".equals(usertype)) {
            User user = named(p.get("username"));
            if (user == null || user.userpass == null) {
                return result(NO_USER, "no such user", null);
            }
            if (!user.userpass.equals(p.get("userpass"))) {
                return result(BAD_PASSWORD, "wrong password", null);
            }
            newToken(user);
            return result(OK, "ok", userJson(user, 0));
        }
        String platform = platform(usertype);
        if (platform == null || empty(p.get("loginresult"))) {
            return result(BAD_PARAMS, "usertype and loginresult are required", null);
        }
        String key = platform + ":" + p.get("loginresult");
        User user = platformUsers.get(key);
        int firstlogin = 0;
        if (user == null) {
            user = newUser(null, null, 0);
            user.username = platform + "_" + user.uid;
            user.bound.add(platform);
            platformUsers.put(key, user);
            firstlogin = 1;
        } else {
            newToken(user);
        }
        return result(OK, "ok", userJson(user, firstlogin));
    }

    private JsonObject bind(User user, String platform, String loginresult) {
        if (empty(loginresult)) {
            return result(BAD_PARAMS, "loginresult is required", null);
        }
        String key = platform + ":" + loginresult;
        if (platformUsers.containsKey(key) && platformUsers.get(key) != user) {
            return result(BOUND_ELSEWHERE, "platform account bound to another account", null);
        }
        if (user.bound.contains(platform)) {
            return result(ALREADY_BOUND, "already bound", null);
        }
        if (user.visitor != 1) {
            return result(NOT_GUEST, "only guest accounts can be bound", null);
        }
        user.bound.add(platform);
        platformUsers.put(key, user);
        return result(OK, "ok", null);
    }

    // pay_type 3 (MOL), 4 (point card) and 5 (Ocean) are paid on this server's pay page, so they get a pay_url.
    private JsonObject order(User user, Map<String, String> p) {
        if (empty(p.get("order_product_id")) || empty(p.get("order_amount")) || empty(p.get("order_currency"))
                || empty(p.get("pay_type"))) {
            return result(BAD_PARAMS, "order_product_id, order_amount, order_currency and pay_type are required", null);
        }
        Order order = new Order();
        order.orderid = String.format("IT%08d", nextOrder++);
        order.uid = user.uid;
        order.productId = p.get("order_product_id");
        order.title = p.get("order_title");
        order.amount = p.get("order_amount");
        order.currency = p.get("order_currency");
        order.payType = p.get("pay_type");
        orders.put(order.orderid, order);
        JsonObject data = new JsonObject();
        data.addProperty("orderid", order.orderid);
        if (order.payType.equals("3") || order.payType.equals("4") || order.payType.equals("5")) {
            data.addProperty("pay_url", baseUrl() + "pay?orderid=" + encode(order.orderid));
        }
        return result(OK, "ok", data);
    }

    // Records a reported purchase once; a repeated report gets the same answer.
    private JsonObject pay(User user, Order order, String partnerOrderid) {
        if (order.paid == null) {
            order.paid = new JsonObject();
            order.paid.addProperty("orderid", order.orderid);
            order.paid.addProperty("amount", order.amount);
            order.paid.addProperty("currency", order.currency);
            order.paid.addProperty("firstpay", user.paidOrders == 0 ? 1 : 0);
            order.paid.addProperty("partner_orderid", partnerOrderid);
            user.paidOrders++;
        }
        return order.paid;
    }

    private String page(String path, Map<String, String> p) {
        if (path.equals("pay")) {
            Order order = orders.get(p.get("orderid"));
            if (order == null) {
                return null;
            }
            return html("Payment", "<p>Order " + esc(order.orderid) + "</p><p>" + esc(order.title) + " (" + esc(order.productId)
                    + ")</p><p>" + esc(order.amount) + " " + esc(order.currency) + "</p><p>Status: unpaid</p>");
        }
        User user = users.get(p.get("loginid"));
        if (user == null || !user.token.equals(p.get("token"))) {
            return html(path.equals("cash") ? "Cash" : "Customer service", "<p>Please sign in again.</p>");
        }
        if (path.equals("customer-service")) {
            Role role = roles.get(user.uid + "|" + p.get("serverid") + "|" + p.get("rolename"));
            return html("Customer service", "<p>Player " + esc(user.username) + " (" + esc(user.uid) + ")</p><p>Server "
                    + esc(p.get("serverid")) + ", role " + esc(p.get("rolename")) + " (" + esc(p.get("roleid")) + ")"
                    + (role != null ? ", level " + role.level : "") + "</p><p>Write to us and we will answer here.</p>");
        }
        StringBuilder rows = new StringBuilder();
        for (Order order : orders.values()) {
            if (order.uid.equals(user.uid)) {
                rows.append("<tr><td>").append(esc(order.orderid)).append("</td><td>").append(esc(order.amount)).append(' ')
                        .append(esc(order.currency)).append("</td><td>").append(order.paid != null ? "paid" : "unpaid")
                        .append(order.expressState >= 0 ? ", delivery state " + order.expressState : "").append("</td></tr>");
            }
        }
        return html("Cash", "<p>Player " + esc(user.username) + "</p><table>" + rows + "</table>");
    }

    private User newUser(String username, String userpass, int visitor) {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        user.username = username;
        user.userpass = userpass;
        user.visitor = visitor;
        newToken(user);
        users.put(user.uid, user);
        return user;
    }

    private void newToken(User user) {
        user.token = UUID.randomUUID().toString().replace("-", "");
        user.time = String.valueOf(System.currentTimeMillis() / 1000);
    }

    private User named(String username) {
        for (User user : users.values()) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    private User signedIn(Map<String, String> p) {
        User user = users.get(p.get("uid"));
        return user != null && user.token.equals(p.get("token")) ? user : null;
    }

    // A role is known by user, server and name; a numeric roleid from the game names a new role.
    private Role role(User user, String serverid, String rolename, String roleid) {
        String key = user.uid + "|" + serverid + "|" + rolename;
        Role role = roles.get(key);
        if (role == null) {
            role = new Role();
            role.roleid = number(roleid) ? Integer.parseInt(roleid) : nextRoleId++;
            roles.put(key, role);
        }
        return role;
    }

    private JsonObject userJson(User user, int firstlogin) {
        JsonObject data = new JsonObject();
        data.addProperty("uid", user.uid);
        data.addProperty("username", user.username);
        data.addProperty("token", user.token);
        data.addProperty("time", user.time);
        data.addProperty("firstlogin", firstlogin);
        data.addProperty("isVisitor", user.visitor == 1 && user.bound.isEmpty() ? 1 : 0);
        data.addProperty("invite_user_switch_android", inviteUserSwitch);
        data.addProperty("ocean_pay_switch", oceanPaySwitch);
        data.addProperty("mol_pay_switch", molPaySwitch);
        return data;
    }

    private static JsonObject result(int code, String message, JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        result.add("data", data);
        return result;
    }

    private static String platform(String usertype) {
        if ("2".equals(usertype) || "3".equals(usertype) || "4".equals(usertype)) {
            return PLATFORMS[Integer.parseInt(usertype) - 2];
        }
        return null;
    }

    private static JsonObject common(Map<String, String> p) {
        try {
            JsonElement common = JsonParser.parseString(p.getOrDefault("common", "{}"));
            return common.isJsonObject() ? common.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    // A missing field reads as null, so it joins a sign the way the SDK's string concatenation does.
    private static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean number(String s) {
        return s != null && s.matches("-?\\d{1,9}");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>";
    }

    static String md5(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
