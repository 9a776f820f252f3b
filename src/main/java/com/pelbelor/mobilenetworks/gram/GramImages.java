/*
 * Checks uploaded photo bytes and rewrites them as a new JPEG that fits the size limit. validate
 * runs decode and then encode, so the bytes it returns always come from the JPEG writer and never
 * from the upload itself. decode rejects input by size, leading bytes, reader format name and
 * exact 512 by 512 dimensions before it reads any pixels. encode retries at falling quality until
 * the output fits GramModel.MAX_IMAGE_BYTES. Both methods are static and keep no state between
 * calls.
 */
package com.pelbelor.mobilenetworks.gram;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class GramImages {
    private GramImages() {
    }

    /**
     * The result is at most GramModel.MAX_IMAGE_BYTES long, or an IOException is thrown;
     * GramRepository.stagePhoto stores this result rather than the caller's bytes.
     */
    public static byte[] validate(byte[] source) throws java.io.IOException {
        return encode(decode(source));
    }

    public static BufferedImage decode(byte[] source) throws java.io.IOException {
        // Size limit plus the JPEG start-of-image marker (FF D8).
        if (source.length < 4 || source.length > GramModel.MAX_IMAGE_BYTES
                || (source[0] & 0xff) != 0xff || (source[1] & 0xff) != 0xd8) {
            throw new IOException("Foto JPEG no valida");
        }
        // The reader is picked by probing the stream content, and the stream is closed by
        // try-with-resources whether or not reading succeeds.
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(source))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("Foto no reconocida");
            }
            ImageReader reader = readers.next();
            try {
                // Forward-only with metadata ignored, so the reader only walks the stream once and
                // skips metadata blocks.
                reader.setInput(input, true, true);
                // The format is checked again on the chosen reader, and only image index 0 must be
                // exactly IMAGE_SIZE on both sides; 512 by 511 fails.
                if (!reader.getFormatName().equalsIgnoreCase("JPEG") || reader.getWidth(0) != GramModel.IMAGE_SIZE
                        || reader.getHeight(0) != GramModel.IMAGE_SIZE) {
                    throw new IOException("La foto debe ser de 512 x 512");
                }
                return reader.read(0, new ImageReadParam());
            } finally {
                // Disposing in finally releases the reader even when the size check above throws.
                reader.dispose();
            }
        }
    }

    public static byte[] encode(BufferedImage image) throws java.io.IOException {
        // Iterator.next throws NoSuchElementException if no JPEG writer is registered; the one
        // writer is reused for every quality attempt.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("JPEG").next();
        try {
            // Re-encode at decreasing quality until the result fits the size limit.
            for (float quality : new float[]{0.85f, 0.70f, 0.50f, 0.35f}) {
                // A fresh buffer per attempt, so bytes from an oversized earlier try never reach
                // the result.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Closing the cached output stream flushes its bytes into buffer, which must
                // happen before toByteArray is read below.
                try (MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(buffer)) {
                    writer.setOutput(output);
                    ImageWriteParam param = writer.getDefaultWriteParam();
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality(quality);
                    // No stream metadata, thumbnails or image metadata are passed, so none of the
                    // upload's metadata survives re-encoding.
                    writer.write(null, new IIOImage(image, null, null), param);
                }
                byte[] result = buffer.toByteArray();
                if (result.length <= GramModel.MAX_IMAGE_BYTES) {
                    return result;
                }
            }
            // Reached only when even quality 0.35 is larger than the limit.
            throw new IOException("La foto es demasiado grande");
        } finally {
            writer.dispose();
        }
    }
}
