// Part of the stand-in for the app's server: uploaded files and the seed files, served under /res/.
package im.kuaipai.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stores bytes under a name and serves them back with GET, HEAD and Range. A seed file
 * ("seed/NAME") is read on first use from the class path, else from stubs/server in the working
 * directory.
 */
class FileStore {
    /**
     * Holds uploads under "fN.ext" and, once read, seed files under "seed/NAME". Access goes
     * through the synchronized put and get.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final String base;
    /**
     * Counts uploads and is raised before use, so the first upload is named f1.
     */
    private int next;

    FileStore(String base) {
        this.base = base;
    }

    /** Stores an upload and returns its absolute URL. */
    synchronized String put(byte[] data) {
        String name = "f" + (++next) + extension(data);
        files.put(name, data);
        return base + "/res/" + name;
    }

    /** Stores the first width x height frame of a vertical strip; null when it can't be decoded. */
    String putFirstFrame(byte[] strip, int width, int height) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(strip));
            // ImageIO.read gives null when no installed reader recognises the bytes. A
            // non-positive frame size is also refused.
            if (image == null || width <= 0 || height <= 0) {
                return null;
            }
            // The frame is clamped to the strip's own size. drawImage at 0,0 paints the whole
            // strip, but only its top-left width x height part fits the target. RGB has no alpha,
            // which JPEG cannot hold.
            BufferedImage first = new BufferedImage(Math.min(width, image.getWidth()), Math.min(height, image.getHeight()),
                    BufferedImage.TYPE_INT_RGB);
            first.getGraphics().drawImage(image, 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(first, "jpg", out);
            // Only this call takes the lock; decoding and encoding run outside it.
            return put(out.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    synchronized byte[] get(String name) {
        byte[] data = files.get(name);
        // Seeds are loaded lazily. A name containing ".." is refused so it cannot leave the seed
        // folder on disk. Only seeds that are found get cached, so a missing one is looked up
        // again on every request.
        if (data == null && name.startsWith("seed/") && !name.contains("..")) {
            data = readSeed(name.substring(5));
            if (data != null) {
                files.put(name, data);
            }
        }
        return data;
    }

    static byte[] readSeed(String name) {
        // The resource path is relative to this class's package, im/kuaipai/server/seed/NAME.
        InputStream in = FileStore.class.getResourceAsStream("seed/" + name);
        try {
            if (in == null) {
                // As a fallback, the path is resolved against the working directory.
                File file = new File(System.getProperty("user.dir"), "stubs/server/im/kuaipai/server/seed/" + name);
                if (!file.isFile()) {
                    return null;
                }
                in = new FileInputStream(file);
            }
            // readAll closes the stream, whichever branch opened it.
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Serves /res/PATH: everything from the first '@' on is an image-service suffix and is cut off. */
    void serve(HttpExchange ex, String rawPath) throws IOException {
        // Both a raw '@' and its escaped form "%40" (in any case) are searched, and the earlier
        // one wins. Cutting happens before decoding, so "f3.jpg%40!thumb" serves "f3.jpg".
        int at = rawPath.indexOf('@');
        int escapedAt = rawPath.toLowerCase().indexOf("%40");
        if (escapedAt >= 0 && (at < 0 || escapedAt < at)) {
            at = escapedAt;
        }
        String name = URLDecoder.decode(at >= 0 ? rawPath.substring(0, at) : rawPath, "UTF-8");
        byte[] data = get(name);
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        // Without a usable Range header, the whole body is sent with 200.
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // A multi-range request (one containing a comma) is ignored and answered with the full
        // body.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).trim().split("-", -1);
            try {
                // Worked example on 1200 bytes: "bytes=-500" gives 700-1199. "bytes=100-" gives
                // 100-1199. "bytes=100-5000" is clamped to 100-1199.
                if (ends[0].isEmpty()) {
                    from = Math.max(0, data.length - Integer.parseInt(ends[1]));
                } else {
                    from = Integer.parseInt(ends[0]);
                    if (!ends[1].isEmpty()) {
                        to = Math.min(to, Integer.parseInt(ends[1]));
                    }
                }
            } catch (NumberFormatException e) {
                // An unparseable number forces the 416 branch below.
                from = -1;
            }
            if (from < 0 || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", contentType(data));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Length -1 tells HttpExchange to send no body, so the real length is set here by hand.
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, to - from + 1);
        OutputStream out = ex.getResponseBody();
        out.write(data, from, to - from + 1);
        out.close();
    }

    /**
     * The type is sniffed from magic bytes, never from the name. In a RIFF container, the form
     * type at offset 8 tells WEBP from WAVE.
     */
    static String contentType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        if (d.length > 11 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F') {
            String kind = new String(d, 8, 4);
            return "WEBP".equals(kind) ? "image/webp" : "WAVE".equals(kind) ? "audio/wav" : "application/octet-stream";
        }
        return "application/octet-stream";
    }

    /**
     * For example, image/jpeg gives ".jpg", image/png gives ".png" and audio/wav gives ".wav".
     * Unknown content gets no extension.
     */
    private static String extension(byte[] data) {
        String type = contentType(data);
        return type.startsWith("image/") ? "." + type.substring(6).replace("jpeg", "jpg")
                : type.equals("audio/wav") ? ".wav" : "";
    }
}
