/*
 * Shows the app's vocabulary lists in a dialog, either to switch the current list or, when a
 * recipient TextView is given, to pick the recipient list. When no recipient view is set and the
 * kanji filter setting is on, the vocabulary lists get checkboxes and the kanji filter lists are
 * shown too. Long-press menus rename, reset or delete vocabulary lists, and adjust or delete kanji
 * filter lists. The adjust dialog edits each entry's learnt flag, comment and number, and sorts
 * the entries. Changes reach the host activity through the "createTable" and "saveMetaData"
 * broadcasts, and the adapter fields are rebuilt by initLists whenever the mode changes.
 */
package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.db_v2.DBClientFactory;
import com.cyrivio.draico.db_v2.mDbxFile;
import com.cyrivio.draico.db_v2.mDbxFileSystem;
import com.cyrivio.draico.metadata.KanjiListEntry;
import com.cyrivio.draico.metadata.KanjiListMetadata;
import com.cyrivio.draico.metadata.ListMetadata;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.util.ArrayList;

public class ChooseListDialog extends Dialog implements View.OnClickListener {
	private static String TAG = "ChooseListDialog";

	/**
	 * Host activity, used for broadcasts, string lookups and building child dialogs; onClick and
	 * closeDialog also check it for JL_ListEditor.
	 */
	private Activity activity = null;
	/**
	 * Set only while the Adjust filter dialog is open and cleared by its dismiss and cancel
	 * listeners; child dialogs take their context from it.
	 */
	private Dialog filterDialog = null;
	/**
	 * Replaced on every initLists call, with a checkbox ListsAdapter in filter mode and a plain
	 * ArrayAdapter otherwise; context-menu actions for vocabulary lists read positions from it.
	 */
	private ArrayAdapter<ListMetadata> listAdapter = null;
	/**
	 * Built only in filter mode, so the kanji-list menu actions depend on initLists having taken
	 * the filter branch.
	 */
	private ArrayAdapter<KanjiListMetadata> kanjiListAdapter = null;
	private FilterAdapter filterAdapter = null; // this is for the "Adjust filter" dialog
	/**
	 * A non-null value puts the dialog in recipient mode: no filter checkbox, and tapping a list
	 * sets the recipient instead of the current list.
	 */
	private TextView recipientList = null;

	/**
	 * Used to switch the current list.
	 */
	ChooseListDialog(Activity act) {
		super(act);
		activity = act;
	}

