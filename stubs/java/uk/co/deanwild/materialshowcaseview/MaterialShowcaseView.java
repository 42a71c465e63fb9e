// Stand-in for MaterialShowcaseView's MaterialShowcaseView and its Builder (not on Maven Central):
// dims the screen except its target (a rectangle around it) and shows the content
// text with a dismiss and a skip button. A singleUse id is shown once, remembered in
// SharedPreferences. Only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS = "material_showcaseview_prefs";

    private final LinearLayout box;
    private final TextView contentView;
    private final TextView dismissView;
    private final TextView skipView;
    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path hole = new Path();
    private final int[] targetPos = new int[2];
    private final int[] ownPos = new int[2];
    private View target;
    private boolean dismissOnTouch;
    private String singleUseId;
    private MaterialShowcaseSequence sequence;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        dim.setColor(0xDD000000);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        box.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        skipView = button(context, pad);
        dismissView = button(context, pad);
        buttons.addView(skipView);
        buttons.addView(dismissView);
        box.addView(buttons);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        dismissView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
            }
        });
        skipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
    }

    private static TextView button(Context context, int pad) {
        TextView button = new TextView(context);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setPadding(pad, pad, 0, 0);
        button.setVisibility(GONE);
        return button;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean wasShown() {
        return singleUseId != null && prefs().getBoolean(singleUseId, false);
    }

    void markShown() {
        if (singleUseId != null) {
            prefs().edit().putBoolean(singleUseId, true).apply();
        }
    }

    void showAfter(final Activity activity, long delay, MaterialShowcaseSequence sequence) {
        this.sequence = sequence;
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                // The text goes to the half of the screen the target is not in.
                target.getLocationInWindow(targetPos);
                boolean targetOnTop = targetPos[1] + target.getHeight() / 2 < decor.getHeight() / 2;
                ((LayoutParams) box.getLayoutParams()).gravity = targetOnTop ? Gravity.BOTTOM : Gravity.TOP;
                decor.addView(MaterialShowcaseView.this,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delay);
    }

    private void dismiss(boolean skip) {
        markShown();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (skip) {
            sequence.skipRest();
        } else {
            sequence.showNext();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        target.getLocationInWindow(targetPos);
        getLocationInWindow(ownPos);
        float left = targetPos[0] - ownPos[0];
        float top = targetPos[1] - ownPos[1];
        float right = left + target.getWidth();
        float bottom = top + target.getHeight();
        hole.reset();
        hole.addRect(left, top, right, bottom, Path.Direction.CW);
        hole.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(hole, dim);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches never reach the screen below; with dismissOnTouch a tap closes this item.
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            dismiss(false);
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /**
         * Ignored in this stub, which always cuts out a rectangle, whereas the library's view
         * draws a circle unless this is called.
         */
        public Builder withRectangleShape() {
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissView.setText(text);
            view.dismissView.setVisibility(VISIBLE);
            return this;
        }

        public Builder setSkipText(CharSequence text) {
            view.skipView.setText(text);
            view.skipView.setVisibility(VISIBLE);
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
