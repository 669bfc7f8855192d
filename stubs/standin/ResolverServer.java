/*
 * Stand-in for the vendor's servers: the barcode resolver
 * http://app.vendor.example/resolver/barcoderesolver and the activation server
 * http://activation.vendor.example/activation/activation. The program reaches it through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> (the request line holds the absolute URL).
 *
 *   java -cp target/classes standin.ResolverServer 8099     (port 0: any free port)
 *   ResolverServer.start(0) in a test returns the bound port; stop() ends it.
 *
 * System properties (read on each request, paths relative to the working directory):
 *   resolver.data       folder of codes.txt and res_<lang>.txt   (default stubs/standin)
 *   resolver.resources  the program's resources, res_<lang>.xml  (default src/main/resources)
 *
 * The program POSTs (AppNetTask) form fields: sdkid, userid, licenseid, action, barcode, btype,
 * appid, smsc, language, restype. The barcode is URL-encoded (AppConfig) and decoded here; the other
 * values are taken as they are, and the barcode runs up to the last "&btype=". Answers (README.md, Data forms):
 *   scan      <answer> with the items of the code (left: registered items, web; right: info
 *             for an unknown code) and the user's <view name="history">
 *   update    <answer> with a right update item (message, url, force=false)
 *   resd      <resources> string table of the language, with sb_local; an <answer> with an info
 *             item when the language has no strings
 *   eula, mobfaq  a small HTML page
 *   activate  always refused: a licence envelope for the request's sdk, user and licence ids, not
 *             activated, whose 16-hex-digit signature is not the vendor's (it never verifies)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResolverServer implements HttpHandler {

    private static HttpServer server;

    /** Codes each user scanned, newest first (userid -> entries). */
    private final Map<String, List<String[]>> history = new HashMap<String, List<String[]>>();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("resolver stand-in on 127.0.0.1:" + port
                + " (run the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
    }

    public static synchronized int start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ResolverServer());
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String form = "POST".equals(ex.getRequestMethod())
                    ? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8) : uri.getRawQuery();
            Map<String, String> p = parseForm(form == null ? "" : form);
            String action = p.containsKey("action") ? p.get("action") : "";
            System.out.println("[resolver] " + ex.getRequestMethod() + " " + uri + " " + p);
            if (uri.getPath().equals("/activation/activation") || action.equals("activate")) {
                reply(ex, 200, "text/xml", refusal(p));
            } else if (!uri.getPath().equals("/resolver/barcoderesolver")) {
                reply(ex, 404, "text/plain", "no such page: " + uri.getPath());
            } else if (action.equals("scan")) {
                reply(ex, 200, "text/xml", scan(p));
            } else if (action.equals("update")) {
                reply(ex, 200, "text/xml", update(p));
            } else if (action.equals("resd")) {
                reply(ex, 200, "text/xml", strings(p.get("language")));
            } else if (action.equals("eula") || action.equals("mobfaq")) {
                reply(ex, 200, "text/html", page(action, p.get("language")));
            } else {
                reply(ex, 400, "text/plain", "unknown action: " + action);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", e.toString());
        }
    }

    /** Splits a form body; the barcode is URL-decoded, the other values are taken as they are. */
    static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        int at = form.startsWith("barcode=") ? 0 : form.indexOf("&barcode=");
        if (at >= 0) {
            int from = form.indexOf("barcode=", at) + "barcode=".length();
            int to = form.lastIndexOf("&btype=");
            if (to < from) {
                to = form.indexOf('&', from) < 0 ? form.length() : form.indexOf('&', from);
            }
            p.put("barcode", URLDecoder.decode(form.substring(from, to), "UTF-8"));
            form = form.substring(0, at) + form.substring(to);
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() > 0) {
                p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return p;
    }

    // ---- scan

    /** One answer item: type, typeid, title, then kind/key/value triples. */
    static final class Item {
        final String type;
        final int typeId;
        final String title;
        final List<String[]> values = new ArrayList<String[]>();

        Item(String type, int typeId, String title) {
            this.type = type;
            this.typeId = typeId;
            this.title = title;
        }

        Item put(String key, String value) {
            int colon = key.indexOf(':');
            values.add(colon < 0 ? new String[] {"tx", key, value}
                    : new String[] {key.substring(0, colon), key.substring(colon + 1), value});
            return this;
        }

        boolean right() {
            return " update config mktdata info activation locales ".indexOf(" " + type + " ") >= 0;
        }
    }

    String scan(Map<String, String> p) throws IOException {
        String code = p.containsKey("barcode") ? p.get("barcode") : "";
        String btype = p.containsKey("btype") ? p.get("btype") : "";
        List<Item> items = resolve(code);
        StringBuilder left = new StringBuilder();
        StringBuilder right = new StringBuilder();
        for (Item it : items) {
            StringBuilder sb = it.right() ? right : left;
            sb.append("    <code type=\"").append(esc(it.type)).append('"');
            if (!it.right()) {
                sb.append(" typeid=\"").append(it.typeId).append('"');
            }
            sb.append(" title=\"").append(esc(it.title)).append("\">");
            for (String[] v : it.values) {
                sb.append('<').append(v[0]).append(" name=\"").append(esc(v[1])).append("\">")
                        .append(esc(v[2])).append("</").append(v[0]).append('>');
            }
            sb.append("</code>\n");
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<answer>\n");
        if (left.length() > 0) {
            out.append("  <codes side=\"left\"");
            if (items.size() > 1) {
                out.append(" title=\"").append(esc(code)).append('"');
            }
            out.append(">\n").append(left).append("  </codes>\n");
        }
        if (right.length() > 0) {
            out.append("  <codes side=\"right\">\n").append(right).append("  </codes>\n");
        }
        Item first = items.get(0);
        out.append(historyPage(p.get("userid"), code, btype, first.right() ? code : first.title,
                first.right() ? 0 : first.typeId));
        return out.append("</answer>\n").toString();
    }

    /** The items of a code: registered in codes.txt, else read from the code itself. */
    static List<Item> resolve(String code) throws IOException {
        List<Item> items = new ArrayList<Item>();
        File file = new File(System.getProperty("resolver.data", "stubs/standin"), "codes.txt");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", 5);
                if (f.length == 5 && !line.startsWith("#") && f[0].equals(code)) {
                    Item it = new Item(f[1], Integer.parseInt(f[2]), f[3]);
                    for (String kv : f[4].split(";")) {
                        int eq = kv.indexOf('=');
                        if (eq > 0) {
                            it.put(kv.substring(0, eq), kv.substring(eq + 1));
                        }
                    }
                    items.add(it);
                }
            }
        }
        if (!items.isEmpty()) {
            return items;
        }
        String lower = code.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.")) {
            String url = lower.startsWith("www.") ? "http://" + code : code;
            items.add(new Item("web", 7, url).put("url", url));
        } else if (lower.startsWith("mebkm:") && field(code, "URL:") != null) {
            String url = field(code, "URL:");
            String title = field(code, "TITLE:");
            items.add(new Item("web", 7, title != null ? title : url).put("url", url));
        } else {
            items.add(new Item("info", 0, code).put("text", "The code " + code + " is not known."));
        }
        return items;
    }

    /** The ';'-separated fields of a MEBKM body, with \; \: \, \\ unescaped. */
    static List<String> fields(String body) {
        List<String> out = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                sb.append(body.charAt(++i));
            } else if (c == ';') {
                if (sb.length() > 0) {
                    out.add(sb.toString());
                }
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            out.add(sb.toString());
        }
        return out;
    }

    static String field(String code, String name) {
        for (String f : fields(code.substring(code.indexOf(':') + 1))) {
            if (f.startsWith(name)) {
                return f.substring(name.length());
            }
        }
        return null;
    }

    /** Records the scan and returns the user's history page: one resolve row per code. */
    synchronized String historyPage(String user, String code, String btype, String title, int typeId)
            throws IOException {
        List<String[]> rows = history.get(user);
        if (rows == null) {
            rows = new ArrayList<String[]>();
            history.put(user, rows);
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i)[0].equals(code) && rows.get(i)[1].equals(btype)) {
                rows.remove(i);
            }
        }
        rows.add(0, new String[] {code, btype, title, String.valueOf(typeId)});
        StringBuilder sb = new StringBuilder(
                "  <view name=\"history\" bg_res_id=\"img_bckg\" title_res_id=\"title_history\">\n");
        for (String[] r : rows) {
            // CommandRouter (resolve) posts this target after the scan URL of the licence
            sb.append("    <historyitem line1_text=\"").append(esc(r[2]))
                    .append("\" line2_text=\"").append(esc(r[0]))
                    .append("\" img_res_id=\"").append(icon(Integer.parseInt(r[3])))
                    .append("\" action=\"resolve\" target=\"")
                    .append(esc("action=scan&barcode=" + URLEncoder.encode(r[0], "UTF-8") + "&btype=" + r[1]))
                    .append("\"/>\n");
        }
        sb.append("    <menu><menuitem type=\"soft1\" res_id=\"cmd_back\" action=\"command\" target=\"back\"/></menu>\n");
        return sb.append("  </view>\n").toString();
    }

    /** The icon ItemHandler shows for a type id. */
    static String icon(int typeId) {
        String[] icons = {"icon_qm", "icon_tel", "icon_contact", "icon_sms", "icon_email", "icon_mms",
                "icon_qm", "icon_web", "icon_calendar", "icon_note"};
        return typeId > 0 && typeId < icons.length ? icons[typeId] : "icon_qm";
    }

    // ---- update, resd, eula/mobfaq, activate

    static String update(Map<String, String> p) {
        String app = p.containsKey("appid") ? p.get("appid") : "app";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<answer>\n  <codes side=\"right\">\n"
                + "    <code type=\"update\"><tx name=\"message\">A new version of " + esc(app)
                + " is available.</tx><tx name=\"url\">http://app.vendor.example/download/" + esc(app)
                + ".jad</tx><tx name=\"force\">false</tx></code>\n  </codes>\n</answer>\n";
    }

    /** res_<lang>.xml of the program if it has one, else res_en.xml with res_<lang>.txt over it. */
    static String strings(String lang) throws Exception {
        Map<String, String> table = new LinkedHashMap<String, String>();
        String resources = System.getProperty("resolver.resources", "src/main/resources");
        File own = new File(resources, "res_" + lang + ".xml");
        File extra = new File(System.getProperty("resolver.data", "stubs/standin"), "res_" + lang + ".txt");
        if (lang != null && own.exists()) {
            readXml(own, table);
        } else if (lang != null && extra.exists()) {
            readXml(new File(resources, "res_en.xml"), table);
            for (String line : Files.readAllLines(extra.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    table.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        } else {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<answer>\n  <codes side=\"right\">\n"
                    + "    <code type=\"info\"><tx name=\"text\">No strings for the language " + esc(lang)
                    + ".</tx></code>\n  </codes>\n</answer>\n";
        }
        table.put("sb_local", lang);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> e : table.entrySet()) {
            sb.append("  <string name=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue()))
                    .append("</string>\n");
        }
        return sb.append("</resources>\n").toString();
    }

    static void readXml(File file, Map<String, String> table) throws Exception {
        if (!file.exists()) {
            return;
        }
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("string");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            table.put(e.getAttribute("name"), e.getTextContent());
        }
    }

    static String page(String action, String lang) {
        String title = action.equals("eula") ? "License agreement" : "Questions and answers";
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>Language: "
                + esc(lang) + "</p></body></html>\n";
    }

    /**
     * The activation server refuses every request: the licence it sends back for the request's ids is
     * not activated and carries no signature of the vendor's key, only a 16-hex-digit checksum of its
     * text (the program reads such a signature as one RSA block and finds it wrong).
     */
    static String refusal(Map<String, String> p) {
        String license = "<license id=\"" + esc(p.get("licenseid")) + "\"><sdk_id>" + esc(p.get("sdkid"))
                + "</sdk_id><user_id>" + esc(p.get("userid")) + "</user_id><activated>false</activated>"
                + "<decode_direct>false</decode_direct><decode_dm>false</decode_dm><decode_qr>false</decode_qr>"
                + "<local_direct_web>false</local_direct_web></license>";
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(license.getBytes(StandardCharsets.UTF_8));
        String signature = String.format("5%07x%08x", crc.getValue() >>> 4, crc.getValue());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<envelope>" + license + "<signature>" + signature
                + "</signature></envelope>\n";
    }

    // ---- helpers

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else if (c >= 0x20 || c == '\n' || c == '\t') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
