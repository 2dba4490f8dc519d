// Stand-in for Microsoft's Speech SDK and its cloud service: the service's side. Its speech gives each
// UTF-16 unit of a word as two 40 ms tones (high byte, then low byte; byte v at 300 + 20 v Hz);
// its recognition reads each word's units back from the pitch of such tones, so any audio gives a
// text of its own and the stand-in's speech gives back its words. The stand-in engine server
// (stubs/engine-server) speaks through speak() and recognizes through SpeechRecognizer, so that
// what either side speaks, the other recognizes.
package com.microsoft.cognitiveservices.speech;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpeechService {

    static final int RATE = 16000;
    /** 100-ns ticks per sample. */
    static final long TICKS = 10_000_000L / RATE;
    /** One tone: 40 ms. */
    static final int SLOT = 640;
    /** Silence between words (120 ms), and before the first and after the last word (100 ms). */
    private static final int GAP = 1920;
    private static final int EDGE = 1600;

    private static final String CJK = "\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}";
    /** A word: one Han or kana character, or a run of other letters, digits, marks and apostrophes. */
    static final Pattern WORD = Pattern.compile("[" + CJK + "]|[\\p{L}\\p{N}\\p{M}'&&[^" + CJK + "]]+");
    /** In SSML, tags and entity references are not words. */
    static final Pattern TAG_OR_WORD = Pattern.compile("<[^>]*>|&[^;\\s]*;|" + WORD.pattern());

    private SpeechService() {
    }

    /**
     * A recognized word: its text, its start and end in samples from the start of the audio, and
     * how clean its tones were (0 to 1).
     */
    static final class Word {
        final String text;
        final long start;
        final long end;
        final double confidence;

        Word(String text, long start, long end, double confidence) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.confidence = confidence;
        }
    }

    /**
     * The engine server's way in (no member of the SDK): the WAV of the text's words as
     * SpeechSynthesizer speaks them, but with the pauses between them divided by speed (taken
     * from 0.5 to 2, so that the words stay apart and in one utterance).
     */
    public static byte[] speak(String text, double speed) {
        List<String> words = WORD.matcher(text).results().map(MatchResult::group).toList();
        return wav(speech(words, new int[words.size()], Math.min(2, Math.max(0.5, speed))));
    }

    /** The speech of the words, 16 kHz mono, GAP / speed between them; starts gets each word's first sample. */
    static short[] speech(List<String> words, int[] starts, double speed) {
        int gap = (int) Math.round(GAP / speed);
        int total = 2 * EDGE + gap * Math.max(0, words.size() - 1);
        for (String word : words) {
            total += 2 * SLOT * word.length();
        }
        short[] pcm = new short[total];
        int at = EDGE;
        for (int i = 0; i < words.size(); i++) {
            starts[i] = at;
            for (char c : words.get(i).toCharArray()) {
                at = tone(pcm, at, c >> 8);
                at = tone(pcm, at, c & 0xff);
            }
            at += gap;
        }
        return pcm;
    }

    private static int tone(short[] pcm, int at, int level) {
        double frequency = 300 + 20 * level;
        for (int i = 0; i < SLOT; i++) {
            pcm[at + i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * frequency * i / RATE));
        }
        return at + SLOT;
    }

    static byte[] wav(short[] pcm) {
        ByteBuffer buffer = ByteBuffer.allocate(44 + 2 * pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + 2 * pcm.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * pcm.length);
        for (short sample : pcm) {
            buffer.putShort(sample);
        }
        return buffer.array();
    }

    /**
     * The word in samples[from, to): 80 ms per UTF-16 unit, each from the pitch of its two tones.
     * A unit that is no letter or digit becomes a letter from its value. confidence[0] gets how
     * near the pitches lie to the tones' steps (1 within 2 Hz, 0 at 10 Hz, halfway between two).
     */
    static String word(short[] samples, int from, int to, double[] confidence) {
        int units = Math.max(1, Math.round((to - from) / (2f * SLOT)));
        double slot = (to - from) / (2.0 * units);
        double clean = 0;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < units; i++) {
            int unit = 0;
            for (int j = 0; j < 2; j++) {
                double start = from + (2 * i + j) * slot;
                double frequency = pitch(samples, (int) (start + 0.15 * slot), (int) (start + 0.85 * slot));
                int level = (int) Math.max(0, Math.min(255, Math.round((frequency - 300) / 20)));
                clean += Math.min(1, Math.max(0, (10 - Math.abs(frequency - 300 - 20 * level)) / 8));
                unit = unit << 8 | level;
            }
            char c = (char) unit;
            text.append(Character.isLetterOrDigit(c) || c == '\'' ? c : (char) ('a' + unit % 26));
        }
        confidence[0] = clean / (2 * units);
        return text.toString();
    }

    /** Frequency from the zero crossings in samples[from, to), placed between samples; 0 with fewer than two. */
    private static double pitch(short[] samples, int from, int to) {
        double first = 0;
        double last = 0;
        int count = 0;
        for (int i = from; i + 1 < to; i++) {
            if ((samples[i] >= 0) != (samples[i + 1] >= 0)) {
                last = i + (double) samples[i] / (samples[i] - samples[i + 1]);
                if (count++ == 0) {
                    first = last;
                }
            }
        }
        return count < 2 ? 0 : (count - 1) * RATE / (2 * (last - first));
    }

    static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The words joined by spaces, but for none between two Han or kana characters. */
    static String text(List<Word> words) {
        StringBuilder text = new StringBuilder();
        for (Word word : words) {
            if (text.length() > 0 && !(cjk(text.charAt(text.length() - 1)) && cjk(word.text.charAt(0)))) {
                text.append(' ');
            }
            text.append(word.text);
        }
        return text.toString();
    }

    private static boolean cjk(char c) {
        return Pattern.matches("[" + CJK + "]", String.valueOf(c));
    }

    /** The detailed JSON of an utterance, with the assessment when one is set. */
    static String detailed(List<Word> words, PronunciationAssessmentConfig assessment) {
        String text = text(words);
        JsonObject best = new JsonObject();
        double confidence = words.stream().mapToDouble(w -> w.confidence).average().orElse(0);
        best.addProperty("Confidence", Math.round(100 * confidence) / 100.0);
        best.addProperty("Lexical", text.toLowerCase(Locale.ROOT));
        best.addProperty("Display", text);
        JsonArray list = new JsonArray();
        for (Word word : words) {
            list.add(word(word.text, word));
        }
        best.add("Words", list);
        if (assessment != null) {
            assess(best, assessment.referenceText(), assessment.prosody(), words);
        }
        JsonArray nBest = new JsonArray();
        nBest.add(best);
        JsonObject json = status("Success", words.get(0).start, words.get(words.size() - 1).end);
        json.addProperty("DisplayText", text);
        json.add("NBest", nBest);
        return json.toString();
    }

    /** The JSON head: a new id, the status, offset and duration in ticks. */
    static JsonObject status(String status, long start, long end) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", id());
        json.addProperty("RecognitionStatus", status);
        json.addProperty("Offset", start * TICKS);
        json.addProperty("Duration", (end - start) * TICKS);
        return json;
    }

    private static JsonObject word(String text, Word word) {
        JsonObject json = new JsonObject();
        json.addProperty("Word", text);
        if (word != null) {
            json.addProperty("Offset", word.start * TICKS);
            json.addProperty("Duration", (word.end - word.start) * TICKS);
        }
        return json;
    }

    /**
     * Aligns the reference words (the recognized ones when the reference is empty) with the
     * recognized words, ignoring case. A word's accuracy is its letters' likeness to the reference
     * word times its confidence; Omission and Insertion mark words missing or added. Overall:
     * accuracy is the mean over the reference words spoken, completeness the share of reference
     * words spoken right, fluency the share of speech in speech plus pauses past 250 ms, prosody
     * how near each word keeps to 80 ms per character; PronScore weighs them 0.6/0.2/0.2 (0.4 for
     * accuracy and 0.2 for prosody when it is assessed).
     */
    private static void assess(JsonObject best, String reference, boolean prosody, List<Word> said) {
        List<String> expected = new ArrayList<>();
        List<String> heard = new ArrayList<>();
        Matcher matcher = WORD.matcher(reference);
        while (matcher.find()) {
            expected.add(matcher.group().toLowerCase(Locale.ROOT));
        }
        for (Word word : said) {
            heard.add(word.text.toLowerCase(Locale.ROOT));
        }
        if (expected.isEmpty()) {
            expected.addAll(heard);
        }
        int[][] d = distances(expected, heard);
        LinkedList<int[]> pairs = new LinkedList<>();
        for (int i = expected.size(), j = heard.size(); i > 0 || j > 0; ) {
            if (i > 0 && j > 0 && d[i][j] == d[i - 1][j - 1] + (expected.get(i - 1).equals(heard.get(j - 1)) ? 0 : 1)) {
                pairs.addFirst(new int[]{--i, --j});
            } else if (i > 0 && d[i][j] == d[i - 1][j] + 1) {
                pairs.addFirst(new int[]{--i, -1});
            } else {
                pairs.addFirst(new int[]{-1, --j});
            }
        }
        JsonArray list = new JsonArray();
        double accuracy = 0;
        int spoken = 0;
        int right = 0;
        for (int[] pair : pairs) {
            Word word = pair[1] < 0 ? null : said.get(pair[1]);
            String text = pair[0] < 0 ? heard.get(pair[1]) : expected.get(pair[0]);
            double score = word == null ? 0 : 100 * word.confidence;
            String error = pair[0] < 0 ? "Insertion" : word == null ? "Omission" : "None";
            if (pair[0] >= 0 && word != null) {
                String was = heard.get(pair[1]);
                score *= 1 - (double) distances(chars(text), chars(was))[text.length()][was.length()]
                        / Math.max(text.length(), was.length());
                error = text.equals(was) ? "None" : "Mispronunciation";
                accuracy += score;
                spoken++;
                right += text.equals(was) ? 1 : 0;
            }
            JsonObject scores = new JsonObject();
            scores.addProperty("AccuracyScore", round(score));
            scores.addProperty("ErrorType", error);
            JsonObject json = word(text, word);
            json.add("PronunciationAssessment", scores);
            list.add(json);
        }
        long speech = 0;
        long pauses = 0;
        double rhythm = 0;
        for (int i = 0; i < said.size(); i++) {
            Word word = said.get(i);
            speech += word.end - word.start;
            pauses += i == 0 ? 0 : Math.max(0, word.start - said.get(i - 1).end - RATE / 4);
            double perUnit = (double) (word.end - word.start) / word.text.length();
            rhythm += Math.min(1, Math.abs(perUnit - 2 * SLOT) / (2 * SLOT));
        }
        accuracy = spoken == 0 ? 0 : accuracy / spoken;
        double completeness = 100.0 * right / expected.size();
        double fluency = 100.0 * speech / (speech + pauses);
        double rhythmScore = 100 * (1 - rhythm / said.size());
        JsonObject scores = new JsonObject();
        scores.addProperty("AccuracyScore", round(accuracy));
        scores.addProperty("FluencyScore", round(fluency));
        scores.addProperty("CompletenessScore", round(completeness));
        if (prosody) {
            scores.addProperty("ProsodyScore", round(rhythmScore));
        }
        scores.addProperty("PronScore", round(prosody
                ? 0.4 * accuracy + 0.2 * fluency + 0.2 * completeness + 0.2 * rhythmScore
                : 0.6 * accuracy + 0.2 * fluency + 0.2 * completeness));
        best.add("Words", list);
        best.add("PronunciationAssessment", scores);
    }

    private static List<Integer> chars(String text) {
        return text.chars().boxed().toList();
    }

    /** Edit distances between all prefixes of a and b. */
    private static int[][] distances(List<?> a, List<?> b) {
        int[][] d = new int[a.size() + 1][b.size() + 1];
        for (int i = 0; i <= a.size(); i++) {
            for (int j = 0; j <= b.size(); j++) {
                d[i][j] = i == 0 ? j : j == 0 ? i
                        : Math.min(d[i - 1][j - 1] + (a.get(i - 1).equals(b.get(j - 1)) ? 0 : 1),
                        Math.min(d[i - 1][j], d[i][j - 1]) + 1);
            }
        }
        return d;
    }

    private static double round(double score) {
        return Math.round(score * 10) / 10.0;
    }
}
