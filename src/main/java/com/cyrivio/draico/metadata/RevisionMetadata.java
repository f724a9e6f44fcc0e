/*
 * Holds revision vocabulary entries in six parallel per-revision lists (ids, learnt flags, kanji,
 * kana, meanings, dates) and loads and saves them as an XLSX workbook with one sheet per revision.
 * readFromXLSX parses each sheet, builds a RevisionEntry per row and keeps only valid ones. It
 * then calls correctRevisionQuantity to trim or pad the outer lists to the revision count from
 * SFiles, which saves when that changes anything. saveToXLSX writes header rows and a frozen pane,
 * and drops learnt entries from both the file and memory. The set, add and remove methods mutate
 * all six lists under lock() and set needUpdate.
 */
package com.cyrivio.draico.metadata;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * For revision r and position n, element [r][n] of every list field belongs to the same entry, so
 * each mutation must touch all six lists at the same indexes or later lookups pair the wrong data.
 */
public class RevisionMetadata extends Metadata {

	private final static String TAG = "RevisionMetadata";
	/**
	 * Holds UUID strings generated when the file is read, so ids are not kept in the sheet and
	 * change on every reload; indexById searches them.
	 */
	private LinkedList<LinkedList<String>> ids;
	/**
	 * Lookups by entry (contains, indexOf, remove(Object)) match an entry through its learnt
	 * holder using the list's own equality, not through the id.
	 */
	private LinkedList<LinkedList<BooleanHolder>> learnts;
	private LinkedList<LinkedList<StringBuilder>> kanjis;
	private LinkedList<LinkedList<StringBuilder>> kanas;
	private LinkedList<LinkedList<Map<String, String>>> meanings;
	private LinkedList<LinkedList<Date>> dates;
	
	public RevisionMetadata(Context context, String path ){
		super(context, path);
	}
	
	public RevisionMetadata(Context context, String path, long crc){
		super(context, path, crc);
	}
	
