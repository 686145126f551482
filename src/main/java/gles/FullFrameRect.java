package gles;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport, rotated, optionally mirrored and scaled along one
 * axis.
 */
public class FullFrameRect {
    private static final float[] RECTANGLE = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] RECTANGLE_TEX = {0, 0, 1, 0, 0, 1, 1, 1};

    private final FloatBuffer vertices = asBuffer(RECTANGLE);
    private final FloatBuffer texCoords = asBuffer(RECTANGLE_TEX);
    private final float[] mvpMatrix = new float[16];
    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    /**
     * doEglCleanup also deletes the program; pass false when the context is already gone.
     */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }

    /**
     * Rotates the picture by rotationDeg, then scales it horizontally by scale; mirror flips it
     * left to right.
     */
    public void drawScaledX(boolean mirror, int textureId, float[] texMatrix, int rotationDeg, float scale) {
        draw(textureId, texMatrix, rotationDeg, mirror ? -scale : scale, 1);
    }

    /**
     * Like drawScaledX, but scales vertically.
     */
    public void drawScaledY(boolean mirror, int textureId, float[] texMatrix, int rotationDeg, float scale) {
        draw(textureId, texMatrix, rotationDeg, mirror ? -1 : 1, scale);
    }

    private void draw(int textureId, float[] texMatrix, int rotationDeg, float scaleX, float scaleY) {
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1);
        Matrix.rotateM(mvpMatrix, 0, rotationDeg, 0, 0, 1);
        program.draw(mvpMatrix, vertices, RECTANGLE.length / 2, texMatrix, texCoords, textureId);
    }

    private static FloatBuffer asBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
