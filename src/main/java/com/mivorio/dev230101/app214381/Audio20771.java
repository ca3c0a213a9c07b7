/*
 * Runs a soundboard screen that lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, with an AudioCacheService bound alongside for downloads, cached files and
 * per-track state. The playlist is either built in onCreate from the track resource arrays or,
 * when it is expandable, loaded or expanded by Audio20771_PlaylistManager. The manager answers
 * with local broadcasts that PlaylistManagerReceiver turns into the playlist field, a service
 * update and a redrawn list. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so the service fields are only live between those two calls
 * and every use checks them for null. Context menu actions set a track as ringtone, notification
 * or alarm sound after a write-settings and storage permission chain, or share, download, cancel,
 * reset, delete or inspect it, and the inspection dialogs survive recreation through the saved
 * instance state.
 */
package com.mivorio.dev230101.app214381;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both item listener and context menu
 * listener of TrackListAdapter, which receives this activity three times when refreshPlaylistView
 * creates it.
 */
public class Audio20771 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextListener {
    /**
     * These three codes are used three ways: as context menu group ids in onCreateItemContextMenu,
     * as runtime permission request codes, and as switch keys in requestWritePermissionAndSet and
     * onRequestPermissionsResult. They must stay distinct from each other and from the other group
     * ids that onContextItemSelected handles (4, 6 and 11 to 19).
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_PERMISSIONS = 50;

    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text put in the title view, kept here so it can be saved under "StatusText" and shown
     * again after recreation even though onStop drops the view reference.
     */
    private String statusText;
    /**
     * Set by audioServiceConnection once the bind completes and nulled in onDestroy. Binding is
     * asynchronous, so clicks and broadcasts can arrive while it is still null, and nearly every
     * use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared in onStop or on disconnect.
     */
    private boolean cacheBound;
    /**
     * Live only between the cache bind completing and onStop. While it is null, download and
     * delete requests go to AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A fresh task is created on every cache-service connect; onStop cancels it so the background
     * loop stops reading activity fields.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    // for track info metadata
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so a recreated activity has it again and onPrepareDialog restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the stream metadata failure callback and read by isNewFailedUrl, hence
     * volatile. A live stream whose url equals it is not queried again; the dialog opens with the
     * item's own data instead.
     */
    volatile String lastFailedUrl;

    /**
     * True when Playlist.isExpandable says the list comes from the playlist manager rather than
     * straight from resources. It decides whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both the playlist and the service exist (the service
     * connection or refreshPlaylistView) plays track 0 and clears the flag.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause; onDestroy
     * and onUserLeaveHint only stop playback while it is false.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem; // action item; icon is animated
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu honours
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; when false, onCreateOptionsMenu removes
     * it and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open; cleared by its OK button or cancel, saved and
     * restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * two match on connect, or by the manager's shared playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    private CacheController pendingLoader;
    /**
     * Looked up in onStart and nulled in onStop, so progress updates and position broadcasts only
     * reach it while the activity is started.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;

    // either -1 or index in the "activity_000_classes" res array.
    int activityIndex = -1;
    /**
     * Code of a ringtone, notification or alarm action waiting on a permission, or -1. It is
     * paired with pendingPermissionItem and saved across recreation, so the action can resume
     * after a settings screen or permission prompt returns.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position that pending action applies to, or -1. Every path that ends, refuses or
     * cancels the request resets both fields together.
     */
    private int pendingPermissionItem = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created once and reused by showToastUnconditionally, so a new message replaces the text of
     * the toast on screen instead of queuing another toast.
     */
    private Toast toast = null;
    private int sentinelFlagsA = 0xDFFFFFFF;
    private int sentinelFlagsB = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This keeps onStart and
     * playTrack from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context menu entries; each one is checked when the menu is built and again
     * when its item is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;

    // true to show share item on action bar
    private boolean showShareAction = false;

    /**
     * Flipped on each blinkTimer tick. A tick shows the time view when this is true and hides it
     * when false, so the time alternates visible and invisible from tick to tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; onPause compares it with the current
     * rotation to tell a rotation apart from leaving the screen.
     */
    private int initialRotation = -1;

    // will be -1 or the index of the item in its own playlist we should auto-play
    private int autoPlayTrackIndex = -1;

