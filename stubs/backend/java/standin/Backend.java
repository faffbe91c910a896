// Stand-in for the app's backend and speed-test servers, which cannot be had here. One process
// serves, on 127.0.0.1, HTTPS (with the certificate whose key is stubs/backend/backend.p12, the same
// certificate as the app's assets api_myspeed.crt and review_rma.crt) and plain HTTP (the speed
// tests). It routes by path, so that "https://backend.example/v5/x.php" reaches it as
// "https://127.0.0.1:<port>/backend.example/v5/x.php" once pointServerUrls has rewritten the app's
// addresses. It checks each request's key, answers from its configuration and from what it has
// been sent, and keeps what it receives under its data folder.
//
// Start: java standin.Backend <https port> <http port> <data folder> [measurements csv]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Both servers share one handler and one cached thread pool. A request under /speedtest/ is only
 * streamed out or drained, and its bytes are counted in the two Timelines. Every other request has
 * its body parsed into fields and files, is logged to requests.log, and must pass the SHA-256 key
 * check. It is then dispatched on the last path segment alone, so the host part of the path is
 * ignored. Values in the data folder's backend.properties override the constructor's defaults, the
 * constructor starts both servers at once, and stop shuts them and the pool down.
 */
public class Backend {
    public static final String HOST = "127.0.0.1";
    /** The folder of this stand-in's key and trust stores. */
    public static final File HOME = new File(System.getProperty("standin.home", "stubs/backend"));
    private static final String PASSWORD = "standin";
    /** Longest time one download is streamed, so that every transfer ends by itself. */
    private static final long MAX_STREAM_MILLIS = 60_000;

