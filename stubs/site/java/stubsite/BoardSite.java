package stubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the recruitment board's website, which cannot be reached from this machine. It
 * serves the files of a folder over http on 127.0.0.1:80 and https on 127.0.0.1:443 (with the
 * self-signed key stubs/site.p12), sets a session cookie at /, and answers the archive search
 * form at search.aspx: its GET gives the form's hidden fields, its POSTs search the folder's
 * archive.txt (one record a line: section, title, date dd/MM/yyyy, document path, tab-separated)
 * and answer as a partial-page postback. Postbacks must carry a view state that it gave out.
 * Answers are gzip-compressed for a client whose Accept-Encoding allows it.
 */
public class BoardSite {

    public static final File DEFAULT_ROOT = new File("stubs/site/www");
    private static final String SEARCH_PAGE = "/Pages/Applicant/search.aspx";
    private static final String FIELD = "ctl00$ContentPlaceHolder1$";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final File root;
    private final Set<String> viewStates = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private HttpsServer https;

    private BoardSite(File root) {
        this.root = root;
    }

    public static BoardSite start(File root) throws Exception {
        BoardSite site = new BoardSite(root);
        site.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        site.http.createContext("/", site::handle);
        site.http.start();
        char[] password = "stubsite".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/site.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        site.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        site.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        site.https.createContext("/", site::handle);
        site.https.start();
        return site;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.equals("/")) {
            exchange.getResponseHeaders().add("Set-Cookie",
                    "ASP.NET_SessionId=" + UUID.randomUUID() + "; path=/");
            send(exchange, 200, "text/html", "<html><body>Home</body></html>");
        } else if (path.equals(SEARCH_PAGE) && post) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            if (!viewStates.contains(form.get("__VIEWSTATE"))) {
                send(exchange, 500, "text/plain", "Invalid view state");
            } else {
                send(exchange, 200, "text/plain", search(form));
            }
        } else if (path.equals(SEARCH_PAGE)) {
            send(exchange, 200, "text/html", "<html><body><form id=\"form1\">"
                    + "<input type=\"hidden\" id=\"__VIEWSTATE\" value=\"" + newViewState() + "\">"
                    + "<input type=\"hidden\" id=\"__VIEWSTATEGENERATOR\" value=\"CA0B0334\">"
                    + "<input type=\"hidden\" id=\"__EVENTVALIDATION\" value=\"" + UUID.randomUUID() + "\">"
                    + "<input type=\"hidden\" id=\"__PREVIOUSPAGE\" value=\"applicant\">"
                    + "<img src=\"../../CaptchaImage.axd?guid=" + UUID.randomUUID() + "\">"
                    + "</form></body></html>");
        } else {
            File file = new File(root, path);
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "Not found");
            } else {
                send(exchange, 200, path.endsWith(".pdf") ? "application/pdf" : "text/html",
                        Files.readAllBytes(file.toPath()));
            }
        }
    }

    /**
     * Records of the chosen section whose title holds the keyword (any case) and whose date lies
     * in the range (inclusive, an empty end is open), a page of 10 or 100 of them.
     */
    private String search(Map<String, String> form) throws IOException {
        String section = form.get(FIELD + "notification");
        String title = form.getOrDefault(FIELD + "txtTitle", "").toLowerCase();
        String from = form.getOrDefault(FIELD + "txtFromDate", "");
        String to = form.getOrDefault(FIELD + "txtToDate", "");
        int pageSize = "100".equals(form.get(FIELD + "ddlPageSize")) ? 100 : 10;
        List<String[]> found = new ArrayList<>();
        for (String line : Files.readAllLines(new File(root, "archive.txt").toPath())) {
            String[] record = line.split("\t");
            if (record.length < 4 || !record[0].equals(section)
                    || !record[1].toLowerCase().contains(title)) {
                continue;
            }
            LocalDate date = LocalDate.parse(record[2], DATE);
            if ((from.isEmpty() || !date.isBefore(LocalDate.parse(from, DATE)))
                    && (to.isEmpty() || !date.isAfter(LocalDate.parse(to, DATE)))) {
                found.add(record);
            }
        }
        StringBuilder panel = new StringBuilder();
        if (found.isEmpty()) {
            panel.append("<span id=\"ContentPlaceHolder1_lblError\">No Record Found</span>");
        } else {
            panel.append("<span id=\"ContentPlaceHolder1_lblRecordCount\">Total Records: ")
                    .append(found.size()).append("</span><table class=\"search\">")
                    .append("<tr><th>S.No.</th><th>Title</th><th>Date</th></tr>");
            for (int i = 0; i < Math.min(pageSize, found.size()); i++) {
                String[] record = found.get(i);
                panel.append("<tr><td>").append(i + 1).append("</td><td><a href=\"../../")
                        .append(record[3]).append("\">").append(record[1]).append("</a></td><td>")
                        .append(record[2]).append("</td></tr>");
            }
            panel.append("</table>");
        }
        return delta("updatePanel", "ContentPlaceHolder1_UpdatePanel1", panel.toString())
                + delta("hiddenField", "__VIEWSTATE", newViewState())
                + delta("hiddenField", "__VIEWSTATEGENERATOR", "CA0B0334")
                + delta("hiddenField", "__EVENTVALIDATION", UUID.randomUUID().toString())
                + delta("asyncPostBackControlIDs", "", "");
    }

    /** One length|type|id|content| segment of a partial-page answer. */
    private static String delta(String type, String id, String content) {
        return content.length() + "|" + type + "|" + id + "|" + content + "|";
    }

    private String newViewState() {
        String viewState = UUID.randomUUID().toString();
        viewStates.add(viewState);
        return viewState;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        String encodings = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encodings != null && encodings.contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write(content);
            }
            content = packed.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
