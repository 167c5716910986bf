/*
 * Stand-in for the helper executable libulbwarp.so, run by the script stubs/libulbwarp.so. The real
 * helper is a tunnel client (WARP, VLESS/REALITY, Hysteria2, WireGuard...) and is not rebuilt. This
 * one speaks its line protocol and does real work with plain JDK code:
 *   -listen 127.0.0.1:P -parent PID -fail-closed [-state F]: checks ULB_LINE / ULB_LINES and tries
 *     parsable lines' servers by TCP in turn until one answers, opens a SOCKS5 server that relays
 *     connections directly (no tunnel), prints PORT, then STATE up, or STATE down when no line is
 *     usable (after REASON unreachable when no server answers) and then refuses every connection;
 *     keeps a WARP account in F, exits when PID is gone.
 *   -probe [-parse-only]: PROBE i ok|<ms>|fail <why> for each link of ULB_PROBE.
 *   -fetch [-socks 127.0.0.1:P]: GETs ULB_FETCH, prints LINK lines and FETCHED n skipped k, or
 *     ERROR fetch: <why>.
 * It never connects to an address that the app's code names (the built-in line, the fallback DNS).
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each mode reads its links through server(), which only parses a link into host and port and
 * contacts nothing; probe and listen then dial that server with connectMillis, while fetch only
 * keeps the links server() accepts.
 */
public final class UlbWarpHelper {

