/*
 * Builds one three-frame animation twice at test time, as a GIF through javax.imageio and as an
 * animated WebP assembled chunk by chunk. Both go into a temporary zip served by a fresh
 * AssetManager, and tests get a context whose getAssets returns it. Each test decodes the files
 * through FrameSequenceHolder, GifDrawable, the two frame parts or the WebP sticker, and checks
 * counts, sizes, timing and composed pixels. Parts and stickers are released at the end of their
 * tests.
 */
package android.support.rastermill;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import mobi.alriro.ffplayerlib.frame.FramePart;
import mobi.alriro.ffplayerlib.frame.GifFramePart;
import mobi.alriro.ffplayerlib.frame.LoveFramePart;
import mobi.alriro.ffplayerlib.resource.TouchWebpVideoSticker;
import pl.droidsonroids.gif.GifDrawable;

/**
 * The animation decoders of the frame parts and stickers, on the same three-frame animation as
 * GIF and as WebP: a red 8x6 frame, a blue 2x2 piece at (4,2) that is cleared after it is shown,
 * a green 2x2 piece at (0,0); 80, 120 and 50 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedFramesTest {
    /**
     * Frame durations in ms, 250 in all; both encoders are fed these same values.
     */
    private static final int[] DELAYS = {80, 120, 50};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AssetManager assets;
    private Context context;

    @Before
    public void makeAssets() throws Exception {
        File apk = tmp.newFile("anim.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        // Entries go under assets/ because an asset path serves a zip's assets directory, so the
        // code under test opens them as plain anim.gif and anim.webp.
        zip.putNextEntry(new ZipEntry("assets/anim.gif"));
        zip.write(gif());
        zip.putNextEntry(new ZipEntry("assets/anim.webp"));
        zip.write(webp());
        zip.close();
        assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only getAssets is overridden, so the decoders read these files while everything else
        // comes from the test application.
        context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @After
    public void closeAssets() {
        assets.close();
    }

    @Test
    public void holderComposesWebpAndGifFramesWithTheirDelays() {
        // Both encodings must give the same results; the path serves as the message of the
        // frame-count assertion.
        for (String path : new String[]{"anim.webp", "anim.gif"}) {
            FrameSequenceHolder holder = new FrameSequenceHolder(context, path);
            holder.createFrameSequence();
            assertEquals(path, 3, holder.getFrameCount());
            assertEquals(8, holder.getWidth());
            assertEquals(6, holder.getHeight());
            // The wait time is the mean frame duration: 250 ms over 3 frames, about 83.33.
            assertEquals(250 / 3.0, holder.getWaitGifFrameTime(), 0.001);
            Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
            // Frame 1 lays blue at (4,2) over the red first frame, which stays visible elsewhere.
            holder.getFrame(bitmap, 1);
            assertEquals(Color.BLUE, bitmap.getPixel(4, 2));
            assertEquals(Color.RED, bitmap.getPixel(0, 0));
            // With frame 1 already in the bitmap, frame 2 must clear the blue area to transparent
            // by its disposal and add green at the origin, while red at the far corner shows that
            // the rest is kept.
            holder.getFrame(bitmap, 2, 1);
            assertEquals(Color.GREEN, bitmap.getPixel(0, 0));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(4, 2));
            assertEquals(Color.RED, bitmap.getPixel(7, 5));
        }
    }

    @Test
    public void gifDrawableGivesFramesAndDuration() throws IOException {
        GifDrawable drawable = new GifDrawable(assets, "anim.gif");
        assertEquals(3, drawable.getNumberOfFrames());
        assertEquals(250, drawable.getDuration());
        // Seeking to the last frame must give the same composed pixels the holder gave for frame
        // 2.
        Bitmap frame = drawable.seekToFrameAndGet(2);
        assertEquals(8, frame.getWidth());
        assertEquals(Color.GREEN, frame.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, frame.getPixel(4, 2));
        assertEquals(Color.RED, frame.getPixel(7, 5));
    }

    @Test
    public void gifFramePartDrawsItsFirstFrameAtTheStartTime() {
        // This GifFramePart is handed the WebP asset, so it must decode WebP as well as GIF.
        assertDrawsRedAtTheStart(new GifFramePart(8, context, "anim.webp", 0, 1000, 8, 6), 6);
    }

    @Test
    public void sharedGifDecoderIsReleasedWhenTheCreatingPartGoesFirst() {
        GifFramePart first = new GifFramePart(8, context, "anim.gif", 0, 1000, 8, 6);
        GifFramePart second = new GifFramePart(8, context, "anim.gif", 0, 1000, 8, 6);
        // The second part's private holder, read by reflection, is the decoder both parts are
        // expected to share.
        FrameSequenceHolder holder = ReflectionHelpers.getField(second, "frameSequenceHolder");
        first.release();
        second.release();
        // Releasing the first part before the second must still leave that holder with no frames.
        assertEquals(0, holder.getFrameCount());
    }

    @Test
    public void loveFramePartDrawsItsFirstFrameAtTheStartTime() {
        assertDrawsRedAtTheStart(new LoveFramePart(8, context, "anim.webp", 0, 1000, 8, 8), 8);
    }

    @Test
    public void webpStickerDrawsItsFirstFrameAtItsStart() {
        // Start and end times are set around the drawing time 0, so the sticker draws its first
        // frame.
        TouchWebpVideoSticker sticker = new TouchWebpVideoSticker(context, "anim.webp");
        sticker.setStartTime(0);
        sticker.setEndTime(1000);
        sticker.setShowAlphaAnim(false);
        Bitmap out = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(out), 0);
        assertEquals(Color.RED, out.getPixel(0, 0));
        sticker.release();
    }

    /** Draws the part at its start time on an 8-wide canvas, expects the red first frame, then releases it. */
    private static void assertDrawsRedAtTheStart(FramePart part, int height) {
        try {
            Bitmap out = Bitmap.createBitmap(8, height, Bitmap.Config.ARGB_8888);
            part.draw(new Canvas(out), 0);
            assertEquals(Color.RED, out.getPixel(0, 0));
        } finally {
            part.release();
        }
    }

    private static BufferedImage solid(int argb, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    private static byte[] gif() throws IOException {
        BufferedImage[] images = {solid(Color.RED, 8, 6), solid(Color.BLUE, 2, 2), solid(Color.GREEN, 2, 2)};
        int[][] places = {{0, 0}, {4, 2}, {0, 0}};
        // Only the blue frame is disposed with restoreToBackgroundColor, which makes decoders
        // clear its area before the green frame.
        String[] disposals = {"none", "restoreToBackgroundColor", "none"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
        writer.setOutput(stream);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < 3; i++) {
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(images[i]), null);
            String format = "javax_imageio_gif_image_1.0";
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            // GIF delays are in hundredths of a second: 80, 120 and 50 ms become 8, 12 and 5.
            control.setAttribute("delayTime", String.valueOf(DELAYS[i] / 10));
            control.setAttribute("disposalMethod", disposals[i]);
            IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
            descriptor.setAttribute("imageLeftPosition", String.valueOf(places[i][0]));
            descriptor.setAttribute("imageTopPosition", String.valueOf(places[i][1]));
            metadata.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(images[i], null, metadata), null);
        }
        // Closing the MemoryCacheImageOutputStream flushes its cache into out before the bytes are
        // read.
        writer.endWriteSequence();
        stream.close();
        return out.toByteArray();
    }

    /**
     * Still lossless WebPs from Bitmap.compress, put into ANMF chunks of an animated WebP.
     */
    private static byte[] webp() throws IOException {
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
        int[][] frames = {{0, 0, 8, 6, 0}, {4, 2, 2, 2, 1}, {0, 0, 2, 2, 2}}; // x, y, w, h, flags
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WEBP".getBytes("US-ASCII"));
        // VP8X ends with the canvas size, 8x6, stored as width minus one and height minus one in
        // 24-bit fields.
        chunk(body, "VP8X", new int[]{0x12, 0, 0, 0}, 7, 5);
        chunk(body, "ANIM", new int[]{0, 0, 0, 0, 0, 0});
        for (int i = 0; i < 3; i++) {
            Bitmap bitmap = Bitmap.createBitmap(frames[i][2], frames[i][3], Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            ByteArrayOutputStream still = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, still);
            byte[] image = still.toByteArray();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // ANMF stores offsets halved and sizes minus one: the blue piece at (4,2), 2x2, is
            // written as 2, 1, 1, 1, followed by its 120 ms duration.
            uint24(frame, frames[i][0] / 2, frames[i][1] / 2, frames[i][2] - 1, frames[i][3] - 1, DELAYS[i]);
            // The flag byte carries the disposal and blend bits; 1 on the blue frame disposes it
            // to background, as the GIF's restoreToBackgroundColor does.
            frame.write(frames[i][4]);
            // Bitmap.compress wrote a whole still WebP; skipping its 12-byte RIFF header (RIFF,
            // size and WEBP) leaves its image chunk as the frame's data.
            frame.write(image, 12, image.length - 12);
            chunk(body, "ANMF", frame.toByteArray());
        }
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        riff.write("RIFF".getBytes("US-ASCII"));
        // The RIFF size counts everything after its own field, which is exactly body, starting
        // with WEBP.
        int size = body.size();
        riff.write(new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
        body.writeTo(riff);
        return riff.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String fourcc, int[] bytes, int... values) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b : bytes) {
            data.write(b);
        }
        uint24(data, values);
        chunk(out, fourcc, data.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String fourcc, byte[] data) throws IOException {
        out.write(fourcc.getBytes("US-ASCII"));
        int size = data.length;
        out.write(new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
        out.write(data);
        // An odd-sized chunk gets one zero pad byte that its size field leaves out, so the next
        // chunk starts on an even offset.
        if ((size & 1) != 0) {
            out.write(0);
        }
    }

    /**
     * Writes the low three bytes of each value, lowest first; write(int) keeps only the low 8
     * bits, so 120 becomes 0x78, 0x00, 0x00.
     */
    private static void uint24(ByteArrayOutputStream out, int... values) {
        for (int v : values) {
            out.write(v);
            out.write(v >> 8);
            out.write(v >> 16);
        }
    }
}
