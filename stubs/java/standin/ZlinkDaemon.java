/*
 * Stand-in for the head unit's native "zlink daemon" and the one phone behind it. The real daemon
 * talks CarPlay / Android Auto / CarLife with the phone and serves the app on nine loopback TCP
 * ports; this one plays a phone that is driven by text commands (standard input, or
 * {@link #command} from a test) and reports every thing the app sends as a line, queued in
 * {@link #received} (printed with "<" when run from the command line).
 * <p>
 * Its codec is its own, not the app's. Control 51878, keys 51868 and BT 51888 carry binary
 * frames, big-endian: 5A 4C | u16 type | u32 total length | XOR of bytes 0..7, then the body
 * u16 type | u8 param count | per param u8 id, u8 kind (1 byte, 2 short, 3 int, 4 bytes,
 * 5 UTF-8 string), u32 length, value. Video 51818, mic 51838, touch 51848 and the audio ports
 * 51828 (main), 51858 (alt), 51898 (alt2) carry 128-byte zero-padded text heads (VIDEO#, MIC#,
 * TOUCH#, AUDIO#) with an optional payload after them.
 * <p>
 * Beyond the app's types it takes 262 {0: byte 1 night / 0 day} (MediaController.setDark).
 * <p>
 * Run: java -cp target/test-classes standin.ZlinkDaemon &lt;hwid&gt;
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ZlinkDaemon {
    static final int VIDEO = 51818, MAIN = 51828, MIC = 51838, TOUCH = 51848, ALT = 51858,
            KEY = 51868, CONTROL = 51878, BT = 51888, ALT2 = 51898;
    static final List<String> PHONES = Arrays.asList("", "", "iphone", "", "carlife", "auto", "iphone2");
    public static final String HELP = "plug iphone|iphone2|carlife|auto | unplug | state <n>"
            + " | call|ring|voice|nav on|off | notice <n> | phone <name> [mac] [btName] [btMac]"
            + " | log <level> <text> | info <text> | key <code> [down|up] | btinfo <localMac> <localName> <remoteMac> <remoteName>"
            + " | rfcomm <hex> | btdisconnect | play|empty main|alt|alt2 [hz] [channels] [streamType] | stop main|alt|alt2"
            + " | mic on|off | video <w> <h> | drop | status";

    /** What the app sent, one line each, in order of arrival. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final String hwid;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final Map<Integer, Socket> conns = new ConcurrentHashMap<>();
    /** port -> {hz, channels, stream type, phase} of each stream the phone plays */
    private final Map<Integer, int[]> playing = new ConcurrentHashMap<>();
    /** 275: phone call, turn-by-turn, speech, main audio, alt audio */
    private final int[] modes = new int[5];
    private ScheduledExecutorService pump;
    /** 257: 0 WAIT_INIT, 1 INITED, 2/4/5/6 phone running; phone: the plugged phone's state, 0 none */
    private volatile int state, phone, width = 800, height = 480, frames, micPackets, ticks;
    private volatile boolean mic;
    private long lastFrame;

    public ZlinkDaemon(String hwid) {
        this.hwid = hwid;
    }

    public void start() throws IOException {
        for (int port : new int[]{VIDEO, MAIN, MIC, TOUCH, ALT, KEY, CONTROL, BT, ALT2}) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress("127.0.0.1", port));
            servers.add(ss);
            background(() -> accept(ss, port));
        }
        pump = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zlinkd-pump");
            t.setDaemon(true);
            return t;
        });
        pump.scheduleAtFixedRate(this::tick, 20, 20, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (pump != null) pump.shutdownNow();
        servers.forEach(ZlinkDaemon::close);
        servers.clear();
        conns.values().forEach(ZlinkDaemon::close);
        conns.clear();
    }

    /** Waits for the next received line starting with prefix, dropping the lines before it; null on timeout. */
    public String expect(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (String l; (l = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (l.startsWith(prefix)) return l;
        }
        return null;
    }

    /** Runs one command line (the phone's events, see HELP); returns "ok", "not connected" or an answer. */
    public synchronized String command(String line) {
        String[] a = line.trim().split("\\s+");
        boolean on = a.length > 1 && a[1].equalsIgnoreCase("on"), sent;
        switch (a[0].toLowerCase()) {
            case "plug":
                if (PHONES.indexOf(arg(a, 1, "iphone")) < 2) return "unknown phone";
                phone = PHONES.indexOf(arg(a, 1, "iphone"));
                if (state != 0) state = phone;
                sent = sendState();
                break;
            case "unplug":
                phone = 0;
                playing.clear();
                mic = false;
                Arrays.fill(modes, 0);
                if (state > 1) state = 1;
                close(conns.remove(VIDEO));
                sent = sendState();
                break;
            case "state":
                state = Integer.parseInt(a[1]);
                sent = sendState();
                break;
            case "call":
                modes[0] = on ? 1 : 0;
                if (!on) modes[3] = 0;
                sent = sendModes();
                break;
            case "ring":
                if (on && modes[0] != 1) {
                    modes[0] = 1;
                    sendModes();
                }
                modes[3] = on ? 4 : 2;
                sent = sendModes();
                break;
            case "voice":
                modes[3] = on ? 3 : 0;
                sent = sendModes();
                break;
            case "nav":
                modes[1] = on ? 1 : 0;
                sent = sendModes();
                break;
            case "notice":
                sent = send(CONTROL, frame(264, 0, (byte) Integer.parseInt(a[1])));
                break;
            case "phone":
                sent = send(CONTROL, frame(276, 0, arg(a, 1, ""), 1, arg(a, 2, ""), 2, arg(a, 3, ""), 3, arg(a, 4, "")));
                break;
            case "log":
                sent = send(CONTROL, frame(274, 0, arg(a, 1, "info"), 1, rest(line, 2)));
                break;
            case "info":
                sent = send(CONTROL, frame(260, 1, rest(line, 1)));
                break;
            case "key": {
                short code = Short.parseShort(a[1]);
                String st = arg(a, 2, "");
                sent = st.isEmpty() ? send(KEY, frame(1026, 0, code, 1, (byte) 1)) && send(KEY, frame(1026, 0, code, 1, (byte) 0))
                        : send(KEY, frame(1026, 0, code, 1, (byte) (st.equalsIgnoreCase("down") ? 1 : 0)));
                break;
            }
            case "btinfo":
                sent = send(CONTROL, frame(272, 0, arg(a, 1, ""), 1, arg(a, 2, ""), 2, arg(a, 3, ""), 3, arg(a, 4, "")));
                break;
            case "rfcomm":
                sent = send(BT, frame(514, 0, unhex(a[1])));
                break;
            case "btdisconnect":
                sent = send(BT, frame(515));
                break;
            case "play":
                playing.put(port(arg(a, 1, "main")), new int[]{Integer.parseInt(arg(a, 2, "44100")),
                        Integer.parseInt(arg(a, 3, "2")), Integer.parseInt(arg(a, 4, "3")), 0});
                sent = conns.containsKey(port(arg(a, 1, "main")));
                break;
            case "empty": // one packet that tells a format and carries no sound
                sent = send(port(arg(a, 1, "main")), head("AUDIO#TYPE:" + arg(a, 1, "main") + "#SAMPLE:" + arg(a, 2, "44100")
                        + "#BITS:16#CHANNELS:" + arg(a, 3, "2") + "#STREAMT:" + arg(a, 4, "3") + "#LEN:0#"));
                break;
            case "stop":
                playing.remove(port(arg(a, 1, "main")));
                sent = true;
                break;
            case "mic":
                mic = on;
                sent = conns.containsKey(MIC);
                break;
            case "video": // the phone picks its own video size (until the next init), as Android Auto does
                width = Integer.parseInt(a[1]);
                height = Integer.parseInt(a[2]);
                sent = conns.containsKey(VIDEO);
                break;
            case "drop":
                conns.values().forEach(ZlinkDaemon::close);
                conns.clear();
                sent = true;
                break;
            case "status":
                return "state=" + state + " phone=" + PHONES.get(phone) + " video=" + width + "x" + height + " frames=" + frames
                        + " mic=" + mic + " playing=" + new TreeSet<>(playing.keySet()) + " connected=" + new TreeSet<>(conns.keySet());
            default:
                return "commands: " + HELP;
        }
        return sent ? "ok" : "not connected";
    }

    private boolean sendState() {
        return send(CONTROL, frame(257, 0, (byte) state));
    }

    private boolean sendModes() {
        return send(CONTROL, frame(275, 0, (byte) modes[0], 1, (byte) modes[1], 2, (byte) modes[2], 3, (byte) modes[3], 4, (byte) modes[4]));
    }

    private void accept(ServerSocket ss, int port) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                close(conns.put(port, s));
                if (port == VIDEO) frames = 0;
                print("CONNECT " + port);
                background(() -> read(s, port));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void read(Socket s, int port) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                if (port == CONTROL || port == KEY || port == BT) {
                    onMessage(readFrame(in));
                } else {
                    byte[] head = new byte[128];
                    in.readFully(head);
                    onText(port, new String(head, UTF_8).replaceAll("\0.*", ""), in);
                }
            }
        } catch (IOException e) {
            conns.remove(port, s);
            close(s);
            print("CLOSE " + port + (e.getMessage() != null && e.getMessage().startsWith("bad") ? " " + e.getMessage() : ""));
        }
    }

    private synchronized void onMessage(Map<Integer, Object> m) {
        switch ((Integer) m.get(-1)) {
            case 256:
                print("REQ STATUS");
                sendState();
                break;
            case 258:
                width = (Integer) m.get(0);
                height = (Integer) m.get(1);
                print("INIT w=" + width + " h=" + height + " fps=" + m.get(2) + " drivePos=" + m.get(3) + " kind=" + m.get(4)
                        + " mask=" + m.get(9) + " ap=" + m.get(11) + " acfg=" + size(m.get(10)) + " icon=" + size(m.get(12)));
                state = 1;
                sendState();
                if (phone != 0) {
                    state = phone;
                    sendState();
                }
                break;
            case 259:
                print("REQ HWID");
                send(CONTROL, frame(260, 0, hwid));
                break;
            case 261:
                print("RESTART");
                playing.clear();
                mic = false;
                state = 0;
                sendState();
                break;
            case 262:
                String dark = (Integer) m.get(0) == 1 ? "on" : "off";
                print("DARK " + dark);
                break;
            case 266:
                print("APINFO ssid=" + m.get(0) + " psk=" + m.get(1));
                break;
            case 1025:
                print("KEY " + m.get(0) + ((Integer) m.get(1) == 1 ? " DOWN" : " UP"));
                break;
            case 512:
                print("BT MAC " + m.get(0));
                break;
            case 513:
                print("BT CONNECTED");
                break;
            case 514:
                print("RFCOMM " + hex((byte[]) m.get(0)));
                break;
            case 517:
                print("BT DISCONNECTED");
                break;
            case 518:
                print("BT PAIRED");
                break;
            default:
                m.replaceAll((k, v) -> v instanceof byte[] ? hex((byte[]) v) : v);
                print("MSG " + m);
        }
    }

    private void onText(int port, String text, DataInputStream in) throws IOException {
        if (port == VIDEO && text.startsWith("REQUEST FRAME")) {
            sendFrame();
        } else if (port == MIC && text.startsWith("MIC#")) {
            int len = 0;
            for (String f : text.split("#")) {
                if (f.startsWith("LEN:")) len = Integer.parseInt(f.substring(4));
            }
            byte[] pcm = new byte[len];
            in.readFully(pcm);
            int nonZero = 0;
            for (byte b : pcm) nonZero += b != 0 ? 1 : 0;
            // one line a second is enough to see the stream
            if (micPackets++ % 25 == 0) print("MIC " + len + " bytes, " + nonZero + " non-zero (#" + micPackets + ")");
        } else {
            print(text);
        }
    }

    /** One access unit a request, at most 30 a second, while a phone runs. */
    private void sendFrame() {
        if (state < 2) return;
        long wait = lastFrame + 33 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
        }
        lastFrame = System.currentTimeMillis();
        if (frames++ == 0) print("VIDEO REQUEST FRAME");
        byte[] au = accessUnit(width, height);
        send(VIDEO, head("VIDEO#TYPE:H264#WIDTH:" + width + "#HEIGHT:" + height + "#LEN:" + au.length + "#"), au);
    }

    /** Every 20 ms: 20 ms of a 440 Hz tone on each playing port; every 40 ms a MIC request while the phone wants the mic. */
    private void tick() {
        playing.forEach((port, f) -> {
            ByteBuffer pcm = ByteBuffer.allocate(f[0] / 50 * f[1] * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < f[0] / 50; i++, f[3] = (f[3] + 1) % f[0]) {
                short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * f[3] / f[0]));
                for (int c = 0; c < f[1]; c++) pcm.putShort(v);
            }
            String type = port == MAIN ? "main" : port == ALT ? "alt" : "alt2";
            send(port, head("AUDIO#TYPE:" + type + "#SAMPLE:" + f[0] + "#BITS:16#CHANNELS:" + f[1] + "#STREAMT:" + f[2]
                    + "#LEN:" + pcm.capacity() + "#"), pcm.array());
        });
        if (mic && ticks++ % 2 == 0) {
            send(MIC, head("MIC#CMD:REQ#TYPE:VOICE#SAMPLE:16000#BITS:16#CHANNELS:1#LEN:1280#"));
        }
    }

    private boolean send(int port, byte[]... parts) {
        Socket s = conns.get(port);
        if (s == null) return false;
        try {
            synchronized (s) {
                OutputStream o = s.getOutputStream();
                for (byte[] p : parts) o.write(p);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void print(String line) {
        received.add(line);
    }

    // ---- codec of the binary channels ----

    /** A frame of the given type with params as id, value pairs (Byte, Short, Integer, byte[] or String). */
    static byte[] frame(int type, Object... p) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(new byte[]{(byte) (type >> 8), (byte) type, (byte) (p.length / 2)});
        for (int i = 0; i < p.length; i += 2) {
            Object v = p[i + 1];
            int kind = v instanceof Byte ? 1 : v instanceof Short ? 2 : v instanceof Integer ? 3 : v instanceof String ? 5 : 4;
            byte[] b = kind == 1 ? new byte[]{(Byte) v} : kind == 2 ? ByteBuffer.allocate(2).putShort((Short) v).array()
                    : kind == 3 ? ByteBuffer.allocate(4).putInt((Integer) v).array()
                    : kind == 5 ? ((String) v).getBytes(UTF_8) : (byte[]) v;
            body.writeBytes(ByteBuffer.allocate(6).put((byte) (int) (Integer) p[i]).put((byte) kind).putInt(b.length).array());
            body.writeBytes(b);
        }
        byte[] f = ByteBuffer.allocate(9 + body.size()).put((byte) 0x5A).put((byte) 0x4C).putShort((short) type)
                .putInt(9 + body.size()).put((byte) 0).put(body.toByteArray()).array();
        for (int i = 0; i < 8; i++) f[8] ^= f[i];
        return f;
    }

    /** Reads one frame: its params by id (numbers as Integer, strings, byte[]), the type under -1. */
    static Map<Integer, Object> readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[9];
        in.readFully(head);
        byte x = 0;
        for (int i = 0; i < 8; i++) x ^= head[i];
        ByteBuffer h = ByteBuffer.wrap(head);
        if (h.getShort() != 0x5A4C || x != head[8]) throw new IOException("bad head " + hex(head));
        h.getShort();
        byte[] body = new byte[h.getInt() - 9];
        in.readFully(body);
        ByteBuffer b = ByteBuffer.wrap(body);
        Map<Integer, Object> m = new TreeMap<>();
        m.put(-1, b.getShort() & 0xffff);
        for (int n = b.get() & 0xff; n > 0; n--) {
            int id = b.get() & 0xff, kind = b.get();
            byte[] v = new byte[b.getInt()];
            b.get(v);
            ByteBuffer vb = ByteBuffer.wrap(v);
            m.put(id, kind == 1 ? (Object) (int) v[0] : kind == 2 ? (Object) (int) vb.getShort()
                    : kind == 3 ? (Object) vb.getInt() : kind == 5 ? new String(v, UTF_8) : v);
        }
        return m;
    }

    // ---- a tiny valid H.264 stream: baseline SPS, PPS and an IDR slice of grey I_16x16 macroblocks ----

    static byte[] accessUnit(int w, int h) {
        int mbs = (w + 15) / 16 * ((h + 15) / 16);
        Bits sps = new Bits().u(8, 66).u(8, 0xC0).u(8, 40).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue((w + 15) / 16 - 1).ue((h + 15) / 16 - 1).u(4, 0b1100);
        Bits pps = new Bits().ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).ue(0).ue(0).ue(0).u(3, 0b100);
        Bits idr = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(2, 0).ue(0).ue(1);
        for (int i = 0; i < mbs; i++) {
            idr.ue(3).ue(0).ue(0).u(1, 1); // I_16x16 DC, chroma DC, qp delta 0, no coefficients
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nal(out, 0x67, sps);
        nal(out, 0x68, pps);
        nal(out, 0x65, idr);
        return out.toByteArray();
    }

    static void nal(ByteArrayOutputStream out, int header, Bits rbsp) {
        out.writeBytes(new byte[]{0, 0, 0, 1, (byte) header});
        int zeros = 0;
        for (byte b : rbsp.trailing()) {
            if (zeros >= 2 && (b & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur, n;

        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        byte[] trailing() {
            u(1, 1);
            while (n != 0) u(1, 0);
            return out.toByteArray();
        }
    }

    // ---- small helpers ----

    static String arg(String[] a, int i, String def) {
        return a.length > i ? a[i] : def;
    }

    static String rest(String line, int words) {
        String[] a = line.trim().split("\\s+", words + 1);
        return a.length > words ? a[words] : "";
    }

    static int port(String name) {
        return name.equals("alt") ? ALT : name.equals("alt2") ? ALT2 : MAIN;
    }

    /** A text head, zero-padded to 128 bytes. */
    static byte[] head(String text) {
        return Arrays.copyOf(text.getBytes(UTF_8), 128);
    }

    static String size(Object v) {
        return v instanceof byte[] ? ((byte[]) v).length + "B" : "-";
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    static void background(Runnable r) {
        Thread t = new Thread(r, "zlinkd");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java standin.ZlinkDaemon <hwid>");
            System.exit(2);
        }
        ZlinkDaemon d = new ZlinkDaemon(args[0]);
        d.start();
        background(() -> {
            try {
                while (true) System.out.println("< " + d.received.take());
            } catch (InterruptedException ignored) {
                // exit
            }
        });
        System.out.println("zlink daemon stand-in on 127.0.0.1:51818-51898, hwid " + args[0] + "; commands: " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) System.out.println("> " + d.command(line));
            } catch (RuntimeException e) {
                System.out.println("> bad command: " + e + "; commands: " + HELP);
            }
        }
        Thread.currentThread().join(); // input closed: serve on until killed
    }
}
