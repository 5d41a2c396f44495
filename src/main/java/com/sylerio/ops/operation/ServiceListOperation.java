/*
 * Requests the list of services for a mobile user id and binds the nested reply into plain
 * string-valued objects. The JSON path is "sylerio_out" to ServiceListResult (with "c_bns", "t"
 * and "servicelist"), then to ServiceArray, whose "service" array holds the ServiceEntry items.
 * Unlike the other operations in this package, the URL is built on context.assetUrl. doRequest
 * passes on null when post yields nothing, and otherwise returns the unwrapped output.
 */
package com.sylerio.ops.operation;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.OpsClient.Callback;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

import java.io.Serializable;

public class ServiceListOperation extends RestOperation {
	public ServiceListOperation(OpsClient context,
			DialogManager dialogHelper, Callback callback,
			int dialogMessageId, ServiceListRequest request) {
		super(context, dialogHelper, callback, dialogMessageId, request);
	}

	private class ServiceListTask extends RequestTask {

		private ServiceListTask() {
			super();
		}

		@Override
		protected IntegerResult doRequest(String... arg0) {
			Object res = ServiceListOperation.this.post(this,
					ServiceListResponse.class);

			if (res == null) {
				return null;
			}

			return ((ServiceListResponse) res).output;
		}

	}

	public static class ServiceListRequest extends RequestEnvelope {
		@JsonPropertyOrder({ "mui", "ah" })
		public static class ServiceListParams extends HashedRequest {
			@JsonProperty("mui")
			public String mobileUserId;
		}

		/**
		 * The customerId argument is sent under the "mui" key.
		 */
		public ServiceListRequest(String customerId) {
			ServiceListParams params = new ServiceListParams();
			params.mobileUserId = customerId;
			this.input = params;
		}
	}

	public static class ServiceListResponse {
		/**
		 * ignoreUnknown lets extra keys at this level and in the nested classes be skipped instead
		 * of failing the parse.
		 */
		@JsonIgnoreProperties(ignoreUnknown = true)
		public static class ServiceListResult extends IntegerResult {
			@JsonIgnoreProperties(ignoreUnknown = true)
			public static class ServiceArray implements Serializable {
				@JsonProperty("service")
				public ServiceEntry[] services;
			}

			@JsonIgnoreProperties(ignoreUnknown = true)
			public static class ServiceEntry implements Serializable {
				@JsonIgnore
				public static final String FLAG_TRUE = "1";
				@JsonIgnore
				public static final String FLAG_FALSE = "0";
				/**
				 * Every entry field is kept as the raw string sent, including ids and "srv_exp",
				 * so no number or date parsing happens here.
				 */
				@JsonProperty("pnr_id")
				public String pnrId;
				@JsonProperty("pnr_n")
				public String pnrName;
				@JsonProperty("pnr_lnk")
				public String pnrLink;
				@JsonProperty("pnr_tp")
				public String pnrType;
				@JsonProperty("srv_n")
				public String serviceName;
				@JsonProperty("srv_d")
				public String serviceDescription;
				@JsonProperty("srv_ico")
				public String serviceIcon;
				@JsonProperty("srv_id")
				public String serviceId;
				@JsonProperty("srv_type")
				public String serviceType;
				@JsonProperty("srv_exp")
				public String serviceExpiry;
				@JsonProperty("pa")
				public String parkingArea;
			}

			@JsonProperty("c_bns")
			public String companyBns;

			/**
			 * "t" is kept as the raw string sent; no time parsing is done here.
			 */
			@JsonProperty("t")
			public String time;

			@JsonProperty("servicelist")
			public ServiceArray serviceList;

		}

		/**
		 * Only this key is bound at the top level, and ignoreUnknown is not declared on this
		 * class.
		 */
		@JsonProperty("sylerio_out")
		public ServiceListResult output;
	}

	@Override
	RequestTask createTask() {
		return new ServiceListTask();
	}

	@Override
	protected String getUrl() {
		// The path is decoded in two steps, Base64Util.decode and then ApiCodec.decode. It is
		// appended to context.assetUrl rather than baseUrl.
		return context.assetUrl
				+ ApiCodec
						.decode(Base64Util
								.decode("eJwLLE0tqnTKzystDk4tKstMTi32Cvb3AwBl/gic",
										Base64.DEFAULT));

	}

}
