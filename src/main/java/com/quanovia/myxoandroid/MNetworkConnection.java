/*
 * Static networking helpers for the native layer: connectivity and Wi-Fi queries, asynchronous
 * HTTP POST and download, and control of a single TCP server and a single TCP client. init must
 * run first, because it sets the Context that the system-service queries use and creates the
 * parameter list that addPostParameter fills and postWithUrl takes over. Each HTTP request runs on
 * its own thread and delivers its result through native callbacks, which are called while holding
 * MainActivity's mMainThreadLock so they are serialized with the lock's other holders. Creating a
 * TCP server or client first closes any active one.
 */
package com.quanovia.myxoandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class MNetworkConnection {
	/**
	 * Public event codes numbered 0 to 6; this class does not read them itself.
	 */
	public final static int kTCPSTATE_NONE = 0;
	public final static int kTCPSTATE_CONNECT_SUCCESS = 1;
	public final static int kTCPSTATE_CONNECT_TERMINATED = 2;
	public final static int kTCPSTATE_CONNECT_FAILED = 3;
	public final static int kTCPSTATE_CONNECT_ERROR_CLIENTMAX = 4;
	public final static int kTCPSTATE_STREAM_READ_AVAILABLE = 5;
	public final static int kTCPSTATE_STREAM_WRITE_AVAILABLE = 6;

	
	private static String TAG = "MYXO";

	/**
	 * Null until init; isNetConnect and the Wi-Fi methods dereference it.
	 */
	private static Context sContext;
	private static String sPostUrl;
	/**
	 * Body of the latest POST response; it is reset to empty before each request, so a failure
	 * before any body is read reports "".
	 */
	private static String sPostResult;
	private static List<NameValuePair> sPostParams;
	
	private static MTCPServer sTCPServer;
	private static MTCPClient sTCPClient;
	
	public static void init(final Context c){
		sContext = c;
		sPostParams = new ArrayList<NameValuePair>();
	}
	
	public static void addPostParameter(String key , String param){
		// Parameters accumulate until the next postWithUrl takes them, and a repeated key becomes
		// a separate form field.
		sPostParams.add(new BasicNameValuePair(key, param));
	}
	
	public static boolean isNetConnect() {
		ConnectivityManager connManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// No active network counts as not connected.
		return ((connManager.getActiveNetworkInfo() != null) ? connManager.getActiveNetworkInfo().isAvailable() : false);
	}
	
	
	public static String getLocalHostIp() {
	    String ipaddress = "";
	    try {
	        // Returns the first non-loopback IPv4 address in interface order, or "" if there is
	        // none or the enumeration fails.
	        Enumeration<NetworkInterface> en = NetworkInterface
	            .getNetworkInterfaces();
	        while (en.hasMoreElements()) {
	            NetworkInterface nif = en.nextElement();
	            Enumeration<InetAddress> inet = nif.getInetAddresses();
	            while (inet.hasMoreElements()) {
	                InetAddress ip = inet.nextElement();
	                if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
	                    ipaddress = ip.getHostAddress();
	                    return ipaddress;
	                }
	            }
	        }
	    } catch (SocketException e) {
	        Log.e(TAG , "获取本地ip地址失败");
	        e.printStackTrace();
	    }
	    return ipaddress;
	}
	
	
	public static String getWifiSSID(){
		 WifiManager wifi = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
		 String ssid = wifi.getConnectionInfo().getSSID();
		 // The SSID can come back wrapped in quotes, so "\"MyWifi\"" is returned as MyWifi.
		 if(ssid.startsWith("\"") && ssid.endsWith("\"")){
			 ssid = ssid.substring(1, ssid.length() - 1);
		 }
		 return ssid;
	}
	
	public static String getWifiBSSID(){
		WifiManager wifi = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
		 return wifi.getConnectionInfo().getBSSID();
	}
	
	
	public static void postWithUrl(String url) {
		MNetworkConnection.sPostUrl = url;
		// Each post sends and clears its own parameters; later ones go to the next post.
		final List<NameValuePair> params = sPostParams;
		sPostParams = new ArrayList<NameValuePair>();
		// The method returns at once; the outcome arrives later through postSuccessNative or
		// postFailedNative.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					sPostResult = "";
					
					HttpClient httpClient = new DefaultHttpClient();
					// The 4000 ms limit applies to opening the connection, not to reading the
					// response.
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
					
					HttpPost httpPost = new HttpPost(url);
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					
					HttpResponse httpResponse = httpClient.execute(httpPost);
					params.clear();
					sPostResult = EntityUtils.toString(httpResponse.getEntity(),"utf-8"); 
					
					Log.d(TAG, "---- other lock main thread ----");
					// The lock is taken only after the body has been read, so network waiting
					// never holds it.
					MainActivity.mMainAct.mMainThreadLock.lock();
					Log.d(TAG, "---- success locked ----");

					// A status other than 200 still passes the response body, to the failure
					// callback.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						MNetworkConnection.postSuccessNative(sPostResult);
					} else {
						MNetworkConnection.postFailedNative(sPostResult);
					}
					Log.d(TAG, "---- other unlock main thread ----");
					MainActivity.mMainAct.mMainThreadLock.unlock();
				} catch (UnsupportedEncodingException e) {
					Log.w(TAG, "POST error! UnsupportedEncodingException\n");
				} catch (IOException e) {
					Log.w(TAG, "POST error! IOException\n");
					// On an I/O failure the failure callback receives whatever sPostResult holds,
					// normally the empty string.
					MainActivity.mMainAct.mMainThreadLock.lock();
					MNetworkConnection.postFailedNative(sPostResult);
					MainActivity.mMainAct.mMainThreadLock.unlock();
				} finally {
					Log.w(TAG, "POST error!\n");
				}
			}
		}).start();
	}

	public static void downloadFileWithURL(String url) {
		MNetworkConnection.sPostUrl = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL sourceUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) sourceUrl.openConnection();
					conn.connect();
					// The lock is taken after connect and held while the body is read and the
					// callback runs.
					MainActivity.mMainAct.mMainThreadLock.lock();

					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
						// getContentLength gives -1 when the length is unknown, so a download with
						// no declared length, or an empty one, is reported as failed.
						int fileSize = conn.getContentLength();
						if (fileSize <= 0) {
							Log.w(TAG, "GET error! get file size\n");
							MNetworkConnection.downloadFileFailedNative("");
							MainActivity.mMainAct.mMainThreadLock.unlock();
							return;
						}
						
						InputStream inputStream = conn.getInputStream();
					
						ByteArrayOutputStream received = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int locOfData = 0;
						int numOfRead = inputStream.read(buffer);

						while (numOfRead > 0) {
							if (locOfData < fileSize) {
								// never copy past the announced content length
								received.write(buffer, 0, Math.min(numOfRead, fileSize - locOfData));
							} else {
								Log.e(TAG, "Error! Java::MNetworkConnection::downloadFileWithURL()\n");
							}
							// Counts every byte read, including any beyond fileSize, so extra data
							// fails the check below.
							locOfData += numOfRead;
							numOfRead = inputStream.read(buffer);
						}
						
						// With fileSize 2500, reads of 1024, 1024 and 452 end at 2500 and succeed;
						// a short body or one of 2600 bytes throws and goes to the failure
						// callback.
						if (locOfData != fileSize) {
							Log.e(TAG, "Error! Java::MNetworkConnection::downloadFileWithURL() locOfData != fileSize\n");
							throw new IOException("locOfData != fileSize");
						}
						
						Log.d(TAG, String.format("Java::downloadFileWithURL size:%d locOfData:%d", fileSize, locOfData));
						byte[] data = received.toByteArray();
						MNetworkConnection.downloadFileSuccessNative(data, data.length);
						inputStream.close();
					}else{
						MNetworkConnection.downloadFileFailedNative("");
					}
					MainActivity.mMainAct.mMainThreadLock.unlock();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// The exception may come before the lock was taken (during connect) or after
					// (while reading), so the lock is taken only if needed and then released once.
					if (!MainActivity.mMainAct.mMainThreadLock.isHeldByCurrentThread()) {
						MainActivity.mMainAct.mMainThreadLock.lock();
					}
					MNetworkConnection.downloadFileFailedNative("");
					MainActivity.mMainAct.mMainThreadLock.unlock();
				}
			}
		}).start();
	}

	public static boolean createTCPServer(){
		Log.d(TAG , "MNetworkConnection::createServer()");
		// Only one server exists at a time, so an active one is closed before it is replaced.
		if (MNetworkConnection.isTCPServerActive()) {
			MNetworkConnection.closeTCPServer();
		}
		sTCPServer = new MTCPServer(60);
		// A null serverSocket means the socket could not be opened; the object is dropped so
		// isTCPServerActive stays false.
		if (sTCPServer.serverSocket == null) {
			sTCPServer = null;
			return false;
		}
		sTCPServer.start();
		return true;
	}
	
	public static void closeTCPServer(){
		if (isTCPServerActive()) {
			Log.d(TAG ,"MNetworkConnection::closeServer()");
			sTCPServer.close();
			sTCPServer = null;
		}
	}
	
	public static int getTCPServerSocketPort(){
		if(!isTCPServerActive()){
			// -1 signals that no server exists.
			return -1;
		}
		return sTCPServer.getPort();
	}
	
	public static boolean isTCPServerActive(){
		// Active means a server object is held, not that its socket is still open.
		return sTCPServer != null;
	}
	
	public static void sendDataToClients(byte[] bytes){
		if (isTCPServerActive()) {
			sTCPServer.sendDataToClients(bytes);
		}
	}
	
	public static void sendDataToClient(byte[] bytes,int cID){
		if (isTCPServerActive()) {
			sTCPServer.sendDataToClient(bytes, cID);
		}
	}
	
	public static void removeTCPClient(int cID){
		if (isTCPServerActive()) {
			sTCPServer.removeClient(cID);
		}
	}
	
	
	public static boolean createClient(String addr , int port){
		if (MNetworkConnection.isTCPClientActive()) {
			MNetworkConnection.closeClient();
		}
		sTCPClient = new MTCPClient(addr , port);
		// A client whose start fails is discarded, so isTCPClientActive reports false.
		if (sTCPClient.start() == false) {
			sTCPClient = null;
			return false;
		}
		return true;
	}
	
	public static void closeClient(){
		if (MNetworkConnection.isTCPClientActive()) {
			sTCPClient.close();
			sTCPClient = null;
		}
	}
	
	public static boolean isTCPClientActive(){
		return sTCPClient != null;
	}
	
	public static void sendDataToServer(byte[] bytes){
		sTCPClient.sendDataToServer(bytes);
	}
	
	
	/**
	 * The native side implements these; the worker threads above call them while holding
	 * mMainThreadLock.
	 */
	public static native void postSuccessNative(String httpResult);
	public static native void postFailedNative(String httpResult);
	public static native void downloadFileSuccessNative(byte[] data , int len);
	public static native void downloadFileFailedNative(String httpResult);
	public static native void TCPLocalNetReceive(byte[] data , int len, int event, int clientid);


}
