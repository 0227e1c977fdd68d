/*
 * Serves the box and each master cabinet that is switched on over loopback sockets. listen binds
 * one server socket per device, and its accept thread starts one serve thread per connection. In
 * secure mode, serve sends the greeting byte, wraps the box's socket in TLS and checks the PIN
 * before it reads any frames. readFrame collects one request, using the longer header for 0xD2 and
 * keeping a partial frame after a 500 ms read timeout. answer checks the checksum and the silent
 * and nak lists, then replies from shared state: the pattern level, the module CC flag, and a gain
 * table keyed channel/cabinet[/module] whose entries start at 15000 per colour. answer is
 * synchronized, so connections change that state one at a time. Every received frame is kept for
 * frames(), and stop closes all sockets before joining the accept threads so the ports can be
 * bound again.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the LED controller box and its master cabinets, a device not rebuilt here: a plain
 * MDC device on loopback that answers the frames the app sends (shared/DEVICE.md) from its own
 * state, Nak ('N') to any other frame or a bad checksum, and logs every frame in and out.
 * The box listens at box.address:port; each master cabinet of a channel in use at its own
 * master.N address, same port, and answers for the cabinets of its chain by cabinet ID (byte 2):
 * 2 = the master, 3, 4, ...
 *
 * Settings (java.util.Properties; defaults in brackets; every address must be loopback):
 *   box.address   [127.0.0.1]      the box's IPv4 address
 *   port          [1515]
 *   model         [LED-BOX]        model text; "T-..." means model version 1 with 8 channels, else 4.
 *                                  (not 10 characters long: its length byte would read as 0x0C)
 *   name          [StandInBox]     box name
 *   channels.used [0,1]            channels with a master cabinet (0-based)
 *   master.N      [127.0.0.(11+N)] master cabinet address of channel N (the IPv6 reply gives it
 *                                  IPv4-mapped, ::ffff:127.0.0.x)
 *   masters.off   []               channels whose master cabinet is switched off: the box still
 *                                  reports its address, nothing answers there
 *   cabinets      [2x2]            cabinets per chain, columns x rows
 *   positions.N   [row-major grid] pixel positions of channel N's cabinets (ID 2, 3, ...): x:y,x:y,...
 *   resolution    [320x360]        cabinet resolution in pixels, width x height
 *   module.type   [2]              1: 2x3, 2: 2x4, 3: 4x3, 4: 8x3 modules per cabinet
 *   secure        [false]          secure mode: TLS with a self-signed certificate made at start
 *   pin           [0000]           the PIN secure mode accepts
 *   nak           []               commands every device answers with Nak, as cmd/sub in hex: D0/99,8C/A0
 *   silent        []               commands no device answers (the app's read times out), same form
 *
 * Secure mode (as native-lib's connectSecureMDC speaks it): on every connection the box sends one
 * greeting byte 0x01 at once (SocketConnectManager.checkSecureMDC reads it to detect secure mode),
 * then expects a TLS handshake, then the text "MDCAUTH<<PIN>>"; it answers one byte, 'A' (0x41)
 * accepted or 'N' (0x4E) refused, and closes on refusal. Master cabinets are always plain.
 *
 * Reply: AA FF id len 'A'|'N' body chk (len = 1 + body length; two bytes, big-endian, for 0xD2),
 * chk = low 8 bits of the sum of every byte after AA.
 *
 * Run on its own: java -cp target/test-classes standin.BoxStandIn [settings.properties]
 */
public final class BoxStandIn {
    /** A frame received by the box ("box") or by a master cabinet ("chN"). */
    public record Frame(String device, byte[] data) { }

    private final Properties settings;
    private final String model;
    private final int channels;
    private final int[] used;
    private final int cols;
    private final int rows;
    private final int resW;
    private final int resH;
    private final int moduleType;
    private final boolean secure;
    private SSLContext tls;

