/*
 * Here the class does not extend Drawable and holds every composed frame in memory at once, unlike
 * the library, whose GifDrawable is a Drawable that decodes its frames one at a time as it plays.
 */
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.Node;

/**
 * Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), whose decoder is an
 * Android-only native library. It has the members the GIF stickers call, and decodes every frame
 * of a GIF asset with the JDK's ImageIO reader, each piece drawn over the logical screen and then
 * kept, cleared or put back as its disposal method says.
 */
public class GifDrawable {
    private int width;
    private int height;
    private int duration;
    private List<int[]> frames = new ArrayList<int[]>();
    private boolean recycled;

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        InputStream in = assets.open(assetName);
        try {
            ImageInputStream stream = new MemoryCacheImageInputStream(in);
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(stream);
            try {
                decode(reader);
            } finally {
                reader.dispose();
                stream.close();
            }
        } finally {
            in.close();
        }
    }

    private void decode(ImageReader reader) throws IOException {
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
            String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
            // delays are in hundredths of a second
            duration += control == null ? 0 : intAttribute(control, "delayTime") * 10;

            BufferedImage before = null;
            if ("restoreToPrevious".equals(disposal)) {
                before = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                before.setRGB(0, 0, width, height, canvas.getRGB(0, 0, width, height, null, 0, width), 0, width);
            }
            Graphics2D g = canvas.createGraphics();
            g.drawImage(image, x, y, null);
            frames.add(canvas.getRGB(0, 0, width, height, null, 0, width));
            if ("restoreToBackgroundColor".equals(disposal)) {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(x, y, image.getWidth(), image.getHeight());
            } else if (before != null) {
                canvas = before;
            }
            g.dispose();
        }
    }

    private static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getNodeName())) {
                return c;
            }
        }
        return null;
    }

    private static int intAttribute(Node node, String name) {
        return Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue());
    }

    /**
     * The sum of the frame delays in ms.
     */
    public int getDuration() {
        return duration;
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    /**
     * A new bitmap holding frame frameIndex; the caller recycles it.
     */
    public Bitmap seekToFrameAndGet(int frameIndex) {
        return Bitmap.createBitmap(frames.get(frameIndex), width, height, Bitmap.Config.ARGB_8888);
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void recycle() {
        frames.clear();
        recycled = true;
    }
}
