/*
 * Draws user strokes into an off-screen white square bitmap, copies that bitmap to the surface
 * after each touch, and passes each finished stroke's points to InputRecognizer. Outside the
 * reference screen, the top results label the buttons of the kanjis layout, and in auto mode on
 * Exercises a matching character may be appended to the answer text. On the Reference screen,
 * results are checked against curChar and shown as a status image. DrawingThread animates an
 * SVGChar's strokes into the same bitmap; animateChar, stepBack and clearView control it through
 * its running and pause flags. A "clear_dv" broadcast only sets a flag that surfaceCreated acts on
 * later.
 */
package com.cyrivio.draico.jlex.jl_reference;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.Exercises;
import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.jlex.WrTestListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DrawingView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "DrawingView";
	/**
	 * Off-screen drawing, replaced by createBitmap on clear and step-back. cnv draws into it, and
	 * each surface update copies it to (0,0). DrawingThread keeps the instance it was built with.
	 */
	public Bitmap  mBitmap;
	public Paint   mPaint,bitmapPaint;
	private Path mPath;
	private float mX,mY;
	private boolean needClear = false;
	/**
	 * With zero tolerance the >= test in touch_move passes for any finite coordinates, so every
	 * move event extends the stroke.
	 */
	private final float TOUCH_TOLERANCE = 0;
	private Activity activity;
	/**
	 * True when hosted by Reference: selects the curChar check and the auto-started animation
	 * instead of filling the candidate buttons.
	 */
	private boolean fromRef;
	public DrawingThread dt;
	private Canvas cnv;
	/**
	 * One finished Path per stroke, added on finger-up; its size is compared with an SVGChar's
	 * stroke count.
	 */
	private ArrayList<Path> paths;
	/**
	 * Raw touch points per stroke, in the same order as paths, rebuilt into the recognizer by
	 * stepBack.
	 */
	ArrayList<ArrayList<Point>> StrokePoints;
	BroadcastReceiver broadcast_reciever;
	/**
	 * Variants of Exercises.curGoal, fetched on the first auto-mode check and reused after that.
	 */
	ArrayList<String> vars;
	
	/**
	 * The receiver only sets needClear; the clear itself runs in surfaceCreated. Both constructors
	 * do the same setup, so a change to one needs the same change in the other.
	 */
	public DrawingView(Activity act, AttributeSet aset, boolean fromRef){
		super(act, aset);
		this.activity = act;
		this.broadcast_reciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch (action){
				case ("clear_dv"):{
					needClear = true;
					break;
				}
				}
			}
		};
		IntentFilter intf = new IntentFilter();
		intf.addAction("clear_dv");
		act.registerReceiver(broadcast_reciever, intf);
		this.fromRef = fromRef;
		mPath = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(0xFF000000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		float scale = act.getResources().getDisplayMetrics().density;
		// Stroke width follows screen density; for example, density 2 gives a 12 px stroke.
		mPaint.setStrokeWidth(6*scale);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		paths = new ArrayList<Path>();
		StrokePoints = new ArrayList<ArrayList<Point>>();
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true);
		mBitmap = createBitmap();
		cnv = new Canvas(mBitmap);
		cnv.drawColor(0xFFFFFFFF);
		
		getHolder().addCallback(this);
		setFocusable(true);
	}

	public DrawingView(Activity act,boolean fromRef){
		super(act);
		this.activity = act;
		this.broadcast_reciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch (action){
				case ("clear_dv"):{
					needClear = true;
					break;
				}
				}
			}
		};
		IntentFilter intf = new IntentFilter();
		intf.addAction("clear_dv");
		act.registerReceiver(broadcast_reciever, intf);
		this.fromRef = fromRef;
		mPath = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(0xFF000000);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		float scale = act.getResources().getDisplayMetrics().density;
		mPaint.setStrokeWidth(6*scale);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		paths = new ArrayList<Path>();
		StrokePoints = new ArrayList<ArrayList<Point>>();
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true);
		mBitmap = createBitmap();
		cnv = new Canvas(mBitmap);
		cnv.drawColor(0xFFFFFFFF);
		
		getHolder().addCallback(this);
		setFocusable(true);
	}

	/**
	 * Must be the view's last call: it drops the activity and both stroke lists that the touch,
	 * clear and step-back code use. A running animation is only flagged to stop and exits at its
	 * next check.
	 */
	public void unregisterReciever(){
		activity.unregisterReceiver(broadcast_reciever);
		activity        = null;
		paths.clear();
		paths			= null;
		StrokePoints.clear();
		StrokePoints	= null;
		// dt is released only if still running; a finished thread stays referenced.
		if (dt != null && dt.isRunning()){
			dt.setRunning(false);
			dt		= null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "Surface changed!!!");
	}

	/**
	 * Rebuilds state that may be missing, resumes a paused animation, and copies the bitmap to the
	 * new surface. It then applies a pending broadcast clear.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (StrokePoints == null)
			StrokePoints = new ArrayList<ArrayList<Point>>();
		if (bitmapPaint == null){
			bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);
			bitmapPaint.setAntiAlias(true);
		}
		if (mBitmap == null) {
			mBitmap = createBitmap();
			cnv = new Canvas(mBitmap);
			cnv.drawColor(0xFFFFFFFF);
		}
		if (dt != null)
			dt.setPause(false);
		Canvas canvas = getHolder().lockCanvas();
		canvas.drawBitmap( mBitmap, 0, 0, bitmapPaint);
		getHolder().unlockCanvasAndPost(canvas);
		if (needClear) {
			needClear = false;
			clearView();
		}
		// dt is null only before the first animation, so the reference screen plays curChar once,
		// and later surface recreations just resume.
		if (dt==null && fromRef)
			animateChar(((Reference)activity).curChar);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed has been called!!!");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			holder.getSurface().release();
	}


	/**
	 * Side is 280 dp; for example, density 1.5 gives a 420 x 420 bitmap. RGB_565 has no alpha, so
	 * callers fill it white.
	 */
	public Bitmap createBitmap(){
		int side = (int)(280*getResources().getDisplayMetrics().density);
		Bitmap bmp = Bitmap.createBitmap(side,side,Bitmap.Config.RGB_565);
		return bmp;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		if (cnv == null) {
			mBitmap = createBitmap();
			cnv = new Canvas(mBitmap);
			cnv.drawColor(0xFFFFFFFF);
		}
		canvas.drawBitmap( mBitmap, 0, 0, bitmapPaint);  
	}


	/**
	 * The zero-length lineTo lets a tap draw a dot with the round cap. A new point list opens for
	 * this stroke.
	 */
	private void touch_start(float x, float y) {
		mPath= new Path();
		mPath.moveTo(x, y);
		mPath.lineTo(x, y);
		mX = x;
		mY = y;
		ArrayList<Point> arr = new ArrayList<Point>();
		Point point = new Point(x,y);
		arr.add(point);
		StrokePoints.add(arr);
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves toward the midpoint, using the previous point as the control point. From
			// (10,10) to (20,30), the curve ends at (15,20) and (20,30) becomes the next control
			// point.
			this.mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
			mX = x;
			mY = y;
			if(StrokePoints != null && StrokePoints.size() > 0)
				StrokePoints.get(StrokePoints.size()-1).add(new Point(x,y));
		}
	}

	private void touch_up() {
		// Replaces the last midpoint with the true finger position, so the stroke reaches where
		// the finger lifted.
		this.mPath.setLastPoint(mX, mY);
		paths.add(mPath);
	}

	/**
	 * Down stops the ScrollView from taking vertical drags, and up gives them back. Any other
	 * action returns at once without drawing. For down, move and up, the whole current path is
	 * drawn again into the bitmap, and the bitmap is copied to the surface.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent event){
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			((ScrollView)activity.findViewById(R.id.scroll)).requestDisallowInterceptTouchEvent(true);
			touch_start(x, y);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			touch_move(x, y);
			break;
		}
		case MotionEvent.ACTION_UP: {
			((ScrollView)activity.findViewById(R.id.scroll)).requestDisallowInterceptTouchEvent(false);
			touch_up();
			break;
		}
		default: return true;
		}
		if (cnv == null){
			mBitmap = createBitmap();
			cnv = new Canvas(mBitmap);
			cnv.drawColor(0xFFFFFFFF);
		}
		cnv.drawPath(mPath, mPaint);
		Canvas canvas = getHolder().lockCanvas();
		canvas.drawBitmap( mBitmap, 0, 0, bitmapPaint);
		getHolder().unlockCanvasAndPost(canvas);
		// Only finger-up sends the newest stroke to the recognizer. If no strokes were recorded,
		// the view is cleared instead.
		if (InputRecognizer.isReady() && event.getAction()==MotionEvent.ACTION_UP){
			if (StrokePoints.size()>0){
				InputRecognizer.addStroke(getContext(),StrokePoints.get(StrokePoints.size()-1));
				if (!fromRef){
					// Each result is a map whose "result" entry is a string; only the first ten
					// are used.
					final ArrayList<Map<String, Object>> arr = InputRecognizer.getResult();
					// The worker thread only posts, so every button change runs on the UI thread.
					Thread thread = new Thread(new Runnable(){
						@Override
						public void run(){
							// Up to 10 results, one for each of the kanjis layout's 10 buttons.
							for (int i=0;i<10 && i<arr.size();i++){
								final int index = i;
								activity.runOnUiThread(new Runnable(){
									@Override
									public void run(){
										Map<String, Object> map = arr.get(index);
										Button b = (Button)((LinearLayout)activity.findViewById(R.id.kanjis)).getChildAt(index);
										b.setText((String) map.get("result"));
									}
								});
							}
						}
					});
					thread.start();
					if (SFiles.getSettings().hwAutoMode && activity instanceof Exercises){
						final Exercises act = ((Exercises)activity);
						// Snapshot of the answer text; a later append is skipped if the text
						// changed meanwhile.
						final String intermediate = act.kjWrText.getText().toString();
						Thread thread1 = new Thread(new Runnable(){
							@Override
							public void run(){
								// Collects the next allowed characters: each variant that starts
								// with the current text and is longer gives its character at that
								// position. For example, text "ab" with variants "abc", "abd" and
								// "ab" gives c and d.
								final ArrayList<Character> chars = new ArrayList<Character>();
								if (vars == null)
									vars = WrTestListener.getVariants(CommonOps.cleanString(Exercises.curGoal,false));
								String curText = act.kjWrText.getText().toString();
								for (String variant : vars){
									if (curText.length() <= variant.length() && variant.substring(0,curText.length()).equals(curText) && act.kjWrText.getText().length()<variant.length()){
										char ch = variant.charAt(act.kjWrText.getText().toString().length());
										if (!chars.contains(ch))
											chars.add(ch);
									}
								}
								for (int i=0;i<10 && i<arr.size();i++){
									Map<String, Object> map = arr.get(i);
									Character res = null;
									// A result without a "result" entry leaves res null, so that
									// result matches nothing.
									try{
										res=(((String) map.get("result")).charAt(0));
									}catch(NullPointerException e){}
									for (final char chr : chars){
										SVGChar svgchar = new SVGChar(activity.getApplicationContext(),chr,null);
										if (res!=null && res.equals(chr)){
											// A candidate is accepted only if the drawn stroke
											// count equals its SVG stroke count.
											if (svgchar.getStrokes().size()==paths.size()){
												activity.runOnUiThread(new Runnable(){
													public void run(){
														if (intermediate.equals(act.kjWrText.getText().toString())){
															act.kjWrText.setText(act.kjWrText.getText().toString()+chr);
															act.kjWrText.setSelection(act.kjWrText.getText().length());
															clearView();
														}
													}
												});
												// Leaves only the candidate loop, so later results
												// can post again. Those posts do nothing because the
												// text no longer equals intermediate.
												break;
											}
										}
									}
								}
							}
						});
						thread1.start();
					}
				} else if (fromRef) {
					Reference act = ((Reference)activity);
					SVGChar curChar = act.curChar;
					ArrayList<Map<String,Object>> arr = InputRecognizer.getResult();
					ImageView iv = (ImageView)act.findViewById(R.id.input_status);
					// The correct icon is set only when the stroke count matches and one of the
					// top ten results starts with curChar; otherwise the icon set by clearView or
					// animateChar stays.
					if (paths.size() == curChar.getStrokes().size()){
						for (int i=0;i<10 && i<arr.size();i++){
							Map<String, Object> map = arr.get(i);
							char ch = (((String) map.get("result")).charAt(0));
							if (curChar.getCharacter() == ch)
								iv.setImageDrawable(getResources().getDrawable(R.drawable.btn_correct));
						}
						iv.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.GONE);
						iv.setImageDrawable(getResources().getDrawable(R.drawable.btn_clear));
					}
				}
			}
			else clearView();
		}
		return true;
	}


	/**
	 * Removes the newest stroke by painting the remaining paths onto a fresh bitmap. It then
	 * resets the recognizer, feeds it the remaining point lists, and updates the buttons directly
	 * on the caller's thread.
	 */
	public void stepBack(){
		if (fromRef){
			ImageView iv = ((ImageView)activity.findViewById(R.id.input_status));
			iv.setVisibility(View.GONE);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.btn_clear));
			ImageButton ib = (ImageButton)activity.findViewById(R.id.play_button);
			ib.setImageDrawable(getResources().getDrawable(R.drawable.btn_play));
		}
		if (dt != null)
			dt.setRunning(false);
		if (paths.size()>0)
			paths.remove(paths.size()-1);
		// A fresh bitmap keeps a stopping DrawingThread, which holds the old one, from drawing
		// into the user's strokes.
		mBitmap = createBitmap();
		cnv.setBitmap(mBitmap);
		cnv.drawColor(0xFFFFFFFF);
		for (Path path : paths){
			cnv.drawPath(path, mPaint);
		}
		Canvas canvas = getHolder().lockCanvas();
		canvas.drawBitmap( mBitmap, 0, 0, bitmapPaint);
		getHolder().unlockCanvasAndPost(canvas);
		if (StrokePoints != null && StrokePoints.size() > 0){
			StrokePoints.remove(StrokePoints.size()-1);
			if (InputRecognizer.isReady()){
				InputRecognizer.newChar(getContext());
				if (StrokePoints.size()>0){
					InputRecognizer.addStrokes(getContext(),StrokePoints);
					ArrayList<Map<String, Object>> arr = InputRecognizer.getResult();
					if (!fromRef)
						for (int i=0;i<10 && i<arr.size();i++){
							Map<String, Object> map = arr.get(i);
							Button b = (Button)((LinearLayout)activity.findViewById(R.id.kanjis)).getChildAt(i);
							b.setText((String) map.get("result"));
						}
				}
			}
		}
	}


	public void clearView(){
		if (fromRef){
			ImageView iv = ((ImageView)activity.findViewById(R.id.input_status));
			iv.setVisibility(View.GONE);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.btn_clear));
			ImageButton ib = (ImageButton)activity.findViewById(R.id.play_button);
			ib.setImageDrawable(getResources().getDrawable(R.drawable.btn_play));
		}
		if (dt != null)
			dt.setRunning(false);
		paths.clear();
		mBitmap = createBitmap();
		cnv.setBitmap(mBitmap);
		cnv.drawColor(0xFFFFFFFF);
		// One-shot timer: after 50 ms it posts the surface copy to the UI thread, then cancels
		// itself so its thread ends. A null canvas means the surface is not available, and the
		// copy is skipped.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run(){
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Canvas canvas = getHolder().lockCanvas();
						if (canvas!=null){
							canvas.drawBitmap( mBitmap, 0, 0, bitmapPaint);
							getHolder().unlockCanvasAndPost(canvas);
						}
					}
				});
				timer.cancel();
			}
		},50);
		StrokePoints = new ArrayList<ArrayList<Point>>();
		InputRecognizer.newChar(getContext());
	}				

	/**
	 * While an animation runs, a call toggles pause and swaps the play and pause icons. Otherwise
	 * it resets strokes and the recognizer, speaks the character when it has romaji, and starts a
	 * new thread.
	 */
	public void animateChar(SVGChar ch){
		ImageView iv = ((ImageView)activity.findViewById(R.id.input_status));
		iv.setVisibility(View.GONE);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.btn_clear));
		ImageButton ib = (ImageButton)activity.findViewById(R.id.play_button);
		if (dt != null && dt.isRunning()){
			dt.setPause(!dt.isPaused());
			if (dt.isPaused()) ib.setImageDrawable(getResources().getDrawable(R.drawable.btn_play));
			else ib.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause));
		}
		else{
			paths.clear();
			if (ib!=null){
				ib.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause));
				if (ch.getRomaji() != null)
					CommonOps.speak(getContext(), ch.getCharacter().toString());
			}
			StrokePoints = new ArrayList<ArrayList<Point>>();
			InputRecognizer.newChar(getContext());
			if (dt == null){
				dt = new DrawingThread(this,ch);
				dt.start();
			} else {
				dt.setRunning(false);
				dt = new DrawingThread(this,ch);
				dt.start();
			}
		}
	}


	/**
	 * Animates the SVG strokes in order into the view's current bitmap, scaled so 115 SVG units
	 * span the 280 dp side. For example, density 2 gives a scale of about 4.87.
	 */
	public class DrawingThread extends Thread {
		private Canvas cnv;
		private Bitmap mBitmap;
		private Matrix mtr;
		private SVGChar chr;
		private DrawingView dv;
		private Paint paint,crclPaint;
		private boolean running, pause;
		private long startTime,lastTime,pausedTime;
		/**
		 * Drawing speed in SVG units per second; a stroke 45 units long takes about half a second.
		 */
		private static final int speed = 90;
		DrawingThread(DrawingView dv, SVGChar chr){
			this.chr = chr;
			this.dv = dv;
			float scale = activity.getResources().getDisplayMetrics().density;
			this.mBitmap = dv.mBitmap;
			cnv = new Canvas(this.mBitmap);
			mtr = new Matrix();
			mtr.setScale(scale*280/115, scale*280/115);
			cnv.concat(mtr);
			cnv.drawColor(0xFFFFFFFF);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setColor(0xFF888888);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(3);
			paint.setStrokeCap(Paint.Cap.ROUND);
			crclPaint = new Paint();
			crclPaint.setAntiAlias(true);
			crclPaint.setFilterBitmap(true);
			crclPaint.setColor(Color.parseColor("#8B0000"));
			crclPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			crclPaint.setTextSize(8);
			crclPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			running = true;
			pause = false;
		}

		@Override
		public void run(){
			// For each stroke: draw its number label, then grow the stroke frame by frame, and
			// wait 200 ms before the next one.
			for (int p=0;p<chr.getStrokes().size();p++){
				startTime = System.currentTimeMillis();
				lastTime = startTime;
				long curTime;
				Path path = SVGStringParser.parsePath(chr.getStrokes().get(p));
				Path tmpPath = new Path();
				PathMeasure pm = new PathMeasure(path, false);
				float length = pm.getLength();
				float distance;
				// Label placement is looked up with p+1, the 1-based stroke number; setMatrix(mtr)
				// below restores the base scale.
				Matrix matrix = SVGStringParser.parseTransform(chr.getStrokeNumberTransforms().get(p+1));
				cnv.concat(matrix);
				 
				// stroke number label
				cnv.drawText(String.valueOf(p+1), 0, 0, crclPaint);
				Canvas canvas = dv.getHolder().lockCanvas();
				// With no surface the stroke loop ends, and the thread goes on to its finishing
				// code.
				if (canvas == null) break;
				canvas.drawBitmap( mBitmap, 0, 0, paint);
				dv.getHolder().unlockCanvasAndPost(canvas);
				cnv.setMatrix(mtr);
				float[] aCoordinates = new float[2];
				aCoordinates[0]=0;aCoordinates[1]=0;
				boolean finished = false;
				while (!finished){
					// A frame is drawn only after more than 16 ms; otherwise the loop repeats at
					// once without sleeping.
					if((curTime = System.currentTimeMillis()) - lastTime > 16){
						lastTime = curTime;
						// Integer arithmetic gives whole units; for example, 510 ms elapsed gives
						// 90*510/1000 = 45.
						distance = speed*(curTime-startTime)/1000;

						// Takes the part from 15 units behind the tip up to the tip, clamped to 0
						// and length, so pieces from successive frames overlap.
						pm.getSegment(0>distance-15?0:distance-15, distance>length?length:distance, tmpPath, true);
						tmpPath.rLineTo(0,0);

						if (running){ 
							if (distance<length)
								cnv.drawPath(tmpPath, paint);
							else{
								cnv.drawPath(path, paint);
								finished=true;
							}
						} else return;
						// While paused, the thread checks every 100 ms and exits if running is
						// cleared.
						while (pause)
							try {
								Thread.sleep(100);
								if (!running) return;
							} catch (Exception e) {
								Log.e(TAG,Log.getStackTraceString(e));
							}
						synchronized(dv.getHolder()){
							canvas = dv.getHolder().lockCanvas();
							// Leaves only this stroke's frame loop, so the animation moves on to
							// the next stroke.
							if (canvas == null) break;
							canvas.drawBitmap( mBitmap, 0, 0, paint);
							if(!finished){
								aCoordinates[0]=0;
								aCoordinates[1]=0;
								pm.getPosTan(distance, aCoordinates, null);
								// The red dot marking the tip is drawn only on the surface, not
								// the bitmap, so it never stays behind.
								canvas.setMatrix(mtr);
								canvas.drawCircle(aCoordinates[0], aCoordinates[1], 3, crclPaint);
							}
							dv.getHolder().unlockCanvasAndPost(canvas);
						}
					}
				}
				if (!running) return;
				else {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						Log.e(TAG,Log.getStackTraceString(e));
					}
				}
			}
			// Marks the animation finished, so the next animateChar starts a new thread instead of
			// toggling pause.
			running = false;
			if (activity != null)
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						if (activity != null){
							ImageButton ib = (ImageButton)activity.findViewById(R.id.play_button);
							ib.setImageDrawable(getResources().getDrawable(R.drawable.btn_play));
						}
					}
				});
		}

		public void setRunning(boolean b){
			running = b;
		}

		public boolean isRunning(){
			return running;
		}

		/**
		 * Resuming moves startTime and lastTime forward by the time paused, so the distance
		 * continues where it stopped. For example, paused at 1000 and resumed at 1800, both move
		 * forward by 800. pausedTime is recorded only by setPause(true).
		 */
		public void setPause(boolean p){
			if (p) pausedTime = System.currentTimeMillis();
			else {
				long cur = System.currentTimeMillis();
				lastTime = cur-pausedTime + lastTime;
				startTime = cur - pausedTime + startTime;
			}
			pause = p;
		}

		public boolean isPaused(){
			return pause;
		}
	}
}