    /** app_version, autotest_exec, autotest_hours, autotest_duration, clock_offset_ms, session_interval. */
    public final Properties config = new Properties();
    public final File dataDir;
    /** Bytes the download file has sent and the upload sink has read, over time. */
    public final Timeline downloaded = new Timeline();
    public final Timeline uploaded = new Timeline();
    /** lat,lng,operator,technology,kpi,value per line: what the map and chart data are computed from. */
    public volatile File measurements;
    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public Backend(int httpsPort, int httpPort, File dataDir, File measurements) throws Exception {
        this.dataDir = dataDir;
        this.measurements = measurements;
        dataDir.mkdirs();
        config.setProperty("app_version", "1.0");
        config.setProperty("autotest_exec", "0");
        config.setProperty("autotest_hours", "1");
        config.setProperty("autotest_duration", "5");
        config.setProperty("clock_offset_ms", "0");
        config.setProperty("session_interval", "10");
        File settings = new File(dataDir, "backend.properties");
        if (settings.exists()) {
            try (InputStream in = new FileInputStream(settings)) {
                config.load(in);
            }
        }
        https = HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    public static void main(String[] args) throws Exception {
        File measurements = args.length > 3 ? new File(args[3]) : new File(HOME, "measurements.csv");
        Backend backend = new Backend(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]), measurements);
        System.out.println("Backend stand-in on https://" + HOST + ":" + backend.httpsPort()
                + " and http://" + HOST + ":" + backend.httpPort() + ", keeping data in " + args[2]);
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    /** The JVM's trust store set to this stand-in's certificate, for connections made without the app's helper. */
    public static void trustCertificate() {
        System.setProperty("javax.net.ssl.trustStore", new File(HOME, "truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * The setting that points the app at this stand-in: every address among the public static
     * String fields of the given class (the app's ServerUrls) is moved under this host, its host
     * becoming the first part of the path. Addresses with no scheme stay without one.
     */
    public void pointServerUrls(Class<?> serverUrls) throws IllegalAccessException {
        for (Field field : serverUrls.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) {
                continue;
            }
            String value = (String) field.get(null);
            if (value == null || value.isEmpty() || value.endsWith("://") || value.contains(HOST)) {
                continue;
            }
            int scheme = value.indexOf("://");
            String rest = scheme < 0 ? value : value.substring(scheme + 3);
            if (!rest.contains("/")) {
                continue;
            }
            boolean plain = value.startsWith("http://");
            String moved = HOST + ":" + (plain ? httpPort() : httpsPort()) + "/" + rest;
            field.set(null, scheme < 0 ? moved : value.substring(0, scheme + 3) + moved);
        }
    }

    private SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(HOME, "backend.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- requests

    /** One request: its full URL as the app wrote it, its query and its fields. */
    static final class Request {
        final HttpExchange exchange;
        final String url;
        final Map<String, String> query;
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();

        Request(HttpExchange exchange, boolean secure) {
            this.exchange = exchange;
            String raw = exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            url = (secure ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host") + raw;
            query = parseForm(exchange.getRequestURI().getRawQuery());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange, exchange instanceof com.sun.net.httpserver.HttpsExchange);
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/speedtest/")) {
                if (exchange.getRequestMethod().equals("GET")) {
                    streamDownload(exchange);
                } else {
                    sinkUpload(exchange);
                }
                return;
            }
            readBody(request);
            log(exchange.getRequestMethod() + " " + request.url + " " + request.fields.keySet() + " " + request.fileNames.values());
            if (!keyIsRight(request)) {
                respond(exchange, 403, "{\"error\":\"wrong key\"}");
                return;
            }
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            switch (endpoint) {
                case "app_info.php":
                    respond(exchange, 200, "[{\"version\":\"" + config.getProperty("app_version") + "\"}]");
                    break;
                case "register.php":
                    keep("registrations.csv", request.fields.get("uid") + "," + request.fields.get("token"));
                    respond(exchange, 200, "{\"result\":\"registered\"}");
                    break;
                case "info.php":
                    respond(exchange, 200, serverInfo());
                    break;
                case "autotest.php":
                    respond(exchange, 200, autoTest());
                    break;
                case "marksend.php":
                    keep("marked.csv", request.fields.get("filename"));
                    respond(exchange, 200, "{\"result\":\"marked\"}");
                    break;
                case "feedback.php":
                    keep("feedback.csv", formText(request.fields));
                    respond(exchange, 200, "{\"result\":\"received\"}");
                    break;
                case "map_data.php":
                    respond(exchange, 200, mapData(request.query));
                    break;
                case "chart_data.php":
                    respond(exchange, 200, chartData(request.query));
                    break;
                case "upload.php":
                case "debug_log.php":
                    keepUpload(request, endpoint.equals("upload.php") ? "uploads" : "debug");
                    break;
                default:
                    respond(exchange, 404, "{\"error\":\"no such endpoint\"}");
            }
        } catch (Exception e) {
            log("error on " + request.url + ": " + e);
            respond(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private void readBody(Request request) throws IOException {
        byte[] body = readAll(request.exchange.getRequestBody());
        String type = request.exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(request, body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            request.fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
    }

    /**
     * The app's multipart bodies open and close their parts loosely (a part may follow a closing
     * delimiter), so every delimiter, closing or not, ends a part, and each part that has a
     * Content-Disposition is taken.
     */
    private static void parseMultipart(Request request, byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary) + "(--)?\r\n")) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (!part.startsWith("Content-Disposition:") || headerEnd < 0) {
                continue;
            }
            String header = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"?([^;\"\r\n]+)").matcher(header);
            if (!name.find()) {
                continue;
            }
            Matcher fileName = Pattern.compile("filename=\"?([^;\"\r\n]+)").matcher(header);
            if (fileName.find()) {
                request.fileNames.put(name.group(1), fileName.group(1));
                request.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                request.fields.put(name.group(1), content);
            }
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * The key is the SHA-256 in hex of the request's URL: the URL as sent when the key travels in
     * the body, the URL before "&key=" when it travels in the query.
     */
    private static boolean keyIsRight(Request request) {
        String key = request.fields.get("key");
        String over = request.url;
        if (key == null) {
            key = request.query.get("key");
            int at = over.lastIndexOf("&key=");
            over = at < 0 ? over : over.substring(0, at);
        }
        return key != null && key.equals(sha256(over));
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- answers

    private String serverInfo() {
        String speedTest = "http://" + HOST + ":" + httpPort() + "/speedtest/";
        String logs = "https://" + HOST + ":" + httpsPort();
        long clock = System.currentTimeMillis() + Long.parseLong(config.getProperty("clock_offset_ms"));
        return "{\"download_server\":\"" + speedTest + "150MB.dat\",\"upload_server\":\"" + speedTest + "upload.php\""
                + ",\"ping_url\":\"" + HOST + "\",\"log_server\":\"" + logs + "/collector/upload.php\""
                + ",\"log_server1\":\"" + logs + "/collector1/upload.php\",\"server_time\":" + clock
                + ",\"session_interval\":" + config.getProperty("session_interval") + "}";
    }

    private String autoTest() {
        String speedTest = "http://" + HOST + ":" + httpPort() + "/speedtest/";
        return "{\"dl_url\":\"" + speedTest + "150MB.dat\",\"ul_url\":\"" + speedTest + "upload.php\",\"ping_host\":\"" + HOST + "\""
                + ",\"test_detail\":{\"exec\":" + config.getProperty("autotest_exec") + ",\"hours\":" + config.getProperty("autotest_hours")
                + ",\"duration\":" + config.getProperty("autotest_duration") + "}}";
    }

    /** The grid step in degrees that the app's map uses at each zoom level. */
    private static double cellSize(int level) {
        switch (level) {
            case 8: return 0.0899771;
            case 9: return 0.04498855;
            case 10: return 0.01799542;
            case 11: return 0.00899771;
            case 12: return 0.003758855;
            case 13: return 0.001799542;
            case 14: return 0.000899771;
            case 15: return 0.0004498855;
            default: return 0;
        }
    }

    /** Measurements inside the query's bounds, of its KPI (none meaning coverage, 0) and technology. */
    private List<String[]> measured(Map<String, String> query) throws IOException {
        double minLat = Double.parseDouble(query.get("minlat"));
        double maxLat = Double.parseDouble(query.get("maxlat"));
        double minLng = Double.parseDouble(query.get("minlng"));
        double maxLng = Double.parseDouble(query.get("maxlng"));
        String kpi = query.getOrDefault("kpi", "0");
        String tech = query.getOrDefault("tech", "All");
        List<String[]> rows = new ArrayList<>();
        if (!measurements.exists()) {
            return rows;
        }
        for (String line : Files.readAllLines(measurements.toPath())) {
            // lat,lng,operator,technology,kpi,value
            String[] row = line.split(",");
            if (row.length < 6 || line.startsWith("lat")) {
                continue;
            }
            double lat = Double.parseDouble(row[0]);
            double lng = Double.parseDouble(row[1]);
            if (lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng && row[4].equals(kpi)
                    && (tech.equalsIgnoreCase("All") || tech.equalsIgnoreCase(row[3]))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The operator's measurements averaged per grid cell: a header, then "lat,lng,samples,value,operator" per cell. */
    private String mapData(Map<String, String> query) throws IOException {
        double step = cellSize(Integer.parseInt(query.get("level")));
        String operator = query.getOrDefault("op", "");
        Map<String, double[]> cells = new TreeMap<>();
        if (step > 0) {
            for (String[] row : measured(query)) {
                if (!row[2].equalsIgnoreCase(operator)) {
                    continue;
                }
                long latIndex = (long) Math.floor(Double.parseDouble(row[0]) / step);
                long lngIndex = (long) Math.floor(Double.parseDouble(row[1]) / step);
                double[] cell = cells.computeIfAbsent(latIndex + ":" + lngIndex, k -> new double[]{latIndex * step, lngIndex * step, 0, 0});
                cell[2]++;
                cell[3] += Double.parseDouble(row[5]);
            }
        }
        StringBuilder json = new StringBuilder("[\"lat,lng,samples,value,name\"");
        for (double[] cell : cells.values()) {
            json.append(",\"").append(String.format(Locale.ROOT, "%.7f,%.7f,%d,%.1f,%s", cell[0], cell[1], (long) cell[2], cell[3] / cell[2], operator)).append('"');
        }
        return json.append(']').toString();
    }

    /** The average per operator in the bounds, in Mbps for the speed KPIs. */
    private String chartData(Map<String, String> query) throws IOException {
        Map<String, double[]> operators = new TreeMap<>();
        for (String[] row : measured(query)) {
            double[] sum = operators.computeIfAbsent(row[2], k -> new double[2]);
            sum[0]++;
            sum[1] += Double.parseDouble(row[5]);
        }
        boolean speed = !query.getOrDefault("kpi", "0").equals("0");
        StringBuilder json = new StringBuilder("[");
        for (Map.Entry<String, double[]> operator : operators.entrySet()) {
            double average = operator.getValue()[1] / operator.getValue()[0] / (speed ? 1000 : 1);
            json.append(json.length() > 1 ? "," : "").append(String.format(Locale.ROOT,
                    "{\"operator\":\"%s\",\"speed\":\"%.2f\"}", operator.getKey(), average));
        }
        return json.append(']').toString();
    }

    private void keepUpload(Request request, String folder) throws IOException {
        byte[] file = request.files.get("logFile");
        if (file == null) {
            respond(request.exchange, 400, "{\"error\":\"no logFile\"}");
            return;
        }
        String name = request.query.getOrDefault("fn", request.fileNames.get("logFile"));
        name = name.substring(name.lastIndexOf('/') + 1);
        String where = request.exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9]+", "_");
        Path kept = new File(new File(dataDir, folder), where + "_" + name).toPath();
        Files.createDirectories(kept.getParent());
        Files.write(kept, file);
        keep(folder + ".csv", kept.getFileName() + "," + formText(request.fields));
        respond(request.exchange, 200, "{\"result\":\"uploaded\",\"file\":\"" + name + "\"}");
    }

    /** Sends random bytes for as long as the client reads, up to MAX_STREAM_MILLIS. */
    private void streamDownload(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        byte[] chunk = new byte[64 * 1024];
        new Random().nextBytes(chunk);
        long end = System.currentTimeMillis() + MAX_STREAM_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(chunk);
                downloaded.add(chunk.length);
            }
        } catch (IOException closedByClient) {
            // the client has read what it wanted
        }
    }

    /** Reads and discards the body, counting it. */
    private void sinkUpload(HttpExchange exchange) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = exchange.getRequestBody()) {
            for (int count; (count = in.read(buffer)) != -1; ) {
                uploaded.add(count);
            }
        } catch (IOException closedByClient) {
            // a time-bound upload stops sending part of the way
        }
        respond(exchange, 200, "{\"result\":\"received\"}");
    }

    /** A byte count, with the time at which it passed each step of about 256 KB. */
    public static final class Timeline {
        private final AtomicLong total = new AtomicLong();
        private final List<long[]> steps = new ArrayList<>();
        private long nextStep;

        void add(long bytes) {
            long now = total.addAndGet(bytes);
            synchronized (steps) {
                if (now >= nextStep) {
                    steps.add(new long[]{System.currentTimeMillis(), now});
                    nextStep = now + 256 * 1024;
                }
            }
        }

        public long total() {
            return total.get();
        }

        /** The count as it stood at the given time. */
        public long at(long time) {
            synchronized (steps) {
                long count = 0;
                for (long[] step : steps) {
                    if (step[0] > time) {
                        break;
                    }
                    count = step[1];
                }
                return count;
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String formText(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().equals("key")) {
                text.append(text.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        return text.toString();
    }

    /** Appends a line to one of the files this stand-in keeps. */
    public synchronized void keep(String file, String line) throws IOException {
        Files.writeString(new File(dataDir, file).toPath(), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The lines kept in one of this stand-in's files, none when it has none. */
    public synchronized List<String> kept(String file) throws IOException {
        File kept = new File(dataDir, file);
        return kept.exists() ? Files.readAllLines(kept.toPath()) : new ArrayList<>();
    }

    private void log(String line) throws IOException {
        keep("requests.log", System.currentTimeMillis() + " " + line);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
