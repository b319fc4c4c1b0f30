package in.bririria.gold;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Tournament media for the tests: plain placeholder media (a PNG of a given size, a few bytes of
 * "audio"), encrypted and zipped the way the app reads them (Functions.unzipAndGetFile: each zip
 * entry is AES/CBC/PKCS5 with the question's Base64 encryptionKey and the app's IV, after leftPad
 * bytes the app discards), and a small HTTPS host on 127.0.0.1 that serves the zips. The app takes
 * asset URLs only when they are https, so this host has a certificate made for 127.0.0.1 at the
 * first use (keytool), and the test JVM trusts that one certificate while the host runs. A test
 * class that uses the host runs with @ConscryptMode(OFF): the JDK's TLS does not start while
 * Robolectric's Conscrypt provider is installed (and once failed, it stays failed in that JVM).
 */
public class Assets implements AutoCloseable {

    private static final byte[] IV = "((!!@@##%%??&&))".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] PASSWORD = "assets".toCharArray();

    /** A new key as the server hands it out: Base64 of 16 random bytes. */
    public static String newKey() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /** A plain placeholder PNG of this size (one colour). */
    public static byte[] png(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) image.setRGB(x, y, 0x3366cc);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** Placeholder audio: some plain bytes standing for a clip. */
    public static byte[] audio() {
        byte[] clip = new byte[300];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 7);
        return clip;
    }

    /** leftPad random bytes then the media, encrypted as the app decrypts them. */
    public static byte[] encrypt(byte[] media, String key, int leftPad) {
        try {
            byte[] padded = new byte[leftPad + media.length];
            byte[] pad = new byte[leftPad];
            RANDOM.nextBytes(pad);
            System.arraycopy(pad, 0, padded, 0, leftPad);
            System.arraycopy(media, 0, padded, leftPad, media.length);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(padded);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A zip of these entries (name to bytes), in order. */
    public static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /** Builds a zip of media encrypted with one key: zip(key, leftPad, "q1.png", bytes, ...). */
    public static byte[] encryptedZip(String key, int leftPad, Object... nameAndMedia) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (int i = 0; i < nameAndMedia.length; i += 2) {
            entries.put((String) nameAndMedia[i], encrypt((byte[]) nameAndMedia[i + 1], key, leftPad));
        }
        return zip(entries);
    }

    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** Starts the HTTPS host; the app's HTTPS connections trust its certificate until close(). */
    public Assets() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        Certificate certificate = keys.getCertificate("assets");
        trusted.setCertificateEntry("assets", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    /** Serves these bytes at this path and gives its https URL. */
    public String serve(String path, byte[] bytes) {
        files.put(path, bytes);
        return url(path);
    }

    /** The https URL of a path on this host (404 unless served). */
    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
    }

    /** A key store with a certificate for 127.0.0.1, made once per build by keytool. */
    private static synchronized File keyStore() throws IOException, InterruptedException {
        File file = new File("target/test-assets-host.p12");
        if (file.isFile() && file.lastModified() > System.currentTimeMillis() - 86400000L) return file;
        file.delete();
        file.getParentFile().mkdirs();
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Process p = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "assets", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + output);
        return file;
    }
}
