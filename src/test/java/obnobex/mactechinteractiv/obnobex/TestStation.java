/*
 * Provides the radio station for the player tests: an HTTP response that plays a bundled MP3 as an
 * ICY stream carrying one title. Also provides a polling helper that lets reports from background
 * threads land on the main looper.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/** The radio station of the tests: a committed MP3 served over and over as an ICY stream, with one stream title. */
public class TestStation {
    /**
     * The count of audio bytes between metadata slots, also sent as the icy-metaint header so a
     * reader knows where each slot falls.
     */
    static final int META_INT = 2000;

    public static MockResponse stream(String title) throws Exception {
        byte[] mp3;
        try (InputStream in = TestStation.class.getResourceAsStream("/tone.mp3")) {
            mp3 = in.readAllBytes();
        }
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        for (int i = 0; i < 30; i++) {
            audio.write(mp3);
        }
        byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        // The metadata is zero-padded to a multiple of 16: "StreamTitle='Artist - Track';" is 29
        // bytes, so it becomes 32 and its length byte is 2.
        byte[] block = new byte[(meta.length + 15) / 16 * 16];
        System.arraycopy(meta, 0, block, 0, meta.length);
        Buffer body = new Buffer();
        byte[] bytes = audio.toByteArray();
        // Each chunk of META_INT audio bytes (the last may be shorter) is followed by a length
        // byte; only the first chunk carries the title, and the rest carry 0, meaning no metadata.
        for (int at = 0; at < bytes.length; at += META_INT) {
            body.write(bytes, at, Math.min(META_INT, bytes.length - at));
            body.writeByte(at == 0 ? block.length / 16 : 0);
            body.write(at == 0 ? block : new byte[0]);
        }
        // Throttling to 8192 bytes per second spreads the body out over time rather than sending
        // it all at once.
        return new MockResponse().setHeader("icy-metaint", META_INT).setBody(body)
                .throttleBody(8192, 1, TimeUnit.SECONDS);
    }

    /** Runs the main looper, where the player's reports arrive, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each
        // round; the final assert fails if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
