/*
 * Draws a five-tab bottom navigation bar. Transparent buttons supply the labels, ripples and
 * clicks, laid out in equal slots inside an 8dp inset on each side, while onDraw paints the top
 * hairline, the accent plate behind the selected icon and every tinted icon. A click only reports
 * its index to OnTabSelected; the highlight moves only when the owner calls select. A fade of
 * selectionOpacity, driven by animator, shows the plate, and detaching cancels it.
 */
package com.meldeno.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

final class SlidingBottomBar extends FrameLayout {
    /**
     * Receives the index of the clicked tab on every click, including a click on the tab that is
     * already selected.
     */
    interface OnTabSelected {
        void select(int index);
    }

    /**
     * Preferred height in dp; onMeasure uses it unless the parent's height spec forces another
     * size.
     */
    static final int HEIGHT_DP = 68;
    static final int SURFACE = 0xFF151515;
    private static final int ACCENT = 0xFFF04A4A;
    private static final int MUTED = 0xFF999999;
    /**
     * LABELS, DESCRIPTIONS and ICONS are parallel, indexed by tab, and must keep the same length
     * and order; the buttons and icons arrays take their size from LABELS.
     */
    private static final int[] LABELS = {
            R.string.nav_home,
            R.string.nav_archive,
            R.string.nav_menu,
            R.string.nav_premium,
            R.string.nav_profile
    };
    private static final int[] DESCRIPTIONS = {
            R.string.nav_home_description,
            R.string.nav_archive_description,
            R.string.nav_menu_description,
            R.string.nav_premium,
            R.string.nav_profile_description
    };
    private static final int[] ICONS = {
            R.drawable.nav_home,
            R.drawable.nav_archive,
            R.drawable.nav_menu,
            R.drawable.nav_premium,
            R.drawable.nav_profile
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF plate = new RectF();
    private final Button[] buttons = new Button[LABELS.length];
    private final Drawable[] icons = new Drawable[LABELS.length];
    private final float density;
    private ValueAnimator animator;
    /**
     * -1 means no tab is highlighted and no plate is drawn.
     */
    private int selected = -1;
    /**
     * Alpha multiplier for the plate, from 0 to 1.
     */
    private float selectionOpacity = 1f;

    SlidingBottomBar(Context context, OnTabSelected listener) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        // FrameLayout skips onDraw by default; without this call neither the plate nor the icons
        // would appear.
        setWillNotDraw(false);
        setBackgroundColor(SURFACE);
        // Only the bar itself is excluded; each button keeps its own content description for
        // accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Fixed to left-to-right so button i sits in the slot that onLayout and centerX both count
        // from the left edge.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        for (int i = 0; i < buttons.length; i++) {
            int tab = i;
            // Mutated so that setTint in drawIcon does not change drawables that share this
            // resource's state.
            icons[i] = context.getDrawable(ICONS[i]).mutate();
            Button button = new Button(context);
            button.setText(LABELS[i]);
            button.setContentDescription(context.getString(DESCRIPTIONS[i]));
            button.setAllCaps(false);
            button.setTextSize(10f);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setTextColor(MUTED);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setIncludeFontPadding(false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            // The label sits at the bottom of the button, below the icon that the bar draws 26dp
            // from the top.
            button.setPadding(0, 0, 0, dp(9));
            button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            button.setStateListAnimator(null);
            // The white mask bounds the ripple to the button; the null content leaves the button
            // otherwise transparent.
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x25F04A4A),
                    null,
                    new ColorDrawable(0xFFFFFFFF)));
            button.setOnClickListener(ignored -> listener.select(tab));
            buttons[i] = button;
            // A zero width is only a placeholder; onMeasure and onLayout set the real sizes.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        }
    }

    void setSignedIn(boolean signedIn) {
        // When signed out, the profile tab shows the login label instead.
        Button profile = buttons[BottomNavRoutes.PROFILE];
        profile.setText(signedIn ? R.string.nav_profile : R.string.nav_login);
        profile.setContentDescription(getContext().getString(
                signedIn ? R.string.nav_profile_description : R.string.nav_login));
    }

    /**
     * Ignores indexes outside -1 to 4 and repeats of the current one. It fades the plate in only
     * when moving from an existing selection, after the view has a width and while animators are
     * enabled; otherwise the plate appears at full opacity. A cancelled animation is restarted
     * from 0.
     */
    void select(int index, boolean animated) {
        if (index < -1 || index >= buttons.length || selected == index) {
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        // Read before selected is overwritten, so a first selection appears without a fade.
        boolean hadSelection = selected >= 0;
        selected = index;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(i == selected);
            buttons[i].setTextColor(i == selected ? ACCENT : MUTED);
        }
        if (index < 0) {
            invalidate();
        } else if (animated && hadSelection && getWidth() != 0 && ValueAnimator.areAnimatorsEnabled()) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(180);
            animator.setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f));
            animator.addUpdateListener(value -> {
                selectionOpacity = (Float) value.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            selectionOpacity = 1f;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken as the parent offers it. The height is resolved from 68dp, so at
        // density 3 the bar wants 204 px.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(dp(HEIGHT_DP), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // For example, a width of 1080 at density 3 gives (1080 - 48) / 5 = 206.4, rounded to 206.
        int buttonsWidth = Math.round((width - dp(16)) / (float) buttons.length);
        for (Button button : buttons) {
            button.measure(
                    MeasureSpec.makeMeasureSpec(buttonsWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The float slot width is rounded at both edges, so neighbouring buttons share an edge.
        // Slot 1 at width 1080 and density 3 runs from round(24 + 206.4) = 230 to round(24 +
        // 412.8) = 437.
        float usableWidth = getWidth() - dp(16);
        float buttonWidth = usableWidth / buttons.length;
        for (int i = 0; i < buttons.length; i++) {
            int buttonLeft = Math.round(dp(8) + i * buttonWidth);
            int buttonRight = Math.round(dp(8) + (i + 1) * buttonWidth);
            buttons[i].layout(buttonLeft, 0, buttonRight, getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF2A2A2A);
        // A 1dp hairline along the top edge.
        canvas.drawRect(0f, 0f, getWidth(), density, paint);

        float iconY = dp(26);
        if (selected >= 0) {
            float centerX = centerX(selected);
            // A 38 by 32 dp plate with 11dp corners, centred on the icon.
            plate.set(centerX - dp(19), iconY - dp(16), centerX + dp(19), iconY + dp(16));
            paint.setColor(ACCENT);
            // An opacity of 0.5 gives alpha 128. The alpha is restored afterwards so the shared
            // paint is not left translucent.
            paint.setAlpha(Math.round(255 * selectionOpacity));
            canvas.drawRoundRect(plate, dp(11), dp(11), paint);
            paint.setAlpha(255);
        }
        for (int i = 0; i < icons.length; i++) {
            drawIcon(canvas, i, centerX(i), iconY, i == selected ? 0xFFFFFFFF : MUTED);
        }
    }

    private float centerX(float index) {
        // Uses the same slot formula as onLayout; the middle tab at width 1080 and density 3 is
        // centred at 24 + 1032 * 2.5 / 5 = 540.
        return dp(8) + (getWidth() - dp(16)) * (index + 0.5f) / buttons.length;
    }

    private void drawIcon(Canvas canvas, int index, float centerX, float centerY, int color) {
        int half = dp(10);
        Drawable icon = icons[index];
        // The tint is set on every draw because the selected tab's colour changes with selection.
        icon.setTint(color);
        icon.setBounds(
                Math.round(centerX) - half,
                Math.round(centerY) - half,
                Math.round(centerX) + half,
                Math.round(centerY) + half);
        icon.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the update listener from invalidating a view that is no longer attached.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        return Math.round(value * density);
    }
}
