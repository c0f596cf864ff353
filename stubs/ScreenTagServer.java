/*
 * Stand-in for the screen tag back end, which can't be had here: a small working server, JDK only,
 * that serves one app's screen tags and takes its signed screenshot uploads.
 * Start: java stubs/ScreenTagServer.java PORT APP_ID SECRET UPLOAD_DIR TAG...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ScreenTagServer
{
    private static final Pattern SCREEN_TAG = Pattern.compile("\"screenTag\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]), Arrays.asList(args).subList(4, args.length));
        System.out.println("ScreenTagServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves appId alone on loopback; port 0 takes a free port. */
    public static HttpServer start(int port, String appId, String secret, File uploadDir, List<String> tags) throws IOException
    {
        uploadDir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try
            {
                handle(exchange, "/v3/mobile-apps/sdk/" + appId + "/", secret, uploadDir, tags);
            }
            catch(Exception e)
            {
                reply(exchange, 500, message(e.toString()));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String prefix, String secret, File uploadDir, List<String> tags) throws Exception
    {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String hmac = exchange.getRequestHeaders().getFirst("hmac");
        if(path.equals(prefix + "screenTag") && method.equals("GET"))
        {
            String query = exchange.getRequestURI().getRawQuery();
            String params = query != null && query.startsWith("params=") ? URLDecoder.decode(query.substring(7), "UTF-8") : "";
            if(!signed(timestamp, params, hmac, secret))
            {
                reply(exchange, 401, message("Invalid hmac"));
                return;
            }
            StringBuilder body = new StringBuilder("[");
            for(String tag : tags)
                body.append(body.length() > 1 ? "," : "").append(quote(tag));
            reply(exchange, 200, body.append("]").toString());
        } else
        if(path.equals(prefix + "uploadScreenshot") && method.equals("POST"))
        {
            Map<String, byte[]> parts = parts(exchange);
            String stringBody = new String(parts.getOrDefault("stringBody", new byte[0]), StandardCharsets.UTF_8);
            if(!signed(timestamp, stringBody, hmac, secret))
            {
                reply(exchange, 401, message("Invalid hmac"));
                return;
            }
            Matcher matcher = SCREEN_TAG.matcher(stringBody);
            String tag = matcher.find() ? unescape(matcher.group(1)) : null;
            if(!tags.contains(tag) || !parts.containsKey("file"))
            {
                reply(exchange, 400, message("Unknown screen tag: " + tag));
                return;
            }
            Files.write(new File(uploadDir, tag + ".png").toPath(), parts.get("file"));
            Files.write(new File(uploadDir, tag + ".json").toPath(), stringBody.getBytes(StandardCharsets.UTF_8));
            reply(exchange, 200, message("Uploaded screenshot for " + tag));
        } else
        {
            reply(exchange, 404, message("Not found: " + method + " " + path));
        }
    }

    /** The multipart body's parts by name, split at the boundary that Content-Type gives. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException
    {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        // Latin-1 keeps one char per byte, so the file part's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        String[] pieces = body.split(Pattern.quote("--" + boundary));
        for(int i = 1; i < pieces.length && !pieces[i].startsWith("--"); i++)
        {
            int headersEnd = pieces[i].indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(pieces[i].substring(0, Math.max(headersEnd, 0)));
            if(headersEnd >= 0 && name.find() && pieces[i].endsWith("\r\n"))
                parts.put(name.group(1), pieces[i].substring(headersEnd + 4, pieces[i].length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static boolean signed(String timestamp, String data, String hmac, String secret) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for(byte b : mac.doFinal((timestamp + data + timestamp).getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return timestamp != null && hex.toString().equals(hmac);
    }

    private static String message(String text)
    {
        return "{\"message\":" + quote(text) + "}";
    }

    private static String quote(String text)
    {
        StringBuilder quoted = new StringBuilder("\"");
        for(char c : text.toCharArray())
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int)c) : String.valueOf(c));
        return quoted.append('"').toString();
    }

    private static String unescape(String text)
    {
        StringBuilder plain = new StringBuilder();
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c != '\\')
                plain.append(c);
            else
            if(text.charAt(++i) == 'u')
            {
                plain.append((char)Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else
            {
                char escaped = text.charAt(i);
                plain.append("\"\\/".indexOf(escaped) >= 0 ? escaped : "\b\f\n\r\t".charAt("bfnrt".indexOf(escaped)));
            }
        }
        return plain.toString();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
