package com.dorrovo.v3x;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Functions exposed to V3X library
 * 
 */

public class URLRequest {

	/**
	 * The download code uses this activity's cache or files directory.
	 */
	static Activity getActivity() {
		return AppActivity.gameState;
	}

	private static void execute(Runnable r) {
		executor.execute(r);
	}

	/**
	 * responseCode is -1 while a request is unsent or in flight. It is volatile because the
	 * executor thread writes it and the native polling calls read it.
	 */
	public static abstract class HttpRequest {
		public URL baseUrl;
		public URL requestUrl;
		public String method;
		public String body;
		public byte[] responseBody;
		public volatile int responseCode;
		public Hashtable<String, String> headers;
		public HttpURLConnection connection;
		public String responseHeaders;

		public HttpRequest() {
			responseCode = -1;
			headers = new Hashtable<String, String>();
			connection = null;
			responseHeaders = null;
		}

		public abstract void onComplete();

		/**
		 * Headers are added in Hashtable order. Above API 13, Connection is set to close, which
		 * replaces any value given for it.
		 */
		private void prepareConnection() throws IOException {
			connection = (HttpURLConnection) requestUrl.openConnection();

			String header;
			String value;

			for (Enumeration<String> e = headers.keys(); e.hasMoreElements();) {
				header = e.nextElement();
				value = headers.get(header);
				connection.addRequestProperty(header, value);
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				connection.setRequestProperty("Connection", "close");
			}
		}

		/**
		 * Marks the request failed with 400 and releases the connection without calling
		 * onComplete; responseBody keeps whatever value it had before.
		 */
		private void abort() {
			responseCode = 400;
			if (null != connection) {
				connection.disconnect();
				connection = null;
				responseHeaders = null;
			}
		}

		/**
		 * Reads the status, takes the input stream for 2xx and the error stream otherwise, buffers
		 * the whole body and joins the headers as key:value lines.
		 */
		private void finishOperation() {
			try {
				Logger.v("URLRequest", "==== endOperation");
				Logger.v("URLRequest", "-> Method: " + this.method);
				Logger.v("URLRequest", "-> URI: " + requestUrl.toString());
				Logger.v("URLRequest", "-> Body: " + this.body);

				int status = connection.getResponseCode();

				InputStream is;
				if ((status >= 200) && (status < 300)) {
					is = connection.getInputStream();
				}
				else {
					is = connection.getErrorStream();
				}
				ByteArrayOutputStream bs = new ByteArrayOutputStream();

				try {
					byte[] buf = new byte[4096];
					int n;
					// A response without a body has no stream; a read error aborts the request rather
					// than pass a truncated body as complete.
					while ((is != null) && ((n = is.read(buf)) > 0)) {
						bs.write(buf, 0, n);
					}
				}
				catch (IOException ex) {
					ex.printStackTrace();
					throw ex;
				}
				finally {
					if (is != null) {
						is.close();
					}
				}

				StringBuilder sb = new StringBuilder();

				for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {

					for (String value : entry.getValue()) {
						sb.append(entry.getKey());
						sb.append(":");
						sb.append(value);
						sb.append("\n");
					}
				}
				responseHeaders = sb.toString();
				Logger.v("URLRequest", "-> Headers: " + responseHeaders);

				connection.disconnect();
				connection = null;
				responseBody = bs.toByteArray();
				// responseCode is written after the body and headers, so a poller that sees a
				// value other than -1 can read both.
				responseCode = status;
				// onComplete runs on the executor thread; if it throws, the catch below replaces
				// the status with 400.
				onComplete();
			}
			catch (Exception e) {
				// Any failure here, such as reading the status or the body, ends as 400 through
				// abort, and onComplete is not called.
				Logger.logException(e);
				abort();
			}
		}

		private void executeGet() throws IOException {
			prepareConnection();

			// A GET declares a zero-length body in fixed-length streaming mode.
			connection.setFixedLengthStreamingMode(0);
			connection.setDoOutput(false);
			connection.setDoInput(true);

			finishOperation();
		}

		public void executePost() throws IOException {
			prepareConnection();

			connection.setDoOutput(true);
			connection.setDoInput(true);
			// The body is sent as UTF-8, and the declared length counts those bytes.
			byte[] data = body.getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(data.length);

			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			try {
				outputStream.write(data);
				outputStream.flush();
			}
			finally {
				outputStream.close();
			}

			finishOperation();
		}