    private volatile int patternLevel = 0xFF;
    private volatile boolean moduleCC = false;
    private final Map<String, int[]> gains = new ConcurrentHashMap<>();
    private final List<Frame> frames = new CopyOnWriteArrayList<>();
    private final List<java.io.Closeable> open = new CopyOnWriteArrayList<>();
    private final List<Thread> acceptors = new CopyOnWriteArrayList<>();

    private BoxStandIn(Properties p) {
        settings = p;
        model = p.getProperty("model", "LED-BOX");
        channels = model.split("-")[0].equals("T") ? 8 : 4;
        String[] u = p.getProperty("channels.used", "0,1").split(",");
        used = new int[u.length];
        for (int i = 0; i < u.length; i++) used[i] = Integer.parseInt(u[i].trim());
        String[] c = p.getProperty("cabinets", "2x2").split("x");
        cols = Integer.parseInt(c[0].trim());
        rows = Integer.parseInt(c[1].trim());
        String[] r = p.getProperty("resolution", "320x360").split("x");
        resW = Integer.parseInt(r[0].trim());
        resH = Integer.parseInt(r[1].trim());
        moduleType = Integer.parseInt(p.getProperty("module.type", "2"));
        secure = Boolean.parseBoolean(p.getProperty("secure", "false"));
    }

