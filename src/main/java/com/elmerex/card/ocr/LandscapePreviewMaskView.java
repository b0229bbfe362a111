/*
 * Draws a camera-preview overlay for ID card capture: a translucent mask around a card-shaped
 * frame, the frame's border, a face or nation guide image inside it, and a rotated hint text. init
 * runs from every constructor, reads the display size once and derives the frame from it, so the
 * frame follows the display rather than the view's own bounds. Callers pick the side with
 * setShouldFront, which also sets the tip and redraws, and report framing status with
 * setFrameColor.
 */
package com.elmerex.card.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.velrara.unicomclient.R;
import com.webank.mbank.ocr.tools.Utils;

import java.lang.reflect.Method;

public class LandscapePreviewMaskView extends View{

	private int nationLeftMargin;//国徽图片右边距
	private int faceTopMargin;//正面脸部底边框

	private int tipColor;
	private int nationTopMargin;//国徽图片顶边距离
	private Drawable tintFaceDrawable;
	private Drawable originalFaceDrawable;
	private Drawable tintNationDrawable;
	private Drawable originalNationDrawable;
	private static final int COLOR_WHITE = Color.WHITE;
	private static final int COLOR_RED = Color.parseColor("#f65b4f");
	private static final int COLOR_BLUE = Color.parseColor("#77cdff");
	private static final int TIP_TEXT_SIZE = 24;
	private static final String TAG = LandscapePreviewMaskView.class.getSimpleName();
	private int faceRightMargin;

	public LandscapePreviewMaskView(Context context) {
		super(context);
		init(context);
	}

	public LandscapePreviewMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LandscapePreviewMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private Context context;
	private Rect captureRect;
	private Paint paint;
	private Paint maskPaint;
	private Paint tipPaint;
	private Point screenSize;
	private String tipInfo;
	/**
	 * baseline and targetRect are computed once, together with tipPaint, on the first drawTip call
	 * and reused after that.
	 */
	private int baseline=0;
	private Rect targetRect = new Rect();

	private int mBorderColor = COLOR_WHITE;
	private void init(Context context) {
		// Stored before anything else because getRealDisplaySize and getIDCardFramingRect below
		// both read this field.
		this.context = context;
		paint = new Paint();
		screenSize = getRealDisplaySize();
		faceTopMargin = Utils.dp2px(context, 33.0f);
		faceRightMargin = Utils.dp2px(context, 47.0f);
		nationTopMargin = Utils.dp2px(context,15.0f);
		nationLeftMargin = Utils.dp2px(context,12.0f);
		captureRect = getIDCardFramingRect(screenSize);
		tipColor = getContext().getResources().getColor(R.color.wb_ocr_white);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (captureRect == null) {
			return;
		}

		// Top and bottom strips span the full width while the side strips cover only the frame's
		// height, so the four tile the outside without darkening the corners twice.
		canvas.drawRect(0, 0, getWidth(), captureRect.top, getMaskPaint());
		canvas.drawRect(0, captureRect.bottom, getWidth(), getHeight(), getMaskPaint());
		canvas.drawRect(0 ,captureRect.top, captureRect.left, captureRect.bottom, getMaskPaint());
		canvas.drawRect(captureRect.right, captureRect.top, getWidth(), captureRect.bottom, getMaskPaint());


		paint.setColor(mBorderColor);
		canvas.drawLine(captureRect.left, captureRect.top, captureRect.right, captureRect.top, paint);
		canvas.drawLine(captureRect.left, captureRect.top, captureRect.left, captureRect.bottom, paint);
		canvas.drawLine(captureRect.right, captureRect.top, captureRect.right, captureRect.bottom, paint);
		canvas.drawLine(captureRect.left, captureRect.bottom, captureRect.right, captureRect.bottom, paint);

		drawNationOrFace(canvas);
		drawTip(canvas);
	}

	public void setTipInfo(String tipInfo){
		this.tipInfo = tipInfo;
	}

	public String getTipInfo(){
		return tipInfo;
	}

	private void drawTip(Canvas canvas) {
		// Moved to the right screen edge and turned 90 degrees clockwise, so the text runs down
		// the strip to the right of the frame; restore undoes this for later drawing.
		canvas.save();
		canvas.translate(screenSize.x, 0);
		canvas.rotate(90);
		if(tipPaint == null){
			tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			float scale = getResources().getDisplayMetrics().density;
			// For example, density 3 gives 2 × 24 = 48 px.
			float fontScale = scale / 1.5f;
			tipPaint.setTextSize(fontScale*TIP_TEXT_SIZE);
			Paint.FontMetricsInt fontMetrics = tipPaint.getFontMetricsInt();
			tipPaint.setTextAlign(Paint.Align.CENTER);//左右居中位
			// In rotated coordinates x runs down the screen and y runs leftward from the right
			// edge, so this spans the full screen height and the width of the strip beside the
			// frame.
			targetRect = new Rect(0,0,screenSize.y,screenSize.x-captureRect.right);
			// Centres the text across the strip: a 165 px strip with font top -30 and bottom 8
			// gives (0 + 165 - 8 + 30) / 2 = 93.
			baseline = (targetRect.top + targetRect.bottom - fontMetrics.bottom - fontMetrics.top) / 2;
		}
		tipPaint.setColor(tipColor);
		canvas.drawText(this.tipInfo, targetRect.centerX(), baseline, tipPaint);
		canvas.restore();
	}


