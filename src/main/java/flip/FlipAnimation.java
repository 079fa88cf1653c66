package flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * This is a zero-duration animation kept with fillAfter, so its transform fields hold a view in a
 * fixed pose. There is one instance per view.
 */
public final class FlipAnimation extends Animation {

    /*True on API levels below 11*/
    public static final boolean isOldApi =
            Integer.valueOf(Build.VERSION.SDK).intValue() < 11;
    /**
     * Weak keys and the weak viewRef let views be collected while an animation is cached.
     */
    public static final WeakHashMap<View, FlipAnimation> animationCache = new WeakHashMap<>();
    public final WeakReference<View> viewRef;
    public final RectF bounds;
    public final RectF dirtyRect;
    public final Matrix matrix;
    public boolean usePivot;
    public float translationX;
    public float translationY;
    //Rotation
    public float rotationX;
    public float rotationY;
    public float rotationZ;
    public float pivotX;
    public float pivotY;
    public float alpha;
    public float scaleX;
    public float scaleY;
    public final Camera camera;

    public FlipAnimation(View view) {
        this.camera = new Camera();
        this.alpha = 1.0F;
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.bounds = new RectF();
        this.dirtyRect = new RectF();
        this.matrix = new Matrix();

        //The animation duration is always 0
        this.setDuration(0L);
        //The view must stay with the animation final states
        this.setFillAfter(true);
        // Attaching here replaces whatever animation the view had.
        view.setAnimation(this);
        this.viewRef = new WeakReference<>(view);
    }

    //Returns the cached animation for the given view, creating a new one when missing or no longer attached
    public static FlipAnimation getForView(View view) {

        FlipAnimation animation = animationCache.get(view);

        // A cached instance is replaced once the view carries some other animation.
        if (animation == null || animation != view.getAnimation()) {
            animation = new FlipAnimation(view);
            animationCache.put(view, animation);
        }

        return animation;

    }

    /**
     * The result is in parent coordinates. this.matrix is reused as scratch, so concurrent calls
     * would overwrite each other.
     */
    public final void measureBounds(View view, RectF bounds) {
        //Get the bounds of the view
        bounds.set(0.0F, 0.0F, view.getWidth(), view.getHeight());
        Matrix matrix = this.matrix;
        //Reset the matrix
        matrix.reset();
        //Apply the current transformations to the matrix
        this.applyTransform(matrix, view);
        //Apply the transformations to the rectangle
        matrix.mapRect(bounds);
        //Offset the rectangle with the view left and top
        bounds.offset(view.getLeft(), view.getTop());

        //Swap the edges when the transformation flipped the rectangle
        float left = bounds.right;
        // Mirroring transforms such as scaleX -1 leave right < left. The edges are swapped so
        // union and invalidate get an ordered rect.
        if (left < bounds.left) {
            left = bounds.left;
            bounds.left = bounds.right;
            bounds.right = left;
        }

        left = bounds.bottom;
        if (left < bounds.top) {
            left = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = left;
        }
    }

    @Override
    public final void applyTransformation(float progress, Transformation transformation) {
        //Obtain reference to the view
        View view = this.viewRef.get();

        if (view != null) {
            //Apply the alpha
            transformation.setAlpha(this.alpha);

            //Obtain the transformation matrix
            Matrix matrix = transformation.getMatrix();
            //All the transformations are done in the applyTransform method
            this.applyTransform(matrix, view);
        }
    }

    public final void invalidateBounds() {
        //Invalidate the given view to make sure that is refreshed
        View view = viewRef.get();
        // Views that are collected or detached have nothing to redraw.
        if (view != null && view.getParent() != null) {
            //Calculate the current bounds
            RectF dirty = this.dirtyRect;
            this.measureBounds(view, dirty);

            //Join the old bounds, the current bounds and mark them as dirty
            dirty.union(this.bounds);

            View parent = (View) view.getParent();

            //Mark this area as dirty, rounding outwards as the calculations
            //are done as floats
            parent.invalidate((int) Math.floor(dirty.left), (int) Math.floor(dirty.top),
                (int) Math.ceil(dirty.right), (int) Math.ceil(dirty.bottom));
        }
    }

    public final void updateBounds() {
        //Update the bounds of the view
        View view = viewRef.get();
        if (view != null) {
            this.measureBounds(view, this.bounds);
        }
    }

    public final void applyTransform(Matrix matrix, View view) {
        //Size and centers
        float width = view.getWidth();
        float height = view.getHeight();
        float centerX = width / 2.0F;
        float centerY = height / 2.0F;

        //Scales
        float scaleX = this.scaleX;
        float scaleY = this.scaleY;

        //Pivots
        float pivotX;
        // Without usePivot the view centre is the pivot.
        if (this.usePivot) {
            pivotX = this.pivotX;
        } else {
            pivotX = centerX;
        }

        float pivotY;
        if (this.usePivot) {
            pivotY = this.pivotY;
        } else {
            pivotY = centerY;
        }

        //Rotations
        float rotationX = this.rotationX;
        float rotationY = this.rotationY;
        float rotationZ = this.rotationZ;

        if (rotationX != 0.0F || rotationY != 0.0F || rotationZ != 0.0F) {
            Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            // Z rotation is negated before it reaches the camera.
            camera.rotateZ(-rotationZ);
            // getMatrix overwrites the whole matrix, so rotation is applied before scale and
            // translation.
            camera.getMatrix(matrix);
            camera.restore();
            // The pre and post translations move the pivot to the origin and back, so rotation
            // turns about the pivot.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        if (scaleX != 1.0F || scaleY != 1.0F) {
            matrix.postScale(scaleX, scaleY);
            // postScale scales about the origin, and this translation moves the pivot back. With
            // width 100, scaleX 2 and pivot 50: (200 - 100) × -0.5 = -50, so the pivot lands at 50
            // again.
            matrix.postTranslate((scaleX * width - width) * -(pivotX / width),
                                 (scaleY * height - height) * -(pivotY / height));
        }

        //Translation
        matrix.postTranslate(this.translationX, this.translationY);
    }

}
