/*
 * Fetches one file's content by posting a request that carries a file id, then unwraps the reply's
 * "sylerio_out" object into a FileContentResult. createTask supplies the FileContentTask, whose
 * doRequest calls the outer post with FileContentResponse as the target type. A null from post is
 * passed on as null. Callers read the text through getFileContent, which Base64-decodes the "fc"
 * field as UTF-8.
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

import java.io.UnsupportedEncodingException;

public class FileContentOperation extends RestOperation {
	public FileContentOperation(OpsClient context,
			DialogManager dialogHelper, Callback callback,
			int dialogMessageId, FileContentRequest request) {
		super(context, dialogHelper, callback, dialogMessageId, request);
	}

	private class FileContentTask extends RequestTask {

		private FileContentTask() {
			super();
		}

		@Override
		protected IntegerResult doRequest(String... arg0) {
			Object res = FileContentOperation.this.post(this,
					FileContentResponse.class);

			if (res == null) {
				return null;
			}

			// Only the inner result is handed back. If the reply lacks "sylerio_out", Jackson
			// leaves output null, so null is returned here too.
			return ((FileContentResponse) res).output;
		}

	}

	public static class FileContentRequest extends RequestEnvelope {
		/**
		 * Fixes the serialized JSON order as "fid" then "ah".
		 */
		@JsonPropertyOrder({ "fid", "ah" })
		public static class FileIdParams extends HashedRequest {
			@JsonProperty("fid")
			public String fileId;
		}

		public FileContentRequest(String fileId) {
			FileIdParams params = new FileIdParams();
			params.fileId = fileId;
			// input is the envelope's payload slot. Setting it here is the only place this request
			// gets its parameters.
			this.input = params;
		}
	}

	public static class FileContentResponse {
		public static class FileContentResult extends IntegerResult {
			@JsonProperty("fc")
			public String fileContent;
			
			/**
			 * The declared exception comes from the charset-name String constructor. Malformed
			 * Base64 makes Android's Base64.decode throw IllegalArgumentException instead.
			 */
			public String getFileContent() throws UnsupportedEncodingException {
				byte[] bytes;
				bytes = Base64.decode(fileContent, Base64.DEFAULT);

				String file = new String(bytes, "UTF-8");
				// strip a leading byte order mark
				if (file.length() > 0 && file.charAt(0) == 0xfeff) {
					return file.substring(1);
				}
				return file;
			}
		}

		@JsonProperty("sylerio_out")
		public FileContentResult output;
	}

	@Override
	RequestTask createTask() {
		return new FileContentTask();
	}

	@Override
	protected String getUrl() {
		// The endpoint path is the constant string run through Base64Util.decode and then
		// ApiCodec.decode, appended to context.baseUrl.
		return context.baseUrl
				+ ApiCodec
						.decode(Base64Util
								.decode("eJwLLE0tqnTLzEn1Cvb3AwAjTwTR",
										Base64.DEFAULT));
	}

}
