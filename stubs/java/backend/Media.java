// Stand-in for the app's backend (the real one can't be had here): the bytes it serves, made in
// code – a silent PCM WAV for every stream, small PNG images, QR codes (zxing) and the update APK.
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.*;
import javax.imageio.ImageIO;

final class Media {
    private Media() { }

    /** Silent mono 16-bit PCM WAV at 8 kHz. */
    static byte[] wav(int seconds) {
        int rate = 8000, data = rate * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        return b.array();
    }

    /** A small flat-colour PNG (colour derived from the path) with a lighter band. */
    static byte[] png(String path) throws IOException {
        boolean poster = path.contains("poster");
        int w = poster ? 60 : 96, h = poster ? 90 : 54;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.6f, 0.55f);
        g.setColor(c); g.fillRect(0, 0, w, h);
        g.setColor(c.brighter()); g.fillRect(0, h * 2 / 3, w, h / 6);
        g.dispose();
        return encode(img);
    }

    /** A real QR code of data, size w x h (api.qrserver.com's size=WxH). */
    static byte[] qr(String data, int w, int h) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, w, h,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return encode(img);
    }

    private static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * The update APK: the file at apkPath when it exists (the build's target/apk/resources.ap_ holds
     * the app's compiled manifest, so a package check can read com.evvano.tv), else a small zip made here.
     */
    static byte[] apk(Path apkPath) throws IOException {
        if (apkPath != null && Files.isRegularFile(apkPath)) return Files.readAllBytes(apkPath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry("stand-in.txt");
            e.setTime(0L);
            z.putNextEntry(e);
            z.write("Stand-in update package for com.evvano.tv (not installable).\n".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return out.toByteArray();
    }

    static String sha256(byte[] bytes) {
        try { return String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
