/*
 * Publishes one live radio stream to media browser clients through a MediaSessionCompat. The
 * service first goes to the foreground. If the station URL ends with ".m3u", it fetches that
 * playlist with OkHttp and replaces streamURL with the playlist's first real entry. The session is
 * then built on the main thread; for a URL that is not a playlist this happens at once. Session
 * transport callbacks drive RadioManager.playOrPause, and EventBus events posted to the service
 * become playback states (status strings) or now-playing metadata (Pair of text and bitmap).
 * mSession and radioManager are assigned only in initialization, so for a playlist URL they stay
 * null until the network call finishes.
 */
package obnobex.mactechinteractiv.obnobex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.radioappalla.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.radio.RadioManager;

public class AutoMediaBrowserService extends MediaBrowserServiceCompat {
    MediaSessionCompat mSession;
    RadioManager radioManager;
    /**
     * Returned by onGetRoot and compared in onLoadChildren, so both must use this same value or
     * browsers get an empty list.
     */
    private static final String MY_MEDIA_ROOT_ID = "meuiddaraiz";
    private static final String CURRENT_MEDIA_POSITION = "media_position_key";



    /**
     * These codes are only used by setMediaPlaybackState, which maps each one to a
     * PlaybackStateCompat state and action set, so they just need to be distinct.
     */
    private static final int PLAY = 1;
    private static final int PAUSE = 2;
    private static final int BUFFERING = 3;
    private static final int CONNECTING = 4;
    private static final int STOPPED = 5;

