/*
 * Shows a fixed list of 200 product rows (number, name, price), fills it from a GB2312 text file
 * in app storage named after the "Type_List" preference, and writes it back there on pause. Import
 * and export hand a chosen path from the file dialog activities to the same load and save
 * routines. Upload sends the rows to the device behind MainActivity.zqeb. The adapter, the file
 * routines and the upload all work on the one shared list, whose row i is product number i+1.
 */
package com.example.zqebtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpzlActivity extends Activity {
	
	private ListView mListView = null;  
    /**
     * Filled once by getData and never resized afterwards, so index = product number - 1 holds
     * throughout.
     */
    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();  
    private ItemAdapter mAdapter = null;
    private Button butImport = null;
	private Button butExport = null;
	private Button butUpload = null;
	private SharedPreferences sp = null;
	/**
	 * "TCS" drops prices from upload and hides them in the adapter, and "SMART" disables upload;
	 * any other value behaves like the price-bearing mode.
	 */
	private String m_strType = "SMART";
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_spzl);
        
        setTitle("商品资料");
        
        sp = getSharedPreferences("com.example.zqebtest_preferences",Context.MODE_PRIVATE);
		m_strType = sp.getString("Type_List", "SMART");
        
        mListView = (ListView)findViewById(R.id.listSpzl);  
          
        mAdapter = new ItemAdapter(this, getData(), R.layout.listitem,  
                new String[]{"No","Name","Price"},new int[]{R.id.tvNo,R.id.etName, R.id.etPrice});
        
        // Set before the adapter is attached to the list view.
        if(m_strType.equals("TCS")) {
            mAdapter.mbUsePrice = false;
        }
        
        mListView.setAdapter(mAdapter);  
        
        butImport = (Button) findViewById(R.id.ButImport);    
		butImport.setOnClickListener(MyClickListener);
		butExport = (Button) findViewById(R.id.ButExport);    
		butExport.setOnClickListener(MyClickListener);
		butUpload = (Button) findViewById(R.id.ButUpload);    
		butUpload.setOnClickListener(MyClickListener);
    }  
	
	private int openfileDialogId = 0;
	/**
	 * Request codes matched in onActivityResult to tell an import result from an export result.
	 */
	private final int RESULT_OPEN = 0;
	private final int RESULT_SAVE = 1;
	
	private View.OnClickListener MyClickListener = new Button.OnClickListener() { 
		public void onClick(View v) {  
        	switch(v.getId()) {
	        case R.id.ButImport:
	        	{
		        	Intent intent = new Intent(SpzlActivity.this, OpenFileDialogActivity.class);
					intent.putExtra("DefaultFilePath", Environment.getExternalStorageDirectory().getPath());
					if(m_strType.equals("TCS")) intent.putExtra("DefaultFileName","tcs.txt");
					else intent.putExtra("DefaultFileName","acs.txt");
					intent.putExtra("Ext", ".txt");
					startActivityForResult(intent, RESULT_OPEN);
	        	}
				break;
	        case R.id.ButExport:
	        	{
		        	Intent intent = new Intent(SpzlActivity.this, SaveFileDialogActivity.class);
		        	intent.putExtra("DefaultFilePath", Environment.getExternalStorageDirectory().getPath());
	        		if(m_strType.equals("TCS")) intent.putExtra("DefaultFileName","tcs.txt");
					else intent.putExtra("DefaultFileName","acs.txt");
					intent.putExtra("Ext", ".txt");
		        	startActivityForResult(intent, RESULT_SAVE);  
	        	}
	        	break;
	        case R.id.ButUpload:
	        	// Nothing is sent in SMART mode or while the device connection is not open.
	        	if(m_strType.equals("SMART")) break;
	        	if(!MainActivity.m_bOpenSuccess) {
	        		break;
	        	}
	        	// Product list is sent framed by "plu" and "end" lines
	        	String strPrint = "plu\r\n";
	        	MainActivity.zqeb.EB_SendString(strPrint);
	        	int nCount = list.size();
	        	// All 200 rows are sent, including rows with empty names.
	        	for(int i = 0; i < nCount; i++) {
	        		Map<String,Object> map = list.get(i);
	        		if(m_strType.equals("TCS")) {
	        			// For row index 2 with name "Tea" and price "5", this gives "3<Tea>\r\n"
	        			// in TCS mode and "3<Tea>5\r\n" otherwise.
	        			strPrint = String.format("%d<%s>\r\n", (i+1), map.get("Name").toString());
	        		}
	        		else {
	        			strPrint = String.format("%d<%s>%s\r\n",(i+1), map.get("Name").toString(),
	        					map.get("Price").toString());
	        		}
	        		try {
	        			// Rows are encoded as GB2312 bytes, matching the file encoding, while the
	        			// framing lines go through EB_SendString.
	        			byte[] bytes = strPrint.getBytes("gb2312");
	        			MainActivity.zqeb.EB_SendData(bytes, bytes.length);
	        		} catch (UnsupportedEncodingException e) {
	        			e.printStackTrace();
	        		}
	        	}
	        	strPrint = "end\r\n";
	        	MainActivity.zqeb.EB_SendString(strPrint);	        	
	        	break;
        	}
        }
	};
      
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)   {
		// A dialog left without choosing returns no Intent; the list then stays as it was.
		if (resultCode == RESULT_OK) switch (requestCode)  {
			case RESULT_OPEN: {
        		String FilePathName = data.getStringExtra("FilePathName");
        		LoadDataFromFile(FilePathName);
        	}    	
			break; 
			case RESULT_SAVE:  {
        		String FilePathName = data.getStringExtra("FilePathName");
        		SaveDataToFile(FilePathName);
        	}    	
			break; 
		}	
		super.onActivityResult(requestCode, resultCode, data); 	
	}
      
    /**
     * Appends to the field rather than a new list, so it must run only once, from onCreate; a
     * second call would give 400 rows. The saved file for the current mode then overwrites the
     * blank rows.
     */
    private List<Map<String, Object>> getData() { 
		
		for (int i=0; i<200; i++){
			Map<String, Object> map = new HashMap<String, Object>();
			String strNO = String.format("%d",i+1);
			map.put("No", strNO);
			map.put("Name", "");
			map.put("Price", "");
			list.add(map);
		}

		String strFile = this.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + m_strType + ".txt";
		LoadDataFromFile(strFile);
		
		return list;
    }
    
    @Override
	public void onPause() {
		// Each mode has its own file, for example files/TCS.txt, so switching Type_List keeps
		// lists apart.
		String strFile = this.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + m_strType + ".txt";
		SaveDataToFile(strFile);
		super.onPause();
	}
    
    // Each line: number,name[,price] in GB2312
    private void LoadDataFromFile(String strFile) {
		File file = new File(strFile);
		if (file.exists()) {
			try {
				InputStream instream = new FileInputStream(file);
				InputStreamReader inputreader = new InputStreamReader(instream, "gb2312");
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = null;
				while((line = buffreader.readLine()) != null) {
					String[] temp = line.split(",");
					// Lines with no comma, with a non-numeric number, or with a number outside
					// 1..200 are skipped without error.
					if(temp.length < 2) continue;
					int nNo;
					try {
						nNo = Integer.parseInt(temp[0]) - 1;
					} catch (NumberFormatException e) {
						continue;
					}
					if(nNo < 0 || nNo >= list.size()) continue;
					Map<String,Object> map = list.get(nNo);
					// The price is after the last comma, so a name may hold commas itself.
					int nLast = line.lastIndexOf(',');
					// "5,Green, tea,3.5" gives name "Green, tea" and price "3.5", while "5,Tea"
					// sets only the name and leaves the price as it was.
					map.put("Name", temp.length > 2 ? line.substring(line.indexOf(',') + 1, nLast) : temp[1]);
					if(temp.length > 2) map.put("Price", line.substring(nLast + 1));
					list.set(nNo, map);
				}
				instream.close();
		        // Reattaching the adapter makes the list view show the loaded values.
		        mListView.setAdapter(mAdapter);  
			} 
			catch (IOException e) {
				Log.d("ZQBETest", e.getMessage());
			}
		}
    }
    
    private void SaveDataToFile(String strFile) {
		File file = new File(strFile);
		// Opening the stream truncates any existing file, and try-with-resources closes it even
		// when a write fails.
		try (FileOutputStream fout = new FileOutputStream(file)) {
			byte[] bytes;
			int nSize = list.size();
			for(int i = 0; i < nSize; i++) {
				Map<String,Object> map = list.get(i);
				String strName = map.get("Name").toString();
				// Only named rows are written, so rows left blank stay blank on reload. An empty
				// price gives "3,Tea,\r\n", whose split drops the trailing empty field, so it
				// loads back as name "Tea" with the price unchanged.
				if(strName.length() <= 0) continue;
				bytes = String.format("%s,%s,%s\r\n",map.get("No").toString(), 
						map.get("Name").toString(),map.get("Price").toString()).getBytes("gb2312");
				fout.write(bytes);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    }
      
}
