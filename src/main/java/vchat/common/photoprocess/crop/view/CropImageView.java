/*
 * imageMatrix maps bitmap pixels to view coordinates, and frame is derived from the view size and
 * the asked crop size. Resizing and setCropSize first rebuild the frame (updateFrame), then reset
 * the matrix to the cover fit (fitImageToFrame), in that order because the fit reads the frame.
 * Pinch and drag only post changes onto the matrix and then call keepFrameCovered. Changes to the
 * matrix and the frame happen while holding the imageMatrix lock, so getCroppedImage can copy a
 * consistent pair and draw off the view.
 */
package vchat.common.photoprocess.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The crop screen's view: the image under a fixed crop frame centred in the view, the area outside
 * the frame dimmed. The frame has the proportions of the asked crop size (setCropSize), shrunk to
 * fit the view when it is larger; crop shape 1 draws it as a circle, anything else as a rectangle,
 * with corner marks unless turned off. While the image is the touch target, dragging moves it and
 * pinching zooms it, and it is always kept covering the frame. getCroppedImage renders what lies
 * inside the frame into a bitmap of exactly the asked crop size.
 */
public class CropImageView extends View {

    /**
     * Any other shape value gives a rectangle.
     */
    public static final int SHAPE_CIRCLE = 1;

    private Bitmap bitmap;
    /**
     * Also the lock under which the matrix and frame are changed and copied.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * The crop frame in view coordinates; it stays empty until the view has a size.
     */
    private final RectF frame = new RectF();
    /**
     * A value of 0 means no size was asked. The frame then falls back to the view width, and the
     * output to the frame's own size.
     */
    private int cropWidth;
    private int cropHeight;
    private int cropShape;
    private boolean needCorner = true;
    private boolean imageHandleTarget = true;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();

    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    /**
     * Tracked by pointer id rather than index, because indexes shift as other fingers go down and
     * up.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        maskPaint.setColor(0x99000000);
        maskPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Stroke widths are in dp, scaled by screen density: 1 for the border and 3 for the corner
        // marks.
        borderPaint.setStrokeWidth(density);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(3 * density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom centres on the fingers' focus point. keepFrameCovered then undoes any
                // zoom-out that would expose the frame, so pinching can never shrink the image
                // below the cover fit.
                synchronized (imageMatrix) {
                    imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                            detector.getFocusX(), detector.getFocusY());
                    keepFrameCovered();
                }
                invalidate();
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Drops any earlier drag or zoom. While the frame is still empty the matrix stays at
        // identity.
        fitImageToFrame();
        invalidate();
    }

    /** The size, in pixels, of the image getCroppedImage makes. */
    public void setCropSize(int width, int height) {
        this.cropWidth = width;
        this.cropHeight = height;
        // The frame must be rebuilt before the fit, because fitImageToFrame scales against it.
        updateFrame();
        fitImageToFrame();
        invalidate();
    }

    public void setCropShape(int shape) {
        // Changes only how the frame is drawn; the image is not refitted.
        this.cropShape = shape;
        invalidate();
    }

    public void setNeedCornor(boolean needCorner) {
        this.needCorner = needCorner;
        invalidate();
    }

    /** true: touches move and zoom the image; false: the image stays where it is. */
    public void setImageHandleTarget(boolean imageHandleTarget) {
        // Read only by onTouchEvent.
        this.imageHandleTarget = imageHandleTarget;
    }

    /**
     * What lies inside the frame, at the asked crop size (the frame's own size when none was
     * asked); null without an image or before the view is laid out.
     */
    public Bitmap getCroppedImage() {
        // Read once into a local, so the null check and the draw use the same bitmap.
        Bitmap source = bitmap;
        if (source == null || source.isRecycled()) {
            return null;
        }
        Matrix matrix;
        RectF area;
        synchronized (imageMatrix) {
            // Copied under the lock, so the output matches one matrix and frame state, not a mix.
            matrix = new Matrix(imageMatrix);
            area = new RectF(frame);
        }
        if (area.isEmpty()) {
            return null;
        }
        // Example: asked 2000x1000 in a 1080x1920 view gives a 1080x540 frame. The output is still
        // 2000x1000, and the canvas is scaled by 2000/1080, about 1.85, on each axis.
        int outWidth = cropWidth > 0 ? cropWidth : Math.round(area.width());
        int outHeight = cropHeight > 0 ? cropHeight : Math.round(area.height());
        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.scale(outWidth / area.width(), outHeight / area.height());
        // Applied after the scale, so a point p lands at scale×(p − frame corner). The frame's
        // top-left goes to (0,0) and its far corner to the output's size.
        canvas.translate(-area.left, -area.top);
        canvas.drawBitmap(source, matrix, bitmapPaint);
        return out;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFrame();
        // Any size change resets the image to the cover fit, losing earlier drag and zoom.
        fitImageToFrame();
    }

