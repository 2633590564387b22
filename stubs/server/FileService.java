/* Stands in for the app's file server and its business-card recognition service, which can't be had here: the form
 * upload (UploadUtil), the chunked upload and ranged download that IMFileManager speaks (files kept in memory by their
 * SHA-1), and /ocr/vcard, which reads the vCard of a QR code on the card's picture with ZXing core. Part of
 * BackendServer, on the same port. */
package server;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves uploads, downloads and card reading from two in-memory maps, which only the synchronized
 * file method touches. A form upload is stored whole at once, while a chunked upload appends a
 * chunk under its file name and total size only when the chunk's Content-Range start equals the
 * bytes held so far; a repeated or out-of-order chunk is dropped, but the answer still reports the
 * current size. Once the held bytes reach the total, the file moves to the map keyed by its SHA-1
 * hex, and the answer carries a download URL with that sha. Downloads need that sha and return the
 * stored bytes from the requested start offset onward. The vCard reader answers with the first
 * value of each listed property found in the QR code's text.
 */
final class FileService {

    private static final Pattern RANGE = Pattern.compile("bytes[\\s=]*(\\d+)-(\\d*)(?:/(\\d+))?");
    private static final String[][] VCARD_FIELDS = {{"FN", "name"}, {"ORG", "company"}, {"TITLE", "title"},
            {"TEL", "phone"}, {"EMAIL", "email"}, {"ADR", "address"}, {"URL", "url"}};

    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> partial = new HashMap<>();

    /** /file: the form upload (path /file/form), the chunked upload (method=upload) and the ranged download (method=download). */
    synchronized void file(HttpExchange x) throws IOException {
        Map<String, String> query = query(x.getRequestURI().getRawQuery());
        String folder = query.getOrDefault("path", "kuc");
        if ("download".equals(query.get("method"))) {
            byte[] body = files.get(query.getOrDefault("sha", ""));
            Matcher range = RANGE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
            if (body == null) {
                reply(x, 404, "application/json", json("status", "error", "msg", "文件不存在"));
                return;
            }
            boolean ranged = range.find();
            int from = ranged ? (int) Math.min(Long.parseLong(range.group(1)), body.length) : 0;
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            reply(x, ranged ? 206 : 200, "application/octet-stream",
                    java.util.Arrays.copyOfRange(body, from, body.length));
            return;
        }
        Map<String, byte[]> form = multipart(x);
        byte[] content = form.get("file");
        String name = new String(form.getOrDefault("file.name", new byte[0]), StandardCharsets.UTF_8);
        if (content == null) {
            reply(x, 400, "application/json", json("status", "error", "msg", "没有文件"));
            return;
        }
        if (x.getRequestURI().getPath().startsWith("/file/form")) {
            if (form.containsKey("path")) {
                folder = new String(form.get("path"), StandardCharsets.UTF_8);
            }
            reply(x, 200, "application/json", stored(x, folder, name, content, new JsonObject()).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher range = RANGE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Range")));
        long start = range.find() ? Long.parseLong(range.group(1)) : 0;
        long total = range.group(3) == null ? content.length : Long.parseLong(range.group(3));
        ByteArrayOutputStream sofar = partial.computeIfAbsent(name + "/" + total, k -> new ByteArrayOutputStream());
        if (start == sofar.size()) {
            sofar.write(content);
        }
        JsonObject info = new JsonObject();
        info.addProperty("size", sofar.size());
        info.addProperty("status", sofar.size() >= total ? "1" : "0");
        if (sofar.size() >= total) {
            partial.remove(name + "/" + total);
            info = stored(x, folder, name, sofar.toByteArray(), info);
        }
        JsonObject answer = new JsonObject();
        answer.add("files", new com.google.gson.JsonArray());
        answer.getAsJsonArray("files").add(info);
        reply(x, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A whole file kept under its SHA-1: path, size, sha and result (the URL it downloads from). */
    private JsonObject stored(HttpExchange x, String folder, String name, byte[] content, JsonObject info) {
        String sha = sha1(content);
        files.put(sha, content);
        info.addProperty("path", "/" + folder + "/" + name);
        info.addProperty("size", content.length);
        info.addProperty("sha", sha);
        info.addProperty("result", "http://" + x.getRequestHeaders().getFirst("Host") + "/file?method=download&path="
                + folder + "&access_token=&stat=&version=&sha=" + sha);
        return info;
    }

    /** /ocr/vcard: the fields of the vCard in a QR code on the uploaded card picture, else an error answer. */
    void vcard(HttpExchange x) throws IOException {
        byte[] picture = multipart(x).get("file");
        String text = null;
        try {
            BufferedImage image = picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
            if (image != null) {
                int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
                RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
                text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            }
        } catch (ReaderException | IOException e) {
            text = null;
        }
        if (text == null || !text.startsWith("BEGIN:VCARD")) {
            reply(x, 422, "application/json", json("status", "error", "msg", "未识别到名片"));
            return;
        }
        JsonObject card = new JsonObject();
        card.addProperty("status", "success");
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            String key = colon < 0 ? "" : line.substring(0, colon).split(";")[0].toUpperCase();
            for (String[] field : VCARD_FIELDS) {
                if (field[0].equals(key) && !card.has(field[1])) {
                    card.addProperty(field[1], line.substring(colon + 1).replace(';', ' ').trim());
                }
            }
        }
        reply(x, 200, "application/json", card.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The parts of a multipart form: field name to bytes, and "<field>.name" to a file part's file name. */
    private static Map<String, byte[]> multipart(HttpExchange x) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (b < 0) {
            return parts;
        }
        for (String part : body.split("--" + type.substring(b + 9).replace("\"", "").trim())) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (name.find()) {
                String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
                if (file.find()) {
                    parts.put(name.group(1) + ".name", file.group(1).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        return parts;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] json(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1]);
        }
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte d : MessageDigest.getInstance("SHA-1").digest(content)) {
                hex.append(String.format("%02x", d));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
        x.close();
    }
}
