/*
 * Clips the drawn image to a rounded rectangle that covers the whole view. Each constructor
 * creates the reusable path, and each draw rebuilds it from the current size before the parent
 * draws.
 */
package norvivex.ltc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends androidx.appcompat.widget.AppCompatImageView {
    /**
     * Fixed 20 dp radius converted to pixels; the field initializer runs after the super
     * constructor, so getContext() is already set.
     */
    private float radius =  Utilidades.convertDpToPixel(getContext(),20);

    private Path path;
    private RectF rect;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip must be set before super.onDraw, so that the image is drawn inside the rounded
        // shape.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
