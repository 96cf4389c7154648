package com.nortalia.videoconvertor;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's part that Robolectric leaves out, for the tests and the example. */
public final class Host {
    private Host() {
    }

    /** An x86 phone, whose ffmpeg program is the stubs' one; FFmpegAndroid's singleton starts anew. */
    public static void useDevice(String abi) {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
    }

    /** FFmpegAndroid's constructor clears the app's flags, which a phone's package manager keeps a copy of. */
    public static void keepInstalled() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
    }

    /** Runs the main looper until done holds, while background work goes on. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
