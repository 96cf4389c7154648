package com.nortalia.videoconvertor.Activities;

import android.widget.TextView;

import com.nortalia.videoconvertor.Host;
import com.nortalia.videoconvertor.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

import static com.nortalia.videoconvertor.Activities.TagEditorActivityTest.videoIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PcActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void x86Device() {
        Host.useDevice("x86");
    }

    @Test
    public void opensWithThePathSizeAndMp3NamedAfterTheVideo() throws Exception {
        File video = folder.newFile("trip.mp4");
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            file.setLength(3 * 1024 * 1024 + 5);
        }
        PcActivity activity = Robolectric.buildActivity(PcActivity.class,
                videoIntent(PcActivity.class, video.getPath())).setup().get();
        Host.keepInstalled();

        assertEquals(video.getPath(), ((TextView) activity.findViewById(R.id.selected_video_path)).getText().toString());
        assertEquals("3 MB", ((TextView) activity.findViewById(R.id.selected_video_duration)).getText().toString());
        assertEquals(FChooserActivity.APP_DEFAULT_OUTPUT_FOLDER + "/trip.mp3", ReflectionHelpers.getField(activity, "mp3Path"));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
