/*
 * Paints every line of a timed lyric centred in the view, highlighting the line for the current
 * time and shifting the text by a vertical drag. The setters do not redraw by themselves. onDraw
 * places the lines using the time plus the accumulated drag disY and records where the text ends.
 * onTouch bounds further dragging against that end and the unscrolled end.
 */
package com.jalterel.weichen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalterel.weichen.R;
import com.jalterel.weichen.bean.SongLyric;
import com.jalterel.weichen.util.Utils;

/**
 * 歌词显示组件
 */
public final class LyricView extends TextView implements View.OnTouchListener {

	private static final String TAG = "LyricView";

	/**
	 * 正在播放的歌词
	 */
	private SongLyric lrc = null;

	/**
	 * 当前时间
	 */
	private long time = 0;

	/**
	 * 渲染歌词的画笔
	 */
	private Paint fontPaint = null;
	private Paint lrcPaint = null;

	// 歌词颜色

	private int fontColor = Color.WHITE;
	/**
	 * Field initialisers run after the superclass constructor, so getContext() is available here.
	 */
	private int lrcColor = getContext().getResources().getColor(R.color.blue_color);

	private int fontSize = 16;
	private int lrcFontSize = 18;

	private boolean isAutoScroll = true;

	private float mDensity;

	private int startHeight = 0;


    private int lrcHeight;


	public LyricView(Context context) {
		super(context);
		mDensity = Utils.getDensity(context);
		fontSize = (int) (16 * mDensity);
		lrcFontSize = (int)(18 * mDensity);
		startHeight = 0;
		setOnTouchListener(this);
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = Utils.getDensity(context);
        fontSize = (int) (16 * mDensity);
		lrcFontSize = (int)(18 * mDensity);
		startHeight = 0;
		setOnTouchListener(this);
	}

	public LyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = Utils.getDensity(context);
        fontSize = (int) (16 * mDensity);
		lrcFontSize = (int)(18 * mDensity);
		startHeight = 0;
		setOnTouchListener(this);
	}

	public void setLyric(SongLyric lrc) {
		this.lrc = lrc;
	}

	public SongLyric getLyric() {
		return lrc;
	}

	public void setTime(long ms) {
		time = ms;
	}

	public void setFontColor(int color) {
		fontColor = color;
	}

	public void setLyricColor(int color) {
		lrcColor = color;
	}

	public void setFontSize(int size) {
		fontSize = size;
	}

	public boolean isAutoScroll(){
		return isAutoScroll;
	}

	public void setAutoScroll(boolean isScroll){
		isAutoScroll = isScroll;
	}

	/**
	 * Zeroing startHeight makes the next draw recompute it, and zeroing disY drops any drag
	 * offset.
	 */
	public void resetStartTime(){
		startHeight = 0;
		disY = 0;
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// This paint is built once, so fontColor or fontSize changes after the first draw don't
		// reach it, though fontSize still sets the spacing.
		if (fontPaint == null) {
			fontPaint = new Paint();
			fontPaint.setAntiAlias(true);
			fontPaint.setTextAlign(Paint.Align.CENTER);
			fontPaint.setColor(fontColor);
			fontPaint.setTextSize(fontSize);

		}
		SongLyric lrc = this.lrc;
		try {
			if (lrc != null)
			{

				if (lrcPaint == null) {
					lrcPaint = new Paint();
					lrcPaint.setAntiAlias(true);
					lrcPaint.setTextAlign(Paint.Align.CENTER);
				}

				// 计算文字的位置

				int cIndex = lrc.getIndex(time);

				// Spacing is fontSize * 3/2 in integer pixels, scaled by getOffset over
				// getNextTime. With fontSize 32, cIndex 3 and an 800 px view, h is 400 - 144 -
				// offset + disY.
				int offset = (int) ((fontSize * 3 / 2) * ((float)lrc.getOffset(time) / (float)lrc.getNextTime(time)));
				int h = getHeight()/2 - (fontSize * cIndex * 3/2)  - offset + (int)disY;

				if(isAutoScroll){
					lrcPaint.setColor(lrcColor);
				lrcPaint.setTextSize(lrcFontSize);
					h+=40;
			    }else{
					lrcPaint.setColor(fontColor);
					lrcPaint.setTextSize(fontSize);
					h-=40;
				}


				Long[] ts = lrc.getAllTimes();
				for (int i = 0; i < ts.length; i++)
				{
					c.drawText(lrc.get(ts[i]), getWidth()/2, h,
							(lrc.getIndex(ts[i]) == cIndex ? lrcPaint : fontPaint));
					h += fontSize  * 3/2;
				}
				// Measured once: half the height plus one spacing per line, where the text ends at
				// index 0 with no drag, apart from the ±40 shift.
				if(startHeight == 0){
					startHeight = (getHeight()/2);
					for (int i = 0; i < ts.length; i++)
					{

						startHeight += (fontSize  * 3/2);
					}
				}
				changedHeight = h;

			}
		}
		catch (Exception e) {
			Log.e(TAG, "onDraw:" + e.getMessage());
		}
	}

   public int getLrcHeight(){
		// Needs a lyric set; 20 lines at spacing 48 give 880, or 920 when auto-scrolling.
		lrcHeight = (lrc.getAllTimes().length  * fontSize * 3/2) - 80;

		if(isAutoScroll){
			lrcHeight+=40;
		}

		return lrcHeight ;
	}


	float eventY1;
	float eventY2;

	private int changedHeight ;
	float disY;
	float lastDistanceY;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				eventY1 = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:

				if(lrc != null){
				eventY2 = event.getY();

				// Distance runs from the ACTION_DOWN point, so each accepted move adds a quarter
				// of the whole drag; moves under 30 px or within 2 px of the last accepted one are
				// ignored.
				float distanceY = eventY2 - eventY1;

				if(Math.abs(distanceY) > 30){

					if(Math.abs(distanceY - lastDistanceY) > 2){

						// Downward drags apply while changedHeight is at most startHeight, upward
						// ones while it is at least startHeight minus getLrcHeight().
						if(changedHeight <= startHeight && distanceY > 0){
							disY +=distanceY/4;

							postInvalidate();
							lastDistanceY = distanceY;
						}

						if(changedHeight >= startHeight - getLrcHeight() && distanceY < 0){
							disY +=distanceY/4;
							postInvalidate();

							lastDistanceY = distanceY;
						}


					}
				}

				}
				break;

			default:
				break;
		}
		// Consuming ACTION_DOWN keeps the move events arriving.
		return true;
	}
	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	private boolean isLoading = false;

	}
