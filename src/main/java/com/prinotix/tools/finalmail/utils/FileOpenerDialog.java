/*
 * Shows a dialog that browses the file system from external storage, listing subdirectories and
 * files whose names end with one of the given suffixes, and hands the full path of a picked file
 * to the listener. Entry taps and the home and back buttons first change path, then post the
 * reload runnable, which refills the list the adapter shows. Open mode shows the current path in a
 * text view, and save mode adds a name field instead. curFilePath exists only in open mode, so
 * each update of it is guarded by a type check.
 */
package com.prinotix.tools.finalmail.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotix.tools.finalmail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能：选择文件对话框
 *
 */
public class FileOpenerDialog extends Dialog implements View.OnClickListener {
	/**
	 * onCreate and the click listeners compare type against these constants.
	 */
	public final static int TypeOpen = 1;
	public final static int TypeSave = 2;
	private int type = TypeOpen;
	/**
	 * Suffixes are matched against file names ignoring case. When null, only directories are
	 * listed.
	 */
	private String[] fileType = null;
	Context context;
	ArrayList<String> arr = new ArrayList<String>();
	ArrayAdapter<String> Adapter;
	private ListView list;
	private String path;
	private TextView curFilePath;
	private Button home;
	private Button back;
	private Button ok;
	private Button cancel;
	private EditText saveFileName;
	private LinearLayout layout;
	private MyDialogListener listener;


	public FileOpenerDialog(Context context, int type, String[] fileType,
			String path, MyDialogListener listener) {
		super(context);
		this.context = context;
		this.type = type;
		this.fileType = fileType;
		this.path = path;
		this.listener = listener;
	}

