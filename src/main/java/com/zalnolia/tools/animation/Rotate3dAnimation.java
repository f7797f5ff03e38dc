package com.zalnolia.tools.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y or X axis between two specified
 * angles. This animation also adds a translation on the Z axis (depth) to
 * improve the effect.
 */
public class Rotate3dAnimation extends Animation {
    private final float startDegrees;
    private final float endDegrees;

    private final float centerX;
    private final float centerY;

    private final float depth;

    private final boolean reverse;

    private final String axis;

    private Camera camera;

    /**
     * Creates a new 3D rotation on the Y or X axis. The rotation is defined by
     * its start angle and its end angle. Both angles are in degrees. The
     * rotation is performed around a center point on the 2D space, definied by
     * a pair of X and Y coordinates, called centerX and centerY. When the
     * animation starts, a translation on the Z axis (depth) is performed. The
     * length of the translation can be specified, as well as whether the
     * translation should be reversed in time.
     * 
     * @param fromDegrees the start angle of the 3D rotation
     * @param toDegrees the end angle of the 3D rotation
     * @param centerX the X center of the 3D rotation
     * @param centerY the Y center of the 3D rotation
     * @param depth the length of the translation on the Z axis
     * @param reverse true if the translation should be reversed, false
     *            otherwise
     * @param axis "y" to rotate on the Y axis, anything else rotates on the X
     *            axis
     */
    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
            float depth, boolean reverse, String axis) {
        startDegrees = fromDegrees;
        endDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.reverse = reverse;
        this.axis = axis;
    }

    /**
     * The Camera is created here, so applyTransformation must not run before initialize.
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = startDegrees;
        float degrees = fromDegrees + (endDegrees - fromDegrees) * interpolatedTime;

        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        if (reverse) {
            // With reverse the view moves away from the viewer as time advances; otherwise it
            // starts at full depth and comes forward.
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }

        // Any axis value other than "y", ignoring case, rotates on X; a null axis throws here.
        if (this.axis.equalsIgnoreCase("y")) {
            camera.rotateY(degrees);
        } else {
            // The X rotation is negated, so positive degrees tilt the opposite way to the Y case.
            camera.rotateX(-degrees);
        }

        // Copying the camera matrix before restore leaves the camera clean for the next frame.
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the center to the origin before rotating and back afterwards makes the view turn
        // about its center rather than its corner.
        if (this.axis.equalsIgnoreCase("y")) {
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        } else {
            // On the X axis the same centering is applied as in the Y case.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
