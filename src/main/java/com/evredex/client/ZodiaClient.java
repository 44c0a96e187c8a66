/*
 * Logs in to a web service, loads the device's module, photo, camera and sensor data from it, and
 * talks to a device on the local network over UDP. setCredentials runs login, which stores the
 * device id and token that every later server query carries. initialize then loads icons, cameras,
 * photos, other photos and sensors in that order, passing the shared cells map through each XML
 * handler. isOnLocalNetwork finds the device with a UDP broadcast and records its address in
 * AppConfig.lanAddress, which sendControlCommand and loadSensors then use. Most configuration and
 * results live in static AppConfig fields shared across the app.
 */
package com.evredex.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evredex.IconStyleActivity;
import com.evredex.client.parser.CameraConfigHandler;
import com.evredex.client.parser.CameraRecordsHandler;
import com.evredex.client.parser.EventStateHandler;
import com.evredex.client.parser.ModuleHandler;
import com.evredex.model.AppConfig;
import com.evredex.model.WeatherCell;
import com.evredex.photo.Base64Encoder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ZodiaClient
{
  public ZodiaClient()
  {
  }

  /**
   * Builds the cache path and download URL from AppConfig values set by loadIconStyle, downloads
   * the file only when it is not already cached, and returns the decoded bitmap; returns null for
   * a null name or a file that cannot be decoded.
   */
  public static Bitmap loadIcon(String fileName)
  {
    if (fileName == null) {
      return null;
    }
    String localPath = AppConfig.cellCachePath + fileName;
    String remotePath = AppConfig.iconUrl + fileName;
    File cellFile = new File(localPath);
    if(cellFile.exists()==false)WeatherCell.downloadFile(remotePath, localPath);
    return BitmapFactory.decodeFile(localPath);
  }

  /**
   * Registers http on port 80 and https on port 443 with the default SSL factory behind a
   * thread-safe connection manager; any exception during setup falls back to a plain
   * DefaultHttpClient, so a client is always returned. Every call builds a new client.
   */
  public static HttpClient createHttpClient()
  {
    HttpClient httpclient;
    try {
      SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
      sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", sf, 443));

      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

      httpclient = new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
      httpclient = new DefaultHttpClient();
    }
    return httpclient;
  }

  /**
   * Returns the response body decoded as UTF-8, the literal text "ClientProtocolException" on a
   * protocol error, or null on any other failure, so callers must handle both null and that
   * marker. HttpGet is built outside the try, so a URL that still fails URI parsing throws
   * IllegalArgumentException to the caller.
   */
  public static String fetchUrl(String serviceUrl)
  {
    String result = null;

    // HttpGet rejects raw spaces in a URI, so "a b" becomes "a+b" before the request is built.
    serviceUrl = serviceUrl.replace(" ", "+");
    HttpGet httpget = new HttpGet(serviceUrl);
    try {
      HttpClient httpclient = createHttpClient();
      HttpResponse response = httpclient.execute(httpget);

      HttpEntity entity = response.getEntity();
      result = EntityUtils.toString(entity, "UTF8");
    } catch (ClientProtocolException e) {
      result = "ClientProtocolException";
      e.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  // Sends a raw HTTP GET and returns the response text read up to the JPEG start marker (at most 1000 bytes).
  public static String readMjpegFrame(String serverUrl)
  {
    String boundaryTag = null;
    Socket socket = null;
    try
    {
      URL url = new URL(serverUrl);
      InetAddress addr = InetAddress.getByName(url.getHost());
      int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
      SocketAddress sockaddr = new InetSocketAddress(addr, port);

      // An https link is read over TLS, and the certificate must name the link's host.
      socket = url.getProtocol().equals("https") ? SSLSocketFactory.getSocketFactory().createSocket() : new Socket();
      int timeoutConnection = 10000;
      socket.connect(sockaddr, timeoutConnection);
      // A host-name mismatch throws an SSLException here, which the catch below turns into a null
      // result.
      if (socket instanceof SSLSocket) SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(url.getHost(), (SSLSocket) socket);

      String command = "GET " + url.getFile() + " HTTP/1.1\r\n";

      // The Host header always carries the port, for example "Host: cam:443".
      command = command + "Host: " + url.getHost() + ":" + port + "\r\n";

      String userCredentials = url.getUserInfo();
      if ((userCredentials != null) && (!userCredentials.equalsIgnoreCase(""))) {
        String encoding = Base64Encoder.encode(userCredentials.getBytes());
        command = command + "Authorization: Basic " + encoding + "\r\n";
      }

      command = command + "Connection: keep-alive\r\n\r\n";

      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
        socket.getOutputStream()));
      out.write(command);
      out.flush();

      InputStream inputStream = socket.getInputStream();
      int step = 0;

      inputStream.mark(1600000);
      byte[] buf = new byte[1000];
      char[] cBuf = new char[1000];

      // 0xFF 0xD8 written as signed bytes.
      byte[] jpeg = { -1, -40 };
      byte[] contentEnd = { -1, -39 };

      int boundaryStep = 0;
      int length = buf.length;
      // boundaryStep counts consecutive marker bytes matched so far and resets on a mismatch. If
      // the marker occupies indexes 9 and 10, length becomes 10 + 1 - 2 = 9, so the returned text
      // stops before the marker; if no marker appears in 1000 bytes, all 1000 are kept.
      for (int c = 0; c < buf.length; c++) {
        buf[c] = ((byte)inputStream.read());
        // Each byte becomes one char with sign extension, so only ASCII header text reads as
        // expected.
        cBuf[c] = ((char)buf[c]);
        step = jpeg[boundaryStep];
        if (buf[c] == step) {
          boundaryStep++;
          if (boundaryStep == jpeg.length) { length = c + 1 - jpeg.length; break; }
        } else {
          boundaryStep = 0;
        }
      }
      boundaryTag = String.valueOf(cBuf, 0, length);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      // The socket is closed after one read, so every call opens a new connection even though
      // keep-alive is requested.
      try { if (socket != null) socket.close(); } catch (IOException e) { }
    }
    return boundaryTag;
  }

  /**
   * Blocks until a datagram arrives or the socket timeout expires, in which case the timeout
   * exception propagates. A reply counts only if its text contains deviceId, so login must have
   * set deviceId first; on a match the sender's address becomes AppConfig.lanAddress and 1 is
   * returned, otherwise 0.
   */
  int receiveReply(DatagramSocket cellularSocket, byte[] buf)
    throws IOException
  {
    DatagramPacket reply = new DatagramPacket(buf, buf.length);
    cellularSocket.receive(reply);
    String replyText = new String(reply.getData());
    if (replyText.indexOf(this.deviceId) > -1) {
      AppConfig.lanAddress = reply.getAddress().getHostAddress();
      return 1;
    }
    return 0;
  }

  /**
   * actionTag and actionValue are joined with no separator, so the tag must carry any separator it
   * needs. The millisecond timestamp makes each URL distinct. When isWan is true the stored WAN
   * and LAN addresses are appended; a null isWan throws on unboxing.
   */
  public String setDeviceAction(String actionTag, String actionValue, Boolean isWan) {
    String url = "https://" + AppConfig.serverHost + "/m/set_iphone.php?action=" + 
      actionTag + actionValue + 
      "&token=" + this.token + 
      "&device=" + this.deviceId + 
      "&time=" + System.currentTimeMillis();
    if (isWan.booleanValue()) url = url + "&ip_wan=" + AppConfig.wanAddress + "&ip_lan=" + AppConfig.lanAddress;
    return fetchUrl(url);
  }

  /**
   * Sends a command 11 packet once to UDP port 49999 at AppConfig.lanAddress, which discoverDevice
   * must have set; no reply is awaited and failures are only printed.
   */
  public void sendControlCommand(long first, long second, long third, long fourth)
  {
    try {
      byte[] buf = buildControlPacket(11, first, second, third, fourth);
      DatagramSocket cellularSocket = new DatagramSocket();
      DatagramPacket setControlPacket = new DatagramPacket(buf, buf.length, 
        InetAddress.getByName(AppConfig.lanAddress), 49999);
      cellularSocket.send(setControlPacket);
      cellularSocket.close();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }  

  /**
   * login and password are set by setCredentials; deviceId and token are filled by login() and
   * sent with every server query.
   */
  public String login = null;
  public String password = null;
  public String deviceId = null;
  public String token = null;

  /**
   * Replaced by loadCameras, then handed to each later XML handler, which may update it and hand
   * it back.
   */
  public Map<String, WeatherCell> cells = null;

  /**
   * The result of login() is discarded, so a failed login leaves deviceId and token unchanged;
   * callers must check them.
   */
  public void setCredentials(String userName, String myPassword, Context context) {
    this.login = userName;
    this.password = myPassword;
    login();
  }

  /**
   * The photo, thumbnail and video base URLs are set before parsing, even if parsing then fails.
   * The refreshing flag is passed to the handler unchanged. A null response returns without
   * changing anything.
   */
  public void loadPhotos(boolean refreshing)
  {
    String url = "https://" + AppConfig.serverHost + "/m/get_xml_photo.php?token=" + this.token + "&device=" + this.deviceId + "&time=" + System.currentTimeMillis();
    String response = fetchUrl(url);
    if (response == null) return;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try
    {
      SAXParser saxParser = factory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();
      CameraRecordsHandler xmlHandler = new CameraRecordsHandler();
      xmlHandler.devices = this.cells;
      xmlHandler.refreshing = refreshing;

      AppConfig.photoUrl = ("https://" + AppConfig.serverHost + "/m/cameraGet.php?device=" + this.deviceId);
      AppConfig.thumbnailUrl = ("http://" + AppConfig.serverHost + "/evredex/zhandler/cameraGet.php?device=" + this.deviceId);
      AppConfig.videoUrl = ("http://" + AppConfig.serverHost + "/videoClient/");

      xmlReader.setContentHandler(xmlHandler);
      InputSource inputSource = new InputSource(new StringReader(response));
      xmlReader.parse(inputSource);
      this.cells = xmlHandler.devices;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Order matters: loadIcons sets the cache paths used for icons, loadCameras replaces cells, and
   * the next three loaders add to that map. Only loadSensors' success decides the result.
   */
  public boolean initialize(Context context) {
    loadIcons(context);
    loadCameras();
    loadPhotos(false);
    loadOtherPhotos();
    return loadSensors(context);
  }

  // 70-byte packet: "ZSIG" header, command at offset 5, four 32-bit big-endian values from offset 50.
  byte[] buildControlPacket(int cmd, long first, long second, long third, long fourth) {
    byte[] buf = new byte[70];
    buf[0] = 90;
    buf[1] = 83;
    buf[2] = 73;
    buf[3] = 71;
    buf[5] = (byte)cmd;
    buf[50] = ((byte)(int)(first >> 24 & 0xFF));
    buf[51] = ((byte)(int)(first >> 16 & 0xFF));
    buf[52] = ((byte)(int)(first >> 8 & 0xFF));
    buf[53] = ((byte)(int)(first & 0xFF));
    buf[54] = ((byte)(int)(second >> 24 & 0xFF));
    buf[55] = ((byte)(int)(second >> 16 & 0xFF));
    buf[56] = ((byte)(int)(second >> 8 & 0xFF));
    buf[57] = ((byte)(int)(second & 0xFF));
    buf[58] = ((byte)(int)(third >> 24 & 0xFF));
    buf[59] = ((byte)(int)(third >> 16 & 0xFF));
    buf[60] = ((byte)(int)(third >> 8 & 0xFF));
    buf[61] = ((byte)(int)(third & 0xFF));
    buf[62] = ((byte)(int)(fourth >> 24 & 0xFF));
    buf[63] = ((byte)(int)(fourth >> 16 & 0xFF));
    buf[64] = ((byte)(int)(fourth >> 8 & 0xFF));
    buf[65] = ((byte)(int)(fourth & 0xFF));
    return buf;
  }

  /**
   * The push token is requested only while AppConfig holds none, then cached there; when present
   * it and androidId are appended to the query. A response "1234:abcd" sets deviceId "1234" and
   * token "abcd" and returns 0. A null response returns 5. An empty response, or one with no colon
   * (including the "ClientProtocolException" marker), returns 2. Fields after a second colon are
   * ignored.
   */
  public int login()
  {
    String url = "https://" + AppConfig.serverHost + "/m/get_iphone.php?login=" + Uri.encode(this.login) + "&password=" + Uri.encode(this.password);

    if (AppConfig.pushToken == null) AppConfig.pushToken = FirebaseInstanceId.getInstance().getToken();
    if (AppConfig.pushToken != null) {
      url = url + "&androidDevice=" + AppConfig.pushToken;
      url = url + "&androidId=" + AppConfig.androidId;
    }
    String response = fetchUrl(url);

    if (response == null)
      return 5;
    if (response.equals("")) {
      return 2;
    }
    String[] tokens = response.split(":");
    if (tokens.length < 2) return 2;
    this.deviceId = tokens[0];
    this.token = tokens[1];
    return 0;
  }

  /**
   * loadIconStyle must run first because loadIcon builds its paths from the style it selects.
   */
  public void loadIcons(Context context)
  {
    loadIconStyle(context);

    AppConfig.bitmapFolderLight = loadIcon("folderLight.png");
    AppConfig.bitmapFolderBack = loadIcon("folderBK.png");
    AppConfig.bitmapBadgeRed = loadIcon("AndroidNumberRed.png");
    AppConfig.bitmapBadgeBlue = loadIcon("AndroidNumberBlue.png");
    AppConfig.bitmapBadgeYellow = loadIcon("AndroidNumberYellow.png");

    IconStyleActivity.prepareIconPreviews();
  }

  /**
   * Unlike the other loaders, this one does not pass the existing map in; it replaces cells with
   * the handler's new map, and only after a successful parse. That is why initialize runs it
   * before the other loaders.
   */
  public void loadCameras() {
    String url = "https://" + AppConfig.serverHost + "/m/get_xml.php?token=" + this.token + "&device=" + this.deviceId;
    String response = fetchUrl(url);
    if (response == null) return;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try
    {
      SAXParser saxParser = factory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();
      ModuleHandler xmlHandler = new ModuleHandler();
      xmlReader.setContentHandler(xmlHandler);
      InputSource inputSource = new InputSource(new StringReader(response));
      xmlReader.parse(inputSource);

      this.cells = xmlHandler.devices;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The server's reply is accepted only if it is all digits and greater than 1. For example, "4"
   * sets the count to 4 and reads the saved index (default 6), clamping it to 4. A reply of "1", a
   * non-numeric reply, or no reply resets the index to 1 and the count to 0.
   */
  public void loadIconStyle(Context context)
  {
    String url = "http://" + AppConfig.serverHost + "/m/style_iphone_icon_number.php";
    String response = fetchUrl(url);
    if ((response != null) && response.matches("\\d+") && (Integer.parseInt(response) > 1)) {
      AppConfig.iconStyleCount = Integer.parseInt(response);
      AppConfig.iconStyleIndex = context.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).getInt("style_icon_index", 6);
      if (AppConfig.iconStyleIndex > AppConfig.iconStyleCount) {
        AppConfig.iconStyleIndex = AppConfig.iconStyleCount;
      }
    }
    else {
      AppConfig.iconStyleIndex = 1;
      AppConfig.iconStyleCount = 0;
    }
    // The cache directory and URLs include the style index and the density, so each style keeps
    // its own cache; for example, tempDirectory + "_hd_3".
    if (AppConfig.highDensity) {
      AppConfig.cellCachePath = (AppConfig.tempDirectory + "_hd_" + AppConfig.iconStyleIndex);
      AppConfig.iconUrl = ("http://" + AppConfig.serverHost + "/evredex/zodiaWeb/icon" + AppConfig.iconStyleIndex + "/240pix/");
      AppConfig.grayIconUrl = ("http://" + AppConfig.serverHost + "/evredex/zodiaWeb/icon" + AppConfig.iconStyleIndex + "/240pix_gray/");
    } else {
      AppConfig.cellCachePath = (AppConfig.tempDirectory + "_normal_" + AppConfig.iconStyleIndex);
      AppConfig.iconUrl = ("http://" + AppConfig.serverHost + "/evredex/zodiaWeb/icon" + AppConfig.iconStyleIndex + "/120pix/");
      AppConfig.grayIconUrl = ("http://" + AppConfig.serverHost + "/evredex/zodiaWeb/icon" + AppConfig.iconStyleIndex + "/120pix_gray/");
    }
  }

  /**
   * Same flow as loadPhotos but with CameraConfigHandler, whose cameras field carries the shared
   * map in and out.
   */
  public void loadOtherPhotos()
  {
    String url = "https://" + AppConfig.serverHost + "/m/get_xml_other_photo.php?token=" + this.token + "&device=" + this.deviceId + "&time=" + System.currentTimeMillis();

    String response = fetchUrl(url);
    if (response == null) return;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try
    {
      SAXParser saxParser = factory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();
      CameraConfigHandler xmlHandler = new CameraConfigHandler();
      xmlHandler.cameras = this.cells;

      xmlReader.setContentHandler(xmlHandler);
      InputSource inputSource = new InputSource(new StringReader(response));
      xmlReader.parse(inputSource);
      this.cells = xmlHandler.cameras;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * On the local network sensors.xml is fetched straight from the device; otherwise the server is
   * queried with token and device. computeStates runs only after a complete parse. Returns false
   * for no response or a parse failure, true otherwise.
   */
  public boolean loadSensors(Context context) {
    String url = null;
    if (isOnLocalNetwork(context))
      url = "http://" + AppConfig.lanAddress + "/sensors.xml" + "?t=" + System.currentTimeMillis();
    else
      url = "https://" + AppConfig.serverHost + "/m/get_xml_sensors.php?token=" + this.token + "&device=" + this.deviceId + "&time=" + System.currentTimeMillis();
    String response = fetchUrl(url);
    if (response == null) return false;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try
    {
      SAXParser saxParser = factory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();
      EventStateHandler xmlHandler = new EventStateHandler();
      xmlHandler.devices = this.cells;

      xmlReader.setContentHandler(xmlHandler);
      InputSource inputSource = new InputSource(new StringReader(response));
      xmlReader.parse(inputSource);
      xmlHandler.computeStates();
      this.cells = xmlHandler.devices;
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  // Broadcasts a discovery packet on the LAN and waits for the device to answer with its id.
  boolean discoverDevice()
  {
    try
    {
      byte[] buf = buildControlPacket(8, 1L, 2L, 3L, 4L);

      DatagramSocket cellularSocket = new DatagramSocket();

      cellularSocket.setSoTimeout(1000);
      DatagramPacket out = new DatagramPacket(buf, buf.length, 
        InetAddress.getByName(AppConfig.discoveryAddress), 49999);
      cellularSocket.send(out);
      for (int step = 0; step < 10; step++)
      {
        int status = receiveReply(cellularSocket, buf);
        switch (status)
        {
        case 1:
          cellularSocket.close();
          return true;
        case 2:
          cellularSocket.close();
          return false;
        }
      }
      cellularSocket.close();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Discovery reruns only when the local address is null or differs from the last one seen. Two
   * calls on the same Wi-Fi address therefore cause one broadcast, and the second call returns the
   * cached flag. On mobile data no broadcast is sent and the result is false.
   */
  public boolean isOnLocalNetwork(Context context) {
    String localIpAddress = getLocalIpAddress();
    if ((localIpAddress == null) || (!localIpAddress.equals(AppConfig.lastLocalAddress))) {
      AppConfig.lastLocalAddress = localIpAddress;

      if (isOnMobileData(context))
        AppConfig.onLocalNetwork = false;
      else
        AppConfig.onLocalNetwork = discoverDevice();
    }
    return AppConfig.onLocalNetwork;
  }

  /**
   * Returns the first non-loopback address in interface enumeration order, which may be IPv6, or
   * null when none exists or enumeration fails.
   */
  String getLocalIpAddress() {
    try {
      Enumeration en = NetworkInterface.getNetworkInterfaces();
      while (en.hasMoreElements()) {
        NetworkInterface intf = (NetworkInterface)en.nextElement();
        Enumeration enumIpAddr = intf.getInetAddresses();
        while (enumIpAddr.hasMoreElements()) {
          InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            return inetAddress.getHostAddress();
          }
        }
      }
    }
    catch (SocketException ex)
    {
    }
    return null;
  }

  /**
   * True when there is no active network or the active one is not Wi-Fi, so any other network type
   * also counts as mobile data.
   */
  boolean isOnMobileData(Context context) {
    ConnectivityManager cm = 
      (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isCellular = (activeNetwork == null) || 
      (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI);

    return isCellular;
  }
}
