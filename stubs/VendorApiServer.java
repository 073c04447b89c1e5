/*
 * STAND-IN for the vendor's HTTPS API (https://app.vendor.example/api/...), which can't be had
 * here. A small HTTPS server on 127.0.0.1:443 that reads the app's multipart/form-data posts:
 * - AuthenticateMobile and ValidateTokenMobile are the licence check: always refused.
 * - ConvertFingerprintImageToPDF wraps the posted JPEG part "image" in a one-page PDF.
 * - EmailFingerprints writes the message, with the posted images attached, to the outbox folder
 *   (system property vendor.outbox, default target/outbox), one .eml file a message.
 * The JVM finds it through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (see pom.xml);
 * its key is made by keytool at build time (system property vendor.keystore).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorApiServer {
    public static HttpsServer server;
    /** The fields of the last request that reached the stand-in, by name */
    public static volatile Map<String, List<String>> lastFields;

    /** Starts the server once; a server already bound to the port (another class loader's) is kept */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("vendor.keystore", "target/stub-certs/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/AuthenticateMobile", refusal("This software key is not registered for this e-mail address."));
        https.createContext("/api/ValidateTokenMobile", refusal("The login is not valid."));
        https.createContext("/api/ConvertFingerprintImageToPDF", VendorApiServer::convertToPdf);
        https.createContext("/api/EmailFingerprints", VendorApiServer::email);
        https.start();
        server = https;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static HttpHandler refusal(String message) {
        return exchange -> {
            readParts(exchange);
            answer(exchange, 200, "application/json", json(false, message));
        };
    }

    public static void convertToPdf(HttpExchange exchange) throws IOException {
        List<Part> images = parts(readParts(exchange), "image");
        if (images.isEmpty() || images.get(0).data.length == 0) {
            answer(exchange, 400, "text/plain", "No image posted".getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer(exchange, 200, "application/pdf", pdf(images.get(0).data));
    }

    public static void email(HttpExchange exchange) throws IOException {
        List<Part> parts = readParts(exchange);
        String recipient = field(parts, "emailAddress");
        if (recipient == null || recipient.trim().isEmpty()) {
            answer(exchange, 200, "application/json", json(false, "No recipient e-mail address given."));
            return;
        }
        String boundary = "outbox-" + System.nanoTime();
        StringBuilder mail = new StringBuilder();
        mail.append("To: ").append(recipient).append("\r\nFrom: ").append(exchange.getRequestHeaders().getFirst("Email"))
                .append("\r\nSubject: Fingerprints of ").append(field(parts, "name"))
                .append("\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"").append(boundary)
                .append("\"\r\n\r\n--").append(boundary).append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
        for (Part part : parts) {
            if (part.fileName == null) mail.append(part.name).append(": ").append(part.text()).append("\r\n");
        }
        for (Part part : parts(parts, "images")) {
            mail.append("\r\n--").append(boundary).append("\r\nContent-Type: image/jpeg; name=\"").append(part.fileName)
                    .append("\"\r\nContent-Disposition: attachment; filename=\"").append(part.fileName)
                    .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                    .append(Base64.getMimeEncoder().encodeToString(part.data)).append("\r\n");
        }
        mail.append("\r\n--").append(boundary).append("--\r\n");
        File outbox = new File(System.getProperty("vendor.outbox", "target/outbox"));
        outbox.mkdirs();
        Files.write(new File(outbox, "message-" + System.nanoTime() + ".eml").toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
        answer(exchange, 200, "application/json", "{\"IsSucceeded\":true}".getBytes(StandardCharsets.UTF_8));
    }

    /** A one-page PDF whose page is the JPEG, drawn at its own size */
    public static byte[] pdf(byte[] jpeg) throws IOException {
        int[] size = jpegSize(jpeg);
        String colorSpace = size[2] == 1 ? "/DeviceGray" : size[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
        String content = "q " + size[0] + " 0 0 " + size[1] + " 0 0 cm /Im0 Do Q";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1] + "] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>",
                null,
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n");
            if (objects[i] != null) {
                write(out, objects[i]);
            } else {
                write(out, "<< /Type /XObject /Subtype /Image /Width " + size[0] + " /Height " + size[1] + " /ColorSpace " + colorSpace
                        + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>\nstream\n");
                out.write(jpeg);
                write(out, "\nendstream");
            }
            write(out, "\nendobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(out, String.format("%010d 00000 n \n", offset));
        write(out, "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    /** Width, height and colour components from the JPEG's start-of-frame marker */
    public static int[] jpegSize(byte[] jpeg) throws IOException {
        int i = 2;
        while (i + 9 < jpeg.length) {
            if ((jpeg[i] & 0xFF) != 0xFF) throw new IOException("Not a JPEG image");
            int marker = jpeg[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return new int[] {u16(jpeg, i + 7), u16(jpeg, i + 5), jpeg[i + 9] & 0xFF};
            }
            i += 2 + u16(jpeg, i + 2);
        }
        throw new IOException("No frame in the JPEG image");
    }

    public static int u16(byte[] data, int index) {
        return ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
    }

/*
*** multipart/form-data
*/

    public static class Part {
        public String name;
        public String fileName;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public static List<Part> readParts(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        List<Part> parts = new ArrayList<>();
        int start = type == null ? -1 : type.indexOf("boundary=");
        if (start >= 0) {
            byte[] delimiter = ("--" + type.substring(start + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int from = at + delimiter.length;
                if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
                int next = indexOf(body, delimiter, from);
                if (headersEnd < 0 || next < 0) break;
                String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
                Part part = new Part();
                part.name = attribute(headers, "name");
                part.fileName = attribute(headers, "filename");
                int dataEnd = next - 2; // the CRLF before the delimiter belongs to it
                part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
                parts.add(part);
                at = next;
            }
        }
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (Part part : parts) {
            if (part.fileName == null) fields.computeIfAbsent(part.name, k -> new ArrayList<>()).add(part.text());
        }
        lastFields = fields;
        return parts;
    }

    public static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) at = headers.indexOf(";" + key + "=\"");
        if (at < 0) return null;
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    public static List<Part> parts(List<Part> parts, String name) {
        List<Part> result = new ArrayList<>();
        for (Part part : parts) if (name.equals(part.name)) result.add(part);
        return result;
    }

    public static String field(List<Part> parts, String name) {
        List<Part> found = parts(parts, name);
        return found.isEmpty() ? null : found.get(0).text();
    }

    public static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

/*
*** answers
*/

    public static byte[] json(boolean succeeded, String errorMessage) {
        return ("{\"IsSucceeded\":" + succeeded + ",\"ErrorMessage\":\"" + errorMessage + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    public static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
