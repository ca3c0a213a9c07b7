/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept as a LoadStatus in a field and in
 * SharedPreferences, so other components can poll it through the static helpers. A successful load
 * or expand stores its result in the static sharedPlaylist; a later EXPAND or SAVE reads it from
 * there. Cancel intents are handled in onStartCommand on the main thread, which sets flags and
 * cancels fileCache or expander; the worker checks these after each long step.
 */
package com.mivorio.dev230101.app214381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20771_PlaylistManager extends IntentService {

    /**
     * Mirrors the last setStatus value. broadcastError and the not-loaded broadcast read it, so it
     * must be set before either is sent.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared in this class. Once set, LOAD
     * and EXPAND jobs in this instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The PlaylistFile of the current load or save. It is held in a field so onStartCommand and
     * onDestroy, running on the main thread, can mark it CANCELLED while the worker is inside load
     * or save.
     */
    private volatile Playlist.PlaylistFile fileCache;
    /**
     * Builder of the current expand, kept in a field for the same cross-thread cancellation as
     * fileCache.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
     * it, so results stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist published by the last successful load or expand, or by setSharedPlaylist. EXPAND
     * and SAVE take their input from it, and it is null until one of these assigns it.
     */
    private static Playlist sharedPlaylist;

    /**
     * onHandleIntent dispatches on exact string equality; any other action is ignored.
     */
    public final static String ACTION_LOAD = "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.action.EXPAND";

    public final static String ACTION_CANCEL = "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts; every one is sent with CATEGORY_DEFAULT through broadcastManager.
     */
    public final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_ERROR = "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.ERROR";

    public final static String ACTION_SAVE = "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.action.SAVE";
    public final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public final static String EXTRA_FILENAME = "com.mivorio.dev230101.app214381.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214381.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Maximum age of a stored file for LOAD. If the extra is absent, the default is 86400000 ms
     * (24 hours); 0 or less turns the check off.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app214381.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource IDs of the four string arrays used by EXPAND; an absent extra reads as 0.
     */
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app214381.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app214381.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app214381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app214381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app214381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries LoadStatus.name(), which readers can turn back with LoadStatus.valueOf.
     */
    public final static String EXTRA_STATUS = "com.mivorio.dev230101.app214381.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file that readStatus and writeStatus use for the persisted
     * status.
     */
    private final static String PREFS_KEY =
            "com.mivorio.dev230101.app214381.Audio20771.PlaylistManager";
    private final static String KEY_STATUS = "STATUS";

    /**
     * Lets package code publish a playlist, so that a later EXPAND or SAVE has something to work
     * on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public static String getPrefsName() {
        return PREFS_KEY + ".";
    }

    public Audio20771_PlaylistManager() {
        super("Audio20771_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio20771_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Called on the worker thread, one queued intent at a time in arrival order, so jobs never
     * overlap. A null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Written first so pollers see LOADING even while the file read is in progress.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null name is left out of the error broadcast by broadcastError; an empty name
                // is still included.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load even when it succeeded, so a cancelled job never
                    // replaces sharedPlaylist. The status written here overwrites FRESH or STALE
                    // from loadPlaylist.
                    if (cancelled
                            ||
                                    ((fileCache != null && fileCache.isCancelled()) ||
                                            expander != null && expander.isCancelled())
                            ) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        //If no playlist could be loaded, report it with the current status;
                        //otherwise broadcast the loaded playlist.
                        if (playlist == null) {
                            // At this point status is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING. It can also still be LOADING when the file ended
                            // neither COMPLETE nor cancelled and no exception was thrown.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            //Set the playlist to the shared playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so any receiver that calls
                            // getSharedPlaylist gets the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // Copied to a local so a concurrent setSharedPlaylist cannot change the source
                // partway through the expand.
                Playlist channelPlaylist = sharedPlaylist;
                String playlistId;
                Playlist expandedPlaylist = null;

                if(channelPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = channelPlaylist.id;
                    // getStringArray rejects ID 0 with Resources.NotFoundException, which is not
                    // caught here.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. It then reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    //Expand the tracks if the job isn't cancelled; a cancel is reported below
                    if (cancelled) {
                        expandedPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field before addTracks runs, so a cancel arriving
                            // during the build can reach it.
                            expander = new Playlist.PlaylistBuilder(
                                    channelPlaylist.id, channelPlaylist.title);
                            final String[] files = res.getStringArray(filesArrayId);
                            final String[] titles = res.getStringArray(titlesArrayId);
                            final String[] descriptions = res.getStringArray
                                    (descriptionsArrayId);
                            final String[] trackTypes = res.getStringArray
                                    (trackTypesArrayId);
                            // Copies the channel playlist's settings, options, metadata and extras
                            // onto the builder, so the expanded playlist keeps them.
                            expander.settings = channelPlaylist.settings;
                            expander.options = channelPlaylist.options;
                            expander.metadata = channelPlaylist.metadata;
                            expander.extras = channelPlaylist.extras;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation is tested before the result, so a builder cancelled midway is
                    // not published even if build returned a playlist.
                    if(cancelled || expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // Receives the pre-expansion playlist, before sharedPlaylist is replaced.
                        AudioService.playlistExpanded(channelPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast, so the persisted status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        // Reached when getResources returned null or build returned null.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if sharedPlaylist or the
                // filename is missing.
                setStatus(LoadStatus.SAVING);

                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                //Nothing to do here: cancel requests are handled in onStartCommand()
                //so they take effect even while the intent queue is busy
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be busy, so it stops any in-flight job
     * through its shared objects.
     */
    @Override
    public void onDestroy() {
        //Stop waiting for a file to load or save
        if(status != LoadStatus.SAVING && fileCache != null && (fileCache.state == Playlist.PlaylistFile.FileState.LOADING || fileCache.state == Playlist.PlaylistFile.FileState.SAVING)) {
            fileCache.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        //Stop expanding a playlist if one is in the process
        if(expander != null &&
                (expander.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.RESOURCE_IDS
                || expander.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.STRING_ARRAYS)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued. This lets CANCEL
     * stop work that is already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Handle cancel requests by stopping the playlist manager during execution
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(fileCache != null) {
                fileCache.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super below, so it is also queued;
            // onHandleIntent then ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status, so callers can check progress without binding to the service. It
     * returns UNKNOWN when nothing has been stored yet. LoadStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = LoadStatus.valueOf(
                    prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field before the preferences, so a broadcast sent after this call carries the
     * same value a poller reads.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Each call replaces fileCache, so a cancel or onDestroy acts on this save rather than on an
     * earlier load.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);

            fileCache = new Playlist.PlaylistFile(playlist);
            try {
                fileCache.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                // Any IOException, including a missing file, is reported as ERROR_SAVING with the
                // filename.
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field, so callers set the failing status first. The filename and ID
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * context, even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }


    /**
     * Returns the loaded playlist, or null with the reason left in status. Each call replaces
     * fileCache, so a cancel targets this load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        fileCache = new Playlist.PlaylistFile();
        try {
            // The time is taken before the read, so a slow load does not count toward the file's
            // age.
            long loadTime = System.currentTimeMillis();
            fileCache.load(this, filename);

            if (!fileCache.isCancelled()
                    && fileCache.state == Playlist.PlaylistFile.FileState.COMPLETE) {
                //Calculate the age of the stored file
                long ageMillisecs = loadTime - fileCache.timestamp;

                //Reject files older than the given max age;
                //a max age of 0 or less skips this check
                if (maxAgeMillis > 0
                        && (ageMillisecs < 0
                        || ageMillisecs > maxAgeMillis)) {
                    this.setStatus(LoadStatus.STALE);
                } else {
                    playlist = new Playlist(fileCache, this);
                    this.setStatus(LoadStatus.FRESH);
                    // Called before onHandleIntent checks for cancellation, so this notification
                    // can happen even for a job that is later reported as cancelled.
                    AudioService.playlistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, distinct from other read errors.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }
}
