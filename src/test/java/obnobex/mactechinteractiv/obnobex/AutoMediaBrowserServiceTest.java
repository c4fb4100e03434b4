/*
 * Drives AutoMediaBrowserService as Android Auto would, under Robolectric, with a MockWebServer
 * standing in for the radio station. setUp creates a real ForegroundService and registers its
 * binder, so the RadioManager inside the browser service binds to that same player. Robolectric
 * only records startService calls, so the tests take each started intent and hand it to the player
 * by hand. The browser service is created inside each test, after Info.StationURL points at the
 * mock server. The tests then check browsing, session callbacks, playback state and metadata, and
 * how a playlist address is resolved.
 */
package obnobex.mactechinteractiv.obnobex;

import static obnobex.mactechinteractiv.obnobex.TestStation.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.LoadedChildren;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AutoMediaBrowserServiceTest {
    private final MockWebServer station = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ForegroundService> player;
    private ServiceController<AutoMediaBrowserService> auto;

    @Before
    public void setUp() {
        player = Robolectric.buildService(ForegroundService.class).create();
        // Robolectric's bindService returns this binder for ForegroundService, so bindings reach
        // the instance the tests feed with startCommand.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ForegroundService.class), player.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        auto.destroy();
        player.destroy();
        station.shutdown();
    }

    /**
     * Returns whatever onLoadChildren handed to the result; the result is read right after the
     * call.
     */
    private List<MediaBrowserCompat.MediaItem> children(String parentId) {
        LoadedChildren<List<MediaBrowserCompat.MediaItem>> result = new LoadedChildren<>();
        auto.get().onLoadChildren(parentId, result);
        return result.sent;
    }

    private int state() {
        return auto.get().mSession.getController().getPlaybackState().getState();
    }

    /**
     * The session's current metadata is read from the private mMetadata field of its
     * implementation object.
     */
    private String metadata(String key) {
        Object impl = ReflectionHelpers.getField(auto.get().mSession, "mImpl");
        return ((MediaMetadataCompat) ReflectionHelpers.getField(impl, "mMetadata")).getString(key);
    }

    @Test
    public void androidAutoBrowsesPlaysPausesAndStopsTheStation() throws Exception {
        // The "/live" path has no ".m3u" ending, so the service uses it directly as the stream
        // address.
        station.enqueue(TestStation.stream("Artist - Track"));
        Info.StationURL = station.url("/live").toString();
        auto = Robolectric.buildService(AutoMediaBrowserService.class).create();
        AutoMediaBrowserService service = auto.get();

        String root = service.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId();
        List<MediaBrowserCompat.MediaItem> items = children(root);
        assertEquals(1, items.size());
        assertTrue(items.get(0).isPlayable());
        assertEquals(Info.StationName, items.get(0).getDescription().getTitle().toString());
        assertEquals(Info.StationURL, items.get(0).getDescription().getMediaUri().toString());
        // A parent id other than the root lists no items.
        assertTrue(children("elsewhere").isEmpty());

        Object impl = ReflectionHelpers.getField(service.mSession, "mImpl");
        // The session callback is taken by reflection and called directly, in place of a media
        // controller.
        MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(impl, "getCallback");
        callback.onPlayFromMediaId(items.get(0).getMediaId(), null);
        assertEquals(Info.StationName, metadata(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertTrue(service.radioManager.serviceBound);
        // Playing by media id sets the station title, binds RadioManager and starts
        // ForegroundService; that started intent is consumed here without being run.
        assertEquals(new ComponentName(app, ForegroundService.class), shadowOf(app).getNextStartedService().getComponent());
        waitFor(() -> state() == PlaybackStateCompat.STATE_STOPPED);

        // With mStatus now STOPPED, playOrPause takes the start branch; the intent it sent carries
        // the station address as its stream extra.
        callback.onPlay();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("FOREGROUND_SERVICE_START_SERVICE", start.getAction());
        assertEquals(Info.StationURL, start.getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM"));
        player.withIntent(start).startCommand(0, 1);
        // The ARTIST metadata holds the whole ICY title, matching the "artist - track" text
        // RadioManager posts.
        waitFor(() -> service.radioManager.isPlaying() && "Artist - Track".equals(metadata(MediaMetadataCompat.METADATA_KEY_ARTIST)));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        callback.onPause();
        // The pause intent is delivered by hand; the PAUSED state is checked without waiting, so
        // it arrives during startCommand.
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertFalse(service.radioManager.isPlaying());

        callback.onStop();
        // Stopping also unbinds, so serviceBound goes back to false.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertFalse(service.radioManager.serviceBound);
    }

    @Test
    public void aPlaylistAddressIsReplacedByTheStreamItNames() throws Exception {
        String stream = station.url("/live").toString();
        // An M3U body with CRLF lines; the line after #EXTINF holds the real stream address that
        // should replace the playlist address.
        station.enqueue(new MockResponse().setBody("#EXTM3U\r\n\r\n#EXTINF:-1,Onda Sonora\r\n" + stream + "\r\n"));
        Info.StationURL = station.url("/station.m3u").toString();
        auto = Robolectric.buildService(AutoMediaBrowserService.class).create();

        // The session appears only once the playlist has been handled, so the test polls for it.
        waitFor(() -> auto.get().mSession != null);
        assertEquals(stream, children("meuiddaraiz").get(0).getDescription().getMediaUri().toString());
    }

    @Test
    public void theSessionComesUpWhenThePlaylistCannotBeHad() throws Exception {
        // On a 404 the browse item keeps the playlist address itself.
        station.enqueue(new MockResponse().setResponseCode(404).setBody("Not Found"));
        Info.StationURL = station.url("/station.m3u").toString();
        auto = Robolectric.buildService(AutoMediaBrowserService.class).create();
        waitFor(() -> auto.get().mSession != null);
        assertEquals(Info.StationURL, children("meuiddaraiz").get(0).getDescription().getMediaUri().toString());
        auto.destroy();

        // With the server shut down, the playlist fetch fails outright, yet the session and its
        // token still come up.
        station.shutdown();
        auto = Robolectric.buildService(AutoMediaBrowserService.class).create();
        waitFor(() -> auto.get().mSession != null);
        assertTrue(auto.get().getSessionToken() != null);
    }
}
