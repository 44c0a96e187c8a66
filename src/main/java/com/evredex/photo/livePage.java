/*
 * Shows a live camera view by reading a multipart JPEG stream from a raw socket and drawing each
 * frame in an ImageView. onCreate reads the connection details from the "live" intent bundle and
 * starts frameThread, which connects, writes the prepared HTTP request, then loops on readFrame.
 * Each decoded Bitmap is stored in the shared frame field, and uiHandler is messaged to display it
 * on the UI thread. Flings send pan/tilt moves, and the options menu lists stored cells of types
 * 4, 5 and 8 whose selection sends a device action. closeLive and onDestroy clear running and
 * close the socket.
 */
package com.evredex.photo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evredex.R;
import com.evredex.client.ZodiaClient;
import com.evredex.model.AppConfig;
import com.evredex.model.WeatherCell;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class livePage extends Activity 
implements GestureDetector.OnGestureListener,
AdapterView.OnItemClickListener
{
	/**
	 * Created by frameThread and closed from closeLive or onDestroy; closing it makes a blocked
	 * read in frameThread throw, which ends its loop.
	 */
	public Socket socket;
	ImageView imageView;
	int displaySize;
	InputStream inputStream;
	/**
	 * Written by frameThread just before message 0 is sent, then read by uiHandler on the UI
	 * thread.
	 */
	Bitmap frame;
	private final byte[] jpegStartMarker = { (byte) 0xFF, (byte) 0xD8 };
	private final byte[] jpegEndMarker =   { (byte) 0xFF, (byte) 0xD9 };
	private final String contentLengthHeader = "Content-Length";
	/**
	 * Upper bound on an accepted Content-Length; readFrame also rejects anything below 6, because
	 * six bytes are filled in before its copy loop.
	 */
	private final int maxFrameLength = 1600000;
	boolean running=false;
	String ip,pass,url,httpRequest,moveUrl,option;int port;
	private GestureDetector gestureDetector=null;
	public WeatherCell camera;
	ArrayList<WeatherCell> optionItems = new ArrayList<WeatherCell>();
	ProgressDialog progressDialog;
 	Dialog optionsDialog;
 	LinearLayout optionsLayout;
 	int keyCodes[] =  new int []{ 0, 1, 2, 3, 4, 5, 10, 11, 21, 22, 23, 24, 25, 16 };
 	/**
 	 * onFling uses these two thresholds, in pixels per second and in pixels.
 	 */
 	int velocityThreshold=100;
 	int distanceThreshold=100;
 	Handler cameraHandler;
 	Thread cameraThread;
 	
 public livePage()
 {
	

 }
 
 /**
  * Properties accepts ':' as a key/value separator, so a header line "Content-Length: 5120" yields
  * 5120. If the key is absent, getProperty gives null and Integer.parseInt throws
  * NumberFormatException, which passes through readFrame to frameThread's catch.
  */
 private int parseContentLength(byte[] headerBytes) throws IOException
 {
     ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
     Properties headerProperties = new Properties();
     headerProperties.load(headerIn);
     return Integer.parseInt(headerProperties.getProperty(contentLengthHeader));
 }
 
 /**
  * Created when the activity is constructed, so handleMessage runs on the UI thread. Code 0 shows
  * frame, 1 shows toastMessage briefly, and -1 shows it for longer.
  */
 Handler uiHandler = new Handler()
 {
	public void handleMessage(android.os.Message msg)
	{
		switch(msg.what)
		{
		case 0: // Bitmap
			// Keeps the frame's aspect ratio at a width of displaySize, e.g. a 640x480 frame with
			// displaySize 480 is laid out as 480x360.
			imageView.setLayoutParams(new RelativeLayout.LayoutParams( displaySize, displaySize*frame.getHeight()/frame.getWidth()));
			imageView.setImageBitmap(frame);
			break;
		case 1:
			Toast.makeText(livePage.this, toastMessage, Toast.LENGTH_SHORT).show();
			break;
		case -1:
			Toast.makeText(livePage.this, toastMessage, Toast.LENGTH_LONG).show();
			break;
		}
	}
};
 
	/**
	 * Set by frameThread immediately before it sends message 1 or -1.
	 */
	private String toastMessage = "";
	private void  sendMoveCommand(int movement)
	{
		// The code is appended after moveUrl's trailing "position=", e.g. 12 gives
		// "...&position=12".
		ZodiaClient.fetchUrl( moveUrl+movement);
	}
	/**
	 * Must run on the UI thread, since it shows a dialog and creates cameraHandler there. The
	 * worker sends the action, then waits, then messages cameraHandler to dismiss the dialog.
	 */
	private void  sendCameraCommand(final WeatherCell command)
	{
		final int waitDialogMs = 1500;
		progressDialog = new ProgressDialog( this );
		progressDialog.setMessage( getResources().getString(R.string.live_send_cmd));
		progressDialog.show();
		cameraHandler = new Handler()
		{
	    	public void handleMessage(Message msg)
	    	{
	    		switch(msg.what)
	    		{
	    		case 1: // close progress dialog
	    			progressDialog.dismiss();
					try
					{
						cameraThread.stop();
					} catch (Exception e)
					{
						e.printStackTrace();
					};

	    			break;
	    		}
	    	}
		};		
		
		// command is the WeatherCell held in AppConfig.store, so the flipped timestamp stays
		// stored for the next selection of the same item.
		cameraThread = new Thread()
		{
			public void run()
			{
				
				// Process command
				switch(command.type)
				{
				case 4:
				case 8:
					// For types 4 and 8, timestamp holds an on/off state that is flipped here. The
					// sent value packs protocol above it. For example, protocol 3 with a new state of 1
					// gives 3*256+1 = 769.
					int newValue = command.timestamp>0? 0:1;
					command.timestamp = newValue;
					int newValueC = newValue + command.protocol*256;
					AppConfig.store.setDeviceAction( "comfort", "&actionComfort=module&actionType=receiverXDom&idModule="+command.deviceCode+"&actionModule="+newValueC, false);
					break;
				// Type 5 runs a macro by deviceCode and keeps no on/off state.
				case 5:
					AppConfig.store.setDeviceAction( "comfort", "&actionComfort=macro&idMacro="+command.deviceCode, false);
					break;
				}

				try
				{
					// Keeps the progress dialog up for 1500 ms after the action call returns.
					sleep( waitDialogMs );
					cameraHandler.sendEmptyMessage(1);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		};
		cameraThread.start();

	}	
	
	// Thread for receiving frames
	private Thread frameThread = new Thread()
	{
		public void run()
		{
			// Frame counter; readFrame treats index 0 as the connection's first response and any
			// later index as a running stream.
			int i=0;
			try
			{
				socket = connect();
				sendHttpRequest();

				inputStream = socket.getInputStream();
				Bitmap image;
				// Loops until closeLive or onDestroy clears running or readFrame returns null. A null
				// frame closes the socket and ends the thread.
				while (running)
				{
					image = readFrame(i++);
					if (image !=null)
					{
						frame = image;
						uiHandler.sendEmptyMessage(0);
					} else
					{
						socket.close();
						break;
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	private Bitmap readFrame(int nFrame) throws IOException
	{
		char headerChars[] = new char[1000];
		try
		{
			inputStream.mark(1601000);
			byte[] headerBytes = new byte[1000];
			int headerLength = 0;
			int matched = 0;
			int len = -1;
			// Read the part header until the JPEG start marker appears
			for (headerLength = 0; headerLength < 1000; headerLength++)
			{
				byte b = (byte) inputStream.read();
				headerChars[headerLength] = (char) b;
				headerBytes[headerLength] = b;
				if (b == jpegStartMarker[matched])
				{
					matched++;
					if (matched == jpegStartMarker.length)
					{
						// Parses only the bytes read so far, up to and including the start marker.
						len = parseContentLength(headerBytes);
						if (len < 6 || len > maxFrameLength)
						{
							len = -1;
						}
						break;
					}
				} else
				{
					matched = 0;
				}
			}
			
			// len stays -1 when no start marker appears within 1000 bytes or the length was out of
			// range.
			if (len==-1)
			{
				// On the first frame the header buffer holds the server's reply, so it is searched
				// for an HTTP error status; otherwise its first 30 characters are shown.
				if (nFrame==0)
				{
					
					String errorString = String.valueOf(headerChars);
					if (errorString.indexOf("401 Unauthorized")>=0)
					{
						toastMessage =	getResources().getString(R.string.photo_page_pass_error);
					} else if (errorString.indexOf("404 Not Found")>=0)
					{
						toastMessage =	"404 Not Found";
					} else 
					{
						toastMessage = errorString.substring(0, 30);
					}
					uiHandler.sendEmptyMessage(-1);
					closeLive();
				} else
				{
					toastMessage =	"End";
					uiHandler.sendEmptyMessage(1);
				}
				
				return null;
			} else
			{
				// Fires on frames 19, 39, 59 and so on, i.e. once every 20 frames.
				if (nFrame%20 == 19)
				{
					toastMessage =	"Live";
					uiHandler.sendEmptyMessage(1);
				}
	            // The four bytes following the start marker
				int colHeader1 = inputStream.read();
				int colHeader2 = inputStream.read();
				int colHeader3 = inputStream.read();
				int colHeader4 = inputStream.read();
				
				int endMatched = 0;

				// Sized to Content-Length with the start marker and the four following bytes
				// copied in, so the buffer begins like a complete JPEG; bytes after an early end
				// marker stay zero.
				byte[] frameBytes = new byte[len];
				
				frameBytes[0] = jpegStartMarker[0];
				frameBytes[1] = jpegStartMarker[1];
				frameBytes[2] = (byte) colHeader1;
				frameBytes[3] = (byte) colHeader2;
				frameBytes[4] = (byte) colHeader3;
				frameBytes[5] = (byte) colHeader4;
				// Read the rest of the image, stopping early at the JPEG end marker
				for (int j = 6; j < len; j++)
				{
					frameBytes[j] = (byte) inputStream.read();
					// endMatched counts how many end-marker bytes have matched in a row. It
					// resets on any other byte.
					if (frameBytes[j] == jpegEndMarker[endMatched++])
					{
						if (endMatched == jpegEndMarker.length)
							break;
					} else
					{
						endMatched = 0;
					}
				}

				// decodeStream returns null for data it cannot decode; the null then makes
				// frameThread close the socket and stop.
				Bitmap bmap = BitmapFactory.decodeStream(new ByteArrayInputStream(frameBytes));
				
				if (bmap==null)
				{
					toastMessage="End";
					uiHandler.sendEmptyMessage(1);
				}
				
				return bmap;
			}
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw ioe;
			
		}

		
	}
	
	/**
	 * Reached from the UI thread through Back or Stop, and from frameThread when the first frame
	 * fails. Sends an upnp_close action for the camera's group with an is_lan flag, then sets
	 * RESULT_OK and finishes.
	 */
	private void closeLive()
	{
		try
		{
			// socket is still null when Back or Stop comes before the connection is made.
			if (socket != null) socket.close();
			running = false;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		int isLan = 0;
		if (AppConfig.onLocalNetwork) isLan = 1;
		String command = "photo&actionPhoto=upnp_close&upnp="+camera.group.upnp+"&is_lan="+isLan;
		AppConfig.store.setDeviceAction(command, option, true);

		setResult( RESULT_OK,getIntent());
		finish();
	}

	private void sendHttpRequest() throws IOException
	{
		try
		{
			// Sends httpRequest exactly as given in the bundle; readFrame then expects the
			// server's multipart reply on the same socket.
			BufferedWriter httpWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			httpWriter.write(httpRequest);
			httpWriter.flush();			
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
			throw ioe;
		}

	}	

	private Socket connect() throws IOException
	{
        try
        {
			InetAddress serverAddr = InetAddress.getByName(ip);
			
			InetSocketAddress socketAddr = new InetSocketAddress(serverAddr, port);
			Socket sock = new Socket();
	        // Waits up to 10000 ms for the connection; a timeout is logged and rethrown to
	        // frameThread's catch.
	        sock.connect(socketAddr, 10000);
			return sock;
		} catch (SocketTimeoutException ste)
		{
	        System.err.println("Timed out waiting for the socket."); 
	        ste.printStackTrace();
	        throw ste;
		}		
	}
	

	/**
	 * Rebuilds optionItems from every stored cell each time, in the map's iteration order.
	 * onOptionsItemSelected calls it before placing optionsLayout in the dialog.
	 */
	public void showOptions()
	{
		optionItems.clear();
		optionsLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.alert_dialog_options, null);
		ListView listView = (ListView) optionsLayout.findViewById(R.id.list_option);
		int count=256;
		for (Map.Entry<String, WeatherCell> entry : AppConfig.store.cells.entrySet())
		{
			WeatherCell item = entry.getValue();
			// Only types 4, 5 and 8 are listed. The positions in optionItems are what onItemClick
			// indexes into.
			if (item.type == 4 || item.type ==8||item.type==5 )
			{
				count++;
				optionItems.add(item);
			}
		}
		listView.setAdapter(new OptionsAdapter(this, optionItems));
		listView.setOnItemClickListener(this);

		
	}	
	/**
	 * When modeInvalid is 0, portrait is requested and the method returns before any setup if the
	 * display is still wider than tall, so frameThread is not started in that case.
	 */
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Display display = getWindowManager().getDefaultDisplay();
		if (AppConfig.modeInvalid==0)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (display.getWidth()>display.getHeight()) return;
		}
		// Smaller screen side capped at 480, e.g. 720x1280 gives 480.
		displaySize = Math.min( display.getWidth(), display.getHeight());
		displaySize = Math.min( displaySize, 480);

		setContentView( R.layout.live );

		// The "live" bundle must be present, and id_item must name a stored cell, because camera's
		// fields are dereferenced below.
		Bundle localBundle = getIntent().getBundleExtra("live");
		String itemId = localBundle.getString("id_item");
		camera = AppConfig.store.cells.get(itemId);
		option = localBundle.getString("option");
		pass = localBundle.getString("pass");
		url = localBundle.getString("url");
		ip = localBundle.getString("ip");
		port = localBundle.getInt("port");
		httpRequest = localBundle.getString("httpRequest");
	
		setTitle( getResources().getString(R.string.live_title)+camera.cameraNumber);

		
		moveUrl =  "https://"+AppConfig.serverHost+"/m/liveMoveCamera.php"+"?device="+AppConfig.store.deviceId+"&cameraId="+camera.group.cameraId+"&cameraId2="+camera.group.cameraId2+"&position=";
		System.out.println("url : " + url);
		System.out.println("password: " +url);
		
		imageView  = (ImageView) findViewById(R.id.imageViewLive);
		// Set before the start call so the frame loop's first check passes.
		running=true;
		// frameThread is a single Thread field, and a Thread can only be started once.
		frameThread.start();
		gestureDetector = new GestureDetector(this,this);
 
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ends frameThread when the activity goes without Back or Stop, e.g. on a rotation.
		running = false;
		try
		{
			if (socket != null) socket.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.live_menu, menu);
		return true;
	}	
	
	@Override
	public boolean onDown(MotionEvent arg0)
	{
		return false;
	}

	/**
	 * Horizontal movement is checked first; a vertical move counts only if the horizontal test
	 * fails. Example: x1=300, x2=100 with velocityX=-800 gives a distance of 200 and a speed of
	 * 800, both above 100, so code 12 is sent.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		float x2,y2,x1,y1;
		
		x1 = e1.getX();
		x2 = e2.getX();
		y1 = e1.getY();
		y2 = e2.getY();
		
		float diffX =Math.abs(x1-x2);
		float velocityXX =Math.abs(velocityX);
		float diffY =Math.abs(y1-y2);
		float velocityYY = Math.abs(velocityY);
		
		// check horizontal
		if (velocityXX > velocityThreshold && diffX>distanceThreshold)
		{
			if (x1>x2) // Right to Left swipe
			{
				sendMoveCommand( 12 );
			} else // Left to Right swipe
			{
				sendMoveCommand( 13);
			}
			
		} else if (velocityYY > velocityThreshold && diffY>distanceThreshold)
		{
			if (y1>y2) // Bottom to Top swipe
			{
				sendMoveCommand( 15 );
			} else // Top to Bottom swipe
			{
				sendMoveCommand( 14);
			}
		}
		
		return false;
	}

	/**
	 * listIndex matches the positions in optionItems as built by showOptions; optionsDialog was
	 * created in onOptionsItemSelected.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int listIndex,
			long arg3) {
		this.optionsDialog.dismiss();
		sendCameraCommand( optionItems.get(listIndex) );
		
	
	}

	/**
	 * Returns false for every key, reporting it as unhandled even after Back has called closeLive.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    switch(keyCode)
	    {
	        case KeyEvent.KEYCODE_BACK:
	        	closeLive();
	            break;
	    }    
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0)
	{

		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.item_live_stop:
			closeLive();
			return true;
		case R.id.item_live_options:
			optionsDialog = new Dialog(this);					
			showOptions();
			optionsDialog.setContentView(optionsLayout);
			optionsDialog.setTitle("Options");
			optionsDialog.show();			
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0)
	{
		return false;
	}
	
	/**
	 * Every touch is passed to gestureDetector, which calls onFling on this activity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		return gestureDetector.onTouchEvent(me);
	}
	

}
