/*
 * Posts a product, device, query, channel id and mobile user id, with os fixed at 1, to a path
 * under baseUrl. It returns the IntegerResult that post produces from an Integer response, or
 * null. Body keys follow the listed order and end with "ah" from HashedRequest.
 */
package com.sylerio.ops.operation;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class SimpleQueryOperation extends RestOperation {

	public SimpleQueryOperation(OpsClient context, DialogManager dialogManager,
			OpsClient.Callback callback, int messageId,
			SimpleQueryRequest requestObj) {
		super(context, dialogManager, callback, messageId, requestObj);
	}

	
	@Override
	RequestTask createTask() {
		return new SimpleQueryParser();
	}

	
	@Override
	protected String getUrl() {
        // The path is decoded and transformed on each call and then appended to baseUrl, which
        // ends with "/".
        return context.baseUrl + ApiCodec.transform(Base64Util.decode("eJxzzs9LyyzKDc0LSCzKzsxL9y9ILUosyczP8wr29wMAq9cLSQ==",Base64.DEFAULT));
	}
	
	private class SimpleQueryParser extends RequestTask {
		
		@Override
		protected IntegerResult doRequest(String... params) {
			// A non-null result is cast to IntegerResult, so post must produce that type for an
			// Integer response.
			Object output = SimpleQueryOperation.this.post(this, Integer.class);
			return output != null ? (IntegerResult) output : null;
		}
		
	}
	
	public static class SimpleQueryRequest extends RestOperation.RequestEnvelope {
		
		public SimpleQueryRequest (String product, String device, String query, String channelId, String mobileUserId) {
			
			SimpleQueryBody body = new SimpleQueryRequest.SimpleQueryBody();
			body.product = product;
			body.device = device;
			body.query = query;
			body.channelId = channelId;
			// Unlike GeoSearchRequest, a null mobileUserId is not defaulted here; the mapper
			// writes it as "".
			body.mobileUserId = mobileUserId;
			this.input = body;
			
		}

		
		@JsonPropertyOrder(
				value = { "p", "d", "q", "cid", "os", "mui", "ah" }
		)
		public static class SimpleQueryBody extends HashedRequest {
		
			@JsonProperty("p")
			public String product;
			@JsonProperty("d")
			public String device;
			@JsonProperty("q")
			public String query;
			@JsonProperty("cid")
			public String channelId;
			@JsonProperty("os")
			public Integer osType = 1;
			@JsonProperty("mui")
			public String mobileUserId;

		}
		
	}
	
}
