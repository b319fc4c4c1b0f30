// Part of the game-server stand-in (a plain stand-in, not the game's server): plays one tournament
// over a websocket from the data folder, and builds that tournament's assets zip.
//
// The play is data/v1.0/<kind>/websocket/<id>.json (or what a run answers for GET on that path):
//   {"registrations": 41, "assets": ["q1.png", ...],
//    "frames": [{"at": {{now+ms}}, "a": 3, "b": {"c": 42}}, {"at": ..., "a": 5},
//               {"at": ..., "a": 4, "b": {question: g f d e z aa x y}}, {"at": ..., "a": 6}]}
// A frame may give "after" (ms after the app's AUTH) instead of "at".
// On a connection it sends INITIALIZED (1), takes AUTH (2) with a token that the stand-in's login
// handed out (else it closes with 4004), sends the registrations (3) at once, then each later frame
// at its time by the stand-in's clock: registration counts (3) to everyone, the rest (start 5,
// questions 4, finished 6) only to a user registered for the tournament (GET .../users/me says so,
// or a registration POST was answered with success). After FINISHED it closes with 4004. What the
// app sends (answers, 7) is kept by GameSocketStandIn.
//
// The assets zip (GET /assets/<kind>/<id>.zip) holds each file named in "assets", taken from
// data/assets/<kind>/<id>/<name> or, if there is none, a plain placeholder (a one-colour PNG for an
// image, 64×64 or W×H for a name ending in -WxH, a few bytes for anything else). Each file is stored
// as the app reads it (Functions.unzipAndGetFile): leftPad random bytes ("y" of the question that
// names the file) and the file, encrypted with AES/CBC/PKCS5 under the question's key ("x", Base64)
// and the IV the app uses.
//
// A question list as the REST answers give it (demo, relive, scorecard: "questions" or "scorecard",
// each with "encryptionKey", "leftPad", and "image"/"audio" in "questionMetadata" and
// "optionsMetadata") has its zip at GET /assets/questions<path of the list>.zip, built the same way
// from what GET <path of the list> answers (media from data/assets/questions<path>/<name>).
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class TournamentPlay implements GameSocketStandIn.Handler {

    /** The IV that the app decrypts tournament media with. */
    static final byte[] IV = "((!!@@##%%??&&))".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern ASSETS = Pattern.compile("/assets/([a-z-]+)/(\\d+)\\.zip");
    private static final Pattern QUESTIONS = Pattern.compile("/assets/questions(/.+)\\.zip");

    private final GameServerStandIn server;
    private final String kind;
    private final String idKey;
    private final List<JsonObject> pending = new ArrayList<>();
    private boolean authenticated;

    /** kind: "mini-tournament" or "on-tournament"; idKey: the AUTH key of the tournament id. */
    public TournamentPlay(GameServerStandIn server, String kind, String idKey) {
        this.server = server;
        this.kind = kind;
        this.idKey = idKey;
    }

    @Override
    public void onOpen(GameSocketStandIn.Session session) {
        session.send("{\"a\":1,\"b\":{\"r\":20000,\"s\":10000}}");
    }

    @Override
    public void onText(GameSocketStandIn.Session session, String text) {
        JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
        if (frame.get("a").getAsInt() != 2 || authenticated) return;
        JsonObject auth = frame.getAsJsonObject("b");
        if (!server.isToken(auth.get("k").getAsString())) {
            session.close(4004);
            return;
        }
        authenticated = true;
        String id = auth.get(idKey).getAsString();
        String lang = auth.has("m") ? auth.get("m").getAsString() : "en";
        try {
            String json = server.answerFor("GET", "/v1.0/" + kind + "/websocket/" + id);
            if (json == null) {
                session.close(4004);
                return;
            }
            JsonObject play = JsonParser.parseString(json).getAsJsonObject();
            boolean registered = isRegistered(lang, id);
            long now = server.now();
            int registrations = play.has("registrations") ? play.get("registrations").getAsInt() : 0;
            for (JsonElement element : play.getAsJsonArray("frames")) {
                JsonObject timed = element.getAsJsonObject().deepCopy();
                int method = timed.get("a").getAsInt();
                long at = timed.has("at") ? timed.get("at").getAsLong() : now + timed.get("after").getAsLong();
                timed.addProperty("at", at);
                if (at <= now) {
                    // Gone by: only its registration count still tells.
                    if (method == 3) registrations = timed.getAsJsonObject("b").get("c").getAsInt();
                } else if (method == 3 || registered) {
                    pending.add(timed);
                }
            }
            session.send("{\"a\":3,\"b\":{\"c\":" + registrations + "}}");
            session.every(20, () -> sendDue(session));
        } catch (IOException e) {
            session.close(1011);
        }
    }

    private void sendDue(GameSocketStandIn.Session session) {
        long now = server.now();
        while (!pending.isEmpty() && pending.get(0).get("at").getAsLong() <= now) {
            JsonObject frame = pending.remove(0);
            int method = frame.get("a").getAsInt();
            JsonObject out = new JsonObject();
            out.addProperty("a", method);
            out.add("b", frame.has("b") ? frame.get("b") : new JsonObject());
            session.send(out.toString());
            if (method == 6) {
                session.close(4004);
                pending.clear();
            }
        }
    }

    /** Registered: the user status says so, or a registration was answered with success. */
    private boolean isRegistered(String lang, String id) throws IOException {
        String path = "/v1.0/" + kind + "/" + lang + "/" + id + "/users/me";
        String status = server.answerFor("GET", path);
        if (status != null && isTrue(status, "isRegistered")) return true;
        String registration = server.answerFor("POST", path);
        return registration != null && !server.requests("POST", path).isEmpty() && isTrue(registration, "success");
    }

    private static boolean isTrue(String json, String key) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        return object.has(key) && object.get(key).getAsBoolean();
    }

    /** The assets zip for GET path, or null when path names none. */
    static byte[] assetsZip(GameServerStandIn server, Path data, String path) throws IOException {
        Matcher m = ASSETS.matcher(path);
        if (!m.matches()) return null;
        String json = server.answerFor("GET", "/v1.0/" + m.group(1) + "/websocket/" + m.group(2));
        if (json == null) return null;
        JsonObject play = JsonParser.parseString(json).getAsJsonObject();
        Path media = data.resolve("assets").resolve(m.group(1)).resolve(m.group(2));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JsonElement name : play.getAsJsonArray("assets")) {
                JsonObject question = questionNaming(play, name.getAsString());
                if (question == null) continue;
                put(zip, media, name.getAsString(), question.get("x").getAsString(), question.has("y") ? question.get("y").getAsInt() : 0);
            }
        }
        return bytes.toByteArray();
    }

    /** The zip of a question list's media for GET path, or null when path names none. */
    static byte[] questionsZip(GameServerStandIn server, Path data, String path) throws IOException {
        Matcher m = QUESTIONS.matcher(path);
        if (!m.matches()) return null;
        String json = server.answerFor("GET", m.group(1));
        if (json == null) return null;
        JsonObject list = JsonParser.parseString(json).getAsJsonObject();
        JsonArray questions = list.has("questions") ? list.getAsJsonArray("questions") : list.getAsJsonArray("scorecard");
        Path mediaFolder = data.resolve("assets/questions" + m.group(1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Set<String> named = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JsonElement element : questions) {
                JsonObject question = element.getAsJsonObject();
                List<JsonElement> media = new ArrayList<>();
                media.add(question.get("questionMetadata"));
                if (question.has("optionsMetadata")) question.getAsJsonArray("optionsMetadata").forEach(media::add);
                for (JsonElement metadata : media) {
                    if (metadata == null || !metadata.isJsonObject()) continue;
                    for (String key : new String[]{"image", "audio"}) {
                        JsonElement name = metadata.getAsJsonObject().get(key);
                        if (name == null || !named.add(name.getAsString())) continue;
                        put(zip, mediaFolder, name.getAsString(), question.get("encryptionKey").getAsString(),
                                question.has("leftPad") ? question.get("leftPad").getAsInt() : 0);
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Adds the file name (from folder, else a placeholder) to the zip, encrypted as the app reads it. */
    private static void put(ZipOutputStream zip, Path folder, String name, String base64Key, int leftPad) throws IOException {
        Path file = folder.resolve(name);
        byte[] plain = Files.isRegularFile(file) ? Files.readAllBytes(file) : placeholder(name);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(encrypt(plain, base64Key, leftPad));
        zip.closeEntry();
    }

    /** The question ("b" of a frame 4) whose image or audio, or one of whose options', is name. */
    private static JsonObject questionNaming(JsonObject play, String name) {
        for (JsonElement element : play.getAsJsonArray("frames")) {
            JsonObject frame = element.getAsJsonObject();
            if (frame.get("a").getAsInt() != 4) continue;
            JsonObject question = frame.getAsJsonObject("b");
            List<JsonObject> media = new ArrayList<>();
            if (question.has("z") && question.get("z").isJsonObject()) media.add(question.getAsJsonObject("z"));
            if (question.has("aa") && question.get("aa").isJsonArray()) {
                JsonArray options = question.getAsJsonArray("aa");
                for (JsonElement option : options) if (option.isJsonObject()) media.add(option.getAsJsonObject());
            }
            for (JsonObject metadata : media) {
                for (String key : new String[]{"ab", "ac"}) {
                    if (metadata.has(key) && metadata.get(key).getAsString().equals(name)) return question;
                }
            }
        }
        return null;
    }

    /** leftPad random bytes then plain, encrypted as the app decrypts it. */
    static byte[] encrypt(byte[] plain, String base64Key, int leftPad) {
        try {
            byte[] padded = new byte[leftPad + plain.length];
            byte[] pad = new byte[leftPad];
            new SecureRandom().nextBytes(pad);
            System.arraycopy(pad, 0, padded, 0, leftPad);
            System.arraycopy(plain, 0, padded, leftPad, plain.length);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(base64Key), "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(padded);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A plain placeholder: a one-colour PNG for an image name (64×64, or W×H for a name ending in
     * -WxH, e.g. q1-40x20.png), a few bytes otherwise.
     */
    public static byte[] placeholder(String name) throws IOException {
        if (!name.matches("(?i).*\\.(png|jpe?g|webp)")) {
            return ("placeholder " + name).getBytes(StandardCharsets.UTF_8);
        }
        Matcher size = Pattern.compile(".*-(\\d+)x(\\d+)\\.[a-zA-Z]+").matcher(name);
        int width = size.matches() ? Integer.parseInt(size.group(1)) : 64, height = size.matches() ? Integer.parseInt(size.group(2)) : 64;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int colour = 0xFF000000 | (name.hashCode() & 0xFFFFFF);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
