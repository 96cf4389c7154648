package com.nortalia.videoconvertor.Activities;

import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

public class FChooserActivity extends AppCompatActivity {
    // where converted files go until another folder is chosen: the phone's public Music folder
    public static final String APP_DEFAULT_OUTPUT_FOLDER =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
}
