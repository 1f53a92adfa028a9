/*
 * Drives a weighing device through the beldefen library from one screen. It connects using the
 * port, baud and type held in shared preferences, offers buttons that send settings and commands,
 * and can run a background reader that polls frames and shows the decoded values. LoadSetting
 * opens the link and enables controls by type (SMART, TCS or ACS); it runs at creation, after the
 * settings screen returns and after the back-rate button. The static link object and the volatile
 * flags are shared between the UI thread and the reader thread, and every view update from the
 * reader is posted through mHandlerAutoRead onto the UI thread.
 */
package com.example.zqebtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldefen.beldefen;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	private static String TAG = "ZQBETest";
	
	/**
	 * Static, so it is reachable through the class without an instance; each onCreate replaces it
	 * with a new object.
	 */
	public static beldefen zqeb = null;
	/**
	 * Volatile because the reader thread checks it between reads; the UI thread clears it before
	 * each disconnect, so the reader idles instead of reading a closed link.
	 */
	public static volatile boolean m_bOpenSuccess = false;
	
	private ArrayAdapter<String> adpBaud = null;		
	private Spinner spinBaud = null;						
	/**
	 * Index into the baud list; 2 selects "9600".
	 */
	private int nSelSpinBaud = 2;									
	private ArrayAdapter<String> adpBackRate = null;		
	private Spinner spinBackRate = null;					
	/**
	 * Index 0 is the "0(不回传)" entry; 1 to 10 are the rates in Hz.
	 */
	private int nSelSpinBackRate = 2;										
	private EditText etCorp = null;							
	private Button butSetBaud = null;					
	private Button butBackRate = null;						
	private Button butSetCorp = null;						
	private Button butNetWeight = null;						
	private Button butSetZero = null;						
	private Button butStartRead = null;	
	private TextView tvNetWeight = null;	
	private TextView tvPrice = null;	
	private TextView tvTotal = null;		
	private TextView tvTextNetWeight = null;	
	private TextView tvTextPrice = null;	
	private TextView tvTextTotal = null;		
	private TextView tvState = null;			
	
	/**
	 * Request codes for startActivityForResult; only RESULT_SETTING is acted on in
	 * onActivityResult.
	 */
	private final int RESULT_SETTING = 0;
	private final int RESULT_CALI = 1;
	private SharedPreferences sp = null;
	/**
	 * Compared against "SMART", "TCS" and "ACS"; ReadData treats any other value like ACS.
	 */
	private String m_strType = "";
	/**
	 * True when the stored back rate is non-zero; in that mode ReadData sends no poll command for
	 * SMART or ACS and just waits for incoming frames.
	 */
	private boolean m_bZDMode = false;
	/**
	 * Starts true so that no reader runs; the reader loops only while it is false.
	 */
	private volatile boolean m_bThreadAutoReadExit = true;
	/**
	 * Created on the UI thread when reading starts, so the runnables posted to it run on that
	 * thread.
	 */
	private Handler mHandlerAutoRead = null;				
	/**
	 * Set and cleared by the reader thread itself; onPrepareOptionsMenu reads it to disable
	 * calibration while reading.
	 */
	private volatile boolean m_bThreadAutoReadRunning = false;
	/**
	 * Builds the UI, restores the spinner and company-field values from preferences and wires the
	 * listeners. It calls LoadSetting last because that method reads spinBackRate and enables the
	 * views found above.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		zqeb = new beldefen();
		String strTitle;
		try {
			// Falls back to a title without the app version if the package lookup fails.
			strTitle = String.format("ZQEBTest V%s\t        SDK Version:%s",getPackageManager().getPackageInfo(getPackageName(), 0).versionName,beldefen.SDK_Version());
		} catch (PackageManager.NameNotFoundException e1) {
			strTitle = String.format("ZQEBTest\tSDK Version:%s",beldefen.SDK_Version());
			e1.printStackTrace();
		}
		setTitle(strTitle); 

		// Keeps the soft keyboard hidden when the screen opens, even though etCorp can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		
		sp = getSharedPreferences("com.example.zqebtest_preferences", MODE_PRIVATE);
		
		butSetCorp = (Button)findViewById(R.id.ButSetCorp);
		butSetCorp.setOnClickListener(MyClickListener);		
		butNetWeight = (Button)findViewById(R.id.ButNetWeight);
		butNetWeight.setOnClickListener(MyClickListener);			
		butSetZero = (Button)findViewById(R.id.ButSetZero);
		butSetZero.setOnClickListener(MyClickListener);				
		butStartRead = (Button)findViewById(R.id.ButAutoRead);		 
		butStartRead.setOnClickListener(MyClickListener);
		
		tvTextNetWeight = (TextView)findViewById(R.id.tvTextNetWeight);		
		tvTextPrice = (TextView)findViewById(R.id.tvTextPrice);		
		tvTextTotal = (TextView)findViewById(R.id.tvTextTotal);		
		
		tvNetWeight = (TextView)findViewById(R.id.tvNetWeight);		
		tvPrice = (TextView)findViewById(R.id.tvPrice);		
		tvTotal = (TextView)findViewById(R.id.tvTotal);		
		tvState = (TextView)findViewById(R.id.tvState);		
		
		 List<String> ListBaud = new ArrayList<String>();  
		 ListBaud.add("2400");  
		 ListBaud.add("4800");  
		 ListBaud.add("9600");  
		 ListBaud.add("19200");  
		 ListBaud.add("38400");	
		 ListBaud.add("57600");
		 ListBaud.add("115200");
		 adpBaud = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,ListBaud);  
		 adpBaud.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		 spinBaud = (Spinner) findViewById(R.id.SpinBaud);  
		 spinBaud.setAdapter(adpBaud); 
		 // Restored before the listener is attached; each later choice is committed at once, so it
		 // survives a restart.
		 nSelSpinBaud = sp.getInt("SelSpinBaud",2);
		 spinBaud.setSelection(nSelSpinBaud);
		 spinBaud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){  
			 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
				 nSelSpinBaud = position;
				 
				 SharedPreferences.Editor editor = sp.edit();
				 editor.putInt("SelSpinBaud", nSelSpinBaud);
				 editor.commit();
			}  
			 public void onNothingSelected(AdapterView<?> parent) {  
			}  
		});  
		 
		 List<String> ListBackRate = new ArrayList<String>();  
		 ListBackRate.add("0(不回传)");  
		 ListBackRate.add("1HZ");  
		 ListBackRate.add("2HZ");  
		 ListBackRate.add("3HZ");  
		 ListBackRate.add("4HZ");  
		 ListBackRate.add("5HZ");	
		 ListBackRate.add("6HZ");
		 ListBackRate.add("7HZ");
		 ListBackRate.add("8HZ");
		 ListBackRate.add("9HZ");
		 ListBackRate.add("10HZ");
		 adpBackRate = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,ListBackRate);  
		 adpBackRate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		 spinBackRate = (Spinner) findViewById(R.id.SpinBackRate);  
		 spinBackRate.setAdapter(adpBackRate); 
		 // Defaults to index 0, the no-send-back entry, when nothing is stored.
		 nSelSpinBackRate = sp.getInt("SelSpinBackRate", 0);
		 spinBackRate.setSelection(nSelSpinBackRate);
		 spinBackRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){  
			 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
				 nSelSpinBackRate = position;
				 
				 SharedPreferences.Editor editor = sp.edit();
				 editor.putInt("SelSpinBackRate", nSelSpinBackRate);
				 editor.commit();
			}  
			 public void onNothingSelected(AdapterView<?> parent) {  
			}  
		});  
		 
		 butSetBaud = (Button)findViewById(R.id.ButSetBaud);
		 butSetBaud.setOnClickListener(MyClickListener);
		 butBackRate = (Button)findViewById(R.id.ButBackRate);
		 butBackRate.setOnClickListener(MyClickListener);
		 
		 etCorp = (EditText)findViewById(R.id.etCorp);
		 // Text is restored before the watcher is added, so the restore itself does not write
		 // back; after that, every edit commits the whole text under "Corp".
		 etCorp.setText(sp.getString("Corp", ""));
		 etCorp.addTextChangedListener(new TextWatcher() {
			  
			@Override  
		    public void onTextChanged(CharSequence s, int start, int before, int count){     
		        SharedPreferences.Editor editor = sp.edit();
		        editor.putString("Corp", s.toString());  
		       editor.commit();
		    }     
		          
		    @Override  
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {     
		    }     
		          
		    @Override  
		    public void afterTextChanged(Editable s) {     
		    }  
		});  
		
		 LoadSetting();
	}
	
	/**
	 * Opens the link from stored preferences and sets the controls to match. Callers must close
	 * any open link first, as onActivityResult and the back-rate button do. With the defaults the
	 * connect string is "ttyS4:9600". A return of 0 counts as success; on failure a dialog is
	 * shown and every device control is disabled.
	 */
	private void LoadSetting()
	{
		String strPortName = sp.getString("Port_List", "ttyS4");
		String strBaud = sp.getString("Baud_List", "9600");
		m_strType = sp.getString("Type_List", "SMART");
		m_bZDMode = sp.getBoolean("ZDMode", false);
		int nRet = zqeb.EB_Connect(strPortName + ":" + strBaud,this);
		if (nRet == 0)
		{
			m_bOpenSuccess = true;
			
			// On success, the current back-rate position (0 to 10, so it fits in a byte) goes in
			// the last byte; this is the same frame the back-rate button sends.
			byte[] Buffer = new byte[4];     
			Buffer[0] = 0x1B;
			Buffer[1] = 0; 
			Buffer[2] = 03;
			Buffer[3] = (byte) spinBackRate.getSelectedItemPosition(); 			
			zqeb.EB_SendData(Buffer, 4);
		}
		else
		{
			m_bOpenSuccess = false;
			DisplayMsg("打开端口失败");
		}
		 // The baud spinner and the baud-set button are only enabled for SMART.
		 spinBaud.setEnabled(m_bOpenSuccess & m_strType.equals("SMART"));
		 butSetBaud.setEnabled(m_bOpenSuccess & m_strType.equals("SMART"));
		 spinBackRate.setEnabled(m_bOpenSuccess);
		 butBackRate.setEnabled(m_bOpenSuccess);
		 // The company field and its button work only for TCS, and net-weight and zero are off for
		 // ACS; the back-rate controls and auto-read need only an open link.
		 etCorp.setEnabled(m_bOpenSuccess & m_strType.equals("TCS"));
		 butSetCorp.setEnabled(m_bOpenSuccess & m_strType.equals("TCS"));
		 butNetWeight.setEnabled(m_bOpenSuccess & !m_strType.equals("ACS"));
		 butSetZero.setEnabled(m_bOpenSuccess & !m_strType.equals("ACS"));
		 butStartRead.setEnabled(m_bOpenSuccess);
		 
		// TCS shows its three values under gross, tare and net labels; the other types use net
		// weight, unit price and total.
		if (m_strType.equals("TCS"))
		{			
			tvTextNetWeight.setText("毛重");
			tvTextPrice.setText("皮重");
			tvTextTotal.setText("净重");
		}
		else
		{
			tvTextNetWeight.setText("净重");
			tvTextPrice.setText("单价");
			tvTextTotal.setText("总价");
		}
		
		// Clears any values left from the previous connection.
		tvNetWeight.setText("");
		tvPrice.setText("");
		tvTotal.setText("");
	}
	
	/**
	 * Shows a modal dialog whose only button just closes it.
	 */
	private void DisplayMsg(String strMsg)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);  
	    b.setTitle("Information");  
	    b.setPositiveButton("Enter", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {
	        }  
	    });  
	    b.setMessage(strMsg);  
	    b.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Runs each time the menu opens, so the type is re-read from preferences first. The
	 * action_spzl item is disabled for SMART and when no link is open; calibration is disabled
	 * while the reader thread runs.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {  
		m_strType = sp.getString("Type_List", "SMART");
		MenuItem Item = menu.findItem(R.id.action_spzl);
		Item.setEnabled(m_bOpenSuccess  & !m_strType.equals("SMART"));
		Log.v(TAG, String.format("ReadRunning:%s, Open:%s",String.valueOf(m_bThreadAutoReadRunning),String.valueOf(m_bOpenSuccess)));
		Item = menu.findItem(R.id.action_cali);
		Item.setEnabled(!m_bThreadAutoReadRunning && m_bOpenSuccess);
		return super.onPrepareOptionsMenu(menu);  
	   } 
	
	/**
	 * Settings and calibration are started for a result, but only the settings result is acted on.
	 * Exit ends the whole process at once.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();   
		switch(item_id)   
		{   
			case R.id.action_settings:
				{
					Intent intent = new Intent();  
					intent.setClass(MainActivity.this, SettingsActivity.class); 
					startActivityForResult(intent, RESULT_SETTING);
				}break;   
			case R.id.action_spzl:
				{
					Intent intent = new Intent();  
					intent.setClass(MainActivity.this, SpzlActivity.class); 
					startActivity(intent);
				}break; 			
			case R.id.action_cali:
				{
					Intent intent = new Intent();  
					intent.setClass(MainActivity.this, CaliActivity.class); 
					startActivityForResult(intent, RESULT_CALI);
				}break;   
			case R.id.action_exit:
				{
					System.exit(0);
				}break;   	
			default:
				{
				}break;   
		}   
		return true;
	}
	
	/**
	 * When the settings screen returns, whatever its result code, an open link is closed and then
	 * reopened with the possibly changed port, baud and type.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case RESULT_SETTING:
				{
					Log.v(TAG, String.format("Open:%s",String.valueOf(m_bOpenSuccess)));
					if (m_bOpenSuccess)
					{
						m_bOpenSuccess = false;
						zqeb.EB_Disconnect();
					}
					
					LoadSetting();
				}break;
			default:break;
		}		
		super.onActivityResult(requestCode, resultCode, data) ;
	}
	
	/**
	 * One listener serves every button; each device command is skipped unless a link is open.
	 */
	private View.OnClickListener MyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ButSetBaud:
				if (m_bOpenSuccess)
				{
					// The selected item text is the baud number itself; for example, "19200"
					// parses to 19200.
					zqeb.EB_SetBaudrate(Integer.parseInt(spinBaud.getSelectedItem().toString()));
				}
				break;	
			case R.id.ButBackRate:
				if (m_bOpenSuccess)
				{
					byte[] Buffer = new byte[4];     
					Buffer[0] = 0x1B;
					Buffer[1] = 0; 
					Buffer[2] = 03;
					Buffer[3] = (byte) spinBackRate.getSelectedItemPosition(); 			
					zqeb.EB_SendData(Buffer, 4);
					
					SharedPreferences.Editor editor = sp.edit();
					// Position 0 turns the periodic mode off and any other position turns it on,
					// which changes how ReadData polls.
					if (spinBackRate.getSelectedItemPosition() == 0)
					{
						editor.putBoolean("ZDMode", false);
						m_bZDMode = false;
					}
					else
					{
						editor.putBoolean("ZDMode", true);
						m_bZDMode = true;
					}
					editor.commit();
					
					//断开后重新连接
					m_bOpenSuccess = false;
					zqeb.EB_Disconnect();
					
					// LoadSetting reconnects and sends the back-rate frame again over the new
					// link.
					LoadSetting();
				}
				break;					
			case R.id.ButSetCorp:
				if (m_bOpenSuccess)
				{
					zqeb.EB_SetCorp(etCorp.getText().toString());
				}
				break;
			case R.id.ButNetWeight:
				if (m_bOpenSuccess)
				{
					// The type selects the argument: 0 for TCS, 1 for ACS and 2 for anything else.
					// SetZero below uses the same mapping.
					if (m_strType.equals("TCS"))
					{
						zqeb.EB_SetNetWeight(0);
					}
					else if(m_strType.equals("ACS"))
					{
						zqeb.EB_SetNetWeight(1);
					}
					else
					{
						zqeb.EB_SetNetWeight(2);
					}
				}
				break;	
			case R.id.ButSetZero:
				if (m_bOpenSuccess)
				{
					if (m_strType.equals("TCS"))
					{
						zqeb.EB_SetZero(0);
					}
					else if(m_strType.equals("ACS"))
					{
						zqeb.EB_SetZero(1);
					}
					else
					{
						zqeb.EB_SetZero(2);
					}
				}
				break;				
			case R.id.ButAutoRead:
				// The button caption doubles as the reader's state. "开始读数" means idle, so a press
				// starts a thread; otherwise the press only raises the exit flag, and the thread
				// resets the caption as it ends.
				if (butStartRead.getText().toString().equals("开始读数"))
				{
					butStartRead.setText("停止读数");
					
					m_bThreadAutoReadExit = false;		
	    			// Created here, on the UI thread, so that posted updates touch views on that
	    			// thread.
	    			mHandlerAutoRead = new Handler();

					new Thread(new Runnable() {
						@Override
						public void run() {
							// The thread stops by polling m_bThreadAutoReadExit, not by being
							// interrupted.
							m_bThreadAutoReadRunning = true;
							while (!m_bThreadAutoReadExit)
							{								
								if (m_bOpenSuccess)
								{
									// ReadData returns only once the exit flag is set, so this
									// loop repeats only while the link is closed, checking every
									// 50 ms.
									ReadData();
								}
								try {	
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							m_bThreadAutoReadRunning = false;
							
							// The caption reset is posted so that it runs on the UI thread.
							mHandlerAutoRead.post(new Runnable() {									
								@Override
								public void run() {								
									butStartRead.setText("开始读数");
								}
							});
						}
					}).start();
				}
				else
				{
					m_bThreadAutoReadExit = true;
				}
				break;						
			default:
				break;
			}
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving the screen stops auto-read. The port stays open for the screens started from here
		// (商品资料 uploads through it) and is closed when this screen is destroyed.
		m_bThreadAutoReadExit = true;
	}
	
	/**
	 * Closes the link only if it is open, clearing the flag first as the other disconnect sites
	 * do.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (m_bOpenSuccess)
		{
			m_bOpenSuccess = false;
			zqeb.EB_Disconnect();
		}
	}
	
	/**
	 * Runs on the reader thread until m_bThreadAutoReadExit is set. Each pass sends the type's
	 * poll command when one is needed, reads a fixed-length frame with a 100 ms timeout, checks
	 * its marker bytes and posts the decoded text to the views. For SMART and ACS, the stability
	 * indicator stays visible while the loop runs.
	 */
	private void ReadData() {
		byte[] szSend = new byte[3];
		// 50 bytes covers the longest expected frame (37 for ACS) and the drain reads of up to 50
		// bytes.
		byte[] szRead = new byte[50];
		byte[] szValue = new byte[20];
		int nReadLen = 0;
		
		if (m_strType.equals("SMART") || m_strType.equals("ACS"))
		{
			mHandlerAutoRead.post(new Runnable() {									
				@Override
				public void run() {								
					tvState.setVisibility(View.VISIBLE);
				}
			});
		}
		
		while (!m_bThreadAutoReadExit)
		{	
			// While the link is closed, as during a reconnect, the loop idles in 20 ms steps
			// instead of sending.
			if (!m_bOpenSuccess)
			{
				try {
					Thread.sleep(20);
					continue;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					continue;
				}
			}			
			
			// Expected lengths are 11 for TCS, 15 for SMART, and for ACS 37 when polled or 16 in
			// periodic mode.
			if (m_strType.equals("TCS"))
			{
				// TCS协议
				szSend[0] = 'R';
				szSend[1] = '\0';
				// Only szSend[0] is sent; the second byte is not counted.
				zqeb.EB_SendData(szSend, 1);	
				nReadLen = 11;
			}
			else if (m_strType.equals("SMART"))
			{
				// In periodic mode the device is not polled; the read below just waits for the
				// next frame.
				if (!m_bZDMode)
				{
					//Smart协议发送读数指令
					szSend[0] = 27;
					szSend[1] = 1;
					szSend[2] = 1;
					zqeb.EB_SendData(szSend, 3);
				}
				
				nReadLen = 15;
			}
			else
			{
				if (!m_bZDMode)
				{
					//ACS协议发送指令
					szSend[0] = -123;
					szSend[1] = 18;
					zqeb.EB_SendData(szSend, 2);
					nReadLen = 37;
				}
				else
				{
					nReadLen = 16;
				}
			}
			
			// Returns the number of bytes read. A count equal to the expected length, or two short
			// of it, is decoded; for SMART that means 15 or 13.
			int nRet = zqeb.EB_ReadData(szRead, nReadLen, 100);
			if (nRet == nReadLen || nRet == (nReadLen - 2)) // 允许少2字节
			{
				if (m_strType.equals("TCS"))
				{
					try {
						final byte[] byte_szString = new byte[nRet];
						for (int i=0;i<nRet;i++)
						{
							byte_szString[i] = szRead[i];
						}
						
						// ISO-8859-1 maps each byte to one char, so ASCII digits come through
						// unchanged; all spaces are then removed.
						final String strTCSValue = new String(byte_szString, "ISO-8859-1").replace(" ", "");
						
						// The two-letter prefix picks the field: "ww" the first, "wn" the second
						// and "wt" the third. For example, "ww  12.34" becomes "12.34". replace
						// drops every occurrence of the prefix, not just the leading one.
						if (strTCSValue.startsWith("ww"))
						{
							final String strText = strTCSValue.replace("ww", "");		
							mHandlerAutoRead.post(new Runnable() {									
								@Override
								public void run() {								
									tvNetWeight.setText(strText);		
									tvPrice.setText("");	
									tvTotal.setText("");	
								}
							});
						}
						else if(strTCSValue.startsWith("wn"))
						{
							final String strText = strTCSValue.replace("wn", "");		
							mHandlerAutoRead.post(new Runnable() {									
								@Override
								public void run() {								
									tvNetWeight.setText("");		
									tvPrice.setText(strText);	
									tvTotal.setText("");	
								}
							});
						}
						else if(strTCSValue.startsWith("wt"))
						{
							final String strText = strTCSValue.replace("wt", "");		
							mHandlerAutoRead.post(new Runnable() {									
								@Override
								public void run() {								
									tvNetWeight.setText("");		
									tvPrice.setText("");	
									tvTotal.setText(strText);	
								}
							});
						}
						else
						{
							// For an unknown prefix, the frame is logged in hex and up to 50
							// pending bytes are read away with a 10 ms timeout to resync.
							String strValue = "";
							for (int i=0;i<nRet;i++)
							{
								strValue+=String.format("%x,", szRead[i]);
							}
							Log.v(TAG, strValue);
							
							nRet = zqeb.EB_ReadData(szRead, 50, 10);							
							Log.v(TAG, String.format("wrong data1:%d", nRet));
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				else if(m_strType.equals("SMART"))
				{
					// Bytes 0 and 1 must be 1 and 2, and bytes 13 and 14 must be 3 and 4; bit 0x08
					// of byte 11 marks a stable reading.
					if (szRead[0]==1 && szRead[1]==2 && szRead[13]==3 && szRead[14]==4)
					{						
						final boolean bStableFinal = ((szRead[11] & 0x08) == 0x08);
						
						mHandlerAutoRead.post(new Runnable() {									
							@Override
							public void run() {				
								if (bStableFinal)
								{
									tvState.setBackgroundColor(Color.GREEN);	
									tvState.setText("稳定");	
								}
								else
								{
									tvState.setBackgroundColor(Color.RED);	
									tvState.setText("不稳定");	
								}
							}
						});
						
						// Bytes 2 to 11 are copied, but only the first nine (bytes 2 to 10) become
						// the displayed weight.
						for (int i=0;i<=9;i++)
						{
							szValue[i] = szRead[2+i];
						}
						
						byte[] byte_szString;
						try {
							byte_szString = new byte[9];
							for (int i=0;i<9;i++)
							{
								byte_szString[i] = szValue[i];
							}
							
							final String strText = new String(byte_szString, "ISO-8859-1").replace(" ", "");							
							mHandlerAutoRead.post(new Runnable() {									
								@Override
								public void run() {								
									tvNetWeight.setText(strText);		
									tvPrice.setText("");	
									tvTotal.setText("");	
								}
							});
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					}
					else
					{
						String strValue = "";
						for (int i=0;i<nRet;i++)
						{
							strValue+=String.format("%x,", szRead[i]);
						}
						Log.v(TAG, strValue);
						
						nRet = zqeb.EB_ReadData(szRead, 50, 10);							
						Log.v(TAG, String.format("wrong data2:%d", nRet));
					}
				}
				else
				{
					// In periodic mode, ACS frames are checked and decoded exactly like SMART
					// frames.
					if (m_bZDMode)
					{
						if (szRead[0]==1 && szRead[1]==2 && szRead[13]==3 && szRead[14]==4)
						{
						    final boolean bStableFinal = ((szRead[11] & 0x08) == 0x08);
							
							mHandlerAutoRead.post(new Runnable() {									
								@Override
								public void run() {				
									if (bStableFinal)
									{
										tvState.setBackgroundColor(Color.GREEN);	
										tvState.setText("稳定");	
									}
									else
									{
										tvState.setBackgroundColor(Color.RED);	
										tvState.setText("不稳定");	
									}
								}
							});
							
							for (int i=0;i<=9;i++)
							{
								szValue[i] = szRead[2+i];
							}
							byte[] byte_szString;
							try {
								byte_szString = new byte[9];
								for (int i=0;i<9;i++)
								{
									byte_szString[i] = szValue[i];
								}
								
								final String strText = new String(byte_szString, "ISO-8859-1").replace(" ", "");							
								mHandlerAutoRead.post(new Runnable() {									
									@Override
									public void run() {								
										tvNetWeight.setText(strText);		
										tvPrice.setText("");	
										tvTotal.setText("");
									}
								});
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
						}
						else
						{
							String strValue = "";
							for (int i=0;i<nRet;i++)
							{
								strValue+=String.format("%x,", szRead[i]);
							}
							Log.v(TAG, strValue);
							
							nRet = zqeb.EB_ReadData(szRead, 50, 10);							
							Log.v(TAG, String.format("wrong data2:%d", nRet));
						}
					}
					else
					{
						 // 第2字节起8字节为总价，第14字节起9字节为净重，第26字节起8字节为单价
						if (szRead[0]==1 && szRead[1]==2 && szRead[35]==3 && szRead[36]==4)
						{
						    // Here the markers sit at bytes 0, 1 and 35, 36, and a byte 13 equal
						    // to 'S' marks the reading as stable.
						    final boolean bStableFinal = (szRead[13] == 'S');
							
							mHandlerAutoRead.post(new Runnable() {									
								@Override
								public void run() {				
									if (bStableFinal)
									{
										tvState.setBackgroundColor(Color.GREEN);	
										tvState.setText("稳定");	
									}
									else
									{
										tvState.setBackgroundColor(Color.RED);	
										tvState.setText("不稳定");	
									}
								}
							});
							
							// Each field copies one byte more than it decodes; the total uses
							// bytes 2 to 9, the net weight bytes 14 to 22 and the price bytes 26
							// to 33.
							for (int i=0;i<=8;i++)
							{
								szValue[i] = szRead[2+i];
							}
							byte[] byte_szString;
							try {
								byte_szString = new byte[8];
								for (int i=0;i<8;i++)
								{
									byte_szString[i] = szValue[i];
								}
								
								final String strText = new String(byte_szString, "ISO-8859-1").replace(" ", "");							
								mHandlerAutoRead.post(new Runnable() {									
									@Override
									public void run() {								
										tvTotal.setText(strText);		
									}
								});
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							for (int i=0;i<=9;i++)
							{
								szValue[i] = szRead[14+i];
							}
							try {
								byte_szString = new byte[9];
								for (int i=0;i<9;i++)
								{
									byte_szString[i] = szValue[i];
								}
								
								final String strText = new String(byte_szString, "ISO-8859-1").replace(" ", "");							
								mHandlerAutoRead.post(new Runnable() {									
									@Override
									public void run() {								
										tvNetWeight.setText(strText);		
									}
								});
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							for (int i=0;i<=8;i++)
							{
								szValue[i] = szRead[26+i];
							}
							
							try {
								byte_szString = new byte[8];
								for (int i=0;i<8;i++)
								{
									byte_szString[i] = szValue[i];
								}
								final String strText = new String(byte_szString, "ISO-8859-1").replace(" ", "");							
								mHandlerAutoRead.post(new Runnable() {									
									@Override
									public void run() {								
										tvPrice.setText(strText);		
									}
								});
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						else
						{
							String strValue = "";
							for (int i=0;i<nRet;i++)
							{
								strValue+=String.format("%x,", szRead[i]);
							}
							Log.v(TAG, strValue);
							
							nRet = zqeb.EB_ReadData(szRead, 50, 10);							
							Log.v(TAG, String.format("wrong data3:%d", nRet));
						}
					}
				}
			}
			else if (nRet > 0)
			{
				// 长度不符时清空接收缓存
				String strValue = "";
				for (int i=0;i<nRet;i++)
				{
					strValue+=String.format("%x,", szRead[i]);
				}
				// A positive but wrong count is dropped by draining up to 50 bytes with a 10 ms
				// timeout; a result of 0 or less goes straight to the pause.
				zqeb.EB_ReadData(szRead, 50, 10);
			}
			
			try {	
				// Each cycle takes at least 50 ms, plus up to the 100 ms read timeout.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Hides the stability indicator once reading stops.
		if (m_strType.equals("SMART") || m_strType.equals("ACS"))
		{
			mHandlerAutoRead.post(new Runnable() {									
				@Override
				public void run() {								
					tvState.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
}
