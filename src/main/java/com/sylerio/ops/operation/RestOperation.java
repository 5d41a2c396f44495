/*
 * Runs one REST call to the service on an Android background task and reports its integer result
 * code to a callback, showing a progress dialog while it is pending. start() creates the
 * subclass's RequestTask. Its doRequest can call post, which signs the envelope's payload, writes
 * the envelope as JSON into a form field, sends it with a RestTemplate and wraps the reply as an
 * IntegerResult. onPostExecute then passes the result to handleResult, which calls the callback
 * and hides the dialog. The authentication hash covers the payload's field values, concatenated in
 * @JsonPropertyOrder order, with a field list cached per class. serialize() and the dialog's
 * cancel listener both stop the running task, and release() detaches the callback and client.
 */
package com.sylerio.ops.operation;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.OpsClient.Callback;
import com.mobandme.ada.CEntity;

import geo.util.GeoUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public abstract class RestOperation {
	/**
	 * Built once in the static block and used by sendRequest whenever a caller passes no converter
	 * of its own.
	 */
	static HttpMessageConverter jsonConverter;

	Callback callback;
	RequestTask task;
	OpsClient context;
	int dialogMessageId;
	/**
	 * Handle returned by DialogManager.startTask; hideDialog passes it back to cancelRequest, so
	 * it only means something after showDialog.
	 */
	int dialogHandle;
	RequestEnvelope request;
	DialogManager dialogHelper;

	static {

		DefaultDeserializationContext.Impl deserCntx = new DefaultDeserializationContext.Impl(
				BeanDeserializerFactory.instance);
		ObjectMapper objectMapper = new ObjectMapper(null, null, deserCntx);
		// With this feature off, Jackson does not fill Collection or Map properties through their
		// getters while deserializing; only setters or fields are used.
		objectMapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
		MappingJackson2HttpMessageConverter mapping = new MappingJackson2HttpMessageConverter();
		mapping.setObjectMapper(objectMapper);
		jsonConverter = mapping;
	}

	/**
	 * A negative operationNameId turns the progress dialog off, because updateDialog acts only
	 * when the id is >= 0.
	 */
	RestOperation(OpsClient context, DialogManager dialogManager,
			Callback callback, int operationNameId, RequestEnvelope input) {
		this.dialogMessageId = operationNameId;
		this.callback = callback;
		this.dialogHelper = dialogManager;
		this.context = context;
		this.request = input;
	}

	// a request payload that carries an authentication hash computed over its
	// own serialized content
	public interface Payload {
		void setHash(String value);

		String serialize();
	}

	// payload base class holding the authentication hash ("ah")
	public static abstract class HashedRequest implements Payload {
		@JsonProperty("ah")
		public String hash;

		/*
		 * caches, per class, the public fields in the order given by
		 * @JsonPropertyOrder (without the hash property); classes without a
		 * usable order get an empty array
		 */
		private static HashMap<Class<?>, Field[]> fieldCache = new HashMap<Class<?>, Field[]>();

		/**
		 * Builds the hash input from the values alone, with no names or separators. For example,
		 * order {"a","ah","b"} gives slot a=0 and b=1; with a="x" and b=[1,2] the result is "x12".
		 * Null values are skipped. A class returns null when its fields cannot be mapped, and so
		 * does any reflection failure.
		 */
		private static String serializeFields(Object o) {
			Class<?> clazz = o.getClass();
			if (!fieldCache.containsKey(clazz)) {
				JsonPropertyOrder order = clazz
						.getAnnotation(JsonPropertyOrder.class);
				if (order != null) {
					String[] order_parts = order.value();
					if (order_parts != null && order_parts.length > 0) {
						HashMap<String, Integer> values = new HashMap<String, Integer>();
						int includeCounter = 0;
						for (String propertyName : order_parts) {
							// The hash property is left out, so the hash never covers its own
							// value.
							if (!"ah".equals(propertyName)) {
								values.put(propertyName, includeCounter++);
							}
						}
						Field[] cachedFields = new Field[values.size()];
						// getFields returns only public fields, inherited ones included, so
						// non-public annotated fields can never fill a slot.
						for (Field f : clazz.getFields()) {
							JsonProperty jprop = f
									.getAnnotation(JsonProperty.class);
							if (jprop != null) {
								String propertyName = jprop.value();
								if (propertyName != null
										&& propertyName.trim().length() > 0
										&& values.containsKey(propertyName)) {
									cachedFields[values.get(propertyName)] = f;
								}
							}
						}
						boolean missed = false;
						for (int i = 0; i < cachedFields.length; i++) {
							if (cachedFields[i] == null) {
								missed = true;
								break;
							}
						}
						// If any ordered name had no matching public field, the class is not
						// cached here and falls through to the empty-array entry below.
						if (!missed) {
							fieldCache.put(clazz, cachedFields);
						}
					}
				}
				if (!fieldCache.containsKey(clazz)) {
					fieldCache.put(clazz, new Field[0]);
				}
			}
			Field[] fields = fieldCache.get(clazz);
			// An empty field list, whether from a missing, empty or unmatched order, makes this
			// object contribute null.
			if (fields.length == 0) {
				return null;
			}
			StringBuffer content = new StringBuffer();
			for (Field field : fields) {
				try {
					Object value = field.get(o);
					if (value != null) {
						StringBuffer cur = new StringBuffer();
						if (value.getClass().isArray()) {
							int len = Array.getLength(value);
							for (int i = 0; i < len; i++) {
								cur.append(Array.get(value, i));
							}
						} else {
							if (value instanceof Iterable<?>) {
								for (Object otherValue : (Iterable<?>) value) {
									cur.append(otherValue);
								}
							} else {
								if ((value instanceof String)
										|| (value instanceof Number)) {
									cur.append(value);
								} else {
									// Nested objects are flattened with the same rules; if their
									// class has no usable order, their toString() is used instead.
									String innerPart = serializeFields(value);
									if (innerPart != null) {
										cur.append(innerPart);
									} else {
										cur.append(value.toString());
									}
								}
							}
						}
						content.append(cur);
					}
				} catch (Exception ex) {
					// One unreadable field discards the whole string rather than hashing a partial
					// one.
					return null;
				}
			}
			return content.toString();
		}

		public static String serializeMessage(Payload message) {
			return serializeFields(message);
		}

		@Override
		public void setHash(String value) {
			hash = value;
		}

		@Override
		public String serialize() {
			return serializeMessage(this);
		}
	}

	public static abstract class RequestEnvelope {
		@JsonProperty("sylerio_in")
		public Payload input;

		/**
		 * Must run before the envelope is written to JSON, so that the "ah" value is part of what
		 * gets sent.
		 */
		public void signPayload(RestOperation operation) {
			input.setHash(operation.setHash(input.serialize()));
		}
	}

	/**
	 * Jackson maps only public fields here and ignores getters, so the inherited CEntity accessors
	 * are not read as properties.
	 */
	@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
	public static class IntegerResult extends CEntity implements Serializable {
		@JsonProperty("r")
		public Integer resultCode;
	}

	/**
	 * Performs the web call
	 */
	private Object sendRequest(HttpMethod method, AsyncTask<?, ?, ?> t,
			Class<? extends Object> responseType, HttpMessageConverter converter) {
		// The URL for making the POST request
		String url = getUrl();

		// Set the request headers
		HttpHeaders requestHeaders = new HttpHeaders();
		// Basic authentication is added only when both the key and the secret are set.
		if (context.appKey != null && context.appSecret != null) {
			requestHeaders.setAuthorization(new HttpBasicAuthentication(
					context.appKey, context.appSecret));
		}

		// Cancellation is checked before setup, before the exchange and after it; in each case
		// null is returned, which handleResult treats as an error if it is ever reached.
		if (t.isCancelled()) {
			return null;
		}

		requestHeaders.setAccept(Collections
				.singletonList(MediaType.APPLICATION_JSON));
		requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);
		// A new template is built on each call, and the chosen converter is added after the
		// template's default converters.
		RestTemplate restTemplate = new RestTemplate();
		if (converter == null) {
			converter = jsonConverter;
		}
		restTemplate.getMessageConverters().add(converter);
		HttpEntity<?> requestEntity = null;

		// NOTE: In case some method is different to "POST" simply use a
		// different kind of entity. i.e.: an entiy without any payload
		if (HttpMethod.POST.equals(method)) {
			MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
			request.signPayload(this);
			form.add("jsonIn", serializeRequest());
			requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			requestEntity = new HttpEntity<MultiValueMap<String, Object>>(form,
					requestHeaders);

			// NOTE: Tell Spring to use the impl. that understands the
			// MultiValueMap<String, Object> "type of content"
			restTemplate.getMessageConverters().add(
					new FormHttpMessageConverter());
		} else {
			requestEntity = new HttpEntity<Object>(requestHeaders);
		}

		// A debug HTTP proxy is set only when both the host and the port resources resolve; the
		// cast expects the template's default request factory.
		Activity activity = dialogHelper.getActivity();
		String host = GeoUtils.getStringResource(activity,
				"config_debug_proxy_host");
		Integer port = GeoUtils.getIntegerResource(activity,
				"config_debug_proxy_port");
		if (host != null && port != null) {
			((SimpleClientHttpRequestFactory) restTemplate.getRequestFactory())
					.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
		}

		if (t.isCancelled()) {
			return null;
		}

		ResponseEntity<?> response = restTemplate.exchange(url, method,
				requestEntity, responseType);

		if (t.isCancelled()) {
			return null;
		}

		// A bare integer body is wrapped so that every caller gets an IntegerResult with
		// resultCode set.
		if (Integer.class.equals(responseType)) {
			IntegerResult result = new IntegerResult();
			result.resultCode = (Integer) response.getBody();
			return result;
		}

		return response.getBody();
	}

	private String serializeRequest() {
		// The filter id only affects classes annotated with @JsonFilter("filterPropertiesByName");
		// for those, properties named in getIgnoredProperties are dropped from the output.
		SimpleFilterProvider provider = new SimpleFilterProvider()
				.addFilter("filterPropertiesByName",
						SimpleBeanPropertyFilter
								.serializeAllExcept(getIgnoredProperties()));
		try {
			String data = context.objectMapper.writer(provider).writeValueAsString(
					request);
			return data;
		} catch (JsonProcessingException e) {
			// Rethrown unchecked; when this runs inside doRequest, doInBackground catches it and
			// stores it in error.
			throw new IllegalStateException(e);
		}
	}

	protected abstract class RequestTask extends AsyncTask<String, Integer, IntegerResult> {
		Exception error;

		protected abstract IntegerResult doRequest(String... arg0) throws IOException,
				JSONException;

		/**
		 * Notifies the callback before cancel(true), which may interrupt the running thread.
		 */
		public boolean cancelTask() {
			if (callback != null) {
				callback.onCancel();
			}
			return cancel(true);
		}

		@Override
		protected IntegerResult doInBackground(String... arg0) {
			try {
				return doRequest(arg0);
			} catch (Exception ex) {
				error = ex;
			}
			return null;
		}

		/**
		 * Only codes <= -1 are reported. An unlisted code such as -15 still reaches onError, with
		 * the text "r: -15 - " and no description. The callback is not null-checked here;
		 * handleResult checks it first.
		 */
		protected void reportError(Integer resultCode) {
			if (resultCode != null && resultCode <= -1) {
				String d = "r: " + resultCode + " - ";
				switch (resultCode) {
				case -1:
					d += "Invalid authentication hash";
					break;
				case -2:
					d += "The plate has used the maximum amount of time/money in the sector, so the extension is not possible. It could be dependent on the colour of the zone and the tariff type";
					break;
				case -3:
					d += "The plate has not waited enough to return to the current sector";
					break;
				case -4:
					d += "Plate has no rights for doing an unparking operation";
					break;
				case -5:
					d += "Fine number not found";
					break;
				case -6:
					d += "Fine number found but fine type is not payable";
					break;
				case -7:
					d += "Fine number not found but payment period has expired";
					break;
				case -8:
					d += "Fine number already paid";
					break;
				case -9:
					d += "Generic Error (for example database or execution error)";
					break;
				case -10:
					d += "Invalid input parameter";
					break;
				case -11:
					d += "Missing input parameter";
					break;
				case -12:
					d += "OPS System error";
					break;
				case -13:
					d += "Operation already inserted";
					break;
				case -14:
					d += "Quantity received different as the quantity calculated previously";
					break;
				case -20:
					d += "Mobile user not found";
					break;
				case -21:
					d += "User name already registered";
					break;
				case -22:
					d += "e-mail already registered";
					break;
				case -23:
					d += "Login invalid";
					break;
				case -24:
					d += "User has no rights. Operation begun by another user";
					break;
				case -25:
					d += "User has no credit enough";
					break;
				case -26:
					d += "Cloud id not found";
					break;
				case -27:
					d += "App needs to be updated";
					break;
				case -28:
					d += "Unparking operation is no longer possible";
					break;
				case -29:
					d += "Account not validated";
					break;
				case -30:
					d += "The service has expired";
					break;
				}
				callback.onError(resultCode, resultCode, d, null);
			}
		}

		@Override
		protected void onPostExecute(IntegerResult result) {
			super.onPostExecute(result);
			// A cancelled task skips the callback and does not hide the dialog at this point.
			if (isCancelled()) {
				return;
			}
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog();
		}

		/**
		 * With no callback it returns false and leaves the dialog visible. A result whose
		 * resultCode is null returns true without calling the callback or hiding the dialog. On
		 * success the callback runs before the dialog is hidden; on an error code it runs after.
		 */
		protected boolean handleResult(IntegerResult result) {
			if (callback == null) {
				return false;
			}

			if (result == null) {
				hideDialog();
				callback.onError(result, 0,
						error != null ? error.getMessage() : null, error);
				return false;
			} else if (result.resultCode != null) {
				if (result.resultCode >= 0) {
					callback.onSuccess(result);
					hideDialog();
				} else {
					hideDialog();
					reportError(result.resultCode);
				}
			}
			return true;
		}
	}

	protected Object post(AsyncTask<?, ?, ?> c,
			Class<? extends Object> responseType) {
		return postWithConverter(c, responseType, null);
	}

	/*
	 * ------------------------------------------------------------------------
	 * Sub-class API
	 * ------------------------------------------------------------------------
	 */
	protected Object postWithConverter(AsyncTask<?, ?, ?> c,
			Class<? extends Object> responseType, HttpMessageConverter converter) {
		return sendRequest(HttpMethod.POST, c, responseType, converter);
	}

	/**
	 * Returns the signature of data from the client's hasher and stores nothing.
	 */
	protected String setHash(String data) {
		return context.signatureHasher.computeHash(data);
	}

	protected abstract String getUrl();

	/**
	 * By default no property is filtered out.
	 */
	protected String[] getIgnoredProperties() {
		return new String[0];
	}

	abstract RequestTask createTask();

	/*
	 * ------------------------------------------------------------------------
	 * Public API
	 * ------------------------------------------------------------------------
	 */
	public void serialize() {
		// Hides the dialog and cancels any running task, which also triggers callback.onCancel.
		hideDialog();
		if (task != null) {
			task.cancelTask();
		}
	}

	public void start() {
		// Each call replaces the stored task, so an earlier task can no longer be cancelled
		// through this object.
		task = createTask();
		// From Honeycomb on, executeOnExecutor with the thread pool lets tasks run in parallel
		// instead of on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[0]);
		else
			task.execute();
	}

	void updateDialog(boolean show) {
		if (dialogMessageId >= 0 && dialogHelper != null) {
			if (show) {
				// The dialog's cancel listener stops the current task, so the user dismissing the
				// dialog ends up in cancelTask.
				dialogHandle = dialogHelper.startTask(dialogMessageId,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (task != null) {
									task.cancelTask();
								}

							}
						});
			} else {
				dialogHelper.cancelRequest(dialogHandle);
			}
		}

	}

	protected void hideDialog() {
		updateDialog(false);

	}

	protected void showDialog() {
		updateDialog(true);

	}

	public void release() {
		// Once the callback is null, handleResult returns false and no result is delivered.
		callback = null;
		context = null;
	}
}
