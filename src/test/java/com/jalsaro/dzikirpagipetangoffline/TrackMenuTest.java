/*
 * Drives the row context menu and the options menu of a fully set-up Audio243587 screen, with its
 * services bound through ServiceHost. The pick helper long-presses a row, finds the menu entry by
 * its text and clicks it, then runs the services so their answers arrive. clickOk and shown read
 * the dialogs that follow. The tests cover sharing, track info for a shipped file and for a live
 * stream whose status page is read over local HTTP, setting a notification or alarm sound through
 * both permission steps, and the track-info state that survives recreation.
 */
package com.jalsaro.dzikirpagipetangoffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row context menu (track info, the three sound settings, share) and the options menu's
 * share, used through the screen as it is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * Asset folder used by ServiceHost for the shipped recordings; the tests read the same files
     * to compare against.
     */
    private static final String FOLDER = "Audio243587/playlist_724173_245788_243587/";
    /**
     * A field initialiser, so every test gets a new host whose binders are registered before open
     * builds the activity.
     */
    private final ServiceHost host = new ServiceHost()
            .bindable(AudioService.class, "com.example.dzikirpagipetangoffline.audio.action.START")
            .bindable(AudioCacheService.class);
    /**
     * Kept so a test can recreate the activity; screen must be read again from it afterwards.
     */
    private ActivityController<Audio243587> controller;
    private Audio243587 screen;

    @Before
    public void open() {
        // The info tasks run at once on the test's thread; their results come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup runs create, start and resume, so the screen binds here and host.run then delivers
        // what it started.
        controller = Robolectric.buildActivity(Audio243587.class).setup();
        screen = controller.get();
        host.run();
    }

    @Test
    public void shareSendsTheRowsLabelOrTheScreensTitle() {
        // Row 1's label is Dzikir Petang, so the shared text names it.
        pick(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Dzikir Petang"),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share has no row, so it falls back to the activity title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to,
                        screen.getString(R.string.Audio243587_activity_title)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAShippedTrackShowsItsTitleAndDescription() throws Exception {
        AssetFileDescriptor afd = screen.getAssets().openFd(FOLDER + "dzikir_pagi.wav");
        // Maps a descriptor to the asset's package offset, the same key ServiceHost builds, so the
        // metadata registered here is what the retriever finds for this asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Pagi");
        afd.close();

        pick(0, R.string.audio_context_menu_track_info);
        // The title field joins the row label and the metadata title with a blank line between
        // them.
        assertEquals("Dzikir Pagi\n\nPagi", shown(R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio243587_track_descriptions)[0],
                shown(R.id.description_text));
        // Stream and artist fields are hidden for a shipped file, so shown returns null for them.
        assertNull(shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void streamInfoComesFromItsStatusPageAndABadPageIsRemembered() throws Exception {
        // A one-element array so the handler reads whatever page the test sets later. The
        // assertions take 12 and 9 from the first and fifth comma fields and 128 from the sixth,
        // and treat everything after the sixth comma, comma included, as the song title.
        String[] page = {"<html><body>12,1,30,100,9,128,Live, Song</body></html>"};
        AtomicInteger reads = new AtomicInteger();
        // Port 0 lets the system pick a free port, which the stream URI then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts reads so the test can show when the page is skipped.
        server.createContext("/7.html", exchange -> {
            reads.incrementAndGet();
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            // Row 0 becomes a live stream on this server; the page read is the server's /7.html.
            putStreamInRowZero(uri);

            pick(0, R.string.audio_context_menu_track_info);
            assertEquals("Radio\n\nLive, Song", shown(R.id.title_text));
            String stats = shown(R.id.shoutcast_text);
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));

            // This page has none of the fields, so the second pick reads it and records the stream
            // as bad.
            page[0] = "<html><body>Server full</body></html>";
            pick(0, R.string.audio_context_menu_track_info);
            assertEquals(uri, screen.lastBadStreamUri);
            // A page known to be bad is not read again: the info opens without stream figures.
            pick(0, R.string.audio_context_menu_track_info);
            // Two reads mean the third pick never asked the server again; the info falls back to
            // the bare label and empty stream text.
            assertEquals(2, reads.get());
            assertEquals("Radio", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running into
            // later tests.
            server.stop(0);
        }
    }

    @Test
    public void notificationSoundIsCopiedAndMadeTheDefaultAfterThePermissionSteps() throws Exception {
        // Storage must be mounted, or the screen refuses with a toast before any permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        // With the write-settings operation refused, the screen first shows the write-settings
        // request dialog.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // A rationale makes the screen explain the storage request in a dialog before asking for
        // it.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        pick(1, R.string.audio_context_menu_notification_sound);
        clickOk(R.string.write_settings_permission_request);
        // OK opens the system settings page for this package as an activity for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        // The operation is allowed before the result returns, so the screen's recheck passes and
        // it moves on to the storage step.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        clickOk(R.string.file_save_permission_request);
        // The same request code the screen used is passed back, so the result reaches the branch
        // that asked.
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The copy and registration happen in a started service, which needs this run.
        host.run();

        // The default notification sound must now resolve to a media entry flagged as a
        // notification, whose file sits in the external Notifications folder.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        File copy;
        try (Cursor entry = screen.getContentResolver().query(sound, new String[]{
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            copy = new File(entry.getString(0));
            assertEquals(1, entry.getInt(1));
        }
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS),
                copy.getParentFile());
        try (InputStream asset = screen.getAssets().open(FOLDER + "dzikir_petang.wav")) {
            // The copy must be byte for byte the asset of row 1.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The broadcast announces that the sound was set.
        assertTrue(shadowOf(screen.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "com.example.dzikirpagipetangoffline.SetRingtoneService.RINGTONE_SET".equals(i.getAction())));
    }

    @Test
    public void soundSettingsAreRefusedWithoutStorageAndForALiveStream() {
        // Permission is granted, so only the storage state can cause the first refusal.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The alarm toast names the kind of sound that could not be set.
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The port does not matter, because a live stream is refused before anything is fetched.
        putStreamInRowZero("http://127.0.0.1:1/;stream.mp3");
        pick(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // No started intent may be left waiting after the refusal.
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
    }

    @Test
    public void trackInfoDialogAndStatusTextComeBackAfterRecreation() {
        pick(2, R.string.audio_context_menu_track_info);
        // The error broadcast replaces the now-playing text, which must survive recreation.
        screen.sendBroadcast(new Intent("com.example.dzikirpagipetangoffline.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.dzikirpagipetangoffline.extra.ERROR_MESSAGE", "Cannot play"));
        host.run();

        // Kept to show that the dialog seen after recreation is a new instance.
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        screen = controller.get();
        host.run();
        // Android itself shows a managed dialog again after recreation; Robolectric does not, so
        // the test does the phone's part here.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // Row 2 is Doa Penutup; its shipped file has no metadata title here, so the label stands
        // alone.
        assertEquals("Doa Penutup", shown(R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio243587_track_descriptions)[2],
                shown(R.id.description_text));
        assertEquals("Cannot play",
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * Long-presses the row and picks the context menu entry with the given text.
     */
    private void pick(int row, int entry) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The long press shows the context menu as a framework AlertDialog, which is read as the
        // latest dialog.
        list.getChildAt(row).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their text, so a change of order does not break the tests.
            if (screen.getString(entry).equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                // Runs the services after the click, so their effects are visible before pick
                // returns.
                host.run();
                return;
            }
        }
        // Reached only when no entry carries the text.
        fail(screen.getString(entry) + " is not offered");
    }

    private void putStreamInRowZero(String uri) {
        // The playlist field is private, so reflection is the only way in; the change works on the
        // screen's own list.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        // The label Radio and the empty description are what the stream tests expect to see.
        playlist.items.set(0, new AudioItem(uri, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
    }

    private void clickOk(int message) {
        // These permission dialogs are support AlertDialogs, unlike the framework one used for the
        // context menu.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message makes sure OK goes to the expected step.
        assertEquals(screen.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK triggers the screen's next step, whose services run before the next check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /**
     * The text of a field of the shown info dialog, or null when the field is hidden.
     */
    private String shown(int field) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(field);
        // A hidden field counts as absent, so its stale text is never compared.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
