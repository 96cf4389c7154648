/*
 * Converts a chosen video, or the span between two clip points, to a 128k mp3 with the bundled
 * ffmpeg, then writes ID3 tags and cover art into the mp3 and offers to open it. onCreate reads
 * the path, clip points and optional tags from the intent extras or from saved state, and initData
 * builds the ffmpeg argument string from them. It then loads the binary and wires the run button,
 * whose click splits that string into arguments for execFFmpegCommand. The execute callbacks drive
 * the progress dialog, and on success setMetaTags and forceRescan act on mp3Path, the output file
 * that initData fixed.
 */
package com.nortalia.videoconvertor.Activities;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalia.videoconvertor.Permissions.PermissionsManager;
import com.nortalia.videoconvertor.R;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

//processor activity (converter)
public class PcActivity extends AppCompatActivity{
    private static final String TAG = PcActivity.class.getSimpleName();

    /**
     * Views and command state shared by the setup methods and the ffmpeg callbacks; the views are
     * looked up in initData and runningCommand is built there, so none of them is usable before
     * onCreate calls initData.
     */
    TextView outputTV, runningCommandTV, videoSizeTV, selectedVideoPathTV;
    String selectedVideoPath, runningCommand;
    FFmpeg ffmpeg;

    /**
     * Created in initUI and made non-cancelable, so the user cannot dismiss it while ffmpeg runs;
     * the execute callbacks show, update and dismiss it.
     */
    private ProgressDialog progressDialog;
    private Button runButton;
    private PermissionsManager permissionsManager;
    private SharedPreferences prefs;