    /** The frame: the crop size's proportions, as large as asked but no larger than the view. */
    private void updateFrame() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        synchronized (imageMatrix) {
            if (viewWidth == 0 || viewHeight == 0) {
                // A view with no size has no frame: getCroppedImage returns null and onDraw draws
                // only the image.
                frame.setEmpty();
                return;
            }
            float width = cropWidth > 0 ? cropWidth : viewWidth;
            // With no crop height asked, the height also falls back to the view width. In a
            // 1080x1920 view with no crop size, this gives a centred 1080x1080 square at top
            // (1920−1080)/2 = 420.
            float height = cropHeight > 0 ? cropHeight : viewWidth;
            // The 1 caps the scale, so the frame is never enlarged: a 300x200 crop stays 300x200
            // in a 1080-wide view.
            float scale = Math.min(1f, Math.min(viewWidth / width, viewHeight / height));
            width *= scale;
            height *= scale;
            float left = (viewWidth - width) / 2f;
            float top = (viewHeight - height) / 2f;
            frame.set(left, top, left + width, top + height);
        }
    }

    /** Scales the image to just cover the frame and centres it on the frame. */
    private void fitImageToFrame() {
        synchronized (imageMatrix) {
            imageMatrix.reset();
            if (bitmap == null || frame.isEmpty()) {
                return;
            }
            // The larger ratio makes the shorter side just fill the frame. Example: a 2000x1000
            // bitmap and a 600x600 frame give max(0.3, 0.6) = 0.6, so the image is 1200x600.
            float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2f,
                    frame.centerY() - bitmap.getHeight() * scale / 2f);
        }
    }

    /** Zooms in and moves the image as little as needed so that it covers the whole frame. */
    private void keepFrameCovered() {
        // Callers already hold the imageMatrix lock.
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(image);
        if (image.width() < frame.width() || image.height() < frame.height()) {
            // Example: an image 500 wide under a 600-wide frame is scaled by 1.2 about the frame
            // centre. The bounds are then mapped again for the shift checks.
            float scale = Math.max(frame.width() / image.width(), frame.height() / image.height());
            imageMatrix.postScale(scale, scale, frame.centerX(), frame.centerY());
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            imageMatrix.mapRect(image);
        }
        float dx = 0;
        float dy = 0;
        // Once the image is at least as large as the frame, a gap can open on at most one side per
        // axis. Shifting by that gap closes it without opening the opposite side.
        if (image.left > frame.left) {
            dx = frame.left - image.left;
        } else if (image.right < frame.right) {
            dx = frame.right - image.right;
        }
        if (image.top > frame.top) {
            dy = frame.top - image.top;
        } else if (image.bottom < frame.bottom) {
            dy = frame.bottom - image.bottom;
        }
        imageMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!imageHandleTarget || bitmap == null) {
            // With no image, or when the image is not the touch target, the default View handling
            // answers.
            return super.onTouchEvent(event);
        }
        // Every event is fed to the detector first, so it can see when a pinch begins and ends.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                // The index is −1 when the tracked pointer is not in this event, for example after
                // an up or cancel set the id to INVALID_POINTER_ID.
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // No dragging during a pinch. lastX and lastY are still updated, so the drag
                // resumes without a jump when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    synchronized (imageMatrix) {
                        imageMatrix.postTranslate(x - lastX, y - lastY);
                        keepFrameCovered();
                    }
                    invalidate();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // A pointer-up always leaves at least one other finger down, so index 0 or 1
                    // names a remaining finger. Its position becomes the new reference, so the
                    // drag does not jump.
                    int other = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !bitmap.isRecycled()) {
            // Drawn under the lock, so the matrix is never read while it is being changed.
            synchronized (imageMatrix) {
                canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
            }
        }
        if (frame.isEmpty()) {
            return;
        }
        maskPath.reset();
        // Under EVEN_ODD, the area inside both the view rectangle and the frame shape is covered
        // twice and left unfilled. This cuts a hole so the frame shows the image undimmed.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (cropShape == SHAPE_CIRCLE) {
            maskPath.addOval(frame, Path.Direction.CW);
        } else {
            maskPath.addRect(frame, Path.Direction.CW);
        }
        canvas.drawPath(maskPath, maskPaint);
        // A circle gets only its outline; needCorner affects only the rectangle.
        if (cropShape == SHAPE_CIRCLE) {
            canvas.drawOval(frame, borderPaint);
        } else {
            canvas.drawRect(frame, borderPaint);
            if (needCorner) {
                drawCorners(canvas);
            }
        }
    }

    private void drawCorners(Canvas canvas) {
        // Each mark is a tenth of the frame's shorter side; a 600x400 frame gives 40 px marks.
        float len = Math.min(frame.width(), frame.height()) / 10f;
        canvas.drawLine(frame.left, frame.top, frame.left + len, frame.top, cornerPaint);
        canvas.drawLine(frame.left, frame.top, frame.left, frame.top + len, cornerPaint);
        canvas.drawLine(frame.right, frame.top, frame.right - len, frame.top, cornerPaint);
        canvas.drawLine(frame.right, frame.top, frame.right, frame.top + len, cornerPaint);
        canvas.drawLine(frame.left, frame.bottom, frame.left + len, frame.bottom, cornerPaint);
        canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - len, cornerPaint);
        canvas.drawLine(frame.right, frame.bottom, frame.right - len, frame.bottom, cornerPaint);
        canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - len, cornerPaint);
    }
}
