package ro.garnerio.android.commonlibrary.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Static helpers. The HTTP calls share one cookie store, so the server session (the login) is
 * kept across requests. The calls without "direct" are made on the UI thread: they run the request
 * on a worker thread and wait for it. The "direct" ones run it on the calling thread.
 * JSON calls never return null (an empty object on failure), text calls give "" on failure.
 */
public class Common
{
	private static final String LOGTAG = "Common";
	
	private static final CookieManager		s_cookies	= new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private static final ExecutorService	s_requests	= Executors.newCachedThreadPool();
	
	/*** BEGIN HTTP ***/
	
	public static JSONObject jsonDictWithContentsOfURL(String url)
	{
		return jsonDictWithString(contentsOfURLOnWorker(url, null, 0));
	}
	
	public static JSONObject jsonDictWithContentsOfURL(String url, List<NameValuePair> params)
	{
		return jsonDictWithString(contentsOfURLOnWorker(url, postParams(params), 0));
	}
	
	public static JSONObject directJsonDictWithContentsOfURL(String url)
	{
		return jsonDictWithString(contentsOfURL(url, null, 0));
	}
	
	public static JSONObject directJsonDictWithContentsOfURL(String url, List<NameValuePair> params)
	{
		return jsonDictWithString(contentsOfURL(url, postParams(params), 0));
	}
	
	public static String stringWithContentsOfURL(String url)
	{
		return safeString(contentsOfURLOnWorker(url, null, 0));
	}
	
	public static String stringWithContentsOfURL(String url, int timeoutMillis)
	{
		return safeString(contentsOfURLOnWorker(url, null, timeoutMillis));
	}
	
	public static JSONArray jsonArrayWithString(String text)
	{
		try
		{
			if (text != null)
				return new JSONArray(text);
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "not a JSON array: " + text);
		}
		return new JSONArray();
	}
	
	private static JSONObject jsonDictWithString(String text)
	{
		try
		{
			if (text != null)
				return new JSONObject(text);
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "not a JSON object: " + text);
		}
		return new JSONObject();
	}
	
	/** A null list would mean GET: the POST calls post an empty body instead. */
	private static List<NameValuePair> postParams(List<NameValuePair> params)
	{
		return params != null ? params : new ArrayList<NameValuePair>();
	}
	
	private static String contentsOfURLOnWorker(final String url, final List<NameValuePair> postParams, final int timeoutMillis)
	{
		try
		{
			return s_requests.submit(new Callable<String>()
			{
				@Override
				public String call()
				{
					return contentsOfURL(url, postParams, timeoutMillis);
				}
			}).get();
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "request interrupted: " + url);
			return null;
		}
	}
	
	/**
	 * GET, or POST of the form-encoded pairs when postParams is not null. The body is read as
	 * UTF-8 text; null on any failure (also an HTTP error status). A timeout of 0 keeps the
	 * connection's default.
	 */
	private static String contentsOfURL(String url, List<NameValuePair> postParams, int timeoutMillis)
	{
		try
		{
			URL u = new URL(url);
			URI uri = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath().length() == 0 ? "/" : u.getPath(), null, null);
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			if (timeoutMillis > 0)
			{
				connection.setConnectTimeout(timeoutMillis);
				connection.setReadTimeout(timeoutMillis);
			}
			
			for (Map.Entry<String, List<String>> header : s_cookies.get(uri, connection.getRequestProperties()).entrySet())
			{
				if (!header.getValue().isEmpty())
					connection.setRequestProperty(header.getKey(), join(header.getValue(), "; "));
			}
			
			if (postParams != null)
			{
				StringBuilder form = new StringBuilder();
				for (NameValuePair pair : postParams)
				{
					if (form.length() > 0)
						form.append('&');
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(safeString(pair.getValue()), "UTF-8"));
				}
				byte[] body = form.toString().getBytes("UTF-8");
				
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			
			s_cookies.put(uri, connection.getHeaderFields());
			
			InputStream in = connection.getInputStream();
			try
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					data.write(buffer, 0, count);
				return data.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "request failed: " + url + " (" + e + ")");
			return null;
		}
	}
	
	private static String join(List<String> values, String separator)
	{
		StringBuilder ret = new StringBuilder();
		for (String value : values)
		{
			if (ret.length() > 0)
				ret.append(separator);
			ret.append(value);
		}
		return ret.toString();
	}
	
	/**
	 * Appends "?" for the first key, "&" after, then key=value as given (the caller encodes what
	 * needs it). Returns false, the next isFirst.
	 */
	public static boolean appendKey(StringBuilder builder, String key, String value, boolean isFirst)
	{
		builder.append(isFirst ? '?' : '&').append(key).append('=').append(value);
		return false;
	}
	
	/*** END HTTP ***/
	
	/*** BEGIN Strings ***/
	
	public static boolean stringIsEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
	
	public static boolean stringIsNotEmpty(String s)
	{
		return !stringIsEmpty(s);
	}
	
	public static String safeString(String s)
	{
		return s == null ? "" : s;
	}
	
	/** The text after a UTF-8 round trip, "" when that fails. */
	public static String optUtfEncodedString(String s)
	{
		try
		{
			return new String(s.getBytes("UTF-8"), "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/** Two hex digits per byte; surrounding white space is ignored and null gives an empty array. */
	public static byte[] hexStringToByteArray(String hex)
	{
		if (hex == null)
			return new byte[0];
		
		hex = hex.trim();
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return ret;
	}
	
	public static String hexStringFromByteArray(byte[] bytes)
	{
		StringBuilder ret = new StringBuilder();
		for (byte b : bytes)
			ret.append(String.format("%02x", b & 0xff));
		return ret.toString();
	}
	
	/*** END Strings ***/
	
	/*** BEGIN Device ***/
	
	public static String getIMSI(Context context, String fallback)
	{
		try
		{
			String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			if (stringIsNotEmpty(imsi))
				return imsi;
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "no IMSI: " + e);
		}
		return fallback;
	}
	
	public static String getMAC(Context context, String fallback)
	{
		try
		{
			String mac = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			if (stringIsNotEmpty(mac))
				return mac;
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "no MAC: " + e);
		}
		return fallback;
	}
	
	public static String getAppVersionName(Context context, String fallback)
	{
		try
		{
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (name != null)
				return name;
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "no version name: " + e);
		}
		return fallback;
	}
	
	/** 0 when unknown. */
	public static int getAppVersionCode(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "no version code: " + e);
			return 0;
		}
	}
	
	/** True when the active network is Wi-Fi. */
	public static boolean getWifiState(Context context)
	{
		try
		{
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "no network state: " + e);
			return false;
		}
	}
	
	/*** END Device ***/
}
