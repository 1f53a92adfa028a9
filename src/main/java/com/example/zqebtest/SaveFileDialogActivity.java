package com.example.zqebtest;

import android.os.Bundle;
import android.widget.EditText;

import java.io.File;

/**
 * Browses as OpenFileDialogActivity does; editFileName starts with DefaultFileName, a click on a
 * file takes its name, and Enter gives back the folder and that name as FilePathName.
 */
public class SaveFileDialogActivity extends OpenFileDialogActivity {
	private EditText etFileName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		etFileName = (EditText)findViewById(R.id.editFileName);
		etFileName.setText(getIntent().getStringExtra("DefaultFileName"));
	}

	@Override
	protected int getLayout() {
		return R.layout.activity_save_file_dialog;
	}

	@Override
	protected void onFileClick(String strName) {
		etFileName.setText(strName);
	}

	@Override
	protected String getFilePathName() {
		String strName = etFileName.getText().toString().trim();
		return strName.length() > 0 ? new File(m_strPath, strName).getPath() : null;
	}
}
