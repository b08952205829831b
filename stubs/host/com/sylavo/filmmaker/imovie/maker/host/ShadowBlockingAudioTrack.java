package com.sylavo.filmmaker.imovie.maker.host;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in (Robolectric shadow) for android.media.AudioTrack's sink: Robolectric's own shadow
 * takes every write at once, while a device's blocking write returns only when the data fits in
 * the track's buffer, which playback drains in real time. This keeps that pace for a playing PCM
 * track, so a writer is held to the playing rate as on a device. Registered in
 * robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowBlockingAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    /** When everything written so far will have been played, System.nanoTime() based. */
    private long playedUntilNanos;

    /**
     * 100 ms of audio: a device's minimum buffer holds tens of milliseconds, where Robolectric's
     * fixed 1024 bytes hold under 6 ms at 44100 Hz stereo.
     */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        int sampleBytes = audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1
                : audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        return sampleRateInHz / 10 * channelCount * sampleBytes;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format,
            boolean isBlocking) {
        int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        if (isBlocking && written > 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            long sampleBytes = format == AudioFormat.ENCODING_PCM_8BIT ? 1
                    : format == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
            long frameBytes = sampleBytes * track.getChannelCount();
            long rate = track.getSampleRate();
            long now = System.nanoTime();
            if (playedUntilNanos < now) {
                playedUntilNanos = now;
            }
            playedUntilNanos += written / frameBytes * 1000000000L / rate;
            // The write returns once what is still unplayed fits in the buffer.
            long bufferNanos = track.getBufferSizeInFrames() * 1000000000L / rate;
            long waitNanos = playedUntilNanos - bufferNanos - now;
            if (waitNanos > 0) {
                try {
                    Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return written;
    }
}
