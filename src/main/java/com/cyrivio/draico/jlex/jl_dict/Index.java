package com.cyrivio.draico.jlex.jl_dict;

import com.litl.leveldb.DB;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

/**
 * One dictionary's index, as IndexBuilder writes it: each key (a headword, a reading, a meaning) holds a run of
 * (start, end) offsets into the dictionary file, each a big-endian long; "<dict_name>" and "<dict_lang>" hold
 * the dictionary's name and content language.
 */
public class Index {
	/** Bytes per stored long. */
	public static int byteLngth = 8;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final DB db;
	private final String dictFilePath, encodingName, iconHTMLTag;
	private final int dictType;

	public Index(DB db, String dictFilePath, int dictType, String encodingName, String iconFilePath, String iconHTMLTag) {
		this.db = db;
		this.dictFilePath = dictFilePath;
		this.dictType = dictType;
		this.encodingName = encodingName;
		this.iconHTMLTag = iconHTMLTag;
	}

	public int getDictType() {
		return dictType;
	}

	public String getDictFilePath() {
		return dictFilePath;
	}

	public String getEncodingName() {
		return encodingName;
	}

	public String getIconHTMLTag() {
		return iconHTMLTag;
	}

	public String getName() {
		return getString("<dict_name>");
	}

	/** Null until the indexing thread has written the language. */
	public String getContentLanguage() {
		return getString("<dict_lang>");
	}

	private String getString(String key) {
		byte[] b = get(key);
		return b == null ? null : new String(b, UTF8);
	}

	private byte[] get(String key) {
		try {
			return db == null ? null : db.get(key.getBytes(UTF8));
		} catch (IllegalStateException e) {
			// the indexing thread has not opened the DB yet
			return null;
		}
	}

	/** The places of the word's articles; meanings are indexed in lower case. Empty when there are none. */
	public ArrayList<Pair> lookUp(String word) {
		ArrayList<Pair> arr = new ArrayList<Pair>();
		byte[] b = get(word);
		if (b == null) b = get(word.toLowerCase());
		if (b == null) return arr;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		try {
			for (int i = 0; i < b.length / byteLngth / 2; i++)
				arr.add(new Pair(dis.readLong(), dis.readLong()));
		} catch (IOException e) {
			// a short value ends the list
		}
		return arr;
	}

	/** The keys that begin with the given text, for suggestions. */
	public Collection<String> lookUpSet(String prefix) {
		TreeSet<String> set = new TreeSet<String>();
		prefix = prefix.toLowerCase();
		if (db == null || prefix.length() == 0) return set;
		byte[] from = prefix.getBytes(UTF8);
		byte[] to = StrOps.createLexicographicallyNextStringOfTheSameLenght(prefix).getBytes(UTF8);
		com.litl.leveldb.Iterator it;
		try {
			it = db.iterator();
		} catch (IllegalStateException e) {
			return set;
		}
		try {
			for (it.seek(from); it.isValid() && compare(it.getKey(), to) < 0; it.next()) {
				String key = new String(it.getKey(), UTF8);
				if (!key.startsWith("<")) set.add(key);
			}
		} finally {
			it.close();
		}
		return set;
	}

	private static int compare(byte[] a, byte[] b) {
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			if (a[i] != b[i]) return (a[i] & 0xff) - (b[i] & 0xff);
		}
		return a.length - b.length;
	}

	public void close() {
		if (db != null) db.close();
	}
}
