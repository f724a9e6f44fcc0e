package com.cyrivio.draico.jlex.jl_reference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.cyrivio.draico.jlex.jl_dict.StrOps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The strokes of one character, read from its KanjiVG-style SVG in the app's assets: kanji/ followed by the
 * character's code point as five lower-case hex digits and ".svg". The strokes are the path elements in stroke
 * order; each stroke number's label is placed by the transform of its text element.
 */
public class SVGChar {
	private static final String TAG = "SVGChar";
	/** The side of KanjiVG's view box. */
	static final int SIDE = 109;
	private static final Pattern PATH = Pattern.compile("<path[^>]*\\sd=\"([^\"]*)\"");
	private static final Pattern NUMBER = Pattern.compile("<text[^>]*transform=\"([^\"]*)\"[^>]*>\\s*(\\d+)\\s*</text>");

	private final Character character;
	private final List<String> strokes = new ArrayList<String>();
	private final Map<Integer, String> strokeNumberTransforms = new TreeMap<Integer, String>();

	public SVGChar(Context context, char ch, Object unused) {
		character = ch;
		String name = String.format("kanji/%05x.svg", (int) ch);
		try (InputStream in = context.getAssets().open(name)) {
			String svg = new String(readAll(in), "UTF-8");
			Matcher m = PATH.matcher(svg);
			while (m.find()) strokes.add(m.group(1));
			m = NUMBER.matcher(svg);
			while (m.find()) strokeNumberTransforms.put(Integer.valueOf(m.group(2)), m.group(1));
		} catch (Exception e) {
			Log.d(TAG, "No strokes for " + ch + " (" + name + ")");
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** True when the character has stroke data. */
	public boolean isValid() {
		return strokes.size() > 0;
	}

	public Character getCharacter() {
		return character;
	}

	/** SVG path data, one string a stroke, in stroke order. */
	public List<String> getStrokes() {
		return strokes;
	}

	/** Stroke number (from 1) → the SVG transform that places its label. */
	public Map<Integer, String> getStrokeNumberTransforms() {
		return strokeNumberTransforms;
	}

	/** The romaji of a kana; null for anything else. */
	public String getRomaji() {
		return StrOps.getRomaji(character);
	}

	/** The character drawn up to the given stroke, the earlier strokes grey and that stroke black with its number. */
	public static Bitmap getStrokeBitmap(Context context, SVGChar ch, int strokeIndex) {
		int side = (int) (SIDE * context.getResources().getDisplayMetrics().density);
		Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Matrix scale = new Matrix();
		scale.setScale((float) side / SIDE, (float) side / SIDE);
		canvas.concat(scale);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		for (int i = 0; i <= strokeIndex && i < ch.getStrokes().size(); i++) {
			paint.setColor(i == strokeIndex ? Color.BLACK : Color.LTGRAY);
			Path path = SVGStringParser.parsePath(ch.getStrokes().get(i));
			canvas.drawPath(path, paint);
		}
		Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
		label.setColor(Color.parseColor("#8B0000"));
		label.setTextSize(8);
		canvas.concat(SVGStringParser.parseTransform(ch.getStrokeNumberTransforms().get(strokeIndex + 1)));
		canvas.drawText(String.valueOf(strokeIndex + 1), 0, 0, label);
		return bitmap;
	}
}
