/*
 * Animates a view by interpolating a skew, a full 3×3 matrix, or both, over the animation's
 * progress. setSkew clamps and stores the skew angles, and setMatrix stores the start and end
 * matrices. Both setters write the shared pivot, so the later call decides it. applyTransformation
 * first post-skews the frame's matrix and then post-concatenates the interpolated matrix, both
 * about the pivot.
 */
package com.zalnolia.tools.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.HashMap;

public class EmpAnimation extends Animation {
    public HashMap fromHash_;
    public HashMap toHash_;
    public float[] fromMatrix_;
    public float[] toMatrix_;

    boolean skewEnabled;
    /**
     * These flags are set by setSkew when an end angle reaches ±90 and is held at ±89. They are
     * read only on the last frame, to finish the skew on those axes.
     */
    boolean endXClamped = false;
    boolean endYClamped = false;
    float skewStartX;
    float skewStartY;
    float skewEndX;
    float skewEndY;
    float pivotX;
    float pivotY;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();

        if (skewEnabled) {
            // Skew factors are tangents of the angles in degrees, and each axis is interpolated
            // linearly. For example, a start of 0 and an end of 45 at time 0.5 gives 0 + (1 - 0) *
            // 0.5 = 0.5.
            final float sineX = (float)Math.tan(skewStartX * Math.PI / 180);
            final float cosineX = (float)Math.tan(skewEndX * Math.PI / 180);
            final float sineY = (float)Math.tan(skewStartY * Math.PI / 180);
            matrix.postSkew(sineX + (cosineX - sineX) * interpolatedTime,
                    ((float)Math.tan(skewEndY * Math.PI / 180) - sineY) * interpolatedTime + sineY, pivotX, pivotY);

            // at the end, apply a 90 degree skew on the axes whose end angle was clamped
            if (interpolatedTime == 1.0f) {
                // The extra skew is post-applied on top of the interpolated one. Each clamped axis
                // uses the tangent of a right angle, and an unclamped axis uses its stored end
                // tangent.
                if (endXClamped && endYClamped) {
                    matrix.postSkew((float)Math.tan(Math.PI / 2), (float)Math.tan(Math.PI / 2), pivotX, pivotY);
                } else if (endXClamped) {
                    matrix.postSkew((float)Math.tan(Math.PI / 2), (float)Math.tan(skewEndY * Math.PI / 180), pivotX,
                            pivotY);
                } else if (endYClamped) {
                    matrix.postSkew((float)Math.tan(skewEndX * Math.PI / 180), (float)Math.tan(Math.PI / 2), pivotX,
                            pivotY);
                }
            }
        }

        if (toMatrix_ != null) {
            float[] values = { 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f }; // identity matrix as the start values
            for (int i = 0; i < toMatrix_.length; i++) { // toMatrix.length should
                // always = fromMatrix.length
                values[i] = fromMatrix_[i] + (toMatrix_[i] - fromMatrix_[i]) * interpolatedTime;
            }
            Matrix interpolated = new Matrix();
            interpolated.setValues(values);
            // Translating by the negative pivot first and back afterwards makes the interpolated
            // matrix act about (pivotX, pivotY) instead of the origin.
            interpolated.preTranslate(-pivotX, -pivotY);
            interpolated.postTranslate(pivotX, pivotY);
            matrix.postConcat(interpolated);
        }
    }

    /**
     * A null start matrix becomes the identity, so interpolation then runs from no change to
     * toMatrix. A null toMatrix turns the matrix step off in applyTransformation.
     */
    public void setMatrix(float[] fromMatrix, float[] toMatrix, float pivotX, float pivotY) {
        this.fromMatrix_ = fromMatrix;
        if (this.fromMatrix_ == null) {
            this.fromMatrix_ = new float[] { 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f };
        }
        this.toMatrix_ = toMatrix;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    /**
     * Start angles are clamped to [-90, 90]. End angles at or beyond ±90 become ±89 and set their
     * clamp flag, because the tangent of a right angle is unbounded. The flags are only ever set
     * to true here.
     */
    public void setSkew(boolean skewEnabled, float skewStartX, float skewEndX, float skewStartY, float skewEndY, float pivotX, float pivotY) {
        this.skewEnabled = skewEnabled;
        this.skewStartX = skewStartX;
        if (skewStartX > 90) {
            this.skewStartX = 90;
        } else if (skewStartX < -90) {
            this.skewStartX = -90;
        }
        this.skewEndX = skewEndX;
        if (skewEndX >= 90) {
            this.skewEndX = 89;
            endXClamped = true;
        } else if (skewEndX <= -90) {
            this.skewEndX = -89;
            endXClamped = true;
        }
        this.skewStartY = skewStartY;
        if (skewStartY > 90) {
            this.skewStartY = 90;
        } else if (skewStartY < -90) {
            this.skewStartY = -90;
        }
        this.skewEndY = skewEndY;
        if (skewEndY >= 90) {
            this.skewEndY = 89;
            endYClamped = true;
        } else if (skewEndY <= -90) {
            this.skewEndY = -89;
            endYClamped = true;
        }
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }
}