	/**
	 * If the file is missing, an empty workbook is written first so the read has something to
	 * open. If opening fails, the method logs and returns before the fields are replaced, so
	 * previously loaded data stays in memory.
	 */
	@Override
	public void readFromXLSX(Context context) {
		synchronized( lock() ) {
			File f = new File( path  );
			if( f.isFile() == false ) {
				saveToXLSX(context);
			}
			XSSFWorkbook wb = null;
			try {
				InputStream is = new FileInputStream( path );
				wb = new XSSFWorkbook(is);
			} catch( Exception ex ) {
				Log.e( "TAG", Log.getStackTraceString(ex));
				return;
			}
			
			// The outer lists are rebuilt from scratch, and the workbook's sheet index j becomes
			// revision index j.
			ids = new LinkedList<LinkedList<String>>();
			learnts = new LinkedList<LinkedList<BooleanHolder>>();
			kanjis = new LinkedList<LinkedList<StringBuilder>>();
			kanas = new LinkedList<LinkedList<StringBuilder>>();
			meanings = new LinkedList<LinkedList<Map<String, String>>>();
			dates = new LinkedList<LinkedList<Date>>();
			
			for( int j = 0; j < wb.getNumberOfSheets(); j++ ) {

				//Create the lists
				LinkedList<String> idz = new LinkedList<String>();
				LinkedList<BooleanHolder> lrt = new LinkedList<BooleanHolder>();
				// These locals shadow the fields of the same name, so the fields are reached
				// through this in the code below.
				LinkedList<StringBuilder> kanjis = new LinkedList<StringBuilder>();
				LinkedList<StringBuilder> kanas = new LinkedList<StringBuilder>();
				LinkedList<Map<String, String>> mns = new LinkedList<Map<String, String>>();
				LinkedList<Date> dates = new LinkedList<Date>();
				
				//Get the next sheet
				Sheet sheet = wb.getSheetAt(j);
				// Even a missing sheet gets empty inner lists, so the revision indexes stay
				// aligned with the sheet indexes.
				if( sheet == null ) {
					ids.add(idz);
					this.learnts.add(lrt);
					this.kanjis.add(kanjis);
					this.kanas.add(kanas);
					meanings.add(mns);
					this.dates.add(dates);
					continue;
				}
				
				//Old files have no frozen header rows; newer ones freeze the first two rows
				boolean old = true;
				// The new format is recognised only by a freeze pane split exactly at row 2, which
				// is what saveToXLSX creates with createFreezePane(0, 2).
				if(sheet.getPaneInformation() != null) {
					if((sheet.getPaneInformation().isFreezePane()) &&
							(sheet.getPaneInformation().getHorizontalSplitPosition() == 2)) {
						old = false;
					}
				}

				//Get the names of all meanings from the top row
				ArrayList<String> langNames = new ArrayList<String>();
				if( !old ) {
					//Check for a merged area
					int mergAreaSize = 1;
					// saveToXLSX merges row 1 from column 3 across all meaning columns, so the
					// width of that region gives the language count. For example, a region over
					// columns 3 to 5 gives 3. With no such region, one language is assumed.
					for( int i = 0; i < sheet.getNumMergedRegions(); i++ ) {
						CellRangeAddress cra = sheet.getMergedRegion(i);
						if( (cra.getFirstRow() == 1) && (cra.getFirstColumn() == 3) ) {
							mergAreaSize = cra.getLastColumn()+1 - cra.getFirstColumn();
							break;
						}
					}
					//Go through all cells and check for names
					Row row = sheet.getRow(0);
					int num = 0;
					// Language names come from row 0 starting at column 3. Reading stops at the
					// first missing cell or after mergAreaSize names, and a cell whose string
					// value cannot be read is recorded as an empty name.
					while( (row.getCell( num + 3 ) != null) && (num < mergAreaSize) ){
						try {
							String lang = row.getCell(num + 3).getStringCellValue();
							langNames.add(lang);
						} catch( Exception e ) {
							langNames.add("");
						}
						num++;
					}
				} else {
					// Old files have a single meaning column, which is stored under the empty
					// language name.
					langNames.add( "" );
				}
				
				//Go through each row and get the contained cells
				int lst = 1;
				if( !old ){
					// For new files, data starts at the split row, 2. Old files start at row 1.
					lst = sheet.getPaneInformation().getHorizontalSplitPosition();
				}
				for( int i = lst; i < sheet.getLastRowNum()+1; i++ ) {
					//Get current row and check if it's empty
					Row row = sheet.getRow(i);
					if( row == null ) {
						continue;
					}
					//Get cells in order
					Cell cell = row.getCell(0);
					// A learnt value above 0 means learnt. A missing or non-numeric cell throws
					// inside the try, and the exception is swallowed, so the value stays false.
					// Kanji and kana default to "" in the same way.
					boolean lrnt = false;
					try {
						if( cell.getNumericCellValue() > 0 ) {
							lrnt = true;
						} else {
							lrnt = false;
						}
					} catch(Exception e ){}
									
					cell = row.getCell(1);
					String kanji = "";
					try {
						kanji = cell.getStringCellValue();
					} catch(Exception e ){}
					
					cell = row.getCell(2);
					String kana = "";
					try {
						kana = cell.getStringCellValue();
					} catch(Exception e ){}
					
					Map<String, String> meaning = new TreeMap<String, String>();
					
					// Empty meaning strings are not stored, so an entry's map only contains
					// languages that have a value. Duplicate language names overwrite each other
					// in the map.
					for( int k = 0; k < langNames.size(); k++ ) {
						cell = row.getCell(k+3);
						try {
							String v = cell.getStringCellValue();
							if( v.length() > 0 ) {
								meaning.put(langNames.get(k), v); 
							}
						} catch( Exception e ) {
							System.out.println( "No value in the meaning cell " + (k+3) );
						}
					}
					
					
					//The date follows directly after the meaning columns
					cell = row.getCell(langNames.size() + 3);
					// With two languages, the date is read from column 2 + 3 = 5. An unreadable
					// cell makes the entry dated now, so it counts as due at once. A null date
					// skips the row entirely.
					Date date;
					try {
						date = cell.getDateCellValue();
					} catch (Exception e)
					{
						date = new Date();
					}
					
					if( date == null ) {
						continue;
					}
					
					
					//Add to entry
					String id = UUID.randomUUID().toString();
					// A fresh UUID is created for each row on every read.
					RevisionEntry re = new RevisionEntry(id, this, lrnt, kanji, kana, meaning, j, date );
					// Rows that RevisionEntry rejects are logged and left out of all six lists.
					if(re.isValid()) {
						idz.add(re.getId());
						lrt.add(re.getLearnt(true));
						kanjis.add(re.getKanji(true));
						kanas.add(re.getKana(true));
						mns.add(re.getMeanings());
						dates.add(re.getDate());
					} else {
						Log.e(TAG,"Revision item "+re.kana + " invalid!");
					}
				}
				
				//Add all lists to the global list
				ids.add(idz);
				// The per-sheet lists are appended in sheet order, keeping revision j at outer
				// index j.
				this.learnts.add(lrt);
				this.kanjis.add(kanjis);
				this.kanas.add(kanas);
				meanings.add(mns);
				this.dates.add(dates);
				
			}
			try {
				wb.close();
			} catch( Exception ex ) {
				Log.e( "TAG", Log.getStackTraceString(ex));
			}
			//Correct line if number of lines changed
			correctRevisionQuantity(context);
			// correctRevisionQuantity may rewrite the file, so the CRC is taken after it.
			// needUpdate is then cleared because memory now matches the file.
			updateCRC();
			//Mark that we don't need to save the information later on!
			needUpdate = false;

		}
	}

