package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * The image resizer of images.example (/mgen/stylife:scripts/resize.ms, ImageUrlUtil):
 * img=stylife:/images/item/<dir>/<modelCd>/<imageName> reads stubs/images/item/<modelCd>/<imageName>,
 * img=stylife:/images/brand/<brandCd>.jpg reads stubs/images/brand/<brandCd>.jpg; the image is
 * fitted into w x h on the padding colour c (0xRRGGBB) and answered as JPEG of quality q.
 */
class ImageResizer {
    private static final String NAME = "[A-Za-z0-9][A-Za-z0-9._-]*";
    private final Path images;

    ImageResizer(Path images) {
        this.images = images;
    }

    Hosts.Answer resize(Map<String, String> params) throws IOException {
        String img = params.getOrDefault("img", "");
        String[] parts = img.replaceFirst("^stylife:/images/", "").split("/");
        Path file;
        if (parts.length == 4 && parts[0].equals("item") && parts[2].matches(NAME) && parts[3].matches(NAME)) {
            file = images.resolve("item").resolve(parts[2]).resolve(parts[3]);
        } else if (parts.length == 2 && parts[0].equals("brand") && parts[1].matches(NAME)) {
            file = images.resolve("brand").resolve(parts[1]);
        } else {
            return Hosts.NOT_FOUND;
        }
        if (!Files.isRegularFile(file)) {
            return Hosts.NOT_FOUND;
        }
        BufferedImage src = ImageIO.read(file.toFile());
        if (src == null) {
            return Hosts.NOT_FOUND;
        }
        int w = number(params.get("w"), src.getWidth());
        int h = number(params.get("h"), src.getHeight());
        int quality = number(params.get("q"), 70);
        Color pad = new Color(Integer.decode(params.getOrDefault("c", "0xFFFFFF")));

        double scale = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
        int sw = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int sh = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(pad);
        g.fillRect(0, 0, w, h);
        g.drawImage(src, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
        g.dispose();

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = writer.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(out, null, null), p);
        } finally {
            writer.dispose();
        }
        return new Hosts.Answer(200, "image/jpeg", bytes.toByteArray());
    }

    private static int number(String s, int dflt) {
        if (s == null || !s.matches("\\d{1,4}") || Integer.parseInt(s) == 0) {
            return dflt;
        }
        return Integer.parseInt(s);
    }
}
