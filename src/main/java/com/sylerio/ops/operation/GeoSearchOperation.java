/*
 * Posts a location search to a path under baseUrl and returns the IntegerResult that post
 * produces, or null. The request constructor turns missing ids into "" and turns the coordinates
 * into strings before they are serialized. The body keys follow the listed order and end with "ah"
 * from HashedRequest.
 */
package com.sylerio.ops.operation;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class GeoSearchOperation extends RestOperation {

	public GeoSearchOperation(OpsClient context, DialogManager dialogManager,
			OpsClient.Callback callback, int messageId,
			GeoSearchRequest requestObj) {
		super(context, dialogManager, callback, messageId, requestObj);
	}

	@Override
	RequestTask createTask() {
		return new GeoSearchParser();
	}

	@Override
	protected String getUrl() {
		return context.baseUrl + ApiCodec.transform(Base64Util.decode("eJxzzs9LyyzKDUgsys7MS/cvSC1KLMnMz/MK9vcDAJXlCoY=",Base64.DEFAULT)) ;
	}
	
	private class GeoSearchParser extends RestOperation.RequestTask {
		
		@Override
		protected IntegerResult doRequest(String... params) {
			// post is asked for an Integer response, and a non-null result is cast to
			// IntegerResult.
			Object result = GeoSearchOperation.this.post(this, Integer.class);
			return ( result != null ) ? (IntegerResult) result : null;
		}
		
	}
	
	public static class GeoSearchRequest  extends RestOperation.RequestEnvelope {
		
		public GeoSearchRequest (String product, String deviceId, String geo, String query, String address, String channelId, String mobileUserId, Double latitude, Double longitude, String region, String specialChannelId) {
			

			GeoSearchBody body = new GeoSearchRequest.GeoSearchBody();
			body.product = product;
			// Only deviceId and mobileUserId are defaulted here. The other null strings reach ""
			// through the client mapper's null serializer.
			body.deviceId = deviceId == null ? "" : deviceId;
			body.geo = geo;
			body.query = query;
			body.address = address;
			body.channelId = channelId;
			body.mobileUserId = mobileUserId == null ? "" : mobileUserId;
			// Double.toString switches to exponent form for small values. For example, 45.5
			// becomes "45.5", but 0.0001 becomes "1.0E-4". A null coordinate becomes "".
			body.latitude = latitude != null ? Double.toString(latitude) : "";
			body.longitude = longitude != null ? Double.toString(longitude) : "";
			body.region = region;
			body.specialChannelId = specialChannelId;
			this.input = body;
			
		}
		
		@JsonPropertyOrder(
				value = { "p", "d", "g", "q", "ad", "cid", "os", "mui", "lt", "ln", "re", "spcid", "ah" }
		)
		public static class GeoSearchBody extends HashedRequest {
			
			@JsonProperty("p")
			public String product;
			@JsonProperty("d")
			public String deviceId;
			@JsonProperty("g")
			public String geo;
			@JsonProperty("q")
			public String query;
			@JsonProperty("ad")
			public String address;
			@JsonProperty("cid")
			public String channelId;
			// Sent as the string "1", unlike the Integer os field in the other request bodies.
			@JsonProperty("os")
			public String osType = "1";
			@JsonProperty("mui")
			public String mobileUserId;
			@JsonProperty("lt")
			public String latitude;
			@JsonProperty("ln")
			public String longitude;
			@JsonProperty("re")
			public String region;
			@JsonProperty("spcid")
			public String specialChannelId;

		}
		
	}

}