	public void dismiss() {
		super.dismiss();

	}
	Runnable reload=  new Runnable(){

		public void run() {
				 
				// The list is cleared and refilled in place rather than replaced, because the
				// adapter holds this list object. notifyDataSetChanged then redraws it.
				arr.clear();
				 List<String> temp=getDirs(path);
				 for (int i=0; i < temp.size(); i++){
					 arr.add(temp.get(i));
				 
				 
			 }
				 Adapter.notifyDataSetChanged(); 
				 
			}
		};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogfile);
		// Overrides any path passed to the constructor with the external storage directory.
		path = this.getSDPath();
		// arr is replaced before the adapter is built, so the adapter and the reload runnable share
		// this list.
		this.arr = (ArrayList<String>) this.getDirs(path);
		Adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1,
				arr);
		list=(ListView)this.findViewById(R.id.FileChooserDirList);
		list.setAdapter(Adapter);
		list.setOnItemClickListener(itemClickListener);
		home = (Button) this.findViewById(R.id.FileChooserHomeBtn);
		home.setOnClickListener(this);
		back = (Button) this.findViewById(R.id.FileChooserBackBtn);
		back.setOnClickListener(this);
		layout = (LinearLayout) this.findViewById(R.id.FileChooserDirLayout);
		
		// A type other than TypeOpen or TypeSave adds no extra view.
		if (type == TypeOpen) {
			// 打开文件
			curFilePath = new TextView(context);			
			curFilePath.setTextColor(context.getResources().getColor(android.R.color.white));
			layout.addView(curFilePath);
			curFilePath.setText(path);

		} else if (type == TypeSave) {
			// 保存文件
			saveFileName = new EditText(context);
			saveFileName.setWidth(240);
			saveFileName.setHeight(70);
			saveFileName.setGravity(Gravity.CENTER);
			saveFileName.setPadding(0, 2, 0, 0);
			layout.addView(saveFileName);
			saveFileName.setText("Enter file name");

		}

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long i) {

			String temp = (String) adapterView.getItemAtPosition(position);
			// '..' only appears as the sole entry of an empty or unreadable directory, and moves
			// up one level.
			if (temp.equals("..")) {
				path = getParentDir(path);
				if (type == TypeOpen) {
					curFilePath.setText(path);
				}
				// The Handler is bound to the current thread's looper, so reload runs after this
				// click handler returns.
				Handler h = new Handler();
				h.post(reload);
			} else {
				// At the root no separator is added: '/' plus 'sdcard' gives '/sdcard', while
				// elsewhere '/sdcard' plus 'DCIM' gives '/sdcard/DCIM'.
				if (path.equals("/")) {
					path += temp;
					if (type == TypeOpen) {
						curFilePath.setText(path);
					}

					Handler h = new Handler();
					h.post(reload);

				} else {

					// Names with one of these extensions count as a chosen file: the dialog closes
					// and the listener gets path plus '/' plus the name. Any other name is treated
					// as a directory to enter.
					if (temp.endsWith(".jpg")) {
						FileOpenerDialog.this.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else if (temp.endsWith(".jpeg")) {
						FileOpenerDialog.this
								.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else if (temp.endsWith(".png")) {
						FileOpenerDialog.this
								.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else if (temp.endsWith(".gif")) {
						FileOpenerDialog.this
								.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else if (temp.endsWith(".html")) {
						FileOpenerDialog.this
								.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else if (temp.endsWith(".rar")) {
						FileOpenerDialog.this
								.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else if (temp.endsWith(".txt")) {
						FileOpenerDialog.this
								.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else if (temp.endsWith(".wls")) {
						FileOpenerDialog.this
								.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else if (temp.endsWith(".exl")) {
						FileOpenerDialog.this
								.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else if (temp.endsWith(".ppt")) {
						FileOpenerDialog.this
								.dismiss();
						FileOpenerDialog.this.listener
								.OnOkClick(path + "/" + temp);
					} else {
						path += "/" + temp;
						if (type == TypeOpen) {
							curFilePath.setText(path);
						}
						Handler h = new Handler();
						h.post(reload);
						
					}

				}
			}
		}

	};

	private List<String> getDirs(String path) {
		List<String> dirs = new ArrayList<String>();
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Directories are listed by their last path segment, with any trailing slash
					// removed first, so '/sdcard/DCIM' is shown as 'DCIM'.
					String tmp = f.toString();
					if (tmp.endsWith("/"))
						tmp = tmp.substring(0, tmp.length() - 1);
					int pos = tmp.lastIndexOf("/");
					dirs.add(tmp.substring(pos + 1, tmp.length()));
				} else if (f.isFile() && fileType != null) {
					for (int i = 0; i < fileType.length; i++) {
						int typeStrLen = fileType[i].length();
						 // Takes as many trailing characters as the suffix is long, so suffix
						 // '.txt' matches '/sdcard/a.TXT'. A file matching two suffixes is added
						 // once per match.
						 String fileSuffix =
						 f.getPath().substring(f.getPath().length()-typeStrLen);
						 if (fileSuffix.equalsIgnoreCase(fileType[i])) {
							 // The entry's own name: path "/sdcard" and file "/sdcard/a.txt" give "a.txt".
							 dirs.add(f.getName());
						 }
					}
				}
			}
		}
		// An empty result, including a directory that listFiles cannot read, becomes a single '..'
		// so the user can still move up. Non-empty lists carry no '..' entry.
		if( dirs.size()==0){
			dirs.add("..");
		}
		return dirs;
	}

	public void onClick(View v) {
		if (v.getId() == home.getId()) {
			// Home jumps to the file system root '/', not to external storage.
			path = getRootDir();
			if (type == TypeOpen) {
				curFilePath.setText(path);

			}
			Handler h = new Handler();
			h.post(reload);
		} else if (v.getId() == back.getId()) {
			path = getParentDir(path);
			if (type == TypeOpen) {
				curFilePath.setText(path);
			}
			Handler h = new Handler();
			h.post(reload);

		}
	}

	/** Get the SD directory */
	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		// When external storage is not mounted, the browser starts at '/'.
		if (sdDir == null) {
			return "/";
		}
		return sdDir.toString();

	}

	/** Get root directory */
	private String getRootDir() {
		return "/";
	}

	/** Get parent directory path */
	private String getParentDir(String path) {
		String parentPath = "/";
		// For '/sdcard/DCIM/', the trailing slash is dropped and the last slash is at index 7,
		// giving '/sdcard'. For '/sdcard', the last slash is at 0, which is not above 0, so the
		// result stays '/'. '/' itself becomes '' and also yields '/'.
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int pos = path.lastIndexOf("/");
		if (pos > 0) {
			parentPath = path.substring(0, pos);
		}
		return parentPath;
	}
}
