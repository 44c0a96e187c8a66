/*
 * Displays a live MJPEG camera feed and sends control commands to the camera and to store devices.
 * onCreate finds the Camera named by the "live" bundle's id_item, parses its URL into host, port,
 * protocol and credentials, and calls startStream. startStream's background thread opens an
 * authenticated HTTP GET and loops over readFrame, handing each decoded Bitmap to frameHandler
 * through the shared currentFrame field. frameHandler runs on the UI thread: it sizes the
 * ImageView, shows toasts or dialogs by message code, and asks for a login on a 401 response,
 * which restarts startStream. Swipes, pinches and submenu items become URL commands, while the
 * Options dialog lists store cells that sendCommand acts on.
 */
package com.evredex.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.FloatMath;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evredex.R;
import com.evredex.client.ZodiaClient;
import com.evredex.client.HttpSession;
import com.evredex.client.ssl.TlsSocketFactory;
import com.evredex.model.AppConfig;
import com.evredex.model.Camera;
import com.evredex.model.WeatherCell;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class OtherLivePage extends Activity implements GestureDetector.OnGestureListener,
        AdapterView.OnItemClickListener {
    /**
     * Looked up in onCreate from AppConfig.store.cells; its URL, aliases and commands drive the
     * stream, the menu and the gestures.
     */
    public Camera camera;

    /**
     * Id of the submenu that holds the camera's custom commands.
     */
    final static int MENU_ID_LIVE_MAIN = 25;

    /**
     * Custom commands get ids MENU_ID_LIVE_BASE plus their index, so the third option is 34;
     * onOptionsItemSelected subtracts the base to recover the index.
     */
    final static int MENU_ID_LIVE_BASE = 32;

    /**
     * Store cells listed in the Options dialog, in list order, so onItemClick can index it by
     * position.
     */
    final ArrayList<WeatherCell> optionItems = new ArrayList<WeatherCell>();

    /**
     * optionLabels and optionCommands are parallel: addOption appends to both or to neither, so
     * index i in one matches index i in the other.
     */
    final ArrayList<String> optionLabels = new ArrayList<String>();

    final ArrayList<String> optionCommands = new ArrayList<String>();

    LinearLayout optionsLayout;

    /**
     * Frame-reading thread; each call to startStream, including a retry from the login dialog,
     * replaces it.
     */
    private Thread connectThread;

    /**
     * Created each time Options is chosen, and dismissed by onItemClick.
     */
    Dialog optionsDialog;

    ProgressDialog progressDialog;

    /**
     * Last command thread started by sendCommand or sendUrlCommand.
     */
    Thread workerThread;

    /**
     * Message 1 comes from sendCommand's worker after its pause; the handler closes the progress
     * dialog, then stops workerThread and prints any exception.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                progressDialog.dismiss();
                try {
                    workerThread.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * JPEG start-of-image bytes, matched one byte at a time to find where a frame's data begins.
     */
    private final byte jpegStartMarker[] = new byte[] { (byte) 0xFF, (byte) 0xD8 };

    /**
     * JPEG end-of-image bytes; reading a frame stops early when they appear.
     */
    private final byte jpegEndMarker[] = new byte[] { (byte) 0xFF, (byte) 0xD9 };

    /**
     * Header key that parseContentLength reads from the part header bytes.
     */
    private final String contentLengthHeader = "Content-Length";

    /**
     * Parsed camera URL; its path and query are reused to build the stream request.
     */
    URL streamUrl;

    HttpSession httpSession;

    InputStream mjpegStream;

    /**
     * Written by the connect thread and read by frameHandler on message 0, so a newer frame may
     * replace it before the handler runs.
     */
    Bitmap currentFrame;

    ImageView liveImage;

    View mainLayout;

    /**
     * Minimum fling speed in pixels per second; flingMinDistance below is the matching minimum in
     * pixels, and both must be exceeded on one axis.
     */
    int flingMinVelocity = 100;

    int flingMinDistance = 100;

    /**
     * Shows a progress dialog, then a worker thread posts a comfort action to the store for the
     * chosen cell, waits 1.5 s and sends message 1 so uiHandler closes the dialog.
     */
    private void sendCommand(final WeatherCell item) { // sendCommand
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources()
                .getString(R.string.live_send_cmd));
        progressDialog.show();
        workerThread = new Thread() {
            @Override
            public void run() {
                // Types 4 and 8 toggle: timestamp holds the on/off state and is flipped, then
                // protocol times 256 is added; e.g. timestamp 0 and protocol 2 give value 1 + 512
                // = 513, and timestamp becomes 1.
                if ((item.type == 4) || (item.type == 8)) {
                    int value = (item.timestamp > 0) ? 0 : 1;
                    item.timestamp = value;
                    value += item.protocol * 256;
                    AppConfig.store.setDeviceAction("comfort",
                            "&actionComfort=module&actionType=receiverXDom"
                                    + "&idModule=" + item.deviceCode
                                    + "&actionModule=" + value, false);
                } else if (item.type == 5) {
                    // Type 5 runs a macro by its id; any other type sends nothing, but the dialog
                    // still stays up for the delay.
                    AppConfig.store.setDeviceAction("comfort",
                            "&actionComfort=macro&idMacro=" + item.deviceCode, false);
                }
                try {
                    Thread.sleep(1500);
                    uiHandler.sendEmptyMessage(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        workerThread.start();
    } // !sendCommand

    /**
     * Null or empty commands, such as unset gesture commands, are ignored. commandUrlBase carries
     * the credentials and is set by startStream; before that call it is null.
     */
    private void sendUrlCommand(final String path) { // sendUrlCommand
        if ((path == null) || (path.equalsIgnoreCase("")))
            return;
        workerThread = new Thread() {
            @Override
            public void run() {
                String url;
                // A slash is added only when missing, so "ptz?x" and "/ptz?x" build the same URL.
                if (path.charAt(0) == '/')
                    url = commandUrlBase + path;
                else
                    url = commandUrlBase + "/" + path;
                // The response is only printed to standard output.
                String result = ZodiaClient.readMjpegFrame(url);
                System.out.print(path);
                System.out.print(result);
            }
        };
        workerThread.start();
    } // !sendUrlCommand

    /**
     * A label without a command, or a command without a label, is dropped, so the two lists always
     * stay the same length.
     */
    private void addOption(String label, String command) { // addOption
        if ((label == null) || (label.equalsIgnoreCase("")))
            return;
        if ((command == null) || (command.equalsIgnoreCase("")))
            return;
        optionLabels.add(label);
        optionCommands.add(command);
    } // !addOption

    /**
     * Called first from onCreate and again from the login dialog with typed credentials. The
     * credentials go into commandUrlBase for later commands, and the stream request sends them
     * both in its URL and through a credentials provider scoped to host and port.
     */
    private void startStream(final String user, final String pass) { // startStream
        commandUrlBase = protocol + "://" + user + ":" + pass + "@" + host + ":"
                + port;
        // The logged form leaves out the credentials.
        System.out.println("urlCmdBase : " + protocol + "://" + host + ":" + port);
        // Set before the thread starts so its loop runs; stopStream and onDestroy clear it.
        streaming = true;
        connectThread = new Thread() {
            @Override
            public void run() {
                try {
                    int count = 0;
                    // createHttpSession returns null on any setup failure; execute then throws
                    // into the catch below, which reports the error with code 500.
                    httpSession = createHttpSession();
                    HttpHost targetHost = new HttpHost(host, port, protocol);
                    AuthScope authScope = new AuthScope(host, port);
                    UsernamePasswordCredentials credential = new UsernamePasswordCredentials(
                            user, pass);
                    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    credentialsProvider.setCredentials(authScope, credential);
                    HttpContext httpContext = new BasicHttpContext();
                    httpContext.setAttribute(ClientContext.CREDS_PROVIDER,
                            credentialsProvider);
                    // Rebuilt from the parsed parts so that the credentials passed in are used
                    // rather than those in camera.cameraUrl; the query is added only when present.
                    String urlMjpeg = protocol + "://" + user + ":" + pass
                            + "@" + host + ":" + port + streamUrl.getPath();
                    if (streamUrl.getQuery() != null)
                        urlMjpeg += "?" + streamUrl.getQuery();
                    System.out.println("urlMjpeg : " + protocol + "://" + host
                            + ":" + port + streamUrl.getPath());
                    HttpGet get = new HttpGet(urlMjpeg);
                    // Execute the authenticated stream request
                    HttpResponse response = httpSession.execute(targetHost, get,
                            httpContext);
                    mjpegStream = response.getEntity().getContent();
                    // Read frames continously
                    while (streaming) {
                        // A null frame ends the loop and shuts the session down. This includes a
                        // 401, where readFrame has already asked frameHandler for the login
                        // dialog.
                        Bitmap frame = readFrame(count);
                        if (frame == null) {
                            httpSession.shutdown();
                            break;
                        }
                        currentFrame = frame;
                        // Only a signal; the handler reads currentFrame whenever it runs.
                        frameHandler.sendEmptyMessage(0);
                        count += 1;
                    }
                } catch (Exception e) {
                    // Any exception, including one from a closed stream, is shown in a dialog
                    // whose OK finishes the activity.
                    statusMessage = e.toString();
                    frameHandler.sendEmptyMessage(500);
                    e.printStackTrace();
                }
            }
        };
        connectThread.start();
    } // !startStream

    /**
     * Message codes: 0 is a new frame, -2 asks for a login, -1 shows a long toast, 1 a short
     * toast, and 500 an error dialog that finishes the activity on OK.
     */
    Handler frameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // The target is the layout less 4 pixels on each axis, but a frame larger than
                // that on an axis gets the full layout size there instead.
                int targetWidth = mainLayout.getWidth() - 4;
                int targetHeight = mainLayout.getHeight() - 4;
                int imgWidth = currentFrame.getWidth();
                int imgHeight = currentFrame.getHeight();
                if (imgWidth > targetWidth)
                    targetWidth = mainLayout.getWidth();
                if (imgHeight > targetHeight)
                    targetHeight = mainLayout.getHeight();
                // Compares aspect ratios by cross-multiplying. A 640x480 frame in a 1076x796
                // target gives 1076*480 > 640*796, so height limits and the view is 640*796/480 =
                // 1061 wide by 796 high; otherwise width limits and height follows.
                if (targetWidth * imgHeight > imgWidth * targetHeight) {
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                            imgWidth * targetHeight / imgHeight, targetHeight);
                    liveImage.setLayoutParams(p);
                } else {
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                            targetWidth, imgHeight * targetWidth / imgWidth);
                    liveImage.setLayoutParams(p);
                }
                liveImage.setImageBitmap(currentFrame);
                break;
            case -2:
                showLoginDialog();
                break;
            case -1:
                Toast.makeText(OtherLivePage.this, statusMessage,
                        Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(OtherLivePage.this, statusMessage,
                        Toast.LENGTH_SHORT).show();
                break;
            case 500:
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            OtherLivePage.this);
                    builder.setMessage(statusMessage).setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    };

    /**
     * Rebuilds the command lists from the camera's eight alias/command pairs, skipping incomplete
     * ones; onCreateOptionsMenu reads the result.
     */
    private void loadOptions() { // loadOptions // Camera
        optionLabels.clear();
        optionCommands.clear();
        addOption(camera.aliasFunction1, camera.commandFunction1);
        addOption(camera.aliasFunction2, camera.commandFunction2);
        addOption(camera.aliasFunction3, camera.commandFunction3);
        addOption(camera.aliasFunction4, camera.commandFunction4);
        addOption(camera.aliasFunction5, camera.commandFunction5);
        addOption(camera.aliasFunction6, camera.commandFunction6);
        addOption(camera.aliasFunction7, camera.commandFunction7);
        addOption(camera.aliasFunction8, camera.commandFunction8);
    } // !loadOptions

    /**
     * A dialog that cannot be cancelled: OK starts a new stream with the typed credentials, and
     * Cancel finishes the activity. It opens on message -2, which readFrame sends on a 401
     * response.
     */
    private void showLoginDialog() {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle("Camera Login/Pass");
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(20, 0, 20, 0);
        final EditText usernameInput = new EditText(this);
        usernameInput.setHint(R.string.login_username);
        usernameInput.setTextAppearance(this,
                android.R.attr.textAppearanceMedium);
        linearLayout.addView(usernameInput, p);
        final EditText passwordInput = new EditText(this);
        passwordInput.setHint(R.string.login_password);
        passwordInput.setTextAppearance(this,
                android.R.attr.textAppearanceMedium);
        // The password variation masks the typed text.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        linearLayout.addView(passwordInput, p);
        b.setView(linearLayout);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startStream(usernameInput.getText().toString(), passwordInput
                        .getText().toString());
            }
        });
        b.setNegativeButton(R.string.all_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
        b.show();
    }

    /**
     * Shutting the session down and clearing streaming end the read loop, then the activity
     * returns RESULT_OK and finishes. If shutdown throws, the exception is printed and streaming
     * keeps its value.
     */
    private void stopStream() { // stopStream
        try {
            httpSession.shutdown();
            streaming = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setResult(RESULT_OK, getIntent());
        finish();
    } // !stopStream

    /**
     * Collects every store cell of type 4, 8 or 5 into optionItems and binds them to the inflated
     * list. It runs on each Options choice, so the list reflects the store at that moment.
     */
    public void buildOptionsDialog() {
        optionItems.clear();
        optionsLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.alert_dialog_options, null);
        ListView myListView = (ListView) optionsLayout
                .findViewById(R.id.list_option);

        int i = 256;

        for (Map.Entry<String, WeatherCell> c : AppConfig.store.cells.entrySet()) {
            WeatherCell item = c.getValue();
            if (item.type == 4 || item.type == 8 || item.type == 5) {
                i++;
                optionItems.add(item);
            }
        }
        OptionsAdapter options = new OptionsAdapter(this, optionItems);
        myListView.setAdapter(options);
        myListView.setOnItemClickListener(this);
    }

    String commandUrlBase;

    /**
     * Parsed from camera.cameraUrl in onCreate; port falls back to the scheme default.
     */
    String host;
    int port;
    private String protocol;

    @Override
    public void onCreate(Bundle savedInstanceState) { // onCreate
        super.onCreate(savedInstanceState);

        Display display = getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        // Portrait is requested only when modeInvalid is 0; if the display is still wider than
        // tall at this point, onCreate returns early without a layout or a stream.
        if (AppConfig.modeInvalid == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (w > h)
                return;

        }

        // Expects a "live" bundle whose id_item names a store cell, and the cast expects that cell
        // to be a Camera.
        Bundle extras = getIntent().getBundleExtra("live");

        String id_item = extras.getString("id_item");
        camera = (Camera) AppConfig.store.cells.get(id_item);

        setContentView(R.layout.live);

        liveImage = (ImageView) findViewById(R.id.imageViewLive);
        mainLayout = findViewById(R.id.mainLive);

        setTitle(camera.name);
        loadOptions(); // fills option labels and commands
        try { // onCreate.try

            streamUrl = new URL(camera.cameraUrl);

            host = streamUrl.getHost();
            port = streamUrl.getPort();
            protocol = streamUrl.getProtocol();
            if (port < 0) {
                port = streamUrl.getDefaultPort();
            }
            String userInfo = streamUrl.getUserInfo();
            // Missing user info becomes ":", which splits into two empty strings; user info with
            // no colon splits into one part, and both cases start the stream with empty
            // credentials.
            if (userInfo == null) {
                userInfo = ":";
            }
            String[] pair = userInfo.split(":", 2);
            String user = "";
            String pass = "";
            if (pair.length == 2) {
                user = pair[0];
                pass = pair[1];
                if (user == null) {
                    user = "";
                }
                if (pass == null) {
                    pass = "";
                }
            }
            startStream(user, pass);
        } catch (MalformedURLException e) {
            // A malformed URL starts no stream and shows a dialog whose OK finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("url is wrong formed ").setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setResult(RESULT_OK, getIntent());
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            e.printStackTrace();
        }

    } // !onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends connectThread when the activity goes without Back or Stop, e.g. on a rotation.
        streaming = false;
        // Null until startStream's thread has created it.
        if (httpSession != null)
            httpSession.shutdown();
    }

    // Reads the next JPEG frame from the MJPEG stream
    private Bitmap readFrame(int frameCount) throws IOException {
        // Scans up to 1000 header bytes for the start marker, parses Content-Length from them, and
        // reads up to that many bytes as the frame. Returns null when no frame is found or
        // decoding fails. statusString keeps the raw header text for error messages on the first
        // read.
        char[] statusString = new char[1000];

        try {
            // Markers in the stream
            mjpegStream.mark(1601000);
            // Scan the header for the start of frame marker
            byte[] buf = new byte[1000];
            // next is the write position in buf, and bnext counts the marker bytes matched in a
            // row.
            int next = 0;
            int contentLength = -1;
            int bnext = 0;
            while (next < buf.length) {
                byte b = (byte) mjpegStream.read();
                buf[next] = b;
                statusString[next] = (char) b;
                // A mismatch resets the match count; e.g. the bytes FF 00 FF D8 match on the last
                // two.
                if (b == jpegStartMarker[bnext]) {
                    if (++bnext == jpegStartMarker.length) {
                        // Extract params from the header
                        contentLength = parseContentLength(buf);
                        break;
                    }
                } else {
                    bnext = 0;
                }
                next++;
            }
            // Frame was found
            if (contentLength != -1) {
                // A short "Live" toast appears on every 20th frame, at counts 19, 39 and so on.
                if (frameCount % 20 == 19) {
                    statusMessage = "Live";
                    frameHandler.sendEmptyMessage(1);
                }
                // Read frames from the content-length number of bytes
                byte[] jpeg = new byte[contentLength];
                // The scan already consumed the two marker bytes, so they are written back first;
                // the array size counts them.
                jpeg[0] = jpegStartMarker[0];
                jpeg[1] = jpegStartMarker[1];
                // Bytes 2 to 5 are copied without checking for the end marker; that check starts
                // at index 6.
                jpeg[2] = (byte) mjpegStream.read();
                jpeg[3] = (byte) mjpegStream.read();
                jpeg[4] = (byte) mjpegStream.read();
                jpeg[5] = (byte) mjpegStream.read();
                bnext = 0;
                // Stops at the end marker or after contentLength bytes, whichever comes first;
                // bytes after an early end stay zero.
                for (int i = 6; i < contentLength; ++i) {
                    jpeg[i] = (byte) mjpegStream.read();
                    if (jpeg[i] == jpegEndMarker[bnext]) {
                        if (++bnext == jpegEndMarker.length) {
                            break;
                        }
                    } else {
                        bnext = 0;
                    }
                }
                Bitmap frame = BitmapFactory.decodeStream(new ByteArrayInputStream(
                        jpeg));
                // A frame that does not decode ends the stream with an "End" toast.
                if (frame == null) {
                    statusMessage = "End";
                    frameHandler.sendEmptyMessage(1);
                }
                return frame;
            }
            // No frame start found; on the first read the header holds the
            // server's error response
            else if (frameCount == 0) {
                // Only the first read looks for HTTP error text: 401 opens the login dialog, 404
                // toasts its status, and anything else toasts the first 30 characters, then the
                // activity stops.
                String msg = new String(statusString);
                if (msg.indexOf("401 Unauthorized") >= 0) {
                    frameHandler.sendEmptyMessage(-2);
                    return null;
                } else if (msg.indexOf("404 Not Found") >= 0)
                    statusMessage = "404 Not Found";
                else
                    statusMessage = msg.substring(0, 30);
                frameHandler.sendEmptyMessage(-1);
                stopStream();
            } else {
                // A missing marker after the first frame is treated as the end of the stream.
                statusMessage = "End";
                frameHandler.sendEmptyMessage(1);
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so that startStream's catch shows the error dialog.
            throw (e);
        }
    }

    // Determines the content length of the MJPEG frame
    private int parseContentLength(byte[] headerBytes) throws IOException {
        // Properties treats ':' as a key/value separator, so a header line "Content-Length: 12345"
        // yields 12345. If the header is missing, parseInt throws NumberFormatException, which
        // reaches startStream's catch.
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        props.load(headerIn);
        return Integer.parseInt(props.getProperty(contentLengthHeader));
    }

    /**
     * Cleared by stopStream and onDestroy, so the read loop ends after the current frame.
     */
    boolean streaming = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.live_menu, menu);
        // The command submenu appears only when at least one complete alias/command pair was
        // loaded.
        if (optionLabels.size() > 0) {
            SubMenu sub = menu.addSubMenu(0, MENU_ID_LIVE_MAIN, 0, "option1");
            sub.setIcon(R.drawable.navig);
            for (int i = 0; i < optionLabels.size(); i++)
                sub.add(0, MENU_ID_LIVE_BASE + i, 0, optionLabels.get(i));
        }
        return true;
    }

    /**
     * Set before a message code is sent; the handler shows whatever it holds when it runs.
     */
    private String statusMessage = "";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_live_stop) {
            stopStream();
            return true;
        }
        if (item.getItemId() == R.id.item_live_options) {
            optionsDialog = new Dialog(this);
            buildOptionsDialog();
            optionsDialog.setContentView(optionsLayout);
            optionsDialog.setTitle("Options");
            optionsDialog.show();
            return true;
        }

        // Ids from the base up to base plus count map back to option indexes; e.g. with three
        // options, ids 32 to 34 are accepted.
        if (item.getItemId() < optionLabels.size() + MENU_ID_LIVE_BASE
                && item.getItemId() >= MENU_ID_LIVE_BASE) {
            int i = item.getItemId() - MENU_ID_LIVE_BASE;
            Toast.makeText(OtherLivePage.this, optionLabels.get(i),
                    Toast.LENGTH_SHORT).show();
            sendUrlCommand(optionCommands.get(i));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onDown(MotionEvent event) {
        return false;
    }

    public boolean onFling(MotionEvent startEvent, MotionEvent stopEvent,
            float velocityX, float velocityY) {
        // Horizontal takes priority when both axes pass; a right-to-left fling, where the start x
        // is greater, sends commandLeft. It returns false, so the event is not consumed.
        float dx = startEvent.getX();
        float ux = stopEvent.getX();
        float dy = startEvent.getY();
        float uy = stopEvent.getY();
        float flingDX = Math.abs(dx - ux);
        float flingVX = Math.abs(velocityX);
        float flingDY = Math.abs(dy - uy);
        float flingVY = Math.abs(velocityY);
        if ((flingVX > flingMinVelocity) && (flingDX > flingMinDistance)) {
            if (dx > ux)
                sendUrlCommand(camera.commandLeft);
            else
                sendUrlCommand(camera.commandRight);
        } else if ((flingVY > flingMinVelocity) && (flingDY > flingMinDistance)) {
            if (dy > uy)
                sendUrlCommand(camera.commandUp);
            else
                sendUrlCommand(camera.commandDown);
        }
        return false;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        optionsDialog.dismiss();
        // position indexes optionItems, which buildOptionsDialog filled in list order.
        sendCommand(optionItems.get(position));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so the default key handling, Back included, does
        // not run here.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            stopStream();
        return false;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int pointCount = event.getPointerCount();
        // A single touch that ends without a second finger acts as a swipe on its dominant axis:
        // moving right sends commandLeft and moving down sends commandDown. A tap with dx and dy
        // both 0 falls to the vertical branch and sends commandUp.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            // gestureState 0 means one finger; a second finger sets it to 1, so lifting the last
            // finger after a pinch sends no swipe.
            gestureState = 0;
            break;
        case MotionEvent.ACTION_UP:
            if (gestureState == 0) {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx > 0)
                        sendUrlCommand(camera.commandLeft);
                    else
                        sendUrlCommand(camera.commandRight);
                } else {
                    if (dy > 0)
                        sendUrlCommand(camera.commandDown);
                    else
                        sendUrlCommand(camera.commandUp);
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // The pinch starts when the second finger lands.
            if (pointCount == 2) {
                pinchStartDistance = pinchDistance(event);
                gestureState = 1;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (pointCount == 2) {
                // A larger gap between the fingers sends zoom in; a smaller or equal gap sends
                // zoom out.
                float d = pinchDistance(event) - pinchStartDistance;
                if (d > 0)
                    sendUrlCommand(camera.commandZoomIn);
                else
                    sendUrlCommand(camera.commandZoomOut);
            }
            break;
        }
        return true;
    }

    /**
     * Touch state that onTouchEvent keeps between the events of one gesture.
     */
    private float downX, downY, pinchStartDistance;

    private int gestureState;

    /**
     * Distance between the first two pointers; callers check that two pointers are present.
     */
    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Builds a session on a thread-safe connection manager, with HTTP on port 80 and HTTPS on 443
     * through TlsSocketFactory. load(null, null) creates an empty key store for that factory. Any
     * exception returns null.
     */
    public static HttpSession createHttpSession() {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);

            SSLSocketFactory sf = new TlsSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            // Requests use HTTP/1.1 with a UTF-8 content charset.
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);
            HttpSession session = new HttpSession(ccm, params);
            return session;
        } catch (Exception ex) {
            return null;
        }
    }

}
