/*
 * Builds or reopens a LevelDB index that maps each word of a dictionary file to byte ranges in
 * that file. buildIndex guesses the charset, picks a format code from the first non-empty line and
 * looks for a sibling .bmp icon. An existing index directory is simply opened; otherwise a thread
 * opens it, stores the file's CRC and runs the parser for that format. Each parser reads lines
 * through readString, whose OffsetHolder tracks the byte position, and stores ranges with
 * addDbItem while posting names to a shared dialog on the UI thread. Threads share
 * JlexDictionary.curIndexing and curIndNames, and tryToFinish closes the dialog when the counter
 * reads 0.
 */
package com.cyrivio.draico.jlex.jl_dict;

import android.app.Dialog;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.metadata.Metadata;
import com.litl.leveldb.DB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Every member is static and the only field is the log tag, so all shared state lives in the
 * JlexDictionary passed in and in its static counter and name list.
 */
public class IndexBuilder {

	private static String TAG = "IndexBuilder";
	
	/**
	 * Returns at once. For a new index, the Index wraps a DB that the started thread is still
	 * opening and filling, so lookups made right after this call may find it incomplete.
	 */
	public static Index buildIndex(final JlexDictionary dict, final String dictFilePath) throws IOException{
		Index index = null;
		// Format code from detectDictType: 0 means unknown, and 1 to 7 select a parser in the
		// switch below.
		int i = 0; //TypeUnknown
		
		String ENCODING = null;
		DB db;
		String iconFilePath = generateIconFilePath(dictFilePath);
		String icon_html_tag = generateIconHTMLTag(dictFilePath);
		
        String enc = detectEncoding(dictFilePath);
        ENCODING = enc;
        // The fresh OffsetHolder only serves readString during detection; its offset is not read
        // afterwards.
        i = detectDictType(dictFilePath, ENCODING, new OffsetHolder());
		
        // File.mkdir creates only the last directory of BASE_INDEXES, not missing parents.
        File f = new File(CommonValues.BASE_INDEXES);
		if (!f.isDirectory()) {
			f.mkdir();
		}
		
		// The index name depends only on the dictionary's file name, not its folder. For example,
		// /sd/a/words.dsl gives BASE_INDEXES + words.dsl.idx.
		final File indexFile = new File(CommonValues.BASE_INDEXES + new File(dictFilePath).getName() + ".idx");

        // When the path exists as a directory but cannot be renamed onto itself, the dictionary is
        // given up: the counter is dropped and an Index with no DB, no path, type 0 and no icon is
        // returned.
        if (indexFile.isDirectory() && !indexFile.renameTo(indexFile)) {
            JlexDictionary.curIndexing.decrementAndGet();
            i = 0;
            ENCODING = null;
            iconFilePath = null;
            icon_html_tag = null;
            return new Index(null, null, i, ENCODING, iconFilePath, icon_html_tag);
        }

		db = new DB(indexFile);
		// LevelDB keeps a database as a directory, so an existing directory here is taken as a
		// finished index and only opened; the stored CRC is not compared on this path.
		if (indexFile.isDirectory()) {
			//index exists
			db.open();
			// This file counts as done at once. An empty name is passed because no title was read,
			// and tryToFinish may still close the dialog if this was the last file pending.
			JlexDictionary.curIndexing.decrementAndGet();
			Log.e(TAG, "Index exists! " + JlexDictionary.curIndexing);
			tryToFinish(dict, "");
			index = new Index(db, dictFilePath, i, ENCODING, iconFilePath, icon_html_tag);
			
		} else { //create the index
			
			// These are copied into final locals so the anonymous Runnable can capture them; i and
			// ENCODING are reassigned above and so cannot be captured directly.
			final int ii = i;
			final DB d = db;
			final String encoding = ENCODING;
			Thread trd = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each known type uses the same order: open the DB, store the CRC under
					// <dict_crc>, make sure the dialog exists and then parse. showIndexingDialog
					// blocks until the dialog is assigned, so its TextViews exist before the
					// parser posts updates to them.
					switch (ii) {
					case 1: //DSL
						d.open();
						addNewCRC(d, Metadata.getFileCRC(dictFilePath));

                        // Several indexing threads may pass this null check together; the runnable
                        // in showIndexingDialog checks again on the UI thread, so only one Dialog
                        // is built.
                        if (dict.indexingDialog == null) {
                            showIndexingDialog(dict);
                        }
						runDSLIndexingTask(dict, d, dictFilePath, encoding, new OffsetHolder());
						break;

					case 2: //KJDic
						d.open();
						addNewCRC(d, Metadata.getFileCRC(dictFilePath));

                        if (dict.indexingDialog == null) {
                            showIndexingDialog(dict);
                        }
						runKJDicIndexingTask(dict, d, dictFilePath, encoding, new OffsetHolder());
						break;
						
					case 3: //ClRad
						d.open();
						addNewCRC(d, Metadata.getFileCRC(dictFilePath));

                        if (dict.indexingDialog == null) {
                            showIndexingDialog(dict);
                        }
						runClRadIndexingTask(dict, d, dictFilePath, encoding, new OffsetHolder());
						break;
						
					// Types 4 and 5 share one tab-separated parser; they differ only in the
					// #DICT_NAME line that detectDictType matched.
					case 4: //KJtr
					case 5: //KJRad
						d.open();
						addNewCRC(d, Metadata.getFileCRC(dictFilePath));

                        if (dict.indexingDialog == null) {
                            showIndexingDialog(dict);
                        }
						runKjTrIndexingTask(dict, d, dictFilePath, encoding, new OffsetHolder());
						break;
						
					case 6: //KRAD
						d.open();
						addNewCRC(d, Metadata.getFileCRC(dictFilePath));

                        if (dict.indexingDialog == null) {
                            showIndexingDialog(dict);
                        }
						runKradIndexingTask(dict, d, dictFilePath, encoding, new OffsetHolder());
						break;
						
					case 7: //RADK
						d.open();
						addNewCRC(d, Metadata.getFileCRC(dictFilePath));

                        if (dict.indexingDialog == null) {
                            showIndexingDialog(dict);
                        }
						runRadkIndexingTask(dict, d, dictFilePath, encoding, new OffsetHolder());
						break;
						
					// Unknown formats are counted as done without opening the DB, although the
					// Index built below still holds it.
					default:
						JlexDictionary.curIndexing.decrementAndGet();
						Log.e(TAG, "TypeUnknown! " + JlexDictionary.curIndexing);
						tryToFinish(dict, "");
						break;

					}
				}
			});
            trd.start();
			// This is built right after start(), so the caller gets the Index while the thread may
			// still be writing to the same DB object.
			index = new Index(db, dictFilePath, i, ENCODING, iconFilePath, icon_html_tag);
		}
		
		return index;
	}
	
	/**
	 * Replaces the text after the last dot with .bmp and returns that path only when such a file
	 * exists. For example, /dicts/words.dsl looks for /dicts/words.bmp; a path with no dot gives
	 * null.
	 */
	private static String generateIconFilePath(String dictFilePath){
        if (!dictFilePath.contains(".")) {
            return null;
        }

        String iconFilePath = null;
        File iconFile = new File(dictFilePath.substring(0, dictFilePath.lastIndexOf('.')) +".bmp");

        try {
            if(iconFile.isFile()){
                iconFilePath = iconFile.getPath();
            }
        } catch (Exception exc){
            Log.e(TAG, Log.getStackTraceString(exc));
        }
        return iconFilePath;
	}
	
	/**
	 * Uses the same .bmp lookup as generateIconFilePath, but returns an img tag that points at the
	 * file through a file URL. A path with no dot returns null straight away, skipping the
	 * fallback; a dotted path always yields a tag, which is the bundled asset icon when no .bmp
	 * exists.
	 */
	private static String generateIconHTMLTag(String dictFilePath){
		String icon_html_tag = null;
		
		try {
            if (!dictFilePath.contains(".")) {
                return null;
            }
			String iconPath = dictFilePath.substring(0, dictFilePath.lastIndexOf('.')) +".bmp";
			File iconFile = new File(iconPath);

			if(iconFile.isFile()){
				String path = "file://" + iconFile.getPath();
				icon_html_tag = "<img style=\"vertical-align:middle\" src=\"" + path + "\"/>";
			} else {
				icon_html_tag = null;
			}
				
		} catch (Exception exc){
            Log.e(TAG, Log.getStackTraceString(exc));
		}
		if(icon_html_tag == null)
			icon_html_tag = "<img style=\"vertical-align:middle\" src=\"file:///android_asset/dicticon.png\"/>";
		
		return icon_html_tag;
	}
	
	/**
	 * Feeds the file to the universalchardet detector in 4096-byte chunks, stopping at end of file
	 * or once the detector reports it is sure. Returns the detected charset name, or an empty
	 * string when none was found; detectDictType treats that empty string as an unknown encoding.
	 */
	private static String detectEncoding(String dictFilePath) throws IOException{
	    byte[] buf = new byte[4096];
	    
	    FileInputStream fis = new FileInputStream(dictFilePath);
	    
	    UniversalDetector detector =
	        new UniversalDetector(null);

	    int nread;
	    while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
	      detector.handleData(buf, 0, nread);
	    }
	    fis.close();

	    // dataEnd makes the detector settle on a guess when the file ended before it was sure.
	    detector.dataEnd();

	    String encoding = detector.getDetectedCharset();
	    String ENCODING = "";
	    if (encoding != null) {
	    	ENCODING = encoding;
	    } 

	    detector.reset();
	    return ENCODING;
	}
	
	/**
	 * Decides the format from the first non-empty line, decoded with the detected charset. A #NAME
	 * prefix gives 1, an XML declaration gives 2, and three #DICT_NAME values give 3, 4 and 5. A
	 * line that is exactly # sends the test to the next line, which gives 6 or 7 from the spaced
	 * file markers, else 0. readString drops a byte order mark, so a leading mark does not block a
	 * prefix match.
	 */
	private static int detectDictType(final String dictFilePath, final String ENCODING, OffsetHolder holder){
		int i = 0;
		

		// An empty encoding means detectEncoding found nothing, and Charset.forName would reject
		// an empty name.
		if (ENCODING.length() != 0) {
			//detect dictionary type
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(dictFilePath);
			} catch (FileNotFoundException exc) {
				Log.e("Exception!", Log.getStackTraceString(exc));
                return i;
			}
			InputStreamReader ir = new InputStreamReader(fis, Charset.forName(ENCODING));
			String line = null;
			while (true) {
				line = readString(ir, ENCODING, holder);
				if (line == null) {
					break;
				}
				if (line.length() != 0) {
					//not empty
					break;
				}
			}
			if (line.startsWith("#NAME")){
				//type DSL
				i = 1;
				
			} else if (line.startsWith("<?xml version=")) {
				//type KJDic
				i = 2;
				
			} else if (line.startsWith("#DICT_NAME = \"Classical Radicals\"")) {
				//type ClRad
				i = 3;
			
			} else if (line.startsWith("#DICT_NAME = \"Kanji Meaning Translation\"")) {
				//type KJtr
				i = 4;
				
			} else if (line.startsWith("#DICT_NAME = \"Radical Meaning Translation\"")) {
				//type KJRad
				i = 5;
			
			} else if (line.equals("#")) {
				// Only the one line after # is checked; if neither marker is in it, i stays 0.
				line = readString(ir, ENCODING, holder);
				if (line.contains("K R A D F I L E")) {
					//type KRAD
					i = 6;
					
				} else if (line.contains("R A D K F I L E")) {
					//type RADK
					i = 7;
				}				
			} else {
				//type unknown
				i = 0;
			}
			
			try {
				 fis.close();
				 ir.close();
			 } catch (IOException exc) {
                 Log.e(TAG, Log.getStackTraceString(exc));
			}
			
		} else {
			//type unknown (encoding)
			Log.e(TAG, "Unknown encoding!");
			i = 0;
		}
		
		return i;
	}
	
	//shows the indexing dialog on the UI thread and waits until it is created
	private static void showIndexingDialog(final JlexDictionary dictionary){

        // The runnable checks indexingDialog again on the UI thread because several worker threads
        // can post it. The first run builds a non-cancelable dialog and wires curHeader and
        // curDicts; later runs only show the dialog if it is hidden.
        dictionary.actHolder.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {


                if (dictionary.indexingDialog == null) {
                    LinearLayout indexingDialogLayout = (LinearLayout) dictionary.actHolder.activity.getLayoutInflater().inflate(R.layout.indexing_dialog, null);

                    if (dictionary.indexingDialog != null) {
                        return;
                    }

                    dictionary.indexingDialog = new Dialog(dictionary.actHolder.activity);
                    dictionary.indexingDialog.setContentView(indexingDialogLayout);
                    dictionary.curHeader = (TextView) indexingDialogLayout.findViewById(R.id.current_header);
                    dictionary.curDicts = (TextView) indexingDialogLayout.findViewById(R.id.indexing_dictionaries);

                    dictionary.indexingDialog.setCancelable(false);
                    dictionary.indexingDialog.setTitle(R.string.indexing_);

                }

                if (!dictionary.indexingDialog.isShowing()) {
                    dictionary.indexingDialog.show();
                }


            }
        });
		
		try {
			// Polls every 10 ms from the worker thread until the UI thread has assigned the
			// dialog. That same runnable sets curHeader and curDicts, and UI posts run in order,
			// so updates the parser posts afterwards find them set. An interrupt ends the wait
			// early and is only logged.
			while (dictionary.indexingDialog == null) {
				Thread.sleep(10);
			}
		} catch (InterruptedException exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
		}
	}
	
	/**
	 * Parses a DSL file. A line starting with a non-blank char is a headword, indented lines are
	 * its body, and # lines carry the name and language. All headwords that share one body, plus
	 * each [trn] piece split out by StrOps.splitTrnString, become keys for the byte range from
	 * just after the last headword to just after the last body line. Any exception stops the
	 * parse, but the counter decrement below still runs.
	 */
	private static void runDSLIndexingTask(final JlexDictionary dictionary, final DB db, final String dictFilePath, final String ENCODING, OffsetHolder holder) {
		
        String name = "";
		try {
			FileInputStream fis = new FileInputStream(dictFilePath);
            InputStreamReader ir = new InputStreamReader(fis, Charset.forName(ENCODING));
			ArrayList<String> strs = new ArrayList<String>();
			// start and end are byte offsets; -1 means no headword, or no body, has been seen
			// since the last flush.
			long start = -1;
			long end = -1;
			holder.offset = 0;
			String line = null;
            
                        
			while (true) {
				line = readString(ir, ENCODING, holder);
				if (line == null) 
					break;
				
				if (line.length() != 0) {
					//not empty
					switch (line.charAt(0)) {
					case ' ':
					case '\t':
					case '\n':
					case '\r':	
						// Each body line pushes end to the byte just past it, so the range grows
						// until the next headword.
						end = holder.offset;   
						
						// Only lines holding both [trn] tags add keys. Tags are stripped before
						// splitting, and the pieces are stored beside the headwords so they point
						// at the same body.
						if (line.contains("[trn]") && line.contains("[/trn]")) {
							ArrayList<String> ss  = StrOps.splitTrnString(StrOps.cleanStringFromTags(line), dictionary);
							strs.addAll(ss);
						}
						continue;

					case '#':
						if (line.contains("#NAME")) {
                            // Takes the text between the first and last double quote, so #NAME "My
                            // Words" gives My Words. Adding it to curIndNames lets the dialog list
                            // it and lets tryToFinish remove it later.
                            name = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\"") );
							JlexDictionary.curIndNames.add(name);
							db.put("<dict_name>".getBytes("UTF-8"), name.getBytes("UTF-8"));

                            dictionary.actHolder.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setDictsNames(dictionary);
                                }
                            });
						}
						else if (line.contains("#CONTENTS_LANGUAGE")) {
							// The language is lower-cased and folded: English, ENG and en all
							// become en, the three Russian spellings become ru, and anything else
							// is stored as written in lower case.
							line = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\"")).toLowerCase();
							String content_language;
							switch (line) {
							case "en":
							case "english":
							case "eng":
								content_language = "en";
								break;
							case "ru":
							case "russian":
							case "rus":
								content_language = "ru";
								break;
							default:
								content_language = line;
								break;
							}
							db.put("<dict_lang>".getBytes("UTF-8"), content_language.getBytes("UTF-8"));
						}
                    // Header lines are no headwords.
                    continue;

					default: //store the header
						break;
					}
					
					//adds all stored strings to the index
					if (end != -1 && start != -1) {
    
						for (String scn: strs) {
							addDbItem(db, scn, start, end);

						}
                        // Resetting end, not start, marks that the next headword has no body yet;
                        // start is overwritten just below.
                        end = -1;
						strs = new ArrayList<String>();
					}
					// holder.offset now points just past the headword line, which is where its
					// body begins.
					start = holder.offset;

                    final String str = line;

                    // The UI update uses the final copy str because the loop reassigns line.
                    dictionary.actHolder.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dictionary.curHeader.setText(str);
                        }
                    });

				    strs.add(line);
				}	
			}
			// Flushes the last entry, whose range ends at the last body line. Headwords with no
			// body after them are not stored.
			if (end != -1 && start != -1) {
				for (String scn: strs) {
					addDbItem(db, scn, start, end);
				}
			}
			fis.close();
			ir.close();
			
			//reopen the index
			try {
				// A close failure is only logged, so the reopen below still runs.
				db.close();
			} catch (Exception exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
			}
			db.open();
		} catch (Exception exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
		}
        // A failed file still counts as done, once, or start-up would wait for it for ever.
        JlexDictionary.curIndexing.decrementAndGet();
        Log.e(TAG, "DSL indexing finished! " + JlexDictionary.curIndexing);
        tryToFinish(dictionary, name);
		
	}
	
	/**
	 * Parses the XML character dictionary line by line rather than with an XML parser, so each tag
	 * must sit on its own line. A line equal to <character> opens an entry, <literal> gives its
	 * key, and </character> closes it. The key maps to the bytes from the start of the <character>
	 * line to just past </character>.
	 */
	private static void runKJDicIndexingTask(final JlexDictionary dictionary, final DB db, final String dictFilePath, final String ENCODING, OffsetHolder holder){
		
        boolean insideChar = false;

        FileInputStream fis = null;
		try {
			fis = new FileInputStream(dictFilePath);
		} catch (FileNotFoundException exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
		}
		if (fis != null) {
            final InputStreamReader ir = new InputStreamReader(fis, Charset.forName(ENCODING));

            String line = null;
            String kj = null;
            long start = -1;
            boolean foundName = false;
            holder.offset = 0;
            String name = "";

            while (true) {
                line = readString(ir, ENCODING, holder);
                if (line == null) {
                    break;
                }
                if (line.length() != 0) {
                    //not empty

                    if (!foundName) {
                        // Only the first <date_of_creation> line is used. The name is a fixed
                        // prefix plus the text between the tags, and the language is stored as
                        // multi. The substring expects the tag to open the line.
                        if (line.contains("<date_of_creation>")) {
                            foundName = true;
                            name = "KanjiDic2 (" + line.substring("<date_of_creation>".length(), line.indexOf("</date_of_creation>")) + ")";
                            JlexDictionary.curIndNames.add(name);
                            try {
                                db.put("<dict_name>".getBytes("UTF-8"), name.getBytes("UTF-8"));
                                String content_language = "multi";
                                db.put("<dict_lang>".getBytes("UTF-8"), content_language.getBytes("UTF-8"));
                            } catch (UnsupportedEncodingException exc) {
                                Log.e(TAG, Log.getStackTraceString(exc));
                            }
                            dictionary.actHolder.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setDictsNames(dictionary);
                                }
                            });
                        }
                    }

                    // This is an exact match, so an indented <character> line does not open an
                    // entry.
                    if (line.equals("<character>")) {
                        insideChar = true;
                        continue;
                    }
                    if (line.equals("</character>")) {
                        long end = holder.offset;

                        insideChar = false;
                        addDbItem(db, kj, start, end);
                        kj = null;
                        // After a close, start moves past </character>. The branch below then
                        // keeps moving it past each non-empty line outside an entry.
                        start = holder.offset;

                        continue;
                    }
                    if (insideChar) {
                        if (line.startsWith("<literal>")) {
                            // 9 is the length of <literal>, so the key is the text from there up
                            // to the closing tag.
                            kj = line.substring(9, line.indexOf("</literal>"));
                        }
                    } else {
                        // Outside an entry, start trails each non-empty line, so when <character>
                        // arrives it already holds the offset where that line begins. Blank lines
                        // do not move it, so blank lines just before an entry fall inside its
                        // range.
                        start = holder.offset;
                    }

                }
            }
            try {
                ir.close();
                fis.close();
            } catch (IOException exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
	     //reopen the index
            try {
                db.close();
            } catch (Exception exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
            db.open();

            JlexDictionary.curIndexing.decrementAndGet();
            Log.e(TAG, "KjDic indexing finished! " + JlexDictionary.curIndexing);
            tryToFinish(dictionary, name);
		}
	}

	
	/**
	 * Each non-empty line that does not start with # is one entry. Its whole line, from its first
	 * byte to just past its line break, is stored under every title getTitles finds in it. The
	 * name and language are fixed, and are written and shown before parsing starts.
	 */
	private static void runClRadIndexingTask(final JlexDictionary dictionary, DB db, final String dictFilePath, final String ENCODING, OffsetHolder holder){
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(dictFilePath);
		} catch (FileNotFoundException exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
		}
		if (fis != null) {
            InputStreamReader ir = new InputStreamReader(fis, Charset.forName(ENCODING));

            String line = null;
            long start = -1;
            holder.offset = 0;
            String name = "Classical Radicals"; // --- dict name hardcoded!!!
            JlexDictionary.curIndNames.add(name);
            try {
                db.put("<dict_name>".getBytes("UTF-8"), name.getBytes("UTF-8"));
                String content_language = "multi";
                db.put("<dict_lang>".getBytes("UTF-8"), content_language.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }

            dictionary.actHolder.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDictsNames(dictionary);
                }
            });

            while (true) {
                line = readString(ir, ENCODING, holder);
                if (line == null) {
                    break;
                }
                // Blank and # lines only move start past themselves, so start is always the first
                // byte of the next line read.
                if (line.length() == 0) {
                    start = holder.offset;
                    continue;
                }
                if (line.startsWith("#")) {
                    start = holder.offset;
                    continue;
                }
                long end = holder.offset;
                String[] titles = getTitles(line);

                for (String t : titles) {
                    addDbItem(db, t, start, end);
                }
                start = holder.offset;
            }

            try {
                ir.close();
                fis.close();
            } catch (IOException exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
            //reopen the index
            try {
                db.close();
            } catch (Exception exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
            db.open();

            JlexDictionary.curIndexing.decrementAndGet();
            Log.e(TAG, "Radicals indexing finished! " + JlexDictionary.curIndexing);
            tryToFinish(dictionary, name);
		}
	}
	
	/**
	 * Parses tab-separated lines whose first field is the key. # lines set the name from
	 * #DICT_NAME and the language from #DICT_LANG, folded as in the DSL parser. The stored range
	 * skips the key itself, so a lookup reads from the tab onward.
	 */
	private static void runKjTrIndexingTask(final JlexDictionary dictionary, DB db, final String dictFilePath, final String ENCODING, OffsetHolder holder){
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(dictFilePath);
		} catch (FileNotFoundException exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
		}
		
		if (fis != null) {
            final InputStreamReader ir = new InputStreamReader(fis, Charset.forName(ENCODING));
            String line = null;
            long start = -1;
            holder.offset = 0;
            String name = "";

            while (true) {
                line = readString(ir, ENCODING, holder);
                if (line == null) {
                    break;
                }
                if (line.length() == 0) {
                    start = holder.offset;
                    continue;
                }
                if (line.startsWith("#")) {
                    //------------------------getname-----------------------------------

                    if (line.contains("#DICT_NAME")) {
                        name = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\"") );
                        try {
                            db.put("<dict_name>".getBytes("UTF-8"), name.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException exc) {
                            Log.e(TAG, Log.getStackTraceString(exc));
                        }
                        JlexDictionary.curIndNames.add(name);
                    }
                    if (line.contains("#DICT_LANG")) {
                        line = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\"")).toLowerCase();
                        String content_language;
                        switch (line) {
                            case "en":
                            case "english":
                            case "eng":
                                content_language = "en";
                                break;
                            case "ru":
                            case "russian":
                            case "rus":
                                content_language = "ru";
                                break;
                            default:
                                content_language = line;
                                break;
                        }
                        try {
                            db.put("<dict_lang>".getBytes("UTF-8"), content_language.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException exc) {
                            Log.e(TAG, Log.getStackTraceString(exc));
                        }
                    }

                    // This is posted for every # line, not only the name line.
                    dictionary.actHolder.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDictsNames(dictionary);
                        }
                    });

                    //------------------------getname-----------------------------------
                    start = holder.offset;
                    continue;
                }
                long end = holder.offset;
                // The key is everything before the first tab.
                String title = line.substring(0, line.indexOf("\t"));

                // The key's length in bytes of the file's charset, not in chars, moves start onto
                // the tab. Example in UTF-8: a one-char key of 3 bytes on a line starting at byte
                // 100 gives a range starting at 103. With a tab, seven ASCII chars and a newline
                // after the key, the range ends at 112.
                int bytes = 0;
                try {
                    bytes = title.getBytes(ENCODING).length;
                } catch (UnsupportedEncodingException exc) {
                    Log.e(TAG, Log.getStackTraceString(exc));
                }
                addDbItem(db, title, start + bytes, end);
                start = holder.offset;
            }
            try {
                ir.close();
                fis.close();
            } catch (IOException exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
            //reopen the index
            try {
                db.close();
            } catch (Exception exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
            db.open();

            JlexDictionary.curIndexing.decrementAndGet();
            Log.e(TAG, "KanjiTransl indexing finished! " + JlexDictionary.curIndexing);
            tryToFinish(dictionary, name);
		}
	}
	
	/**
	 * Each data line is keyed by its first char and stored with the line's full byte range; #
	 * lines and blank lines are skipped. The name and language are fixed.
	 */
	private static void runKradIndexingTask(final JlexDictionary dictionary, DB db, final String dictFilePath, final String ENCODING, OffsetHolder holder){
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(dictFilePath);
		} catch (FileNotFoundException exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
		}
		if (fis != null) {
            InputStreamReader ir = new InputStreamReader(fis, Charset.forName(ENCODING));
            String line = null;
            long start = -1;
            holder.offset = 0;
            String name = "KRADFILE"; // ------dict name hardcoded!!!
            JlexDictionary.curIndNames.add(name);
            try {
                db.put("<dict_name>".getBytes("UTF-8"), name.getBytes("UTF-8"));
                String content_language = "multi";
                db.put("<dict_lang>".getBytes("UTF-8"), content_language.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }

            dictionary.actHolder.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDictsNames(dictionary);
                }
            });

            while (true) {
                line = readString(ir, ENCODING, holder);
                if (line == null) {
                    break;
                }
                if (line.length() == 0) {
                    start = holder.offset;
                    continue;
                }
                if (line.startsWith("#")) {
                    start = holder.offset;
                    continue;
                }
                long end = holder.offset;
                // substring(0, 1) takes a single UTF-16 char as the key.
                String kanji = line.substring(0, 1);

                addDbItem(db, kanji, start, end);
                start = holder.offset;
            }
            try {
                ir.close();
                fis.close();
            } catch (IOException exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
            try {
                db.close();
            } catch (Exception exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
            db.open();


            JlexDictionary.curIndexing.decrementAndGet();
            Log.e(TAG, "KRAD indexing finished! " + JlexDictionary.curIndexing);
            tryToFinish(dictionary, name);
		}
	}
	
	/**
	 * Groups lines into radical blocks. A line starting with $ names the radical in its third
	 * char, and the block runs from the start of that $ line to the end of the last line before
	 * the next $ line or end of file. end always trails the last line read, so at each $ line it
	 * marks where the previous block stops.
	 */
	private static void runRadkIndexingTask(final JlexDictionary dictionary, DB db, final String dictFilePath, final String ENCODING, OffsetHolder holder){
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(dictFilePath);
		} catch (FileNotFoundException exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
		}
		if (fis != null) {
            InputStreamReader ir = new InputStreamReader(fis, Charset.forName(ENCODING));
            String line = null;
            String rad = null;
            long start = -1;
            long end = -1;
            holder.offset = 0;
            String name = "RADKFILE"; // ------dict name hardcoded!!!
            JlexDictionary.curIndNames.add(name);
            try {
                db.put("<dict_name>".getBytes("UTF-8"), name.getBytes("UTF-8"));
                String content_language = "multi";
                db.put("<dict_lang>".getBytes("UTF-8"), content_language.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }

            dictionary.actHolder.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDictsNames(dictionary);
                }
            });

            while (true) {
                line = readString(ir, ENCODING, holder);
                if (line == null) {
                    break;
                }
                if (line.length() == 0) {
                    end = holder.offset;
                    continue;
                }
                if (line.startsWith("#")) {
                    start = holder.offset;
                    end = holder.offset;
                    continue;
                }
                // Example: a # line ending at 10, a $ line from 10 to 16, a kanji line from 16 to
                // 30, then a $ line from 30 to 36. The first radical is stored with 10 to 30, and
                // start and end become 30 and 36 for the next one.
                if (line.startsWith("$")) {
                    if (rad != null) {
                        addDbItem(db, rad, start, end);
                    }
                    // Index 2 skips the $ and the char after it; only one char is taken.
                    rad = line.substring(2, 3);
                    start = end;
                    end = holder.offset;
                    continue;
                }
                end = holder.offset;
            }
            // The last block has no closing $ line, so it is flushed here with end at the last
            // line read.
            if (rad != null) {
                addDbItem(db, rad, start, end);
            }
            try {
                ir.close();
                fis.close();
            } catch (IOException exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
            try {
                db.close();
            } catch (Exception exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
            db.open();

            JlexDictionary.curIndexing.decrementAndGet();
            Log.e(TAG, "RADK indexing finished! " + JlexDictionary.curIndexing);
            tryToFinish(dictionary, name);
		}
	}


    /**
     * Stores the CRC as the 8 big-endian bytes of DataOutputStream.writeDouble under <dict_crc>.
     * The capacity given to ByteArrayOutputStream is only a starting size, and the stream grows as
     * needed. Any exception is logged and swallowed, so the indexing thread goes on.
     */
    private static void addNewCRC(DB db, double crc){
		ByteArrayOutputStream baos = new ByteArrayOutputStream(64/Index.byteLngth);
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeDouble(crc);
            byte[] result = baos.toByteArray();
			db.put("<dict_crc>".getBytes("UTF-8"), result);
			baos.close();
			dos.close();
		} catch (Exception exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
		}
	}
	
	/**
	 * Merges one byte range into the list kept for key. The value is a flat run of (start, end)
	 * long pairs; it is read back in order, extended with the new pair when arr.contains does not
	 * find it, and written back whole under the key's UTF-8 bytes. Example: a key holding (12, 30)
	 * that gets (40, 55) ends with 12, 30, 40, 55. Each call reads and rewrites the whole value,
	 * so a key with many entries costs more per call.
	 */
	private static void addDbItem(DB db, String key, long start, long end) {
		ArrayList<Pair> arr = new ArrayList<Pair>();
		
		byte[] b = db.get(key.getBytes(Charset.forName("UTF-8")));
		if (b != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			if (b.length != 0) {
				int lngth = 0;
				try {
					// The pair count is the byte count divided by Index.byteLngth and by 2. A
					// failed read of one pair is logged, and the loop goes on.
					lngth = dis.available() / Index.byteLngth / 2;
				} catch (Exception exc) {
                    Log.e(TAG, Log.getStackTraceString(exc));
				}
				for (int i = 0; i < lngth; i++) {
					try {
						long readStart = dis.readLong();
						long readEnd = dis.readLong();
						arr.add(new Pair(readStart, readEnd));
					} catch (Exception exc) {
                    Log.e(TAG, Log.getStackTraceString(exc));
					}
				}
			}
			try {
				bais.close();
				dis.close();
			} catch (IOException exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
			}
		}
		
		//item exists?
		Pair pair = new Pair(start, end);
		if (!arr.contains(pair)) {
			arr.add(pair);
		}
		
		//insert the item
		ByteArrayOutputStream baos = new ByteArrayOutputStream(arr.size() * (64/Index.byteLngth) * 2); //init the storage
		DataOutputStream dos = new DataOutputStream(baos);
		for (Pair p: arr) {
			try {
				dos.writeLong(p.getStrat());
				dos.writeLong(p.getEnd());
			} catch (Exception exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
			}
		}
        byte[] result = baos.toByteArray();
		db.put(key.getBytes(Charset.forName("UTF-8")), result);
		
		try {
			baos.close();
			dos.close();
		} catch (IOException exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
		}
	}


    // reads one line without its line break; the break is still counted in holder.offset
    private static String readString(InputStreamReader ir, String ENCODING, OffsetHolder holder) {

        // Returns null only at end of file with nothing read. The offset re-encodes each line in
        // ENCODING, so it follows file bytes as long as that re-encoding matches them. Example in
        // UTF-8: ab plus a newline moves the offset by 3, and ab plus CR LF moves it by 4.
        int c;
        String line = null;
        try {
            while (true) {
                c = ir.read();
                switch (c) {
                    // A last line without a break adds only its own bytes.
                    case -1: // EOF
                        if (line != null)
                            holder.offset += line.getBytes(Charset.forName(ENCODING)).length;
                        return line;
                    case '\n':
                        if (line == null) line = "";
                        holder.offset += (line + (char) c).getBytes(Charset.forName(ENCODING)).length;
                        return line;
                    case '\r':
                        if (line == null) line = "";
                        // The char after a carriage return is read and counted without being
                        // checked, so CR LF is counted as one break.
                        holder.offset += (line + (char) c + (char) ir.read()).getBytes(Charset.forName(ENCODING)).length;
                        return line;
                    // A byte order mark anywhere is left out of the line, but its encoded bytes
                    // still advance the offset.
                    case 65279:
                        // byte order mark
                        final String str = String.valueOf((char) 65279);
                        holder.offset += str.getBytes(Charset.forName(ENCODING)).length;
                        break;
                    default:
                        if (line == null) line = "";
                        line += (char) c;
                        break;
                }
            }
        } catch (IOException exc) {
            Log.e(TAG, Log.getStackTraceString(exc));
        }

        return line;
    }
	
	/**
	 * Splits the line on tabs. The first field becomes the first title, and the second field is
	 * cut at commas, at space plus open parenthesis, and at close parenthesis. Example: A, tab,
	 * then B,C (D) gives A, B, C and D; String.split drops the trailing empty piece after the
	 * parenthesis, and fields after a second tab are ignored.
	 */
	private static String[] getTitles(String line){
        String[] pcs = line.split("\\t");
        String[] rads = pcs[1].split(",| \\(|\\)");
        String[] res = new String[rads.length+1];
        res[0] = pcs[0];
        for (int i = 0; i < rads.length; i++) {
       	 res[i+1] = rads[i];
        }
        return res;
	}

    /**
     * Joins curIndNames with a comma and a space, so names A and B give A, B, then sets curDicts
     * on the UI thread. When called from the UI thread, as the parsers do, Activity.runOnUiThread
     * runs the update at once. curDicts is null until the dialog is built, and the update is
     * skipped then.
     */
    private static void setDictsNames(final JlexDictionary dictionary) {
        String dicts = "";
        for (String name: JlexDictionary.curIndNames) {
            if (dicts.length() != 0) {
                dicts += ", ";
            }
            dicts += name;
        }
        final String result = dicts;

        dictionary.actHolder.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dictionary.curDicts != null) {
                    dictionary.curDicts.setText(result);
                }
            }
        });
    }

    /**
     * Does nothing when no dialog exists. Otherwise the dialog closes only after the UI thread
     * sees curIndexing at 0. The name list empties as each name is removed; it is not dropped,
     * since a name update that another indexing thread posted may still be waiting to read it.
     */
    private static void tryToFinish(final JlexDictionary dictionary, String name) {
        if (dictionary.indexingDialog != null) {

            // Removing the finished file's name before the refresh leaves only files still being
            // indexed in the dialog's list.
            JlexDictionary.curIndNames.remove(name);

            setDictsNames(dictionary);


            dictionary.actHolder.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Trying to finish! " + JlexDictionary.curIndexing);
                    if (dictionary.indexingDialog == null) {
                        Log.e(TAG, "Dialog is null!");
                    } else if (JlexDictionary.curIndexing.get() == 0) {
                        dictionary.indexingDialog.cancel();
                        dictionary.indexingDialog = null;
                    }

                }
            });

        }
    }

    /**
     * Mutable holder for the running byte offset, so readString can return the line and still
     * advance the position that callers read start and end from. Each parser resets it to 0 before
     * reading.
     */
    private static class OffsetHolder {
        long offset = 0;

        OffsetHolder () {}
    }


}