	/**
	 * Missing lists are filled by initEntries so a file can be created before any read. The loop
	 * below indexes the outer lists up to the revision count from SFiles, so they must be at least
	 * that long, which correctRevisionQuantity ensures. The workbook is written to path + ".tmp"
	 * and then replaces path.
	 */
	@Override
	public void saveToXLSX(Context context)
	{
		synchronized( lock() ) {
			if( learnts == null || kanjis == null || kanas == null || meanings == null ) {
				initEntries(context);
			}
			XSSFWorkbook wb = new XSSFWorkbook();
			XSSFCellStyle dateCS = wb.createCellStyle();
			// Date cells are shown as day.month.year, hour:minute.
			short df = wb.createDataFormat().getFormat("dd.MM.yyyy, HH:mm");
			dateCS.setDataFormat(df);
			dateCS.setVerticalAlignment(VerticalAlignment.CENTER);
			XSSFCellStyle headerCS = wb.createCellStyle();
			headerCS.setAlignment(HorizontalAlignment.CENTER);
			headerCS.setVerticalAlignment(VerticalAlignment.CENTER);
			XSSFCellStyle cs = wb.createCellStyle();
			cs.setWrapText(true);
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			// One sheet per revision, named with the display name and a 1-based number.
			for( int j = 0; j < SFiles.getRevision().getNumOfRevisions(); j++ ) {
				Sheet s = wb.createSheet(getName(context) + " "+(j+1));

				LinkedList<BooleanHolder> lrt = learnts.get(j);
				LinkedList<StringBuilder> kanjis = this.kanjis.get(j);
				LinkedList<StringBuilder> kanas = this.kanas.get(j);
				LinkedList<Map<String, String>> mns = meanings.get(j);
				LinkedList<Date> dates = this.dates.get(j);
				//Count the different meanings
				Set<String> langs = new TreeSet<String>();
				// The TreeSet collects every language used by any entry in this revision, in
				// sorted order, and that order fixes the meaning columns.
				for( Map<String, String> l : mns ) {
					langs.addAll(l.keySet());
				}
				
				//Write information header
				Row r = s.createRow(0);
				// Row 0 holds the title merged over columns 0 to 2, then one language name per
				// column from column 3, then the date heading.
				Cell c = r.createCell(0);
				c.setCellValue(getName(context) + " " +(j+1));
				c.setCellStyle(headerCS);
				s.addMergedRegion( new CellRangeAddress(0,0,0,2));
				int langNumber = 0;
				for(String lang : langs) {
					langNumber++;
					c = r.createCell( langNumber + 2 );
					c.setCellValue(lang);
					c.setCellStyle(headerCS);
				}
				// At least one meaning column is reserved for the header, so with 2 languages the
				// date heading goes in column 5.
				int size = langs.size() > 0 ? langs.size() : 1;
				int dateCellNum = size + 3;

				c = r.createCell(dateCellNum);
				c.setCellStyle(headerCS);
				c.setCellValue(context.getResources().getString(R.string.c_date));
				
				//Write table header
				r = s.createRow(1);
				c = r.createCell(0);
				c = r.createCell(1);
				c.setCellStyle(headerCS);
				c.setCellValue(context.getResources().getString(R.string.c_kanji));
				c = r.createCell(2);
				c.setCellStyle(headerCS);
				c.setCellValue(context.getResources().getString(R.string.c_kana));
				c = r.createCell(3);
				c.setCellStyle(headerCS);
				c.setCellValue(context.getResources().getString(R.string.c_meaning));
				
				//Merge the meaning field in the header
				int last = langs.size() > 0 ? langs.size() - 1 : 0;
				// This region spans row 1 from column 3 to 3 + last, for example 3 to 5 for three
				// languages. readFromXLSX measures it to count the language names.
				s.addMergedRegion( new CellRangeAddress(1,1,3,3+last));
				
				//Merge the date field in the header
				s.addMergedRegion( new CellRangeAddress(0,1,dateCellNum,dateCellNum));
				
				//Freeze the two header rows
				s.createFreezePane(0, 2);
				
				//Write all rows
				int i = 2; //First data row
				// i is the next sheet row, while num is the position in the in-memory lists. They
				// differ because removed entries take no row.
				int num = 0;
				// Learnt entries are dropped from the id, kanji, kana, meaning and date lists here,
				// not only left out of the file. num is not advanced after a removal because the
				// next entry shifts into that index.
				synchronized(learnts) {
					//Go through all entries and check if they are learnt. If so, then remove them from the list
					Iterator<BooleanHolder> it = lrt.iterator();
					while( it.hasNext() ) {
						BooleanHolder l = it.next();
						if( l.value ) {
							Log.e( "RevisionMetadata", "Removing revision entry: " + kanas.get(num) );
							it.remove();
							ids.get(j).remove(num);
							kanjis.remove(num);
							kanas.remove(num);
							mns.remove(num);
							dates.remove(num);
							continue;
						}
						r = s.createRow(i);
						//Write the learnt flag (always not learnt)
						c = r.createCell(0);
						// Learnt entries were removed above, so every written row has the flag 0.
						c.setCellValue(0);
						i++;
						//Write kanji, kana and meanings
						c = r.createCell(1);
						c.setCellStyle(cs);
						c.setCellValue( kanjis.get(num).toString());
						
						c = r.createCell(2);
						c.setCellStyle(cs);
						c.setCellValue( kanas.get(num).toString());
						langNumber = 0;
						for( String lang : langs ) {
							langNumber++;
							String value = mns.get(num).get(lang);
							if( value == null ) {
								value = "";
							}
							c = r.createCell( langNumber + 2 );
							c.setCellStyle(cs);
							c.setCellValue( value );
						}
						c = r.createCell( langs.size()+3);
						c.setCellStyle(dateCS);
						c.setCellValue(dates.get(num));
						num++;
					}
				}
				
				//Set the column widths
				for( int col = 0; col <= (langs.size() > 0 ? langs.size() : 1) + 3; col++ ) {
					// Kanji and kana columns get width 5000 and meaning columns 7000, in the units
					// POI's setColumnWidth uses.
					if( col == 0 ) {
						//The learnt column keeps its default width
					} else if( col == 1 || col == 2 ) {
						s.setColumnWidth(col, 5000);
					} else if( col == ( langs.size() > 0 ? langs.size() : 1) + 3 ) {
						//The date column keeps its default width
					} else {
						s.setColumnWidth(col, 7000);
					}
				}
			}
			
			// Writing to a temporary file first means the old file is deleted and replaced by the
			// rename only after the whole workbook has been written. updateCRC runs only on that
			// path.
			BufferedOutputStream fos = null;
			try {
				File f = new File( path + ".tmp" );
				FileOutputStream fout = new FileOutputStream( f );
				fos = new BufferedOutputStream( fout );
				wb.write( fos );
				fos.close();
				wb.close();
				
				File ff = new File( path );
				ff.delete();
				f.renameTo(ff);
				updateCRC();
			} catch (IOException e) {
				Log.e( "TAG", Log.getStackTraceString(e));
			}
			//Mark that we don't need to save the information later on!
			needUpdate = false;

		}
	}
	
