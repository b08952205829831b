package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test media made the way the app's software export makes it: RGB_565 frames drawn on a Canvas and
 * an AudioGrabber's PCM written through FFmpegFrameRecorder (as PicRecorder does).
 */
public class TestMedia {

    /**
     * Writes an MP4 of colors.length frames of width x height at frameRate fps, frame i a solid
     * colors[i], with a 440 Hz tone as long as the video. Sizes must be even.
     */
    public static File writeMp4(File out, int width, int height, double frameRate, int... colors) throws IOException {
        File tone = writeTone(new File(out.getPath() + ".wav"), colors.length / frameRate + 0.1, 440);
        AudioGrabber audio = new AudioGrabber(tone.getPath());
        audio.start();
        double chunkTime = audio.getLengthInTime() / (double) audio.getLengthInSamples();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(out.getPath(), width, height);
        recorder.setSampleRate(44100);
        recorder.setFrameRate(frameRate);
        recorder.setVideoBitrate(1360000);
        recorder.setVideoQuality(4);
        recorder.setAudioQuality(6);
        recorder.setAudioChannels(1);
        recorder.startUnsafe();
        recorder.setAudioGrabber(audio);
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        byte[] pixels = new byte[width * height * 2];
        double audioTime = 0;
        for (int i = 0; i < colors.length; i++) {
            new Canvas(frame).drawColor(colors[i]);
            frame.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
            recorder.recordImage(pixels);
            while (audioTime < (i + 1) * 1000000 / frameRate) {
                recorder.recordAudio();
                audioTime += chunkTime;
            }
        }
        recorder.stop();
        audio.release();
        tone.delete();
        return out;
    }

    /** Writes a WAV of a sine tone: 16-bit stereo, 44100 Hz, amplitude 8000. */
    public static File writeTone(File out, double seconds, double hz) throws IOException {
        int samples = (int) (seconds * 44100);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 4).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 4).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(samples * 4);
        for (int i = 0; i < samples; i++) {
            short s = (short) Math.round(8000 * Math.sin(2 * Math.PI * hz * i / 44100));
            wav.putShort(s).putShort(s);
        }
        FileOutputStream os = new FileOutputStream(out);
        try {
            os.write(wav.array());
        } finally {
            os.close();
        }
        return out;
    }
}
