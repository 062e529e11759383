// Stands in for the app's backend HTTP API (BuildConfig.BASE_URL): networks, join, login tokens,
// members, routes/relays, status, heartbeat and versions, held in memory from stubs/backend/networks.json;
// and for the public address lookup (/ip answers the caller's address).
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {
    public static class Member {
        @SerializedName("node_id") public String nodeId = "";
        public String name = "", ip = "", os = "", status = "offline", version = "", endpoint = "";
        @SerializedName("p2p_id") public String p2pId = "";
        public List<String> routes = new ArrayList<>();
        public int heartbeats;
        public long lastHeartbeat, updateAt;
        public transient String peerId;
        transient Network network;
    }

    static class Network {
        String id, identifier, uuid, name, cidr;
        List<String> relays = new ArrayList<>();
        List<Member> members = new ArrayList<>();
    }

    static class Version {
        String id, versionName, url, update;
        long versionCode;
    }

    static class Data {
        List<Network> networks = new ArrayList<>();
        Map<String, Version> versions = new HashMap<>();
    }

    private final Data data;
    private final Map<String, Member> lastJoined = new HashMap<>();
    private final Map<String, Member> tokens = new HashMap<>();
    private HttpServer server;

    private BackendServer(Data data) {
        this.data = data;
        for (Network n : data.networks) {
            for (Member m : n.members) {
                m.network = n;
                m.peerId = UUID.randomUUID().toString();
                m.updateAt = System.currentTimeMillis();
            }
        }
    }

    public static BackendServer start(int port) throws IOException {
        Path file = Path.of(System.getProperty("backend.data", "stubs/backend/networks.json"));
        BackendServer b = new BackendServer(new Gson().fromJson(Files.readString(file), Data.class));
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The server listens only on loopback, so this answers a loopback address such as
        // 127.0.0.1. A real public address lookup service would answer the address it sees from
        // outside.
        b.server.createContext("/ip", ex -> {
            // Public address lookup: the caller's address as the first line of a plain-text body.
            byte[] out = (ex.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        b.server.createContext("/", ex -> {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String token = ex.getRequestHeaders().getFirst("Authorization");
            JsonObject req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            byte[] out = b.handle(ex.getRequestURI().getPath(), req, token == null ? "" : token)
                    .toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        b.server.start();
        return b;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The member this node joined last, or a member of the data file with this node id. */
    public synchronized Member member(String nodeId) {
        if (lastJoined.containsKey(nodeId)) return lastJoined.get(nodeId);
        for (Network n : data.networks) {
            for (Member m : n.members) {
                if (m.nodeId.equals(nodeId)) return m;
            }
        }
        return null;
    }

    public synchronized void setLatestVersion(int versionCode) {
        data.versions.get("android").versionCode = versionCode;
    }

    private synchronized JsonObject handle(String path, JsonObject in, String token) {
        switch (path) {
            case "/api/network/get_by_identifier": {
                Network n = network(str(in, "identifier"), null);
                if (n == null) return res(404, "识别码不存在");
                JsonObject d = new JsonObject();
                d.addProperty("uuid", n.uuid);
                d.addProperty("name", n.name);
                return ok(d);
            }
            case "/api/network/get_by_uuid": {
                Network n = network(null, str(in, "uuid"));
                if (n == null) return res(404, "网络不存在");
                JsonObject net = new JsonObject();
                net.addProperty("id", n.id);
                net.addProperty("identifier", n.identifier);
                net.addProperty("name", n.name);
                net.addProperty("status", "normal");
                JsonObject d = new JsonObject();
                d.add("network", net);
                return ok(d);
            }
            case "/api/network/join": {
                Network n = network(null, str(in, "uuid"));
                String nodeId = str(in, "node_id");
                if (n == null || nodeId.isEmpty()) return res(404, "网络不存在");
                Member m = n.members.stream().filter(x -> x.nodeId.equals(nodeId)).findFirst().orElse(null);
                if (m == null) {
                    String ip = nextFree(n);
                    if (ip == null) return res(409, "网络地址已分配完");
                    m = new Member();
                    m.nodeId = nodeId;
                    m.ip = ip;
                    m.network = n;
                    m.peerId = UUID.randomUUID().toString();
                    n.members.add(m);
                }
                m.name = str(in, "node_name");
                m.version = str(in, "node_version");
                m.os = str(in, "platform");
                m.updateAt = System.currentTimeMillis();
                lastJoined.put(nodeId, m);
                JsonObject d = new JsonObject();
                d.addProperty("networkId", n.id);
                d.addProperty("ip", m.ip);
                return ok(d);
            }
            case "/api/peer/update_version": {
                Member m = lastJoined.get(str(in, "node_id"));
                if (m == null) return res(404, "节点未加入网络");
                m.version = str(in, "version");
                return ok(null);
            }
            case "/api/peer/login": {
                Member m = lastJoined.get(str(in, "node_id"));
                if (m == null) return res(404, "节点未加入网络");
                m.version = str(in, "version");
                String t = UUID.randomUUID().toString().replace("-", "");
                tokens.put(t, m);
                JsonObject d = new JsonObject();
                d.addProperty("peerId", m.peerId);
                d.addProperty("token", t);
                return ok(d);
            }
            case "/api/version/check": {
                Version v = data.versions.get("android");
                JsonObject d = new JsonObject();
                String ver = str(in, "version");
                d.addProperty("status", !ver.isEmpty() && Long.parseLong(ver) >= v.versionCode ? 1 : 3);
                return ok(d);
            }
            case "/api/version/list": {
                Version v = data.versions.get(str(in, "platform"));
                JsonObject o = res(0, v == null ? "暂无可用版本" : "success");
                JsonArray list = new JsonArray();
                if (v != null) list.add(new Gson().toJsonTree(v));
                o.add("recourds", list);
                return o;
            }
            default:
                return withToken(path, in, tokens.get(token));
        }
    }

    private JsonObject withToken(String path, JsonObject in, Member me) {
        if (me == null) return res(401, "token 无效");
        Network n = me.network;
        String[][] own = {{"network_id", n.id}, {"uuid", n.uuid}, {"node_id", me.nodeId}, {"peer_id", me.peerId}};
        for (String[] k : own) {
            if (in.has(k[0]) && !in.get(k[0]).isJsonNull() && !in.get(k[0]).getAsString().equals(k[1])) {
                return res(403, "无权操作该网络或节点");
            }
        }
        long now = System.currentTimeMillis();
        switch (path) {
            case "/api/network/peers": {
                String state = str(in, "state");
                List<Member> all = n.members.stream().filter(m -> state.isEmpty() || state.equals(m.status)).toList();
                int offset = Math.min(num(in, "offset", 0), all.size());
                // a request without a limit gets one page of 20
                int end = Math.min(offset + num(in, "limit", 20), all.size());
                JsonArray members = new JsonArray();
                for (Member m : all.subList(offset, end)) members.add(json(m));
                JsonObject d = new JsonObject();
                d.add("members", members);
                d.addProperty("offset", offset);
                d.addProperty("total", all.size());
                return ok(d);
            }
            case "/api/network/online_route_members": {
                JsonArray routes = new JsonArray();
                for (Member m : n.members) {
                    if (!"online".equals(m.status) || m.p2pId.isEmpty()) continue;
                    for (String r : m.routes) {
                        JsonObject o = new JsonObject();
                        o.addProperty("route_cidr", r);
                        o.addProperty("p2p_id", m.p2pId);
                        routes.add(o);
                    }
                }
                JsonObject d = new JsonObject();
                d.add("routeMembers", routes);
                d.add("relays", new Gson().toJsonTree(n.relays));
                return ok(d);
            }
            case "/api/peer/update_p2pid":
                me.p2pId = str(in, "p2p_id");
                break;
            case "/api/member/update_endpoint":
                me.endpoint = str(in, "endpoint");
                break;
            case "/api/member/update_name":
                me.name = str(in, "name");
                break;
            case "/api/member/update_status":
                me.status = "online";
                break;
            case "/api/peer/heartbeat":
                me.status = "online";
                me.heartbeats++;
                me.lastHeartbeat = now;
                break;
            default:
                return res(404, "接口不存在");
        }
        me.updateAt = now;
        return ok(null);
    }

    private Network network(String identifier, String uuid) {
        for (Network n : data.networks) {
            if (n.identifier.equals(identifier) || n.uuid.equals(uuid)) return n;
        }
        return null;
    }

    /** The lowest host address of the network's range no member holds, in CIDR form. */
    private static String nextFree(Network n) {
        String[] c = n.cidr.split("/");
        int prefix = Integer.parseInt(c[1]);
        long base = 0;
        for (String p : c[0].split("\\.")) base = base << 8 | Integer.parseInt(p);
        base &= 0xffffffffL << (32 - prefix) & 0xffffffffL;
        Set<String> used = new HashSet<>();
        for (Member m : n.members) used.add(m.ip.split("/")[0]);
        for (long a = base + 1; a < base + (1L << (32 - prefix)) - 1; a++) {
            String ip = (a >> 24 & 255) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255);
            if (!used.contains(ip)) return ip + "/" + prefix;
        }
        return null;
    }

    private static JsonObject json(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("name", m.name);
        o.addProperty("ip", m.ip);
        o.addProperty("os", m.os);
        o.addProperty("status", m.status);
        o.addProperty("p2p_id", m.p2pId);
        o.addProperty("endpoint", m.endpoint);
        o.addProperty("update_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(m.updateAt)));
        o.addProperty("node_id", m.nodeId);
        return o;
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject in, String key, int def) {
        String s = str(in, key);
        return s.isEmpty() ? def : Integer.parseInt(s);
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = res(0, "success");
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject res(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }
}
