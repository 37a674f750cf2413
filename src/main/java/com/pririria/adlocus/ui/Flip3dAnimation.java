/*
 * Flips a view around its vertical axis, turning it from 180 degrees to a given Y angle. A Camera
 * builds a 3D rotation matrix for each frame. The camera is created in initialize, so
 * applyTransformation depends on the framework calling initialize first. X rotation stays at zero
 * throughout.
 */
package com.pririria.adlocus.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class Flip3dAnimation extends Animation {
    private final float startRotationY;
    private final float endRotationY;
    private final float startRotationX;
    private final float endRotationX;
    private final View view;

    private Camera camera;

    public Flip3dAnimation(final View view, final float rotateY) {
        this.startRotationY = 180.0F;
        this.endRotationY = rotateY;
        this.startRotationX = 0.0F;
        this.endRotationX = 0.0F;
        this.view = view;
    }

    @Override
    public final void initialize(final int width, final int height, final int viewportWidth,
            final int viewportHeight) {
        super.initialize(width, height, viewportWidth, viewportHeight);
        camera = new Camera();
    }

    @Override
    protected final void applyTransformation(final float interpolatedTime, final Transformation t) {
        // Linear interpolation: with rotateY 0, halfway through (0.5) gives 90 degrees, where the
        // view is edge-on.
        final float rotationY = startRotationY + (endRotationY - startRotationY) * interpolatedTime;

        final float rotationX = startRotationX + (endRotationX - startRotationX) * interpolatedTime;

        // The view sizes are divided as ints, so an odd width such as 101 gives a center of 50.
        final float centerX = view.getWidth() / 2;
        final float centerY = view.getHeight() / 2;
 
        final Matrix matrix = t.getMatrix();

        // save and restore stop rotations from building up across frames.
        camera.save();
        camera.rotateY(rotationY);
        camera.rotateX(rotationX);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the center to the origin before rotating and back afterwards makes the flip turn
        // about the view's center rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

}