	private void drawNationOrFace(Canvas canvas) {
		if(shouldFront){ //绘制人脸框
			if (originalFaceDrawable == null) {
				originalFaceDrawable = ContextCompat.getDrawable(getContext(), R.drawable.wb_ocr_face_blue);
				// mutate gives this drawable its own state, so tinting it leaves other drawables
				// from the same resource unchanged.
				tintFaceDrawable = DrawableCompat.wrap(originalFaceDrawable).mutate();
			}

			// Anchored faceRightMargin inside the frame's right side and faceTopMargin above its
			// bottom; the intrinsic size sets the other two edges.
			Rect rect = new Rect( captureRect.right-faceRightMargin- originalFaceDrawable.getIntrinsicWidth(),
					captureRect.bottom -faceTopMargin - originalFaceDrawable.getIntrinsicHeight(),
					captureRect.right-faceRightMargin,
					captureRect.bottom - faceTopMargin);
			tintFaceDrawable.setBounds(rect);
			DrawableCompat.setTint(tintFaceDrawable, COLOR_WHITE);
			tintFaceDrawable.draw(canvas);
		}else{
			if(originalNationDrawable == null){
				originalNationDrawable = ContextCompat.getDrawable(getContext(),R.drawable.wb_ocr_nation_blue);
				tintNationDrawable = DrawableCompat.wrap(originalNationDrawable).mutate();
			}

			// Anchored nationLeftMargin inside the frame's right side and nationTopMargin below
			// its top.
			Rect rect = new Rect(captureRect.right-nationLeftMargin- originalNationDrawable.getIntrinsicWidth(),
					captureRect.top +nationTopMargin,
					captureRect.right - nationLeftMargin,
					captureRect.top +nationTopMargin + originalNationDrawable.getIntrinsicHeight());
			tintNationDrawable.setBounds(rect);
			DrawableCompat.setTint(tintNationDrawable, COLOR_WHITE);

			tintNationDrawable.draw(canvas);

		}

	}

	/**
	 * Built once; the alpha byte in the ARGB string keeps the fill partly transparent so the
	 * preview shows through outside the frame.
	 */
	private Paint getMaskPaint() {
		if (maskPaint == null) {
			maskPaint = new Paint();
			maskPaint.setStyle(Paint.Style.FILL);
			maskPaint.setColor(Color.parseColor("#4d010609"));
		}
		return maskPaint;
	}

	/**
	 * Only changes the field and does not invalidate, so the new colour shows at the next redraw.
	 */
	public void setFrameColor(boolean ok) {
		if (ok) {
			mBorderColor = COLOR_BLUE;
		} else {
			mBorderColor = COLOR_RED;
		}
	}

	/**
	 * Starts from DisplayMetrics, then asks for the raw or real size by reflection:
	 * getRawHeight/getRawWidth on API 14 to 16, getRealSize from 17 on. Any value not replaced
	 * before an exception stays as read from the metrics.
	 */
	private Point getRealDisplaySize() {
		Point size = null;
		Display display = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				height = (int) mGetRawH.invoke(display);
				width = (int) mGetRawW.invoke(display);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				size = new Point();
				Method mGetRealSize = Display.class.getMethod("getRealSize", Point.class);
				mGetRealSize.invoke(display, size);
				height = size.y;
				width = size.x;
			} catch (Exception e) {

			}
		}
		size = new Point(width, height);
		return size;
	}

	/**
	 * Keeps margin on the left and a further 55 dp on the right, makes the height 86/54 of the
	 * width, caps it at the screen height and centres it vertically. With width 1080, height 2340
	 * and the dp terms at 90 and 165 px: width 825, height 1313 after truncation, top 513, giving
	 * Rect(90, 513, 915, 1826). Capping does not shrink the width, so the ratio then no longer
	 * holds.
	 */
	public Rect getIDCardFramingRect(Point point) {

		int width = point.x;
		int height = point.y;
		//身份证宽高比例86:54
		int margin = Utils.dp2px(context,30.0f);
		int customWidth = width - margin - Utils.dp2px(context,55.0f);
		int customHeight = (int) (customWidth*86.0d/54.0d);
		//边框高度不超过屏幕高度
		if (customHeight > height){
			customHeight = height;
		}
		int topOffset = (height - customHeight)/ 2;
		return new Rect(margin, topOffset, customWidth + margin, topOffset + customHeight);
	}

	private int dp2px(Context context, float dpVal)
	{ return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public Rect getCaptureRect() {
		return captureRect;
	}


	private boolean shouldFront;

	/**
	 * Replaces tipInfo with the hint for the chosen side and invalidates so the image and text
	 * update together.
	 */
	public void setShouldFront(boolean f){
		this.shouldFront = f;
		if(shouldFront){
			tipInfo = "请将人像面对齐边框，避免反光";
		}else{
			tipInfo = "请将国徽面对齐边框，避免反光";
		}
		this.invalidate();
	}
}
