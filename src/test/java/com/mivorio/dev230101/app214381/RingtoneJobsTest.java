/*
 * Opens the Audio20771 screen under Robolectric and sets tracks as ringtone, notification or alarm
 * sound from each row's long-press menu, then checks the stored default against the asset's bytes.
 * find, pick, click and dialog drive the latest alert dialog, and each action that lets the screen
 * start a service is followed by services.drain(), so the set job runs before the assertions. The
 * permission paths cover storage writing, both the runtime request and its rationale, and the
 * write-settings right, which is an app op plus a settings screen result under request code 50.
 * Refusals are checked by toast text and an unset default URI, and failing steps by counting error
 * broadcasts.
 */
package com.mivorio.dev230101.app214381;

import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import java.io.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** A track set as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
    /**
     * The storage permission the tests grant or refuse.
     */
    static final String W = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Result array for onRequestPermissionsResult with a single granted permission.
     */
    static final int[] GRANTED = {PERMISSION_GRANTED};
    Application app = RuntimeEnvironment.getApplication();
    Services services = new Services();
    Audio20771 a;

    @Before
    public void setUp() throws Exception {
        Audio20771_PlaylistManager.setSharedPlaylist(null);
        // Storage starts mounted, so only the test that removes it sees it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services.bindable(SoundboardService.class, "com.mivorio.dev230101.app214381.soundboard.action.START",
                "com.mivorio.dev230101.app214381.soundboard.action.PLAY");
        services.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        services.destroyAll();
    }

    void open(boolean mayWriteStorage) throws Exception {
        // Robolectric denies permissions by default, so open(false) leaves storage writing
        // ungranted.
        if (mayWriteStorage) shadowOf(app).grantPermissions(W);
        a = Robolectric.buildActivity(Audio20771.class).setup().get();
        services.drain();
    }

    /** Long-presses a row; the index of the context item with that text, or -1. */
    int find(int row, int text) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The row must be laid out to have a view holder; the long click opens the context menu,
        // read here as the latest AlertDialog.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        var items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared by their text against the resource string; -1 means the menu
            // lacks that entry, as with ringtone on a device without telephony.
            if (a.getString(text).equals(items.getItem(i).toString())) return i;
        }
        return -1;
    }

    void pick(int row, int text) throws Exception {
        int i = find(row, text);
        // Draining after the click lets the service the screen started finish the set.
        shadowOf(dialog()).clickOnItem(i);
        services.drain();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(int button) throws Exception {
        dialog().getButton(button).performClick();
        services.drain();
    }

    void assertSet(int type, String asset) throws Exception {
        // The default stored in system settings for that type, or null when none has been set.
        Uri u = getActualDefaultRingtoneUri(a, type);
        // The default must point into the external audio media table, so the sound was added as a
        // media entry.
        assertTrue(u.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        try (InputStream in = a.getContentResolver().openInputStream(u);
             InputStream sound = a.getAssets().open("Audio20771/" + asset)) {
            // A byte-for-byte match between the stored content and the packaged asset shows the
            // right file was copied.
            assertArrayEquals(sound.readAllBytes(), in.readAllBytes());
        }
    }

    void assertToast(int text, Object... args) {
        // Formats the expected text with the same arguments, so a placeholder such as the sound
        // type's name is filled in.
        assertEquals(a.getString(text, args), ShadowToast.getTextOfLatestToast());
    }

    void mayWriteSettings(boolean may) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED is how the
        // right is withheld here.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                a.getPackageName(), may ? MODE_ALLOWED : MODE_ERRORED);
    }

    /** Back from the settings screen with the right: was a request still pending? */
    boolean backWithRight() throws Exception {
        services.drain();
        // The right is granted just for the result under request code 50, then withdrawn; a
        // notification default appearing means a request was still waiting for that result.
        mayWriteSettings(true);
        a.onActivityResult(50, Activity.RESULT_OK, null);
        services.drain();
        mayWriteSettings(false);
        return getActualDefaultRingtoneUri(a, TYPE_NOTIFICATION) != null;
    }

    /** Writes the playlist file (README's form) that the playlist manager loads. */
    void playlist(String items) throws IOException {
        // The timestamp is the current time, so the file is fresh and is loaded as written instead
        // of the resources being expanded.
        Files.writeString(new File(app.getFilesDir(), "Audio20771_playlist.json").toPath(), "{\"timestamp\":"
                + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"Audio20771/playlist_0\",\"folder\":"
                + "\"Audio20771\",\"items\":[" + items + "]}}");
    }

    @Test
    public void setsEachSoundType() throws Exception {
        open(true);
        // Rows 0 to 2 are chime, beep and buzz from the resources, one for each sound type.
        pick(0, R.string.audio_context_menu_ringtone);
        pick(1, R.string.audio_context_menu_notification_sound);
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertSet(TYPE_RINGTONE, "chime.wav");
        assertSet(TYPE_NOTIFICATION, "beep.wav");
        assertSet(TYPE_ALARM, "buzz.wav");
    }

    @Test
    public void asksForTheRightToWriteSettings() throws Exception {
        open(true);
        // With the right withheld, each pick asks first; the negative button, a cancel and a
        // cancelled settings screen must each drop the pending request, so a later grant sets
        // nothing.
        mayWriteSettings(false);
        pick(1, R.string.audio_context_menu_notification_sound);
        click(BUTTON_NEGATIVE);
        assertFalse(backWithRight());
        pick(1, R.string.audio_context_menu_notification_sound);
        dialog().cancel();
        assertFalse(backWithRight());
        pick(1, R.string.audio_context_menu_notification_sound);
        click(BUTTON_POSITIVE);
        // A canceled result under code 50 ends the pending request before backWithRight grants the
        // right.
        a.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertFalse(backWithRight());

        // Last round: the dialog shows the request text, and the positive button opens the app's
        // own manage-write-settings page for a result.
        pick(1, R.string.audio_context_menu_notification_sound);
        assertEquals(a.getString(R.string.write_settings_permission_request), shadowOf(dialog()).getMessage());
        click(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // The settings screen returns canceled even though the right is now granted, and the test
        // expects the set to go ahead, so the right decides and not the result code.
        mayWriteSettings(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        services.drain();
        assertSet(TYPE_NOTIFICATION, "beep.wav");
    }

    @Test
    public void asksForStoragePermission() throws Exception {
        open(false);
        // Without the storage permission the pick requests it, and granting it completes the alarm
        // set.
        pick(2, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{W}, asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, GRANTED);
        services.drain();
        assertSet(TYPE_ALARM, "buzz.wav");

        // With a rationale due, a dialog explains first; its positive button asks again, and a
        // denial sets nothing.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(W, true);
        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals(a.getString(R.string.file_save_permission_request), shadowOf(dialog()).getMessage());
        click(BUTTON_POSITIVE);
        asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED});
        services.drain();
        assertNull(getActualDefaultRingtoneUri(a, TYPE_RINGTONE));
    }

    @Test
    public void refusesLiveStream() throws Exception {
        // A LIVE_STREAM item is refused even though its uri names a packaged file, so the track
        // type decides.
        playlist("{\"uri\":\"chime.wav\",\"title\":\"Radio\",\"trackType\":\"LIVE_STREAM\"}");
        open(true);
        pick(0, R.string.audio_context_menu_notification_sound);
        assertToast(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound));
        assertNull(getActualDefaultRingtoneUri(a, TYPE_NOTIFICATION));
    }

    @Test
    public void refusesWithoutExternalStorage() throws Exception {
        open(true);
        // Storage is removed after opening, so the playlist loads normally and only the set step
        // meets the missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertToast(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound));
        assertNull(getActualDefaultRingtoneUri(a, TYPE_ALARM));
    }

    @Test
    public void refusesRingtoneWithoutTelephony() throws Exception {
        open(false);
        // With telephony still present, this pick asks for the storage permission (open(false)),
        // which is answered below with request code 1.
        pick(0, R.string.audio_context_menu_ringtone);
        // With the phone type set to NONE, the menu no longer offers ringtone, and the pending
        // request is refused with the wifi toast.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(-1, find(0, R.string.audio_context_menu_ringtone));
        a.onRequestPermissionsResult(1, new String[]{W}, GRANTED);
        services.drain();
        assertToast(R.string.unable_to_set_ringtone_on_wifi);
        assertNull(getActualDefaultRingtoneUri(a, TYPE_RINGTONE));
    }

    @Test
    public void refusesWithoutPlaylistOrItem() throws Exception {
        // No services are registered or drained, so no playlist exists when the first result,
        // under request code 2, arrives.
        a = Robolectric.buildActivity(Audio20771.class).setup().get();
        a.onRequestPermissionsResult(2, new String[]{W}, GRANTED);
        assertToast(R.string.error_no_playlist);
        services.drain();  // the playlist manager runs
        // A playlist exists now, but no row was chosen, so the item lookup fails.
        a.onRequestPermissionsResult(2, new String[]{W}, GRANTED);
        assertToast(R.string.error_could_not_get_selected_item);
        // Nothing is left to drain: neither refusal started a service.
        assertEquals(0, services.drain());
    }

    @Test
    public void serviceBroadcastsErrorWhenAStepFails() throws Exception {
        // A text file and a missing file: each pick starts the job, and each is expected to fail a
        // step and broadcast one ERROR.
        File notes = new File(app.getFilesDir(), "notes.txt");
        Files.writeString(notes.toPath(), "not a sound");
        // The items carry only a uri, with no title or track type.
        playlist("{\"uri\":\"" + notes + "\"},{\"uri\":\"gone.mp3\"}");
        open(true);
        int[] errors = {0};
        IntentFilter error = new IntentFilter("com.mivorio.dev230101.app214381.SetRingtoneService.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors[0]++;
            }
        }, error);
        pick(0, R.string.audio_context_menu_notification_sound);
        pick(1, R.string.audio_context_menu_alarm_sound);
        // Counted after both drains, one error for each failed set.
        assertEquals(2, errors[0]);
    }
}
