/*
 * Collects ID3 tag values and an optional cover image for the mp3 about to be made, then starts
 * PcActivity with them and with the video path and clip points. Those three values arrive as
 * extras or from saved state and are only passed through, and the title field is prefilled from
 * the video's file name. A chosen cover image comes back through onActivityResult, which stores
 * its file path for the extras and previews it. An interstitial ad is requested at creation and
 * again each time one closes, and it is shown after PcActivity starts if one has loaded.
 */
package com.nortalia.videoconvertor.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nortalia.videoconvertor.AdmobUtils;
import com.nortalia.videoconvertor.Permissions.PermissionsManager;
import com.nortalia.videoconvertor.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

//meta data editor
public class TagEditorActivity extends AppCompatActivity {
    /**
     * Extra keys that PcActivity reads through these same constants; has_tags tells it to read the
     * tag keys at all.
     */
    public static final String EXTRA_ACTIVITY_HAS_TAGS = "has_tags";
    public static final String EXTRA_TAG_TRACK_TITLE = "track_title";
    public static final String EXTRA_TAG_ALBUM_TITLE = "album_title";
    public static final String EXTRA_TAG_ARTIST_NAME = "artist_name";
    public static final String EXTRA_TAG_TRACK_NUMBER = "track_number";
    public static final String EXTRA_TAG_GENRE = "genre";
    public static final String EXTRA_TAG_ALBUM_YEAR = "album_year";
    public static final String EXTRA_TAG_COVER_ART_PATH = "cover_art_path";

    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int SELECT_COVER_ART = 1;
    private String selectedVideoPath;
    /**
     * Set only when an image is picked. Otherwise it stays null and is passed on as null, and
     * PcActivity then skips the artwork.
     */
    private String coverArtPath;
    private String clipStartPoint, clipEndPoint;
    private PermissionsManager permissionsManager;
    private InterstitialAd mInterstitialAd;

    private ImageView coverArtView;
    private FloatingActionButton coverArtChooser;
    private EditText trackTitleET, albumTitleET, artistNameET, trackNumberET, albumYearET, genreET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor);
        InterstitialAdmob();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionsManager = new PermissionsManager(this, permissions);
        // Uses the same request code 2 as PcActivity; the result arrives in
        // onRequestPermissionsResult.
        if (!permissionsManager.checkPermission())
            ActivityCompat.requestPermissions(this, permissions, 2);

        coverArtChooser = (FloatingActionButton) findViewById(R.id.meta_cover_art_chooser);
        coverArtView = (ImageView) findViewById(R.id.meta_cover_art);
        trackTitleET = (EditText) findViewById(R.id.meta_track_title);
        albumTitleET = (EditText) findViewById(R.id.meta_album_title);
        artistNameET = (EditText) findViewById(R.id.meta_artist_name);
        trackNumberET = (EditText) findViewById(R.id.meta_track_number);
        albumYearET = (EditText) findViewById(R.id.meta_album_year);
        genreET = (EditText) findViewById(R.id.meta_genre);

        // On recreation the path and clip points come back from what onSaveInstanceState kept.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                selectedVideoPath = null;
            } else {
                selectedVideoPath = extras.getString("video_path");
                clipStartPoint = extras.getString("video_start");
                clipEndPoint = extras.getString("video_end");
            }
        } else {
            selectedVideoPath = savedInstanceState.getString("video_path");
            clipStartPoint = savedInstanceState.getString("video_start");
            clipEndPoint = savedInstanceState.getString("video_end");
        }

        initUI();
    }

    private void initUI() {
        if(selectedVideoPath != null) {
            // Takes the file name after the last "/" and replaces every "mp4" in it with "mp3", so
            // /sdcard/DCIM/holiday.mp4 gives holiday.mp3. A null path leaves the title empty.
            String actualVideoName = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("/") + 1);
            String mp3File = actualVideoName.replace("mp4", "mp3");
            trackTitleET.setText(mp3File);
        }

        // The cover image and the floating button open the same picker.
        CoverArtChooserListener chooserListener = new CoverArtChooserListener();
        coverArtChooser.setOnClickListener(chooserListener);
        coverArtView.setOnClickListener(chooserListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other results, such as a cancelled picker, leave coverArtPath as it was. The preview
        // uses the URI directly, so it still shows when no file path could be resolved.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_COVER_ART){
            Uri selectedImageUri = data.getData();
            coverArtPath = getPathFromUri(selectedImageUri);
            coverArtView.setImageURI(selectedImageUri);
        }
    }

    /**
     * Resolves a content URI to a file path through the DATA column. With no rows, or a provider
     * without that column, it returns null, and PcActivity then skips the artwork.
     */
    private String getPathFromUri(Uri contentUri) {
        String res = null;
        String[] projections = { MediaStore.Images.Media.DATA };
        Cursor imagesCursor = getContentResolver().query(contentUri, projections, null, null, null);

        if(imagesCursor.moveToFirst()){
            int columnIndex = imagesCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if(columnIndex != -1)
                res = imagesCursor.getString(columnIndex);
        }

        imagesCursor.close();
        return res;
    }

    /**
     * Stores only what onCreate reads back; EditText views with ids keep their own text through
     * the framework's view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_path", selectedVideoPath);
        outState.putString("video_start", clipStartPoint);
        outState.putString("video_end", clipEndPoint);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    /**
     * The title is required because PcActivity names the mp3 after it, while the other fields may
     * be empty. The path and clip points are forwarded under the same keys this activity read them
     * from.
     */
    public void launchNextActivityWithTags(View view) {
        String trackTitle = trackTitleET.getText().toString();
        String albumTitle = albumTitleET.getText().toString();
        String albumYear = albumYearET.getText().toString();
        String artistName = artistNameET.getText().toString();
        String trackNumber = trackNumberET.getText().toString();
        String genre = genreET.getText().toString();

        if(trackTitle.equals("")) {
            Toast.makeText(this, getString(R.string.title_is_empty_notify), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, PcActivity.class);
            intent.putExtra(EXTRA_ACTIVITY_HAS_TAGS, true);
            intent.putExtra(EXTRA_TAG_TRACK_TITLE, trackTitle);
            intent.putExtra(EXTRA_TAG_ARTIST_NAME, artistName);
            intent.putExtra(EXTRA_TAG_ALBUM_TITLE, albumTitle);
            intent.putExtra(EXTRA_TAG_ALBUM_YEAR, albumYear);
            intent.putExtra(EXTRA_TAG_TRACK_NUMBER, trackNumber);
            intent.putExtra(EXTRA_TAG_GENRE, genre);
            intent.putExtra(EXTRA_TAG_COVER_ART_PATH, coverArtPath);

            intent.putExtra("video_path", selectedVideoPath);
            intent.putExtra("video_start", clipStartPoint);
            intent.putExtra("video_end", clipEndPoint);

            startActivity(intent);
            // The ad is shown only when one has finished loading; otherwise PcActivity opens
            // without it.
            if(mInterstitialAd.isLoaded()){
                mInterstitialAd.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Passes the outcome of the code 2 request made in onCreate to the PermissionsManager.
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
    }

    /**
     * Creates the interstitial with the unit id from AdmobUtils and requests the first ad. The
     * close listener requests a fresh one, since a loaded interstitial can be shown only once.
     */
    public void InterstitialAdmob() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(AdmobUtils.ADMOBINT);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    protected void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shared by the floating button and the preview image; it asks for any image through
     * ACTION_GET_CONTENT and expects the result under SELECT_COVER_ART.
     */
    private class CoverArtChooserListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, SELECT_COVER_ART);
        }
    }
}
