/*
 * Draws a game round indicator as stacked bitmaps: each redraw paints the base image at the
 * top-left, then the scaled image and the overlay image only when their public flags are set. Both
 * flags are one-shot because the drawing methods clear them, so a caller must set a flag and
 * trigger a redraw for each appearance. drawWellRound() does both steps for the overlay, while
 * isScale waits for whatever redraw comes next.
 */
package com.jalterel.weichen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalterel.weichen.R;

public class GameRoundImageView extends ImageView {

    private Paint paintBase;
    private float mDensity;
    private Bitmap baseBitmap;
    private Bitmap scaleBitmap;
    private Bitmap goodBitmap;
    private Bitmap perfectBitmap;

    private Bitmap wellBitmap;
    public boolean isDrawGood;
    public boolean isScale;
    /**
     * Growth factor for the scaled image; it is never reset, so it keeps rising across draws.
     */
    double scale = 1;

    public GameRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paintBase = new Paint();
        baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.round_base);
        scaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.round_scalie);
        goodBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.round_good);
        wellBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.round_well);
    }

    public GameRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameRoundImageView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paintBase.setFilterBitmap(false);
        paintBase.setAntiAlias(true);
        paintBase.setFlags(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(baseBitmap, 0, 0, paintBase);
        drawScale(canvas);
        drawWellRound(canvas);
    }

    private void drawWellRound(Canvas canvas) {
        if(isDrawGood){
            canvas.drawBitmap(wellBitmap, 0, 0, paintBase);
            isDrawGood = false;
        }
    }

    public void drawWellRound(){
        isDrawGood = true;
        invalidate();
    }

    /**
     * Each draw raises scale by 0.1 before using it, so the first draw is at 1.1 and the next at
     * 1.2. The width is multiplied and then divided by the original width, so the matrix factor
     * equals scale itself; a 100 px image is drawn 110 px wide.
     */
    public void drawScale(Canvas canvas) {
        if(isScale){
            Paint paintScale = new Paint();
            float scaleWidth = scaleBitmap.getWidth();
            float scaleHeight = scaleBitmap.getHeight();
            scale+=0.1;
            scaleWidth = (float) (scaleWidth * scale);
            scaleHeight = (float) (scaleHeight * scale);

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth / scaleBitmap.getWidth(), scaleHeight / scaleBitmap.getHeight());
            canvas.drawBitmap(scaleBitmap, matrix, paintScale);
            isScale = false;

        }
    }

}
