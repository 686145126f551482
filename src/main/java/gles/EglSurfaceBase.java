package gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One EGL surface, a window or an offscreen buffer, drawn with the holder's context.
 */
public class EglSurfaceBase {
    protected EglContextHolder holder;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int width = -1;
    private int height = -1;

    public EglSurfaceBase(EglContextHolder holder) {
        this.holder = holder;
    }

    public void createWindowSurface(Object surface) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = holder.createWindowSurface(surface);
    }

    public void createOffscreenSurface(int width, int height) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = holder.createOffscreenSurface(width, height);
        this.width = width;
        this.height = height;
    }

    /**
     * A window surface reports the size EGL gives it; an offscreen one the size it was made with.
     */
    public int getWidth() {
        return width < 0 ? holder.querySurface(eglSurface, EGL14.EGL_WIDTH) : width;
    }

    public int getHeight() {
        return height < 0 ? holder.querySurface(eglSurface, EGL14.EGL_HEIGHT) : height;
    }

    public void releaseEglSurface() {
        holder.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        width = height = -1;
    }

    public void makeCurrent() {
        holder.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return holder.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        holder.setPresentationTime(eglSurface, nsecs);
    }

    /**
     * The RGBA pixels of the current frame, width * height * 4 bytes, bottom row first as GL
     * reads them. The surface must be current.
     */
    public ByteBuffer getPixels() {
        int w = getWidth();
        int h = getHeight();
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        return pixels;
    }
}
