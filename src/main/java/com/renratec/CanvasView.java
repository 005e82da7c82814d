/*
 * Draws a frame-by-frame animation where each frame is a list of strokes in imagesPaths, with a
 * foreground list at the same index in foregroundsPaths and one background list shared by all
 * frames. Touch events build a path that is added to the current frame. onDraw paints onto an
 * offscreen bitmap in this order: background, an optional onion skin of the previous frame, the
 * current frame and its foreground, then copies the bitmap to the screen. CreateGif sets savingGif
 * and steps savingIndex through the frames, capturing each through viewToBitmap, so onDraw draws
 * that frame instead of the editing view. Brushes sit in a list addressed by currentBrush and
 * otherBrush, and the entry at index 7 is the eraser, whose color follows the background color.
 */
package com.renratec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class CanvasView extends View {
    /**
     * Offscreen buffer and its canvas, recreated in onSizeChanged; onDraw needs them, so a size
     * change must happen before the first draw.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    private ArrayList<Brush> brushes = new ArrayList<>();
    /**
     * Shared by every stroke and by the frame number; onDraw overwrites its width, color and alpha
     * before each use.
     */
    private Paint _currentPaint;
    private Paint logoPaint;
    /**
     * Path of the stroke being drawn; the same object goes into the frame's new CustomPath at
     * touch-down, and the move and up handlers keep extending it.
     */
    private SerializablePath _currentPath;
    private ArrayList<CustomPath> background = new ArrayList<>();
    private int backgroundColor = Color.WHITE;
    /**
     * One stroke list per frame, indexed from 0; onDraw and CreateGif read foregroundsPaths at the
     * same indices.
     */
    private ArrayList<ArrayList<CustomPath>> imagesPaths = new ArrayList<>();
    private ArrayList<ArrayList<CustomPath>> foregroundsPaths = new ArrayList<>();
    /**
     * Read only while savingGif is set, to decide whether exported frames include their
     * foreground.
     */
    private boolean keepForegrounds = false;
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    /**
     * While true, onDraw skips the onion skin and frame number and draws the frame at savingIndex.
     */
    private boolean savingGif = false;
    private boolean gifReverted = false;
    private boolean showPreviousFrame = true;
    private boolean colorPreviousFrame = true;
    private int savingIndex = 0;
    private int currentIndex = 0;
    /**
     * Indices into brushes; SwitchBrush swaps them, so the two brushes can be toggled.
     */
    private int currentBrush = 0;
    private int otherBrush = 1;

    public CanvasView(Context c) {
        this(c, null);
    }

    public CanvasView(Context c, AttributeSet attrs) {
        super(c, attrs);

        // Round joins and caps give smooth stroke ends; the text size applies to the frame number
        // drawn with this paint.
        _currentPaint = new Paint();
        _currentPaint.setAntiAlias(true);
        _currentPaint.setDither(true);
        _currentPaint.setColor(Color.BLACK);
        _currentPaint.setStyle(Paint.Style.STROKE);
        _currentPaint.setStrokeJoin(Paint.Join.ROUND);
        _currentPaint.setStrokeCap(Paint.Cap.ROUND);
        _currentPaint.setXfermode(null);
        _currentPaint.setAlpha(0xff);
        _currentPaint.setTextSize(45f);
        _currentPaint.setTypeface(ResourcesCompat.getFont(c, R.font.archivonarrowitalic));

        // A separate paint for the watermark, so its look is not changed by the per-stroke
        // settings written into _currentPaint.
        logoPaint = new Paint();
        logoPaint.setAntiAlias(true);
        logoPaint.setDither(true);
        logoPaint.setColor(Color.BLACK);
        logoPaint.setStyle(Paint.Style.STROKE);
        logoPaint.setStrokeJoin(Paint.Join.ROUND);
        logoPaint.setStrokeCap(Paint.Cap.ROUND);
        logoPaint.setXfermode(null);
        logoPaint.setAlpha(0xff);
        logoPaint.setTextSize(40f);
        logoPaint.setStrokeWidth(1f);
        logoPaint.setColor(Color.LTGRAY);
        logoPaint.setAlpha(200);
        logoPaint.setTypeface(ResourcesCompat.getFont(c, R.font.archivonarrowitalic));
        logoPaint.setLetterSpacing(0.1f);

        // color, size, r, g, b, opacity, eraser; the last one is the eraser brush
        brushes.add(new Brush(Color.BLACK, 16, 0, 0, 0, 255, false));
        brushes.add(new Brush(Color.WHITE, 16, 255, 255, 255, 255, false));
        brushes.add(new Brush(Color.rgb(184, 17, 17), 16, 184, 17, 17, 255, false));
        brushes.add(new Brush(Color.rgb(14, 180, 22), 16, 14, 180, 22, 255, false));
        brushes.add(new Brush(Color.rgb(20, 15, 190), 16, 20, 15, 190, 255, false));
        brushes.add(new Brush(Color.rgb(255, 230, 66), 16, 255, 230, 66, 255, false));
        brushes.add(new Brush(Color.rgb(159, 164, 179), 16, 159, 164, 179, 255, false));
        // The eraser starts with the background color, which is white here, matching its 255
        // components.
        brushes.add(new Brush(backgroundColor, 16, 255, 255, 255, 255, true));
    }

    /**
     * Returns the live Brush object, so the setters below change the stored brush itself.
     */
    public Brush CurrentBrush() { return brushes.get(currentBrush); }
    public Brush OtherBrush() { return brushes.get(otherBrush); }

    public ArrayList<Brush> GetBrushes() { return brushes; }
    /**
     * The new list must still hold valid entries at currentBrush, otherBrush and index 7.
     */
    public void SetBrushes(ArrayList<Brush> _brushes)
    {
        brushes = _brushes;
    }

    /**
     * Adds at most one empty list, so currentIndex may be at most the list size; with 2 lists and
     * index 2, a third list is added and returned.
     */
    public ArrayList<CustomPath> getForegroundPaths()
    {
        if(foregroundsPaths.size() < currentIndex + 1) foregroundsPaths.add(new ArrayList<CustomPath>());
        return foregroundsPaths.get(currentIndex);
    }

    /**
     * Same lazy creation as getForegroundPaths; this is how a frame reached by NextImage gets its
     * lists on the next draw.
     */
    public ArrayList<CustomPath> paths()
    {
        if(imagesPaths.size() < currentIndex + 1) imagesPaths.add(new ArrayList<CustomPath>());
        return imagesPaths.get(currentIndex);
    }

    /**
     * Removes only the newest stroke of the current frame; foreground and background are
     * untouched.
     */
    public void RevertLine()
    {
        if(!paths().isEmpty()) {
            paths().remove(paths().size() - 1);

            this.invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The new bitmap starts empty, which is fine because onDraw repaints everything from the
        // stroke lists.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    // When hard is true, all frames, layers and the background color are reset
    public void clear(boolean hard)
    {
        // A soft clear only redraws, since all content is rebuilt from the lists.
        if(hard) {
            imagesPaths.clear();
            bitmaps.clear();
            background.clear();
            foregroundsPaths.clear();
            currentIndex = 0;
            // Goes through SetBackgroundColor so the eraser brush is reset to white too.
            SetBackgroundColor(Color.WHITE);
        }
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        // Wipes the whole buffer each draw; every stroke is repainted from scratch.
        canvas.drawColor(backgroundColor);

        // Draw order follows list order, so later entries land on top.
        ArrayList<CustomPath> copiedPaths = new ArrayList<CustomPath>();
        if(!background.isEmpty()) copiedPaths.addAll(background);

        if(!savingGif) {
            // onion skin of the previous frame
            if (currentIndex > 0 && showPreviousFrame) {
                for (CustomPath cp : imagesPaths.get(currentIndex - 1)) {
                    // Each onion-skin stroke is wrapped by the copy constructor, with
                    // colorPreviousFrame passed along.
                    copiedPaths.add(new CustomPath(cp, colorPreviousFrame));
                }
            }

            copiedPaths.addAll(this.paths());
            copiedPaths.addAll(getForegroundPaths());
        }
        else
        {
            // Export mode uses the frame at savingIndex, so both lists must have an entry there.
            copiedPaths.addAll(imagesPaths.get(savingIndex));
            if(keepForegrounds) copiedPaths.addAll(foregroundsPaths.get(savingIndex));
        }

        for (CustomPath cp : copiedPaths) {
            _currentPaint.setStrokeWidth(cp.thickness);
            // Eraser strokes are painted in the current background color at full alpha, so
            // changing the background later also recolors erased areas.
            if (cp.eraser) {
                _currentPaint.setColor(backgroundColor);
                _currentPaint.setAlpha(0xFF);
            } else {
                _currentPaint.setColor(cp.color);
                _currentPaint.setAlpha(cp.opacity);
            }
            canvas.drawPath(cp.path, _currentPaint);
        }

        if(!savingGif) {
            // frame number
            _currentPaint.setStrokeWidth(1f);
            _currentPaint.setColor(Color.LTGRAY);
            _currentPaint.setAlpha(200);
            // Frame number is shown 1-based, 60 px in from the right edge and 60 px down.
            canvas.drawText("" + (currentIndex + 1), this.getWidth() - 60, 60, _currentPaint);
        }
        // Drawn in both modes, so the watermark is also part of every exported frame.
        canvas.drawText("RenraTec", this.getWidth() - 160, this.getHeight() - 10, logoPaint);

        viewCanvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
    }

    /**
     * Moves smaller than 4 px on both axes are skipped without updating the last point, so small
     * moves add up; from (100,100), a move to (102,103) is skipped and a move to (103,105) gives
     * dy 5 and draws.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private float _currentX;
    private float _currentY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _currentX = x;
                _currentY = y;
                CreatePath();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - _currentX);
                float dy = Math.abs(y - _currentY);
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // The last point is the control and the midpoint is the end; from (100,100) to
                    // (110,104) this gives control (100,100) and end (105,102), which smooths
                    // corners.
                    _currentPath.quadTo(_currentX, _currentY, (x + _currentX) / 2, (y + _currentY) / 2);
                    _currentX = x;
                    _currentY = y;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The final segment is added whatever the distance, so the stroke reaches near the
                // lift point.
                _currentPath.quadTo(_currentX, _currentY, (x + _currentX) / 2, (y + _currentY) / 2);
                _currentX = x;
                _currentY = y;
                invalidate();
                break;
        }
        // Returning true for every action keeps the view receiving the rest of the gesture.
        return true;
    }

    /**
     * The stroke takes the current brush's settings at touch-down and is stored before moveTo sets
     * its start.
     */
    private void CreatePath()
    {
        this._currentPath = new SerializablePath();

        this.paths().add(new CustomPath(CurrentBrush(), _currentPath));

        this._currentPath.moveTo(_currentX, _currentY);
    }

    /**
     * Inserts an empty frame right after the current one and moves to it; add at currentIndex
     * requires the current frame's lists to exist already, which onDraw ensures.
     */
    public void NewImage()
    {
        clear(false);

        currentIndex++;
        imagesPaths.add(currentIndex, new ArrayList<CustomPath>());
        foregroundsPaths.add(currentIndex, new ArrayList<CustomPath>());
    }

    /**
     * There is no upper bound here; a frame past the end gets its lists from paths() and
     * getForegroundPaths() on the next draw.
     */
    public void NextImage()
    {
        currentIndex++;
        clear(false);
    }

    public void PreviousImage()
    {
        if(currentIndex > 0) {
            currentIndex--;
            clear(false);
        }
    }

    public Bitmap viewToBitmap() {
        // The bitmap has the view's size, and draw runs onDraw into it, so savingGif and
        // savingIndex decide what is captured.
        Bitmap recordedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas recordedCanvas = new Canvas(recordedBitmap);
        this.draw(recordedCanvas);
        return recordedBitmap;
    }

    public ArrayList<Bitmap> CreateGif(boolean autoTrim, boolean keepForegrounds)
    {

        this.keepForegrounds = keepForegrounds;

        clear(false);

        // Index of the last frame to export, reduced below when trailing frames are empty.
        int maxIndex = imagesPaths.size() - 1;

        savingGif = true;

        // drop empty frames from the end
        if(autoTrim) {
            // Stops at index 1, so frame 0 is always kept; with 5 frames where frames 3 and 4 are
            // empty in both lists, maxIndex becomes 2.
            for (int i = maxIndex; i > 0 && imagesPaths.get(i).isEmpty() && foregroundsPaths.get(i).isEmpty(); i--) {
                maxIndex = i - 1;
            }
        }
        else
        {
            // Without trimming, only the last frame is dropped, and only when its own strokes are
            // empty; its foreground is not checked.
            if (imagesPaths.get(imagesPaths.size() - 1).isEmpty()) maxIndex--;
        }

        // Each pass sets savingIndex, which onDraw reads while capturing.
        for (savingIndex = 0; savingIndex <= maxIndex; savingIndex++) { bitmaps.add(viewToBitmap()); }

        if(this.gifReverted && maxIndex > 1)
        {
            // play the frames backwards as well, without repeating the first and last one
            for (savingIndex = maxIndex - 1; savingIndex > 0; savingIndex--) bitmaps.add(viewToBitmap());
        }

        // A shallow copy, so clearing bitmaps next leaves the returned list intact; the Bitmap
        // objects are shared.
        ArrayList<Bitmap> ans = (ArrayList<Bitmap>)bitmaps.clone();

        bitmaps.clear();

        // invalidate only schedules a draw, which runs after savingGif is reset below, so the
        // screen returns to editing mode.
        clear(false);

        savingGif = false;

        return ans;
    }

    public void ChangeBrushSize(int value)
    {
        CurrentBrush().Size = value;
    }

    public int GetBrushSize()
    {
        return CurrentBrush().Size;
    }

    public void ChangeOpacity(int value)
    {
        CurrentBrush().Opacity = value;
    }

    public int GetOpacity()
    {
        return CurrentBrush().Opacity;
    }

    /**
     * Also stores the red, green and blue parts, so the single-channel setters below rebuild from
     * current values.
     */
    public void ColorChanged(int value)
    {
        CurrentBrush().Color = value;
        CurrentBrush().Red = Color.red(value);
        CurrentBrush().Green = Color.green(value);
        CurrentBrush().Blue = Color.blue(value);
    }

    public void RedColorChanged(int value)
    {
        CurrentBrush().Red = value;
        // Rebuilds the packed color from the three parts; with green 17 and blue 17, red 200 gives
        // Color.rgb(200, 17, 17).
        CurrentBrush().Color = Color.rgb(CurrentBrush().Red, CurrentBrush().Green, CurrentBrush().Blue);
    }

    public void BlueColorChanged(int value)
    {
        CurrentBrush().Blue = value;
        CurrentBrush().Color = Color.rgb(CurrentBrush().Red, CurrentBrush().Green, CurrentBrush().Blue);
    }

    public void GreenColorChanged(int value)
    {
        CurrentBrush().Green = value;
        CurrentBrush().Color = Color.rgb(CurrentBrush().Red, CurrentBrush().Green, CurrentBrush().Blue);
    }

    public int GetRedColor()
    {
        return CurrentBrush().Red;
    }

    public int GetGreenColor()
    {
        return CurrentBrush().Green;
    }

    public int GetBlueColor()
    {
        return CurrentBrush().Blue;
    }

    public int GetColor()
    {
        return CurrentBrush().Color;
    }

    public int GetOtherColor()
    {
        return OtherBrush().Color;
    }

    public int GetColor(int index)
    {
        return brushes.get(index).Color;
    }

    public void SaveCurrentAsBackground()
    {
        // Replaces the whole background with the current frame's strokes, then empties the frame;
        // the clone is shallow, so the same CustomPath objects move over.
        background = (ArrayList<CustomPath>)paths().clone();
        paths().clear();
    }

    public void AddCurrentToForeground()
    {
        if(!paths().isEmpty()) {
            // Inserted at position 0, so the moved strokes are drawn under strokes already in the
            // foreground; the foreground list for this frame must exist.
            foregroundsPaths.get(currentIndex).addAll(0, paths());
            paths().clear();
        }
    }

    public void AddCurrentToBackground()
    {
        if(!paths().isEmpty()) {
            // Appended, so these strokes draw over older background strokes but under every
            // frame's own strokes.
            background.addAll(paths());
            paths().clear();
        }
    }

    public void ClearForeground()
    {
        foregroundsPaths.get(currentIndex).clear();
        clear(false);
    }

    public void ClearBackground()
    {
        background.clear();
        clear(false);
    }

    public boolean IsBackgroundEmpty()
    {
        return background.isEmpty();
    }

    public int GetCurrentBrushIndex()
    {
        return currentBrush;
    }

    public void SetBackgroundColor(int color)
    {
        // Does not redraw; clear(true) calls this and then invalidates.
        backgroundColor = color;
        // brush 7 is the eraser, which paints with the background color
        brushes.get(7).Color = color;
    }

    public void SetBackgroundColor()
    {
        // Takes the background color from the current brush and keeps the eraser in step with it.
        brushes.get(7).Color = CurrentBrush().Color;
        backgroundColor = CurrentBrush().Color;
        clear(false);
    }

    public boolean IsEraser()
    {
        return CurrentBrush().Eraser;
    }

    public int GetBackgroundColor()
    {
        return backgroundColor;
    }

    public void SwitchBrush()
    {
        int temp = currentBrush;
        currentBrush = otherBrush;
        otherBrush = temp;
    }

    public void RemoveCurrentFrame()
    {
        // With a single frame, only its strokes are cleared; its foreground stays.
        if(imagesPaths.size() < 2) {
            paths().clear();
        }
        else
        {
            imagesPaths.remove(currentIndex);
            foregroundsPaths.remove(currentIndex);
            // When frame 0 is removed, the next frame becomes frame 0 and the index stays at 0.
            if(currentIndex != 0) currentIndex--;
        }
        clear(false);
    }

    public boolean GetGifReverted()
    {
        return gifReverted;
    }

    public void SetGifReverted(boolean value)
    {
        gifReverted = value;
    }

    public boolean GetShowPreviousFrame()
    {
        return showPreviousFrame;
    }

    public void SetShowPreviousFrame(boolean value)
    {
        showPreviousFrame = value;
        clear(false);
    }

    public boolean GetColorPreviousFrame()
    {
        return colorPreviousFrame;
    }

    public void SetColorPreviousFrame(boolean value)
    {
        colorPreviousFrame = value;
        clear(false);
    }

    public ArrayList<CustomPath> GetBackground()
    {
        return background;
    }

    public ArrayList<ArrayList<CustomPath>> GetImagePaths()
    {
        return imagesPaths;
    }

    public ArrayList<ArrayList<CustomPath>> GetForegrounds()
    {
        return foregroundsPaths;
    }

    public void SetBackground(ArrayList<CustomPath> value)
    {
        background = value;
    }

    public void SetImagePaths(ArrayList<ArrayList<CustomPath>> value)
    {
        imagesPaths = value;
        // Resets to the first frame so the index fits the new list; foregroundsPaths is set
        // separately through SetForegrounds.
        currentIndex = 0;
    }

    public void SetForegrounds(ArrayList<ArrayList<CustomPath>> value)
    {
        foregroundsPaths = value;
    }

    public void SetCurrentBrush(int value)
    {
        currentBrush = value;
    }

    public void InsertCopyOfCurrentAfter()
    {
        // Shallow clones: the new frame holds the same CustomPath objects as the current one, and
        // currentIndex does not move.
        ArrayList<CustomPath> paths = (ArrayList<CustomPath>) imagesPaths.get(currentIndex).clone();
        imagesPaths.add(currentIndex + 1, paths);
        ArrayList<CustomPath> fpaths = (ArrayList<CustomPath>) foregroundsPaths.get(currentIndex).clone();
        foregroundsPaths.add(currentIndex + 1, fpaths);
    }

    /**
     * Appends a copy of every frame after the last one; 3 frames become 6, and frames 3 to 5 share
     * stroke objects with frames 0 to 2.
     */
    public void CopyEntireGif()
    {
        ArrayList<ArrayList<CustomPath>> alPaths = new ArrayList<ArrayList<CustomPath>>();
        for(int i = 0; i < imagesPaths.size(); i++)
        {
            alPaths.add((ArrayList<CustomPath>) imagesPaths.get(i).clone());
        }
        imagesPaths.addAll(alPaths);
        // Safe to reuse because addAll has already copied the list references into imagesPaths.
        alPaths.clear();
        for(int i = 0; i < foregroundsPaths.size(); i++) { alPaths.add((ArrayList<CustomPath>) foregroundsPaths.get(i).clone()); }
        foregroundsPaths.addAll(alPaths);
    }
}
