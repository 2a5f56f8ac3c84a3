/*
 * Shows a background picture and draws editable text items, plus an optional layout set of
 * columns, on top of it. The picture comes from a resource, a Uri or a two-colour gradient. Each
 * onDraw paints every item into an offscreen bitmap the size of the view through drawItems and
 * drawText, then copies that bitmap over the image. Item positions, widths, heights and font sizes
 * are stored as percents of the canvas and converted with percentToPx. When the view is editable,
 * touches go to a GestureDetector: onDown picks a handle or selects an item, and onScroll moves,
 * rotates or resizes it. selectedIndex is the shared selection: -1 for none, an index into
 * textItems, or HANDLE_LAYOUT for the layout set.
 */
package com.raltetra.bible.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.bible.core.TextPaintEffects;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import lombok.SneakyThrows;

public class DrawingView extends AppCompatImageView {
	/**
	 * When set, image loads aim at a 72 by 56 dp box and are subsampled with
	 * calculateInSampleSize; otherwise they decode at full size.
	 */
	private boolean			tinyMode;

	/** used to detect scale gesture. */
	private ScaleGestureDetector	scaleDetector;
	/** Matrix applied to the image when pinch scaling.*/
	private Matrix			scaleMatrix=		new Matrix();
	/** General detector used to detect text drag, rotation and scale.*/
	private GestureDetector		gestureDetector;
	/** The currently selected text */
	private int			selectedIndex=	-1;
	private RectF			tempRect=		new RectF();
	/** Touch area of the rotate handle. */
	private RectF			rotateRect=		new RectF();
	/** Touch area of the width handle. */
	private RectF			scaleXRect=		new RectF();
	/** Touch area of the height handle. */
	private RectF			scaleYRect=		new RectF();

	/** Text items drawn on the image.*/
	private ArrayList<DrawingItem>		textItems;
	/**
	 * Touch editing runs only while this is true; otherwise onTouchEvent passes every touch to
	 * ImageView.
	 */
	private boolean 				editable=		false;
	/**
	 * Handle icons drawn by drawSelectionFrame; a null icon means its handle is not drawn and its
	 * touch rect is not updated.
	 */
	private Drawable				rotateIcon;
	private Drawable				scaleIcon;
	private Drawable				scaleYIcon;
	/**
	 * pickHandle sets at most one drag flag on each down, and onScroll picks its branch from them;
	 * onTouchEvent clears draggingRotate and draggingScale on up or cancel.
	 */
	private boolean				draggingRotate;
	private boolean				draggingScale;

	/**
	 * Inflation constructor; init allocates the paints, icons and gesture detectors that drawing
	 * and touch handling use.
	 */
	public DrawingView(Context context, AttributeSet attr) {
		super(context,attr);
		init();
	}

