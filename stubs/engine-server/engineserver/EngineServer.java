// Stand-in for the SDK's engine server (config, STS tokens, the engine file) and for the translation and
// speech services that its engine script calls; they can't be had here. Every answer is computed from the
// request: a plain text transformation for translation, the text's script for its language, ICU4J's Any-Latin
// for transliteration, and the Speech SDK stand-in's speech and recognition (stubs/speech-sdk), so that the
// Lua engine's speech and Microsoft's are recognized by either path.
package engineserver;

import com.google.gson.Gson;
import com.ibm.icu.text.Transliterator;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.SpeechService;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public final class EngineServer {
    /** Settings and their defaults; a start may replace any of them. */
    public static final Map<String, String> DEFAULTS = Map.of(
            "port", "0",                      // 0: a free port
            "speech_to_text", "lua",          // "lua": the engine script recognizes; anything else: Microsoft
            "text_to_speech", "lua_tts",      // "azure", or the name of the Lua engine that speaks
            "azure_region", "local",
            "sts", "on",                      // "off": /sts gives no token
            "sts_expires_in", "600",          // seconds an STS token lasts
            "rate_limit", "600",              // requests a minute to one examplecorp path before 429
            "version", "1.0.0",               // the engine file's version
            "script", "stubs/engine-server/engine.lua");

    private static final Transliterator ANY_LATIN = Transliterator.getInstance("Any-Latin");
    private static final Map<Character.UnicodeScript, String> SCRIPT_LANGUAGES = new EnumMap<>(Map.of(
            Character.UnicodeScript.LATIN, "en", Character.UnicodeScript.HAN, "zh-CN",
            Character.UnicodeScript.HANGUL, "ko", Character.UnicodeScript.CYRILLIC, "ru",
            Character.UnicodeScript.ARABIC, "ar", Character.UnicodeScript.THAI, "th",
            Character.UnicodeScript.GREEK, "el", Character.UnicodeScript.HEBREW, "he",
            Character.UnicodeScript.DEVANAGARI, "hi"));

    private final Map<String, String> settings = new HashMap<>(DEFAULTS);
    private final HttpServer server;
    private final byte[] engineFile;
    private final Map<String, Deque<Long>> recent = new HashMap<>();
    /** Each request as "METHOD path query-or-body", for a caller to see what reached the server. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private EngineServer(Map<String, String> given) throws IOException {
        settings.putIfAbsent("azure_key", UUID.randomUUID().toString());
        settings.putAll(given);
        String script = new String(Files.readAllBytes(Paths.get(settings.get("script"))), StandardCharsets.UTF_8);
        engineFile = (settings.get("version") + "\n" + script).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.get("port"))), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts on the loopback address with the defaults, less what the given settings replace. */
    public static EngineServer start(Map<String, String> settings) throws IOException {
        return new EngineServer(settings);
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs on its own: settings as key=value arguments, e.g. port=8080 speech_to_text=azure. */
    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            settings.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        System.out.println("engine server at " + start(settings).url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException, InterruptedException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String seen = query != null ? query : body;
        requests.add(exchange.getRequestMethod() + " " + path + " " + seen.substring(0, Math.min(seen.length(), 300)));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.contains("examplecorp") && tooOften(path)) {
            send(exchange, 429, "text/plain", "rate limited".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = parseForm(query != null ? query : body);
        switch (path) {
            case "/config": sendJson(exchange, Map.of("code", 0, "data", config(base))); break;
            case "/sts": sendJson(exchange, sts()); break;
            case "/engine/cache_lua.trans": send(exchange, 200, "application/octet-stream", engineFile); break;
            case "/examplecorp/translate": translate(exchange, form); break;
            case "/examplecorp/detect": answerText(exchange, form, text -> Map.of("lang", detect(text))); break;
            case "/examplecorp/transliterate": answerText(exchange, form, text -> Map.of("result", transliterate(text), "src_lang", detect(text))); break;
            case "/examplecorp/tts": speak(exchange, form); break;
            case "/examplecorp/stt": recognize(exchange, form); break;
            default: send(exchange, 404, "text/plain", ("no such path " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> config(String base) throws IOException {
        boolean sttLua = "lua".equals(settings.get("speech_to_text"));
        boolean ttsAzure = "azure".equals(settings.get("text_to_speech"));
        Map<String, Object> sdk = Map.of("speech_to_text", sttLua ? "lua" : "azure", "text_to_speech", ttsAzure ? "azure" : "lua",
                "translate", "lua", "transliterate", "lua");
        Map<String, Object> lua = Map.of("speech_to_text", "lua_stt", "text_to_speech", settings.get("text_to_speech"),
                "translate", "lua_translate", "transliterate", "lua_transliterate", "detect_lang", "lua_detect");
        Map<String, Object> engine = new LinkedHashMap<>(Map.of("sdk", sdk, "lua", lua, "service_url", base));
        if (!settings.get("azure_key").isEmpty()) {
            engine.put("azure", Map.of("region", settings.get("azure_region"), "key", settings.get("azure_key")));
        }
        String checksum = settings.getOrDefault("checksum", md5(engineFile));
        Map<String, Object> download = Map.of("file_url", base + "/engine/cache_lua.trans", "file_checksum", checksum);
        return Map.of("engine", engine, "download", download);
    }

    private Map<String, Object> sts() {
        if (!"on".equals(settings.get("sts"))) return Map.of("code", -1, "message", "sts is off");
        return Map.of("code", 0, "data", Map.of("token", UUID.randomUUID().toString(),
                "region", settings.get("azure_region"), "expires_in", Long.parseLong(settings.get("sts_expires_in"))));
    }

    private void translate(HttpExchange exchange, Map<String, String> form) throws IOException {
        String target = form.getOrDefault("target", "");
        String source = form.getOrDefault("source", "");
        answerText(exchange, form, text -> {
            String result = "[" + target + "] " + text.toUpperCase(Locale.ROOT);
            return Map.of("result", result, "src_lang", source.isEmpty() || "auto".equals(source) ? detect(text) : source,
                    "dst_lang", target, "translit", transliterate(result), "src_translit", transliterate(text));
        });
    }

    private void answerText(HttpExchange exchange, Map<String, String> form,
                            java.util.function.Function<String, Map<String, String>> answer) throws IOException {
        String text = form.getOrDefault("text", "");
        if (text.isEmpty()) {
            sendForm(exchange, 400, Map.of("error", "empty text"));
        } else {
            sendForm(exchange, 200, answer.apply(text));
        }
    }

    /** The Speech SDK stand-in's speech of the text, its pauses shorter when the rate is faster. */
    private void speak(HttpExchange exchange, Map<String, String> form) throws IOException {
        String text = form.getOrDefault("text", "");
        if (text.isEmpty()) {
            sendForm(exchange, 400, Map.of("error", "empty text"));
            return;
        }
        double speed = 1 + Double.parseDouble(form.getOrDefault("rate", "0%").replace("%", "")) / 100;
        send(exchange, 200, "audio/wav", SpeechService.speak(text, speed));
    }

    /** Recognizes the audio as the Speech SDK stand-in does, all its utterances; audio without speech gives 422. */
    private void recognize(HttpExchange exchange, Map<String, String> form) throws IOException, InterruptedException {
        PushAudioInputStream audio = AudioInputStream.createPushStream();
        audio.write(Base64.getDecoder().decode(form.getOrDefault("audio", "")));
        audio.close();
        SpeechRecognizer recognizer = new SpeechRecognizer(SpeechConfig.fromAuthorizationToken(
                UUID.randomUUID().toString(), settings.get("azure_region")), AudioConfig.fromStreamInput(audio));
        List<String> heard = new CopyOnWriteArrayList<>();
        CountDownLatch stopped = new CountDownLatch(1);
        recognizer.recognized.addEventListener((sender, e) -> {
            if (e.getResult().getReason() == ResultReason.RecognizedSpeech) heard.add(e.getResult().getText());
        });
        recognizer.sessionStopped.addEventListener((sender, e) -> stopped.countDown());
        recognizer.startContinuousRecognitionAsync();
        stopped.await();
        if (heard.isEmpty()) {
            sendForm(exchange, 422, Map.of("error", "no speech in the audio"));
        } else {
            sendForm(exchange, 200, Map.of("text", String.join(" ", heard), "lang", form.getOrDefault("lang", "")));
        }
    }

    private synchronized boolean tooOften(String path) {
        long now = System.currentTimeMillis();
        Deque<Long> times = recent.computeIfAbsent(path, p -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() < now - 60_000) times.pollFirst();
        times.addLast(now);
        return times.size() > Integer.parseInt(settings.get("rate_limit"));
    }

    static String detect(String text) {
        Map<Character.UnicodeScript, Integer> counts = new EnumMap<>(Character.UnicodeScript.class);
        text.codePoints().filter(Character::isLetter).forEach(c -> counts.merge(Character.UnicodeScript.of(c), 1, Integer::sum));
        if (counts.containsKey(Character.UnicodeScript.HIRAGANA) || counts.containsKey(Character.UnicodeScript.KATAKANA)) {
            return "ja";
        }
        return counts.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(e -> SCRIPT_LANGUAGES.getOrDefault(e.getKey(), "und")).orElse("und");
    }

    private static synchronized String transliterate(String text) {
        return ANY_LATIN.transliterate(text);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) return values;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void sendForm(HttpExchange exchange, int code, Map<String, String> values) throws IOException {
        StringBuilder form = new StringBuilder();
        values.forEach((k, v) -> form.append(form.length() > 0 ? "&" : "").append(k).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        send(exchange, code, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json", new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