    /** Addresses the app's code names: the built-in line's range and the fallback DNS servers. */
    static boolean named(String host) {
        return host.startsWith("203.0.113.") || host.equals("223.5.5.5") || host.equals("1.1.1.1");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            boolean valued = i + 1 < args.length && !args[i + 1].startsWith("-");
            opts.put(args[i], valued ? args[++i] : "");
        }
        if (opts.containsKey("-probe")) {
            probe(System.getenv().getOrDefault("ULB_PROBE", ""), opts.containsKey("-parse-only"));
        } else if (opts.containsKey("-fetch")) {
            fetch(System.getenv("ULB_FETCH"), opts.get("-socks"));
        } else if (opts.containsKey("-listen")) {
            listen(opts);
        } else {
            System.out.println("ERROR usage: -listen | -probe | -fetch");
        }
        System.out.flush();
    }

    // ---- links ----

    /** host:port of a link's server, or an exception whose message says why the link is unusable. */
    static String[] server(String link) throws Exception {
        int sep = link.indexOf("://");
        if (sep <= 0) {
            throw new Exception("不是分享链接");
        }
        String scheme = link.substring(0, sep).toLowerCase(Locale.ROOT);
        String body = link.substring(sep + 3);
        int hash = body.indexOf('#');
        if (hash >= 0) {
            body = body.substring(0, hash);
        }
        switch (scheme) {
            case "vmess": {
                String json = decode(body);
                Matcher add = Pattern.compile("\"add\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
                Matcher port = Pattern.compile("\"port\"\\s*:\\s*\"?(\\d+)").matcher(json);
                if (!add.find() || !port.find() || add.group(1).isEmpty()) {
                    throw new Exception("VMess 缺少服务器地址或端口");
                }
                return hostPort(add.group(1) + ":" + port.group(1));
            }
            case "wireguard":
                return wireGuard(decode(body));
            case "ss":
                if (!body.contains("@")) {
                    int q = body.indexOf('?');
                    body = decode(q >= 0 ? body.substring(0, q) : body);
                }
                // fall through: user part @ host:port
            case "vless":
            case "trojan":
            case "hysteria2":
            case "hy2": {
                int at = body.lastIndexOf('@');
                if (at < 0) {
                    throw new Exception("缺少用户信息");
                }
                return hostPort(body.substring(at + 1).split("[/?]", 2)[0]);
            }
            case "tuic":
                throw new Exception("不支持 TUIC");
            default:
                throw new Exception("不支持的协议 " + scheme);
        }
    }

    static String decode(String data) {
        String text = data.trim().replace('-', '+').replace('_', '/');
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    static String[] hostPort(String value) throws Exception {
        int colon = value.lastIndexOf(':');
        String host = colon > 0 ? value.substring(0, colon) : "";
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        int port;
        try {
            port = Integer.parseInt(value.substring(colon + 1));
        } catch (NumberFormatException e) {
            port = 0;
        }
        if (host.isEmpty() || port < 1 || port > 65535) {
            throw new Exception("缺少服务器地址或端口");
        }
        return new String[]{host, String.valueOf(port)};
    }

    /** A wg-quick file: one [Peer] with an Endpoint; DNS set, and each DNS address inside AllowedIPs. */
    static String[] wireGuard(String conf) throws Exception {
        Map<String, String> values = new HashMap<>();
        int peers = 0;
        for (String raw : conf.split("\\r?\\n")) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.equalsIgnoreCase("[Peer]")) {
                peers++;
            } else if (line.contains("=")) {
                String[] kv = line.split("=", 2);
                values.merge(kv[0].trim().toLowerCase(Locale.ROOT), kv[1].trim(), (a, b) -> a + "," + b);
            }
        }
        if (peers != 1) {
            throw new Exception("WireGuard 配置必须只有一个 Peer");
        }
        String endpoint = values.get("endpoint");
        if (endpoint == null) {
            throw new Exception("WireGuard Peer 缺少 Endpoint");
        }
        String dns = values.get("dns");
        if (dns == null || dns.isEmpty()) {
            throw new Exception("WireGuard 配置必须填写 DNS");
        }
        List<String> allowed = List.of(values.getOrDefault("allowedips", "").split("\\s*,\\s*"));
        for (String server : dns.split("\\s*,\\s*")) {
            boolean inside = false;
            for (String cidr : allowed) {
                inside |= contains(cidr, server);
            }
            if (!inside) {
                throw new Exception("DNS " + server + " 不在 AllowedIPs 内");
            }
        }
        return hostPort(endpoint);
    }

    static boolean contains(String cidr, String address) {
        try {
            String[] parts = cidr.split("/");
            if (!isLiteral(parts[0]) || !isLiteral(address)) {
                return false;
            }
            byte[] net = InetAddress.getByName(parts[0]).getAddress();
            byte[] ip = InetAddress.getByName(address).getAddress();
            int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : net.length * 8;
            if (net.length != ip.length) {
                return false;
            }
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((net[i / 8] & mask) != (ip[i / 8] & mask)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** An IP literal, so that InetAddress.getByName asks no DNS server. */
    static boolean isLiteral(String address) {
        return address.matches("[0-9.]+") || address.contains(":");
    }

    // ---- -probe ----

    static void probe(String links, boolean parseOnly) {
        String[] list = links.split("\n");
        for (int i = 0; i < list.length; i++) {
            String result;
            try {
                String[] server = server(list[i].trim());
                result = parseOnly ? "ok" : connectMillis(server[0], Integer.parseInt(server[1]));
            } catch (Exception e) {
                result = "fail " + e.getMessage();
            }
            System.out.println("PROBE " + i + " " + result);
        }
    }

    static String connectMillis(String host, int port) throws Exception {
        if (named(host)) {
            throw new Exception("unreachable");
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException e) {
            throw new Exception("unreachable");
        }
        return String.valueOf(Math.max(1, (System.nanoTime() - start) / 1_000_000));
    }

    // ---- -fetch ----

    static void fetch(String address, String socks) {
        try {
            URL url = new URL(address);
            if (named(url.getHost())) {
                throw new IOException("unreachable");
            }
            Proxy proxy = Proxy.NO_PROXY;
            if (socks != null && !socks.isEmpty()) {
                String[] hp = hostPort(socks);
                proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(hp[0], Integer.parseInt(hp[1])));
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            if (!body.contains("://")) {
                body = decode(body);
            }
            int links = 0;
            int skipped = 0;
            for (String raw : body.split("\\r?\\n")) {
                String link = raw.trim();
                if (link.isEmpty()) {
                    continue;
                }
                try {
                    if (link.toLowerCase(Locale.ROOT).startsWith("wireguard://")) {
                        throw new Exception("订阅不支持 WireGuard");
                    }
                    server(link);
                    System.out.println("LINK " + link);
                    links++;
                } catch (Exception e) {
                    skipped++;
                }
            }
            System.out.println("FETCHED " + links + " skipped " + skipped);
        } catch (Exception e) {
            System.out.println("ERROR fetch: " + e.getMessage());
        }
    }

    // ---- -listen ----

    static void listen(Map<String, String> opts) throws Exception {
        String lines = System.getenv("ULB_LINES") != null ? System.getenv("ULB_LINES") : System.getenv("ULB_LINE");
        boolean usable = true;
        boolean parsed = false;
        if (lines != null) {
            usable = false;
            for (String link : lines.split("\n")) {
                String[] server;
                try {
                    server = server(link.trim());
                } catch (Exception e) {
                    System.out.println("ERROR line: " + e.getMessage());
                    continue;
                }
                parsed = true;
                try {
                    if (!usable) {
                        connectMillis(server[0], Integer.parseInt(server[1]));
                        usable = true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        String state = opts.get("-state");
        if (state != null && !Files.exists(Path.of(state))) {
            // The account written here is just a fresh random UUID in a one-field JSON object,
            // with no registration behind it. It is made only when the file is absent, so later
            // runs keep the same value.
            Files.writeString(Path.of(state), "{\"account\":\"" + UUID.randomUUID() + "\"}");
        }
        String listen = opts.get("-listen");
        int colon = listen.lastIndexOf(':');
        ServerSocket server = new ServerSocket();
        // The process this one replaces may still hold the port for a moment.
        for (int tries = 0; !server.isBound(); tries++) {
            try {
                server.bind(new InetSocketAddress(listen.substring(0, colon), Integer.parseInt(listen.substring(colon + 1))));
            } catch (IOException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        System.out.println("PORT " + server.getLocalPort());
        if (!usable && parsed) {
            System.out.println("REASON unreachable");
        }
        System.out.println(usable ? "STATE up" : "STATE down");
        System.out.flush();
        final boolean relay = usable;
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> socks(client, relay)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        long parent = Long.parseLong(opts.getOrDefault("-parent", "0"));
        while (ProcessHandle.of(parent).map(ProcessHandle::isAlive).orElse(false)) {
            Thread.sleep(300);
        }
        System.exit(0);
    }

    /** One SOCKS5 CONNECT without authentication, relayed directly; refused while fail-closed. */
    static void socks(Socket client, boolean relay) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            in.readNBytes(in.read() == 5 ? in.read() : 0);
            out.write(new byte[]{5, 0});
            byte[] head = in.readNBytes(4);
            String host;
            if (head[3] == 1) {
                host = InetAddress.getByAddress(in.readNBytes(4)).getHostAddress();
            } else if (head[3] == 4) {
                host = InetAddress.getByAddress(in.readNBytes(16)).getHostAddress();
            } else {
                host = new String(in.readNBytes(in.read()), StandardCharsets.US_ASCII);
            }
            byte[] p = in.readNBytes(2);
            int port = (p[0] & 0xff) << 8 | (p[1] & 0xff);
            if (!relay || head[1] != 1 || named(host)) {
                out.write(new byte[]{5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (Socket target = new Socket()) {
                target.connect(new InetSocketAddress(host, port), 10000);
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                out.flush();
                new Thread(() -> pipe(in, target)).start();
                target.getInputStream().transferTo(out);
            } catch (IOException e) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            }
        } catch (Exception ignored) {
        }
    }

    static void pipe(InputStream in, Socket target) {
        try {
            in.transferTo(target.getOutputStream());
            target.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
