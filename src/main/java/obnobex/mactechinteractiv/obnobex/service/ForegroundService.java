/*
 * Plays an internet radio stream as an Android foreground service. onStartCommand receives start,
 * stop, pause, resume and toggle intents and updates the ongoing notification. playMusic starts a
 * player thread that fetches the URL with OkHttp, removes ICY metadata through IcyInputStream,
 * decodes MP3 frames with JLayer and writes 16-bit PCM into an AudioTrack. mPlayerThread marks
 * which thread is current: stopMusic clears it, which ends an old thread's loop and drops the
 * callbacks it posted to the main thread. Bound clients reach the service through LocalBinder, set
 * one listener, and can call broadcastCurrentState to receive the current state again.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.radioappalla.R;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;

public class ForegroundService extends Service {

    /**
     * Returns the running service instance itself, so a client bound through onBind in the same
     * process can call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    private static final String TAG = ForegroundService.class.getSimpleName();
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    /**
     * Created by openTrack on the player thread and released and nulled by stopMusic; the pause,
     * resume and toggle cases check its state before they touch it.
     */
    private AudioTrack mAudioTrack;
    private Bitmap mLargeSongArt;
    private Bitmap mBlurLargeSongArt;
    private Bitmap mLargeAlbumArt;
    private Bitmap mBlurLargeAlbumArt;
    private String mArtist;
    private String mTrack;

    /**
     * Holds the last StreamTitle key and value; broadcastCurrentState resends metadata only when
     * both are non-empty, that is, after a title has arrived.
     */
    private String mValue;
    private String mKey;
    private String mUrl;
    /**
     * mIsRunning is set by playMusic and cleared by stopMusic, and pause-type commands are ignored
     * while it is false; mIsPlaying becomes true once about one second of audio has been written.
     */
    private boolean mIsPlaying;
    private boolean mIsRunning;
    /**
     * mAudioBufferSizeMs is the last measured amount of written but unplayed audio; the capacity
     * is set to 1000 in openTrack to match the track's one-second buffer.
     */
    private int mAudioBufferSizeMs;
    private int mAudioBufferCapacityMs;
    /**
     * The user's pause state; if it is set before buffering ends, the player thread skips play()
     * and the track stays paused.
     */
    private boolean mIsPausing;
    /**
     * Written on the main thread and read on the player thread, hence volatile; each player thread
     * compares it with itself to learn whether it is still current.
     */
    private volatile Thread mPlayerThread;
    /**
     * Kept so stopMusic can cancel the request, which makes the player thread's blocked read fail
     * and leave its loop.
     */
    private volatile Call mCall;
    /**
     * Posts the player thread's listener and teardown work to the main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored once; every notification update and cancel below uses it.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent;
        Intent playerIntent;
        PendingIntent pendingPlayerIntent;
        Bitmap icon;

        // Set pending intents
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // The notification's button sends this intent back to the service, and the toggle case
        // below handles it.
        playerIntent = new Intent(this, ForegroundService.class);
        playerIntent.setAction("FOREGROUND_SERVICE_PLAYER_ACTION");
        pendingPlayerIntent = PendingIntent.getService(this, 0, playerIntent, PendingIntent.FLAG_IMMUTABLE);
        icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.radio_logo);

        // Check if there is intent and an action
        if (intent == null || intent.getAction() == null) {
            // The system restarts a sticky service with a null intent; in that case nothing is
            // started.
            return START_STICKY;
        }

        switch (intent.getAction()) {
            case "FOREGROUND_SERVICE_START_SERVICE":
                Log.i(TAG, "Received Start Foreground Intent ");
                // The stream URL comes from the start intent; playMusic first stops any earlier
                // stream, so only one plays at a time.
                mUrl = intent.getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM");

                // playMusic returns at once after starting the thread, and the notification is
                // built while the stream connects.
                playMusic(mUrl);

                // If Android 8.0 or higher, then use the notification channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A low-importance channel makes no sound; creating a channel whose id already
                    // exists is allowed, so repeated starts do no harm.
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel("radio_channel", Info.StationName, importance);
                    mNotificationManager.createNotificationChannel(mChannel);
                }

                mNotificationBuilder = new NotificationCompat.Builder(this, "radio_channel")
                        .setContentTitle(Info.StationName)
                        .setTicker(Info.StationName)
                        .setContentText(Info.StationName)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .addAction(android.R.drawable.ic_media_pause,
                                "Pause", pendingPlayerIntent);

                // Notification id 101 is shared with changeNotificationState,
                // initNotificationWithCover and the cancel calls, so each of them replaces or
                // removes this same notification.
                startForeground(101,
                        mNotificationBuilder.build());
                break;
            case "FOREGROUND_SERVICE_STOP_SERVICE":
                Log.i(TAG, "Received Stop Foreground Intent");

                if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.flush();
                    mAudioTrack.play();
                }

                // Call function to stop Music
                stopMusic();
                // Stop Foreground
                stopForeground(true);
                // Stop Service
                stopSelf();
                // Cancel Notification
                mNotificationManager.cancel(101);
                break;
            case "FOREGROUND_SERVICE_PAUSE_SERVICE":
                Log.i(TAG, "Received Pause Foreground Intent");

                // Without a running stream there is nothing to pause, so the command is ignored.
                if (!mIsRunning) {
                    return START_STICKY;
                }

                // A pause that arrives before openTrack has created the track, for example while
                // the stream is still connecting, stops the whole service instead of pausing.
                if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    if (mListener != null) {
                        mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                    }
                    forceStopAll();
                    return START_STICKY;
                }

                // Setting this before the track is paused also tells the player thread not to
                // start playback, and makes the notification show a Play button.
                mIsPausing = true;
                mAudioTrack.pause();
                if (mListener != null) {
                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");
                }
                changeNotificationState(pendingIntent, pendingPlayerIntent);
                break;

            case "FOREGROUND_SERVICE_RESUME_SERVICE":
                Log.i(TAG, "Received Resume Foreground Intent");

                if (!mIsRunning) {
                    return START_STICKY;
                }

                if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    if (mListener != null) {
                        mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                    }
                    forceStopAll();
                    return START_STICKY;
                }

                // Clearing the flag before play() keeps the player thread from treating the track
                // as paused.
                mIsPausing = false;
                mAudioTrack.play();

                if (mListener != null) {
                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");
                }
                changeNotificationState(pendingIntent, pendingPlayerIntent);
                break;


            // The notification button toggles between pause and play through the same checks as
            // the explicit commands.
            case "FOREGROUND_SERVICE_PLAYER_ACTION":
                Log.i(TAG, "Clicked Play/Pause");
                if (!mIsRunning) {
                    return START_STICKY;
                }

                if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    if (mListener != null) {
                        mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                    }
                    forceStopAll();
                    return START_STICKY;
                }
                // The new state decides the branch: for example, false becomes true, so the track
                // pauses and listeners receive PAUSED.
                mIsPausing = !mIsPausing;
                if (mIsPausing) {
                    mAudioTrack.pause();
                    if (mListener != null) {
                        mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");
                    }
                } else {
                    mAudioTrack.play();
                    if (mListener != null) {
                        mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");
                    }
                }

                // Rebuilds the notification so the button shows the opposite action.
                changeNotificationState(pendingIntent, pendingPlayerIntent);
                break;
        }
        return START_STICKY;
    }

    /**
     * Builds a fresh notification rather than editing the current one, so the station name and
     * logo replace any "Now playing" text and cover until the next title arrives.
     */
    private void changeNotificationState(PendingIntent pendingIntent, PendingIntent pendingPlayerIntent) {
        Bitmap icon;
        icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.radio_logo);

        mNotificationBuilder = new NotificationCompat.Builder(this, "radio_channel")
                .setContentTitle(Info.StationName)
                .setTicker(Info.StationName)
                .setContentText(Info.StationName)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(mIsPausing ?
                                android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        mIsPausing ? "Play" : "Pause", pendingPlayerIntent);

        // Posting under the foreground id replaces the ongoing notification in place.
        mNotificationManager.notify(101, mNotificationBuilder.build());
    }

    /**
     * Used when the track is unusable or the stream has ended; it stops the music, leaves the
     * foreground, stops the service and removes the notification, and any exception from the
     * service calls is printed so the cancel still runs.
     */
    private void forceStopAll() {
        Log.i(TAG, "FORCE_STOP_ALL");

        stopMusic();
        try {
            stopForeground(true);
            stopSelf();
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
        mNotificationManager.cancel(101);
    }

    @Override
    public void onDestroy() {
        // stopMusic null-checks the call and the track, so calling it again after a stop command
        // is harmless; listeners then receive STOPPED.
        super.onDestroy();
        Log.i(TAG, "In onDestroy");
        stopForeground(true);
        stopMusic();
        if (mListener != null) {
            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder.
        return mBinder;
    }

    /**
     * Updates the notification with the current cover art and stream title
     *
     * @param streamTitle title shown as "Now playing"
     */
    private void initNotificationWithCover(String streamTitle) {

        // When song art is present, album art is cleared, so the song art becomes the icon and the
        // album branch below is skipped; with neither, the station logo is used.
        if (mLargeSongArt != null) {
            mLargeAlbumArt = null;
            mBlurLargeSongArt = MIFastBlur.doBlur(mLargeSongArt, 40, false);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(mLargeSongArt, 100, 100, false);
            mNotificationBuilder.setLargeIcon(scaledBitmap);
        }

        mNotificationBuilder.setContentText(mArtist + " - " + mTrack);

        if (mLargeAlbumArt != null) {
            mBlurLargeAlbumArt = MIFastBlur.doBlur(mLargeAlbumArt, 40, false);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(mLargeAlbumArt, 100, 100, false);
            mNotificationBuilder.setLargeIcon(scaledBitmap);
        } else if (mLargeSongArt == null) /* Set the default icon only if we don't have any song art to show */ {
            mBlurLargeAlbumArt = null;
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.radio_logo);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(icon, 100, 100, false);
            mNotificationBuilder.setLargeIcon(scaledBitmap);
        }

        // This replaces the artist and track text set above, so the notification shows the raw
        // title, while the split artist and track still go to the listener; setWhen(0) fixes the
        // notification's time value.
        mNotificationBuilder.setContentText("Now playing: " + streamTitle).setWhen(0);
        mNotificationManager.notify(101, mNotificationBuilder.build());

        if (mListener != null) {
            mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
        }
    }

    /**
     * Lets a client that binds late catch up: the status is always sent, buffer fill only after
     * playback has started and been measured, and metadata only after a title has arrived.
     */
    public void broadcastCurrentState() {
        Log.d(TAG, "broadcastCurrentState");
        if (mListener != null) {
            mListener.onPlayerStatusChanged(mIsRunning ? "FOREGROUND_SERVICE_PLAYER_STARTED" : "FOREGROUND_SERVICE_PLAYER_STOPPED");
            if (mIsRunning && mIsPlaying && mAudioBufferSizeMs != 0 && mAudioBufferCapacityMs != 0) {
                mListener.onPlayerPCMFeedBufferChanged(true, mAudioBufferSizeMs, mAudioBufferCapacityMs);
            }

            if (!TextUtils.isEmpty(mKey) && !TextUtils.isEmpty(mValue)) {
                mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
            }
        }
    }

    /**
     * Assigning mPlayerThread before start() guarantees the new thread already sees itself as
     * current at its first check.
     */
    private void playMusic(String url) {
        stopMusic();
        mIsRunning = true;
        mPlayerThread = new Thread(() -> playStream(url), "radio-player");
        mPlayerThread.start();
    }

    /**
     * Synchronised with openTrack, so a track is either created before this runs, and released
     * here, or openTrack sees the null thread and creates none; clearing mPlayerThread ends the
     * old loop.
     */
    private synchronized void stopMusic() {
        mIsRunning = false;
        mIsPlaying = false;
        mIsPausing = false;
        mPlayerThread = null;
        if (mCall != null) {
            mCall.cancel();
            mCall = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Runs on the player thread: reads the station, decodes its MP3 audio into mAudioTrack,
     * filling one second of the track's buffer before it plays, and hands its stream titles on.
     */
    private void playStream(String url) {
        // The thread's identity is captured so every later check and posted callback can tell
        // whether this run has been superseded.
        Thread player = Thread.currentThread();
        // Icy-MetaData: 1 asks the server to interleave stream metadata, and a server that agrees
        // returns icy-metaint, the number of audio bytes between metadata blocks.
        Call call = new OkHttpClient().newCall(new Request.Builder().url(url).header("Icy-MetaData", "1").build());
        mCall = call;
        try (Response response = call.execute()) {
            InputStream audio = response.body().byteStream();
            String metaInt = response.header("icy-metaint");
            if (metaInt != null) {
                // The wrapper is added only when the header exists; a malformed value makes
                // parseInt throw, which lands in the catch and stops playback.
                audio = new IcyInputStream(audio, Integer.parseInt(metaInt), player);
            }
            Bitstream bitstream = new Bitstream(audio);
            Decoder decoder = new Decoder();
            AudioTrack track = null;
            long writtenFrames = 0;
            Header frame;
            // The loop ends when this thread is no longer current or the bitstream has no more
            // frames.
            while (mPlayerThread == player && (frame = bitstream.readFrame()) != null) {
                SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(frame, bitstream);
                bitstream.closeFrame();
                int rate = pcm.getSampleFrequency();
                int channels = pcm.getChannelCount();
                // The buffer length counts 16-bit samples across all channels, so dividing by
                // channels gives frames: a stereo frame of 2304 samples gives 1152.
                int frames = pcm.getBufferLength() / channels;
                // The track is opened on the first decoded frame, since rate and channel count are
                // known only then; null means stopMusic has already run, so the loop exits.
                if (track == null && (track = openTrack(player, rate, channels)) == null) {
                    break;
                }
                // Each short becomes two little-endian bytes for the byte-array write below.
                byte[] bytes = new byte[pcm.getBufferLength() * 2];
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm.getBuffer(), 0, pcm.getBufferLength());
                // Playback starts when this frame would take the total past one second: at 44100
                // Hz with 1152-frame MP3 frames, 38 frames make 43776 and the 39th would make
                // 44928 > 44100, so play() comes before that write. Without it, the one-second
                // buffer would fill and the blocking write below would never return.
                if (!mIsPlaying && writtenFrames + frames > rate) {
                    if (!mIsPausing) {
                        track.play();
                    }
                    mIsPlaying = true;
                    onMainThread(player, () -> {
                        if (mListener != null) {
                            mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STARTED");
                        }
                    });
                }
                track.write(bytes, 0, bytes.length);
                writtenFrames += frames;
                // A snapshot for the lambda, so the posted update reports the state at the time of
                // this write.
                boolean playing = mIsPlaying;
                // Written frames minus frames already played, in milliseconds: 44928 written with
                // the head at 0 gives 44928 * 1000 / 44100 = 1018.
                int bufferSizeMs = (int) ((writtenFrames - track.getPlaybackHeadPosition()) * 1000 / rate);
                // Stored only while playing, so broadcastCurrentState never reports the fill of a
                // stream that is still buffering.
                if (playing) {
                    mAudioBufferSizeMs = bufferSizeMs;
                }
                onMainThread(player, () -> {
                    if (mListener != null) {
                        mListener.onPlayerPCMFeedBufferChanged(playing, bufferSizeMs, mAudioBufferCapacityMs);
                    }
                });
            }
        } catch (Exception e) {
            // Cancellation by stopMusic, network failures and decoder errors all end up here.
            Log.w(TAG, "Stream ended: " + e);
        }
        // The station ended the stream or could not be reached
        onMainThread(player, () -> {
            // This runs only if this thread is still current, so a stream that stopMusic ended or
            // playMusic replaced does not tear down the newer one.
            if (mListener != null) {
                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
            }
            forceStopAll();
        });
    }

    /**
     * Creates the track only if this thread is still current, under the same lock as stopMusic.
     */
    private synchronized AudioTrack openTrack(Thread player, int rate, int channels) {
        if (mPlayerThread != player) {
            return null;
        }
        // The buffer below is rate * channels * 2 bytes, which is one second of 16-bit audio, for
        // example 176400 bytes at 44100 Hz stereo; hence 1000 ms.
        mAudioBufferCapacityMs = 1000;
        // Any channel count other than 1 is treated as stereo.
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, rate * channels * 2, AudioTrack.MODE_STREAM);
        return mAudioTrack;
    }

    // Runs work of the player thread on the main thread, while that thread still plays.
    private void onMainThread(Thread player, Runnable work) {
        // The check runs when the main thread executes the work, not when it is posted, so work
        // queued before stopMusic is dropped.
        mMainHandler.post(() -> {
            if (mPlayerThread == player) {
                work.run();
            }
        });
    }

    /** Hands on the audio of an ICY stream, taking out the metadata block that follows every metaInt audio bytes. */
    private class IcyInputStream extends FilterInputStream {
        /**
         * Matches key='value'; pairs with a non-greedy value, so StreamTitle='A - B';StreamUrl='';
         * yields two matches and each value ends at its first ';.
         */
        private final Pattern mField = Pattern.compile("(\\w+)='(.*?)';");
        private final int mMetaInt;
        private final Thread mPlayer;
        /**
         * Audio bytes left before the next metadata block; it starts at metaInt because the stream
         * begins with audio.
         */
        private int mAudioLeft;

        IcyInputStream(InputStream in, int metaInt, Thread player) {
            super(in);
            mMetaInt = mAudioLeft = metaInt;
            mPlayer = player;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // At a boundary, one length byte times 16 gives the block size: 2 means 32 bytes, and
            // 0, or -1 at end of stream, means an empty block; readFully throws if the stream ends
            // inside a block.
            if (mAudioLeft == 0) {
                byte[] block = new byte[Math.max(in.read(), 0) * 16];
                new DataInputStream(in).readFully(block);
                Matcher field = mField.matcher(new String(block, StandardCharsets.UTF_8));
                while (field.find()) {
                    // Only StreamTitle is used; each title is posted to the main thread, where the
                    // artist and track are split and the notification is updated.
                    if (field.group(1).equals("StreamTitle")) {
                        String key = field.group(1);
                        String title = field.group(2);
                        onMainThread(mPlayer, () -> {
                            mKey = key;
                            mValue = title;
                            mArtist = getArtistFromStreamTitle(title);
                            mTrack = getTrackFromStreamTitle(title);
                            initNotificationWithCover(title);
                        });
                    }
                }
                mAudioLeft = mMetaInt;
            }
            // Reads never cross the boundary, so metadata bytes never reach the MP3 decoder.
            int n = in.read(b, off, Math.min(len, mAudioLeft));
            // A -1 at end of stream leaves the count unchanged.
            mAudioLeft -= Math.max(n, 0);
            return n;
        }
    }

    /**
     * "Artist - Song" splits at the dash at index 7 and gives "Artist"; a dash at index 0, or
     * none, falls back to the first colon, and with neither the whole title is returned.
     */
    private String getArtistFromStreamTitle(String streamTitle) {
        String artist;
        //slice the string at the first occurrence of "-"
        int sliceAt = streamTitle.indexOf("-");
        if (sliceAt <= 0) {
            //otherwise slice the string at the first occurrence of ":"
            sliceAt = streamTitle.indexOf(":");
        }

        if (sliceAt > 0) {
            artist = streamTitle.substring(0, sliceAt); //slice from 0 to the separator
        } else {
            artist = streamTitle;
        }
        return artist.trim();
    }

    private String getTrackFromStreamTitle(String streamTitle) {
        String track;
        // Adding 1 turns a missing dash (-1) into 0, which selects the colon fallback; a dash at
        // index 0 gives 1 and is used here, unlike in the artist split.
        int sliceAt = streamTitle.indexOf("-") + 1;
        if (sliceAt <= 0) {
            //otherwise slice the string after the first occurrence of ":"
            sliceAt = streamTitle.indexOf(":") + 1;
        }

        if (sliceAt > 0) {
            track = streamTitle.substring(sliceAt);
        } else {
            track = streamTitle;
        }

        // A parenthesis after the separator ends the track: "Artist - Song (Live)" has sliceAt 8
        // and "(" at 14, giving " Song ", trimmed to "Song".
        int temp = streamTitle.indexOf("(");
        if (temp > 0 && sliceAt <= temp) {
            track = streamTitle.substring(sliceAt, temp);
        }

        // The bracket cut runs after the parenthesis cut and replaces it, so when a "(" comes
        // before a "[" the parenthesised part stays in the track.
        temp = streamTitle.indexOf("[");
        if (temp > 0 && sliceAt <= temp) {
            track = streamTitle.substring(sliceAt, temp);
        }
        return track.trim();
    }

    /**
     * Returns an ARGB_8888 bitmap of the same size with bmp drawn at the origin.
     */
    private Bitmap blurBitmap(Bitmap bmp) {
        // Create another bitmap that will hold the results of the filter.
        Bitmap blurredBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blurredBmp);
        canvas.drawBitmap(bmp, 0, 0, null);
        return blurredBmp;
    }

    /**
     * Replaces any earlier listener; the player thread's callbacks reach it on the main thread
     * through onMainThread.
     */
    public void setOnForegroundServiceListener(OnForegroundServiceListener listener) {
        mListener = listener;
    }


    private OnForegroundServiceListener mListener;

    /**
     * Status strings sent are STARTED, PAUSED, RESUMED and STOPPED, each prefixed
     * FOREGROUND_SERVICE_PLAYER_.
     */
    public interface OnForegroundServiceListener {
        void onPlayerMetadataChanged(String artist, String track, Bitmap largeSongArt, Bitmap blurLargeSongArt, Bitmap largeAlbumArt, Bitmap blurLargeAlbumArt);

        /**
         * isEnabled is false while the stream is still buffering before playback starts.
         */
        void onPlayerPCMFeedBufferChanged(boolean isEnabled, int bufferSizeMs, int bufferCapacityMs);

        void onPlayerStatusChanged(String status);
    }
}
