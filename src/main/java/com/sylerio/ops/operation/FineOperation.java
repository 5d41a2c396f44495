/*
 * Sends a fine number plus optional details to an endpoint under context.baseUrl. createTask
 * supplies the FineTask, whose doRequest calls the outer post with Integer.class as the target
 * type. doRequest returns null when post gives null and otherwise returns post's result.
 */
package com.sylerio.ops.operation;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.OpsClient.Callback;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class FineOperation extends RestOperation {
	public FineOperation(OpsClient context,
			DialogManager dialogHelper, Callback callback,
			int dialogMessageId, FineRequest request) {
		super(context, dialogHelper, callback, dialogMessageId, request);
	}

	private class FineTask extends RequestTask {

		private FineTask() {
			super();
		}

		@Override
		protected IntegerResult doRequest(String... arg0) {
			Object res = FineOperation.this.post(this,
					Integer.class);

			if (res == null) {
				return null;
			}

			return (IntegerResult) res;
		}

	}

	public static class FineRequest extends RequestEnvelope {
		/**
		 * Fixes the JSON key order as "f", "d", "ah".
		 */
		@JsonPropertyOrder({ "f", "d", "ah" })
		public static class FineParams extends HashedRequest {
			@JsonProperty("f")
			public String fineNumber;

			@JsonProperty("d")
			public String details;

		}

		public FineRequest(String fineNumber, String details) {
			FineParams params = new FineParams();
			params.fineNumber = fineNumber;
			// A null details argument becomes "", so a request built by this constructor never
			// sends null for "d". For example, new FineRequest("123", null) sends
			// "f":"123","d":"".
			params.details = details == null ? "" : details;
			this.input = params;
		}
	}

	@Override
	RequestTask createTask() {
		return new FineTask();
	}

	@Override
	protected String getUrl() {
		// The path is decoded from the constant in two steps, first Base64Util.decode and then
		// ApiCodec.decode, and appended to context.baseUrl.
		return context.baseUrl
				+ ApiCodec.decode(Base64Util.decode(
						"eJwLLE0tqnTLzEsNSKzMTc0rCSxNzCvJLKn0Cvb3AwCizwsQ",
						Base64.DEFAULT));

	}

}
