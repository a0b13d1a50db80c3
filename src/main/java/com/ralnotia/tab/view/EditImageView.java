/*
 * Lets the user drag, pinch-zoom and rotate a bitmap inside a square area, and renders the result
 * into a new square bitmap. Each gesture snapshots matrix into savedMatrix, and every move
 * rebuilds the transform from that snapshot, so offsets and scale ratios are measured from where
 * the gesture began instead of compounding per event. After a finger lifts, or once a move passes
 * a threshold, checkScale pulls edges back into the square, keeps the longer side between one and
 * three times viewWidth, and may call center. Rotation goes through fillCenter, which makes the
 * image cover the square. init() must run first, with an Activity context, so viewWidth is not 0;
 * setBitmap must run before any touch or layout helper, since those read the bitmap's size.
 */
package com.ralnotia.tab.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Square pan-and-zoom editor whose edit area is viewWidth x viewWidth (set by init()); matrix is
 * the live image matrix, savedMatrix the one captured at gesture start, and tempMatrix scratch space
 * rebuilt from savedMatrix on every move.
 */
public class EditImageView extends ImageView {

    // These matrices will be used to scale points of the image
    private Matrix matrix = new Matrix();
    private Matrix tempMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    // The 3 states (events) which the user is trying to perform
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Chooses which ACTION_MOVE branch runs; after any finger lifts it is NONE, so moves are
     * ignored until the next ACTION_DOWN.
     */
    int mode = NONE;

    // Remember some things for zooming
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing when the second pointer went down; every zoom move divides the current
     * spacing by it.
     */
    private float oldDist = 1f;
    /**
     * First-finger position at ACTION_DOWN; drag offsets and the 20 px threshold are measured from
     * here.
     */
    private float x_down = 0;
    private float y_down = 0;
    private Context context;
    /**
     * Source image; its width and height are mapped through matrix in every correction and export.
     */
    private Bitmap bitmap;
    /**
     * Side of the square edit area, in pixels; it is the screen width once init() runs and 0
     * before.
     */
    private int viewWidth;

    private int heightScreen;

