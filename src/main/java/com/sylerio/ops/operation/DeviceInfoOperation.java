/*
 * Posts firmware, device, query, channel id and mobile user id to a path under baseUrl, with os
 * always 1. The task returns the IntegerResult that post produces from an Integer response type,
 * or null. Body keys are written in the listed order, ending with "ah" from HashedRequest.
 */
package com.sylerio.ops.operation;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class DeviceInfoOperation extends RestOperation {

	public DeviceInfoOperation(OpsClient context, DialogManager dialogManager,
			OpsClient.Callback callback, int messageId,
			DeviceInfoRequest requestObj) {
		super(context, dialogManager, callback, messageId, requestObj);
	}

	@Override
	RequestTask createTask() {
		return new DeviceInfoParser();
	}

	@Override
	protected String getUrl() {
		return context.baseUrl + ApiCodec.transform(Base64Util.decode("eJxzzs9LyyzKdcvMSw1IrMxNzSvxCvb3AwBilghp",Base64.DEFAULT));
	}
	
	private class DeviceInfoParser extends RestOperation.RequestTask {
		
		@Override
		protected RestOperation.IntegerResult doRequest(String... params) {
			// The cast assumes that post turns an Integer response into an IntegerResult. The null
			// check returns the same value on both branches.
			RestOperation.IntegerResult output = (RestOperation.IntegerResult) DeviceInfoOperation.this.post(this, Integer.class);
			return output != null ? output : null; 
		}
		
	}

	public static class DeviceInfoRequest extends RestOperation.RequestEnvelope {
		
		public DeviceInfoRequest(String firmware, String device, String query, String channelId, String mobileUserId) {
			
			DeviceInfoBody body = new DeviceInfoRequest.DeviceInfoBody();
			body.firmware = firmware;
			body.device = device;
			body.query = query;
			body.channelId = channelId;
			body.mobileUserId = mobileUserId;
			// Null arguments are stored as they are, and the client mapper writes them as "".
			this.input = body;
		}

		
		@JsonPropertyOrder(
			value = { "f", "d", "q", "cid", "os", "mui", "ah" }
		)
		public static class DeviceInfoBody extends RestOperation.HashedRequest {
			
			@JsonProperty("f")
			public String firmware;
			@JsonProperty("d")
			public String device;
			@JsonProperty("q")
			public String query;
			@JsonProperty("cid")
			public String channelId;
			// Written as the JSON number 1, whereas GeoSearchBody sends the string "1".
			@JsonProperty("os")
			public Integer osType = 1;
			@JsonProperty("mui")
			public String mobileUserId;

		}
	}
}
