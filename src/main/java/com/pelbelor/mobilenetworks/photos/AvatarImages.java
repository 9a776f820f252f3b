package com.pelbelor.mobilenetworks.photos;

import com.pelbelor.mobilenetworks.gram.GramImages;
import com.pelbelor.mobilenetworks.gram.GramModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;

import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Sources for a profile picture and the square crop that becomes it. The limits are those of
 * PhotoFiles.importImage: PNG or JPEG, at most 16 MiB and 32 MP.
 */
public final class AvatarImages {
    /**
     * That is 16,777,216 bytes.
     */
    private static final long MAX_BYTES = 16 * 1024 * 1024L;

    private AvatarImages() {
    }

    /**
     * Camera and gallery photos are already 512 x 512 JPEGs, so GramImages checks them.
     */
    public static BufferedImage decode(byte[] jpeg) throws IOException {
        return GramImages.decode(jpeg);
    }

    public static BufferedImage file(String value) throws IOException {
        try {
            // A malformed path string becomes the same IOException as any other unreadable file.
            return PhotoFiles.readLocal(Path.of(value));
        } catch (InvalidPathException ex) {
            throw new IOException("Usa un PNG o JPEG local de hasta 16 MiB.", ex);
        }
    }

    public static BufferedImage url(String value) throws IOException, InterruptedException {
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException ex) {
            // A syntax error falls through to the single "URL no valida" check below.
            uri = null;
        }
        // A host is required, so relative or opaque forms such as "http:foo" are refused. Only
        // http and https are accepted.
        if (uri == null || uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            throw new IOException("URL no valida.");
        }
        // The body is read before the client closes, since close waits for the exchange to end.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL).build()) {
            HttpResponse<InputStream> response;
            try {
                // Connecting gives up after 10 seconds, and the request after 20 seconds without a
                // response. Redirects are followed, except from https to http.
                response = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).GET().build(),
                        HttpResponse.BodyHandlers.ofInputStream());
            } catch (IOException ex) {
                throw new IOException("No se pudo descargar la imagen.", ex);
            }
            try (InputStream body = response.body()) {
                // The status is checked inside the try, so the body is closed on an error reply
                // too.
                if (response.statusCode() / 100 != 2) {
                    throw new IOException("La imagen no esta disponible (HTTP " + response.statusCode() + ")");
                }
                // One byte past the limit is read, so a larger body is noticed without reading it all.
                byte[] bytes = body.readNBytes((int) MAX_BYTES + 1);
                if (bytes.length > MAX_BYTES) throw new IOException("Usa un PNG o JPEG de hasta 16 MiB.");
                try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
                    return PhotoFiles.read(input);
                }
            }
        }
    }

    /**
     * Cuts the square AvatarCropScreen shows: the side is the short side over zoom, centred at
     * x and y (fractions of the size) and clamped inside the image.
     */
    public static byte[] crop(BufferedImage source, double x, double y, double zoom) throws IOException {
        int w = source.getWidth(), h = source.getHeight(), size = GramModel.IMAGE_SIZE;
        // A zoom below 1 counts as 1, so the side never exceeds the short side. For example, 1000
        // x 600 at zoom 2 gives a side of 300.
        double side = Math.min(w, h) / Math.max(1, zoom);
        // With that image and x = 0.5, left is 500 - 150 = 350, which lies within 0 to 700.
        // Math.clamp needs Java 21.
        double left = Math.clamp(x * w - side / 2, 0, w - side), top = Math.clamp(y * h - side / 2, 0, h - side);
        double scale = size / side;
        BufferedImage square = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = square.createGraphics();
        try {
            // White shows through transparent source pixels, since the image is drawn over it.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size, size);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The transform maps the source point (left, top) to (0, 0) and scales side pixels to
            // size.
            g.drawImage(source, new AffineTransform(scale, 0, 0, scale, -left * scale, -top * scale), null);
        } finally {
            g.dispose();
        }
        return GramImages.encode(square);
    }
}
