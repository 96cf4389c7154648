package com.nortalia.videoconvertor.Activities;

import android.content.Intent;
import android.widget.EditText;

import com.nortalia.videoconvertor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagEditorActivityTest {
    static Intent videoIntent(Class<?> screen, String path) {
        return new Intent(Intent.ACTION_MAIN).setClassName("com.nortalia.videoconvertor", screen.getName())
                .putExtra("video_path", path).putExtra("video_start", "1").putExtra("video_end", "2");
    }

    @Test
    public void opensWithTheMp3TitleAndTheUpArrowClosesIt() {
        TagEditorActivity activity = Robolectric.buildActivity(TagEditorActivity.class,
                videoIntent(TagEditorActivity.class, "/sdcard/Movies/holiday.mp4")).setup().get();

        assertEquals("holiday.mp3", ((EditText) activity.findViewById(R.id.meta_track_title)).getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
