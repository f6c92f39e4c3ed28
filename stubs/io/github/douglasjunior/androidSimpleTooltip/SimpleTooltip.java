// Stand-in for the SimpleTooltip library, which no registry here serves. A small working
// replacement for the builder calls the app makes: a full-screen PopupWindow whose overlay dims the
// screen except a round hole around the anchor (overlayOffset wider), with a bubble of the text and
// an arrow above (Gravity.TOP) or below (otherwise) the anchor. A touch anywhere dismisses it.
package io.github.douglasjunior.androidSimpleTooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Builds the bubble, overlay and popup once in the constructor, and show() then posts the popup
 * onto the anchor's root view. Any gravity other than Gravity.TOP puts the bubble below the
 * anchor, whereas the library can also place the bubble beside the anchor.
 */
public class SimpleTooltip {
    private final Builder builder;
    private final PopupWindow popupWindow;
    private final LinearLayout bubble;
    private ObjectAnimator animator;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;
        boolean above = builder.gravity == Gravity.TOP;

        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        textView.setBackgroundColor(builder.backgroundColor);
        int padding = (int) (8 * density);
        textView.setPadding(padding, padding, padding, padding);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams((int) (16 * density), (int) (8 * density));
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
        bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        if (above) {
            bubble.addView(textView, textParams);
            bubble.addView(new ArrowView(context, builder.arrowColor, true), arrowParams);
        } else {
            bubble.addView(new ArrowView(context, builder.arrowColor, false), arrowParams);
            bubble.addView(textView, textParams);
        }

        OverlayView overlay = new OverlayView(context, above);
        overlay.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        popupWindow = new PopupWindow(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        overlay.setOnClickListener(v -> popupWindow.dismiss());
        popupWindow.setClippingEnabled(false);
        popupWindow.setOnDismissListener(() -> {
            if (animator != null) animator.cancel();
        });

        if (builder.animated) {
            animator = ObjectAnimator.ofFloat(bubble, "translationY", 0, (above ? -6 : 6) * density);
            animator.setDuration(800);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
    }

    /** Shows the tooltip once the anchor's window is laid out. */
    public void show() {
        View root = builder.anchorView.getRootView();
        root.post(() -> {
            if (root.isShown() && root.getWindowToken() != null) {
                popupWindow.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
                if (animator != null) animator.start();
            }
        });
    }

    /** The overlay: dims around a hole at the anchor and places the bubble by the anchor. */
    private class OverlayView extends FrameLayout {
        private final boolean above;
        private final RectF anchorRect = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        OverlayView(Context context, boolean above) {
            super(context);
            this.above = above;
            setWillNotDraw(false);
            paint.setColor(0x99000000);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int[] anchorLocation = new int[2];
            int[] ownLocation = new int[2];
            builder.anchorView.getLocationOnScreen(anchorLocation);
            getLocationOnScreen(ownLocation);
            float x = anchorLocation[0] - ownLocation[0];
            float y = anchorLocation[1] - ownLocation[1];
            anchorRect.set(x, y, x + builder.anchorView.getWidth(), y + builder.anchorView.getHeight());

            int width = bubble.getMeasuredWidth();
            int height = bubble.getMeasuredHeight();
            int bubbleLeft = (int) Math.max(0, Math.min(anchorRect.centerX() - width / 2f, getWidth() - width));
            int bubbleTop = (int) (above ? anchorRect.top - height : anchorRect.bottom);
            bubble.layout(bubbleLeft, bubbleTop, bubbleLeft + width, bubbleTop + height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (builder.transparentOverlay) return;
            float radius = Math.max(anchorRect.width(), anchorRect.height()) / 2f + builder.overlayOffset;
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addCircle(anchorRect.centerX(), anchorRect.centerY(), radius, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }
    }

    /** A triangle pointing at the anchor: down when the bubble is above it, up otherwise. */
    private static class ArrowView extends View {
        private final boolean pointsDown;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowView(Context context, int color, boolean pointsDown) {
            super(context);
            this.pointsDown = pointsDown;
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            if (pointsDown) {
                path.moveTo(0, 0);
                path.lineTo(w, 0);
                path.lineTo(w / 2, h);
            } else {
                path.moveTo(w / 2, 0);
                path.lineTo(w, h);
                path.lineTo(0, h);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int backgroundColor = Color.DKGRAY;
        private int arrowColor = Color.DKGRAY;
        private int textColor = Color.WHITE;
        private int gravity = Gravity.BOTTOM;
        private boolean animated;
        private boolean transparentOverlay = true;
        private float overlayOffset;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(int textRes) {
            this.text = context.getString(textRes);
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public Builder overlayOffset(float overlayOffset) {
            this.overlayOffset = overlayOffset;
            return this;
        }

        /** Like the library, a tooltip needs an anchor. */
        public SimpleTooltip build() {
            if (anchorView == null) {
                throw new IllegalArgumentException("Anchor view not specified.");
            }
            return new SimpleTooltip(this);
        }
    }
}