    /**
     * The tag fields default to "". trackTitle defaults to null, which makes initData name the mp3
     * after the video.
     */
    private String coverArtPath = "", trackTitle, albumTitle = "", artistName = "", trackNumber = "", trackGenre = "", albumYear = "", mp3Path;
    /**
     * Seek start and end as received in the video_start and video_end extras, inserted unchanged
     * after -ss and -to in the command string.
     */
    private String clipperStartPoint, clipperEndPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proc);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionsManager = new PermissionsManager(this, permissions);
        if (!permissionsManager.checkPermission())
            ActivityCompat.requestPermissions(this, permissions, 2);

        // prefs has to be set before initData runs, because initData reads the output folder from
        // it through getAudioOutputFolder.
        prefs = getSharedPreferences("com.nortalia.videoconvertor.Activities", MODE_PRIVATE);
        // The library's shared instance; loadFFmpegBinary prepares it before the run button can
        // execute anything on it.
        ffmpeg = FFmpeg.getInstance(this);

        // On recreation the path, clip points and tags come back from what onSaveInstanceState kept.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            getDataFromExtras(extras);
        } else {
            getDataFromExtras(savedInstanceState);
        }
        // initData must come first: it looks up runButton and the text views that
        // listenForConvertButtonClick and initUI use, and it builds runningCommand and mp3Path.
        initData();
        loadFFmpegBinary();
        listenForConvertButtonClick();
        initUI();
    }

    private void initData() {
        outputTV = (TextView) findViewById(R.id.ffmpeg_operation_output);
        selectedVideoPathTV = (TextView) findViewById(R.id.selected_video_path);
        runningCommandTV = (TextView) findViewById(R.id.running_command);
        videoSizeTV = (TextView) findViewById(R.id.selected_video_duration);
        runButton = (Button) findViewById(R.id.run_button);

        // Only the text after the last "/" is kept, and its extension becomes "mp3":
        // "/sdcard/Movies/clip.MOV" gives "clip.mp3". A path without "/" is used whole, because
        // lastIndexOf returns -1 and adding 1 gives 0.
        String actualVideoName = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("/") + 1);
        // A title taken from the tag extras names the file instead, so a title of Song gives
        // Song.mp3.
        String mp3Name = (trackTitle == null) ? actualVideoName.replaceFirst("\\.[^.]*$", "") + ".mp3" : trackTitle + ".mp3";

        String outputPath = getAudioOutputFolder();
        // mp3Path is reused by setMetaTags, forceRescan, the OPEN action and notifyCompletion, so
        // all of them act on this one file.
        mp3Path = outputPath + mp3Name;

        // Both paths are quoted so the tokenizer in the click listener keeps a path with spaces as
        // one argument. The doubled space is harmless because the tokenizer swallows trailing
        // whitespace. ffmpeg reads -ss as the seek position, -to as the end position and -ab as
        // the audio bitrate.
        runningCommand = "-i \"" + selectedVideoPath + "\"  -ss " + clipperStartPoint + " -to " + clipperEndPoint + " -ab 128k \"" + mp3Path + "\"";
    }

    // force a file system scan in order to show changes
    private void forceRescan() {
        // Builds a file URI for mp3Path and broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE, so the
        // media scanner indexes the new mp3 and reads its tags.
        File file = new File(mp3Path);
        Uri contentUri = Uri.fromFile(file);

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Passes the outcome of the request that onCreate made with code 2 back to the
        // PermissionsManager.
        permissionsManager.fuckWithPermResult(requestCode, grantResults);
    }

    // Every field that onCreate reads came from the extras, so they are kept whole.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(getIntent().getExtras());
    }

    /**
     * Returns the folder stored under the DEFAULT_MUSIC_FOLDER preference, or FChooserActivity's
     * default when none is stored, with a trailing "/" added so a file name can be appended
     * directly.
     */
    private String getAudioOutputFolder() {
        String outputPath;
        if(prefs != null)
            outputPath = prefs.getString("com.nortalia.videoconvertor.Activities.DEFAULT_MUSIC_FOLDER", FChooserActivity.APP_DEFAULT_OUTPUT_FOLDER);
        else
            outputPath = FChooserActivity.APP_DEFAULT_OUTPUT_FOLDER;

        return outputPath + "/";
    }

    private void listenForConvertButtonClick() {
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> list = new ArrayList<>();
                // Each match is either a run that starts with a non-quote character and goes to
                // the next whitespace, or a quoted span taken lazily to the next quote, with
                // trailing whitespace eaten. With the path /sdcard/My Clips/a.mp4 the quoted token
                // is matched whole and its quotes are stripped, so ffmpeg receives one argument
                // instead of two.
                Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(runningCommand);
                while (m.find())
                    list.add(m.group(1).replace("\"", ""));

                // Hiding the button keeps a second run from starting. It comes back when the run
                // fails, or when another command is still running.
                runButton.setVisibility(View.INVISIBLE);
                execFFmpegCommand(list.toArray(new String[list.size()]));
            }
        });
    }

    /**
     * Fills the fields from either the launch extras or a saved bundle, since both hold the same
     * keys. When has_tags is absent, getBoolean yields false and the tag fields keep their
     * defaults. With null extras only the path is set, to null.
     */
    private void getDataFromExtras(Bundle extras) {
        if(extras == null) {
            selectedVideoPath = null;
        } else {
            selectedVideoPath = extras.getString("video_path");
            clipperStartPoint = extras.getString("video_start");
            clipperEndPoint = extras.getString("video_end");

            boolean hasTags = extras.getBoolean("has_tags");
            if(hasTags) {
                trackTitle = extras.getString(TagEditorActivity.EXTRA_TAG_TRACK_TITLE);
                albumTitle = extras.getString(TagEditorActivity.EXTRA_TAG_ALBUM_TITLE);
                artistName = extras.getString(TagEditorActivity.EXTRA_TAG_ARTIST_NAME);
                albumYear = extras.getString(TagEditorActivity.EXTRA_TAG_ALBUM_YEAR);
                trackNumber = extras.getString(TagEditorActivity.EXTRA_TAG_TRACK_NUMBER);
                trackGenre = extras.getString(TagEditorActivity.EXTRA_TAG_GENRE);
                coverArtPath = extras.getString(TagEditorActivity.EXTRA_TAG_COVER_ART_PATH);
            }
        }
    }

    private void initUI() {
        // File.length gives 0 for a file that does not exist.
        File vid = new File(selectedVideoPath);
        long sizeInBytes = vid.length();

        DecimalFormat df = new DecimalFormat("#.##");
        // Long division drops the fraction before formatting: 5,500,000 bytes / 1,048,576 = 5,
        // shown as "5 MB", and anything under 1 MiB shows "0 MB".
        long wholeMegabytes = sizeInBytes / (1024 * 1024);
        String sizeInMB = df.format(wholeMegabytes);

        selectedVideoPathTV.setText(selectedVideoPath);
        String size = sizeInMB + " MB";
        videoSizeTV.setText(size);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Conversion in progress...");
        progressDialog.setCancelable(false);
    }

    /**
     * Both failure routes, a load that fails through the callback and a device the library reports
     * as unsupported, end in the same toast.
     */
    private void loadFFmpegBinary() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    reportUnsupportedException();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            reportUnsupportedException();
        }
    }

    /**
     * Runs the argument array asynchronously: onStart, onProgress and onFinish drive the dialog,
     * and onSuccess or onFailure decide what follows. If the library reports that a command is
     * already running, execute throws instead, and the button is shown again so the user can
     * retry.
     */
    private void execFFmpegCommand(final String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    // Brings the run button back and logs ffmpeg's output s.
                    Snackbar.make(findViewById(R.id.processor_activity_parent), "Conversion Failed", Snackbar.LENGTH_SHORT).show();
                    runButton.setVisibility(View.VISIBLE);
                    Log.e(TAG, s);
                }

                @Override
                public void onSuccess(String s) {
                    //add id3 tags to mp3 file
                    setMetaTags(mp3Path);

                    //make new file discoverable to other apps and visible to the user
                    forceRescan();

                    Snackbar.make(findViewById(R.id.processor_activity_parent), "Conversion complete", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OPEN", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    File file = new File(mp3Path);

                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(file), "audio/*");
                                    startActivityForResult(intent, 10);
                                }
                            })
                            .setActionTextColor(Color.CYAN)
                            .show();
                }

                @Override
                public void onProgress(String s) {
                    // Logs only command[0], the first argument, while the dialog shows the latest
                    // progress text s.
                    Log.d(TAG, "Running command: ffmpeg " + command[0]);
                    progressDialog.setMessage("Progress: " + s);
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command: ffmpeg " + command[0]);
                    progressDialog.setMessage("Processing...");
                    progressDialog.show();
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Completed command: ffmpeg " + command[0]);
                    progressDialog.dismiss();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Snackbar.make(findViewById(R.id.processor_activity_parent), "Another conversion is running", Snackbar.LENGTH_SHORT).show();
            runButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the mp3 with jaudiotagger, overwrites the text fields with the values from the extras,
     * attaches the artwork and commits. An exception from reading, from a rejected field or from
     * the artwork is caught and logged, and the commit is then skipped, so the file gets no new
     * tags while the conversion is still reported complete.
     */
    private void setMetaTags(String fullMp3Path) {
        try {
            AudioFile audioFile = AudioFileIO.read(new File(fullMp3Path));
            Tag metaTag = audioFile.getTag();

            metaTag.setField(FieldKey.ARTIST, artistName);
            metaTag.setField(FieldKey.TITLE, trackTitle);
            // jaudiotagger refuses an empty track number, which would cost every other tag.
            if(!"".equals(trackNumber))
                metaTag.setField(FieldKey.TRACK, trackNumber);
            metaTag.setField(FieldKey.ALBUM, albumTitle);
            metaTag.setField(FieldKey.GENRE, trackGenre);
            metaTag.setField(FieldKey.YEAR, albumYear);

            setAlbumImage(metaTag);

            audioFile.commit();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Does nothing when the cover path is null; otherwise it reads the image file into an Artwork
     * and attaches it. A read failure is thrown out to setMetaTags.
     */
    private void setAlbumImage(Tag metaTag) throws Exception {
        if(coverArtPath != null) {
            Artwork artwork = Artwork.createArtworkFromFile(new File(coverArtPath));
            metaTag.addField(artwork);
            metaTag.setField(artwork);
        }
    }

    //Show Toast in case of no support for ffmpeg
    private void reportUnsupportedException() {
        Toast.makeText(getApplicationContext(), "Operation not supported", Toast.LENGTH_SHORT).show();
    }

    /**
     * The up arrow enabled in onCreate closes this activity; any other item goes to the default
     * handling.
     */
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
     * Posts a notification whose tap and Open action view mp3Path as audio, and whose Dismiss
     * action comes from NotifActivity.getDismissIntent. The same ID 100 is given to that call and
     * to notify. FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so the open
     * target is the current mp3Path.
     */
    public void notifyCompletion(View view) {
        File file = new File(mp3Path);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "audio/*");
        int notificationID = 100;

        PendingIntent openNotifIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent dismissNotifIntent = NotifActivity.getDismissIntent(notificationID, this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Alex")
                .setContentText("Conversion complete")
                .setContentIntent(openNotifIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .addAction(R.drawable.ic_play_circle_filled_white_18dp, "Open", openNotifIntent)
                .addAction(R.drawable.ic_close_white_18dp, "Dismiss", dismissNotifIntent)
                .setAutoCancel(true);

        Notification noti = builder.build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // FLAG_INSISTENT makes Android repeat the notification's sound until the notification is
        // cancelled or the notification window is opened; FLAG_AUTO_CANCEL clears it on tap.
        noti.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT);
        manager.notify(notificationID, noti);
    }
}
