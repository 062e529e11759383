// Stands in for the native fsvpn engine (the Go library behind Fsvpn's natives): keeps the started
// config, answers peer queries from it, runs file transfers as local copies, browses mDNS on loopback.
package go.fsvpn;

import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnebex.fsvpn.fsvpn.Config;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * Mutable static state is read and changed under LOCK. start must run before peerState or
 * pingPeer, and newClient must open a JSON task store, in which reloaded uploading tasks become
 * paused, before uploadFile or getLocalTasks. uploadFile hashes the file, cuts it into 64 KiB
 * chunks and starts a daemon copier, registered in workers, that writes each chunk into a folder
 * named for the peer beside the store and saves the store after each. Pause and delete remove and
 * interrupt that copier; a copier quits once it is not the registered worker, and a resumed one
 * skips chunks already copied.
 */
public final class Engine {
    private static final String TAG = "GoLog";
    private static final int CHUNK = 64 * 1024;
    private static final long CHUNK_DELAY_MS = 20;
    private static final Object LOCK = new Object();
    private static final Gson GSON = new Gson();

    private static Map<String, String> started;
    private static Map<String, JsonObject> peers;
    private static int relays;
    private static File store;
    private static final Map<String, Task> tasks = new LinkedHashMap<>();
    private static final Map<String, Thread> workers = new HashMap<>();

    /** Field names are the JSON names UploadTask reads. */
    static final class Chunk { int index; long offset; long size; boolean uploaded; }
    static final class Task {
        String id, file_name, status, start_time, end_time = "", file_hash, server_ip, file_path, last_active_time, relative_path, upload_dir;
        long file_size, progress;
        double speed;
        List<Chunk> chunks = new ArrayList<>();
    }

    private Engine() {}

    /** The config the engine was started with (privateKey, peers, relays, stunServers, localAddr, tunFd, tcpPort), or null. */
    public static Map<String, String> started() {
        synchronized (LOCK) { return started; }
    }

    public static void reset() {
        synchronized (LOCK) {
            started = null;
            peers = null;
            store = null;
            dropTasks();
        }
    }

    public static void init() { Log.i(TAG, "fsvpn engine loaded"); }

    public static String generatePrivateKey() {
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        return HexFormat.of().formatHex(k);
    }

    public static String localID() {
        String key;
        synchronized (LOCK) {
            if (started == null) return "";
            key = started.get("privateKey");
        }
        byte[] id = new byte[38];
        System.arraycopy(new byte[] {0, 0x24, 8, 1, 0x12, 0x20}, 0, id, 0, 6);
        System.arraycopy(sha256(String.valueOf(key).getBytes(StandardCharsets.UTF_8)), 0, id, 6, 32);
        return base58(id);
    }

    public static void start(Config cfg) throws Exception {
        if (cfg == null) throw new Exception("config is nil");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("privateKey", cfg.getPrivateKey());
        m.put("peers", cfg.getPeers());
        m.put("relays", cfg.getRelays());
        m.put("stunServers", cfg.getStunServers());
        m.put("localAddr", cfg.getLocalAddr());
        m.put("tunFd", String.valueOf(cfg.getTunFileDescriptor()));
        m.put("tcpPort", String.valueOf(cfg.getTcpPort()));
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        for (JsonElement e : jsonArray(m.get("peers"))) byId.put(e.getAsJsonObject().get("ID").getAsString(), e.getAsJsonObject());
        int r = 0;
        for (JsonElement e : jsonArray(m.get("relays"))) if (!e.getAsString().isEmpty()) r++;
        synchronized (LOCK) {
            started = Collections.unmodifiableMap(m);
            peers = byId;
            relays = r;
        }
        Log.i(TAG, "engine started: local " + m.get("localAddr") + ", " + byId.size() + " peers, " + r + " relays, tun fd " + m.get("tunFd"));
    }

    public static void close() {
        synchronized (LOCK) {
            started = null;
            peers = null;
        }
        Log.i(TAG, "engine closed");
    }

    public static String peerState(String peerId) throws Exception {
        JsonObject p = peer(peerId);
        JsonArray addrs = p.has("Addrs") ? p.getAsJsonArray("Addrs") : new JsonArray();
        synchronized (LOCK) { return addrs.size() > 0 ? "direct" : relays > 0 ? "relay" : "unreachable"; }
    }