    /**
     * Each constructor keeps the context because init() casts it to Activity to read the display
     * size.
     */
    public EditImageView(Context context) {
        super(context);
        this.context = context;
        matrix = new Matrix();
    }

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        matrix = new Matrix();
    }

    public EditImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        matrix = new Matrix();
    }

    @SuppressLint("FloatMath")
    public boolean onTouchEvent(MotionEvent event) {

        // Masking drops the pointer index bits, so the pointer down and up cases match whichever
        // finger moves.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 主点按下（第一个触点按下时）
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                x_down = event.getX();
                y_down = event.getY();
                // Snapshot taken now is the base that every later drag move rebuilds from.
                savedMatrix.set(matrix);
                break;
            // 副点按下（第二个或者更多的点按下时）
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                // Spacing and midpoint use pointers 0 and 1; mid stays fixed as the zoom pivot for
                // the whole gesture.
                oldDist = spacing(event);
                savedMatrix.set(matrix);
                midPoint(mid, event);
                break;
            // 主点抬起或副点抬起
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Applies the corrections on every lift, so a gesture released out of bounds snaps
                // back.
                checkScale();
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    System.out.println("看看有木有");
                    tempMatrix.set(savedMatrix);
                    float newDist = spacing(event);
                    // Example: fingers 200 px apart at pointer down and 300 px now give 1.5,
                    // applied to savedMatrix, so the scale reflects total pinch, not the step
                    // since the last move.
                    float scale = newDist / oldDist;
                    tempMatrix.postScale(scale, scale, mid.x, mid.y);
                    matrix.set(tempMatrix);
                    float[] p = new float[9];
                    this.matrix.getValues(p);
                    System.out.println("第一次：p[0]..." + p[0] + "...p[1]..." + p[1] + "...p[2]..." + p[2]
                            + "...p[3]..." + p[3] + "...p[4]..." + p[4] + "...p[5]..." + p[5] + "...p[6]..." + p[6]
                            + "...p[7]..." + p[7] + "...p[8]..." + p[8]);
                    setImageMatrix(matrix);
                    // Corrections run only while the pinch is above 0.7 of its starting spacing; a
                    // deeper pinch is shown uncorrected until a finger lifts.
                    if(scale > 0.7){
                        checkScale();
                    }
                } else if (mode == DRAG) {
                    // Corrections applied by checkScale on the previous move are discarded here,
                    // because the transform is rebuilt from savedMatrix each time.
                    tempMatrix.set(savedMatrix);
                    tempMatrix.postTranslate(event.getX() - x_down, event.getY()
                            - y_down);
                    matrix.set(tempMatrix);
                    setImageMatrix(matrix);
                    // Clamping starts only after the finger has moved more than 20 px from the
                    // down point on either axis, so tiny drags stay unclamped.
                    if(event.getX() - x_down > 20 || event.getY() - y_down > 20 ||
                        x_down - event.getX() > 20 || y_down - event.getY() > 20){
                        checkScale();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Maps the bitmap bounds through matrix once, then runs independent checks; each reads that
     * single mapped rect, so when two translations fire their shifts add up. Wide images have
     * their horizontal edges pulled to cover the square; tall or square images have their vertical
     * edges pulled.
     */
    protected void checkScale() {
        float[] p = new float[9];
        matrix.getValues(p);
        System.out.println("第二次：p[0]..." + p[0] + "...p[1]..." + p[1] + "...p[2]..." + p[2]
                + "...p[3]..." + p[3] + "...p[4]..." + p[4] + "...p[5]..." + p[5] + "...p[6]..." + p[6]
                + "...p[7]..." + p[7] + "...p[8]..." + p[8]);
        Matrix m = new Matrix();
        m.set(matrix);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);
        float height = rect.height();
        float width = rect.width();
        float deltaX = 0, deltaY = 0;

        // Wide image: a gap on the left is closed; example: left 50 gives a shift of -50.
        if (width > height && rect.left > 0) {
            deltaX = -rect.left;
            matrix.postTranslate(deltaX, 0);
            setImageMatrix(matrix);
        }
        if (width > height && rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
            matrix.postTranslate(deltaX, 0);
            setImageMatrix(matrix);
        }
        // Wide image shorter than the square: its top and bottom are kept inside 0..viewWidth.
        if (width > height && rect.top < 0 && height < viewWidth) {
            deltaY = -rect.top;
            matrix.postTranslate(0, deltaY);
            setImageMatrix(matrix);
        }
        if (width > height && rect.bottom > viewWidth && height < viewWidth) {
            deltaY = viewWidth - rect.bottom;
            matrix.postTranslate(0, deltaY);
            setImageMatrix(matrix);
        }
        // Wide image at least as tall as the square: an edge showing a gap is moved to the
        // square's edge so it stays covered.
        if (width > height && height >= viewWidth && rect.top >= 0) {
            deltaY = -rect.top;
            matrix.postTranslate(0, deltaY);
            setImageMatrix(matrix);
        }
        if (width > height && height >= viewWidth && rect.bottom <= viewWidth) {
            deltaY = viewWidth - rect.bottom;
            matrix.postTranslate(0, deltaY);
            setImageMatrix(matrix);
        }
        // Tall or square image: same rules as above with the axes swapped.
        if (width <= height && rect.top > 0) {
            deltaY = -rect.top;
            matrix.postTranslate(0, deltaY);
            setImageMatrix(matrix);
        }
        if (width <= height && rect.bottom < viewWidth) {
            deltaY = viewWidth - rect.bottom;
            matrix.postTranslate(0, deltaY);
            setImageMatrix(matrix);
        }
        if (width <= height && width >= viewWidth && rect.left > 0) {
            deltaX = -rect.left;
            matrix.postTranslate(deltaX, 0);
            setImageMatrix(matrix);
        }
        if (width <= height && width >= viewWidth && rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
            matrix.postTranslate(deltaX, 0);
            setImageMatrix(matrix);
        }
        if (width <= height && width < viewWidth && rect.left < 0) {
            deltaX = -rect.left;
            matrix.postTranslate(deltaX, 0);
            setImageMatrix(matrix);
        }
        if (width <= height && width < viewWidth && rect.right > viewWidth) {
            deltaX = viewWidth - rect.right;
            matrix.postTranslate(deltaX, 0);
            setImageMatrix(matrix);
        }
        // Minimum size: the longer side below viewWidth is scaled up around the origin to exactly
        // viewWidth, then center() repositions it; example: height 540 with viewWidth 1080 gives
        // 2.0.
        if (height > width && height < viewWidth) {
            float tmpScale = viewWidth / height;
            matrix.postScale(tmpScale, tmpScale);
            setImageMatrix(matrix);
            center();
        }
        if (width >= height && width < viewWidth) {
            float tmpScale = viewWidth / width;
            matrix.postScale(tmpScale, tmpScale);
            setImageMatrix(matrix);
            center();
        }

        // Maximum size: the longer side is capped at three times viewWidth, scaling around the
        // origin without recentering; example: width 4000 with viewWidth 1080 gives 3240 / 4000 =
        // 0.81.
        if (width >= height && width > viewWidth * 3) {
            float tmpScale = viewWidth * 3 / width;
            matrix.postScale(tmpScale, tmpScale);
            setImageMatrix(matrix);
        }

        if(height > width && height > viewWidth * 3){
            float tmpScale = viewWidth * 3 / height;
            matrix.postScale(tmpScale, tmpScale);
            setImageMatrix(matrix);
        }
    }

    /** Determine the space between the first two fingers */
    @SuppressLint("FloatMath")
    private float spacing(MotionEvent event) {
        // Needs at least two pointers; ZOOM mode is only set once a second pointer is down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    // 重新创建新的照片
    public Bitmap CreatNewPhoto() {
        Bitmap tmpBitmap = Bitmap.createBitmap(viewWidth, viewWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, matrix, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return tmpBitmap;
    }

    // 实现90度的旋转
    public void totationRightTangle() {
        // Rotates about the square's center, then fillCenter rescales; savedMatrix is kept in step
        // with matrix.
        matrix.postRotate(90, viewWidth / 2, viewWidth / 2);
        setImageMatrix(matrix);
        fillCenter();
        savedMatrix.set(matrix);
    }

    // 类似中心填充
    public void fillCenter() {
        fillCenter(true, true);
    }

    /**
     * Scales the image so its shorter mapped side equals viewWidth, so it covers the square, then
     * centers the overflow of the longer side; the public overload enables both axes.
     */
    private void fillCenter(boolean horizontal, boolean vertical) {
        Matrix m = new Matrix();
        m.set(matrix);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();
        float deltaX = 0, deltaY = 0;
        System.out.println("下面是缩放前的结果。。。");
        System.out.println("缩放前width..." + rect.width() + "...height..." + rect.height());
        System.out.println("缩放前left..." + rect.left + "...top..." + rect.top + "...right..." + rect.right
                + "...bottom..." + rect.bottom);
        float scale = 0;
        // Example: 2000 x 1000 mapped with viewWidth 1080 gives 1080 / 1000 = 1.08 and 2160 x
        // 1080.
        if (width > height) {
            scale = viewWidth / height;
        } else {
            scale = viewWidth / width;
        }
        matrix.postScale(scale, scale);
        setImageMatrix(matrix);
        // postScale without a pivot scales about the origin and moves left and top, so the bounds
        // are mapped again before computing shifts.
        m.set(matrix);
        rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);
        height = rect.height();
        width = rect.width();
        System.out.println("下面是缩放后的结果。。。");
        System.out.println("缩放后：width..." + rect.width() + "...height..." + rect.height());
        System.out.println("缩放后：left..." + rect.left + "...top..." + rect.top + "...right..." + rect.right + "...bottom..."
                + rect.bottom);
        if (vertical) {
            if (height > viewWidth) {
                // Overflow is split evenly: 2160 wide gives -(2160 - 1080) / 2 - left = -540 -
                // left, cropping 540 px on each side.
                deltaY = -(height - viewWidth) / 2 - rect.top;
            } else {
                deltaY = -rect.top;
            }
        }

        if (horizontal) {
            if (width > viewWidth) {
                deltaX = -(width - viewWidth) / 2 - rect.left;
            } else {
                deltaX = -rect.left;
            }

        }
        System.out.println("deltX..." + deltaX + "...deltaY..." + deltaY);
        matrix.postTranslate(deltaX, deltaY);
        setImageMatrix(matrix);
        // The bounds are mapped a third time only to print the result.
        m.set(matrix);
        rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);
        height = rect.height();
        width = rect.width();
        System.out.println("下面是平移后的结果。。。");
        System.out.println("平移后：width..." + rect.width() + "...height..." + rect.height());
        System.out.println("平移后：left..." + rect.left + "...top..." + rect.top + "...right..." + rect.right + "...bottom..."
                + rect.bottom);

    }

    // 类似center
    public void center() {
        center(true, true);
    }

    /**
     * Scales the image so its longer mapped side equals viewWidth, so it fits the square, then
     * centers the shorter side with equal margins.
     */
    private void center(boolean horizontal, boolean vertical) {
        Matrix m = new Matrix();
        m.set(matrix);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();
        float deltaX = 0, deltaY = 0;
        System.out.println("下面是缩放前的结果。。。");
        System.out.println("缩放前width..." + rect.width() + "...height..." + rect.height());
        System.out.println("缩放前left..." + rect.left + "...top..." + rect.top + "...right..." + rect.right
                + "...bottom..." + rect.bottom);

        float scale = 0;
        // Example: 2000 x 1000 with viewWidth 1080 gives 0.54 and 1080 x 540; the vertical shift
        // is then (1080 - 540) / 2 - top = 270 - top.
        if (width > height) {
            scale = viewWidth / width;
        } else {
            scale = viewWidth / height;
        }
        matrix.postScale(scale, scale);
        setImageMatrix(matrix);
        m.set(matrix);
        rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);
        height = rect.height();
        width = rect.width();
        System.out.println("下面是缩放后的结果。。。");
        System.out.println("缩放后：width..." + rect.width() + "...height..." + rect.height());
        System.out.println("缩放后：left..." + rect.left + "...top..." + rect.top + "...right..." + rect.right + "...bottom..."
                + rect.bottom);

        if (vertical) {
            if (height < viewWidth) {
                deltaY = (viewWidth - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewWidth) {
                deltaY = viewWidth - rect.bottom;
            }
        }

        if (horizontal) {
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            }

            else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        System.out.println("deltX..." + deltaX + "...deltaY..." + deltaY);
        matrix.postTranslate(deltaX, deltaY);
        setImageMatrix(matrix);
        m.set(matrix);
        rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);
        height = rect.height();
        width = rect.width();
        System.out.println("下面是平移后的结果。。。");
        System.out.println("平移后：width..." + rect.width() + "...height..." + rect.height());
        System.out.println("平移后：left..." + rect.left + "...top..." + rect.top + "...right..." + rect.right + "...bottom..."
                + rect.bottom);

    }

    /**
     * Reads the screen width in pixels and makes the view a square of that side, centered in its
     * parent via RelativeLayout params.
     */
    public void init() {

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        viewWidth = screenWidth;
        RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tmpParams.width = screenWidth;
        tmpParams.height = screenWidth;
        tmpParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        setLayoutParams(tmpParams);
        requestLayout();
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    /**
     * 设置需要编辑的图片
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

    }

    /**
     * No pivot is given, so the rotation is about the view's origin and nothing here brings the
     * image back into the square.
     */
    public void setInitMatrix(int rotationDegree) {
        matrix.postRotate(rotationDegree); // 旋转角度
        setImageMatrix(matrix);

    }

}
