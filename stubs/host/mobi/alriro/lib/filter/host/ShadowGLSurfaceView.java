/*
 * The Renderer gets null for every GL10 and EGLConfig argument here, unlike Android, where the GL
 * thread passes its context's GL interface and the config it chose.
 */
package mobi.alriro.lib.filter.host;

import android.opengl.GLSurfaceView;
import android.view.View;

import java.util.LinkedList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in (Robolectric shadow) for the GL thread of android.opengl.GLSurfaceView, which never
 * gets a surface on the host, so the view's Renderer is never called. Here a plain thread per view
 * drives it: onSurfaceCreated and onSurfaceChanged once the view is laid out at a non-zero size
 * (onSurfaceChanged again when that size changes), onDrawFrame after that, on requestRender in
 * RENDERMODE_WHEN_DIRTY or about 60 times a second in RENDERMODE_CONTINUOUSLY, and queueEvent's
 * runnables in order. The thread ends when the view is detached and starts again when it is
 * attached. GLES20 and EGL14 are Robolectric's no-op stand-ins, so nothing is really drawn.
 * Registered in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private GLThread thread;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private int width;
    private int height;
    private final LinkedList<Runnable> events = new LinkedList<Runnable>();
    private boolean renderRequested;

    /**
     * Calling this a second time is not rejected here, unlike Android, which throws
     * IllegalStateException once a renderer has been set.
     */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setSize(right - left, bottom - top);
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (thread == null) {
                    startThread();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopThread();
            }
        });
        startThread();
    }

    /**
     * Any int is taken here, unlike Android, which throws IllegalArgumentException for a mode
     * other than RENDERMODE_WHEN_DIRTY or RENDERMODE_CONTINUOUSLY.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
        synchronized (this) {
            this.renderMode = renderMode;
            notifyAll();
        }
    }

    @Implementation
    protected void requestRender() {
        synchronized (this) {
            renderRequested = true;
            notifyAll();
        }
    }

    /**
     * A null runnable is not rejected here, unlike Android, which throws IllegalArgumentException
     * for it.
     */
    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (this) {
            events.add(r);
            notifyAll();
        }
    }

    private void stopThread() {
        GLThread ending;
        synchronized (this) {
            ending = thread;
            thread = null;
            if (ending != null) {
                ending.exit = true;
            }
            notifyAll();
        }
        if (ending != null && ending != Thread.currentThread()) {
            try {
                ending.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void setSize(int width, int height) {
        synchronized (this) {
            this.width = width;
            this.height = height;
            notifyAll();
        }
    }

    private void startThread() {
        synchronized (this) {
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                width = view.getWidth();
                height = view.getHeight();
            }
            thread = new GLThread();
        }
        thread.start();
    }

    private class GLThread extends Thread {
        boolean exit;

        GLThread() {
            super("GLThread (host)");
            setDaemon(true);
        }

        @Override
        public void run() {
            Object lock = ShadowGLSurfaceView.this;
            // A new thread stands for a new context, so its surface is created again.
            boolean created = false;
            int surfaceWidth = 0;
            int surfaceHeight = 0;
            while (true) {
                Runnable event = null;
                boolean sizeChanged = false;
                boolean continuous;
                synchronized (lock) {
                    while (true) {
                        if (exit) {
                            return;
                        }
                        continuous = renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
                        if (!events.isEmpty()) {
                            event = events.removeFirst();
                            break;
                        }
                        if (width > 0 && height > 0) {
                            if (!created || width != surfaceWidth || height != surfaceHeight) {
                                sizeChanged = true;
                                surfaceWidth = width;
                                surfaceHeight = height;
                            }
                            if (sizeChanged || renderRequested || continuous) {
                                renderRequested = false;
                                break;
                            }
                        }
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (!created) {
                    renderer.onSurfaceCreated(null, null);
                    created = true;
                }
                if (sizeChanged) {
                    renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
                }
                renderer.onDrawFrame(null);
                if (continuous) {
                    synchronized (lock) {
                        if (!exit && events.isEmpty() && !renderRequested) {
                            try {
                                lock.wait(16);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
}
