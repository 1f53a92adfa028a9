/*
 * Lets the user browse folders from the DefaultFilePath extra and pick a file whose name ends,
 * ignoring case, with the Ext extra. ShowFolder refills m_listName, the list the adapter wraps,
 * and clears the chosen name. A click on a list item either descends through ShowFolder or hands
 * the name to onFileClick, and Enter asks getFilePathName for the result. Subclasses override
 * getLayout, onFileClick and getFilePathName; their layout must hold the same view ids, since
 * onCreate looks them up after calling getLayout.
 */
package com.example.zqebtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and the files ending in Ext under DefaultFilePath; a folder opens on a click,
 * Return goes up one level, and Enter gives the chosen file back as FilePathName.
 */
public class OpenFileDialogActivity extends Activity {
	/**
	 * Folder on show; ShowFolder sets it, and both the item clicks and getFilePathName resolve
	 * names against it.
	 */
	protected String m_strPath = "";
	/**
	 * Compared with endsWith after lowercasing both sides, so an empty Ext lets every file
	 * through.
	 */
	private String m_strExt = "";
	private String m_strFileName = "";
	private TextView tvFileName = null;
	private List<String> m_listName = new ArrayList<String>();
	private ArrayAdapter<String> adpFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		m_strExt = getIntent().getStringExtra("Ext");
		tvFileName = (TextView)findViewById(R.id.TextFileName);
		findViewById(R.id.Return).setOnClickListener(MyClickListener);
		findViewById(R.id.Cancel).setOnClickListener(MyClickListener);
		findViewById(R.id.Enter).setOnClickListener(MyClickListener);

		adpFile = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, m_listName);
		ListView listFile = (ListView)findViewById(R.id.FileList);
		listFile.setAdapter(adpFile);
		listFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Folder entries carry a trailing "/", which File drops when it normalizes the
				// path, so the entry resolves to the folder itself.
				File file = new File(m_strPath, m_listName.get(position));
				if (file.isDirectory()) {
					ShowFolder(file.getPath());
				} else {
					onFileClick(file.getName());
				}
			}
		});

		// Runs last because ShowFolder writes to tvFileName and adpFile, which must already be set
		// up.
		ShowFolder(getIntent().getStringExtra("DefaultFilePath"));
	}

	protected int getLayout() {
		return R.layout.activity_open_file_dialog;
	}

	protected void onFileClick(String strName) {
		m_strFileName = strName;
		tvFileName.setText(new File(m_strPath, strName).getPath());
	}

	/**
	 * @return the path to give back, or null while none is chosen
	 */
	protected String getFilePathName() {
		// An empty name means nothing is chosen yet; ShowFolder resets it, so changing folder
		// drops the selection.
		return m_strFileName.length() > 0 ? new File(m_strPath, m_strFileName).getPath() : null;
	}

	// Folders first, each ending in "/", then the files with the extension, both sorted by name.
	private void ShowFolder(String strPath) {
		m_strPath = strPath;
		m_strFileName = "";
		tvFileName.setText(strPath);
		m_listName.clear();
		List<String> listFile = new ArrayList<String>();
		// listFiles gives null when the path is not a readable folder, and the list then stays
		// empty.
		File[] files = new File(strPath).listFiles();
		if (files != null) {
			// File sorts by path string, so on Android "B.txt" comes before "a.txt".
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					m_listName.add(file.getName() + "/");
				} else if (file.getName().toLowerCase().endsWith(m_strExt.toLowerCase())) {
					listFile.add(file.getName());
				}
			}
		}
		m_listName.addAll(listFile);
		// The adapter shares m_listName, so it only needs telling that the list changed.
		adpFile.notifyDataSetChanged();
	}

	private View.OnClickListener MyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.Return:
				// getParent is null at the root "/", so Return does nothing there.
				String strParent = new File(m_strPath).getParent();
				if (strParent != null) {
					ShowFolder(strParent);
				}
				break;
			case R.id.Cancel:
				finish();
				break;
			case R.id.Enter:
				String strFilePathName = getFilePathName();
				// With no name chosen, Enter leaves the dialog open; Cancel finishes without
				// setResult, which the caller sees as RESULT_CANCELED.
				if (strFilePathName != null) {
					Intent intent = new Intent();
					intent.putExtra("FilePathName", strFilePathName);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			default:
				break;
			}
		}
	};
}
