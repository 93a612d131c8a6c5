/*
 * Animates a 3D turn of a view about the Y or X axis through a point given in view pixels, and
 * moves the view along the depth axis as it turns. initialize creates the Camera that
 * applyTransformation uses on every frame, so frames can only be applied after the framework has
 * initialized the animation.
 */
package app.lock.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float depth;
	private final boolean reverse;
	private Camera camera;

	float density = 1;
	private boolean useYAxis = true;

	public Rotate3dAnimation(Context context, float fromDegrees,
			float toDegrees, float centerX, float centerY, float depth,
			boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depth = depth;
		this.reverse = reverse;
		density = context.getResources().getDisplayMetrics().density;
	}

	public Rotate3dAnimation(Context context, float fromDegrees,
			float toDegrees, float centerX, float centerY, float depth,
			boolean reverse, boolean useYAxis) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depth = depth;
		this.reverse = reverse;
		this.useYAxis = useYAxis;
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle is interpolated linearly: from 0 to 90 at interpolatedTime 0.5 gives 45
		// degrees.
		final float fromDegrees = this.fromDegrees;
		float degrees = fromDegrees
				+ (toDegrees - fromDegrees) * interpolatedTime;

		final float centerX = this.centerX;
		final float centerY = this.centerY;
		final Camera camera = this.camera;

		final Matrix matrix = t.getMatrix();

		// save and restore keep the Camera's own state the same between frames, so each frame
		// starts from the identity and does not build on the last one.
		camera.save();
		// With reverse, the view starts at depth 0 and moves back to depth by the end; without it,
		// the view starts at depth and comes forward to 0.
		if (reverse) {
			camera.translate(0, 0, depth * interpolatedTime);
		} else {
			camera.translate(0, 0, depth * (1.0f - interpolatedTime));
		}
		if (useYAxis) {
			camera.rotateY(degrees);
		} else {
			camera.rotateX(degrees);
		}
		camera.getMatrix(matrix);
		camera.restore();

		float[] values = new float[9];
		matrix.getValues(values);
		// The perspective terms are divided by the screen density so the 3D effect keeps the same
		// strength on dense screens; at density 3 they shrink to a third.
		values[Matrix.MPERSP_0] /= density;
		values[Matrix.MPERSP_1] /= density;
		matrix.setValues(values);

		// The pre-translate and post-translate move the pivot from the view's origin to (centerX,
		// centerY), so the turn happens around that point.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
