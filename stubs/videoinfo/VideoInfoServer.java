// Stand-in for the video-info server that HomeFragment.callApi posts to (that server can't be had
// here): a small HTTP server on 127.0.0.1 that reads the HTML5 page it is given and answers in the
// JSON shape that callApi parses. Start: mvn compile exec:java@video-info -Dvideoinfo.port=PORT
package videoinfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.solnovio.browserdown.Helper;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Serves POST requests under /django/ on 127.0.0.1. handle reads the "url" field from the
 * urlencoded body and passes it to describe, which fetches that page with jsoup and builds JSON
 * holding the title, the first poster, the formats, request headers carrying the page's cookies
 * and the subtitle tracks grouped by srclang. Each format is the src of a video element or of one
 * of its direct source children, and m3u8 is reported as mp4 over m3u8_native. Any failure is
 * answered with status 502 and the exception's text.
 */
public class VideoInfoServer {
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) browserdown";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/django/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String answer;
                try {
                    answer = describe(formField(exchange.getRequestBody(), "url")).toString();
                } catch (Exception e) {
                    status = 502;
                    answer = "{\"error\": \"" + e + "\"}";
                }
                byte[] body = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static String formField(InputStream in, String name) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) body.write(buffer, 0, read);
        for (String pair : body.toString("UTF-8").split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && URLDecoder.decode(keyValue[0], "UTF-8").equals(name)) {
                return URLDecoder.decode(keyValue[1], "UTF-8");
            }
        }
        throw new IOException("no form field " + name);
    }

    /**
     * Fetches the page and lists its videos' addresses as formats and its tracks as subtitles.
     */
    static JsonObject describe(String pageUrl) throws IOException {
        Connection.Response response = Jsoup.connect(pageUrl).userAgent(USER_AGENT).execute();
        Document page = response.parse();
        JsonObject info = new JsonObject();
        info.addProperty("title", page.title());
        Element poster = page.selectFirst("video[poster]");
        info.addProperty("thumbnail", poster == null ? "" : poster.absUrl("poster"));

        JsonArray formats = new JsonArray();
        for (Element video : page.select("video")) {
            for (Element media : video.select("video[src], source[src]")) {
                if (media != video && media.parent() != video) continue;
                String url = media.absUrl("src");
                String ext = Helper.fileExt(url);
                JsonObject format = new JsonObject();
                format.addProperty("format_id", String.valueOf(formats.size()));
                format.addProperty("url", url);
                format.addProperty("ext", ext.equals("m3u8") ? "mp4" : ext);
                format.addProperty("protocol", ext.equals("m3u8") ? "m3u8_native" : url.substring(0, url.indexOf(':')));
                String height = media.hasAttr("size") ? media.attr("size") : video.attr("height");
                if (!height.isEmpty()) format.addProperty("height", height);
                formats.add(format);
            }
        }
        info.add("formats", formats);

        JsonObject headers = new JsonObject();
        headers.addProperty("User-Agent", USER_AGENT);
        headers.addProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
        headers.addProperty("Referer", pageUrl);
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> entry : response.cookies().entrySet()) {
            cookie.append(cookie.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (cookie.length() > 0) headers.addProperty("Cookie", cookie.toString());
        info.add("http_headers", headers);

        JsonObject subtitles = new JsonObject();
        for (Element track : page.select("video > track[srclang]")) {
            String kind = track.attr("kind");
            if (!kind.isEmpty() && !kind.equals("subtitles") && !kind.equals("captions")) continue;
            String url = track.absUrl("src");
            JsonObject subtitle = new JsonObject();
            subtitle.addProperty("ext", Helper.fileExt(url));
            subtitle.addProperty("url", url);
            String lang = track.attr("srclang");
            if (!subtitles.has(lang)) subtitles.add(lang, new JsonArray());
            subtitles.getAsJsonArray(lang).add(subtitle);
        }
        info.add("subtitles", subtitles);
        info.add("automatic_captions", new JsonObject());
        return info;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("video-info stand-in on http://127.0.0.1:" + port + "/django/");
    }
}