    public static long pingPeer(String peerId, long count) throws Exception {
        if ("unreachable".equals(peerState(peerId))) throw new Exception("no route to peer " + peerId);
        long n = Math.max(1, count), total = 0;
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            for (long i = 0; i < n; i++) {
                long t = System.nanoTime();
                try (Socket s = new Socket(ss.getInetAddress(), ss.getLocalPort()); Socket a = ss.accept()) {
                    s.getOutputStream().write(1);
                    a.getInputStream().read();
                }
                total += System.nanoTime() - t;
            }
        }
        long ms = (total + n * 1_000_000 - 1) / (n * 1_000_000);
        Log.i(TAG, "ping " + peerId + ": " + ms + "ms over " + n);
        return ms;
    }

    public static void newClient(String path) {
        File f = new File(path);
        synchronized (LOCK) {
            if (f.equals(store)) return;
            dropTasks();
            try {
                Task[] ts = f.exists() ? GSON.fromJson(Files.readString(f.toPath()), Task[].class) : null;
                if (ts != null) for (Task t : ts) {
                    if ("uploading".equals(t.status)) { t.status = "paused"; t.speed = 0; }
                    tasks.put(t.id, t);
                }
            } catch (Exception e) {
                Log.e(TAG, "task store " + path + " unreadable: " + e.getMessage());
            }
            store = f;
            save();
        }
        Log.i(TAG, "task store opened: " + path + ", " + tasks.size() + " tasks");
    }

    public static String getLocalTasks(String dir) throws Exception {
        synchronized (LOCK) {
            if (store == null) throw new Exception("client not opened");
            return GSON.toJson(tasks.values());
        }
    }

    public static void uploadFile(String path, String peerId) throws Exception {
        File src = new File(path);
        Task t = new Task();
        t.file_hash = HexFormat.of().formatHex(digest(src));
        t.id = UUID.randomUUID().toString();
        t.file_name = t.relative_path = src.getName();
        t.file_size = src.length();
        t.status = "uploading";
        t.start_time = t.last_active_time = now();
        t.server_ip = peerId;
        t.file_path = src.getAbsolutePath();
        for (long off = 0; off < t.file_size; off += CHUNK) {
            Chunk c = new Chunk();
            c.index = t.chunks.size();
            c.offset = off;
            c.size = Math.min(CHUNK, t.file_size - off);
            t.chunks.add(c);
        }
        synchronized (LOCK) {
            if (store == null) throw new Exception("client not opened");
            t.upload_dir = new File(store.getParentFile(), peerId).getPath();
            tasks.put(t.id, t);
            save();
            work(t);
        }
        Log.i(TAG, "upload started: " + t.file_name + " (" + t.file_size + " bytes) -> " + peerId);
    }

    public static void pauseLocalTask(String taskId) {
        synchronized (LOCK) {
            Task t = tasks.get(taskId);
            if (t == null || !"uploading".equals(t.status)) return;
            workers.remove(taskId).interrupt();
            t.status = "paused";
            t.speed = 0;
            save();
        }
        Log.i(TAG, "upload paused: " + taskId);
    }

    public static void resumeLocalTask(String taskId, String dir) throws Exception {
        synchronized (LOCK) {
            Task t = task(taskId);
            if (!"paused".equals(t.status)) return;
            t.status = "uploading";
            t.last_active_time = now();
            save();
            work(t);
        }
        Log.i(TAG, "upload resumed: " + taskId);
    }

    public static void deleteTask(String taskId, String dir) throws Exception {
        synchronized (LOCK) {
            task(taskId);
            Thread w = workers.remove(taskId);
            if (w != null) w.interrupt();
            tasks.remove(taskId);
            save();
        }
        Log.i(TAG, "task deleted: " + taskId);
    }

    public static String discoverMDNSServices(String type, long timeoutSec) throws Exception {
        Map<String, ServiceInfo> found = new ConcurrentHashMap<>();
        try (JmDNS dns = JmDNS.create(InetAddress.getLoopbackAddress())) {
            ServiceListener l = new ServiceListener() {
                @Override public void serviceAdded(ServiceEvent e) { dns.requestServiceInfo(e.getType(), e.getName(), 1); }
                @Override public void serviceRemoved(ServiceEvent e) { found.remove(e.getInfo().getQualifiedName()); }
                @Override public void serviceResolved(ServiceEvent e) { found.put(e.getInfo().getQualifiedName(), e.getInfo()); }
            };
            if (type != null) dns.addServiceListener(type, l);
            else dns.addServiceTypeListener(new ServiceTypeListener() {
                @Override public void serviceTypeAdded(ServiceEvent e) { dns.addServiceListener(e.getType(), l); }
                @Override public void subTypeForServiceTypeAdded(ServiceEvent e) {}
            });
            Thread.sleep((timeoutSec > 0 ? timeoutSec : 3) * 1000);
        }
        JsonArray out = new JsonArray();
        for (ServiceInfo s : found.values()) {
            JsonObject o = new JsonObject();
            JsonArray v4 = new JsonArray(), v6 = new JsonArray();
            List<String> props = new ArrayList<>();
            for (Inet4Address a : s.getInet4Addresses()) v4.add(a.getHostAddress());
            for (Inet6Address a : s.getInet6Addresses()) v6.add(a.getHostAddress());
            for (String k : Collections.list(s.getPropertyNames())) props.add(k + "=" + s.getPropertyString(k));
            o.addProperty("name", s.getQualifiedName());
            o.addProperty("host", s.getServer());
            o.addProperty("port", s.getPort());
            o.addProperty("ip", v4.size() > 0 ? v4.get(0).getAsString() : v6.size() > 0 ? v6.get(0).getAsString() : null);
            o.add("ipv4", v4);
            o.add("ipv6", v6);
            o.addProperty("info", String.join(" ", props));
            o.add("infoFields", GSON.toJsonTree(props));
            o.addProperty("type", s.getType());
            out.add(o);
        }
        Log.i(TAG, "mDNS " + (type == null ? "all types" : type) + ": " + out.size() + " services");
        return out.toString();
    }

    private static JsonObject peer(String peerId) throws Exception {
        synchronized (LOCK) {
            if (started == null) throw new Exception("engine not started");
            JsonObject p = peers.get(peerId);
            if (p == null) throw new Exception("unknown peer " + peerId);
            return p;
        }
    }

    private static Task task(String taskId) throws Exception {
        Task t = tasks.get(taskId);
        if (t == null) throw new Exception("task not found: " + taskId);
        return t;
    }

    /** Called under LOCK. */
    private static void dropTasks() {
        tasks.clear();
        workers.values().forEach(Thread::interrupt);
        workers.clear();
    }

    /** Starts a copier for t; called under LOCK. A copier goes on only while it is t's registered worker. */
    private static void work(Task t) {
        Thread w = new Thread(() -> copy(t), "upload-" + t.id);
        w.setDaemon(true);
        workers.put(t.id, w);
        w.start();
    }

    private static void copy(Task t) {
        Thread self = Thread.currentThread();
        File dest = new File(t.upload_dir, t.file_name);
        dest.getParentFile().mkdirs();
        try (RandomAccessFile in = new RandomAccessFile(t.file_path, "r"); RandomAccessFile out = new RandomAccessFile(dest, "rw")) {
            long t0 = System.nanoTime(), sent = 0;
            for (Chunk c : t.chunks) {
                synchronized (LOCK) {
                    if (workers.get(t.id) != self) return;
                    if (c.uploaded) continue;
                    byte[] b = new byte[(int) c.size];
                    in.seek(c.offset);
                    in.readFully(b);
                    out.seek(c.offset);
                    out.write(b);
                    c.uploaded = true;
                    t.progress += c.size;
                    sent += c.size;
                    t.speed = sent * 1e9 / (System.nanoTime() - t0);
                    t.last_active_time = now();
                    save();
                }
                Thread.sleep(CHUNK_DELAY_MS);
            }
            synchronized (LOCK) {
                if (workers.get(t.id) != self) return;
                workers.remove(t.id);
                t.status = "done";
                t.speed = 0;
                t.end_time = t.last_active_time = now();
                save();
            }
            Log.i(TAG, "upload done: " + t.file_name + " -> " + dest);
        } catch (InterruptedException e) {
            // paused or deleted
        } catch (IOException e) {
            synchronized (LOCK) {
                if (workers.remove(t.id, self)) {
                    t.status = "paused";
                    t.speed = 0;
                    save();
                }
            }
            Log.e(TAG, "upload " + t.id + " stopped: " + e.getMessage());
        }
    }

    /** Writes the task store; called under LOCK. */
    private static void save() {
        if (store == null) return;
        try {
            store.getAbsoluteFile().getParentFile().mkdirs();
            Files.writeString(store.toPath(), GSON.toJson(tasks.values()));
        } catch (IOException e) {
            Log.e(TAG, "task store not saved: " + e.getMessage());
        }
    }

    private static JsonArray jsonArray(String json) {
        return json == null || json.isEmpty() ? new JsonArray() : JsonParser.parseString(json).getAsJsonArray();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[CHUNK];
            for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
        }
        return md.digest();
    }

    private static String base58(byte[] b) {
        String abc = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder s = new StringBuilder();
        BigInteger[] qr = {new BigInteger(1, b)};
        while (qr[0].signum() > 0) {
            qr = qr[0].divideAndRemainder(BigInteger.valueOf(58));
            s.append(abc.charAt(qr[1].intValue()));
        }
        for (int i = 0; i < b.length && b[i] == 0; i++) s.append('1');
        return s.reverse().toString();
    }
}
