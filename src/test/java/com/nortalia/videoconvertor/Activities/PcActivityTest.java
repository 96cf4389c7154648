/*
 * Robolectric tests of the converter screen, driven by the same intents the tag editor produces.
 * The helpers and tag data come from TagEditorActivityTest and Host. open builds and resumes a
 * screen, converter grants storage first, and convert taps run and waits for the result snackbar.
 * Full conversions start a real ffmpeg from the host's PATH to make a clip, then convert it
 * through the tag editor. Private fields mp3Path and runningCommand are read by reflection to
 * check the derived output path and command.
 */
package com.nortalia.videoconvertor.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.nortalia.videoconvertor.Host;
import com.nortalia.videoconvertor.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static com.nortalia.videoconvertor.Activities.TagEditorActivityTest.TAGS;
import static com.nortalia.videoconvertor.Activities.TagEditorActivityTest.goOnWithTags;
import static com.nortalia.videoconvertor.Activities.TagEditorActivityTest.pickCoverArt;
import static com.nortalia.videoconvertor.Activities.TagEditorActivityTest.tagEditor;
import static com.nortalia.videoconvertor.Activities.TagEditorActivityTest.videoIntent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PcActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void x86Device() {
        // Runs before each test, so every test starts with an x86 ABI and a cleared FFmpeg
        // singleton. A test that needs another ABI calls useDevice again before opening the
        // screen.
        Host.useDevice("x86");
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Must come after setup(), because the FFmpeg constructor that runs during setup clears
        // the application's flags.
        Host.keepInstalled();
        return activity;
    }

    /** Opens the converter as a user who has granted the storage permission. */
    static PcActivity converter(Intent intent) {
        // Granting before the screen opens means it makes no permission request, as the last test
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return open(PcActivity.class, intent);
    }

    static String snackbar(Activity activity) {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null until a snackbar is shown, which is what convert polls for.
        return text == null ? null : text.getText().toString();
    }

    static void convert(PcActivity activity) throws InterruptedException {
        View run = activity.findViewById(R.id.run_button);
        run.performClick();
        // The run button hides as soon as it is tapped, before the conversion ends.
        assertEquals(View.INVISIBLE, run.getVisibility());
        // Waits up to 60 seconds for any snackbar, success or failure, while the main looper is
        // idled. Callers then check its text.
        Host.idleUntil(() -> snackbar(activity) != null);
    }

    @Test
    public void opensWithThePathSizeAndMp3NamedAfterTheVideo() throws Exception {
        File video = folder.newFile("trip.MP4");
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            // 3 × 1024 × 1024 + 5 = 3145733 bytes, which must show as "3 MB", so the 5 extra bytes
            // do not appear in the size.
            file.setLength(3 * 1024 * 1024 + 5);
        }
        PcActivity activity = converter(videoIntent(PcActivity.class, video.getPath()));

        assertEquals(video.getPath(), ((TextView) activity.findViewById(R.id.selected_video_path)).getText().toString());
        assertEquals("3 MB", ((TextView) activity.findViewById(R.id.selected_video_duration)).getText().toString());
        // No folder preference is set, so the mp3 lands in the default folder, and "trip.MP4"
        // becomes "trip.mp3".
        assertEquals(FChooserActivity.APP_DEFAULT_OUTPUT_FOLDER + "/trip.mp3", ReflectionHelpers.getField(activity, "mp3Path"));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnsupportedDeviceIsToldAndTheScreenStays() {
        // Overrides the x86 set in x86Device. A mips ABI makes the screen toast and stay open
        // instead of closing.
        Host.useDevice("mips");
        PcActivity activity = converter(videoIntent(PcActivity.class, "/sdcard/clip.mp4"));

        assertEquals("Operation not supported", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** Makes a video, gives it the tags and cover art in the tag editor, and converts it into the music folder. */
    PcActivity convertTagged(String... tags) throws Exception {
        File video = new File(folder.getRoot(), "clip.mp4");
        // Makes a 5-second 160x120 test-pattern video with a sine-tone track. -shortest stops
        // output at the shorter input.
        Process maker = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=5:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=5", "-shortest",
                video.getPath()).inheritIO().start();
        // A nonzero exit means ffmpeg failed or is missing, and the test stops here.
        assertEquals(0, maker.waitFor());
        TagEditorActivity editor = tagEditor(TagEditorActivity.class, video.getPath());
        pickCoverArt(editor, folder.getRoot(), Activity.RESULT_OK);
        Intent intent = goOnWithTags(editor, tags);
        File music = folder.newFolder("music");
        // Storing the folder under this preference key makes the converter write into "music"
        // instead of the default folder.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.nortalia.videoconvertor.Activities", Context.MODE_PRIVATE)
                .edit().putString("com.nortalia.videoconvertor.Activities.DEFAULT_MUSIC_FOLDER", music.getPath()).commit();

        PcActivity activity = converter(intent);
        convert(activity);
        assertEquals("Conversion complete", snackbar(activity));
        return activity;
    }

    @Test
    public void convertingWritesTheTaggedClipToTheChosenFolderAndOffersToOpenIt() throws Exception {
        PcActivity activity = convertTagged(TAGS);

        // The mp3 is named after the title tag "Song", not after clip.mp4.
        File mp3 = new File(folder.getRoot(), "music/Song.mp3");
        AudioFile audio = AudioFileIO.read(mp3);
        // videoIntent passes start "1" and end "2", so only one second of the 5-second clip is
        // kept.
        assertEquals(1, audio.getAudioHeader().getTrackLength());
        Tag tag = audio.getTag();
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.TRACK, FieldKey.YEAR, FieldKey.GENRE};
        // TAGS follows the same order as keys: title, artist, album, track, year, genre.
        for (int i = 0; i < keys.length; i++)
            assertEquals(TAGS[i], tag.getFirst(keys[i]));
        // The embedded artwork must be byte-for-byte the cover.png that pickCoverArt wrote.
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "cover.png").toPath()), tag.getFirstArtwork().getBinaryData());
        Uri uri = Uri.fromFile(mp3);
        // The media scanner must be told about exactly this file's Uri.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && uri.equals(intent.getData())));

        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());
        assertEquals("audio/*", open.getType());
    }

    @Test
    public void anEmptyTrackNumberStillTagsTheMp3() throws Exception {
        // Only four fields are typed, and the track number is empty. The other fields keep what
        // the screen put there, and the album and cover art must still be written.
        convertTagged("Song", "Artist", "Album", "");

        Tag tag = AudioFileIO.read(new File(folder.getRoot(), "music/Song.mp3")).getTag();
        assertEquals("Album", tag.getFirst(FieldKey.ALBUM));
        assertNotNull(tag.getFirstArtwork());
    }

    @Test
    public void bothScreensKeepTheVideoClipAndTagsWhenRecreated() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // recreate() runs before the tags are read, so the editor must keep the video extras
        // across recreation.
        TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class,
                videoIntent(TagEditorActivity.class, "/sdcard/clip.mp4")).setup().recreate().get();
        Intent tags = goOnWithTags(editor, TAGS);
        assertEquals("/sdcard/clip.mp4", tags.getStringExtra("video_path"));
        assertEquals("1", tags.getStringExtra("video_start"));
        assertEquals("2", tags.getStringExtra("video_end"));

        ActivityController<PcActivity> converter = Robolectric.buildActivity(PcActivity.class, tags).setup();
        Host.keepInstalled();
        String command = ReflectionHelpers.getField(converter.get(), "runningCommand");
        // Start 1 and end 2 become -ss 1 -to 2, bitrate is 128k, and the output path is quoted in
        // the default folder, since no folder preference is set in this test.
        assertTrue(command, command.endsWith(" -ss 1 -to 2 -ab 128k \"" + FChooserActivity.APP_DEFAULT_OUTPUT_FOLDER + "/Song.mp3\""));
        // A recreated converter must rebuild the identical command.
        assertEquals(command, ReflectionHelpers.getField(converter.recreate().get(), "runningCommand"));
    }

    @Test
    public void aVideoThatIsNotThereFailsTheConversion() throws Exception {
        // The path points at a file never created, so ffmpeg has no input.
        PcActivity activity = converter(videoIntent(PcActivity.class, new File(folder.getRoot(), "gone.mp4").getPath()));
        convert(activity);

        assertEquals("Conversion Failed", snackbar(activity));
    }

    @Test
    public void notifyPostsNotification100AndItsDismissCancelsIt() {
        PcActivity activity = converter(videoIntent(PcActivity.class, "/sdcard/clip.mp4"));
        // The notify button posts notification id 100 with Open and Dismiss actions.
        activity.findViewById(R.id.notify_button).performClick();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("Conversion complete", shadowOf(notification).getContentText());
        assertEquals("Open", notification.actions[0].title.toString());
        assertEquals("Dismiss", notification.actions[1].title.toString());

        Intent dismiss = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        // create() alone runs onCreate, which cancels id 100 and finishes.
        NotifActivity notif = Robolectric.buildActivity(NotifActivity.class, dismiss).create().get();
        assertNull(shadowOf(manager).getNotification(100));
        assertTrue(notif.isFinishing());
    }

    @Test
    public void eachScreenAsksForStorageAndTellsARefusal() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (Class<? extends Activity> screen : new Class[]{TagEditorActivity.class, PcActivity.class}) {
            // Storage is not granted here, so each screen must ask for it when opened.
            Activity activity = open(screen, videoIntent(screen, "/sdcard/clip.mp4"));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Both screens use request code 2.
            assertEquals(2, request.requestCode);
            assertArrayEquals(storage, request.requestedPermissions);

            // Clears earlier toasts, so the refusal text checked belongs to this screen.
            ShadowToast.reset();
            activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
            assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
        }
        // Once storage is granted, neither screen asks again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        for (Class<? extends Activity> screen : new Class[]{TagEditorActivity.class, PcActivity.class})
            assertNull(shadowOf(open(screen, videoIntent(screen, "/sdcard/clip.mp4"))).getLastRequestedPermission());
    }
}
