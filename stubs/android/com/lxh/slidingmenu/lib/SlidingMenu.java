// Stand-in for the SlidingMenu UI library's SlidingMenu view, which can't be had here; written
// from the app's calls (MainActivity, MainLeftFragment, BrowseFragment). A small working
// replacement: a content part and a menu part, the menu shown or hidden beside the content.
package com.lxh.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private final FrameLayout menuPart;
    private final FrameLayout contentPart;
    private boolean menuShowing;

    // Kept as given; only behindOffset changes the layout.
    private int touchModeAbove;
    private int shadowWidth;
    private int shadowDrawableRes;
    private int behindOffset;
    private float fadeDegree;
    private int mode;

    public SlidingMenu(Context context) {
        super(context);
        menuPart = new FrameLayout(context);
        contentPart = new FrameLayout(context);
        menuPart.setVisibility(View.GONE);
        addView(menuPart, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(contentPart, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int dimenRes) {
        this.shadowWidth = getResources().getDimensionPixelSize(dimenRes);
    }

    public void setShadowDrawable(int drawableRes) {
        this.shadowDrawableRes = drawableRes;
    }

    public void setBehindOffsetRes(int dimenRes) {
        setBehindOffset(getResources().getDimensionPixelSize(dimenRes));
    }

    public void setFadeDegree(float degree) {
        this.fadeDegree = degree;
    }

    public void setBehindOffset(int offsetPx) {
        this.behindOffset = offsetPx;
        placeContent(currentWidth());
        requestLayout();
    }

    /** Puts this view in place of whatever setContentView left in android.R.id.content. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and every view in android.R.id.content is dropped. The library's
        // content style instead moves the existing content view into the slide's content part.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        content.removeAllViews();
        content.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The mode is only stored, and the menu always opens at the left. The library also places it
     * on the right or both sides.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setContent(int layoutRes) {
        contentPart.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, contentPart, true);
    }

    public void setMenu(int layoutRes) {
        menuPart.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, menuPart, true);
    }

    /** Shows the menu at the left (width less the behind offset) and moves the content right. */
    public void toggle() {
        // The menu opens and closes at once, without the library's sliding animation.
        menuShowing = !menuShowing;
        menuPart.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
        placeContent(currentWidth());
        requestLayout();
    }

    private int currentWidth() {
        int w = getWidth();
        return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
    }

    private int menuWidth(int totalWidth) {
        return Math.max(0, totalWidth - behindOffset);
    }

    private void placeContent(int totalWidth) {
        contentPart.setTranslationX(menuShowing ? menuWidth(totalWidth) : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        menuPart.measure(MeasureSpec.makeMeasureSpec(menuWidth(w), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        menuPart.layout(0, 0, menuWidth(w), h);
        contentPart.layout(0, 0, w, h);
        placeContent(w);
    }
}
