/*
 * Drives ForegroundService directly under Robolectric, sending its start, pause, resume,
 * notification-button and stop actions through startCommand. A listener records each status string
 * and each "artist|track" pair in heard. An AudioTrack shadow listener counts the PCM bytes
 * written. A MockWebServer serves TestStation's ICY stream or stands in for an unreachable
 * station. Assertions cover the AudioTrack play state, the foreground notification with id 101,
 * its button label and text, self-stop, and how stream titles are split.
 */
package obnobex.mactechinteractiv.obnobex.service;

import static obnobex.mactechinteractiv.obnobex.TestStation.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioTrack;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import obnobex.mactechinteractiv.obnobex.TestStation;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private final MockWebServer station = new MockWebServer();
    /**
     * Statuses and "artist|track" pairs, in the order the service reported them.
     */
    private final List<String> heard = new ArrayList<>();
    private ServiceController<ForegroundService> controller;
    private ForegroundService service;
    private int pcmBytes;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(ForegroundService.class).create();
        service = controller.get();
        service.setOnForegroundServiceListener(new ForegroundService.OnForegroundServiceListener() {
            @Override
            public void onPlayerMetadataChanged(String artist, String track, Bitmap largeSongArt, Bitmap blurLargeSongArt, Bitmap largeAlbumArt, Bitmap blurLargeAlbumArt) {
                heard.add(artist + "|" + track);
            }

            @Override
            public void onPlayerPCMFeedBufferChanged(boolean isEnabled, int bufferSizeMs, int bufferCapacityMs) {
            }

            @Override
            public void onPlayerStatusChanged(String status) {
                heard.add(status);
            }
        });
        // Counts the bytes the service writes to audio tracks, showing that decoded PCM reached
        // output.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes += data.length);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        station.shutdown();
    }

    private void send(String action) {
        Intent intent = new Intent(service, ForegroundService.class).setAction(action);
        // Every action carries the stream extra, even the actions that do not start a stream.
        controller.withIntent(intent.putExtra("FOREGROUND_SERVICE_EXTRA_STREAM", station.url("/live").toString())).startCommand(0, 1);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the service has cancelled notification 101.
        return shadowOf(manager).getNotification(101);
    }

    private AudioTrack track() {
        return ReflectionHelpers.getField(service, "mAudioTrack");
    }

    private void startPlaying() throws Exception {
        station.enqueue(TestStation.stream("Artist - Track (Live)"));
        send("FOREGROUND_SERVICE_START_SERVICE");
        // Waits for both the STARTED report and the title split from the ICY metadata "Artist -
        // Track (Live)".
        waitFor(() -> heard.contains("FOREGROUND_SERVICE_PLAYER_STARTED") && heard.contains("Artist|Track"));
    }

    @Test
    public void startPlaysTheStreamWithItsTitleAndStopEndsIt() throws Exception {
        startPlaying();

        // The first recorded request must ask for inline metadata with the Icy-MetaData header set
        // to 1.
        assertEquals("Icy-MetaData: 1 expected", "1", station.takeRequest().getHeader("Icy-MetaData"));
        assertTrue(pcmBytes > 0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Pause", notification().actions[0].title.toString());
        assertEquals("Now playing: Artist - Track (Live)", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Stop takes effect during startCommand: the track field is cleared, the notification
        // removed and the service stops itself.
        send("FOREGROUND_SERVICE_STOP_SERVICE");

        assertNull(track());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pauseResumeAndTheNotificationButtonActOnThePlayback() throws Exception {
        // Pausing before any start reports nothing and leaves the service running.
        send("FOREGROUND_SERVICE_PAUSE_SERVICE");
        assertTrue(heard.isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());

        startPlaying();
        send("FOREGROUND_SERVICE_PAUSE_SERVICE");
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
        assertEquals("Play", notification().actions[0].title.toString());
        send("FOREGROUND_SERVICE_RESUME_SERVICE");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        assertEquals("Pause", notification().actions[0].title.toString());
        // The notification button toggles playback, so from playing it pauses and the label
        // changes back to "Play".
        send("FOREGROUND_SERVICE_PLAYER_ACTION");
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
        assertEquals("Play", notification().actions[0].title.toString());

        // The last three reports are checked in order, after whatever startPlaying produced.
        List<String> statuses = heard.subList(heard.size() - 3, heard.size());
        assertEquals(List.of("FOREGROUND_SERVICE_PLAYER_PAUSED", "FOREGROUND_SERVICE_PLAYER_RESUMED", "FOREGROUND_SERVICE_PLAYER_PAUSED"), statuses);
    }

    @Test
    public void anUnreachableStationStopsTheService() throws Exception {
        // Starting and then shutting the server down leaves an address that refuses connections,
        // so the start fails, STOPPED is reported and the service stops itself.
        station.start();
        station.shutdown();
        send("FOREGROUND_SERVICE_START_SERVICE");

        waitFor(() -> heard.contains("FOREGROUND_SERVICE_PLAYER_STOPPED"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notification());
    }

    @Test
    public void streamTitlesSplitIntoArtistAndTrack() {
        // " - " and ": " both separate artist from track, a trailing "(…)" or "[…]" is dropped
        // from the track, and a title with no separator is used whole as both.
        String[][] cases = {
                {"Artist - Track", "Artist", "Track"},
                {"Artist: Track", "Artist", "Track"},
                {"Artist - Track (Remix)", "Artist", "Track"},
                {"Artist - Track [2020]", "Artist", "Track"},
                {"Station jingle", "Station jingle", "Station jingle"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], ReflectionHelpers.callInstanceMethod(service, "getArtistFromStreamTitle", ClassParameter.from(String.class, c[0])));
            assertEquals(c[2], ReflectionHelpers.callInstanceMethod(service, "getTrackFromStreamTitle", ClassParameter.from(String.class, c[0])));
        }
    }
}