	/**
	 * Used to pick a recipient list, whose name is then written into recipList.
	 */
	ChooseListDialog(Activity act, TextView recipList) {
		super(act);
		activity = act;
		recipientList = recipList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initLists, because initLists looks up its views with
		// findViewById.
		setContentView(R.layout.choosefilelayout);
		initLists();
		
		// The kanji-filter toggle appears only when switching the current list, never in recipient
		// mode.
		if (recipientList == null) {
			CheckBox cb = findViewById(R.id.filter_by_kanji);
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(SFiles.getSettings().filterByKanjis);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					SFiles.getSettings().filterByKanjis = b;
					
					ListMetadata lm = SFiles.getListsMetaData(getContext()).getCurListMetadata();
					// Turning the filter off drops back to single-list mode, so every list is
					// deactivated first and then the current one is reactivated.
					if (!b) {
						SFiles.getListsMetaData(getContext()).activateLists(getContext(), false);
						if (lm != null) lm.setActive(getContext(), true, true);// keep the current list active
					}
					// Rebuilds both list views so the layout matches the new setting.
					initLists();
				}
			});
		}
		
		ImageButton oFMan = findViewById(R.id.fmbutton);
		oFMan.setOnClickListener(this);

		ImageButton close = findViewById(R.id.close);
		close.setOnClickListener(this);

		ImageButton nList = findViewById(R.id.new_list);
		nList.setOnClickListener(this);
		
		// Back or outside-tap cancel still asks the host to rebuild its table, the same as the
		// close button.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Intent intent = new Intent("createTable");
				activity.sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Builds the list views for the current mode; it runs from onCreate and again each time the
	 * filter checkbox changes, replacing adapters and click listeners.
	 */
	private void initLists() {
		ListView llv = findViewById(R.id.listoflists);
		ListView flv = findViewById(R.id.listoffilters);
		
		if ((recipientList == null) && SFiles.getSettings().filterByKanjis) {// show vocab lists with checkboxes and the kanji filter lists
			(findViewById(R.id.filter_lists_container)).setVisibility(View.VISIBLE);
			(findViewById(R.id.lists_label)).setVisibility(View.VISIBLE);
			(findViewById(R.id.lists_container)).getLayoutParams().height = 0;

			// Checkbox rows bound to the metadata's own list, so toggling a row changes that
			// metadata object.
			listAdapter = new ListsAdapter(getContext(), R.layout.checkbox_list_item,
					SFiles.getListsMetaData(getContext()).getLists());
			llv.setAdapter(listAdapter);
			registerForContextMenu(llv);
			llv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
					ListMetadata lm = listAdapter.getItem(pos);
					if (lm != null) {
						// Toggles the tapped list; if no current list exists yet, the tapped one
						// becomes current, so ticking the first list, for example, also makes it
						// the current list.
						lm.setActive(getContext(), !lm.isActive(), true);
						if (SFiles.getListsMetaData(getContext()).getCurListMetadata() == null)
							SFiles.getSettings().curListFileName = lm.getFileName();
						listAdapter.notifyDataSetChanged();
					}
				}
			});

			kanjiListAdapter = new ArrayAdapter<KanjiListMetadata>(this.getContext(), android.R.layout.simple_list_item_1);
			kanjiListAdapter.addAll(SFiles.getListsMetaData(getContext()).getKanjiLists());
			kanjiListAdapter.notifyDataSetChanged();
			flv.setAdapter(kanjiListAdapter);
			registerForContextMenu(flv);

			flv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
					// Choosing a filter stores its file as the current kanji filter and saves
					// settings. The broadcast asks the host to rebuild with the new filter, and
					// then the dialog closes.
					view.setSelected(true);
					KanjiListMetadata klm = kanjiListAdapter.getItem(pos);
					SFiles.getSettings().curKanjiFilterFileName = klm.getFileName();
					SFiles.saveSettings();
					Intent intent = new Intent("createTable");
					activity.sendBroadcast(intent);
					dismiss();
				}
			});
		} else {// show only vocab lists
			(findViewById(R.id.filter_lists_container)).setVisibility(View.GONE);
			(findViewById(R.id.lists_label)).setVisibility(View.GONE);
			(findViewById(R.id.lists_container)).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			// Plain single-line rows; in this mode a tap picks exactly one list.
			listAdapter = new ArrayAdapter<ListMetadata>(this.getContext(), android.R.layout.simple_list_item_1);
			listAdapter.addAll(SFiles.getListsMetaData(getContext()).getLists());
			listAdapter.notifyDataSetChanged();
			llv.setAdapter(listAdapter);
			registerForContextMenu(llv);
			
			llv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
					ListMetadata lm = listAdapter.getItem(pos);

					if (recipientList == null) {// switch the current list
						// Records the previous current file name in JL_ListEditor.tempDir before
						// the host switches to the new file named in the broadcast extra.
						JL_ListEditor.tempDir = SFiles.getSettings().curListFileName;
						SFiles.getListsMetaData(getContext()).activateLists(getContext(), false);
						lm.setActive(getContext(), true, true);// set list active before sending intent to save its metadata
						Intent intent = new Intent("saveMetaData");
						intent.putExtra("newCurFile", lm.getFileName());
						activity.sendBroadcast(intent);
					} else {// choose recipient list
						// The recipient file name must be stored before getRecepientListMetadata
						// is called, since the label is read back through that lookup.
						SFiles.getSettings().recipientListFileName = lm.getFileName();
						recipientList.setText(SFiles.getListsMetaData(getContext()).
								getRecepientListMetadata().getName(getContext()));
						SFiles.saveSettings();
					}
					dismiss();
				}
			});
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v instanceof ListView) {
			if (v.getId() == R.id.listoflists) {
				menu.add(0, 0, 0, R.string.edit_name);
				menu.add(0, 0, 0, R.string.reset_list);
				menu.add(0, 0, 0, R.string.delete_list);
			} else if (v.getId() == R.id.listoffilters) {
				menu.add(0, 1, 0, R.string.adjust);
				menu.add(0, 1, 0, R.string.delete);
			} else if (v.getId() == R.id.filter_list) {
				menu.add(0, 2, 0, R.string.add_comment);
				menu.add(0, 2, 0, R.string.set_number);
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		// The menus are registered only on ListViews, so the info is always adapter menu info and
		// position indexes the matching adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int num = info.position;
		Log.e(TAG, "Title: " + item.getTitle().toString());
		if (itemId == 0) {// for vocab lists
			final ListMetadata lm = listAdapter.getItem(num);
			if (lm == null) throw new IllegalStateException("List metadata is null!");

			if (item.getTitle().equals(activity.getResources().getString(R.string.edit_name))) {
				// The adapter is passed in so the rename dialog can refresh the row it changes.
				EditListNameDialog dialog = new EditListNameDialog(activity, lm, listAdapter);
				dialog.setTitle(R.string.enter_new_name);
				dialog.show();
			} else if (item.getTitle().equals(activity.getResources().getString(R.string.reset_list))) {
				AlertDialog.Builder ab = new AlertDialog.Builder(activity);
				ab.setMessage(R.string.are_you_sure);

				// The confirming action sits on the negative button, labelled yes; the positive
				// button, labelled no, does nothing.
				ab.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A reset clears the learnt flag on every entry of the list and then saves
						// the metadata for all lists.
						for (int i = 0; i < lm.size(); i++) {
							lm.get(i).setLearnt(false);
						}
						SFiles.saveListsMetadata(activity, SFiles.getListsMetaData(getContext()));
					}
				});
				ab.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				ab.show();
			} else if (item.getTitle().equals(activity.getResources().getString(R.string.delete_list))) {
				AlertDialog.Builder ab = new AlertDialog.Builder(activity);
				ab.setMessage(R.string.are_you_sure);

				ab.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list is removed from the in-memory metadata first, so the adapter
						// rebuild at the end no longer shows it.
						SFiles.getListsMetaData(getContext()).getLists().remove(lm);
						
						final File f = new File(lm.getPath());
						// Dropbox calls are network I/O, which Android does not allow on the main
						// thread, so they run on a separate thread while the local delete
						// continues at once.
						Thread trd = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									DbxClientV2 dbc = DBClientFactory.getClient(activity);
									if (dbc != null) {
										// Both the cached entry and the remote file are addressed
										// by the Dropbox path converted from the local path.
										// Nothing is sent when no client is available, and any
										// error is only logged.
										mDbxFileSystem.removeFile(mDbxFile.convertToDBPath(f.getPath()));
										dbc.files().delete(mDbxFile.convertToDBPath(f.getPath()));
									}
								} catch (Exception exc) {
									Log.e(TAG, Log.getStackTraceString(exc));
								}
							}
						});// removes the file from Dropbox in a background thread
						trd.start();
						
						f.delete();
						
						// The adapter holds its own copy of the items, so it is cleared and
						// refilled from the metadata.
						listAdapter.clear();
						listAdapter.addAll(SFiles.getListsMetaData(getContext()).getLists());
						listAdapter.notifyDataSetChanged();
					}
				});
				ab.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				ab.show();
			}
		} else if (itemId == 1) {// for kanji lists
			final KanjiListMetadata flm = kanjiListAdapter.getItem(num);
			
			if (item.getTitle().equals(activity.getResources().getString(R.string.adjust))) {
				// A Dialog subclass handles its own context menu, so long-pressing an entry in its
				// filter_list offers comment and number editing with item id 2. Its handler
				// mirrors the itemId 2 branch of the outer method.
				final Dialog d = new Dialog(getContext()) {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						if (v instanceof ListView && v.getId() == R.id.filter_list) {
							menu.add(0, 2, 0, R.string.add_comment);
							menu.add(0, 2, 0, R.string.set_number);
						}
					}

					@Override
					public boolean onMenuItemSelected(int featureId, MenuItem item) {
						int itemId = item.getItemId();
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						int num = info.position;
						Log.e(TAG, "Title: " + item.getTitle().toString());
						if (itemId == 2) {
							final KanjiListEntry kle = filterAdapter.getItem(num);

							if (item.getTitle().equals(activity.getResources().getString(R.string.add_comment))) {
								Log.e(TAG, "Adding comment...");
								// A small editor built on the Adjust dialog's context. Save writes
								// the text into the entry and refreshes the rows; cancel leaves
								// the entry unchanged.
								final Dialog d = new Dialog(filterDialog.getContext());
								d.setTitle(getContext().getResources().getString(R.string.comment) + ":");
								d.setContentView(R.layout.add_comment_layout);
								final EditText et = d.findViewById(R.id.text);
								et.setText(kle.getComment(), TextView.BufferType.EDITABLE);

								Button b = d.findViewById(R.id.save);
								b.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										kle.setComment(et.getText().toString());
										d.dismiss();
										filterAdapter.notifyDataSetChanged();
									}
								});

								Button b3 = d.findViewById(R.id.cancel);
								b3.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										d.dismiss();
									}
								});
								d.show();

							} else if (item.getTitle().equals(activity.getResources().getString(R.string.set_number))) {
								Log.e(TAG, "Setting number...");
								final Dialog d = new Dialog(filterDialog.getContext());
								d.setTitle(getContext().getResources().getString(R.string.number) + ":");
								d.setContentView(R.layout.set_number_layout);
								final EditText et = d.findViewById(R.id.text);
								// A negative number means no number is set and shows as an empty
								// field; typed input is limited by MinMaxFilter to the range -1 to
								// 9999.
								et.setText(kle.getNumber() >= 0 ? String.valueOf(kle.getNumber()) : "", TextView.BufferType.EDITABLE);
								et.setFilters(new InputFilter[]{new MinMaxFilter(-1, 9999)});

								Button b = d.findViewById(R.id.save);
								b.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// An empty field is stored as -1; for example, typing 42
										// stores 42, while clearing the field stores -1.
										int i = et.getText().length() > 0 ? Integer.valueOf(et.getText().toString()) : -1;
										kle.setNumber(i);
										d.dismiss();
										filterAdapter.notifyDataSetChanged();
									}
								});

								Button b3 = d.findViewById(R.id.cancel);
								b3.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										d.dismiss();
									}
								});
								d.show();
							}
						}
						return true;
					}
				};
				// Kept in the field so the context-menu handlers can take their context from it;
				// both listeners below reset it together with filterAdapter.
				filterDialog = d;
				d.setTitle(flm.getName(getContext()));
				d.setContentView(R.layout.adjust_filter_layout);
				
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						filterAdapter = null;
						filterDialog = null;
					}
				});

				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						filterAdapter = null;
						filterDialog = null;
						// Cancelling also saves, so entry edits made before a back press are kept,
						// just as with the OK button.
						SFiles.saveListsMetadata(getContext(), SFiles.getListsMetaData(getContext()));
					}
				});

				final ListView lv = d.findViewById(R.id.filter_list);
				// The adapter edits the kanji list's own entries directly; those edits are
				// persisted only by saveListsMetadata on OK or cancel.
				filterAdapter = new FilterAdapter(getContext(), R.layout.filterrow,
						flm.getEntries());
				lv.setAdapter(filterAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						KanjiListEntry kle = filterAdapter.getItem(pos);
						if (kle != null) {
							// Tapping an entry flips its learnt flag, which is what the select and
							// deselect buttons set in bulk.
							kle.setLearnt(!kle.getLearnt());
							filterAdapter.notifyDataSetChanged();
						}
					}
				});
				// Registering on the Adjust dialog, not on this one, routes long-presses to the
				// subclass's menu methods above.
				filterDialog.registerForContextMenu(lv);

				Button b = d.findViewById(R.id.select_all);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						filterAdapter.setSelection(true);
					}
				});

				Button b1 = d.findViewById(R.id.deselect_all);
				b1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						filterAdapter.setSelection(false);
					}
				});

				Button b2 = d.findViewById(R.id.ok);
				b2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SFiles.saveListsMetadata(getContext(), SFiles.getListsMetaData(getContext()));
						d.dismiss();
					}
				});

				// The button order must match the index order of getSortMode's array: kanji,
				// comment, number.
				final ArrayList<Button> btns = new ArrayList<Button>();
				btns.add((Button) d.findViewById(R.id.kjsort));// sort by kanji
				btns.add((Button) d.findViewById(R.id.cmtsort));// ... by comment
				btns.add((Button) d.findViewById(R.id.numsort));// ... by number

				View.OnClickListener ocl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After sorting by the clicked button, every button is reset and then
						// colored from the sort mode: 1 turns blue, -1 turns red, and other values
						// stay transparent. For example, a mode of {0, -1, 0} marks only the
						// comment button red.
						filterAdapter.sort(v);
						for (Button button : btns)
							button.setBackgroundColor(Color.TRANSPARENT);

						int[] smode = filterAdapter.getSortMode();
						for (int a = 0; a < smode.length; a++)
							switch (smode[a]) {
								case 1:
									btns.get(a).setBackgroundColor(Color.BLUE);
									break;
								case -1:
									btns.get(a).setBackgroundColor(Color.RED);
									break;
								default:
									break;
							}
					}
				};

				for (Button btn : btns) btn.setOnClickListener(ocl);
				d.show();
			} else if (item.getTitle().equals(activity.getResources().getString(R.string.delete))) {
				AlertDialog.Builder ab = new AlertDialog.Builder(activity);
				ab.setMessage(R.string.are_you_sure);

				ab.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting a kanji list removes its file first; checkFiles then updates
						// the metadata against the disk before it is saved and the adapter is
						// refilled.
						File f = new File(flm.getPath());
						f.delete();

						SFiles.getListsMetaData(getContext()).checkFiles(getContext());
						SFiles.saveListsMetadata(getContext(), SFiles.getListsMetaData(getContext()));
						
						kanjiListAdapter.clear();
						kanjiListAdapter.addAll(SFiles.getListsMetaData(getContext()).getKanjiLists());
						kanjiListAdapter.notifyDataSetChanged();
					}
				});
				ab.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				ab.show();
			}
		} else if (itemId == 2) {
			// Reached through this dialog's handler; it depends on filterAdapter and filterDialog,
			// which are set only while the Adjust dialog is open.
			final KanjiListEntry kle = filterAdapter.getItem(num);

			if (item.getTitle().equals(activity.getResources().getString(R.string.add_comment))) {
				Log.e(TAG, "Adding comment...");
				final Dialog d = new Dialog(filterDialog.getContext());
				d.setTitle(getContext().getResources().getString(R.string.comment) + ":");
				d.setContentView(R.layout.add_comment_layout);
				final EditText et = (EditText) d.findViewById(R.id.text);
				et.setText(kle.getComment(), TextView.BufferType.EDITABLE);
				
				Button b = (Button) d.findViewById(R.id.save);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						kle.setComment(et.getText().toString());
						d.dismiss();
						filterAdapter.notifyDataSetChanged();
					}
				});

				Button b1 = (Button) d.findViewById(R.id.cancel);
				b1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.show();

			} else if (item.getTitle().equals(activity.getResources().getString(R.string.set_number))) {
				Log.e(TAG, "Setting number...");
				final Dialog d = new Dialog(filterDialog.getContext());
				d.setTitle(getContext().getResources().getString(R.string.number) + ":");
				d.setContentView(R.layout.set_number_layout);
				final EditText et = (EditText) d.findViewById(R.id.text);
				et.setText(kle.getNumber() >= 0 ? String.valueOf(kle.getNumber()) : "", TextView.BufferType.EDITABLE);
				et.setFilters(new InputFilter[]{new MinMaxFilter(-1, 9999)});

				Button b = (Button) d.findViewById(R.id.save);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int i = et.getText().length() > 0 ? Integer.valueOf(et.getText().toString()) : -1;
						kle.setNumber(i);
						d.dismiss();
						filterAdapter.notifyDataSetChanged();
					}
				});

				Button b1 = (Button) d.findViewById(R.id.cancel);
				b1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.show();
			}
		}
		// Returning true marks the selection as handled for every item, including titles that
		// match no action.
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.fmbutton:// open file manager
				// This dialog is passed to the file manager along with the activity.
				JL_ListEditor.openFManager(view, activity, this);
				break;
			case R.id.close:
				// The host rebuilds its table before closeDialog decides whether the dialog can
				// simply close.
				Intent intent = new Intent("createTable");
				activity.sendBroadcast(intent);
				closeDialog();
				break;
			case R.id.new_list:
				AddListDialog ald;
				// In recipient mode the new-list dialog also gets the recipient view.
				if (recipientList == null)
				{
        			ald = new AddListDialog(activity, this);
				} else {
        			ald = new AddListDialog(activity, this, recipientList);
				}
				ald.setTitle(R.string.enter_names);
        		ald.show();
        		break;
            default:
				break;
        }
	}

	/**
	 * Closes only when the current list path names an existing file. Otherwise, if the host is
	 * JL_ListEditor, it is sent a back press; with any other host the dialog stays open. For
	 * example, after the current list's file has been deleted, close leaves the editor instead of
	 * showing an empty table.
	 */
	public void closeDialog() {
		if (new File(SFiles.getListsMetaData(getContext()).getCurListPath()).isFile())
			dismiss();
		else
			if (activity instanceof JL_ListEditor) {
				Log.e("TAG", "Choose file dialog closed...");
				((JL_ListEditor) activity).onBackPressed();
			}
	}
}
