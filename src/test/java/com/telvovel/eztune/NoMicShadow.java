package com.telvovel.eztune;

import android.media.AudioRecord;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A microphone that can't be opened: no buffer size is valid. Counts the attempts. */
@Implements(AudioRecord.class)
public class NoMicShadow {
    static int attempts;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
        attempts++;
        return -2;
    }
}
