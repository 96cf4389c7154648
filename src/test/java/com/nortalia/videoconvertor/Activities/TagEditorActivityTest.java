package com.nortalia.videoconvertor.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ImageView;

import com.nortalia.videoconvertor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagEditorActivityTest {
    /**
     * The order matches TAG_FIELDS and the extra keys checked in
     * goingOnStartsTheConverterWithTheTagsAndShowsTheAd. The title "Song" also names the mp3 in
     * PcActivityTest.
     */
    static final String[] TAGS = {"Song", "Artist", "Album", "7", "1999", "Rock"};
    /**
     * goOnWithTags types tags[i] into TAG_FIELDS[i], so passing fewer tags leaves the later fields
     * untouched. Passing more than six would index past this array.
     */
    static final int[] TAG_FIELDS = {R.id.meta_track_title, R.id.meta_artist_name, R.id.meta_album_title,
            R.id.meta_track_number, R.id.meta_album_year, R.id.meta_genre};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Intent videoIntent(Class<?> screen, String path) {
        // An explicit component by package and class name, with start "1" and end "2" passed as
        // strings.
        return new Intent(Intent.ACTION_MAIN).setClassName("com.nortalia.videoconvertor", screen.getName())
                .putExtra("video_path", path).putExtra("video_start", "1").putExtra("video_end", "2");
    }

    /** Opens the screen as a user who has granted the storage permission. */
    static <T extends TagEditorActivity> T tagEditor(Class<T> screen, String videoPath) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(screen, videoIntent(screen, videoPath)).setup().get();
    }

    /** The phone's gallery: answers MediaStore's DATA column and the image itself for content://gallery/... */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance that Robolectric creates reads the file that
         * pickCoverArt sets; Documents shares it.
         */
        static File image;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the file's path, whatever Uri or projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{image.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A provider that has the image but no file path for it, as many pickers' providers do. */
    public static class Documents extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has no DATA column, only a display name, so the screen can find no file
            // path for the image.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{image.getName()});
            return cursor;
        }
    }

    /** Picks an image the test makes through the cover art button, as the phone's image picker answers it. */
    static File pickCoverArt(TagEditorActivity activity, File folder, int resultCode) throws Exception {
        return pickCoverArt(activity, folder, resultCode, Gallery.class);
    }

    static File pickCoverArt(TagEditorActivity activity, File folder, int resultCode, Class<? extends Gallery> provider) throws Exception {
        File image = new File(folder, "cover.png");
        // A 16x16 black PNG. It is rewritten as cover.png on each call, and PcActivityTest
        // compares the tagged artwork against this file.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", image);
        Gallery.image = image;
        Robolectric.setupContentProvider(provider, "gallery");

        activity.findViewById(R.id.meta_cover_art_chooser).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The data Uri is sent even with RESULT_CANCELED, so the screen must check the result code
        // to ignore a cancelled pick.
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(Uri.parse("content://gallery/1")));
        return image;
    }

    /** Types the tags and taps the screen's button; gives what it started. */
    static Intent goOnWithTags(TagEditorActivity activity, String... tags) {
        for (int i = 0; i < tags.length; i++)
            ((EditText) activity.findViewById(TAG_FIELDS[i])).setText(tags[i]);
        activity.findViewById(R.id.meta_next).performClick();
        // Null when the tap started nothing, as with an empty title.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithTheMp3TitleAndTheUpArrowClosesIt() {
        TagEditorActivity activity = tagEditor(TagEditorActivity.class, "/sdcard/Movies/holiday.mp4");

        // With no title typed, the title defaults to the video's file name with an mp3 extension:
        // holiday.mp4 becomes holiday.mp3.
        assertEquals("holiday.mp3", ((EditText) activity.findViewById(R.id.meta_track_title)).getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedCoverArtIsShownAndSentOnAndACancelledPickKeepsIt() throws Exception {
        TagEditorActivity activity = tagEditor(TagEditorActivity.class, "/sdcard/clip.mp4");
        ImageView art = (ImageView) activity.findViewById(R.id.meta_cover_art);

        File image = pickCoverArt(activity, folder.getRoot(), Activity.RESULT_OK);
        assertNotNull(art.getDrawable());
        Object shown = art.getDrawable();
        // A cancelled second pick must leave the same drawable object and the first pick's path in
        // place.
        pickCoverArt(activity, folder.getRoot(), Activity.RESULT_CANCELED);

        assertSame(shown, art.getDrawable());
        assertEquals(image.getPath(), goOnWithTags(activity).getStringExtra(TagEditorActivity.EXTRA_TAG_COVER_ART_PATH));
    }

    @Test
    public void coverArtWithoutAFilePathIsShownAndLeftOutOfTheTags() throws Exception {
        TagEditorActivity activity = tagEditor(TagEditorActivity.class, "/sdcard/clip.mp4");

        pickCoverArt(activity, folder.getRoot(), Activity.RESULT_OK, Documents.class);
        assertNotNull(((ImageView) activity.findViewById(R.id.meta_cover_art)).getDrawable());
        // The art is shown from the provider's stream, but without a file path no cover-art extra
        // is sent.
        assertNull(goOnWithTags(activity).getStringExtra(TagEditorActivity.EXTRA_TAG_COVER_ART_PATH));
    }

    @Test
    public void anEmptyTitleIsRefused() {
        TagEditorActivity activity = tagEditor(TagEditorActivity.class, "/sdcard/clip.mp4");

        // An empty title starts nothing and shows the title-is-empty toast instead.
        assertNull(goOnWithTags(activity, ""));
        assertEquals(activity.getString(R.string.title_is_empty_notify), ShadowToast.getTextOfLatestToast());
    }

    /** Counts the ads asked for, which the closed interstitial does too. */
    public static class CountingTagEditor extends TagEditorActivity {
        int adRequests;

        @Override
        protected void requestNewInterstitial() {
            // Counts before calling super, so the real request still happens.
            adRequests++;
            super.requestNewInterstitial();
        }
    }

    @Test
    public void goingOnStartsTheConverterWithTheTagsAndShowsTheAd() {
        CountingTagEditor activity = tagEditor(CountingTagEditor.class, "/sdcard/clip.mp4");
        Intent converter = goOnWithTags(activity, TAGS);

        assertEquals(PcActivity.class.getName(), converter.getComponent().getClassName());
        assertTrue(converter.getBooleanExtra(TagEditorActivity.EXTRA_ACTIVITY_HAS_TAGS, false));
        String[] keys = {TagEditorActivity.EXTRA_TAG_TRACK_TITLE, TagEditorActivity.EXTRA_TAG_ARTIST_NAME,
                TagEditorActivity.EXTRA_TAG_ALBUM_TITLE, TagEditorActivity.EXTRA_TAG_TRACK_NUMBER,
                TagEditorActivity.EXTRA_TAG_ALBUM_YEAR, TagEditorActivity.EXTRA_TAG_GENRE};
        for (int i = 0; i < keys.length; i++)
            assertEquals(TAGS[i], converter.getStringExtra(keys[i]));
        assertEquals("/sdcard/clip.mp4", converter.getStringExtra("video_path"));
        assertEquals("1", converter.getStringExtra("video_start"));
        assertEquals("2", converter.getStringExtra("video_end"));
        // Two requests are expected, and one of them follows the interstitial's close.
        // InterstitialAd.show calls onAdClosed straight away when an ad is loaded.
        assertEquals(2, activity.adRequests);
    }
}