		/**
		 * The method string is only logged; a non-empty body selects the POST path, and anything
		 * else selects GET.
		 */
		public void executeAsync() {
			responseCode = -1;

			Logger.v("URLRequest", "==== operationAsync");
			Logger.v("URLRequest", "| Method: " + this.method);
			Logger.v("URLRequest", "| URI: " + requestUrl.toString());
			Logger.v("URLRequest", "| Body: " + this.body);

			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						if ((body != null) && (body.length() > 0)) {
							executePost();
						}
						else {
							executeGet();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						// Failures before finishOperation, such as opening or writing, release the
						// connection, report 500 and still call onComplete.
						if (null != connection) {
							connection.disconnect();
							connection = null;
						}
						responseCode = 500;
						onComplete();
					}
				}
			};
			execute(task);
		}
	}

	/**
	 * Shared by requests and downloads, so their handles never collide; the first handle issued is
	 * 1.
	 */
	static int requestCount = 0;
	static Hashtable<Integer, HttpRequest> requests = new Hashtable<Integer, HttpRequest>();

	/**
	 * Returns null for a handle never issued or already closed.
	 */
	static HttpRequest getRequest(int handle) {
		if (requests.containsKey(handle)) {
			return requests.get(handle);
		}
		return null;
	}

	// Alocate a new url request
	public static int nativeConnect(String host, int port) {
		// port is not used, so host must be a full URL; if it is malformed, baseUrl stays null and
		// a handle is still issued, but opening a request on it returns 0.
		URL url = null;
		try {
			url = new URL(host);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpRequest req = new HttpRequest() {
			@Override
			public void onComplete() {
			}
		};
		req.baseUrl = url;
		requestCount++;
		requests.put(requestCount, req);

		return requestCount;
	}

	// Start a new url request
	public static int nativeOpenRequest(int handle, String method, String path) {
		HttpRequest req = getRequest(handle);
		if (null == req) {
			return 0;
		}

		if (path != null && (path.length() > 0)) {
			try {
				req.requestUrl = new URL(req.baseUrl + path);
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
				req.requestUrl = null;
			}
		}
		else {
			// An empty path reuses baseUrl, which may be null and then yields 0.
			req.requestUrl = req.baseUrl;
		}
		req.method = method;
		// Without a valid URL there is nothing to send: 0 reports the failure.
		return (null == req.requestUrl) ? 0 : handle;
	}

	// Add request headers
	public static int nativeAddRequestHeaders(int handle, String key, String value) {
		HttpRequest req = getRequest(handle);
		if (null == req) {
			return 0;
		}
		Logger.v("URLRequest", handle + " | HEADER: " + key + " : " + value);
		// A repeated key replaces the earlier value; Hashtable rejects a null key or value with a
		// NullPointerException.
		req.headers.put(key, value);
		return 1;
	}

	public static int nativeSendRequest(int handle, String body) {
		HttpRequest req = getRequest(handle);

		if (null == req) {
			return 0;
		}

		// A request that already has a result is not sent again; the call just returns the handle.
		if (req.responseCode >= 0) {
			Logger.v("URLRequest", "Request " + handle + " already sent");
			return handle;
		}
		req.body = body;
		req.executeAsync();

		return handle;

	}

	/**
	 * An unknown handle reports 400, and -1 means the request is still pending.
	 */
	public static int nativeGetResultResponseCode(int handle) {
		HttpRequest req = getRequest(handle);
		if (null == req) {
			return 400;
		}
		if (req.responseCode != -1) {
			Logger.v("URLRequest", "Request " + handle + " status: HTTP/1.1 " + req.responseCode);
		}
		return req.responseCode;
	}

	public static String nativeGetResultHeader(int handle) {
		HttpRequest req = getRequest(handle);
		if (null == req) {
			return "";
		}

		if (null == req.responseHeaders) {
			return "";
		}
		else {
			return req.responseHeaders;
		}
	}

	public static byte[] nativeGetResultContent(int handle) {
		HttpRequest req = getRequest(handle);
		// Unknown handles give no content, as an aborted request does.
		if (null == req) {
			return null;
		}
		return req.responseBody;
	}

	public static void nativeCloseRequest(int handle) {
		HttpRequest req = getRequest(handle);
		if (null == req) {
			return;
		}

		// Only the table entry is dropped; a task already queued still runs to the end.
		requests.remove(handle);
	}

	// Downloads
	static Hashtable<Integer, DownloadTask> downloads = new Hashtable<Integer, DownloadTask>();

	/**
	 * A malformed URL first records 500, but the finally block still calls start, which resets
	 * status to 0, and download then sets 400 because url is null.
	 */
	public static int nativeDownloadFile(String source, String dest) {
		requestCount++;
		DownloadTask task = new DownloadTask();
		task.fileName = dest;

		Logger.v("URLRequest", "nativeDownloadFile " + source);

		// An empty or one-character source is rejected with 500 and never started.
		if (source.length() > 1) {
			if (source.startsWith("content://")) {
				Logger.v("URLRequest", "Game API download " + source);
				task.uri = Uri.parse(source);
				downloads.put(requestCount, task);
				AppActivity.gameState.downloader.startDownload(task, requestCount, task.uri);
			}
			else {
				try {
					task.url = new URL(source);
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
					task.status = 500;
					downloads.put(requestCount, task);
				}
				finally {
					task.start(requestCount);
					downloads.put(requestCount, task);
				}
			}
		}
		else {
			Logger.e("URLRequest", "Bad file name " + source);
			task.status = 500;
			downloads.put(requestCount, task);
		}

		return requestCount;
	}

	/**
	 * Scans the downloads linearly and returns the first task whose uri matches in Hashtable
	 * order. Tasks created from plain URLs have a null uri and never match.
	 */
	public static DownloadTask ReverseLookUp(Uri uri) {
		for (Enumeration<Integer> e = downloads.keys(); e.hasMoreElements();) {
			int key = e.nextElement();
			DownloadTask task = downloads.get(key);
			if (uri.equals(task.uri)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * 0 means running, 200 means the file exists, 400 means failure or an unknown handle, and 500
	 * means a rejected source.
	 */
	public static int nativeDownloadGetStatus(int index) {
		if (downloads.containsKey(index)) {
			return downloads.get(index).status;
		}
		return 400;
	}

	/**
	 * Removes the entry, so a second call returns ""; a task that never opened its file gives "" too.
	 */
	public static String nativeDownloadGetPath(int index) {
		if (downloads.containsKey(index)) {
			DownloadTask task = downloads.get(index);
			downloads.remove(index);
			return (null == task.file) ? "" : task.file.getAbsolutePath();
		}
		return "";
	}

	public static class DownloadTask {
		public URL url;
		public Uri uri;
		public String fileName;
		public File file;
		public volatile int status;
		private URLConnection connection;

		/**
		 * False by default, which selects the app's files directory.
		 */
		public boolean useCacheDir;

		public void start(final int index) {
			status = 0;
			Runnable task = new Runnable() {
				@Override
				public void run() {
					download();
				}
			};
			execute(task);
		}

		public void download() {
			if (null == url) {
				status = 400;
				return;
			}

			try {
				File dir = useCacheDir ? getActivity().getCacheDir() : getActivity().getFilesDir();
				// The saved name is the last path element of fileName, or of the URL path when
				// fileName is empty; an empty dest with ".../assets/pack.zip" saves pack.zip in
				// the chosen directory.
				File name = new File(fileName.length() > 0 ? fileName : url.getPath());
				file = new File(dir, name.getName());
				InputStream input;
				OutputStream output;
				Logger.v("URLRequest", url + " => " + file.getAbsolutePath());
				connection = url.openConnection();
				connection.connect();

				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(file.getAbsolutePath());

				try {
					byte data[] = new byte[1024];

					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}

					output.flush();
				}
				finally {
					output.close();
					input.close();
				}

				File target = new File(file.getAbsolutePath());
				Logger.v("URLRequest", "Exists: " + target.exists());

				// Success is judged by the file existing after the copy; any exception along the
				// way gives 400.
				status = target.exists() ? 200 : 400;
			}
			catch (Exception mue) {
				mue.printStackTrace();
				status = 400;
			}
		}
	}

	/**
	 * Reads the whole response line by line in the default charset and ends each line with '\r',
	 * so "a\nb" becomes "a\rb\r".
	 */
	public static String getPostResponse(HttpsURLConnection con) throws IOException {
		InputStream in = con.getInputStream();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		StringBuffer stringBuffer = new StringBuffer();
		String line = "";

		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line);
				stringBuffer.append('\r');
			}
		}
		finally {
			bufferedReader.close();
		}

		return stringBuffer.toString();
	}

	/**
	 * URL-encodes each key and value as UTF-8 and joins the pairs with &, in HashMap iteration
	 * order, so {q: "a b"} gives "q=a+b" and an empty map gives "".
	 */
	public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (Map.Entry<String, String> entry : params.entrySet()) {

			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	private final static TimeUnit keepAliveUnit = TimeUnit.SECONDS;
	private final static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * One core thread, one maximum thread and an unbounded queue, so only one task runs at a time.
	 * The 30-second keep-alive applies only to threads beyond the core, and this pool creates
	 * none.
	 */
	static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, keepAliveUnit, workQueue);
}
