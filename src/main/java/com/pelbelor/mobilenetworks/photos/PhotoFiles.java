/*
 * Stores JPEG photos as files in one directory and lists them newest first, capped at 5,000. Each
 * file is named by a 13-digit millisecond timestamp, an underscore, a 36-character lowercase UUID
 * and ".jpg". Every id passed in must match that pattern before it is resolved under the root.
 * importImage reads a local PNG or JPEG with subsampling, center-crops it onto a white square of
 * GramModel.IMAGE_SIZE, and encodes it with GramImages.
 */
package com.pelbelor.mobilenetworks.photos;

import com.pelbelor.mobilenetworks.gram.GramImages;
import com.pelbelor.mobilenetworks.gram.GramModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public final class PhotoFiles {
  private final Path root;
  public record Photo(String id, long created) {}
  public PhotoFiles(Path root) { this.root=root; }

  public List<Photo> list() throws IOException {
    Files.createDirectories(root);
    try (Stream<Path> stream=Files.list(root)) {
      // Files that don't match the name pattern are skipped, and the 13-digit prefix is parsed as
      // the creation time used for sorting.
      return stream.filter(path -> path.getFileName().toString().matches("[0-9]{13}_[a-f0-9-]{36}\\.jpg"))
        .map(path -> new Photo(path.getFileName().toString(), Long.parseLong(path.getFileName().toString().substring(0,13))))
        .sorted(Comparator.comparingLong(Photo::created).reversed()).limit(5_000).toList();
    }
  }

  public Photo save(byte[] jpeg) throws IOException {
    Files.createDirectories(root);
    // list() never returns more than 5,000 entries, so reaching that count means the gallery is
    // full.
    if (list().size()>=5_000) throw new IOException("La galeria esta llena (5000 fotos).");
    long now=System.currentTimeMillis();
    Photo photo=new Photo(now+"_"+UUID.randomUUID()+".jpg", now);
    // CREATE_NEW fails instead of overwriting if the name already exists, and the bytes pass
    // GramImages.validate before anything is written.
    Files.write(path(photo.id()), GramImages.validate(jpeg), StandardOpenOption.CREATE_NEW);
    return photo;
  }

  public byte[] read(String id) throws IOException {
    return GramImages.validate(Files.readAllBytes(path(id)));
  }

  public void delete(String id) throws IOException { Files.deleteIfExists(path(id)); }

  private Path path(String id) {
    // A name containing separators or ".." cannot match the pattern, so every resolved path stays
    // a direct child of root.
    if (id==null || !id.matches("[0-9]{13}_[a-f0-9-]{36}\\.jpg")) throw new IllegalArgumentException("Foto no valida.");
    return root.resolve(id);
  }

  public static byte[] importImage(Path path) throws IOException {
    BufferedImage source=readLocal(path);
    BufferedImage square=new BufferedImage(GramModel.IMAGE_SIZE,GramModel.IMAGE_SIZE,BufferedImage.TYPE_INT_RGB);
    Graphics2D g=square.createGraphics();
    try {
      g.setColor(Color.WHITE);
      g.fillRect(0,0,GramModel.IMAGE_SIZE,GramModel.IMAGE_SIZE);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      // center-crop to a square and scale it to 512x512
      int side=Math.min(source.getWidth(), source.getHeight());
      // For a 1200x800 source, side is 800, x is 200 and y is 0, so the middle 800x800 region is
      // scaled.
      int x=(source.getWidth()-side)/2, y=(source.getHeight()-side)/2;
      g.drawImage(source,0,0,GramModel.IMAGE_SIZE,GramModel.IMAGE_SIZE,x,y,x+side,y+side,null);
    } finally { g.dispose(); source.flush(); }
    return GramImages.encode(square);
  }

  /** A local PNG or JPEG of at most 16 MiB, read as read() does. */
  static BufferedImage readLocal(Path path) throws IOException {
    // Relative paths, paths starting with two backslashes, non-regular files and files over 16 MiB
    // are all rejected before any bytes are decoded.
    if (!path.isAbsolute() || path.toString().startsWith("\\\\") || !Files.isRegularFile(path) || Files.size(path)>16*1024*1024L) {
      throw new IOException("Usa un PNG o JPEG local de hasta 16 MiB.");
    }
    try (FileImageInputStream input=new FileImageInputStream(path.toFile())) {
      return read(input);
    }
  }

  /** A PNG or JPEG of at most 32 MP, subsampled so that its short side stays at least about 512 pixels. */
  static BufferedImage read(ImageInputStream input) throws IOException {
    Iterator<ImageReader> readers=ImageIO.getImageReaders(input);
    if (!readers.hasNext()) throw new IOException("Imagen no reconocida.");
    ImageReader reader=readers.next();
    try {
      // The stream is read forward only and metadata is ignored.
      reader.setInput(input, true, true);
      String format=reader.getFormatName();
      if (!format.equalsIgnoreCase("PNG") && !format.equalsIgnoreCase("JPEG")) throw new IOException("Solo PNG o JPEG.");
      int w=reader.getWidth(0), h=reader.getHeight(0);
      // Both the 32-million-pixel total and the 16,384 limit per side must hold.
      if (w<1 || h<1 || (long)w*h>32_000_000L || w>16_384 || h>16_384) {
        throw new IOException("Imagen demasiado grande (maximo 32 MP).");
      }
      ImageReadParam params=reader.getDefaultReadParam();
      // For a 4000x3000 image, step is 3000/512 = 5, so the short side reads as 600 pixels; any
      // short side under 1024 gives step 1.
      int step=Math.max(1, Math.min(w,h)/512);
      params.setSourceSubsampling(step, step, 0, 0);
      return reader.read(0, params);
    } finally { reader.dispose(); }
  }
}
