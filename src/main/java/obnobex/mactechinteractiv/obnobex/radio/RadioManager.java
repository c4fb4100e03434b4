/*
 * Controls playback in ForegroundService by sending it intents, and turns the service's reports
 * into EventBus posts. A client binds first. Then each playOrPause call picks pause, resume or
 * start from the last status the service reported. Once connected, the manager registers itself as
 * the service's listener, so statuses, buffer changes and now-playing metadata come back through
 * the three callbacks. Those callbacks post "PlaybackStatus_…" strings and (title, art) pairs. The
 * mStatus field is shared between the callbacks that write it and playOrPause and isPlaying, which
 * read it.
 */
package obnobex.mactechinteractiv.obnobex.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;

import obnobex.mactechinteractiv.obnobex.service.ForegroundService;

/**
 * Drives ForegroundService through its intents for a client such as AutoMediaBrowserService,
 * and relays what the service reports to EventBus as "PlaybackStatus_…" strings and now-playing pairs.
 */
public class RadioManager implements ForegroundService.OnForegroundServiceListener {

    /**
     * Holds the result of bindService, so it is true once a bind was accepted, even before
     * onServiceConnected runs; unbind resets it.
     */
    public boolean serviceBound;
    private final Context mContext;
    private ForegroundService mService;
    /**
     * Starts empty, so before any report isPlaying is false and playOrPause takes the start
     * branch.
     */
    private String mStatus = "";

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((ForegroundService.LocalBinder) binder).getService();
            mService.setOnForegroundServiceListener(RadioManager.this);
            // Called after the listener is set, so the report it produces reaches
            // onPlayerStatusChanged and refreshes mStatus.
            mService.broadcastCurrentState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private RadioManager(Context context) {
        mContext = context;
    }

    public static RadioManager with(Context context) {
        return new RadioManager(context);
    }

    public void bind() {
        serviceBound = mContext.bindService(new Intent(mContext, ForegroundService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // Clears the listener first, so the service no longer calls back into a manager that has
        // let go of it.
        if (mService != null) {
            mService.setOnForegroundServiceListener(null);
            mService = null;
        }
        mContext.unbindService(mConnection);
        serviceBound = false;
    }

    public void playOrPause(String streamURL) {
        // bindService connects asynchronously, so on a first call mStatus is still "" here and the
        // start branch runs.
        if (!serviceBound) {
            bind();
        }
        Intent intent = new Intent(mContext, ForegroundService.class);
        // The branch follows mStatus: STARTED or RESUMED sends pause, PAUSED sends resume, and
        // anything else ("", STOPPED or an unknown string) starts the given stream as a foreground
        // service.
        if (isPlaying()) {
            mContext.startService(intent.setAction("FOREGROUND_SERVICE_PAUSE_SERVICE"));
        } else if (mStatus.equals("FOREGROUND_SERVICE_PLAYER_PAUSED")) {
            mContext.startService(intent.setAction("FOREGROUND_SERVICE_RESUME_SERVICE"));
        } else {
            intent.setAction("FOREGROUND_SERVICE_START_SERVICE").putExtra("FOREGROUND_SERVICE_EXTRA_STREAM", streamURL);
            ContextCompat.startForegroundService(mContext, intent);
        }
    }

    public boolean isPlaying() {
        return mStatus.equals("FOREGROUND_SERVICE_PLAYER_STARTED") || mStatus.equals("FOREGROUND_SERVICE_PLAYER_RESUMED");
    }

    @Override
    public void onPlayerStatusChanged(String status) {
        // Every status is stored, including ones not matched below, which post nothing but still
        // make isPlaying false.
        mStatus = status;
        switch (status) {
            case "FOREGROUND_SERVICE_PLAYER_STARTED":
            case "FOREGROUND_SERVICE_PLAYER_RESUMED":
                EventBus.getDefault().post("PlaybackStatus_PLAYING");
                break;
            case "FOREGROUND_SERVICE_PLAYER_PAUSED":
                EventBus.getDefault().post("PlaybackStatus_PAUSED");
                break;
            case "FOREGROUND_SERVICE_PLAYER_STOPPED":
                EventBus.getDefault().post("PlaybackStatus_STOPPED");
                break;
        }
    }

    @Override
    public void onPlayerPCMFeedBufferChanged(boolean isEnabled, int bufferSizeMs, int bufferCapacityMs) {
        // A disabled feed buffer is shown as loading; an enabled one posts nothing, leaving the
        // display to the next status report.
        if (!isEnabled) {
            EventBus.getDefault().post("PlaybackStatus_LOADING");
        }
    }

    @Override
    public void onPlayerMetadataChanged(String artist, String track, Bitmap largeSongArt, Bitmap blurLargeSongArt, Bitmap largeAlbumArt, Bitmap blurLargeAlbumArt) {
        // The pair carries "artist - track" and the album art, or the song art when there is no
        // album art; the art may still be null.
        EventBus.getDefault().post(new Pair<>(artist + " - " + track, largeAlbumArt != null ? largeAlbumArt : largeSongArt));
    }
}
