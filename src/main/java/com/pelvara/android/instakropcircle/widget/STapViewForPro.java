/*
 * Shows one bitmap inside this frame and lets the user drag it with one finger, or rotate and zoom
 * it around the frame center after touching a separate rotate button. The live transform is kept
 * in matrix and applied to an inner ImageView on every touch event. savedMatrix holds the
 * transform at the start of a gesture, and each move rebuilds matrix from it. When a gesture ends,
 * the bitmap's bounds and nine reference points are mapped through the matrix for later hit tests,
 * and the rotate button, which lives in the parent frame passed to the constructor, is
 * repositioned. setControlViewBitmap relies on onLayout having recorded the frame size, and
 * createResultPic draws the committed transform onto another canvas.
 */
package com.pelvara.android.instakropcircle.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.muxixi.android.commonandroid.util.MathUtility;

import java.util.ArrayList;
import java.util.List;

public class STapViewForPro extends FrameLayout implements
        android.view.View.OnTouchListener {
    public Button rotateBtn;
    public String picPath;
    public ImageView controlView;
    /**
     * matrix maps bitmap coordinates to this view's coordinates during a gesture; savedMatrix is
     * the baseline each move restarts from and the committed transform that createResultPic draws.
     */
    public Matrix matrix = new Matrix();
    public Matrix savedMatrix = new Matrix();

    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOMANDROTATE = 2;
    /**
     * mode picks what ACTION_MOVE does: NONE ignores moves, DRAG translates, and ZOOMANDROTATE
     * rotates and scales around the frame center. The button's touch sets ZOOMANDROTATE, a DOWN
     * inside the picture sets DRAG, and UP or a second finger returns to NONE.
     */
    public int mode = NONE;

    Path drawPath = new Path();
    /**
     * start is the DOWN position that drag offsets are measured from; oldDist is the finger's
     * distance from the frame center at DOWN, the denominator of the zoom factor.
     */
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;

    public Bitmap oBitmap = null;
    private Integer rBitmapId = null;
    private int pInitOritation;

    /**
     * Set in onLayout and zero until the first layout pass; they size the center-crop and the
     * button placement area.
     */
    public int mFrameWidth, mFrameHeight;
    /**
     * Top margin of the image view, subtracted from touch y before hit testing so touch and
     * picture coordinates line up.
     */
    int topViewHeight = 0;
    List<PointF> cacuBoundpoints = new ArrayList<PointF>();
    boolean bFirstInitial = true;
    boolean bUpSelected = false;
    PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    boolean bSelected;
    private STapViewForPro selfView;
    private ImageView tipImg;
    private Context mContext;

    @SuppressLint("NewApi")
    public STapViewForPro(Context context, Integer rBitmapId,
                          FrameLayout mainView) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mContext = context;
        selfView = this;
        this.rBitmapId = rBitmapId;

        drawPath = new Path();

        bSelected = false;

        LayoutParams layoutParams = new LayoutParams(dipToPx(mContext,35),dipToPx(mContext,35));
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // 按下旋转按钮后进入旋转缩放模式
        rotateBtn = new Button(mContext) {
          @Override
          public boolean dispatchTouchEvent(MotionEvent ev) {
            rotateBtn.setVisibility(View.GONE);
            rotateBtn.setEnabled(false);
            mode = ZOOMANDROTATE;
            return false;
          }
        };
        // The button is a child of mainView, not of this view, so the margins set on it later are
        // laid out in mainView.
        mainView.addView(rotateBtn, layoutParams);
        setViewWidget();
        setWillNotDraw(false);
        setOnTouchListener(this);
    }

    /**
     * Installs a bitmap, center-crops it through viewResetMatrix and places the rotate button;
     * nothing happens when controlView is null. viewResetMatrix rebuilds the arrays made here and
     * replaces srcRect with the picture's mapped bounds, so bounder below is in view coordinates.
     */
    public void setControlViewBitmap(Bitmap bm) {
        if (controlView != null) {
            oBitmap = bm;
            controlView.setImageBitmap(oBitmap);
            controlView.setBackgroundColor(Color.LTGRAY);
            srcRect = new RectF(0, 0, oBitmap.getWidth(), oBitmap.getHeight());
            initSrcRect = new RectF(0, 0, oBitmap.getWidth(), oBitmap.getHeight());
            // Nine x,y pairs in bitmap coordinates: the four corners and four edge midpoints
            // clockwise from top-left, then the center. Halves use integer division, so a
            // 101-pixel wide bitmap gives a midpoint x of 50.
            initialsrcPs = new float[]{0, 0, oBitmap.getWidth() / 2, 0, oBitmap.getWidth(), 0, oBitmap.getWidth(), oBitmap.getHeight() / 2, oBitmap.getWidth(), oBitmap.getHeight(),
                    oBitmap.getWidth() / 2, oBitmap.getHeight(), 0, oBitmap.getHeight(), 0, oBitmap.getHeight() / 2, oBitmap.getWidth() / 2, oBitmap.getHeight() / 2};
            srcPs = initialsrcPs.clone();
            dstPs = srcPs.clone();
            destRect = new RectF();
            this.viewResetMatrix();

            RectF bounder = srcRect;
            // r is half the longer side of the picture's bounding box; with the box center, the
            // frame center and an area inset by 80dp it goes to MathUtility.getLinePointb, whose
            // point becomes the button's top-left margin, or 0,0 when it returns null.
            double r = (bounder.width() > bounder.height() ? bounder.width() : bounder.height()) / 2f;
            PointF midBoundP = new PointF((bounder.left + bounder.right) / 2.0f, (bounder.top + bounder.bottom) / 2.0f);
            PointF center = new PointF(centerX, centerY);
            RectF bigBound = new RectF(0.0f, dipToPx(mContext,80), mFrameWidth - dipToPx(mContext,80), mFrameHeight - dipToPx(mContext,80));
            PointF bp = MathUtility.getLinePointb(center, midBoundP, r, bigBound);

            int x = 0, y = 0;
            if (bp != null) {
                x = (int) bp.x;
                y = (int) bp.y;
            }
            LayoutParams btnLayoutParams = new LayoutParams(dipToPx(mContext,35), dipToPx(mContext,35));
            btnLayoutParams.setMargins(x, y, 0, 0);
            rotateBtn.setLayoutParams(btnLayoutParams);
        }
    }

    PointF borderCenter;
    private int centerX;
    private int centerY;

    public void setBorderCenter(PointF pp) {
        borderCenter = pp;
    }

    /**
     * Draws savedMatrix, not the live matrix, scaled by scale; the view's offset in its parent is
     * scaled too, so with scale 2 and getLeft() 10 the picture starts 20 pixels in. drawColor
     * fills the whole current clip with light gray before the bitmap, and save/restore keeps the
     * translate from reaching the caller's later drawing.
     */
    public void createResultPic(float scale, Canvas canvas) {

        canvas.save();
        canvas.translate(getLeft() * scale, getTop() * scale);
        Matrix tempMatrix = new Matrix(savedMatrix);
        tempMatrix.postScale(scale, scale, 0, 0);
        canvas.drawColor(Color.LTGRAY);
        if (oBitmap != null)
            canvas.drawBitmap(oBitmap, tempMatrix, null);
        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mFrameWidth = right - left;
        mFrameHeight = bottom - top;
        // Integer halves, e.g. a 1081-pixel width gives centerX 540; this is the pivot for rotate
        // and zoom.
        centerX = mFrameWidth / 2;
        centerY = mFrameHeight / 2;
    }

    /**
     * Adds the matrix-scaled image view filling this frame and sets up the button, disabled, with
     * rBitmapId as its background resource; rBitmapId must not be null because it is unboxed here.
     * The top-right params set here are replaced with margins by setControlViewBitmap.
     */
    private void setViewWidget() {
        controlView = new ImageView(mContext);
        controlView.setScaleType(ScaleType.MATRIX);

        rotateBtn.bringToFront();

        LayoutParams contorlLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contorlLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        contorlLayoutParams.setMargins(0, topViewHeight, 0, 0);
        addView(controlView, contorlLayoutParams);

        rotateBtn.setEnabled(false);
        rotateBtn.setBackgroundResource(rBitmapId);
        LayoutParams btnLayoutParams = new LayoutParams(dipToPx(mContext,35), dipToPx(mContext,35));
        btnLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        rotateBtn.setLayoutParams(btnLayoutParams);

        rotateAngle = 0;
    }


    private double prevAng;
    private float rotateX, rotateY;
    private float rotateAngle;
    private RectF srcRect;
    private RectF initSrcRect;
    private float[] initialsrcPs;
    private float[] dstPs;
    private RectF destRect;
    private float[] srcPs;

    /**
     * Any touch first detaches the tip image; without a bitmap the event is consumed and nothing
     * moves. Every handled event ends by applying matrix to the image view.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (tipImg != null) {
            tipImg.clearAnimation();
            tipImg.setVisibility(View.GONE);
            selfView.removeView(tipImg);
        }

        if (oBitmap == null)
            return true;
        STapViewForPro cntView = (STapViewForPro) v;
        ImageView view = cntView.controlView;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                startTime = System.currentTimeMillis();
                start.set(event.getX(), event.getY());
                // Every MOVE resets to this snapshot and applies the whole offset since DOWN, so
                // offsets never accumulate from one frame to the next.
                savedMatrix.set(matrix);

                if (mode != ZOOMANDROTATE) {
                    // The bounding-box test is a cheap first check; the polygon then uses entries
                    // 0, 2, 4 and 6 of the nine mapped points, the four corners, so a touch in an
                    // empty corner of a rotated picture's box does not start a drag.
                    if (isInRect(event.getX(), event.getY() - topViewHeight)) {
                        List<PointF> tpoints = new ArrayList<PointF>();
                        for (int i = 0; i < 8; i++) {
                            if (i % 2 == 0) {
                                tpoints.add(new PointF(dstPs[i * 2], dstPs[i * 2 + 1]));
                            }
                        }
                        if (MathUtility.isPointInPolygon(event.getX(), event.getY() - topViewHeight, tpoints)) {
                            mode = DRAG;
                            rotateBtn.setVisibility(View.GONE);
                        }
                    }
                } else if (mode == ZOOMANDROTATE) {
                    // With the pivot at the frame center, zoom is the finger's current distance
                    // from the center divided by this one.
                    oldDist = spacing(new PointF(centerX, centerY), start);
                    midPoint(mid, srcRect);
                    rotateX = centerX;
                    rotateY = centerY;
                }
                rotateAngle = 0;
                // The finger's angle in degrees around the pivot at DOWN; rotateAngle restarts at
                // zero so MOVE can sum the turn since DOWN.
                prevAng = Math.atan2(rotateY - event.getY(), rotateX - event.getX()) * 180 / Math.PI;
                bringToFront();
                break;
            case MotionEvent.ACTION_UP:
            // A second finger ends the gesture the same way as lifting: the transform is committed
            // and mode returns to NONE, so later moves do nothing until the next DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
                rotateBtn.setVisibility(View.VISIBLE);
                rotateBtn.setEnabled(true);
                rotateBtn.bringToFront();
                /**
                 * 更新排序坐标,重新设置边框位置
                 */
                matrix.mapRect(destRect, initSrcRect);
                // mapRect yields the axis-aligned box around the possibly rotated picture, which
                // isInRect tests; dstPs keeps the exact turned corners for the polygon test.
                matrix.mapPoints(dstPs, initialsrcPs);

                savedMatrix.set(matrix);
                srcRect.left = destRect.left;
                srcRect.right = destRect.right;
                srcRect.top = destRect.top;
                srcRect.bottom = destRect.bottom;
                srcPs = dstPs.clone();

                if (mode == ZOOMANDROTATE) {
                    oldDist = spacing(new PointF(centerX, centerY), new PointF(event.getX(), event.getY()));
                }
                mode = NONE;

                RectF bounder = srcRect;
                double r = (bounder.width() > bounder.height() ? bounder.width() : bounder.height()) / 2f;
                PointF midBoundP = new PointF((bounder.left + bounder.right) / 2.0f,
                        (bounder.top + bounder.bottom) / 2.0f);
                PointF center = new PointF(centerX, centerY);
                // Same button placement as in setControlViewBitmap, but with a 120dp inset instead
                // of 80dp.
                RectF bigBound = new RectF(0.0f, dipToPx(mContext,120),
                        mFrameWidth - dipToPx(mContext,120),
                        mFrameHeight - dipToPx(mContext,120));
                PointF bp = MathUtility.getLinePointb(center, midBoundP, r, bigBound);
                int x = 0, y = 0;
                if (bp != null) {
                    x = (int) bp.x;
                    y = (int) bp.y;
                }
                LayoutParams btnLayoutParams = new LayoutParams(dipToPx(mContext,35),
                        dipToPx(mContext,35));
                btnLayoutParams.setMargins(x, y, 0, 0);
                rotateBtn.setLayoutParams(btnLayoutParams);
                break;

            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) {

                    matrix.set(savedMatrix);
                    // Example: DOWN at (100,200) and MOVE at (130,180) translate the snapshot by
                    // (30,-20).
                    matrix.postTranslate(event.getX() - start.x, event.getY()
                            - start.y);

                } else if (mode == ZOOMANDROTATE) {
                    matrix.set(savedMatrix);
                    double ang = Math
                            .atan2(rotateY - event.getY(),
                                    rotateX - event.getX()) * 180 / Math.PI;
                    // Since matrix restarts from savedMatrix on each MOVE, rotateAngle is the
                    // total turn since DOWN; a jump across ±180 in atan2 adds ±360, which gives
                    // the same rotation.
                    rotateAngle += ang - prevAng;
                    matrix.postRotate(rotateAngle, rotateX, rotateY);
                    prevAng = ang;

                    PointF mv = new PointF(centerX, centerY);
                    PointF mv1 = new PointF(event.getX(), event.getY());
                    float newDist = spacing(mv, mv1);
                    // Example: oldDist 200 and the finger now 300 from the center give scale 1.5
                    // around the frame center. Within 10 pixels of the center scaling is skipped
                    // for that event, so a finger near the pivot cannot shrink the picture toward
                    // zero.
                    if (newDist > 10f) {
                        float scale = newDist / oldDist;

                        matrix.postScale(scale, scale, centerX, centerY);
                    }
                }

                break;
        }

        view.setImageMatrix(matrix);
        return true; // indicate event was handled
    }

    /**
     * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
     */
    private float spacing(PointF st, PointF ed) {
        float x = st.x - ed.x;
        float y = st.y - ed.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, RectF mBorderRect) {
        float x = (mBorderRect.left + mBorderRect.right) / 2.0f;
        float y = (mBorderRect.top + mBorderRect.bottom) / 2.0f;
        point.set(x, y);
    }

    /**
     * Edges count as inside; srcRect is the bounding box committed at the last UP or reset.
     */
    private boolean isInRect(float x, float y) {
        return x >= srcRect.left && x <= srcRect.right
                && y >= srcRect.top && y <= srcRect.bottom;
    }

    /**
     * Rounds half up: at density 1.5, 35 gives 52.5 + 0.5, truncated to 53.
     */
    public static int dipToPx(Context context, int n) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (n * scale + 0.5);
    }

    public Bitmap getOriBitmap() {
        return oBitmap;
    }

    /**
     * Replaces only the bitmap; matrix, bounds and points stay as they were, so hit testing uses
     * the old picture's size until a reset.
     */
    public void setOriBitmap(Bitmap bitmap) {

        oBitmap = bitmap;
        controlView.setImageBitmap(oBitmap);
    }

    /**
     * Stores copies in both matrices without updating the image view or bounds; the next touch
     * event applies matrix, and the next UP remaps the bounds.
     */
    public void setViewMatrix(Matrix tempMatrix) {
        matrix = new Matrix(tempMatrix);
        savedMatrix = new Matrix(tempMatrix);
    }

    /**
     * Stores the flag and requests a redraw.
     */
    public void setSelecte(boolean select) {

        bSelected = select;
        invalidate();

    }

    public boolean getSelecte() {
        return bSelected;
    }

    /**
     * Builds a center-crop: scale by the larger of the width and height ratios so the picture
     * covers the frame, then shift so the overflow is split evenly. Example: a 1000x500 bitmap in
     * a 400x400 frame gives ratios 0.4 and 0.8, scale 0.8, a scaled size of 800x400, dX 200 and dY
     * 0. Needs oBitmap set; with a zero frame size the scale is 0.
     */
    public void viewResetMatrix() {
        matrix = new Matrix();
        savedMatrix = new Matrix();
        int oBitmapWidth = oBitmap.getWidth();
        int oBitmapHeight = oBitmap.getHeight();

        if (pInitOritation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90, oBitmapWidth / 2f, oBitmapHeight / 2f);

            // 交换位置
            int temp = oBitmapWidth;
            oBitmapWidth = oBitmapHeight;
            oBitmapHeight = temp;
            matrix.postTranslate((oBitmapWidth - oBitmapHeight) / 2.0f,
                    (oBitmapHeight - oBitmapWidth) / 2.0f);
        } else if (pInitOritation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (pInitOritation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
            // 交换位置
            int temp = oBitmapWidth;
            oBitmapWidth = oBitmapHeight;
            oBitmapHeight = temp;
            matrix.postTranslate((oBitmapWidth - oBitmapHeight) / 2.0f,
                    (oBitmapHeight - oBitmapWidth) / 2.0f);
        }

        float scaleX = (float) mFrameWidth / oBitmapWidth;
        float scaleY = (float) mFrameHeight / oBitmapHeight;
        float scale = scaleX > scaleY ? scaleX : scaleY;

        matrix.postScale(scale, scale);
        float dX = (oBitmapWidth * scale - mFrameWidth) / 2f;
        float dY = (oBitmapHeight * scale - mFrameHeight) / 2f;
        matrix.postTranslate(-dX, -dY);

        controlView.setImageMatrix(matrix);
        savedMatrix.set(matrix);
        srcRect = new RectF(0, 0, oBitmap.getWidth(), oBitmap.getHeight());
        initSrcRect = new RectF(0, 0, oBitmap.getWidth(), oBitmap.getHeight());
        initialsrcPs = new float[]{0, 0, oBitmap.getWidth() / 2, 0, oBitmap.getWidth(), 0,
                oBitmap.getWidth(), oBitmap.getHeight() / 2, oBitmap.getWidth(), oBitmap.getHeight(),
                oBitmap.getWidth() / 2, oBitmap.getHeight(), 0, oBitmap.getHeight(), 0, oBitmap.getHeight() / 2,
                oBitmap.getWidth() / 2, oBitmap.getHeight() / 2};
        srcPs = initialsrcPs.clone();
        dstPs = srcPs.clone();
        destRect = new RectF();
        // The bounds and corner points follow the reset matrix, so hit testing matches the picture.
        matrix.mapRect(srcRect, initSrcRect);
        matrix.mapPoints(dstPs, initialsrcPs);
        srcPs = dstPs.clone();
    }

    /**
     * Restores a transform from nine matrix values, such as Matrix.getValues gives, then remaps
     * bounds and points and syncs savedMatrix and the image view, as when a gesture is committed.
     */
    public void viewResetMatrixm(float[] values) {

        matrix = new Matrix();
        matrix.setValues(values);

        srcRect = new RectF(0, 0, oBitmap.getWidth(), oBitmap.getHeight());
        initSrcRect = new RectF(0, 0, oBitmap.getWidth(), oBitmap.getHeight());
        initialsrcPs = new float[]{0, 0, oBitmap.getWidth() / 2, 0, oBitmap.getWidth(), 0, oBitmap.getWidth(), oBitmap.getHeight() / 2, oBitmap.getWidth(), oBitmap.getHeight(),
                oBitmap.getWidth() / 2, oBitmap.getHeight(), 0, oBitmap.getHeight(), 0, oBitmap.getHeight() / 2, oBitmap.getWidth() / 2, oBitmap.getHeight() / 2};
        srcPs = initialsrcPs.clone();
        dstPs = srcPs.clone();
        destRect = new RectF();
        matrix.mapRect(destRect, initSrcRect);
        matrix.mapPoints(dstPs, initialsrcPs);


        savedMatrix = new Matrix();
        srcRect.left = destRect.left;
        srcRect.right = destRect.right;
        srcRect.top = destRect.top;
        srcRect.bottom = destRect.bottom;
        srcPs = dstPs.clone();
        controlView.setImageMatrix(matrix);
        savedMatrix.set(matrix);
    }

    /**
     * Shifts the picture by (tu,td) view pixels and commits it as the baseline; srcRect and dstPs
     * keep the old position until the next UP.
     */
    public void moveControlView(float tu, float td) {
        matrix.postTranslate(tu, td);
        savedMatrix.set(matrix);
        controlView.setImageMatrix(matrix);

    }

    long startTime;
    Animation anim;

    /**
     * Adds a centered image that pulses between full and 80% size around its own center, 500 ms
     * per pass, reversing, repeated 100 times after the first pass; the next touch removes it.
     */
    public void addTipImage() {
        tipImg = new ImageView(mContext);
        LayoutParams toptv = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        toptv.gravity = Gravity.CENTER;
        addView(tipImg, toptv);
        anim = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(100);
        anim.setDuration(500);
        tipImg.startAnimation(anim);
    }
}