	/** Message 101 re-fits the text size of the item in obj to the given width and height.*/
	@SuppressLint("HandlerLeak")
	private Handler redrawHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 101 carries the item in obj and the canvas width and height in arg1 and
			// arg2. fitTextSize is called with isDelayed false, so it also invalidates to show the
			// new size.
			if (msg.what!=101){
				super.handleMessage(msg);
			}else{
				// A message with no item is ignored.
				if (msg.obj!=null){
					DrawingItem item=(DrawingItem) msg.obj;
					fitTextSize(item,  msg.arg1, msg.arg2,false);
				}
			}
		}
	};

	/** Text items drawn on the view. */
	public ArrayList<DrawingItem> getTextDrawData(){
		// Returns the list itself, so a caller's changes to it affect what is drawn.
		return textItems;
	}

	/**
	 * Uri of the current background; setImageURI compares it by reference to skip reloading, and
	 * setImageResource clears it.
	 */
	private Uri			imageUri;
	/**
	 * -1 when the background came from a Uri; setImageResource skips reloading when given the same
	 * nonzero id.
	 */
	private int				imageResId=		-1;
	/**
	 * Stroke paint for the selection frames.
	 */
	private Paint			outlinePaint=		new Paint();
	/**
	 * Current background image, replaced and recycled by setImageResource, setImageURI and
	 * setColorMode, and copied by saveImage for export.
	 */
	private Bitmap			backgroundBitmap;
	/**
	 * Colours last passed to setColorMode; null until it is called.
	 */
	private int[]			colorMode=			null;
	private boolean			colorModeDirty;

	/**
	 * File Uri of the last image written by saveImage.
	 */
	private Uri	tempUri;
	/**
	 * Last touch position, recorded by onDown and rotateSelected and created on first use.
	 */
	private Point				touchPoint;
	/**
	 * Minimum font size as a percent of view height; starts at 0 and is set by isBelowMinSize when
	 * a requested size is too small.
	 */
	private float			minTextSizePercent=		0;
	/**
	 * Minimum on-screen text size, converted with spToPx, so it follows the user's font scale.
	 */
	private float 		minTextSizeDp=			8;

	public Uri getTempUri() {
		return tempUri;
	}

	public int getImageResId() {
		return imageResId;
	}

	/**
	 * Offscreen bitmap the size of the view that drawItems paints into and onDraw copies onto the
	 * view.
	 */
	private Bitmap		drawBuffer;
	/**
	 * Canvas bound to drawBuffer; createBuffer rebinds it whenever a new buffer is made.
	 */
	private Canvas		drawCanvas;
	/**
	 * While true, onDraw calls createBuffer first, so each frame draws on a new, fully transparent
	 * bitmap.
	 */
	private boolean		bufferInvalid;
	/**
	 * Round backdrop drawn under each handle icon.
	 */
	private Drawable		circleDrawable;
	private Paint			hintPaint=new Paint();

	/**
	 * Background shape rectangle, rebuilt by drawBackground for each item.
	 */
	private RectF			shapeBounds;
	private Paint			shapePaint;

	/**
	 * Position of the item being dragged, in percent of the view size. It is seeded from the
	 * item's origin on selection and moved by each scroll step.
	 */
	private float			dragStartX;
	private float			dragStartY;
	/**
	 * Set by pickHandle when the touch lands on the height handle.
	 */
	private boolean			draggingScaleY;
	/**
	 * Filled once in init by buildTextSizeTable.
	 */
	private int[]			textSizeTable=		new int[0];

	private RectF			scratchRect=			new RectF();
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Reapplies scaleMatrix after a real size change so the pinch zoom is kept.
		if (w!=oldw||h!=oldh){
			setImageMatrix(scaleMatrix);
		}
	}

	/** Selection index meaning the layout set is selected.*/
	private static final int	HANDLE_LAYOUT		=2000;

	/** currently active column in the layout*/
	private LayoutColumn		activeColumn;
	/** currently active item in the column.*/
	private int					activeSubIndex=		-1;
	/**
	 * Optional group of item columns drawn after textItems; null when not in use. Selecting it
	 * sets selectedIndex to HANDLE_LAYOUT.
	 */
	private LayoutContainer		layoutSet;


	/** Loads an underlying resource image.*/
	private Bitmap loadResourceBitmap(final int imageId, boolean removeBacker) {
		Bitmap b=null;
		BitmapFactory.Options opt=new BitmapFactory.Options();
		// The target box comes from the screen width: a square as wide as the screen, or 1080 by
		// 720 when removeBacker is set and the screen is at least 640 px wide.
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point p=new Point();
		display.getSize(p);
		int ht;
		int wd;
		if (removeBacker&&p.x>=640) {
			ht=720;
			wd=1080;
		}else{
			ht=p.x;
			wd=ht;
		}

		// Tiny mode overrides both cases with a 72 by 56 dp box.
		if (isTinyMode()){
			ht=dpToPx(56,getResources());
			wd=dpToPx(72,getResources());
		}

		// The first pass reads only the image dimensions into opt without allocating pixels;
		// calculateInSampleSize needs outWidth and outHeight.
		opt.inJustDecodeBounds=true;
		BitmapFactory.decodeResource(getResources(), imageId,opt);
		// Only tiny mode subsamples; otherwise the resource decodes at full size. inScaled keeps
		// its default, so the decode can also scale for screen density.
		if (tinyMode){
			opt.inSampleSize=calculateInSampleSize(opt, wd, ht);
		}else{
			opt.inSampleSize=1;
		}

		// The second pass decodes the pixels as a mutable RGB_565 bitmap, two bytes per pixel with
		// no alpha channel.
		opt.inJustDecodeBounds=false; 
		opt.inMutable=true;
		opt.inPreferredConfig=Bitmap.Config.RGB_565;
		b=BitmapFactory.decodeResource(getResources(), imageId,opt);
		return b;
	}

	/** Limit the dimensions of the input image to save memory.*/
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {

		final int photoHeight = options.outHeight;
		final int photoWidth = options.outWidth;

		// Ratios are rounded rather than floored, so an image up to about 1.5 times the box keeps
		// a factor of 1.
		int scaleFactor;

		if (photoHeight <= reqHeight && photoWidth <= reqWidth) {
			scaleFactor = 1;
		} else {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) photoHeight
					/ reqHeight);
			// Example: a 4000 by 3000 photo with a 1080 by 720 request gives ratios of 3.7 and
			// 4.2, which round to 4 and 4. The factor is 4, and the decode is 1000 by 750.
			scaleFactor = Math.round((float) photoWidth
					/ reqWidth);

			// Choose the largest ratio as inSampleSize value.
			if (heightRatio > scaleFactor) {
				scaleFactor = heightRatio;
			}
		}
		return scaleFactor;
	}

	/**
	 * Shrinks the selected width by change, a percent of the view width, and clamps it to 2
	 * through 98. A rightward drag has a negative distanceX, so dragging 54 px right on a 1080 px
	 * view passes -5, and width 40 becomes 45.
	 */
	private void adjustWidth(float change) {

		// For the layout set, the horizontal handle changes getItemHeight, which drawItems uses as
		// the box's horizontal extent; the result is truncated to a whole percent.
		if (selectedIndex==HANDLE_LAYOUT){
			layoutSet.setItemHeight((int) (layoutSet.getItemHeight()-change));
		}else
			if (getSelectedText()!=null){
				getSelectedText().width-=change;
				getSelectedText().width=getSelectedText().width<2? 2:getSelectedText().width;
				getSelectedText().width=getSelectedText().width>98? 98:getSelectedText().width;
			}
	}

	/**
	 * Stores a new origin in percent of the view. The layout set keeps whole percents because its
	 * setters take ints. In every other case selectedIndex must be a valid index into textItems.
	 */
	private void setSelectedPosition(float x, float y) {
		if (selectedIndex==HANDLE_LAYOUT&&layoutSet!=null){
			layoutSet.setOriginX((int) x);
			layoutSet.setOriginY((int) y);
			return;
		}
		textItems.get(selectedIndex).originX=x;
		textItems.get(selectedIndex).originY=y;
	}

	/** Check for touch near for the rotate and scale buttons.*/
	private boolean pickHandle(float x, float y) {
		// Handle rects are the ones drawText last mapped to screen, so they match the previous
		// frame. The rotate handle is ignored while the layout set is selected. At most one drag
		// flag is true after return, which onScroll relies on.
		if (rotateRect.contains(x, y)&&selectedIndex!=HANDLE_LAYOUT){
			draggingRotate=true;
			draggingScale=false;
			draggingScaleY=false;
			return true;
		}else
			if (scaleXRect.contains(x, y)){
				draggingScale=true;
				draggingScaleY=false;
				draggingRotate=false;
				return true;
			}else
				if (scaleYRect.contains(x, y)){
					draggingScaleY=true;
					draggingScale=false;
					draggingRotate=false;
					return true;
				}else{
					draggingScale=false;
					draggingScaleY=false;
					draggingRotate=false;
					return false;
				}
	}

	/**
	 * Recycles the background and drops drawCanvas, so the next createBuffer makes a new canvas.
	 */
	private void releaseBitmaps() {
		if (backgroundBitmap!=null){
			backgroundBitmap.recycle();
			backgroundBitmap=null;
		}
		if (drawCanvas!=null){
			drawCanvas.setMatrix(null);
			drawCanvas=null;
		}
	}

	/**
	 * Truncates toward zero: 5 dp at density 1.5 is 7.5, which becomes 7 px.
	 */
	public static int dpToPx(float dp, Resources resources) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
		return (int) px;
	}


	/**
	 * Fills a shape behind the item from its shadow settings. The text box grows sideways by the
	 * shape's radius and vertically by its offset, both in px. Nothing is drawn when the item has
	 * no shadow object.
	 */
	private void drawBackground(Canvas canvas, DrawingItem item, RectF rect, int remainder) {
		if (item.shadow==null){
			return;
		}
		shapePaint.setColor(item.shadow.getColor());
		shapeBounds=new RectF(rect);
		shapeBounds.left-=item.shadow.getRadiusInPx(getContext());
		shapeBounds.right+=item.shadow.getRadiusInPx(getContext());
		shapeBounds.top-=item.shadow.getOffsetInPx(getContext());
		shapeBounds.bottom+=item.shadow.getOffsetInPx(getContext());
		// A radius of 95 or more stretches the shape 200 dp past both canvas edges, making a
		// full-width band.
		if (item.shadow.getRadius()>=95){
			shapeBounds.left=-dpToPx(200,getResources());
			shapeBounds.right=canvas.getWidth()+dpToPx(200,getResources());

		}
		// A circle is centred on the grown box, with half its larger side as the radius; 300 by
		// 100 px gives a 150 px radius.
		if (item.shadow.shape==DrawingItem.ShapeType.RECTANGLE){
			canvas.drawRect(shapeBounds, shapePaint);
		}else if (item.shadow.shape==DrawingItem.ShapeType.CIRCLE){
			canvas.drawCircle(shapeBounds.centerX(), shapeBounds.centerY()
							,Math.max(shapeBounds.width(), shapeBounds.height())/2, shapePaint);
		}
	}





	/**
	 * Strokes rect in color. With handles, it places 20 dp icons on the backdrop: rotate outside
	 * the bottom-right corner, width outside the top-right corner, and height under the bottom
	 * edge from its middle. Touch rects are in the canvas's current, possibly rotated coordinates;
	 * drawText maps them to screen afterwards.
	 */
	private void drawSelectionFrame(final Canvas canvas, final RectF rect, int color,final boolean drawHandles) {
		RectF bounds;

		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(color);
		canvas.drawRect(rect, outlinePaint);
		// Without handles the touch rects keep their previous values.
		if (!drawHandles) {
			return;
		}
		int touchMargin=8;
		touchMargin=dpToPx(touchMargin,getResources());
		if (rotateIcon!=null){
			bounds=new RectF(rect.right
							, rect.bottom
							, rect.right+dpToPx(20,getResources())
							, rect.bottom+dpToPx(20,getResources()));
			rotateRect=bounds;
			rotateIcon.setBounds((int)bounds.left
							,(int) bounds.top						
							,(int)bounds.right
							,(int)bounds.bottom);
			circleDrawable.setBounds(rotateIcon.getBounds());
			circleDrawable.draw(canvas);
			rotateIcon.draw(canvas);
			// A negative inset grows the touch area by the margin on every side beyond the drawn
			// icon.
			rotateRect.inset(-touchMargin, -touchMargin);
		}
		if (scaleIcon!=null){
			bounds=new RectF(rect.right
							, rect.top-dpToPx(20,getResources())
							, rect.right+dpToPx(20,getResources())
							, rect.top);

			scaleXRect=bounds;
			scaleIcon.setBounds((int)bounds.left
							,(int) bounds.top						
							,(int)bounds.right
							,(int)bounds.bottom);
			circleDrawable.setBounds(scaleIcon.getBounds());
			circleDrawable.draw(canvas);
			scaleIcon.draw(canvas);
			scaleXRect.inset(-touchMargin, -touchMargin);
		}
		if (scaleYIcon!=null){
			bounds=new RectF(rect.left+rect.width()/2
							, rect.bottom+dpToPx(3,getResources())
							, rect.left+rect.width()/2+dpToPx(20,getResources())
							, rect.bottom+dpToPx(23,getResources()));
			scaleYRect=bounds;
			scaleYIcon.setBounds((int)bounds.left
							,(int) bounds.top						
							,(int)bounds.right
							,(int)bounds.bottom);

			circleDrawable.setBounds(scaleYIcon.getBounds());
			circleDrawable.draw(canvas);
			scaleYIcon.draw(canvas);
			scaleYRect.inset(-touchMargin, -touchMargin);
		}

	}

	/** Paint used to draw the text items.*/
	private TextPaint textPaint;

	/**
	 * Lays out the item's text with a StaticLayout wrapped to width percent of the canvas, placed
	 * at originX and originY percent. A positive strokeWidth adds a stroked outline pass before
	 * the fill pass. It records item.bounds as the screen box and the line count. Locked items are
	 * refit at once when autoFit is set; otherwise an item whose layout height strays from its box
	 * queues message 101.
	 */
	private void drawText(DrawingItem item, Canvas canvas, final boolean drawBoundingBax, boolean autoFit){
		if (item==null){
			return;
		}
		if (canvas==null){
			return;
		}

		// Typefaces are skipped in the layout editor preview, where isInEditMode is true.
		if (!isInEditMode()){
			if (item.font!=null){
				textPaint.setTypeface(item.font.typeface);
			}
		}
		textPaint.setFakeBoldText(item.bold);
		textPaint.setUnderlineText(item.underline);
		// Italic is imitated with a -0.25 horizontal skew.
		if (item.italic){
			textPaint.setTextSkewX(-0.25f);
		}else{
			textPaint.setTextSkewX(0);
		}
		textPaint.setStrikeThruText(item.strikeThru);

		boolean usingBlur=false;
		// fontSize is a percent of canvas height: 5 on a 1200 px canvas is 60 px.
		float textSize=
						percentToPx(item.fontSize, canvas.getHeight());
		textPaint.setTextSize(textSize);
		applyPaintStyle(item, textPaint, true, canvas);

		float x = percentToPx(item.originX, canvas.getWidth());
		float y = percentToPx(item.originY, canvas.getHeight());

		canvas.translate(0, 0);

		// With autoFit, fitTextSize runs with isDelayed true, so it does not invalidate while
		// drawing.
		if (item.locked&&autoFit){
			//this forces the text to fit the rec or rec to fit the text.
			fitTextSize(item, canvas.getWidth(),canvas.getHeight(),autoFit);
		}else{
			// The delayed message moves the refit out of this draw; fitTextSize then invalidates,
			// and the next frame uses the new size.
			if (item.locked&&shouldAutoFit(item,canvas)){
				redrawHandler.sendMessageDelayed(redrawHandler.obtainMessage(101,canvas.getWidth(), canvas.getHeight(), item), 16);
			}
		}

		// fitTextSize changed the paint's size, so the style is reapplied from the item's stored
		// fontSize.
		applyPaintStyle(item,textPaint,true,canvas);

		String text = item.text;
		Rect textBounds=new Rect();  
		textPaint.getTextBounds(text, 0, text.length(), textBounds);     
		RectF rec=new RectF();
		// The outline pass draws a stroked copy first, with the rotation and background shape. The
		// fill drawn afterwards covers the inner half of the stroke.
		if (item.strokeWidth>0){
			usingBlur=true;
			applyPaintStyle(item,textPaint,true,canvas);

			StaticLayout tempLayout=new StaticLayout(item.text, textPaint, (int)(item.width/100f*canvas.getWidth())
							, item.alignment, 1, 0, false);
			rec.left= x;
			rec.top=y;
			rec.right=x+tempLayout.getWidth();
			rec.bottom=y+tempLayout.getHeight();
			// Set in unrotated canvas space here and replaced by the mapped box at the end.
			item.bounds=rec;
			canvas.save();
			if (item.rotation!=0){
				canvas.rotate(item.rotation, rec.centerX(), rec.centerY());
			}
			drawBackground(canvas,item, rec,canvas.getWidth()-tempLayout.getWidth());
			canvas.translate(x, y);
			tempLayout.draw(canvas);
			canvas.restore();

		}

		// When the outline pass ran, the fill's shadow is removed, so only the outline casts one.
		applyPaintStyle(item,textPaint,false,canvas);
		if (usingBlur){
			textPaint.clearShadowLayer();
		}
		// The fill effect can replace the plain colour with a shader.
		applyTextFill(getContext(), item, textPaint);
		StaticLayout tempLayout=new StaticLayout(item.text, textPaint, 
						(int)(item.width/100f*canvas.getWidth()), item.alignment, 1, 0, false);

		rec.left= x;
		rec.top=y;
		rec.right=x+tempLayout.getWidth();
		rec.bottom=y+tempLayout.getHeight();
		canvas.save();
		// rotation is in degrees, applied about the center of the text box.
		if (item.rotation!=0){
			canvas.rotate(item.rotation, rec.centerX(), rec.centerY());
		}
		// The frame is drawn inside the rotated canvas, so it turns with the text.
		if (drawBoundingBax){

			// Items inside a selected layout set get a yellow frame inset by 3 px with no handles;
			// a selected free item gets a green frame with handles.
			if (selectedIndex==HANDLE_LAYOUT){
				rec.inset(3, 3);
			}
			drawSelectionFrame(canvas, rec,selectedIndex==HANDLE_LAYOUT
							?Color.YELLOW
											:Color.GREEN
											,selectedIndex==HANDLE_LAYOUT?false:true);
		}
		// Without an outline pass, the background shape is drawn here in the rotated space, before
		// the text.
		if (item.strokeWidth<=0){
			drawBackground(canvas,item, rec,canvas.getWidth()-tempLayout.getWidth());
		}
		// Mapping rec through the current matrix, which includes the rotation, gives the
		// axis-aligned box around the rotated text; selectAtTouch hit-tests against it.
		Matrix matrix=canvas.getMatrix();
		matrix.mapRect(rec);
		// The handle touch areas were built in the rotated canvas space; mapping them through the
		// same matrix gives the axis-aligned screen boxes that touch tests use. Only the item that
		// drew its frame maps them.
		if (drawBoundingBax){
			matrix.mapRect(rotateRect);
			matrix.mapRect(scaleXRect);
			matrix.mapRect(scaleYRect);
		}

		canvas.translate(x, y);
		tempLayout.draw(canvas);

		// The line count is stored on the item from the final fill layout.
		item.setLineCount(tempLayout.getLineCount());
		canvas.restore();

		item.bounds=rec;
	}


	/**
	 * 25 percent of 800 px is 200 px.
	 */
	public float percentToPx(float percent, int size) {
		return size*(percent/100f);
	}


	/**
	 * Grows the text size in 1 px steps, laying the text out at each size, until the layout is
	 * taller than the item's height. The first size that overflows is stepped back by 1. Example:
	 * if 40 px fits and 41 px does not, size ends at 40, and on a 1000 px image fontSize becomes 4
	 * percent. Each step builds one StaticLayout.
	 */
	private void fitTextSize(DrawingItem item, int imageWidth, int imageHeight,boolean isDelayed) {
		textPaint.setTextSize(10);
		if (item.font!=null){
			textPaint.setTypeface(item.font.typeface);
		}
		// A height that gives no positive pixel value skips the loop, leaving size and fontSize at
		// 0.
		float maxHeight=percentToPx(item.height, imageHeight);

		final float delta=1.0f;
		float size=0;
		// grow the text size until the layout no longer fits the box height
		while (0<maxHeight){
			int hei=
							new StaticLayout(item.text
											,textPaint
											, (int)(item.width/100f*imageWidth)
											,item.alignment
											,1
											, 0,false).getHeight();
			if (hei>maxHeight){
				size-=delta;
				break;
			}
			size+=delta;
			textPaint.setTextSize(size);
		}
		textPaint.setTextSize(size);
		item.fontSize=size/imageHeight*100f;
		// The handler path passes false so the new size is shown; drawText passes true because it
		// is already drawing.
		if (!isDelayed){
			invalidate();
		}

	}

	/**
	 * True when the box is taller than 1 percent of the canvas, the laid-out text is too, and the
	 * text is under 90 or over 105 percent of the box. Example: for a 200 px box, text of 170 or
	 * 215 px triggers a refit, and 190 px does not. It measures with the size already on
	 * textPaint.
	 */
	private boolean shouldAutoFit(DrawingItem item, Canvas canvas) {
		StaticLayout tempLayout=new StaticLayout(item.text, textPaint, 
						(int)(item.width/100f*canvas.getWidth())
						, item.alignment, 1, 0, false);
		float hei=canvas.getHeight()*item.height/100f;
		float minHeight = percentToPx(1, canvas.getHeight());
		return hei>minHeight  
						&&
						( tempLayout.getHeight()>minHeight
						&&
						(tempLayout.getHeight()<0.9f*hei||tempLayout.getHeight()>hei*1.05f)
						);
	}
	private void applyPaintStyle(DrawingItem item, final Paint paint, boolean stroke, final Canvas canvas) {
		//for stroke draw the border.
		if (stroke){
			// Shader and mask filter are cleared first, so effects applied for a previous item do
			// not carry over.
			paint.setShader(null);
			paint.setMaskFilter(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextSize(percentToPx(item.fontSize, canvas.getHeight()));
			// Stroke width is strokeWidth tenths of the text size: 0.3 with 50 px text
			// gives a 1.5 px stroke. Shadow radius and offsets are percents of the text size.
			paint.setStrokeWidth(item.strokeWidth*10f/100f*paint.getTextSize());
			paint.setShadowLayer(item.shadowRadius/100f*paint.getTextSize(), 
							item.shadowDx/100f*paint.getTextSize()
							,item.shadowDy/100f*paint.getTextSize(),
							item.shadowColor);
			paint.setColor(item.borderColor);
		}else{
			// The fill pass uses textColor and the same shadow settings; drawText applies any
			// gradient or pattern afterwards.
			paint.setShader(null);
			paint.setMaskFilter(null);
			paint.setStyle(Paint.Style.FILL);
			paint.setShadowLayer(item.shadowRadius/100f*paint.getTextSize(), 
							item.shadowDx/100f*paint.getTextSize()
							,item.shadowDy/100f*paint.getTextSize(),
							item.shadowColor);
			paint.setColor(item.textColor);
			paint.setTextSize(percentToPx(item.fontSize, canvas.getHeight()));
		}
	}

	/** Selects the layout set or the text item under the touch; returns true if something was selected.*/
	private boolean selectAtTouch(MotionEvent e) {
		// A null event selects nothing.
		if (e==null){
			return false;
		}
		float x=e.getX();
		float y=e.getY();
		activeSubIndex=-1;
		// The layout set is checked before the text items, so it wins when both cover the touch.
		if (layoutSet!=null&&layoutSet.getBounds().contains(x, y)){
			selectedIndex=HANDLE_LAYOUT;
			activeColumn=layoutSet.findColumnAt(x, y,getWidth(),getHeight());
			if (activeColumn!=null){
				activeSubIndex=activeColumn.indexAt(x, y);
				// Drags of the layout set start from its origin.
				dragStartX=layoutSet.originX;
				dragStartY=layoutSet.originY;
				if (selectionListener!=null){
					selectionListener.onTextSelected(activeColumn.getItem(activeSubIndex));
				}
			}
			invalidate();
			return true;
		}
		// When items overlap, the last match in the list, which is drawn on top, is chosen.
		int selected=-1;
		for (int i = 0; i < textItems.size(); i++) {
			RectF rect=textItems.get(i).bounds;
			if (rect!=null&&rect.contains(x,y)){
				selected=i;
			}
		}
		DrawingItem item=null;
		if (selected!=-1){
			selectedIndex=selected;
			item=getSelectedText();
			dragStartX=item.originX;
			dragStartY=item.originY;
			if (selectionListener!=null){
				selectionListener.onTextSelected(item);
			}
		}else{
			// A miss clears the selection and tells the listener with null.
			selectedIndex=selected;
			if (selectionListener!=null){
				selectionListener.onTextSelected(null);
			}
		}

		activeSubIndex=-1;
		// Returns true only for a free text item, so onDown claims the gesture and later scrolls
		// move it.
		invalidateText(item);
		return item!=null;
	}

	/**
	 * When false, all touches go to ImageView unchanged.
	 */
	public void setEditable(boolean editable) {
		this.editable=editable;
	}

	/** Initializes the control and allocates the objects.*/
	private void init() {
		// Fit-centre with adjusted bounds lets the view take the image's aspect ratio.
		setPadding(0, 0, 0, 0);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		setAdjustViewBounds(true);
		setBackgroundDrawable(null);
		// Built while minTextSizePercent is still 0.
		buildTextSizeTable();
		textPaint=new TextPaint();
		textPaint.setAntiAlias(true);
		textItems=new ArrayList<>();
		hintPaint.setTextSize(dpToPx(10,getResources()));
		hintPaint.setColor(Color.YELLOW);
		shapePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		bufferInvalid=true;
		rotateIcon=getResources().getDrawable(com.fynsystem.amharic_bible.R.drawable.ic_action_rotate);
		circleDrawable=getResources().getDrawable(com.fynsystem.amharic_bible.R.drawable.circle_drawable);
		scaleIcon=getResources().getDrawable(com.fynsystem.amharic_bible.R.drawable.ic_action_scale);
		scaleYIcon=getResources().getDrawable(com.fynsystem.amharic_bible.R.drawable.ic_action_scale_y);
		shapeBounds=new RectF();
		gestureDetector=new GestureDetector(getContext().getApplicationContext(), new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

				// With nothing selected the scroll is not consumed.
				if ((selectedIndex == -1)) {
					return false;
				}
				// distanceX is the previous minus the current position in px, so subtracting it as
				// a percent moves the origin with the finger. Dragging 108 px right on a 1080 px
				// view adds 10 to dragStartX.
				if (draggingRotate == false && draggingScale == false
								&& draggingScaleY == false) {

					dragStartX -= (distanceX / getWidth())
									* 100f;
					dragStartY -= (distanceY / getHeight())
									* 100f;
					setSelectedPosition(dragStartX, dragStartY);
					invalidateText(getSelectedText());

					return true;
				} else
					if ((draggingRotate == true && draggingScale == false
									&& draggingScaleY == false)) {
						rotateSelected(e2);
						return true;
					} else
						if ((draggingRotate == false && draggingScale == true
										&& draggingScaleY == false)) {
							adjustWidth((distanceX / getWidth()) * 100f);
							invalidateText(getSelectedText());
							return true;
						} else
							if ((draggingRotate == false && draggingScale == false
											&& draggingScaleY == true)) {
								// For a text item, adjustHeight redraws through refit message 101
								// rather than invalidating here.
								adjustHeight((distanceY / getHeight()) * 100f);
								return true;
							}
				return false;

			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				// A touch on a handle of the current selection keeps that selection and starts a
				// handle drag; any other touch runs selection again.
				if (touchPoint == null) {
					touchPoint = new Point();
				}
				touchPoint.x = (int) e.getX();
				touchPoint.y = (int) e.getY();
				if (selectedIndex != -1) {
					if (pickHandle(touchPoint.x, touchPoint.y)) {
						return true;
					}
				}

				return selectAtTouch(e);
			}
		});
		scaleDetector=new ScaleGestureDetector(getContext().getApplicationContext(),
						new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scale steps multiply about the view centre: two steps of 1.1 give 1.21.
				float scale=detector.getScaleFactor();
				scaleMatrix.postScale(scale, scale, getWidth()/2, getHeight()/2);
				DrawingView.this.setImageMatrix(scaleMatrix);
				return true;
			}
		});
	}

	/**
	 * Invalidates the whole view, since every item is redrawn into one buffer each frame.
	 */
	private void invalidateText(DrawingItem item) {
		invalidate();
	}

	/**
	 * Compares the size in px with the minimum from spToPx. When the size is smaller, it stores
	 * that minimum as a percent of view height for the caller. Example: 8 sp at scale 2 is 16 px;
	 * on an 800 px view, 1 percent is 8 px, so minTextSizePercent becomes 2. At a height of 0
	 * every size counts as below.
	 */
	private boolean isBelowMinSize(float fontSize) {
		if (percentToPx(fontSize, getHeight())<spToPx(minTextSizeDp,getResources())){
			minTextSizePercent=spToPx(minTextSizeDp,getResources())/getHeight()*100f;
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
					int bottom) {
		super.onLayout(changed, left, top, right, bottom);

	}

	/** Draws all the text items and the layout set on the canvas.*/
	private void drawItems(Canvas canvas, boolean forExport) {
		if (textItems==null||canvas==null){
			return;
		}
		canvas.translate(0, 0);
		// A free item draws its frame only when it is the selection.
		for (int i = 0; i < textItems.size(); i++) {
			drawText(textItems.get(i), canvas,i==selectedIndex,false);
		}

		if (layoutSet!=null&&layoutSet.getColumnCount()>0){
			for (int i = 0; i < layoutSet.getColumnCount(); i++) {
				LayoutColumn col=layoutSet.getColumn(i);
				for (int r = 0; r < col.size(); r++) {
					DrawingItem item=col.getItems().get(r);
					// Layout items get a frame when their row index matches activeSubIndex, in any
					// column. autoFit is on only for export, so export refits locked items at
					// once.
					drawText(item, canvas,r==activeSubIndex,forExport);
				}
			}			
			layoutSet.getBounds();
			// The layout box is rebuilt in px from its percent origin, with getItemHeight as the
			// horizontal extent and getItemWidth as the vertical one. Origin 10 with item height
			// 50 on a 1000 px canvas gives left 100 and right 600.
			layoutSet.bounds.left=percentToPx(layoutSet.originX, canvas.getWidth());
			layoutSet.bounds.top=percentToPx(layoutSet.originY, canvas.getHeight());
			layoutSet.bounds.right=percentToPx(layoutSet.originX+layoutSet.getItemHeight(), canvas.getWidth());
			layoutSet.bounds.bottom=percentToPx(layoutSet.originY+layoutSet.getItemWidth(), canvas.getHeight());
			// The selected set's box is mapped to screen and framed in green with handles.
			if (selectedIndex==HANDLE_LAYOUT){
				canvas.getMatrix().mapRect(layoutSet.bounds);
				drawSelectionFrame(canvas, layoutSet.bounds, Color.GREEN, true);
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first, and the items buffer is drawn over it.
		super.onDraw(canvas);

		if (drawCanvas==null||bufferInvalid||drawBuffer==null){
			createBuffer();
		}
		drawItems(drawCanvas,false);
		// When the view has no size yet, drawBuffer is null and nothing is copied.
		if (drawBuffer!=null){
			canvas.drawBitmap(drawBuffer, 0, 0,null);
		}
	}

	/**
	 * Makes a transparent ARGB bitmap the size of the view and binds drawCanvas to it, reusing the
	 * canvas object when one exists.
	 */
	private void createBuffer() {
		if (getHeight()==0||getWidth()==0){
			drawBuffer=null;
			return;
		}
		drawBuffer=Bitmap.createBitmap(Math.max(1,getWidth()),Math.max(1,getHeight()),Bitmap.Config.ARGB_8888);
		if (drawCanvas==null){
			drawCanvas=new Canvas(drawBuffer);
		}else{
			drawCanvas.setBitmap(drawBuffer);
		}
	}

	/** Notified when a text item is selected.*/
	private OnTextSelectedListener selectionListener;

	/**
	 * Shrinks the selected height by change, a percent of the view height, and clamps it to 2
	 * through 98. An upward drag has a positive distanceY and makes the box shorter. The item is
	 * locked so its text size follows the box.
	 */
	private void adjustHeight(float change) {

		// For the layout set, the vertical handle changes getItemWidth, which drawItems uses as
		// the box's vertical extent.
		if (selectedIndex==HANDLE_LAYOUT){
			layoutSet.setItemWidth((int) (layoutSet.getItemWidth()-change));
		}else
			if (getSelectedText()!=null){
				getSelectedText().height-=change;
				getSelectedText().locked=true;
				getSelectedText().height	=	getSelectedText().height	>=2?	getSelectedText().height	:2;
				getSelectedText().height	=	getSelectedText().height	<=98?	getSelectedText().height	:98;
				// Removing this item's pending refit before queueing a new one folds moves that
				// arrive within 16 ms into a single refit.
				redrawHandler.removeMessages(101, getSelectedText());
				redrawHandler.sendMessageDelayed(redrawHandler.obtainMessage(101,getWidth(), getHeight(), getSelectedText()), 16);
			}
	}

	/** Try to release memory buffers and any image allocations.*/
	@SuppressWarnings("deprecation")
	public void releaseResources(){
		// setImageResource(0) releases the bitmaps and clears the image; the handle icons then
		// drop their callbacks.
		setImageResource(0);
		if (backgroundBitmap!=null){
			backgroundBitmap.recycle();
			backgroundBitmap=null;
			if (drawCanvas!=null){
				drawCanvas.setBitmap(null);
				drawCanvas=null;
			}
		}
		if (backgroundBitmap!=null){
			backgroundBitmap.recycle();
			backgroundBitmap=null;
		}
		if (rotateIcon!=null){
			rotateIcon.setCallback(null);
			rotateIcon.unscheduleSelf(null);
		}

		if (scaleIcon!=null){
			scaleIcon.setCallback(null);
			scaleIcon.unscheduleSelf(null);
		}

		if (scaleYIcon!=null){
			scaleYIcon.setCallback(null);
			scaleYIcon.unscheduleSelf(null);
		}
	}

	/**
	 * Fills 999 of the 1000 entries with px sizes that grow by a tenth of the index each step:
	 * 0.1, 0.3, 0.6 and 1.0 sp above minTextSizePercent, and so on. The values are truncated to
	 * ints, and the last entry stays 0.
	 */
	private void buildTextSizeTable() {
		int[]table=new int[1000];
		float currentPt=minTextSizePercent;
		for (int i = 1; i < table.length; i++) {
			currentPt+=(0.1f)*i;
			table[i-1]=(int) spToPx(currentPt, getResources());
		}
		textSizeTable=table;
	}

	/**
	 * Uses scaled density, so the result follows the user's font size setting.
	 */
	public static float spToPx(float sp, Resources r){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,r.getDisplayMetrics());
	}

	public boolean isTinyMode() {
		return tinyMode;
	}

	/** Applies the gradient, pattern, emboss or rainbow fill to the paint.*/
	public static void applyTextFill(Context context, DrawingItem item, TextPaint textPaint) {
		// A gradient, used when useGradient is set and colors exist, takes precedence over the fill
		// style. Every effect removes the shadow layer. The gradient and rainbow span from x 0 to
		// the width of the text measured as one line. A plain fill style leaves the paint
		// unchanged.
		if (item.useGradient&&item.gradientColors!=null){
			textPaint.setMaskFilter(null);
			TextPaintEffects.applyGradient(textPaint, 0, (int) textPaint.measureText(item.text), item.gradientColors);
			textPaint.setShadowLayer(0,0,0,0);
		}else{

			if (item.fillStyle==DrawingItem.FillStyle.PATTERN){
				textPaint.setMaskFilter(null);
				// The pattern bitmap is decoded from patternRes on every call, and drawText calls
				// this once per item per frame.
				TextPaintEffects.applyPattern(textPaint
								, BitmapFactory.decodeResource(context.getResources(), item.patternRes)
								,Shader.TileMode.REPEAT
								,Shader.TileMode.REPEAT);
				textPaint.setShadowLayer(0,0,0,0);
			}else
				if (item.fillStyle==DrawingItem.FillStyle.EMBOSE) {
					textPaint.setShader(null);
					TextPaintEffects.applyEmboss(textPaint);
					textPaint.setShadowLayer(0,0,0,0);
				}else
					if (item.fillStyle==DrawingItem.FillStyle.RAINBOW) {
						textPaint.setMaskFilter(null);
						TextPaintEffects.applyRainbow(textPaint, 0, (int) textPaint.measureText(item.text));
						textPaint.setShadowLayer(0,0,0,0);
					}
		}
	}

	/** Rotates the selected item based on the touch.*/
	private void rotateSelected(MotionEvent event) {
		if (event==null){
			return;
		}
		DrawingItem item=getSelectedText();
		if (item==null){
			return;
		}
		// The centre comes from the screen box recorded in the last drawText.
		Point p=new Point((int)item.bounds.centerX(),(int) item.bounds.centerY());
		float dx=event.getX()-p.x;
		// dy is flipped so y points up. angleOf then gives a counterclockwise angle, and negating
		// it gives the clockwise angle Canvas.rotate uses. Example: a finger 100 px right of and
		// 100 px below the centre gives 315, so rotation becomes -315. A finger level with or
		// straight above or below the centre is ignored.
		float dy=p.y-event.getY();
		if (dx!=0&&dy!=0){
			item.rotation=(int) (angleOf(dx,dy)*-1);
			invalidateText(item);			
		}
		if (touchPoint==null){
			touchPoint=new Point();
		}
		touchPoint.x=(int) event.getX();
		touchPoint.y=(int) event.getY();
	}

	/** Handles touches while the view is editable.*/
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// When not editable, ImageView handles the touch normally.
		if (!editable){
			return super.onTouchEvent(event);
		}
		int action=event.getAction();
		// Drag flags are cleared before the detector sees the up event.
		if (action==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
			draggingRotate=false;
			draggingScale=false;
		}
		if (gestureDetector.onTouchEvent(event)){
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Replaces the list by reference and keeps selectedIndex; the setters check it against the new
	 * size.
	 */
	public void setTextDrawData(ArrayList<DrawingItem> items) {
		textItems=items;
		invalidate();
	}

	public interface OnTextSelectedListener{
		/** Called when a text item is selected, or with null when the selection is cleared.*/
		public void onTextSelected(DrawingItem item);
	}

	/** Angle of the vector (x, y) in degrees, in the range 0 to 360. */
	double angleOf(float x,float y) {
		// atan2 gives -180 to 180, and negatives are shifted up: (0, 1) gives 90, (-1, 0) gives
		// 180, and (0, -1) gives -90, which becomes 270.
		double tetta=Math.atan2(y,x);
		tetta*=(180.0/Math.PI);
		if (tetta<0){
			tetta=360+tetta;
		}else
			if (tetta>360){
				tetta=tetta%360;
			}
		return tetta;

	}

	/** Sets a gradient background built from the first two colors.*/
	public void setColorMode(int[] colors) {
		// Replaces the background with a 1300 by 900 bitmap holding a diagonal gradient from
		// colors[0] toward colors[1]. The gradient ends at 1440, 900, so the bottom-right corner
		// sits about 93 percent along it. colors needs at least two entries.
		colorMode=colors;
		colorModeDirty=true;
		// Recycles the previous background before the new bitmap is made.
		releaseBitmaps();
		if (backgroundBitmap!=null){
			backgroundBitmap.recycle();
			backgroundBitmap=null;
		}
		backgroundBitmap=Bitmap.createBitmap(1300,900, Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(backgroundBitmap);
		Paint p=new Paint();
		p.setShader(new LinearGradient(0
						, 0
						,1440
						,900
						,colors[0]
										, colors[1]
														, Shader.TileMode.CLAMP));
		c.drawRect(0,0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(),p);
		// Detaches the temporary canvas from the new bitmap.
		c.setBitmap(null);
		c.setMatrix(null);
		setImageBitmap(backgroundBitmap);

	}

	/** Returns the current background gradient colors.*/
	public int[] getColorMode() {
		return colorMode;
	}

	/**
	 * Draws the items onto an RGB_565 copy of the background and writes it as a JPEG at quality
	 * 100. A session save goes to BibleImages/TextImage.jpg in app files, replacing the previous
	 * one. Otherwise it needs storage write permission and goes to an external BibleImages folder,
	 * named by the time in ms; without permission it returns null. SneakyThrows lets IOException
	 * from the finally block escape unchecked.
	 */
	@SneakyThrows
	public File saveImage(boolean forSession) {
		// Items are placed by percent of this copy's size, so they land in the same relative
		// places as on screen.
		Bitmap b=backgroundBitmap.copy(Bitmap.Config.RGB_565, true);
		int previousIndex=selectedIndex;
		int previousSubIndex=activeSubIndex;
		// Clearing the selection keeps frames and handles out of the export; both indices are
		// restored right after.
		selectedIndex=-1;
		activeSubIndex=-1;
		Canvas cav=new Canvas(b);
		// Export refits locked layout items at once and leaves item.bounds in bitmap pixels until
		// the next onDraw.
		drawItems(cav,true);
		selectedIndex=previousIndex;
		activeSubIndex=previousSubIndex;
		String name=System.currentTimeMillis()+".jpg";
		final boolean hasStorage = (ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
		if (!hasStorage&&!forSession){
			return null;
		}
		File dir;
		if (forSession){
			dir=new File(getContext().getFilesDir(), "BibleImages");
			name="TextImage.jpg";
		}else{
			if (!hasStorage){
				return null;
			}
			dir=new File(Environment.getExternalStorageDirectory()
							+File.separator+"BibleImages");
		}
		if (!dir.exists()){
			// mkdir creates only the last folder level.
			dir.mkdir();
		}
		File file=new File(dir,name);
		if (file.exists()){
			file.delete();
		}
		tempUri=Uri.fromFile(file);
		FileOutputStream stream=null;
		try {
			stream=new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			// The media scanner is asked to index the new file.
			MediaScannerConnection.scanFile(getContext().getApplicationContext(),new String[]{file.getPath()}, null, null);
			stream.flush();
			stream.close();
		} catch (Exception e) {
			Log.e("Amharic Tools" , " "+e);
		}finally{
			if (stream!=null){
				stream.flush();
				stream.close();
			}
		}
		b.recycle();
		cav.setMatrix(null);
		return file;
	}

	/**
	 * Only resets the index; the frame stays until the next redraw, and the listener is not told.
	 */
	public boolean clearSelection() {
		selectedIndex=-1;
		return true;
	}

	public RectF getRotateRect() {
		return rotateRect;
	}

	public RectF getScaleXRect() {
		return scaleXRect;
	}

	@Override
	public void setImageResource(int resId) {
		// The same nonzero id is ignored. Id 0 releases the bitmaps, and any id recycles the old
		// background before the new one is decoded.
		if (imageResId==resId&&resId!=0){
			return;
		}
		if (resId==0){
			releaseBitmaps();
		}
		if (backgroundBitmap!=null){
			backgroundBitmap.recycle();backgroundBitmap=null;
		}
		colorModeDirty=false;

		backgroundBitmap=loadResourceBitmap(resId, false);
		setImageBitmap(backgroundBitmap);
		imageResId=resId;
		imageUri=null;
	}

	@Override
	public void setImageURI(Uri uri) {
		// Uris are compared by reference, so an equal Uri in a new object is loaded again.
		if (uri!=null&&imageUri!=uri){
			// A picture that cannot be opened keeps the current background, and its uri is not
			// recorded, so it is tried again next time.
			Bitmap bitmap=loadUriBitmap(uri,false);
			if (bitmap==null){
				return;
			}
			// Recycles the old background only after the new picture decoded.
			releaseBitmaps();
			colorModeDirty=false;
			backgroundBitmap=bitmap;
			setImageBitmap(backgroundBitmap);

			imageResId=-1;
			imageUri=uri;
		}
	}

	/**
	 * Decodes in two passes, like loadResourceBitmap. The stream is opened twice because the
	 * bounds pass consumes the first one.
	 */
	private Bitmap loadUriBitmap(Uri uri, boolean removeBacker) {
		Bitmap b=null;
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inJustDecodeBounds=true;
		opt.inScaled = false;//prevents android from auto scaling according to screen density.

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point p=new Point();
		display.getSize(p);
		int ht;
		int wd;
		// Screens under 900 px wide target a square of the screen width; wider screens, or
		// removeBacker, target 1080 by 720. Tiny mode overrides both.
		if (!removeBacker&&p.x<900){
			ht=p.x;
			wd=p.x;
		}else{
			ht=720;
			wd=1080;
		}
		if (isTinyMode()){
			ht=dpToPx(56,getResources());
			wd=dpToPx(72,getResources());
		}
		Log.e("Bitmap diamen", "h: "+ht+" w: "+wd);
		try {
			//decode and detect size
			InputStream boundsStream=getContext().getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(boundsStream, null,opt);
			if (boundsStream!=null){
				boundsStream.close();
			}
			// Only tiny mode subsamples; otherwise an oversized picture still decodes at full
			// size.
			if (opt.outWidth>wd||opt.outHeight>ht){
				opt.inSampleSize=isTinyMode()?calculateInSampleSize(opt, wd, ht):1;
			}
			opt.inJustDecodeBounds=false; 
			if (removeBacker){
				opt.inMutable=true;
			}
			InputStream stream=getContext().getContentResolver().openInputStream(uri);
			b=BitmapFactory.decodeStream(stream, null, opt);
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b; 
	}

	/**
	 * Like the style setters below, this works only on a free item; the size check rejects
	 * HANDLE_LAYOUT unless textItems holds more than 2000 entries.
	 */
	public void setStrikeThru(boolean b) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.strikeThru=b;
		invalidateText(item);
	}

	public void setUnderLine(boolean b) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.underline=b;
		invalidateText(item);
	}

	public void setBold(boolean b) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.bold=b;
		invalidateText(item);
	}

	public void setItalics(boolean b) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.italic=b;
		invalidateText(item);

	}

	public void setTextColor(int color) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.textColor=color;
		invalidateText(item);
	}

	public void setStrokeColor(int color) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.borderColor=color;
		invalidateText(item);

	}

	public void setShadowColor(int color) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.shadowColor=color;
		invalidateText(item);

	}

	/**
	 * progress is a percent of the text size: applyPaintStyle turns 20 with 50 px text into a 10
	 * px blur radius.
	 */
	public void setShadowRaduis(int progress) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.shadowRadius=progress;

		invalidateText(item);

	}

	/**
	 * Horizontal shadow offset, as a percent of the text size.
	 */
	public void setShadowX(int progress) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.shadowDx=progress;

		invalidateText(item);
	}

	/**
	 * Vertical shadow offset, as a percent of the text size.
	 */
	public void setShadowY(int progress) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.shadowDy=progress;
		invalidateText(item);
	}

	/**
	 * For the layout set this returns its first item, so edits through this reference reach that
	 * item only.
	 */
	public DrawingItem getSelectedText(){
		if (layoutSet!=null&&selectedIndex==HANDLE_LAYOUT){
			return layoutSet.getFirstItem();
		}
		if (selectedIndex>=0&&textItems!=null&&selectedIndex<textItems.size()){
			return textItems.get(selectedIndex);
		}
		return null;
	}

	public void setTextTxt(String text) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.text=text;
		invalidateText(item);
	}

	/**
	 * Sets the height in percent and locks the item, so the next draw refits its text size. For
	 * the layout set it sets the item width, its vertical extent.
	 */
	public void setTextHeight(int progress) {
		if (selectedIndex==HANDLE_LAYOUT&&layoutSet!=null){
			layoutSet.setItemWidth(progress);
		}else{
			if (getSelectedText()!=null){
				DrawingItem item= getSelectedText();
				item.height=progress;
				item.locked=true;
			}
		}
		invalidate();
	}

	/**
	 * size is a percent of view height and is raised to minTextSizePercent when it is below the
	 * minimum.
	 */
	public void setTextSize(float size) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		if (isBelowMinSize(size)){
			item.fontSize=minTextSizePercent;
		}else{
			item.fontSize=size;
		}

		invalidateText(item);
	}

	/**
	 * strokeRatio is the stroke size over the font size in px: size 6 with a 5 percent font on a
	 * 1200 px view gives 6/60 = 0.1.
	 */
	public void setStrokeSize(int size) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		if (selectedIndex>=textItems.size()){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.strokeSize=size;
		item.strokeRatio=item.strokeSize/
						(percentToPx(item.fontSize,getHeight()));
		invalidateText(item);
	}

	/**
	 * Truncates progress to a whole percent, so 4.8 becomes 4; unlike setTextSize, no minimum is
	 * applied.
	 */
	public void setFontSizeForActiveText(float progress) {
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		if (selectedIndex>=textItems.size()){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}

		item.fontSize=(int)progress;
		item.strokeRatio=item.strokeSize/(percentToPx(item.fontSize,getHeight()));
		invalidateText(item);
	}

	public void applyTextStyle(	FontStyleView.FontEntry typeface, boolean bold
					, boolean italic, boolean underLine
					, boolean strikeThru, int color, Layout.Alignment alignment) {
		// The layout set takes the style through its own applyStyle.
		if (selectedIndex==HANDLE_LAYOUT){
			if (layoutSet!=null){
				layoutSet.applyStyle(typeface, bold, italic, underLine, strikeThru, color, alignment);
				invalidate();
			}
			return;
		}
		if (selectedIndex==-1){
			return;
		}
		if (textItems==null){
			return;
		}
		if (textItems.size()<=selectedIndex){
			return;
		}
		DrawingItem	item=textItems.get(selectedIndex);
		if (item==null){
			return;
		}
		item.font=typeface;
		item.bold=bold;
		item.italic=italic;
		item.underline=underLine;
		item.strikeThru=strikeThru;
		// A new solid color turns off useGradient, so the gradient is dropped.
		if (item.textColor!=color){
			item.textColor=color;
			item.useGradient=false;
		}
		// A null alignment keeps the current one.
		if (alignment!=null){
			item.alignment=alignment;
		}
		invalidate();
	}

	public LayoutContainer getLayoutSet() {
		return layoutSet;
	}

	/**
	 * Selects the set and, 250 ms later, refreshes it and redraws. Passing null clears the set but
	 * leaves selectedIndex as it is.
	 */
	public void setLayoutSet(LayoutContainer layoutSet) {
		this.layoutSet=layoutSet;
		invalidate();
		if (getLayoutSet()==null){
			return;
		}
		selectedIndex=HANDLE_LAYOUT;
		postDelayed(new Runnable() {

			@Override
			public void run() {
				getLayoutSet().refresh();
				invalidate();
			}
		}, 250);
	}

	/**
	 * Appends the item, selects it and tells the listener; a null item is ignored.
	 */
	public void addTextItem(DrawingItem item) {
		if (item==null){
			return;
		}
		if (textItems==null){
			textItems=new ArrayList<>();
		}
		textItems.add(item);
		selectedIndex=textItems.size()-1;
		if (selectionListener!=null){
			selectionListener.onTextSelected(item);
		}
		invalidateText(item);
	}

	public void setOnTextSelctedListner(OnTextSelectedListener listener) {
		this.selectionListener=listener;
	}

	/**
	 * Takes effect on the next image load; the current background is not decoded again.
	 */
	public void setIsTyniMode(boolean isTyniMode) {
		this.tinyMode=isTyniMode;
	}
}
