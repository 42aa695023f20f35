package com.lansarex.core.collect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/** Writes small test images: a JPEG with camera and capture time in an Exif segment, or a PNG. */
public final class Photos {
    private Photos() {}

    /** An image of its own pixels for each seed, as "jpg" or "png", with no metadata. */
    public static byte[] image(String format, int seed) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, seed * 7919 + i * 1021);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** A JPEG whose Exif gives make, model and DateTimeOriginal (yyyy:MM:dd HH:mm:ss). */
    public static byte[] jpeg(String make, String model, String taken, int seed) throws IOException {
        byte[][] texts = {ascii(make), ascii(model), ascii(taken)};
        ByteBuffer tiff = ByteBuffer.allocate(68 + texts[0].length + texts[1].length + texts[2].length);
        tiff.put(new byte[] {77, 77}).putShort((short) 42).putInt(8).putShort((short) 3);
        int data = 68;
        tiff.putShort((short) 0x010F).putShort((short) 2).putInt(texts[0].length).putInt(data);
        data += texts[0].length;
        tiff.putShort((short) 0x0110).putShort((short) 2).putInt(texts[1].length).putInt(data);
        data += texts[1].length;
        tiff.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(50).putInt(0);
        tiff.putShort((short) 1).putShort((short) 0x9003).putShort((short) 2).putInt(texts[2].length)
                .putInt(data).putInt(0);
        for (byte[] text : texts) tiff.put(text);
        byte[] plain = image("jpg", seed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(plain, 0, 2);
        int length = 2 + 6 + tiff.capacity();
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
        out.write(ascii("Exif\0"));
        out.write(tiff.array());
        out.write(plain, 2, plain.length - 2);
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return (text + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    /** Writes bytes to a file, making its folders. */
    public static Path write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }

    /** Files under the folder, counted by the folder they are in, relative to it. */
    public static Map<String, Long> filesByFolder(Path folder) throws IOException {
        Map<String, Long> counts = new TreeMap<>();
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile).forEach(file -> counts.merge(
                    folder.relativize(file.getParent()).toString(), 1L, Long::sum));
        }
        return counts;
    }
}
