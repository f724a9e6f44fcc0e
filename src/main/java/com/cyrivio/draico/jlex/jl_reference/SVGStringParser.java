/*
 * Converts KanjiVG path strings to Path objects. It splits them into command letters and numbers,
 * then walks the tokens keeping the current command, the current point, the subpath start and the
 * last control point. parseTransform turns a transform attribute into a Matrix that places a
 * stroke number label.
 */
package com.cyrivio.draico.jlex.jl_reference;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns the path data and the transforms of a KanjiVG-style SVG into android.graphics objects. */
public class SVGStringParser {
	/**
	 * Commas and spaces match nothing and are skipped. "10-5" splits into 10 and -5, and ".5" and
	 * "1e-3" read as numbers.
	 */
	private static final Pattern TOKEN = Pattern.compile("[MmLlHhVvCcSsZz]|-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE]-?\\d+)?");

	/** Reads the commands M, L, H, V, C, S and Z, absolute and relative. */
	public static Path parsePath(String d) {
		Path path = new Path();
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(d);
		while (m.find()) tokens.add(m.group());
		float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
		char cmd = 'M';
		int i = 0;
		while (i < tokens.size()) {
			String t = tokens.get(i);
			// A number where a letter could stand repeats the last command. Data that starts with
			// a number is read as an absolute move.
			if (Character.isLetter(t.charAt(0))) {
				cmd = t.charAt(0);
				i++;
				if (cmd == 'Z' || cmd == 'z') {
					path.close();
					x = startX;
					y = startY;
					continue;
				}
			}
			boolean rel = Character.isLowerCase(cmd);
			float ox = rel ? x : 0, oy = rel ? y : 0;
			switch (Character.toUpperCase(cmd)) {
			case 'M':
				x = ox + num(tokens, i++);
				y = oy + num(tokens, i++);
				path.moveTo(x, y);
				startX = x;
				startY = y;
				// Pairs of numbers after a move are drawn as lines, relative if the move was.
				cmd = rel ? 'l' : 'L';
				ctrlX = x;
				ctrlY = y;
				break;
			case 'L':
				x = ox + num(tokens, i++);
				y = oy + num(tokens, i++);
				path.lineTo(x, y);
				// Resetting the control point to the current point makes an S after a line use the
				// current point as its first control.
				ctrlX = x;
				ctrlY = y;
				break;
			case 'H':
				x = ox + num(tokens, i++);
				path.lineTo(x, y);
				ctrlX = x;
				ctrlY = y;
				break;
			case 'V':
				y = (rel ? y : 0) + num(tokens, i++);
				path.lineTo(x, y);
				ctrlX = x;
				ctrlY = y;
				break;
			case 'C': {
				float x1 = ox + num(tokens, i++), y1 = oy + num(tokens, i++);
				ctrlX = ox + num(tokens, i++);
				ctrlY = oy + num(tokens, i++);
				x = ox + num(tokens, i++);
				y = oy + num(tokens, i++);
				path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
				break;
			}
			// A C ending at (10, 10) with second control (8, 6) gives the next S a first control
			// of (12, 14).
			case 'S': {
				// The first control point mirrors the previous curve's second one.
				float x1 = 2 * x - ctrlX, y1 = 2 * y - ctrlY;
				ctrlX = ox + num(tokens, i++);
				ctrlY = oy + num(tokens, i++);
				x = ox + num(tokens, i++);
				y = oy + num(tokens, i++);
				path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
				break;
			}
			default:
				i++;
			}
		}
		return path;
	}

	private static float num(List<String> tokens, int i) {
		// A command short of its numbers runs past the token list and throws
		// IndexOutOfBoundsException.
		return Float.parseFloat(tokens.get(i));
	}

	/** Reads "matrix(a b c d e f)" and "translate(x y)"; anything else gives the identity. */
	public static Matrix parseTransform(String transform) {
		Matrix matrix = new Matrix();
		if (transform == null) return matrix;
		List<Float> v = new ArrayList<Float>();
		// Without a '(' the index is -1, so the whole string is scanned.
		Matcher m = Pattern.compile("-?(?:\\d+\\.?\\d*|\\.\\d+)").matcher(transform.substring(transform.indexOf('(') + 1));
		while (m.find()) v.add(Float.parseFloat(m.group()));
		if (transform.startsWith("matrix") && v.size() == 6)
			matrix.setValues(new float[] { v.get(0), v.get(2), v.get(4), v.get(1), v.get(3), v.get(5), 0, 0, 1 });
		else if (transform.startsWith("translate") && v.size() > 0)
			matrix.setTranslate(v.get(0), v.size() > 1 ? v.get(1) : 0);
		return matrix;
	}
}
