/*
 * Lets the user browse the device's directories and pick either a file or a directory, then
 * returns the chosen path to the calling activity. `openFile` starts it for a result and passes an
 * optional comma-separated extension list, a directory-mode flag and an optional fragment id.
 * `onCreate` reads these extras, builds the file-type spinner and list listeners, and opens the
 * external storage directory. From then on, `draw` rebuilds the directory listing whenever the
 * user navigates. `exit` or `cancel` sets the result and finishes the activity.
 */
package at.brirono.android.r2mail2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.brirono.android.r2mail2.Constants;
import at.brirono.android.r2mail2.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSelector extends BasicActivity implements Constants {
		
	private final String TAG = "FileSelector";

	
	private ListView mListViewFiles;
	private TextView mTextViewLabel;
	private Button mButtonOpen;
	private Button mButtonCancel;
	private Spinner mSpinnerFileType;
	FileListAdapter fileListAdapter;
	
	private String selectedFile = null;
	private final String rootDir = "/";
	private final String sdDir = null;
	/**
	 * Absolute path shown by the last `draw` call; it stays null until external storage has been
	 * drawn.
	 */
	private String currentDir = null;
	/**
	 * Extensions that the file filter accepts, compared case-sensitively without the dot; null
	 * means any file passes.
	 */
	private String[] extFilter;
	/**
	 * In directory mode, files are hidden from the list and the Open button returns `currentDir`.
	 */
	private boolean selectDir = false;
	private FileFilter filter;
	private String filterString = "";
	/**
	 * Spinner entries: index 0 holds the whole filter string and each later index holds one
	 * extension, e.g. "pdf,txt" gives {"pdf,txt","pdf","txt"}.
	 */
	private String[] adapterString;
	/**
	 * Echoed back as "fragmentId" in the result only when it is not -1.
	 */
	private int fragmentId = -1;
	
	private static final String EXTRA_EXTENSION_FILTER = "extFilter";

	private static final String EXTRA_OPEN_DIR = "at.brirono.android.r2mail2.openfile.EXTRA_OPEN_DIR";

	private static final String EXTRA_FRAGMENT_ID = "at.brirono.android.r2mail2.openfile.EXTRA_FRAGMENT_ID";

	
	/**
	 * The lists are created here so they are non-null before the first `draw` replaces them.
	 */
	public FileSelector() {
		fileStringList = new ArrayList<String>();
		dirStringList = new ArrayList<String>();
		allStringList = new ArrayList<String>();
	}
	
	
	/**
	 * Launches with request code 15; a null filter leaves the extension extra unset, so every
	 * readable file is listed.
	 */
	public static void openFile(Activity act, String filter, boolean openDir) {
		Intent intent = new Intent(act, FileSelector.class);
		if (filter != null)
			intent.putExtra(EXTRA_EXTENSION_FILTER, filter);
		intent.putExtra(EXTRA_OPEN_DIR, openDir);
		act.startActivityForResult(intent, 15);	
	}
	
	/**
	 * Same as the three-argument form, but also passes a fragment id that `exit` returns with the
	 * path.
	 */
	public static void openFile(Activity act, String filter, boolean openDir,  int fragmentId) {
		Intent intent = new Intent(act, FileSelector.class);
		if (filter != null)
			intent.putExtra(EXTRA_EXTENSION_FILTER, filter);
		intent.putExtra(EXTRA_OPEN_DIR, openDir);
		intent.putExtra(EXTRA_FRAGMENT_ID, fragmentId);
		act.startActivityForResult(intent, 15);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fileselector);
		
		// setup members
		mListViewFiles = (ListView) this.findViewById(R.id.file_selector_list_files);
		mTextViewLabel = (TextView) this.findViewById(R.id.file_selector_label_open_file);
		mSpinnerFileType = (Spinner) this.findViewById(R.id.file_selector_spinner_filetype);
		mButtonOpen = (Button) findViewById(R.id.file_selector_button_open);
		mButtonCancel = (Button) findViewById(R.id.file_selector_button_cancel);
		
		// get the comma separated extension filter
		Bundle extras = getIntent().getExtras();
		// Without extras, no filter applies and selection stays in file mode.
		if (extras != null) {
			filterString = extras.getString(EXTRA_EXTENSION_FILTER);
			String filter = extras.getString(EXTRA_EXTENSION_FILTER);
			if (filter != null) {
				extFilter = filter.split(",");
			}
			selectDir = extras.getBoolean(EXTRA_OPEN_DIR, false);
			fragmentId = extras.getInt(EXTRA_FRAGMENT_ID, -1);
		} else {
			extFilter = null;
		}
		
		// setup file type selector
		setFilter();
		// The type spinner is shown only when selecting files with a filter, and only its own
		// selections narrow `extFilter`.
		if (extFilter != null && !selectDir) {
			adapterString = new String[extFilter.length +1];
			adapterString[0] = filterString;
			for (int i = 1; i < adapterString.length; i++) {
				adapterString[i] = extFilter[i-1];
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, adapterString);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			mSpinnerFileType.setAdapter(spinnerArrayAdapter);
			mSpinnerFileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					// Choosing entry 0 splits the full list back into all extensions, while any
					// other entry narrows the filter to one extension; the current directory is
					// then redrawn.
					if (adapterString.length > position) {
						if (adapterString[position].contains(",")) {
							extFilter = adapterString[position].split(",");
						} else {
							extFilter = new String[]{adapterString[position]};
						}
						setFilter();
						if (currentDir != null) {
							draw(currentDir);
						}
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			mSpinnerFileType.setVisibility(View.GONE);
		}
		
		// setup open button
		if (selectDir) {
			// In directory mode, Open returns the directory being shown, because tapping an entry
			// only navigates.
			mButtonOpen.setVisibility(View.VISIBLE);
			mButtonOpen.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					exit();
				}
			});
		} else {
			mButtonOpen.setVisibility(View.GONE);
			mButtonOpen.setOnClickListener(null);
		}
		
		// setup cancel button
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FileSelector.this.cancel();
			}
		});
		
		// setup adapter for selectable files
		fileListAdapter= new FileListAdapter(this, new ArrayList<String>());
		mListViewFiles.setAdapter(fileListAdapter);
		mListViewFiles.setOnItemClickListener(new ListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// `allStringList` is the same list object the adapter displays, so a click
				// position maps directly to its entry.
				String selectedFileString = allStringList.get(position);
				if (dirStringList.contains(selectedFileString)) {
					if (currentDir.equals(rootDir)) {
						draw(currentDir + selectedFileString);
					} else {
						draw(currentDir + "/" + selectedFileString);
					}
				} else if (selectedFileString.equalsIgnoreCase("..")
						&& !currentDir.equalsIgnoreCase(rootDir)) {
					// Parent path: "/mnt/sdcard" has its last slash at 4, giving "/mnt"; "/mnt"
					// has it at 0, which falls to root.
					if (currentDir.lastIndexOf("/") > 1) {
						draw(currentDir.substring(0, currentDir.lastIndexOf("/")));
					} else {
						draw(rootDir);
					}
				} else {
					if (!selectDir) {
						// Only reached in file mode, for an entry that is neither a directory nor
						// "..".
						selectedFile = currentDir + "/" + selectedFileString;
						FileSelector.this.exit();
					}
				}
			}
		});
		
        // load the SD card
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Listing starts at the external storage root; if storage is unmounted, a dialog is
            // shown and `exit` then returns RESULT_CANCELED because nothing is selected yet.
            draw(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
        	new CustomDialog(FileSelector.this, getResources().getString(R.string.sd_card_no_accessible), 
        			new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							FileSelector.this.exit();
						}
					});
        }
		
	}
		
	/**
	 * Names rebuilt by each `draw`: directories, files, and the combined displayed order.
	 */
	ArrayList<String> fileStringList;
	ArrayList<String> dirStringList;
	ArrayList<String> allStringList;
	
	
	/**
	 * Rebuilds the listing for `dirToDraw` and records it as `currentDir`. Directories come first,
	 * then files (files only in file mode), each group sorted by name, and ".." is placed first
	 * unless this is the root.
	 */
	private void draw(final String dirToDraw)  {
		mTextViewLabel.setText(dirToDraw);
		currentDir = dirToDraw;

        File f = new File (dirToDraw);

        // `listFiles` returns null when the directory cannot be read; in that case an error dialog
        // is shown and the list ends up empty apart from "..".
        File[] files = f.listFiles(filter);
        
        fileStringList = new ArrayList<String>();
        dirStringList = new ArrayList<String>();
        allStringList = new ArrayList<String>();
        
        if (files != null) {
	        for(int i = 0; i < files.length; i++)
	        {
	            File file = files[i];
	            if (file.isDirectory()) {
	            	dirStringList.add(file.getName());
	            }
	            if (file.isFile()) {
	            	fileStringList.add(file.getName());
	            }
	        }
        } else {
        	new CustomDialog(FileSelector.this, getResources().getString(R.string.fileselector_error_reading_dir, currentDir));
        }
        
        Collections.sort(fileStringList);
        Collections.sort(dirStringList);
        
        allStringList.addAll(dirStringList);
        if (!selectDir)
        	allStringList.addAll(fileStringList);
        
        
        // Keeping ".." off the root entry means `onItemClick` never has to move above "/".
        if (!dirToDraw.equals(rootDir)) {
        	allStringList.add(0, "..");
        }
        fileListAdapter.changeFileList(allStringList);
	}
	
	/**
	 * A picked file takes precedence; otherwise directory mode returns `currentDir`; otherwise the
	 * result is RESULT_CANCELED. The path is stored under "filepath".
	 */
	private void exit() {
		Intent i = new Intent();
		if (selectedFile != null) {
			i.putExtra("filepath", selectedFile);
			if (fragmentId != -1) {
				i.putExtra("fragmentId", fragmentId);
			}
			log.i(TAG, "Returning filepath: " + selectedFile);
			setResult(Activity.RESULT_OK, i);
		} else if (currentDir != null && selectDir) {
			i.putExtra("filepath", currentDir);
			if (fragmentId != -1) {
				i.putExtra("fragmentId", fragmentId);
			}
			log.i(TAG, "Returning directory: " + currentDir);
			setResult(Activity.RESULT_OK, i);
		} else {
			log.i(TAG, "No file selected returning RESULT_CANCELED");
			setResult(Activity.RESULT_CANCELED, i);
		}
		finish();
	}
	
	private void cancel() {
		Intent i = new Intent();
		setResult(Activity.RESULT_CANCELED, i);
		finish();
	}

	/**
	 * Reads `extFilter` at each `accept` call, so it takes whatever value the field holds at that
	 * moment.
	 */
	public void setFilter() {

		filter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				
				// Hidden or unreadable entries are rejected before the directory check, so such
				// directories are left out too.
				String[] ext = extFilter;
				
    			// skip hidden and unreadable files, always accept directories
                if (file.isHidden()) {
               	return false;
                } else if (!file.canRead()) {
               	return false;
                } else if (file.isDirectory()) {
               	return true;
                }
                
                
                // if we have no extension filter we can return true
                if (ext == null) {
               	return true;
                }
                
                // if the extension is not in the filter we return false
                String name = file.getName();
                // The type is the text after the last dot, or the whole name if there is none;
                // e.g. "a.tar.gz" gives "gz" and "README" gives "README".
                String type = name.substring(name.lastIndexOf(".") + 1);                
                for (final String e : ext) {
               	if (e.contentEquals(type)) {
               		return true;
               	}
                }
                return false;				
			}
		};
	}
	
	@Override
	public void onBackPressed() {
	            
	     // Back cancels at the root; otherwise it moves up one level using the same parent rule as
	     // the ".." entry.
	     if (currentDir == null || currentDir.equalsIgnoreCase(rootDir) || currentDir.equals("")) {
	    	 cancel();
	     } else if (currentDir.lastIndexOf("/") > 1) {
	    	 draw(currentDir.substring(0, currentDir.lastIndexOf("/")));
	     } else {
	    	 draw(rootDir);
	     }
	}
	
	
	
	/**
	 * Shows the given name list; `changeFileList` swaps in the list object itself, so it shares
	 * the activity's `allStringList`.
	 */
	public class FileListAdapter extends BaseAdapter{

		private List<String> filelist;
		private final LayoutInflater inflater;

		FileListAdapter(Context context, List<String> filelist) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.filelist = filelist;
		}

		@Override
		public int getCount() {
			return filelist.size();
		}

		@Override
		public String getItem(int position) {
			// Returns null instead of throwing for a position past the end.
			if (filelist.size() > position)
				return filelist.get(position);
			else 
				return null; 
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void changeFileList(List<String> fileList) {
			this.filelist = fileList;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, final View convertView, final ViewGroup parent) {
			// Each call inflates a new row and does not reuse `convertView`.
			final View view = inflater.inflate(R.layout.listview_item, parent, false);
			TextView text = (TextView) view.findViewById(R.id.list_item_title);
			text.setText(filelist.get(position));
			return view;
		}
	}
}