	/**
	 * Replaces all data with one empty inner list per configured revision.
	 */
	private void initEntries(Context context) {
		ids = new LinkedList<LinkedList<String>>();
		learnts = new LinkedList<LinkedList<BooleanHolder>>();
		kanjis = new LinkedList<LinkedList<StringBuilder>>();
		kanas = new LinkedList<LinkedList<StringBuilder>>();
		meanings = new LinkedList<LinkedList<Map<String, String>>>();
		dates = new LinkedList<LinkedList<Date>>();
		for( int i = 0; i < SFiles.getRevision().getNumOfRevisions(); i++ ) {
			ids.add( new LinkedList<String>() );
			learnts.add( new LinkedList<BooleanHolder>() );
			kanjis.add( new LinkedList<StringBuilder>() );
			kanas.add( new LinkedList<StringBuilder>() );
			meanings.add( new LinkedList<Map<String, String>>() );
			dates.add( new LinkedList<Date>() );
		}
	}

	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.c_revision);
	}
	
	/**
	 * Sums the entry counts of all revisions.
	 */
	@Override
	public int size() {
		int num = 0;
		for( LinkedList<BooleanHolder> arr : learnts ) {
			num += arr.size();
		}
		return num;
	}
	
	public int size( int revision ) {
		return learnts.get(revision).size();
	}

	
	/**
	 * Builds a new RevisionEntry from the objects stored at [revision][num]. Out-of-range indexes
	 * throw from the lists.
	 */
	public RevisionEntry get( int revision, int num ) {
		return new RevisionEntry( ids.get(revision).get(num), this, learnts.get(revision).get(num), kanjis.get(revision).get(num), kanas.get(revision).get(num), meanings.get(revision).get(num), revision, dates.get(revision).get(num)); 
	}
	
	/**
	 * Replaces the entry at num in all six lists and marks the data for saving.
	 */
	public void set( int revision, int num, RevisionEntry re ) {
		synchronized( lock() ) {
			ids.get(revision).set(num, re.getId());
			learnts.get(revision).set(num, re.getLearnt(true));
			kanjis.get(revision).set(num, re.getKanji(true));
			kanas.get(revision).set(num, re.getKana(true));
			meanings.get(revision).set(num, re.getMeanings());
			dates.get(revision).set(num, re.getDate());
			needUpdate = true;
		}
	}
	
	public void add( int revision, RevisionEntry re ) {
		synchronized( lock() ) {
			ids.get(revision).add( re.getId() );
			learnts.get(revision).add( re.getLearnt(true) );
			kanjis.get(revision).add( re.getKanji(true) );
			kanas.get(revision).add( re.getKana(true) );
			meanings.get(revision).add( re.getMeanings() );
			dates.get(revision).add( re.getDate() );
			needUpdate = true;
		}
	}
	
	/**
	 * Inserts at pos in all six lists, shifting later entries of that revision up by one.
	 */
	public void add( int revision, int pos, RevisionEntry re ) {
		synchronized( lock() ) {
			ids.get(revision).add(pos, re.getId() );
			learnts.get(revision).add(pos, re.getLearnt(true) );
			kanjis.get(revision).add(pos, re.getKanji(true) );
			kanas.get(revision).add(pos, re.getKana(true) );
			meanings.get(revision).add(pos, re.getMeanings() );
			dates.get(revision).add(pos, re.getDate() );
			needUpdate = true;
		}
	}

	/**
	 * Removes index num from all six lists, so later entries of that revision shift down by one.
	 */
	public void remove( int revision, int num ) {
		synchronized( lock() ) {
			ids.get(revision).remove( num );
			learnts.get(revision).remove( num );
			kanjis.get(revision).remove( num );
			kanas.get(revision).remove( num );
			meanings.get(revision).remove( num );
			dates.get(revision).remove( num );
			needUpdate = true;
		}
	}
	
	/**
	 * Finds the position through the entry's learnt holder; returns -1 when there is no match.
	 */
	public int indexOf( int revision, RevisionEntry re ) {
		return learnts.get(revision).indexOf(re.getLearnt(true));
	}

	/**
	 * Returns the first match as int[]{revision, index}, or null when no revision holds the id.
	 */
	@Override
	public Object indexById(String id) {
		for(int i = 0; i < learnts.size(); i++) {
			int idx = ids.get(i).indexOf(id);
			if( idx >= 0 ) {
				return new int[]{i, idx};
			}
		}
		return null;
	}

	/**
	 * Counts the revision lists, not the entries in them.
	 */
	public int numRevisions() {
		return learnts.size();
	}
	
	
	/**
	 * This functions get all entries that should be learnt to the current date
	 * @return The list of entries that are due
	 */
	public ArrayList<RevisionEntry> getCurrentRevisionEntries(Context context) {
		ArrayList<RevisionEntry> result = new ArrayList<RevisionEntry>();
		
		Date curDate = new Date();
        // Revisions are visited from the highest index down, so entries of later revisions come
        // first in the result. An entry is due when its date is strictly before now.
        for( int i = SFiles.getRevision().getNumOfRevisions()-1; i >= 0; i-- ) {
        	LinkedList<Date> arr = this.dates.get(i);
        	if( arr == null ) {
        		continue;
        	}
        	for( int j = 0; j < arr.size(); j++ ) {
        		final Date d = arr.get(j);
        		if( d.before(curDate) ) {
        			result.add(get(i,j));
        		}
        	}
        }
		
        return result;
	}
	
	/**
	 * This functions returns the number of current revision items that the user should learn about
	 * @return The number of items to learn
	 */
	public int countRevisionItems(Context context) {
		//If we have no object, create one
		if( learnts == null ) {
			// Creates empty lists first so counting works before any file was read. It uses the
			// same due rule as getCurrentRevisionEntries, but across all lists.
			initEntries(context);
		}
		
        int num = 0;
    	Date curDate = new Date();
        for( LinkedList<Date> arr : dates ) {
        	for( Date d : arr ) {
        		if( d.before(curDate) ) {
        			num++;
        		}
        	}
        }
        
        return num;
	}
	
	/**
	 * Removing index num repeatedly drops trailing revisions. For example, 5 lists with 3
	 * configured revisions removes index 3 twice. Missing revisions are appended empty. Either
	 * change marks the data dirty, and the file is saved whenever needsUpdate() is set.
	 */
	public void correctRevisionQuantity(Context context) {
		synchronized( lock() ) {
			int num = SFiles.getRevision().getNumOfRevisions();
			while( learnts.size() > num ) {
				ids.remove(num);
				learnts.remove(num);
				kanjis.remove(num);
				kanas.remove(num);
				meanings.remove(num);
				dates.remove(num);
				setNeedUpdate(true);
			}
			while( learnts.size() < num ) {
				ids.add(new LinkedList<String>() );
				learnts.add( new LinkedList<BooleanHolder>());
				kanjis.add( new LinkedList<StringBuilder>());
				kanas.add( new LinkedList<StringBuilder>());
				meanings.add( new LinkedList<Map<String,String>>());
				dates.add( new LinkedList<Date>() );
				setNeedUpdate(true);
			}
			if( needsUpdate() ) {
				saveToXLSX( context );
			}
		}
	}

	/**
	 * Tests the outer list, so it is true only when there are no revision lists, even if each list
	 * is empty.
	 */
	@Override
	public boolean isEmpty() {
		return kanjis.isEmpty();
	}

	/**
	 * Matches through the learnt holder, searching every revision.
	 */
	@Override
	public boolean contains(Object o) {
		if( o instanceof RevisionEntry ) {
			for( int j = 0; j < learnts.size(); j++ ) {
				if( learnts.get(j).contains( ((RevisionEntry)o).getLearnt(true)) ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks revisions in order and positions within each one, skipping empty revisions. next
	 * returns null instead of throwing when nothing is left.
	 */
	@NonNull
    @Override
	public Iterator<Entry> iterator() {
		return new Iterator<Entry>() {
			private int count = 0;
			private int rev = 0;
			private Entry curElement = null;
			
			@Override
			public boolean hasNext() {
				//Do not allow iterator to work if the list is empty
				if( learnts.size() == 0 ) {
					return false;
				}
				// Moving to a revision always restarts the position at 0.
				while( rev < learnts.size() && size(rev) == 0 ) {
					rev++;
					count = 0;
				}
				return (rev < learnts.size());
			}

			@Override
			public void remove() {
				// The removal shifts later entries down, so count steps back to return the shifted
				// entry next. After next crossed into a new revision, count is already 0 and is
				// clamped there.
				RevisionMetadata.this.remove(curElement);
				count--;
				if(count < 0) {
					count = 0;
				}
			}

			@Override
			public Entry next() {
				if( !hasNext() ) {
					return null;
				}
				// After the last entry of a revision, rev and count advance at once, so hasNext
				// sees the next revision.
				curElement = get(rev,count);
				count++;
				if( count == size(rev) ) {
					rev++;
					count = 0;
				}
				return curElement;
			}
		};
	}
	
	public Iterator<Entry> iteratorByRevision( final int revision ) {
		return new Iterator<Entry>() {
			private int count = 0;
			private Entry curEntry;
			
			@Override
			public boolean hasNext() {
				// The size is read on each call, so removals through this iterator or elsewhere
				// change the bound.
				return (count < size(revision));
			}

			@Override
			public void remove() {
				// Steps count back so the entry that shifted into the removed slot is not skipped.
				RevisionMetadata.this.remove(curEntry);
				count--;
			}

			@Override
			public Entry next() {
				if( !hasNext() ) {
					return null;
				}
				curEntry = get(revision, count);
				count++;
				return curEntry;
			}
		};
	}
	
	/**
	 * Appends only to revision 0, and only when no revision already holds the entry's learnt
	 * holder.
	 */
	@Override
	public boolean add(Entry rentry) {
		if( rentry instanceof RevisionEntry ) {
			RevisionEntry re = (RevisionEntry) rentry;
			if( !contains(re) ) {
				synchronized( lock() ) {
					ids.get(0).add(re.getId() );
					learnts.get(0).add(re.getLearnt(true) );
					kanjis.get(0).add(re.getKanji(true) );
					kanas.get(0).add(re.getKana(true) );
					meanings.get(0).add(re.getMeanings() );
					dates.get(0).add(re.getDate() );
					needUpdate = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes the first match, searching revisions in order, and reports whether anything was
	 * removed.
	 */
	@Override
	public boolean remove(Object rentry) {
		if( rentry instanceof RevisionEntry ) {
			RevisionEntry re = (RevisionEntry) rentry;
			for( int i = 0; i < learnts.size(); i++ ) {
				int index = learnts.get(i).indexOf( re.getLearnt(true) );
				if( index >= 0 ) {
					synchronized( lock() ) {
						remove( i, index );
						return true;
					}
				}
			}
		}
		return false;
	}

}