    /**
     * Called on the main thread after bindService. It either gives the service this screen's
     * playlist or adopts the service's matching one, starts any pending auto-play, and restores
     * the progress and blink display if the service is already part-way through this playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference, and its get() result can be
            // null; the playlist branch below checks for that before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service playlist with no items counts as none and is replaced by this screen's
                // playlist.
                if (p == null || p.getCount() == 0) {
                    // no playlist in the service yet; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(p)) {
                    playlist = p;
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    TrackListAdapter tla = (TrackListAdapter) recyclerView.getAdapter();
                    if (tla != null) {
                        tla.setPlaylist(p);
                    }
                }
                // An explicit auto-play index from the launching intent takes priority over
                // autoStartPending. Both are cleared after use, so a later reconnect does not
                // start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
                // Covers returning or rotating while audio is playing or paused: the fresh views
                // have no progress or blink state until this runs.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    showPlayerState();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag changes; audioService keeps its old reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared "audio_cache.dat" file and queues a merge
     * of this activity's own cache file into it. It then starts CacheSyncTask to reconcile the
     * playlist items with the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            AudioCacheService svc = audioCacheService;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // Cases: with no map loaded, switchCache gets false; with a map under a null or
                // empty name, it gets true; with a map under a different name, that map is stored
                // and saved under its old name first and the switch gets false. A map already
                // under "audio_cache.dat" is left alone.
                if (svc.cacheMap != null) {
                    // if the new filename is different...
                    if (!filename.equals(svc.currentFilename)) {
                        if (svc.currentFilename == null
                                || svc.currentFilename.length() <= 0) {
                            svc.switchCache(filename, true);
                        } else {
                            // save the current map to its file before switching
                            AudioCacheService.putCacheMap(svc.currentFilename, svc.cacheMap);
                            svc.saveCache(svc.currentFilename);
                            svc.switchCache(filename, false);
                        }
                    }
                } else {
                    svc.switchCache(filename, false);
                }
            }
            // merge this activity's own cache file into the shared one
            String oldFilename = "Audio20771_cache.dat";
            // The merge is sent only when isNotFound reports the old file present and it is not
            // already the current cache. AudioCacheLoader gets the file name and the
            // MERGE_AND_DELETE flag as extras.
            if (oldFilename.length() > 0 && !AudioCacheService.isNotFound(svc, oldFilename)
                    && !oldFilename.equals(svc.currentFilename)) {
                Intent mergeIntent = new Intent(svc, AudioCacheLoader.class);
                mergeIntent.putExtra("com.mivorio.dev230101.app214381.extra.FILENAME", oldFilename);
                mergeIntent.putExtra("com.mivorio.dev230101.app214381.extra.MERGE_AND_DELETE", true);
                svc.startService(mergeIntent);
            }
            // The activity reference must be set before execute, because doInBackground reads the
            // activity's playlist and service fields through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio20771.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // pendingLoader is dropped with the connection; audioCacheService itself is only
            // cleared in onStop.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Runs while the service is paused (started by showPlayerState) and is stopped in onStop or
     * when playback resumes. Until the time view has been looked up, a tick does nothing and does
     * not flip blinkVisible.
     */
    private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text. It reschedules itself every
     * 1000 ms only while the service reports playing, so the chain ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is still written to the bar, but the text shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio20771.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
     * only receives while the activity is started. Every action is dropped unless the service's
     * playlist matches this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // ignore if this is not our playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev230101.app214381.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev230101.app214381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev230101.app214381.extra.PLAYER_TYPE", 0);
                showPlayerState();
                return;
            }

            if ("com.mivorio.dev230101.app214381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Falls back to position 0 when the broadcast carries no SEEK_POSITION extra.
                    int position = intent.getIntExtra("com.mivorio.dev230101.app214381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev230101.app214381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // audioService is non-null here because isPlayingThisPlaylist has just checked it.
                showStatusText(audioService.getNowPlayingText());
                return;
            }

            if ("com.mivorio.dev230101.app214381.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev230101.app214381.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast without a message leaves the status text as it was.
                String err = intent.getStringExtra("com.mivorio.dev230101.app214381.extra.ERROR_MESSAGE");
                if (err != null) {
                    showStatusText(err);
                }
                return;
            }
        }
    }

    /**
     * The time follows the position while playing and blinks while paused; the list marks the
     * current track. Run on STATE_CHANGED, and when a new screen (after a rotation) finds the
     * service already playing or paused: once both the service and the playlist are there.
     */
    private void showPlayerState() {
        if (seekBar != null) {
            // A negative duration is clamped to 0, so the bar never gets a negative maximum.
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
            // Removing the callback first keeps a single update chain even when STATE_CHANGED
            // arrives several times in a row.
            seekBar.removeCallbacks(progressUpdater);
            seekBar.post(progressUpdater);
        }
        // Dereferences audioService without a check; every caller first confirms
        // isPlayingThisPlaylist, which requires a bound service.
        if (audioService.isPaused()) {
            blinkTimer.start();
        } else {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // update icon beside list item
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the "REPEAT_MODE" preference, which
     * getRepeatMode reads first. The enum name is stored so loadSavedRepeatMode can turn it back
     * with valueOf. A null or empty message skips the toast, as in the options-menu calls.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev230101.app214381.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the new mode is already stored when
                // onPrepareOptionsMenu or the next repeat press reads it.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastUnconditionally(message);
        }
    }

    /**
     * Null or empty messages show nothing. The toast is created once with empty text, and after
     * that only its text changes before each show.
     */
    private void showToastUnconditionally(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the share sentence for one item: the title, the present metadata in parentheses, the
     * uri for remote items, all passed through the listening_to format. An item without a title
     * falls back to its uri, and a null item gives an empty string inside the format.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Only present parts are joined with ", " in album, artist, year order. Example:
                // title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
                // With none of the three, no parentheses are added.
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist) {

                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items get their uri appended after a space, so the shared text also
                // carries the stream address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the code and item first, so the dialog callbacks and onRequestPermissionsResult can
     * find them. It then asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog when the
     * system wants one. If the permission is already held, it calls setAsSound at once with the
     * type mapped from the code and clears the pending pair.
     */
    private void requestWritePermissionAndSet(int code, int itemId) {
        // check and request permission to write external storage before we can set the selected sound.
        pendingRequestCode = code;
        pendingPermissionItem = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale case only sends the request if the user presses OK. Any other button
            // or a cancel drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                // One listener serves both buttons, so any button other than the positive one
                // clears the pending request.
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request the permission. The result will be received in a callback.
                                ActivityCompat.requestPermissions(Audio20771.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(msg, okCancelListener, cancelListener);
                return;
            }
            // No rationale needed: the request goes out directly, and the pending pair stays set
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
            return;
        }
        // Codes other than the three sound codes set nothing but still clear the pending pair.
        switch (code) {
            case RINGTONE_REQUEST_CODE:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_REQUEST_CODE:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_REQUEST_CODE:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks Audio20771_PlaylistManager to load "Audio20771_playlist.json" with the given maximum
     * age as an extra. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxWorkableAgeInMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.action.LOAD", null,
                this, Audio20771_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev230101.app214381.PlaylistManager.extra.FILENAME",
                "Audio20771_playlist.json");
        loadIntent.putExtra("com.mivorio.dev230101.app214381.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxWorkableAgeInMillisecs);
        startService(loadIntent);
    }

    /**
     * Shared end of a stream fetch and of a failed file fetch. It clears the task state at once,
     * then on the main thread closes progress dialog 3, fills the track info fields and opens
     * dialog 2. Artist, album and year are blanked because this path has no file tags.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    final String sep = System.getProperty("line.separator");
                    String statusInfo = "";

                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // not a shoutcast stream (or server is not responding)
                        trackInfoTitle = item.title;
                    } else {
                        // With a current song, the title becomes item title, a blank line, then
                        // the song, e.g. "Radio" + sep + sep + "Song".
                        if (metadata.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title
                                    + sep + sep + metadata.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines joined by the line separator: online or
                        // offline (any non-zero status counts as online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        statusInfo = getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + sep + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + sep + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners) + sep + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners) + sep + getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    trackInfoShoutcast = statusInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the button constant. A back press
     * or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(final String msg,
                                      final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null or empty path or before the cache service is bound; otherwise checks for a
     * file at the path the cache service resolves.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Looks the time view up on first use and keeps it. A layout without R.id.time_current makes
     * the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // hands the new playlist to the service, keeping the service's current track selected if it is in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkThread();
                Playlist current = playlist;
                boolean same;
                // same is true when the current playlist is the service's own instance or equal to
                // it field by field. Only when they differ is the service's current track carried
                // over into newPlaylist.
                if (current != svcPlaylist) {
                    // The instanceof test also fails for a null current playlist, which therefore
                    // counts as different.
                    if (current instanceof Playlist) {
                        final Playlist other = (Playlist) current;
                        same = EqualsHelper.areEqual(svcPlaylist.source, other.source)
                                && EqualsHelper.areEqual(svcPlaylist.id, other.id)
                                && EqualsHelper.areEqual(svcPlaylist.title, other.title)
                                && EqualsHelper.areEqual(svcPlaylist.folder, other.folder)
                                && EqualsHelper.areEqual(svcPlaylist.order, other.order)
                                && EqualsHelper.areEqual(svcPlaylist.shuffleMap, other.shuffleMap)
                                && EqualsHelper.areEqual(svcPlaylist.repeatMode, other.repeatMode)
                                && EqualsHelper.areEqual(svcPlaylist.currentIndex, other.currentIndex)
                                && EqualsHelper.areEqual(svcPlaylist.items, other.items)
                                && EqualsHelper.areEqual(svcPlaylist.ownerClassName, other.ownerClassName);
                    } else {
                        same = false;
                    }
                } else {
                    same = true;
                }
                if (!same) {
                    // A new playlist that does not match the service's playlist is not handed over
                    // at all; the method returns before setPlaylist.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    // If the service index is -1 or points at a different track than the one
                    // playing, the playing item is searched in newPlaylist, first with equals and
                    // then by case-insensitive uri. Example: playing uri "A.mp3" against an entry
                    // "a.mp3" at index 3 gives svcIndex 3.
                    if (svcIndex == -1
                            || !AudioItem.isSameTrack(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        svcIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, j = newPlaylist.items.size(); i < j; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        svcIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (svcIndex == -1) {
                                // fall back to matching by uri
                                String match = currentItem.uri;
                                if (newPlaylist.items != null && match != null) {
                                    for (int i = 0, j = newPlaylist.items.size(); i < j; i++) {
                                        if (match.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            svcIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a valid index is applied; otherwise newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                // The service's playback position is copied whenever the service has a playlist,
                // even when no index was carried over.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            // Also reached when the service had no playlist at all, so a first load always reaches
            // the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app214381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev230101.app214381.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates. A load or expand takes the manager's
     * shared playlist, reapplies this screen's repeat mode and order, syncs the service and
     * redraws the list. A failed load falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if the service is playing our playlist (or none), reload it after the merge.
                boolean reloadIt = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistOrder();

                Playlist p = Audio20771_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    // The loaded playlist's own repeat mode and order are overwritten with the
                    // values from getRepeatMode and getPlaylistOrder.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded playlist is written back through savePlaylistFile, which
                    // also makes it the manager's shared playlist.
                    savePlaylistFile();
                    // syncServicePlaylist returns early without handing the playlist over when it
                    // does not match the service's playlist; this call makes sure the service gets
                    // it whenever reloadIt holds.
                    if (reloadIt) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays, which ends in a
                // PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reloadIt = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistOrder();

                Playlist p = Audio20771_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // Unlike the load branch, nothing is saved here, because expandPlaylist asked
                    // the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (reloadIt) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // stop the spinner in the action bar.
                hideRefreshAction();
                return;
            }
            if ("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusMarker = intent.getStringExtra(
                        "com.mivorio.dev230101.app214381.PlaylistManager.extra.STATUS");
                if (statusMarker != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // LoadStatus name.
                    LoadStatus status = LoadStatus.valueOf(
                            statusMarker);
                    // Only an expansion error stops the action-bar spinner; other statuses are
                    // ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Stores the text before touching the view, so it survives onStop dropping titleView and can
     * be saved in the instance state. The view is looked up again whenever it is needed.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Selects the index in the local playlist. Only if the adapter has an item at that index and
     * the service is bound does it hand the playlist over and send a play intent with the index.
     * titleView is cleared, so the next status text looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev230101.app214381.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            // Without a live connection, the play intent also starts a bind; serviceBindRequested
            // keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Play, pause and stop send intents to the service's class, using action names the service
     * supplies. Previous and next go to the service only when it is playing this playlist;
     * otherwise they just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent startPlayerIntent = new Intent(audioService.getPlayAction(),
                            null, Audio20771.this,
                            audioService.getClass());
                    // Without a playlist, play starts at track index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex()
                            : 0;
                    startPlayerIntent.putExtra("com.mivorio.dev230101.app214381.extra.TRACK_INDEX",
                            trackIndex);
                    startPlayerIntent.putExtra("com.mivorio.dev230101.app214381.extra.PLAYER_TYPE",
                            1);
                    startService(startPlayerIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio20771.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio20771.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio20771.this,
                            audioService.getClass()));
                } else {
                    // not playing this playlist; just move the selection
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio20771.this,
                            audioService.getClass()));
                } else {
                    // not playing this playlist; just move the selection
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistOrder() ==
                        Playlist.PlaylistOrder.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // off > single > all > off...
                Playlist.RepeatMode mode = getRepeatMode();
                // Each press moves one step and stores it through setRepeatMode, which also shows
                // the toast; e.g. OFF becomes ONE_TRACK with the repeating_current_song message.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // the group id selects the action; the item id is the track position.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and a device with a phone radio, as decided
            // by isTelephonyDevice.
            if (ringtoneEnabled && isTelephonyDevice()) {
                menu.add(RINGTONE_REQUEST_CODE, itemId, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_REQUEST_CODE, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_REQUEST_CODE, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Group 4 is the share action handled in onContextItemSelected.
                menu.add(4, itemId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20771_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen: continue the pending request if it was granted.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (canWriteSettings()) {
                // The request is replayed only when both parts are set.
                // requestWritePermissionAndSet then moves on to the storage permission or sets the
                // sound.
                if (pendingRequestCode != -1 &&
                        pendingPermissionItem != -1) {
                    requestWritePermissionAndSet(pendingRequestCode,
                            pendingPermissionItem);
                }
            } else {
                // Write-settings still not allowed: the pending action is dropped.
                pendingRequestCode = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onContextItemSelected_unused() {
    }

    /**
     * Sets up the list, restores track info, menu and permission state from the saved bundle, and
     * reads the auto-play index from the intent. It then obtains a playlist: from the manager when
     * the list is expandable, built from resources otherwise, or not at all while the manager is
     * still busy and will broadcast the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20771_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class's position in activity_000_classes by comparing full names. Example:
        // package name "p" and entry "Audio20771" match the class name "p.Audio20771". Without a
        // match it stays -1.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classes.length; i++) {
                if (name.equals(prefix + classes[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A restored trackInfoItem means progress dialog 3 was fetching. It counts as pending,
            // and onPrepareDialog restarts the fetch when the dialog is shown again.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The text is shown again right away, so the title does not go blank after recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Defaults of -1 mean no pending request when the keys are missing.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionItem = savedInstanceState.getInt("PendingPermissionItem", -1);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Used once both the playlist and the service exist, and then reset to -1.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // While the manager is loading or expanding, no new request is sent; the pending broadcast
        // will deliver the playlist.
        if (!Audio20771_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // In the usual case the maximum age passed below is 24 * 3600000 = 86,400,000 ms, one
            // day; otherwise it is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload right away if track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 3600000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four track resource
                // arrays, read as assets, with the stored order and repeat mode. The list is shown
                // before the service connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio20771/playlist_0";
                builder.trackLocation = Playlist.PlaylistBuilder.TrackLocation.ASSET;
                Resources resources = getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio20771_track_files),
                        resources.getStringArray(R.array.Audio20771_track_titles),
                        resources.getStringArray(R.array.Audio20771_track_descriptions),
                        resources.getStringArray(R.array.Audio20771_track_types));
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.order = getPlaylistOrder();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After a recreation the flags come from the bundle; on a fresh start they are derived
            // here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Only an expansion shows the spinner. showRefreshAction defers it when the menu does
            // not exist yet.
            if (Audio20771_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        // Recorded for the rotation check in onPause.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            initialRotation = d.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 the progress of fetching it. Both are managed dialogs
     * whose content is filled or started in onPrepareDialog each time they are shown, including
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                // Clearing the flag means a later recreation does not treat the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: { // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the item, so
                // a recreation does not restart the fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced onto the action bar only when showShareAction is set, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and keeping its
     * reference lets showRefreshAction put a progress bar in it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dispatches on the group id; the item id carries the track position. Groups 1 to 3 go through
     * the write-settings and storage permission chain, and the rest act directly. Unhandled groups
     * go to the superclass, and handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track position, so the item goes to the superclass
        // unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 only records the item and opens progress dialog 3; onPrepareDialog starts the
        // actual metadata fetch.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case RINGTONE_REQUEST_CODE:
                if (ringtoneEnabled) {
                    // From Android 6.0, changing system sounds needs the write-settings grant.
                    // Without it the settings screen is offered first, and onActivityResult
                    // continues from there.
                    if (canWriteSettings()) {
                        requestWritePermissionAndSet(RINGTONE_REQUEST_CODE, itemId);
                    } else {
                        requestSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                    }
                }
                break;

            case NOTIFICATION_SOUND_REQUEST_CODE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionAndSet(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                    } else {
                        requestSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                    }
                }
                break;

            case ALARM_SOUND_REQUEST_CODE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionAndSet(ALARM_SOUND_REQUEST_CODE, itemId);
                    } else {
                        requestSettingsPermission(ALARM_SOUND_REQUEST_CODE, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = describeItem(selected);
                            // When the described text is empty, the share falls back to this
                            // activity's title from TitleHelper.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        TitleHelper.getTitle(this, activityIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // Separate request codes from RequestCodeGenerator keep these
                        // PendingIntents from matching earlier ones for the same action, which
                        // with flags 0 would be reused with their old extras. The auto-play intent
                        // carries the track index, playlist id, manager prefs name, optional title
                        // and a nested intent that loads the playlist file.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev230101.app214381.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev230101.app214381.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev230101.app214381.extra.PLAYER_TYPE", 1);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev230101.app214381.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev230101.app214381.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio20771_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev230101.app214381.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio20771_PlaylistManager.createLoadIntent(this,
                                "Audio20771_playlist.json");
                        playIntent.putExtra("com.mivorio.dev230101.app214381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise an
                            // equivalent DOWNLOAD intent with AUTOPLAY and the auto-play intent
                            // starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev230101.app214381.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Items that are not downloadable or are live streams are skipped without a
                    // message.
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev230101.app214381.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI",
                                    selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev230101.app214381.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadSimple(selected.uri);
                        }
                    }
                }
                break;

            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = selected.uri;
                        // Only queued or downloading entries are cancelled. The cancel intent goes
                        // to FileDownloader with the uri, the current time and the current cache
                        // file name.
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheItemState state = cacheService.cacheMap.getState(uri);
                            if (state == CacheItem.CacheItemState.QUEUED
                                    || state == CacheItem.CacheItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.mivorio.dev230101.app214381.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214381.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app214381.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause and stop apply only when the service is on exactly this track of this
                // playlist; otherwise nothing is sent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: // reset playback position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service's own position is cleared too. For any
                    // other track only the cached position is reset, which needs the cache service
                    // to be bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.clearCurrentPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Same split as downloads: a DELETE intent when the cache service is not
                        // bound, a direct call when it is.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev230101.app214381.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev230101.app214381.extra.FROM_URI",
                                    selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(selected.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops playback when the activity is destroyed for good. During a configuration change
        // configChanging is true, so music keeps playing across a rotation.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null,
                    Audio20771.this,
                    audioService.getClass()));
        }
        // cancel(true) may interrupt the task's worker thread as well as cancelling the task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio20771.this,
                            audioService.getClass()));
                }
                result = true;
                break;

            case R.id.share:
                String text = "";
                // While something is playing or paused, the share text is the now-playing text
                // (unless it is the no_track message) plus the uri for remote items. Otherwise it
                // describes the selected playlist item.
                if (audioService != null && audioService.isPlayingOrPaused()) {

                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0
                            // and not the "no item" message for unstarted audio
                            && !name.equals(getString(
                            R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                // Falls back to this activity's title when nothing above produced text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            TitleHelper.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Shuffle items are reported unhandled and go to the superclass.
                result = false;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can scroll back once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop playback when leaving, unless this pause is only for a rotation
        if (audioService != null && audioService.isPlaying()) {
            Display d = ((WindowManager) getSystemService(
                    WINDOW_SERVICE)).getDefaultDisplay();
            if (d != null) {
                int newRotation = d.getRotation();
                // Example: opened at rotation 0 and still at 0 means the user is leaving, so
                // playback stops. At rotation 1 the pause is taken as part of a rotation, and
                // playback goes on.
                if (initialRotation == newRotation) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            Audio20771.this,
                            audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Reset on every pause so that only a retain call made after this pause can mark the next
        // destroy as a configuration change.
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the track info fields, hiding each heading, line and text group whose
     * value is empty. For dialog 3 it starts the matching metadata task: a url task for live
     * streams, an asset task for asset tracks and a file task for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info dialog
                // Without the flag or the inflated view there is nothing to fill.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // An empty or null artist hides heading, line and text together; album, year,
                // stream status and description below follow the same rule.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout and restores the saved
                            // offset; onTrackInfoLoaded and the file listener set it to 0 for a
                            // fresh dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                return;

            case 3: // Getting track info
                // Nothing to fetch: the dialog is removed from a posted runnable rather than from
                // inside its own prepare call.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = trackInfoItem;
                if (item.trackType.isLiveStream()) {
                    // don't retry a stream url whose metadata lookup already failed
                    if (isNewFailedUrl(item.uri)) {
                        trackInfoItem = item;
                        OnStreamMetadataListener streamListener = new OnStreamMetadataListener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                onTrackInfoLoaded(item, metadata);
                            }

                            @Override
                            public void onMetadataFailed(String failedUrl) {
                                // Remembering the url means the next info request for the same
                                // stream skips the network and opens the dialog with the item's
                                // own data.
                                lastFailedUrl = failedUrl;
                                onTrackInfoLoaded(item, StreamMetadata.empty());
                            }
                        };
                        UrlMetadataTask urlTask = new UrlMetadataTask(streamListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Already failed before: show the dialog straight away with just the item's
                    // title and description.
                    onTrackInfoLoaded(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                OnFileMetadataListener fileListener = new OnFileMetadataListener() {
                    @Override
                    public void onMetadataLoaded(String title, String artist, String album, String year) {
                        // Unlike the stream path, file metadata fills artist, album and year, and
                        // a missing title falls back to the item's title.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    @Override
                    public void onMetadataFailed() {
                        onTrackInfoLoaded(item, null);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        // A dialog restored after a recreate gets here before the playlist is back;
                        // the shared playlist has the folder meanwhile.
                        Playlist owner = playlist != null ? playlist : Audio20771_PlaylistManager.getSharedPlaylist();
                        String folder = owner != null ? owner.folder : null;
                        // Example: folder "sounds" and uri "a.mp3" open the asset "sounds/a.mp3";
                        // a null or empty folder opens the uri as it is.
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    onTrackInfoLoaded(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any track that is neither a live stream nor an asset is read by its uri through
                // FileMetadataTask.
                FileMetadataTask fileTask = new FileMetadataTask(fileListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
        }
    }

    /**
     * Checks the submenu item for the stored repeat mode; OFF and any other mode map to
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(
                R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(
                        modeId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code says which sound type to set for the stored item. An empty result array, as
     * when the prompt is interrupted, or a denial sets nothing. The pending pair is cleared in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For expandable playlists, acts on the manager's last status when the user comes back.
     * EXPANDED expands again, and SAVED reloads the file, accepting data up to one day (86,400,000
     * ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            LoadStatus status =
                    Audio20771_PlaylistManager.readStatus(
                            this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(24 * 3600000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Android calls this when the activity is being recreated for a configuration change; the
        // flag keeps onDestroy from stopping playback.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The scroll offset is read from the
     * live view and written only while dialog 2 is showing; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingPermissionItem", pendingPermissionItem);
    }

    /**
     * Binds the audio service once per start cycle (SoundboardService with player type 1), binds
     * the cache service on every start, and registers the three receivers. Each receiver field
     * doubles as the registered flag that onStop clears.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get current playback mode from preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the local service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindServiceIntent = new Intent("com.mivorio.dev230101.app214381.soundboard.action.START",
                    null, this, SoundboardService.class);
            bindServiceIntent.putExtra("com.mivorio.dev230101.app214381.extra.PLAYER_TYPE", 1);
            bindService(bindServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // One cache bind per onStart is matched by the unbind that onStop always performs.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        // Looked up again here because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev230101.app214381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app214381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync and unbinds both services. It stops the blink, unregisters the receivers,
     * drops view references and finally removes the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio20771_PlaylistManager.isSavingOrExpanding(
                this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service, also when its bind has not connected yet or it disconnected
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;
        blinkTimer.stop();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int darkest, int lightest) {
        // A darkest value of -1 is ignored, and the previous colour is kept.
        if (darkest != -1) {
            toolbarSwatch = darkest;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // stop playback when the user leaves, unless this is a configuration change
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio20771.this,
                        audioService.getClass()));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist. It
     * restores the scroll position, restores the player display if the service is mid-playback on
     * this list, and then resolves any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter trackListAdapter =
                    new TrackListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(trackListAdapter);
        } else {
            TrackListAdapter tla = (TrackListAdapter) recyclerView.getAdapter();
            if (tla != null) {
                tla.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (isPlayingThisPlaylist() && !audioService.isStopped()) {
            showPlayerState();
        }
        // start a pending auto-play only if the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            boolean thisPlaylist = false;
            if (autoPlayTrackIndex >= 0) {
                thisPlaylist = playlist.matches(audioService.getPlaylist());
                // Example: the service is paused on another screen's playlist and
                // autoPlayTrackIndex is 2, so track 2 plays. If it is paused on this playlist, the
                // pause is kept and only the index is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!autoStartPending) {
                // No auto-play pending: return before clearing autoStartPending.
                return;
            } else {
                thisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !thisPlaylist)) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * The manager takes the playlist from its shared slot, so setSharedPlaylist must run before
     * startService sends the SAVE request.
     */
    private void savePlaylistFile() {
        Intent savePlaylist = new Intent("com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.action.SAVE",
                null, this, Audio20771_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev230101.app214381.PlaylistManager.extra.FILENAME",
                "Audio20771_playlist.json");
        Audio20771_PlaylistManager.setSharedPlaylist(
                playlist);
        startService(savePlaylist);
    }

    /**
     * Sends the resource array ids rather than their strings and asks for a save after expanding.
     * It seeds the manager's shared playlist with one built without tracks that carries this
     * screen's name, order, repeat mode and owner. The result returns as PLAYLIST_EXPANDED, and
     * the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent(
                "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio20771_PlaylistManager.class);
        expandPlaylist.putExtra("com.mivorio.dev230101.app214381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio20771_track_files);
        expandPlaylist.putExtra("com.mivorio.dev230101.app214381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio20771_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev230101.app214381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio20771_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev230101.app214381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio20771_track_types);
        expandPlaylist.putExtra("com.mivorio.dev230101.app214381.PlaylistManager.extra.FILENAME",
                "Audio20771_playlist.json");
        expandPlaylist.putExtra("com.mivorio.dev230101.app214381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                this);
        builder.name =
                "Audio20771/playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.order = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio20771_PlaylistManager.setSharedPlaylist(builder.build());
        startService(expandPlaylist);
        showRefreshAction();
    }

    private boolean isPlayingThisPlaylist() {
        // A missing service or playlist counts as not playing this playlist.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Defaults to the top row, index 0, when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row. A result of -1, when no row is fully visible, is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private Playlist.PlaylistOrder getPlaylistOrder() {
        return Playlist.PlaylistOrder.SEQUENTIAL != null ?
                Playlist.PlaylistOrder.SEQUENTIAL :
                playlist != null ? playlist.order :
                        audioService != null ? audioService.getPlaylistOrder() :
                                Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev230101.app214381.SoundBoardActivity",
                Context.MODE_PRIVATE);
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rval = loadSavedRepeatMode();
        // The stored preference wins whenever prefs is available; the playlist and service values
        // only matter when it is null.
        return rval != null ? rval :
                playlist != null ? playlist.repeatMode :
                        audioService != null ? audioService.getRepeatMode() :
                                Playlist.RepeatMode.OFF;
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestSettingsPermission(int requestCode, int itemId) {
        // ask the user to allow modifying system settings before we can set the sound
        pendingRequestCode = requestCode;
        pendingPermissionItem = itemId;
        String permTitle = getString(
                R.string.write_settings_permission_request);
        showPermissionDialog(permTitle, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog,
                                      int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // the result will be received in onActivityResult.
                        Intent permissionIntent =
                                new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(
                                Uri.parse("package:com.mivorio.dev230101.app214381"));
                        // onActivityResult matches REQUEST_PERMISSIONS and replays the pending
                        // pair if the grant was given.
                        startActivityForResult(permissionIntent, REQUEST_PERMISSIONS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private boolean isNewFailedUrl(String url) {
        // A null url counts as already failed, so onPrepareDialog skips the fetch for items
        // without one.
        return url != null && !url.equals(lastFailedUrl);
    }

    private boolean isTelephonyDevice() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Read-only media counts as not mounted here, unlike CacheSyncTask, which accepts both
        // states.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Checks storage, playlist, item, live stream and, for ringtones, a phone radio, and shows a
     * toast for the first check that fails. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int itemPosition, int type) {
        String typeName;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemPosition) ?
                        playlist.getItem(
                                itemPosition) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        typeName = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isTelephonyDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.mivorio.dev230101.app214381.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtone.putExtra("com.mivorio.dev230101.app214381.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtone.putExtra("com.mivorio.dev230101.app214381.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtone);
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            typeName = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(final int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Puts an indeterminate ProgressBar in as the refresh item's action view. Before the menu
     * exists, it records the request in startProgressWhenReady for onCreateOptionsMenu instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            // start the progress once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Removing the action view brings back the plain refresh icon, and any deferred spinner
     * request is dropped too.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with the service's
     * playback state, off the main thread, then redraws the list if anything changed. It reads the
     * activity's fields through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio20771 activity;

        @Override
        protected final Boolean doInBackground(Object[] param) {
            Playlist currentPlaylist = activity.playlist;
            boolean changedSomething = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as mounted for the file existence checks.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean dataEnabled = NetworkUtils.isDataEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the later state checks also require isThisPlaylist before treating a row
                    // as current.
                    boolean isThisPlaylist =
                            activity.playlist.matches(
                                    activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            isThisPlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    // The loop tests isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0, j = activity.playlist.getCount(); i < j
                            && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // compare uris without their query strings
                            boolean isCurrentItem =
                                    currentItem != null && item.uri != null &&
                                            currentItem.uri != null &&
                                            AudioItem.stripQuery(
                                                    item.uri).equalsIgnoreCase(
                                                    AudioItem.stripQuery(
                                                            currentItem.uri));
                            if (activity.audioCacheService.hasItem(
                                    uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        uri);
                                if (cacheItem.persistent) {
                                    boolean exists = mounted &&
                                            activity.cachedFileExists(
                                                    cacheItem.filePath);

                                    // a persistent item whose file is gone is no longer persistent
                                    if (!exists) {
                                        activity.audioCacheService.setItemPersistent(
                                                uri,
                                                false);
                                        changedSomething = true;
                                    }
                                } else {
                                    // A downloaded entry that is not yet persistent becomes
                                    // persistent when its file exists. It is reset to NONE when
                                    // the file is missing or storage is not mounted.
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean exists = mounted &&
                                                activity.cachedFileExists(
                                                        cacheItem.filePath);
                                        if (exists) {
                                            activity.audioCacheService.setItemPersistent(
                                                    uri,
                                                    true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                    uri,
                                                    CacheItem.CacheItemState.NONE);
                                        }
                                        changedSomething = true;
                                    }
                                }
                                CacheItem.CacheItemState currentState = cacheItem.state;
                                // With data enabled, queued items that are downloadable and not
                                // live streams are started. A PLAYING or STREAMING mark on
                                // anything other than the service's current item becomes STOPPED.
                                if (dataEnabled && currentState ==
                                        CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.audioCacheService.downloadSimple(
                                                    item.uri);
                                        }
                                    }
                                } else if ((currentState ==
                                        CacheItem.CacheItemState.PLAYING ||
                                        currentState ==
                                                CacheItem.CacheItemState.STREAMING)) {
                                    if (!isThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.CacheItemState.STOPPED);
                                        changedSomething = true;
                                    }
                                }
                            }
                            // mirror the service's state for the current item
                            if (isThisPlaylist && isCurrentItem) {
                                CacheItem.CacheItemState newState = null;
                                // Playing maps to STREAMING or PLAYING depending on isStreaming,
                                // and paused maps to PAUSED; a stopped service leaves the entry
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    newState =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheItemState.STREAMING :
                                                    CacheItem.CacheItemState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, newState);
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file and persistence checks run;
                    // playback states are left as they are.
                    for (int i = 0, j = activity.playlist.getCount(); i < j
                            && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(
                                    uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        uri);
                                if (cacheItem.persistent) {
                                    boolean exists = mounted &&
                                            activity.cachedFileExists(
                                                    cacheItem.filePath);

                                    if (!exists) {
                                        activity.audioCacheService.setItemPersistent(
                                                uri,
                                                false);
                                        changedSomething = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean exists = mounted &&
                                                activity.cachedFileExists(
                                                        cacheItem.filePath);
                                        if (exists) {
                                            activity.audioCacheService.setItemPersistent(
                                                    uri,
                                                    true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                    uri,
                                                    CacheItem.CacheItemState.NONE);
                                        }
                                        changedSomething = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changedSomething;
        }

        @Override
        protected final void onPostExecute(Boolean b) {
            // A cancelled task, a run that changed nothing or a missing list view skips the
            // redraw.
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
