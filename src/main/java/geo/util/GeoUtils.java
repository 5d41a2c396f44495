/*
 * Fetches JSON over HTTP with conditional-request support and parses it into a GeoJSON feature
 * collection; it also offers small Android helpers. fetchFeatureCollection calls fetchJson, which
 * sends If-None-Match and If-Modified-Since taken from a caller-owned buffer and Long array.
 * fetchJson updates both from the response headers and returns null on 304. The other static
 * methods convert dips to pixels, read the app version code, look up resources by name, and turn
 * HTML into a Spannable with its link spans replaced.
 */
package geo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.sylerio.android.utils.URLSpanNoUnderline;

import geojson.FeatureCollection;
import geojson.GeoJsonException;
import geojson.GeoJsonFactory;
import geojson.GeoJsonObject;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Geo库工具类
 */

public class GeoUtils {

	/**
	 * Returns null when fetchJson reports 304. A parsed object of any other GeoJSON kind raises
	 * GeoJsonException, and fetch or parse errors propagate to the caller.
	 */
	public static FeatureCollection fetchFeatureCollection(String url, StringBuffer etagBuffer,
																																Long[] lastModDate) throws Exception {
		JSONObject json = fetchJson(url, etagBuffer, lastModDate);
		if (json == null) {
			return null;
		}
		GeoJsonObject geoJson = GeoJsonFactory.fromJson(json);
		if (geoJson.isFeatureCollection()) {
			FeatureCollection featColl = (FeatureCollection) geoJson;
			return featColl;
		}
		else {
			throw new GeoJsonException("Not a GeoJSONFeatureCollection");
		}			
	}

	/**
	 * etagBuffer and ifModifiedSince are in-out values. Index 0 of the array carries the
	 * Last-Modified time in and out, and index 1, when present, receives the server Date header; a
	 * null buffer or array, or an empty array, disables that part. Example: sending {T, null} and
	 * getting a 200 with Last-Modified L and Date D leaves {L, D}.
	 */
	public static JSONObject fetchJson(String url, StringBuffer etagBuffer,
																													 Long[] ifModifiedSince) throws Exception {
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);
		// A blank or whitespace-only buffer sends no If-None-Match header.
		if ((etagBuffer != null) && (etagBuffer.toString().trim().length() > 0)) {
			requestHeaders.setIfNoneMatch(etagBuffer.toString());
		}
		if ((ifModifiedSince != null) && (ifModifiedSince.length > 0) && (ifModifiedSince[0] != null)) {
			requestHeaders.setIfModifiedSince(ifModifiedSince[0].longValue());
		}
		HttpEntity<String> requestEntity = new HttpEntity<String>(requestHeaders);

		RestTemplate restTemplate = new RestTemplate();
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		try {
			ResponseEntity<String> retObj =
				restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);
			HttpHeaders headers = retObj.getHeaders();
			// The Date header is copied before the status check, so index 1 is updated on a 304 as
			// well as on a 200. getDate returns -1 when the header is absent, which leaves the
			// slot as it was.
			if ((ifModifiedSince != null) && (ifModifiedSince.length > 1)) {
				long serverDate = headers.getDate();
				if ((serverDate > -1) && (ifModifiedSince.length > 1)) {
					ifModifiedSince[1] = serverDate;
				}
			}
			HttpStatus status = retObj.getStatusCode();
			// A 304 returns null before etagBuffer or index 0 are touched, so the caller's
			// validators stay as sent. Any other status other than 200 reaching this check raises
			// an Exception naming it.
			if (status.equals(HttpStatus.NOT_MODIFIED)) {
				return null;
			}
			else if (!status.equals(HttpStatus.OK)) {
				throw (new Exception("HTTP STATUS " + status));
			}
			// The buffer is emptied before appending, so a 200 without an ETag leaves it empty,
			// and the next call sends no If-None-Match.
			if (etagBuffer != null) {
				etagBuffer.delete(0, etagBuffer.length());
				String etag = headers.getETag();
				if (etag != null) {
					etagBuffer.append(etag);
				}
			}
			// Index 0 is overwritten only when Last-Modified is present; otherwise the value that
			// was sent is kept.
			if ((ifModifiedSince != null) && (ifModifiedSince.length > 0)) {
				long serverIfModifiedSince = headers.getLastModified();
				if (serverIfModifiedSince > -1) {
					ifModifiedSince[0] = serverIfModifiedSince;
				}
			}
			String body = retObj.getBody();
			// nextValue reads one JSON value. A top-level array or other non-object fails the cast
			// with ClassCastException, which the catch below logs and rethrows.
			JSONTokener tokener = new JSONTokener(body);
			return (JSONObject) tokener.nextValue();
		}
		catch (Exception e) {
			Log.e(GeoUtils.class.getName(), "Request failed - " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Each entry is scaled by the display density and truncated by the int cast: at density 1.5,
	 * {10, 3} becomes {15, 4}.
	 */
	public static int[] dipsToPixels(int[] dipValues, Context context) {
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		int[] pixelValues = new int[dipValues.length];
		for (int i = 0, len = dipValues.length; i < len; i++) {
			int pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					dipValues[i], metrics);
			pixelValues[i] = pixel;
		}
		return pixelValues;
	}
	
	/**
	 * Reads the version code of the app's own package. A NameNotFoundException becomes a
	 * RuntimeException, so callers get either the real code or an exception.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		return versionCode;
	}

	/**
	 * Resolves the resource by name in the app's own package. getIdentifier returns 0 when no such
	 * resource exists, which yields null rather than an exception.
	 */
	public static Integer getIntegerResource(Context context, String id) {
		int identifier = context.getResources().getIdentifier(id, "integer", 
				context.getPackageName());
		if (identifier > 0) {
			return context.getResources().getInteger(identifier);
		}
		return null;
	}

	/**
	 * Same lookup as getIntegerResource but for string resources; an unknown name returns null.
	 */
	public static String getStringResource(Context context, String id) {
		int identifier = context.getResources().getIdentifier(id, "string", 
				context.getPackageName());
		if (identifier > 0) {
			return context.getResources().getString(identifier);
		}
		return null;
	}

	/**
	 * Each URLSpan is removed and replaced by a URLSpanNoUnderline with the same URL over the same
	 * start and end. The removed span object still supplies its URL after removal. The spans are
	 * collected before the loop, so the spans it adds are not revisited.
	 */
	public static Spannable htmlToSpannable(String html) {
		Spannable spannable =
				Spannable.Factory.getInstance().newSpannable(Html.fromHtml(html));
		URLSpan[] spans =
				spannable.getSpans(0, spannable.length(), URLSpan.class);
		for(URLSpan span: spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			spannable.setSpan(span, start, end, 0);
		}
		return spannable;
	}
}
