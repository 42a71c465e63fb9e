/*
 * Keeps one image matrix that two-finger pinches scale around their focus and one-finger drags
 * translate. The first touch copies the matrix that the current scale type produces and switches
 * to MATRIX, so the picture starts from where it was shown. lastX and lastY hold the previous
 * pointer position that each move is measured from.
 */
package com.belvifen.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers and pans with one. It shows the picture with its
 * layout's scale type until the first touch, then continues from that picture through an image
 * matrix.
 */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Posting the scale around the focus keeps the point between the fingers fixed; a
                // factor of 1.1 enlarges the picture by 10 percent for that event.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
        // The detector sees the event before the switch, so isInProgress already reflects this
        // event when ACTION_MOVE checks it.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pan on with a finger that stays down, so the picture does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning pauses while a pinch runs, so the two gestures never move the picture at
                // once.
                if (!scaleDetector.isInProgress()) {
                    // Moves by the change since the last event, so going from x 50 to x 60 shifts
                    // the picture 10 pixels right.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The position is updated during pinches too, so a pan after the pinch starts
                // without a jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }
}