    /**
     * For a playlist URL this is overwritten on the OkHttp callback thread before initialization
     * is posted, so the session callbacks and the browse item read the resolved address.
     */
    String streamURL = Info.StationURL;
    private String strAppName;
    private String strSongName;
    private Bitmap coverImage;
    /**
     * Both keys are put as false in the browse item's extras, so the client does not keep space
     * for skip buttons.
     */
    private static final String PLAYBACK_SLOT_RESERVATION_SKIP_TO_NEXT
            = "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String PLAYBACK_SLOT_RESERVATION_SKIP_TO_PREV
            = "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    @Override
    public void onCreate() {
        super.onCreate();

           // Posted before any network work, so the service is in the foreground whether or not
           // the playlist fetch succeeds.
           showForegroundNotification();

        if (!streamURL.isEmpty()  && streamURL.endsWith(".m3u")) {
            Request request = new Request.Builder()
                    .url(streamURL)
                    .build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the configured URL is kept and the session is still built, so
                    // clients can connect and try to play it.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(AutoMediaBrowserService.this::initialization);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The stream's address is the playlist's first line that is neither blank nor a comment
                    if (response.isSuccessful()) {
                        // Example: a body "#EXTM3U\n\n  addr\r\n" skips the comment line and the
                        // blank line, and trim turns the third line into "addr" (trim also removes
                        // a CRLF's '\r'). If there is no such line or the response failed,
                        // streamURL keeps its value.
                        for (String line : response.body().string().split("\n")) {
                            String entry = line.trim();
                            if (!entry.isEmpty() && !entry.startsWith("#")) {
                                streamURL = entry;
                                break;
                            }
                        }
                    }
                    // The session has to be set up on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            initialization();
                        }

                    });

                }
            });

        } else {
            initialization();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null){
            // Passes media button key events in the intent to the session callback; mSession is
            // still null if this arrives before initialization has run.
            MediaButtonReceiver.handleIntent(mSession,intent);

        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void initialization(){
        // The session, EventBus registration and RadioManager are all created here; onDestroy
        // releases the session and unregisters.
        mSession = new MediaSessionCompat(this,"session tag");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Connected browsers get the session through this token, so controllers cannot reach the
        // callbacks below without it.
        setSessionToken(mSession.getSessionToken());

        // Registering only after mSession exists means the onEvent handlers never run with a null
        // session.
        EventBus.getDefault().register(this);

        strAppName = getResources().getString(R.string.app_name);
        // Used as the browse item's description text in onLoadChildren.
        strSongName = getResources().getString(R.string.app_name);
        coverImage = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
        radioManager = RadioManager.with(this);

        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
               // PLAY is reported right away; any status string that onEvent(String) receives
               // later overwrites it.
               radioManager.playOrPause(streamURL);
                setMediaPlaybackState(PLAY);

            }

            @Override
            public void onPause() {
                super.onPause();
                // Pausing uses the same playOrPause call as onPlay.
                pauseMedia();
                setMediaPlaybackState(PAUSE);
            }


            @Override
            public void onStop() {
                super.onStop();
                // STOPPED is published first. playOrPause is called only while playing, so
                // stopping never starts playback, and the RadioManager is unbound only if it is
                // bound.
                setMediaPlaybackState(STOPPED);
                if(radioManager.isPlaying()){
                    radioManager.playOrPause(streamURL);
                }
                if(radioManager.serviceBound){
                    radioManager.unbind();
                }

            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                super.onPlayFromMediaId(mediaId, extras);

                 // Sets station-level metadata with fixed artist and genre text; onEvent(Pair)
                 // later swaps in the artist text and artwork.
                 mSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putText(MediaMetadataCompat.METADATA_KEY_TITLE, Info.StationName)
                        .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, "Live Stream")
                        .putText(MediaMetadataCompat.METADATA_KEY_GENRE, "Live Stream")
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverImage)
                        .build());
                Log.i("AutoService", "onPlayFromMediaId: " +streamURL );

                // Selecting the item only binds RadioManager when it is not yet bound and reports
                // PAUSE; no playOrPause call is made here.
                if (radioManager!= null && !radioManager.serviceBound) {
                    radioManager.bind();
                    setMediaPlaybackState(PAUSE);
                }
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                super.onPlayFromSearch(query, extras);

            }
        });
        // Marks the session active so controllers can send it commands.
        mSession.setActive(true);
    }

    /**
     * Builds a low-priority notification on channel "1" and calls startForeground with id 10; the
     * channel id set on the builder must match the channel created below.
     */
    public void showForegroundNotification() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        NotificationManager notificationManager =
                (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"1");
        Notification notification;

        builder.setContentTitle("Radio")
                .setContentText("Service is running")
                .setTicker("running...")
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(icon)

                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVibrate(new long[]{1000})
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);


           //Android 8+ Foreground Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // On Android 8+ the channel must exist before the notification is posted, so it is
            // created first at minimum importance with sound and vibration off.
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel notificationChannel = new NotificationChannel("1","My Notifications",importance);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(false);
            notificationChannel.setSound(null,null);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setVibrationPattern(new long[]{1000});
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("1");
            notification = builder.build();
            startForeground(10, notification);
        }else{
            // Before Android 8 the channel id is set but has no effect.
            builder.setChannelId("1");
            notification = builder.build();
            startForeground(10, notification);
        }


    }

    /**
     * Position is always 0 and speed 1 because the live stream has no seekable position. The
     * advertised actions decide what the client offers: play/pause while playing or paused, stop
     * while buffering or connecting, and play-from-media-id once stopped, so the item can be
     * chosen again.
     */
    private void setMediaPlaybackState(int state) {
        PlaybackStateCompat playbackStateCompat = null;
        switch (state){
            case PLAY:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .setState(PlaybackStateCompat.STATE_PLAYING,0,1)
                        .build();
                break;
            case PAUSE:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .setState(PlaybackStateCompat.STATE_PAUSED,0,1)
                        .build();
                break;
            case BUFFERING:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_STOP)
                        .setState(PlaybackStateCompat.STATE_BUFFERING,0,1)
                        .build();
                break;

            case STOPPED:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                        .setState(PlaybackStateCompat.STATE_STOPPED,0,1)
                        .build();
                break;

            case CONNECTING:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_STOP)
                        .setState(PlaybackStateCompat.STATE_CONNECTING,0,1)
                        .build();
                break;

        }
        mSession.setPlaybackState(playbackStateCompat);
    }

    private void playMedia(int pos, String id) {
        // BUFFERING is published before the player is toggled, so the client shows loading right
        // away.
        setMediaPlaybackState(BUFFERING);
        radioManager.playOrPause(streamURL);

    }

    private void pauseMedia() {
        radioManager.playOrPause(streamURL);
    }


    /**
     * POSTING runs this on the poster's thread. first becomes the artist line and second the album
     * art, while the title stays the station name.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(Pair<String,Bitmap> event){
        mSession.setMetadata(new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, Info.StationName)
                .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, event.first)
                .putText(MediaMetadataCompat.METADATA_KEY_GENRE,  "Live Stream")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, event.second)
                .build());
        Log.i("onEvent", "onEvent: called");
    }

    /**
     * Maps player status strings to session states: LOADING becomes BUFFERING, and both ERROR and
     * STOPPED become STOPPED. Strings not listed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(String message){
            switch (message){
                case "PlaybackStatus_PAUSED":
                    setMediaPlaybackState(PAUSE);
                    break;

                case "PlaybackStatus_LOADING":
                    setMediaPlaybackState(BUFFERING);
                    break;

                case "PlaybackStatus_ERROR":
                    setMediaPlaybackState(STOPPED);
                    break;

                case "PlaybackStatus_STOPPED":
                    setMediaPlaybackState(STOPPED);
                    break;

                case "PlaybackStatus_PLAYING":
                    setMediaPlaybackState(PLAY);
                    break;
            }

    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every caller gets the same root; the package name, uid and hints are not checked.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // Any parentId other than the root gets an empty list.
        if (parentId.equals(MY_MEDIA_ROOT_ID)) {

            Bundle extras = new Bundle();
            extras.putBoolean(PLAYBACK_SLOT_RESERVATION_SKIP_TO_NEXT, false);
            extras.putBoolean(PLAYBACK_SLOT_RESERVATION_SKIP_TO_PREV, false);

                // The single playable item; its media id is what onPlayFromMediaId receives.
                // streamURL is read when this runs, so it reflects the playlist resolution once
                // that has finished.
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId("genealogia")
                        .setTitle(Info.StationName)
                        .setIconBitmap(coverImage)
                        .setDescription(strSongName)
                        .setExtras(extras)
                        .setMediaUri(Uri.parse(streamURL))
                        .build();
                MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

                mediaItems.add(mediaItem);
        }
        // The result is sent synchronously, so detach() is not needed.
        result.sendResult(mediaItems);

    }

    @Override
    public void onDestroy() {
        // Guards the case where the service is destroyed before initialization ran, for example
        // while the playlist request is still pending.
        if(mSession != null){
            mSession.release();

        }
        stopForeground(true);
        // Pairs with the register call in initialization.
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

}