    /** Starts the box and its master cabinets with these settings (null: all defaults). */
    public static BoxStandIn start(Properties settings) throws Exception {
        BoxStandIn s = new BoxStandIn(settings == null ? new Properties() : settings);
        try {
            if (s.secure) s.tls = selfSignedContext();
            s.listen("box", -1, s.settings.getProperty("box.address", "127.0.0.1"));
            for (int ch : s.used) if (!s.listed("masters.off", String.valueOf(ch))) s.listen("ch" + ch, ch, s.masterAddress(ch));
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        return s;
    }

    /** Closes every listener and connection; returns once the listeners are gone, so a restart can bind. */
    public void stop() {
        for (java.io.Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        // a listener closed while its thread waits in accept() lets its port go only when that thread ends
        for (Thread t : acceptors) {
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public int patternLevel() { return patternLevel; }

    public boolean moduleCC() { return moduleCC; }

    /** colour: 0 red, 1 green, 2 blue; module: the module number the app sends (from 1). */
    public int moduleGain(int channel, int cabinetId, int module, int colour) {
        return gain(channel + "/" + cabinetId + "/" + module)[colour];
    }

    public int cabinetGain(int channel, int cabinetId, int colour) {
        return gain(channel + "/" + cabinetId)[colour];
    }

    public List<Frame> frames() { return new ArrayList<>(frames); }

    public int[] channelsInUse() { return used.clone(); }

    public int cabinetCount() { return cols * rows; }

    /** {x, y} pixel position of a cabinet (ID 2, 3, ...) within its channel. */
    public int[] cabinetPosition(int channel, int cabinetId) {
        int k = cabinetId - 2;
        String custom = settings.getProperty("positions." + channel);
        if (custom == null) return new int[] {k % cols * resW, k / cols * resH};
        String[] xy = custom.split(",")[k].split(":");
        return new int[] {Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())};
    }

    public int[] resolution() { return new int[] {resW, resH}; }

    public int moduleType() { return moduleType; }

    public int modelVersion() { return channels == 8 ? 1 : 0; }

    private int[] gain(String key) {
        return gains.computeIfAbsent(key, k -> new int[] {15000, 15000, 15000});
    }

    private String masterAddress(int ch) {
        return settings.getProperty("master." + ch, "127.0.0." + (11 + ch));
    }

    private void listen(String device, int channel, String address) throws IOException {
        InetAddress addr = InetAddress.getByName(address);
        if (!addr.isLoopbackAddress()) throw new IllegalArgumentException("not loopback: " + address);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(addr, Integer.parseInt(settings.getProperty("port", "1515"))));
        open.add(server);
        log(device, "listening on " + server.getLocalSocketAddress() + (channel < 0 && secure ? " (secure)" : ""));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    Thread h = new Thread(() -> serve(device, channel, s), "standin-" + device);
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-" + device + "-accept");
        t.setDaemon(true);
        t.start();
        acceptors.add(t);
    }

    private void serve(String device, int channel, Socket plain) {
        Socket s = plain;
        try {
            if (channel < 0 && secure) {
                plain.getOutputStream().write(1);
                plain.getOutputStream().flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
                ssl.setUseClientMode(false);
                try {
                    ssl.startHandshake();
                } catch (IOException e) {
                    log(device, "plain probe or failed handshake: closed");
                    return;
                }
                s = ssl;
                open.add(s);
                if (!authenticate(device, s)) return;
            }
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] frame;
            while ((frame = readFrame(s, in)) != null) {
                frames.add(new Frame(device, frame));
                log(device, "IN " + hex(frame));
                byte[] reply = answer(channel, frame);
                if (reply == null) continue;   // a silent command
                log(device, "OUT" + hex(reply));
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            log(device, "connection ended: " + e.getMessage());
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            open.remove(s);
            open.remove(plain);
        }
    }

    private boolean authenticate(String device, Socket s) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        while (text.size() < 64 && !text.toString(StandardCharsets.US_ASCII).endsWith(">>")) {
            int b = in.read();
            if (b < 0) return false;
            text.write(b);
        }
        boolean ok = text.toString(StandardCharsets.US_ASCII).equals("MDCAUTH<<" + settings.getProperty("pin", "0000") + ">>");
        log(device, "auth " + text.toString(StandardCharsets.US_ASCII) + (ok ? " accepted" : " refused"));
        s.getOutputStream().write(ok ? 'A' : 'N');
        s.getOutputStream().flush();
        return ok;
    }

    /** One request: AA cmd id len (two bytes for 0xD2) data chk; a short frame is taken as it came. */
    private static byte[] readFrame(Socket s, InputStream in) throws IOException {
        int b;
        while ((b = in.read()) != 0xAA) {
            if (b < 0) return null;
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0xAA);
        int header = 3;
        int len = 0;
        s.setSoTimeout(500);
        try {
            for (int i = 0; i < header; i++) {
                int c = in.read();
                if (c < 0) return null;
                f.write(c);
                if (i == 0 && c == 0xD2) header = 4;
                if (i >= 2) len = len << 8 | c;
            }
            for (int i = 0; i <= len; i++) {
                int c = in.read();
                if (c < 0) return null;
                f.write(c);
            }
        } catch (SocketTimeoutException e) {
            // a frame whose length byte says more than it holds is taken as it came
            if (f.size() < header + 2) throw e;
        } finally {
            s.setSoTimeout(0);
        }
        return f.toByteArray();
    }

    /** Whether item is one of the comma-separated entries of a list setting (case-insensitive). */
    private boolean listed(String setting, String item) {
        return ("," + settings.getProperty(setting, "") + ",").toUpperCase().contains("," + item.toUpperCase() + ",");
    }

    /** The reply to one request, from this device's state (null: none). channel -1 is the box. */
    private synchronized byte[] answer(int channel, byte[] f) {
        int n = f.length;
        int cmd = f[1] & 0xFF;
        int id = f[2] & 0xFF;
        boolean longForm = cmd == 0xD2;
        int d = longForm ? 5 : 4;   // first data byte
        int len = longForm ? ((f[3] & 0xFF) << 8 | (f[4] & 0xFF)) : (f[3] & 0xFF);
        int sum = 0;
        for (int i = 1; i < n - 1; i++) sum += f[i] & 0xFF;
        int sub = n > d + 1 ? f[d] & 0xFF : -1;
        if ((sum & 0xFF) != (f[n - 1] & 0xFF) || n < d + 1) return nak(f, longForm);
        String key = String.format("%02X/%02X", cmd, sub);
        if (listed("silent", key)) return null;
        if (listed("nak", key)) return nak(f, longForm);

        if (channel < 0) {
            if (cmd == 0xD2 && sub == 0x32) {
                byte[] text = model.getBytes(StandardCharsets.US_ASCII);
                ByteArrayOutputStream body = bytes(0xD2, 0x32, 0x0C, text.length + 2);
                body.writeBytes(text);
                byte[] r = reply(id, true, body.toByteArray());
                // no 0x0C may follow the model marker, the checksum included
                if (r[r.length - 1] == 0x0C) {
                    body.write(0);
                    r = reply(id, true, body.toByteArray());
                }
                return r;
            }
            if (cmd == 0xD2 && sub == 0x60) {
                ByteArrayOutputStream body = bytes(0xD2, 0x60);
                for (int ch = 0; ch < channels; ch++) {
                    body.write(ch);
                    byte[] v4 = masterBytes(ch);
                    byte[] v6 = new byte[16];
                    if (v4[0] != 0) {
                        v6[10] = (byte) 0xFF;
                        v6[11] = (byte) 0xFF;
                        System.arraycopy(v4, 0, v6, 12, 4);
                    }
                    body.writeBytes(v6);
                }
                return reply(id, true, body.toByteArray());
            }
            if (cmd == 0x67) {
                ByteArrayOutputStream body = bytes(0x67);
                body.writeBytes(settings.getProperty("name", "StandInBox").getBytes(StandardCharsets.US_ASCII));
                return reply(id, false, body.toByteArray());
            }
            if (cmd == 0x1B && sub == 0x84) {
                ByteArrayOutputStream body = bytes(0x1B, 0x84);
                for (int ch = 0; ch < channels; ch++) body.writeBytes(masterBytes(ch));
                return reply(id, false, body.toByteArray());
            }
            if (cmd == 0xFE && sub == 0x51 && len == 2) {
                patternLevel = f[5] & 0xFF;
                return reply(id, false, bytes(0xFE, 0x51, patternLevel).toByteArray());
            }
            if (cmd == 0xD0 && sub == 0x99) return moduleCCReply(f, id, len);
            return nak(f, longForm);
        }

        if (id < 2 || id > cabinetCount() + 1 || cmd != 0xD0 && cmd != 0x8C) return nak(f, longForm);
        String cab = channel + "/" + id;
        if (cmd == 0x8C && sub == 0xA0) {
            int[] p = cabinetPosition(channel, id);
            return reply(id, false, bytes(0x8C, 0xA0, 0, 0, p[0] >> 8, p[0], p[1] >> 8, p[1],
                    resW >> 8, resW, resH >> 8, resH).toByteArray());
        }
        if (cmd != 0xD0) return nak(f, longForm);
        if (sub == 0x83) return reply(id, false, bytes(0xD0, 0x83, 0x0B, 0x01, 0x05, 0x03, moduleType).toByteArray());
        if (sub == 0xC3) return reply(id, false, bytes(0xD0, 0xC3, 2, cabinetCount() + 1).toByteArray());
        if (sub == 0x99) return moduleCCReply(f, id, len);
        if (sub == 0x9C && len == 2) return reply(id, false, gainBody(gain(cab), 0xD0, 0x9C, 0x33));
        if (len == 0x14 && n >= 24 && (f[5] & 0xFF) == 0x33) {
            // D0 id 14 9C 33 (cabinet) or D0 id 14 mod 33 (module, fast mode): R 6-7, G 14-15, B 22-23
            int[] g = sub == 0x9C ? gain(cab) : gain(cab + "/" + sub);
            g[0] = u16(f, 6);
            g[1] = u16(f, 14);
            g[2] = u16(f, 22);
            return reply(id, false, bytes(0xD0, sub, 0x33).toByteArray());
        }
        if (sub == 0x92 && len == 2) {
            int sel = f[5] & 0xFF;
            int[] g = gain(cab + "/" + (sel >> 4 & 7));
            return reply(id, false, bytes(0xD0, 0x92, sel, g[0] >> 8, g[0], g[1] >> 8, g[1], g[2] >> 8, g[2]).toByteArray());
        }
        if (sub == 0x92 && len == 3) {
            int mod = f[5] & 0x7F;
            return reply(id, false, gainBody(gain(cab + "/" + mod), 0xD0, 0x92, mod, 0x33));
        }
        if (sub == 0x92 && len == 8 && n >= 13) {
            int sel = f[5] & 0xFF;
            int colour = (sel & 0x0F) == 0x03 ? 0 : (sel & 0x0F) == 0x07 ? 1 : 2;
            gain(cab + "/" + (sel >> 4 & 7))[colour] = u16(f, 6 + 2 * colour);
            return reply(id, false, bytes(0xD0, 0x92, sel).toByteArray());
        }
        if (sub == 0x92 && len == 9 && n >= 14) {
            int mod = f[5] & 0x7F;
            int colour = (f[6] & 0xFF) >> 4;
            gain(cab + "/" + mod)[colour] = u16(f, 7 + 2 * colour);
            return reply(id, false, bytes(0xD0, 0x92, mod, f[6]).toByteArray());
        }
        return nak(f, longForm);
    }

    /** D0 id 01 99 reads the flag, D0 id 02 99 v sets it; the flag is reply byte 6. */
    private byte[] moduleCCReply(byte[] f, int id, int len) {
        if (len == 2) moduleCC = f[5] == 1;
        return reply(id, false, bytes(0x99, moduleCC ? 1 : 0).toByteArray());
    }

    private byte[] masterBytes(int ch) {
        for (int u : used) {
            if (u == ch) {
                try {
                    return InetAddress.getByName(masterAddress(ch)).getAddress();
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return new byte[4];
    }

    /** head, then R(2) 0x6 G(2) 0x6 B(2) 00. */
    private static byte[] gainBody(int[] g, int... head) {
        ByteArrayOutputStream b = bytes(head);
        for (int c = 0; c < 3; c++) {
            b.write(g[c] >> 8);
            b.write(g[c]);
            if (c < 2) b.writeBytes(new byte[6]);
        }
        b.write(0);
        return b.toByteArray();
    }

    private static byte[] nak(byte[] f, boolean longForm) {
        return frame(f.length > 2 ? f[2] & 0xFF : 0, longForm, 'N', bytes(f[1] & 0xFF, 0).toByteArray());
    }

    private static byte[] reply(int id, boolean longForm, byte[] body) {
        return frame(id, longForm, 'A', body);
    }

    private static byte[] frame(int id, boolean longForm, int ack, byte[] body) {
        ByteArrayOutputStream r = bytes(0xAA, 0xFF, id);
        int len = body.length + 1;
        if (longForm) r.write(len >> 8);
        r.write(len);
        r.write(ack);
        r.writeBytes(body);
        byte[] a = r.toByteArray();
        int sum = 0;
        for (int i = 1; i < a.length; i++) sum += a[i] & 0xFF;
        r.write(sum);
        return r.toByteArray();
    }

    private static ByteArrayOutputStream bytes(int... values) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int v : values) b.write(v);
        return b;
    }

    private static int u16(byte[] f, int i) {
        return (f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF);
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte x : data) s.append(String.format(" %02X", x));
        return s.toString();
    }

    private static void log(String device, String text) {
        System.out.println("[standin " + device + "] " + text);
    }

    /** A TLS server context with a key pair and self-signed certificate made now by keytool. */
    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File store = new File(dir, "box.p12");
        char[] pass = "standin".toCharArray();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "box", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=standin",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Runs the stand-in on its own. args: [settings file]. */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        if (args.length > 0) {
            try (FileInputStream in = new FileInputStream(args[0])) {
                p.load(in);
            }
        }
        start(p);
        Thread.currentThread().join();
    }
}
