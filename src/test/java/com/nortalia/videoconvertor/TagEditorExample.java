package com.nortalia.videoconvertor;

import android.content.Intent;
import android.widget.EditText;

import com.nortalia.videoconvertor.Activities.TagEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as README.md says: the host's part only, then prints what the screen shows.
 * mvn -q test -Dtest=TagEditorExample -Dvideo_path=clip.mp4 -Dvideo_start=1 -Dvideo_end=3
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditorExample {
    @Test
    public void start() {
        Host.useDevice("x86");
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName("com.nortalia.videoconvertor", TagEditorActivity.class.getName());
        for (String extra : new String[]{"video_path", "video_start", "video_end"})
            intent.putExtra(extra, System.getProperty(extra));
        TagEditorActivity screen = Robolectric.buildActivity(TagEditorActivity.class, intent).setup().get();

        System.out.println("screen: " + screen.getClass().getName());
        System.out.println("title: " + ((EditText) screen.findViewById(R.id.meta_track_title)).getText());
    }
}
