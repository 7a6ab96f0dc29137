/*
 * Stand-in for the web services that the app talks to and that can't be had here: Facebook's
 * sign-in page, Graph API and REST API (FQL), Twitter's REST API as twitter4j 2.1.12 calls it,
 * Flickr's REST API, sign-in page and friends' photo feed, and the hosts that serve their
 * pictures. It is one small HTTP server on the loopback that takes proxy-style requests: the
 * code keeps its real host names, and the http.proxyHost / http.proxyPort setting sends the
 * requests here. It answers by the request's host and path from a world (a JSON file, see
 * stubs/README.md) that what the app writes changes, so later reads see it. Pictures are small
 * PNGs made from the world's description of them. Written from what the app's code and its
 * client libraries send and read.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialServer implements HttpHandler {

    private static final Pattern FQL_PROFILE = Pattern.compile("(?is)FROM\\s+profile\\s+WHERE\\s+id\\s+in\\s*\\(\\s*SELECT\\s+uid2\\s+from\\s+friend\\s+where\\s+uid1\\s*==?\\s*(\\d+)\\s*\\)");
    private static final Pattern FQL_STREAM = Pattern.compile("(?is)FROM\\s+stream\\s+WHERE\\s+source_id\\s+in\\s*\\(([^)]*)\\)\\s+AND\\s+is_hidden\\s*=\\s*([01])\\s+AND\\s+created_time\\s*([<>])\\s*(\\d+)\\s+AND\\s+actor_id\\s*=\\s*source_id\\s+LIMIT\\s+(\\d+)");
    private static final Pattern FQL_USER = Pattern.compile("(?is)FROM\\s+user\\s+WHERE\\s+uid\\s+IN\\s*\\(([^)]*)\\)");
    private static final Pattern FLICKR_PICTURE = Pattern.compile("/\\d+/(\\w+?)_\\w+?(_[a-z])?\\.jpg");
    private static final int TWITTER_FRIENDS_PAGE = 100;
    private static final int TWITTER_IDS_PAGE = 5000;

    private static SocialServer sServer = null;

    private final HttpServer http;
    private JSONObject world;
    private long loadTime;
    private int sequence;
    /** Tokens handed out, each to the id of the account it signs in. */
    private final Map<String, String> facebookTokens = new HashMap<String, String>();
    private final Map<String, String> twitterTokens = new HashMap<String, String>();
    private final Map<String, String> flickrTokens = new HashMap<String, String>();
    /** Frobs handed out, each to the account that approved it ("" until one does). */
    private final Map<String, String> flickrFrobs = new HashMap<String, String>();
    /** The requests since the world was loaded: method, URL and decoded parameters. */
    private final List<String> requests = new ArrayList<String>();

    private static class Reply {
        final int status;
        String type = "text/plain";
        byte[] body = new byte[0];
        String location = null;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        Reply(int status, String location) {
            this.status = status;
            this.location = location;
        }
    }

    private SocialServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    /**
     * Starts the server once for this JVM (twitter4j keeps the proxy setting it first reads),
     * loads the world and points the http.proxyHost / http.proxyPort setting at the server.
     */
    public static synchronized SocialServer start(String worldJson) throws IOException, JSONException {
        if (sServer == null) {
            sServer = new SocialServer();
        }
        sServer.load(worldJson);
        System.setProperty("http.proxyHost", sServer.http.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(sServer.http.getAddress().getPort()));
        return sServer;
    }

    /** The world as it is now, with what the app wrote; times are absolute (seconds). */
    public synchronized JSONObject world() {
        return world;
    }

    /** The requests that reached the server since the world was loaded, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private synchronized void load(String worldJson) throws JSONException {
        world = new JSONObject(worldJson);
        requests.clear();
        loadTime = System.currentTimeMillis() / 1000;
        facebookTokens.clear();
        twitterTokens.clear();
        flickrTokens.clear();
        flickrFrobs.clear();
        for (String network : new String[] { "facebook", "twitter", "flickr" }) {
            if (!world.has(network)) {
                world.put(network, new JSONObject());
            }
        }
        if (!world.has("pictures")) {
            world.put("pictures", new JSONObject());
        }
        // "ago" (seconds before now) becomes "time"
        for (JSONObject item : list(fb(), "posts")) {
            setTime(item);
            for (JSONObject comment : list(item, "comments")) {
                setTime(comment);
            }
        }
        for (JSONObject item : list(tw(), "tweets")) {
            setTime(item);
        }
        for (JSONObject item : list(fl(), "photos")) {
            setTime(item);
        }
    }

    private void setTime(JSONObject item) throws JSONException {
        item.put("time", loadTime - item.optLong("ago", 0));
    }

    private JSONObject fb() throws JSONException {
        return world.getJSONObject("facebook");
    }

    private JSONObject tw() throws JSONException {
        return world.getJSONObject("twitter");
    }

    private JSONObject fl() throws JSONException {
        return world.getJSONObject("flickr");
    }

    /** The objects of an array member, made empty when missing. */
    private static List<JSONObject> list(JSONObject parent, String name) throws JSONException {
        if (!parent.has(name)) {
            parent.put(name, new JSONArray());
        }
        JSONArray array = parent.getJSONArray(name);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static void append(JSONObject parent, String name, JSONObject item) throws JSONException {
        list(parent, name);
        parent.getJSONArray(name).put(item);
    }

    private static List<String> strings(JSONObject parent, String name) throws JSONException {
        List<String> items = new ArrayList<String>();
        JSONArray array = parent.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.getString(i));
        }
        return items;
    }

    private static JSONObject person(JSONObject network, String id) throws JSONException {
        JSONObject people = network.optJSONObject("people");
        return (people == null) ? null : people.optJSONObject(id);
    }

    private String next(String prefix) {
        return prefix + (++sequence);
    }

    // ------------------------------------------------------------------ HTTP

    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
            }
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ENGLISH);
            String method = exchange.getRequestMethod();
            Map<String, String> params = new TreeMap<String, String>();
            decodeForm(uri.getRawQuery(), params);
            InputStream in = exchange.getRequestBody();
            decodeForm(new String(readAll(in), "UTF-8"), params);
            String url = "http://" + host + uri.getRawPath();
            synchronized (this) {
                requests.add(method + " " + url + " " + params);
                reply = route(method, host, uri.getRawPath(), url, params, exchange.getRequestHeaders());
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void decodeForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private Reply route(String method, String host, String path, String url, Map<String, String> params,
            Headers headers) throws Exception {
        if (host.equals("www.facebook.com") && path.startsWith("/dialog/oauth")) {
            return facebookSignIn(params);
        }
        if (host.equals("graph.facebook.com")) {
            return graph(method, path, params);
        }
        if (host.equals("api.facebook.com") && path.startsWith("/restserver.php")) {
            return facebookRest(params);
        }
        if (host.equals("api.twitter.com")) {
            return twitter(method, path, url, params, headers.getFirst("Authorization"));
        }
        if (host.endsWith("flickr.com") && path.startsWith("/services/rest")) {
            return flickrRest(params);
        }
        if (host.endsWith("flickr.com") && path.startsWith("/services/auth")) {
            return flickrSignIn(params);
        }
        if (host.endsWith("flickr.com") && path.startsWith("/services/feeds/photos_friends.gne")) {
            return flickrFeed(params);
        }
        if (host.endsWith("static.flickr.com")) {
            return flickrPicture(path);
        }
        JSONObject picture = world.getJSONObject("pictures").optJSONObject(url);
        if (picture != null) {
            return png(picture.optInt("width", 50), picture.optInt("height", 50), picture.optString("color", "#808080"));
        }
        return new Reply(404, "text/plain", "Not found: " + url);
    }

    private static Reply png(int width, int height, String color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Reply reply = new Reply(200, "image/png", "");
        reply.body = out.toByteArray();
        return reply;
    }

    // -------------------------------------------------------------- Facebook

    /** The sign-in page signs the device's user in and redirects with a token. */
    private Reply facebookSignIn(Map<String, String> params) throws JSONException {
        String me = fb().getString("me");
        String token = next("fb-token-");
        facebookTokens.put(token, me);
        // Facebook's dialog shows a sign-in page; this stub instead redirects at once for the
        // world's "me", whatever client_id is sent, and its tokens never expire (expires_in=0).
        return new Reply(302, params.get("redirect_uri") + "#access_token=" + token + "&expires_in=0");
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "text/javascript; charset=UTF-8", String.valueOf(body));
    }

    private static Reply graphError(String message) throws JSONException {
        JSONObject error = new JSONObject().put("type", "OAuthException").put("message", message);
        return json(400, new JSONObject().put("error", error));
    }

    private static Reply restError(int code, String message) throws JSONException {
        return json(200, new JSONObject().put("error_code", code).put("error_msg", message));
    }

    private String facebookUser(Map<String, String> params) {
        String token = params.get("access_token");
        return (token == null) ? null : facebookTokens.get(token);
    }

    private String fullName(JSONObject person) {
        return person.optString("first_name") + " " + person.optString("last_name");
    }

    private Reply graph(String method, String path, Map<String, String> params) throws JSONException {
        String me = facebookUser(params);
        if (me == null) {
            return graphError("An active access token must be used to query information about the current user.");
        }
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            if (part.length() > 0) {
                parts.add(part.equals("me") ? me : part);
            }
        }
        // Only these four Graph requests are served here, and every other path gets the error
        // Facebook gives for an unknown path, whereas Facebook serves many more.
        if (method.equals("GET") && parts.size() == 1 && person(fb(), parts.get(0)) != null) {
            JSONObject person = person(fb(), parts.get(0));
            return json(200, new JSONObject().put("id", parts.get(0)).put("name", fullName(person))
                    .put("first_name", person.optString("first_name")).put("last_name", person.optString("last_name")));
        }
        if (method.equals("GET") && parts.size() == 2 && parts.get(0).equals(me) && parts.get(1).equals("friends")) {
            JSONArray data = new JSONArray();
            for (String id : strings(fb(), "friends")) {
                JSONObject person = person(fb(), id);
                data.put(new JSONObject().put("id", id).put("name", person == null ? "" : fullName(person)));
            }
            return json(200, new JSONObject().put("data", data));
        }
        if (method.equals("POST") && parts.size() == 2 && parts.get(0).equals(me) && parts.get(1).equals("feed")) {
            JSONObject post = new JSONObject(params);
            post.remove("access_token");
            post.remove("format");
            post.put("id", me + "_" + next(""));
            post.put("time", System.currentTimeMillis() / 1000);
            append(fb(), "wall", post);
            return json(200, new JSONObject().put("id", post.getString("id")));
        }
        if (method.equals("POST") && parts.size() == 2 && parts.get(1).equals("comments")) {
            JSONObject post = facebookPost(parts.get(0));
            if (post == null) {
                return graphError("Unsupported post request.");
            }
            JSONObject comment = new JSONObject().put("id", parts.get(0) + "_" + next("")).put("fromid", me)
                    .put("text", params.get("message")).put("time", System.currentTimeMillis() / 1000);
            append(post, "comments", comment);
            return json(200, new JSONObject().put("id", comment.getString("id")));
        }
        return graphError("Unknown path components: " + path);
    }

    private JSONObject facebookPost(String postId) throws JSONException {
        for (JSONObject post : list(fb(), "posts")) {
            if (post.getString("post_id").equals(postId)) {
                return post;
            }
        }
        return null;
    }

    private Reply facebookRest(Map<String, String> params) throws Exception {
        String me = facebookUser(params);
        if (me == null) {
            return restError(190, "Invalid OAuth 2.0 Access Token");
        }
        String method = String.valueOf(params.get("method")).toLowerCase(Locale.ENGLISH).replaceFirst("^facebook\\.", "");
        if (method.equals("fql.query")) {
            // the app encodes the query once before the client encodes the request
            return fql(URLDecoder.decode(String.valueOf(params.get("query")), "UTF-8"), me);
        }
        JSONObject post = facebookPost(String.valueOf(params.get("post_id")));
        if (post == null) {
            return restError(100, "Invalid post_id");
        }
        if (method.equals("stream.addlike") || method.equals("stream.removelike")) {
            List<String> likes = strings(post, "likes");
            likes.remove(me);
            if (method.equals("stream.addlike")) {
                likes.add(me);
            }
            post.put("likes", new JSONArray(likes));
            return json(200, "true");
        }
        if (method.equals("stream.getcomments")) {
            JSONArray comments = new JSONArray();
            for (JSONObject comment : list(post, "comments")) {
                comments.put(new JSONObject().put("fromid", comment.getString("fromid")).put("text", comment.getString("text"))
                        .put("time", comment.getLong("time")).put("id", comment.optString("id")));
            }
            return json(200, comments);
        }
        return restError(3, "Unknown method");
    }

    private static List<String> idList(String ids) {
        List<String> list = new ArrayList<String>();
        for (String id : ids.split(",")) {
            id = id.replace("'", "").replace("\"", "").trim();
            if (id.length() > 0) {
                list.add(id);
            }
        }
        return list;
    }

    private Reply fql(String query, String me) throws JSONException {
        Matcher m = FQL_PROFILE.matcher(query);
        if (m.find()) {
            JSONArray rows = new JSONArray();
            if (m.group(1).equals(me)) {
                for (String id : strings(fb(), "friends")) {
                    JSONObject person = person(fb(), id);
                    rows.put(new JSONObject().put("id", Long.parseLong(id)).put("name", fullName(person))
                            .put("pic", person.optString("pic")).put("pic_square", person.optString("pic_square")));
                }
            }
            return json(200, rows);
        }
        m = FQL_STREAM.matcher(query);
        if (m.find()) {
            List<String> sources = idList(m.group(1));
            boolean hidden = m.group(2).equals("1");
            boolean after = m.group(3).equals(">");
            long time = Long.parseLong(m.group(4));
            int limit = Integer.parseInt(m.group(5));
            List<JSONObject> posts = new ArrayList<JSONObject>();
            for (JSONObject post : list(fb(), "posts")) {
                long created = post.getLong("time");
                if (sources.contains(post.getString("source_id")) && post.optBoolean("hidden") == hidden
                        && post.optString("actor_id", post.getString("source_id")).equals(post.getString("source_id"))
                        && (after ? created > time : created < time)) {
                    posts.add(post);
                }
            }
            Collections.sort(posts, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            JSONArray rows = new JSONArray();
            for (JSONObject post : posts.subList(0, Math.min(limit, posts.size()))) {
                List<String> likes = strings(post, "likes");
                JSONObject likeInfo = new JSONObject().put("can_like", post.optBoolean("can_like", true))
                        .put("user_likes", likes.contains(me)).put("count", likes.size());
                rows.put(new JSONObject().put("post_id", post.getString("post_id")).put("message", post.optString("message"))
                        .put("source_id", Long.parseLong(post.getString("source_id"))).put("created_time", post.getLong("time"))
                        .put("attachment", post.has("attachment") ? post.getJSONObject("attachment") : new JSONObject())
                        .put("likes", likeInfo)
                        .put("comments", new JSONObject().put("count", list(post, "comments").size())));
            }
            return json(200, rows);
        }
        m = FQL_USER.matcher(query);
        if (m.find()) {
            JSONArray rows = new JSONArray();
            for (String id : idList(m.group(1))) {
                JSONObject person = person(fb(), id);
                if (person != null) {
                    rows.put(new JSONObject().put("uid", Long.parseLong(id)).put("first_name", person.optString("first_name"))
                            .put("last_name", person.optString("last_name")));
                }
            }
            return json(200, rows);
        }
        // Only the three query shapes matched above are answered; Facebook's FQL parses any valid
        // query, while here any other query, even a valid one, gets error 601.
        return restError(601, "Parser error: unexpected query " + query);
    }

    // --------------------------------------------------------------- Twitter

    private static String oauthEncode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
    }

    private static Map<String, String> oauthHeader(String authorization) throws IOException {
        Map<String, String> oauth = new HashMap<String, String>();
        if (authorization != null && authorization.startsWith("OAuth ")) {
            for (String pair : authorization.substring("OAuth ".length()).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    oauth.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim().replace("\"", ""), "UTF-8"));
                }
            }
        }
        return oauth;
    }

    /** HMAC-SHA1 signature of OAuth 1.0 over the request, keyed by both secrets. */
    private static String oauthSignature(String method, String url, Map<String, String> params, Map<String, String> oauth,
            String consumerSecret, String tokenSecret) throws Exception {
        TreeMap<String, String> all = new TreeMap<String, String>();
        for (Map.Entry<String, String> p : params.entrySet()) {
            all.put(oauthEncode(p.getKey()), oauthEncode(p.getValue()));
        }
        for (Map.Entry<String, String> p : oauth.entrySet()) {
            if (!p.getKey().equals("oauth_signature") && !p.getKey().equals("realm")) {
                all.put(oauthEncode(p.getKey()), oauthEncode(p.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> p : all.entrySet()) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(p.getValue());
        }
        String base = method + "&" + oauthEncode(url) + "&" + oauthEncode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((oauthEncode(consumerSecret) + "&" + oauthEncode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
    }

    private Reply twitterError(int status, String path, String message) throws JSONException {
        return new Reply(status, "application/json", new JSONObject().put("error", message).put("request", path).toString());
    }

    private Reply twitter(String method, String path, String url, Map<String, String> params, String authorization)
            throws Exception {
        Map<String, String> oauth = oauthHeader(authorization);
        String consumerSecret = tw().optJSONObject("apps") == null ? null
                : tw().getJSONObject("apps").optString(String.valueOf(oauth.get("oauth_consumer_key")), null);
        if (consumerSecret == null) {
            return twitterError(401, path, "Could not authenticate you.");
        }
        if (path.equals("/oauth/access_token")) {
            // the user's screen name and password sign the request as a token and its secret
            String account = String.valueOf(tw().opt("account"));
            JSONObject user = person(tw(), account);
            // Twitter's xAuth takes the user name and password as x_auth_username and
            // x_auth_password parameters. Here the screen name must instead come as oauth_token,
            // and the password serves as the token secret that keys the signature.
            if (user == null || !user.optString("screen_name").equals(oauth.get("oauth_token"))
                    || !oauthSignature(method, url, params, oauth, consumerSecret, user.optString("password"))
                            .equals(oauth.get("oauth_signature"))) {
                return twitterError(401, path, "Invalid user name or password");
            }
            // twitter4j reads the user's id from the token's head, as Twitter's tokens begin with it
            String token = next(account + "-");
            twitterTokens.put(token, account);
            return new Reply(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token + "-secret&user_id="
                    + account + "&screen_name=" + user.optString("screen_name"));
        }
        // Later requests are checked only by consumer key and token. Unlike on Twitter, their
        // signature is never verified, and the secret handed out is just the token plus "-secret".
        String me = twitterTokens.get(oauth.get("oauth_token"));
        if (me == null) {
            return twitterError(401, path, "Could not authenticate you.");
        }
        if (path.equals("/1/account/verify_credentials.json")) {
            return new Reply(200, "application/json", twitterUser(me).toString());
        }
        List<String> friends = strings(tw(), "friends");
        // Twitter's cursors are opaque numbers. Here a cursor is an offset into the friends list:
        // -1 or a missing cursor starts at 0, and 0 marks the last page.
        long cursor = Math.max(0, Long.parseLong(params.containsKey("cursor") ? params.get("cursor") : "-1"));
        if (path.equals("/1/statuses/friends.json") || path.equals("/1/friends/ids.json")) {
            boolean ids = path.equals("/1/friends/ids.json");
            int size = ids ? TWITTER_IDS_PAGE : TWITTER_FRIENDS_PAGE;
            int end = (int) Math.min(friends.size(), cursor + size);
            JSONArray page = new JSONArray();
            for (String id : friends.subList((int) Math.min(cursor, end), end)) {
                page.put(ids ? (Object) Long.valueOf(id) : twitterUser(id));
            }
            JSONObject body = new JSONObject().put(ids ? "ids" : "users", page)
                    .put("next_cursor", end < friends.size() ? end : 0).put("previous_cursor", cursor > 0 ? -cursor : 0);
            return new Reply(200, "application/json", body.toString());
        }
        if (path.equals("/1/statuses/home_timeline.json")) {
            long sinceId = params.containsKey("since_id") ? Long.parseLong(params.get("since_id")) : 0;
            int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
            int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
            List<JSONObject> timeline = new ArrayList<JSONObject>();
            for (JSONObject tweet : list(tw(), "tweets")) {
                String user = tweet.get("user").toString();
                if ((user.equals(me) || friends.contains(user)) && tweet.getLong("id") > sinceId) {
                    timeline.add(tweet);
                }
            }
            Collections.sort(timeline, (a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
            JSONArray body = new JSONArray();
            int from = Math.min((page - 1) * count, timeline.size());
            for (JSONObject tweet : timeline.subList(from, Math.min(from + count, timeline.size()))) {
                body.put(status(tweet));
            }
            return new Reply(200, "application/json", body.toString());
        }
        if (method.equals("POST") && path.equals("/1/statuses/update.json")) {
            JSONObject tweet = newTweet(me, params.get("status"));
            if (params.containsKey("in_reply_to_status_id")) {
                tweet.put("in_reply_to_status_id", Long.parseLong(params.get("in_reply_to_status_id")));
            }
            return new Reply(200, "application/json", status(tweet).toString());
        }
        Matcher retweet = Pattern.compile("/1/statuses/retweet/(\\d+)\\.json").matcher(path);
        if (method.equals("POST") && retweet.matches()) {
            for (JSONObject original : list(tw(), "tweets")) {
                if (original.getLong("id") == Long.parseLong(retweet.group(1))) {
                    JSONObject tweet = newTweet(me, "RT @" + twitterUser(original.get("user").toString()).optString("screen_name")
                            + ": " + original.getString("text"));
                    tweet.put("retweeted_status", original.getLong("id"));
                    return new Reply(200, "application/json", status(tweet).toString());
                }
            }
            return twitterError(404, path, "Not found");
        }
        return twitterError(404, path, "Not found");
    }

    private JSONObject newTweet(String user, String text) throws JSONException {
        long id = 1;
        for (JSONObject tweet : list(tw(), "tweets")) {
            id = Math.max(id, tweet.getLong("id") + 1);
        }
        JSONObject tweet = new JSONObject().put("id", id).put("user", Long.parseLong(user)).put("text", text)
                .put("time", System.currentTimeMillis() / 1000);
        append(tw(), "tweets", tweet);
        return tweet;
    }

    private JSONObject twitterUser(String id) throws JSONException {
        JSONObject person = person(tw(), id);
        return new JSONObject().put("id", Long.parseLong(id)).put("screen_name", person.optString("screen_name"))
                .put("name", person.optString("name"));
    }

    private JSONObject status(JSONObject tweet) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject status = new JSONObject().put("id", tweet.getLong("id")).put("text", tweet.getString("text"))
                .put("created_at", format.format(new Date(tweet.getLong("time") * 1000))).put("source", "web")
                .put("user", twitterUser(tweet.get("user").toString()));
        if (tweet.has("in_reply_to_status_id")) {
            status.put("in_reply_to_status_id", tweet.getLong("in_reply_to_status_id"));
        }
        return status;
    }

    // ---------------------------------------------------------------- Flickr

    private static String xmlEscape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply flickrOk(String payload) {
        return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n"
                + payload + "\n</rsp>\n");
    }

    private static Reply flickrFail(int code, String message) {
        return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n"
                + "<err code=\"" + code + "\" msg=\"" + xmlEscape(message) + "\" />\n</rsp>\n");
    }

    private Reply flickrAuth(String token, String nsid) throws JSONException {
        JSONObject person = person(fl(), nsid);
        return flickrOk("<auth><token>" + token + "</token><perms>write</perms><user nsid=\"" + xmlEscape(nsid)
                + "\" username=\"" + xmlEscape(person.optString("username")) + "\" fullname=\""
                + xmlEscape(person.optString("realname")) + "\" /></auth>");
    }

    private Reply flickrRest(Map<String, String> params) throws JSONException {
        String method = String.valueOf(params.get("method"));
        if (method.equals("flickr.auth.getFrob")) {
            String frob = next("frob-");
            flickrFrobs.put(frob, "");
            return flickrOk("<frob>" + frob + "</frob>");
        }
        if (method.equals("flickr.auth.getToken")) {
            String nsid = flickrFrobs.get(String.valueOf(params.get("frob")));
            if (nsid == null || nsid.length() == 0) {
                return flickrFail(108, "Invalid frob");
            }
            flickrFrobs.remove(params.get("frob"));
            String token = next("flickr-token-");
            flickrTokens.put(token, nsid);
            return flickrAuth(token, nsid);
        }
        // Flickr requires a valid api_key and an api_sig on these calls; this stub checks neither
        // and goes by auth_token alone.
        String nsid = flickrTokens.get(String.valueOf(params.get("auth_token")));
        if (nsid == null) {
            return flickrFail(98, "Invalid auth token");
        }
        if (method.equals("flickr.auth.checkToken")) {
            return flickrAuth(params.get("auth_token"), nsid);
        }
        if (method.equals("flickr.contacts.getList")) {
            // Flickr pages its contacts, while this stub always returns them all in one page.
            StringBuilder contacts = new StringBuilder();
            List<JSONObject> list = list(fl(), "contacts");
            for (JSONObject contact : list) {
                JSONObject person = person(fl(), contact.getString("nsid"));
                contacts.append("<contact nsid=\"").append(xmlEscape(contact.getString("nsid"))).append("\" username=\"")
                        .append(xmlEscape(person.optString("username"))).append("\" realname=\"")
                        .append(xmlEscape(person.optString("realname"))).append("\" friend=\"")
                        .append(contact.optBoolean("friend") ? 1 : 0).append("\" family=\"0\" ignored=\"0\" />\n");
            }
            return flickrOk("<contacts page=\"1\" pages=\"1\" perpage=\"1000\" total=\"" + list.size() + "\">\n" + contacts
                    + "</contacts>");
        }
        if (method.equals("flickr.photos.comments.addComment")) {
            for (JSONObject photo : list(fl(), "photos")) {
                if (photo.getString("id").equals(params.get("photo_id"))) {
                    String id = next("comment-");
                    append(photo, "comments", new JSONObject().put("id", id).put("author", nsid)
                            .put("text", params.get("comment_text")).put("time", System.currentTimeMillis() / 1000));
                    return flickrOk("<comment id=\"" + id + "\" />");
                }
            }
            return flickrFail(1, "Photo not found");
        }
        return flickrFail(112, "Method \"" + method + "\" not found");
    }

    /** Visiting the sign-in page approves the frob for the device's account. */
    private Reply flickrSignIn(Map<String, String> params) throws JSONException {
        String frob = String.valueOf(params.get("frob"));
        // Flickr's sign-in page also takes api_key, perms and api_sig and asks the user to
        // approve. Here any issued frob is approved at once for the world's account.
        if (!flickrFrobs.containsKey(frob)) {
            return new Reply(400, "text/html", "<html><body>Invalid frob</body></html>");
        }
        flickrFrobs.put(frob, fl().getString("account"));
        return new Reply(302, "tuneout://flickr/auth?frob=" + frob);
    }

    private Reply flickrFeed(Map<String, String> params) throws Exception {
        String user = String.valueOf(params.get("user_id"));
        boolean all = "1".equals(params.get("display_all"));
        List<String> contacts = new ArrayList<String>();
        if (user.equals(fl().optString("account"))) {
            for (JSONObject contact : list(fl(), "contacts")) {
                if (all || contact.optBoolean("friend")) {
                    contacts.add(contact.getString("nsid"));
                }
            }
        }
        List<JSONObject> photos = new ArrayList<JSONObject>();
        for (JSONObject photo : list(fl(), "photos")) {
            if (contacts.contains(photo.getString("owner"))) {
                photos.add(photo);
            }
        }
        Collections.sort(photos, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray items = new JSONArray();
        for (JSONObject photo : photos) {
            String owner = photo.getString("owner");
            String link = "http://www.flickr.com/photos/" + owner + "/" + photo.getString("id") + "/";
            String medium = "http://farm1.static.flickr.com/1/" + photo.getString("id") + "_" + photo.optString("secret", "abc")
                    + "_m.jpg";
            int[] size = pictureSize(photo, "_m");
            String description = " <p><a href=\"http://www.flickr.com/people/" + owner + "/\">"
                    + person(fl(), owner).optString("username") + "</a> posted a photo:</p> <p><a href=\"" + link + "\" title=\""
                    + photo.optString("title") + "\"><img src=\"" + medium + "\" width=\"" + size[0] + "\" height=\"" + size[1]
                    + "\" alt=\"" + photo.optString("title") + "\" /></a></p> ";
            String published = iso.format(new Date(photo.getLong("time") * 1000));
            items.put(new JSONObject().put("title", photo.optString("title")).put("link", link)
                    .put("media", new JSONObject().put("m", medium)).put("date_taken", published)
                    .put("description", description).put("published", published)
                    .put("author", "nobody@flickr.com (" + person(fl(), owner).optString("username") + ")")
                    .put("author_id", owner).put("tags", ""));
        }
        JSONObject feed = new JSONObject().put("title", "Photos from your friends").put("link", "http://www.flickr.com/photos/friends/")
                .put("items", items);
        return new Reply(200, "application/x-javascript; charset=utf-8", "jsonFlickrFeed(" + feed + ")");
    }

    /** A photo's size at a Flickr size suffix: _s 75 square, _t 100, _m 240, none its own. */
    private static int[] pictureSize(JSONObject photo, String suffix) {
        int width = photo.optInt("width", 500);
        int height = photo.optInt("height", 375);
        if ("_s".equals(suffix)) {
            return new int[] { 75, 75 };
        }
        int longest = "_t".equals(suffix) ? 100 : "_m".equals(suffix) ? 240 : Math.max(width, height);
        double scale = (double) longest / Math.max(width, height);
        return new int[] { Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)) };
    }

    private Reply flickrPicture(String path) throws Exception {
        Matcher m = FLICKR_PICTURE.matcher(path);
        if (m.matches()) {
            for (JSONObject photo : list(fl(), "photos")) {
                if (photo.getString("id").equals(m.group(1))) {
                    int[] size = pictureSize(photo, m.group(2));
                    return png(size[0], size[1], photo.optString("color", "#808080"));
                }
            }
        }
        return new Reply(404, "text/plain", "Not found: " + path);
    }
}
