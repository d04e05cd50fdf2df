/*
 * Builds test panorama files byte by byte. The constructor JPEG-encodes an image and fills a
 * little-endian field buffer with defaults, and the chainable setters overwrite single fields.
 * bytes() then joins an 8-byte lead (magic, header length, a CRC over the rest of the header) with
 * those fields and the JPEG padded to a multiple of 8. Tests change magic, headerLength or
 * crcDelta before calling bytes() or write to get files the viewer must refuse.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes a packed image file: the header that ImageHeader reads, then the JPEG data
 */
class PanoramaFile {
    short magic = ImageHeader.MAGIC;
    int headerLength = ImageHeader.EXPECTED_LENGTH;
    /**
     * Added to the computed CRC, so any non-zero value stores a CRC that does not match the
     * header.
     */
    int crcDelta = 0;
    /**
     * Header bytes after the first 8, at the offsets that ImageHeader.parseStream reads
     */
    final ByteBuffer fields = ByteBuffer.allocate(451).order(ByteOrder.LITTLE_ENDIAN);
    final byte[] jpeg;

    /**
     * A progressive file with the initial view yaw 0, pitch 0, zoom 1
     */
    PanoramaFile(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        jpeg = out.toByteArray();
        // (jpeg.length + 7) & -8 rounds up to a multiple of 8, e.g. 1001 gives 1008, the same
        // padded length that bytes() appends.
        fields.put(0, (byte)6).put(6, (byte)-112).putInt(8, image.getWidth() / 2).putInt(24, (jpeg.length + 7) & -8);
        // Offset 436 packs width in the low 16 bits and height above them, e.g. 96 by 192 gives 96
        // | 192 << 16 = 12583008.
        fields.put(32, (byte)1).putFloat(404, 1).putInt(436, image.getWidth() | image.getHeight() << 16);
    }

    PanoramaFile view(float yawDegrees, float pitchDegrees, float zoom) {
        fields.putFloat(392, yawDegrees).putFloat(396, -pitchDegrees).putFloat(404, zoom);
        return this;
    }

    PanoramaFile flags(boolean progressive, boolean interlaced) {
        fields.put(32, (byte)(progressive ? 1 : 0)).put(33, (byte)(interlaced ? 1 : 0));
        return this;
    }

    PanoramaFile day(int offset, int days) {
        // Writes the low 24 bits little-endian, e.g. 100000 (0x0186A0) becomes 0xA0, 0x86, 0x01.
        fields.put(offset, (byte)days).put(offset + 1, (byte)(days >> 8)).put(offset + 2, (byte)(days >> 16));
        return this;
    }

    byte[] bytes() {
        // Only the first headerLength - 8 field bytes are written, so a field at offset 448 is
        // included only when headerLength is raised to 459, which uses all 451 bytes.
        byte[] header = new byte[headerLength - 8];
        System.arraycopy(fields.array(), 0, header, 0, header.length);
        int padded = (jpeg.length + 7) & -8;
        ByteBuffer all = ByteBuffer.allocate(headerLength + padded).order(ByteOrder.LITTLE_ENDIAN);
        all.putShort(magic).putShort((short)headerLength).putInt(ImageHeader.computeCrc(header) + crcDelta);
        all.put(header).put(jpeg);
        return all.array();
    }

    File write(File dir, String name) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes());
        return f;
    }
}
