/*
 * Requests the bonus list for a mobile user, partner id and service id, and maps the reply. The
 * request is posted to a path under assetUrl. The task parses the reply as BonusListResponse and
 * returns the payload nested under "sylerio_out", or null when nothing was parsed. Request fields
 * are written in the fixed JsonPropertyOrder, with "ah" listed last. Below the top-level response,
 * every class ignores unknown JSON properties.
 */
package com.sylerio.ops.operation;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

import java.io.Serializable;

public class BonusListOperation extends RestOperation {

	public BonusListOperation(OpsClient context, DialogManager dialogManager,
			OpsClient.Callback callback, int messageId, BonusListRequest requestObj) {
		
		super(context, dialogManager, callback, messageId, requestObj);
		
	}

	
	@Override
	RequestTask createTask() {
		return new BonusListParser();
	}

	
	@Override
	protected String getUrl() {
		// The path is decoded and transformed on each call and then appended to assetUrl, which
		// the client has already ended with "/".
		return context.assetUrl + ApiCodec.transform(Base64Util.decode("eJxzKq0MTi0qy0xO9Qr29wMAKLMFPA==",Base64.DEFAULT));
	}
	
	private class BonusListParser extends RequestTask {
		
		@Override
		protected IntegerResult doRequest(String... params) {
			// Unlike the sibling operations that pass Integer.class, this one passes the full
			// response class. The result is therefore unwrapped from the "sylerio_out" wrapper,
			// and a reply without that wrapper gives a null result.
			BonusListResponse output = (BonusListResponse) BonusListOperation.this.post(this, BonusListResponse.class);
			return (output != null) ? output.payload : null;
		}
		
	}

	public static class BonusListRequest extends RequestEnvelope {

		/**
		 * Any of the three ids may be null. The client's mapper then writes that field as "".
		 */
		public BonusListRequest (String mobileUserId, String pnrId, String serviceId) {
			BonusListBody body = new BonusListRequest.BonusListBody();
			body.mobileUserId = mobileUserId;
			body.pnrId = pnrId;
			body.serviceId = serviceId;
			this.input = body;
			
		}
		
		/**
		 * "ah" has no field in this class, so it comes from HashedRequest. The listed order fixes
		 * the order of keys in the JSON.
		 */
		@JsonPropertyOrder(
			value = { "mui", "pnr_id", "srv_id", "ah" }
		)
		public static class BonusListBody extends RestOperation.HashedRequest {

			@JsonProperty("mui")
			public String mobileUserId;
			@JsonProperty("pnr_id")
			public String pnrId;
			@JsonProperty("srv_id")
			public String serviceId;
			
		}

	}
	
	public static class BonusListResponse {
		
		@JsonProperty("sylerio_out")
		public BonusListResponse.BonusPayload payload;

		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class BonusPayload extends IntegerResult {
			@JsonProperty("c_bns")
			public String bonusCampaign;
			@JsonProperty("t")
			public String timestamp;
			@JsonProperty("bonuslist")
			public BonusListResponse.BonusPayload.BonusList bonusList;

			@JsonIgnoreProperties(ignoreUnknown = true)
			public static class BonusList implements Serializable {
				@JsonProperty("bonus")
				public BonusListResponse.BonusPayload.Bonus[] bonuses;
			}

			@JsonIgnoreProperties(ignoreUnknown = true)
			public static class Bonus implements Serializable {
				/**
				 * Constants for comparing against the string fields below. Codes, types and
				 * statuses arrive as strings, so comparisons must use equals and not numeric
				 * checks.
				 */
				@JsonIgnore
				public static final String CODE_4 = "4";
				@JsonIgnore
				public static final String CODE_5 = "5";
				@JsonIgnore
				public static final String CODE_6 = "6";
				@JsonIgnore
				public static final String CODE_7 = "7";
				@JsonIgnore
				public static final String CODE_8 = "8";
				@JsonIgnore
				public static final String CODE_10 = "10";
				@JsonIgnore
				public static final String CODE_11 = "11";
				@JsonIgnore
				public static final String CODE_14 = "14";
				@JsonIgnore
				public static final String TYPE_ZERO = "0";
				@JsonIgnore
				public static final String TYPE_ONE = "1";
				@JsonIgnore
				public static final String STATUS_ZERO = "0";
				@JsonIgnore
				public static final String STATUS_ONE = "1";
				@JsonIgnore
				public static final String STATUS_TWO = "2";
				@JsonProperty("pnr_id")
				public String pnrId;
				@JsonProperty("pnr_n")
				public String pnrName;
				@JsonProperty("pnr_tp")
				public String pnrType;
				@JsonProperty("pnr_lnk")
				public String pnrLink;
				@JsonProperty("srv_type")
				public String serviceType;
				@JsonProperty("srv_id")
				public String serviceId;
				@JsonProperty("srv_n")
				public String serviceName;
				@JsonProperty("srv_d")
				public String serviceDescription;
				@JsonProperty("srv_ico")
				public String serviceIcon;
				@JsonProperty("exp_t")
				public String expireTime;
				@JsonProperty("code")
				public String code;
				@JsonProperty("code_type")
				public String codeType;
				@JsonProperty("bns_t")
				public String bonusType;
				@JsonProperty("csm")
				public String consumption;
				@JsonProperty("csm_t")
				public String consumptionTime;
				@JsonProperty("pa")
				public String payAmount;
				/**
				 * Kept as the raw string the server sends, with no conversion to boolean.
				 */
				@JsonProperty("on")
				public String enabled;
			}
		}
	}
	
}
