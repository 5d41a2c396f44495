/*
 * Sends a user name, password, version and channel id, with os fixed at 1, to a path under
 * assetUrl. The reply is read as an IntegerResult. The task treats a positive result code as the
 * user's id, so a successful login both updates the client and reports success to the caller.
 */
package com.sylerio.ops.operation;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class LoginOperation extends RestOperation {

	public LoginOperation(OpsClient context, DialogManager dialogManager,
			OpsClient.Callback callback, int messageId, LoginRequest requestObj) {
		super(context, dialogManager, callback, messageId, requestObj);
	}
	
	@Override
	RequestTask createTask() {
		return new LoginParser();
	}
	
	@Override
	protected String getUrl() {
		return context.assetUrl + ApiCodec.transform(Base64Util.decode("eJzzyU/PzAstTi3yCvb3AwAi9ATT", Base64.DEFAULT));
	}
	
	private class LoginParser extends RestOperation.RequestTask {
		
		@Override
		protected RestOperation.IntegerResult doRequest(String ... params){
			// Asks post for an Integer response and casts the result to IntegerResult. A null
			// result is passed on as null.
			RestOperation.IntegerResult result = (RestOperation.IntegerResult) LoginOperation.this.post(this, Integer.class);
			
			if (result != null) {
				// a positive result code is the mobile user id; it is stored and replaced by 1
				if(result.resultCode > 0) {
					LoginOperation.this.context.mobileUserId = result.resultCode.toString();
					result.resultCode = 1;
				}
				return result;
			}
			
			return null;
		}
	}
	
	public static class LoginRequest extends RestOperation.RequestEnvelope {
		
		/**
		 * The password goes into the body as "pw" exactly as given. Null arguments are written as
		 * "" by the client mapper.
		 */
		public LoginRequest(String userName, String password, String version, String channelId) {
			LoginBody body = new LoginRequest.LoginBody();
			body.userName = userName;
			body.password = password;
			body.version = version;
			body.channelId = channelId;
			this.input = body;
		}
		
		@JsonPropertyOrder( value = { "un", "pw", "v", "cid", "os", "ah" })
		public static class LoginBody extends RestOperation.HashedRequest {
			
			@JsonProperty("un")
			public String userName;
			@JsonProperty("pw")
			public String password;
			@JsonProperty("v")
			public String version;
			@JsonProperty("cid")
			public String channelId;
			// Written as the JSON number 1.
			@JsonProperty("os")
			public Integer osType = 1;
			
			
		}
		
	}

}
