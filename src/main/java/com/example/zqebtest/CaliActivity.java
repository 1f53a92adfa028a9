/*
 * Runs the calibration screen for the device behind the static MainActivity.zqeb link. Two
 * spinners pick a maximum range and a test weight, and their positions are saved in the
 * preferences file. Buttons send a zero command, a password-gated adjust command and the chosen
 * range and weight. A thread started in onCreate keeps the link open with the saved port and baud,
 * polls it every 50 ms and posts the parsed range, weight and net values to tvRead through a
 * main-thread Handler. MainActivity.m_bOpenSuccess is shared with other screens, so a link opened
 * elsewhere is reused here, and the loop runs until m_bThreadAutoReadExit is set.
 */
package com.example.zqebtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CaliActivity extends Activity{
	private static String TAG = "ZQBETest";
	private ArrayAdapter<String> adpMaxRange = null;
	private Spinner spinMaxRange = null;
	/**
	 * Holds an index into the range list, not a range value; the default 1 selects "15".
	 */
	private int nSelSpinMaxRange = 1;
	
	private ArrayAdapter<String> adpWeights = null;
	private Spinner spinWeights = null;
	/**
	 * Holds an index into the weights list; onCreate overwrites it from preferences.
	 */
	private int nSelSpinWeights = 0;
	
	private Button butClear = null;
	private Button butADJ = null;
	private Button butSetRange = null;
	private Button butBack = null;

	private TextView tvRead = null;
	
	/**
	 * Volatile because the main thread sets it and the polling thread reads it on each pass.
	 */
	private volatile boolean m_bThreadAutoReadExit = false;
	/**
	 * Created in onCreate on the main thread, so any runnable posted to it runs where views may be
	 * touched.
	 */
	private Handler mHandlerAutoRead = null;
	
	private Context context = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cali);
		context = this;
		
		butClear = (Button)findViewById(R.id.butClear);
		butClear.setOnClickListener(MyClickListener);
		butADJ = (Button)findViewById(R.id.butADJ);
		butADJ.setOnClickListener(MyClickListener);
		butSetRange = (Button)findViewById(R.id.butSetRange);
		butSetRange.setOnClickListener(MyClickListener);
		butBack = (Button)findViewById(R.id.butBack);
		butBack.setOnClickListener(MyClickListener);
		
		tvRead = (TextView)findViewById(R.id.tvRead);
		
		// All reads and writes here use this one file, including the port and baud keys that the
		// polling thread reads.
		SharedPreferences sp = getSharedPreferences("com.example.zqebtest_preferences", MODE_PRIVATE);
		
		List<String> ListMaxRange = new ArrayList<String>();
		ListMaxRange.add("6");
		ListMaxRange.add("15");
		ListMaxRange.add("30");
		ListMaxRange.add("60");
		ListMaxRange.add("100");
		ListMaxRange.add("150");
		ListMaxRange.add("300");
		ListMaxRange.add("500");
		ListMaxRange.add("800");
		ListMaxRange.add("1000");
		ListMaxRange.add("2000");
		
		adpMaxRange = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ListMaxRange);
		adpMaxRange.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinMaxRange = (Spinner)findViewById(R.id.SpinMaxRange);
		spinMaxRange.setAdapter(adpMaxRange);
		// Restores the last chosen position; the listener below writes every new choice back under
		// the same key.
		nSelSpinMaxRange = sp.getInt("SelSpinMaxRange", 1);
		spinMaxRange.setSelection(nSelSpinMaxRange);
		
		spinMaxRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				nSelSpinMaxRange = position;
				SharedPreferences sp = getSharedPreferences("com.example.zqebtest_preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("SelSpinMaxRange", nSelSpinMaxRange);
				// commit writes synchronously, so the saved index is current before onItemSelected
				// returns.
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		
		List<String> ListWeights = new ArrayList<String>();
		ListWeights.add("5");
		ListWeights.add("10");
		ListWeights.add("20");
		ListWeights.add("25");
		
		adpWeights = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ListWeights);
		adpWeights.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinWeights = (Spinner)findViewById(R.id.SpinWeights);
		spinWeights.setAdapter(adpWeights);
		nSelSpinWeights = sp.getInt("SelSpinWeights", 1);
		spinWeights.setSelection(nSelSpinWeights);

		spinWeights.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				nSelSpinWeights = position;
				SharedPreferences sp = getSharedPreferences("com.example.zqebtest_preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("SelSpinWeights", nSelSpinWeights);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		mHandlerAutoRead = new Handler();
		m_bThreadAutoReadExit = false;
		// The polling thread is started once per onCreate and keeps looping until the exit flag is
		// seen at the top of a pass.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(!m_bThreadAutoReadExit){
					// While no link is open, each pass retries. EB_Connect gets "port:baud", which
					// is "ttyS4:9600" with the defaults, and a return of 0 marks the link open for
					// every screen that checks MainActivity.
					if(!MainActivity.m_bOpenSuccess){
						SharedPreferences sp = getSharedPreferences("com.example.zqebtest_preferences", MODE_PRIVATE);
						String strPortName = sp.getString("Port_List", "ttyS4");
						String strBaud = sp.getString("Baud_List", "9600");
						int nRet = MainActivity.zqeb.EB_Connect(strPortName + ":" + strBaud, context);
						if(nRet == 0){
							MainActivity.m_bOpenSuccess = true;
						}
					}
					if(MainActivity.m_bOpenSuccess){
						// The buffer is one byte larger than the 100 requested, so index 100
						// exists for the terminator written below when a full 100 bytes arrive.
						byte[] szRead = new byte[101];
						int nRet = MainActivity.zqeb.EB_ReadData(szRead, 100, 100);
						Log.v(TAG, String.format("Read:%d", nRet));
						if(nRet > 0){
							szRead[nRet] = 0;
							try {
								// Only the nRet bytes actually read are decoded as GB2312, so the
								// terminator is not part of the text.
								String str = new String(szRead, 0, nRet, "gb2312");
								String[] list = str.split("\r\n");
								String strC = "";
								String strF = "";
								String strW = "";
								// Each line is sorted by its first letter, and a later line with
								// the same letter replaces an earlier one. replace removes every
								// copy of that letter, not only the first. For example, "C 30\r\nF
								// 5\r\nW 1.25" gives "30", "5" and "1.25" once the spaces are
								// stripped. A letter that does not appear leaves an empty field.
								for(int i=0; i<list.length; i++){
									if(list[i].startsWith("C")){
										strC = list[i].replace("C", "");
									}
									if(list[i].startsWith("F")){
										strF = list[i].replace("F", "");
									}
									if(list[i].startsWith("W")){
										strW = list[i].replace("W", "");
									}
								}
								strC = strC.replace(" ", "");
								strF = strF.replace(" ", "");
								strW = strW.replace(" ", "");
								// The anonymous Runnable can only capture final copies of the
								// parsed strings.
								final String strC1=strC;
								final String strF1=strF;
								final String strW1=strW;
								// The text is set through the main-thread Handler because this
								// loop runs off the UI thread.
								mHandlerAutoRead.post(new Runnable(){

									@Override
									public void run() {
										tvRead.setText(String.format("量程:%s\t砝码:%s\t净重:%s", strC1, strF1, strW1));
									}
								});
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					
					try {
						// The 50 ms pause applies to every pass, including failed connection
						// attempts.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	private View.OnClickListener MyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.butClear:{
				byte[] sz = {(byte) 'Z'}; //清零
				MainActivity.zqeb.EB_SendData(sz,  sz.length);
				break;
			}
			case R.id.butADJ:{
				// The password field takes digits only, at most 6 characters on a single line, and
				// is masked. The dialog cannot be cancelled by touching outside it.
				final EditText inputServer = new EditText(CaliActivity.this);
		        inputServer.setImeOptions(EditorInfo.IME_ACTION_DONE);
		        inputServer.setInputType(InputType.TYPE_CLASS_NUMBER);
		        inputServer.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});//限制输入长度
		        inputServer.setSingleLine();
		        inputServer.setTransformationMethod(PasswordTransformationMethod.getInstance());
		        AlertDialog.Builder builder = new AlertDialog.Builder(CaliActivity.this);
		        builder.setCancelable(false);
		        builder.setTitle("请输入密码,然后点击Done")
		                .setIcon(android.R.drawable.ic_dialog_info)
		                .setView(inputServer)
		                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        dialog.dismiss();
		                    }
		                });
		        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                String strPWD = inputServer.getText().toString();
		                // Only the listed codes reach the send below; any other entry shows a
		                // toast and returns without sending.
		                if(strPWD.equals("135246")
		                		||strPWD.equals("633559")
		                		||strPWD.equals("01000000000")){
		                	
		                }else{
		                	DisplayMsg("密码错误");
		                	return;
		                }
		                byte[] sz = {0x1B, 0x00, 0x01, (byte) 0xC0};
		                
		                MainActivity.zqeb.EB_SendData(sz, sz.length);
		            }
		        });
		        builder.show();
		        break;
			}
			case R.id.butSetRange:{
					// The spinners hold only positive digit strings, so both parses succeed.
					final int nMaxRange = Integer.parseInt(spinMaxRange.getSelectedItem().toString());
					
					final int nWeights = Integer.parseInt(spinWeights.getSelectedItem().toString());
					// Checks run in order. For example, range 30 with weight 5 gives 5/30 ≈ 0.167,
					// which passes. Range 60 with weight 5 gives ≈ 0.083 and is rejected by the
					// 15% rule. Weight 25 with range 6 passes the ratio test but is stopped by the
					// last check.
					if(nWeights <= 0){
						DisplayMsg("请输入正确的砝码重量");
						return;
					}
					if(nMaxRange <= 0){
						DisplayMsg("请输入正确的最大称量");
						return;
					}
					if(nWeights*1.0/nMaxRange < 0.15){
						DisplayMsg("砝码重量应至少为最大称量的15%");
						return;
					}
					if(nWeights > nMaxRange){
						DisplayMsg("砝码重量不能大于最大称量");
						return;
					}
					
					// Sends both values as text, such as "30,5\r\n" for range 30 and weight 5.
					String s = String.format("%d,%d\r\n", nMaxRange, nWeights);
					byte[] sz;
					try {
						sz = s.getBytes("gb2312");
						MainActivity.zqeb.EB_SendData(sz, sz.length);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				break;
			}
			case R.id.butBack:{
				// The flag is set before finish so the polling loop stops on its next check.
				m_bThreadAutoReadExit = true;
				finish();
				break;
			}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// However the screen is left, Back button or system Back, the polling loop stops.
		m_bThreadAutoReadExit = true;
		super.onDestroy();
	}
	
	private void DisplayMsg(String strMsg){
		Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
	}
}
