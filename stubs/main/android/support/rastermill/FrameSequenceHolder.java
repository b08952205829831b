package android.support.rastermill;

import android.content.Context;
import android.graphics.Bitmap;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.Node;

/**
 * Stand-in for android.support.rastermill.FrameSequenceHolder, which has no published artifact
 * (AOSP's framesequence decodes in a native library). It decodes an animated WebP or GIF asset on
 * the JVM with ImageIO: WebP through the reader of com.twelvemonkeys.imageio:imageio-webp, GIF
 * through the JDK's reader. Each frame is composed over the ones before it as the format lays
 * down (offset, blending, disposal) and kept with its delay.
 */
public class FrameSequenceHolder {
    private Context context;
    private String path;
    private int width;
    private int height;
    private List<int[]> frames = new ArrayList<int[]>();
    private List<Integer> delays = new ArrayList<Integer>();

    public FrameSequenceHolder(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    /**
     * Decodes every frame of the asset. A file that cannot be read leaves the sequence empty.
     */
    public void createFrameSequence() {
        frames.clear();
        delays.clear();
        try {
            byte[] data = readAsset();
            ImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new IOException("no decoder for " + path);
            }
            ImageReader reader = readers.next();
            reader.setInput(stream);
            try {
                if ("gif".equalsIgnoreCase(reader.getFormatName())) {
                    readGif(reader);
                } else {
                    readWebp(reader, data);
                }
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] readAsset() throws IOException {
        InputStream in = context.getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The frames of a GIF are pieces of the logical screen. A piece is drawn over what is there,
     * and after it is shown its area is kept, cleared, or put back as before, as its disposal
     * method says. Delays are in hundredths of a second.
     */
    private void readGif(ImageReader reader) throws IOException {
        Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        width = intAttribute(screen, "logicalScreenWidth");
        height = intAttribute(screen, "logicalScreenHeight");
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        int count = reader.getNumImages(true);
        for (int i = 0; i < count; i++) {
            BufferedImage image = reader.read(i);
            Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            Node descriptor = child(tree, "ImageDescriptor");
            Node control = child(tree, "GraphicControlExtension");
            int x = intAttribute(descriptor, "imageLeftPosition");
            int y = intAttribute(descriptor, "imageTopPosition");
            String disposal = control == null ? "none" : attribute(control, "disposalMethod");
            int delay = control == null ? 0 : intAttribute(control, "delayTime") * 10;

            BufferedImage before = null;
            if ("restoreToPrevious".equals(disposal)) {
                before = copy(canvas);
            }
            draw(canvas, image, x, y, true);
            addFrame(canvas, delay);
            if ("restoreToBackgroundColor".equals(disposal)) {
                clear(canvas, x, y, image.getWidth(), image.getHeight());
            } else if (before != null) {
                canvas = before;
            }
        }
    }

    /**
     * An animated WebP keeps each frame in an ANMF chunk of the RIFF file: offset, duration in ms,
     * and whether it is blended over the canvas and cleared after it is shown. The reader decodes
     * the frame images in chunk order but gives none of this, so the chunks are read here. A
     * still WebP is one frame.
     */
    private void readWebp(ImageReader reader, byte[] data) throws IOException {
        BufferedImage canvas = null;
        int index = 0;
        int pos = 12;
        while (pos + 8 <= data.length) {
            String fourcc = new String(data, pos, 4, "US-ASCII");
            int size = uint24(data, pos + 4) | (data[pos + 7] & 0xff) << 24;
            int body = pos + 8;
            if ("VP8X".equals(fourcc)) {
                width = uint24(data, body + 4) + 1;
                height = uint24(data, body + 7) + 1;
                canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            } else if ("ANMF".equals(fourcc)) {
                int x = uint24(data, body) * 2;
                int y = uint24(data, body + 3) * 2;
                int duration = uint24(data, body + 12);
                int flags = data[body + 15];
                BufferedImage image = reader.read(index++);
                draw(canvas, image, x, y, (flags & 2) == 0);
                addFrame(canvas, duration);
                if ((flags & 1) != 0) {
                    clear(canvas, x, y, image.getWidth(), image.getHeight());
                }
            }
            pos = body + size + (size & 1);
        }
        if (index == 0) {
            BufferedImage image = reader.read(0);
            width = image.getWidth();
            height = image.getHeight();
            canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            draw(canvas, image, 0, 0, true);
            addFrame(canvas, 0);
        }
    }

    private static int uint24(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
    }

    private static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getNodeName())) {
                return c;
            }
        }
        return null;
    }

    private static String attribute(Node node, String name) {
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    private static int intAttribute(Node node, String name) {
        return Integer.parseInt(attribute(node, name));
    }

    private static void draw(BufferedImage canvas, BufferedImage image, int x, int y, boolean blend) {
        Graphics2D g = canvas.createGraphics();
        g.setComposite(blend ? AlphaComposite.SrcOver : AlphaComposite.Src);
        g.drawImage(image, x, y, null);
        g.dispose();
    }

    private static void clear(BufferedImage canvas, int x, int y, int w, int h) {
        Graphics2D g = canvas.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    private static BufferedImage copy(BufferedImage canvas) {
        BufferedImage copy = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
        draw(copy, canvas, 0, 0, false);
        return copy;
    }

    private void addFrame(BufferedImage canvas, int delay) {
        frames.add(canvas.getRGB(0, 0, width, height, null, 0, width));
        delays.add(delay);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * The mean delay of the frames in ms, 0 for an empty sequence.
     */
    public double getWaitGifFrameTime() {
        if (delays.isEmpty()) {
            return 0;
        }
        long total = 0;
        for (int delay : delays) {
            total += delay;
        }
        return (double) total / delays.size();
    }

    /**
     * Writes frame index into bitmap, which has the sequence's size. An index past the last frame
     * counts on from the first (SpotlightFilterPart asks for the one after the last between two
     * advances).
     */
    public void getFrame(Bitmap bitmap, int index) {
        bitmap.setPixels(frames.get(index % frames.size()), 0, width, 0, 0, width, height);
    }

    /**
     * The frames are composed when decoded, so the frame the bitmap held before is not needed.
     */
    public void getFrame(Bitmap bitmap, int index, int previousIndex) {
        getFrame(bitmap, index);
    }

    public void release() {
        frames.clear();
        delays.clear();
    }
}
