/*
 * Keeps the state shared by all API operations and starts each one. The constructor adds a
 * trailing "/" to both URLs, builds one SignatureHasher from the salt and time, and sets up one
 * ObjectMapper. That mapper writes nulls as empty strings and gives every type the
 * "filterPropertiesByName" filter id. Each start method builds an operation from this client, the
 * dialog manager, the callback and a message id, calls start() and returns it. startLogin clears
 * mobileUserId before the login runs, the login task writes the new id back here, and
 * startQuickPay and startQuickPayCheck read it.
 */
package com.sylerio.ops;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.operation.AdListOperation;
import com.sylerio.ops.operation.AdOperation;
import com.sylerio.ops.operation.BonusListOperation;
import com.sylerio.ops.operation.BonusOperation;
import com.sylerio.ops.operation.DetailOperation;
import com.sylerio.ops.operation.DeviceInfoOperation;
import com.sylerio.ops.operation.EmailOperation;
import com.sylerio.ops.operation.FileContentOperation;
import com.sylerio.ops.operation.FineOperation;
import com.sylerio.ops.operation.FineOperation2;
import com.sylerio.ops.operation.GeoSearchOperation;
import com.sylerio.ops.operation.LoginOperation;
import com.sylerio.ops.operation.PaymentOperation;
import com.sylerio.ops.operation.PasswordOperation;
import com.sylerio.ops.operation.PingOperation;
import com.sylerio.ops.operation.ReceiptOperation;
import com.sylerio.ops.operation.ReportOperation;
import com.sylerio.ops.operation.ServiceListOperation;
import com.sylerio.ops.operation.SimpleOperation;
import com.sylerio.ops.operation.SimpleQueryOperation;
import com.sylerio.ops.operation.SpacesOperation;
import com.sylerio.ops.operation.TariffOperation;
import crypto.hash.SignatureHasher;
import model.user.UserProfile;

import java.io.IOException;

/**
 * Client that creates and starts the API operations.
 */
public class OpsClient {
	
	/**
	 * Receives the outcome of an operation. This class only hands it to each operation it builds
	 * and never calls it itself.
	 */
	public static interface Callback {
		void onCancel ();

		void onError (Object operation, int code, String message, Throwable throwable);

		void onSuccess (Object result);
	}
	/**
	 * Package-private and set only through setCredentials. No method in this class sends them
	 * anywhere.
	 */
	String user;
	String password;
	/**
	 * Null until a login succeeds. LoginOperation's task stores a positive result code here as a
	 * string, and startLogin sets it back to null.
	 */
	public String mobileUserId;
	/**
	 * Cleared by startLogin. While it is null, getOPSUser returns an empty UserProfile in its
	 * place.
	 */
	public UserProfile opsUser;
	public String baseUrl;
	public String assetUrl;
	public String appKey;
	public String appSecret;
	
	public SignatureHasher signatureHasher;
	public ObjectMapper objectMapper;

	public OpsClient(String baseUrl, String assetUrl,
			String appKey, String appSec, String hashKeySalt, long time) {
		
		// Operations append their relative path straight onto these fields. For example, "api"
		// becomes "api/"; a value that already ends in "/" will end in two.
		this.baseUrl = baseUrl + "/";
		this.assetUrl = assetUrl + "/";
		this.appKey = appKey;
		this.appSecret = appSec;
		// A single hasher made from the salt and time, shared by every operation through this
		// public field.
		this.signatureHasher = new SignatureHasher(hashKeySalt, time);
		
		this.objectMapper = new ObjectMapper();
		
		// null values are written as empty strings
		SerializerProvider serializerProvider = this.objectMapper.getSerializerProvider();
		// The serializer is installed on the mapper's provider, so it covers every null property
		// in every request this mapper writes, including Integer fields. The server therefore gets
		// "" and never a JSON null.
		serializerProvider.setNullValueSerializer(new OpsClient.NullToEmptySerializer());
		
		// The mixin on Object gives every serialized class the filter id. Jackson raises an error
		// when writing such a class unless a FilterProvider that defines this id is supplied at
		// serialization time.
		this.objectMapper.addMixInAnnotations(Object.class, OpsClient.PropertyFilterMixin.class);
	}
	
	/**
	 * Each start method follows the same steps: construct the operation, start it at once, and
	 * return the running instance. The request is therefore already under way when the caller
	 * receives it.
	 */
	public BonusListOperation startBonusList(DialogManager dialogManager, Callback callback, int dialogMessageId, BonusListOperation.BonusListRequest request) {
		BonusListOperation task = new BonusListOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}
	public DeviceInfoOperation startDeviceInfo(DialogManager dialogManager, Callback callback, int dialogMessageId, DeviceInfoOperation.DeviceInfoRequest request) {
		DeviceInfoOperation task = new DeviceInfoOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public GeoSearchOperation startGeoSearch(DialogManager dialogManager, Callback callback, int dialogMessageId, GeoSearchOperation.GeoSearchRequest request) {
		GeoSearchOperation task = new GeoSearchOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}
	public SimpleQueryOperation startSimpleQuery(DialogManager dialogManager, Callback callback, int dialogMessageId, SimpleQueryOperation.SimpleQueryRequest request) {
		SimpleQueryOperation task = new SimpleQueryOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	/**
	 * Clearing first means getMobileUserId returns null during the login and after a failed one.
	 * Only a positive login result sets it again.
	 */
	public LoginOperation startLogin (DialogManager dialogManager, Callback callback, int dialogMessageId, LoginOperation.LoginRequest request) {
		this.mobileUserId = null;
		this.opsUser = null;
		LoginOperation task = new LoginOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}
	
	public ServiceListOperation startItem(DialogManager dialogManager, Callback callback, int dialogMessageId, ServiceListOperation.ServiceListRequest request) {
		ServiceListOperation task = new ServiceListOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public FileContentOperation startOrder(DialogManager dialogManager, Callback callback, int dialogMessageId, FileContentOperation.FileContentRequest request) {
		FileContentOperation task = new FileContentOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public FineOperation startList(DialogManager dialogManager, Callback callback, int dialogMessageId, FineOperation.FineRequest request) {
		FineOperation task = new FineOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public SpacesOperation startDetail(DialogManager dialogManager, Callback callback, int dialogMessageId, SpacesOperation.SpacesRequest request) {
		SpacesOperation task = new SpacesOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public AdOperation startStatus(DialogManager dialogManager, Callback callback, int dialogMessageId, AdOperation.AdRequest request) {
		AdOperation task = new AdOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public AdListOperation startCancel(DialogManager dialogManager, Callback callback, int dialogMessageId, AdOperation.AdRequest request) {
		AdListOperation task = new AdListOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public TariffOperation startRefund(DialogManager dialogManager, Callback callback, int dialogMessageId, TariffOperation.TariffRequest request) {
		TariffOperation task = new TariffOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public DetailOperation startConfirm(DialogManager dialogManager, Callback callback, int dialogMessageId, DetailOperation.DetailRequest request) {
		DetailOperation task = new DetailOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	/**
	 * Builds the request from the current mobileUserId. Called before a login succeeds, the
	 * request carries null, which the mapper writes as "".
	 */
	public PasswordOperation startQuickPay(DialogManager dialogManager, Callback callback, int dialogMessageId) {
		PasswordOperation task = new PasswordOperation(this, dialogManager, callback, dialogMessageId, new PasswordOperation.PasswordRequest(this.mobileUserId));
		task.start();
		return task;
	}

	public BonusOperation startReceipt(DialogManager dialogManager, Callback callback, int dialogMessageId, BonusOperation.BonusRequest request) {
		BonusOperation task = new BonusOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	/**
	 * Sends the same kind of PasswordRequest, built from the current mobileUserId, but runs it
	 * through PingOperation.
	 */
	public PingOperation startQuickPayCheck(DialogManager dialogManager, Callback callback, int dialogMessageId) {
		PingOperation task = new PingOperation(this, dialogManager, callback, dialogMessageId, new PasswordOperation.PasswordRequest(this.mobileUserId));
		task.start();
		return task;
	}

	public FineOperation2 startHistory(DialogManager dialogManager, Callback callback, int dialogMessageId, FineOperation2.FineRequest request) {
		FineOperation2 task = new FineOperation2(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public ReportOperation startNotice(DialogManager dialogManager, Callback callback, int dialogMessageId, ReportOperation.ReportRequest request) {
		ReportOperation task = new ReportOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public PaymentOperation startAccount(DialogManager dialogManager, Callback callback, int dialogMessageId, PaymentOperation.PaymentRequest request) {
		PaymentOperation task = new PaymentOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public EmailOperation startBalance(DialogManager dialogManager, Callback callback, int dialogMessageId, EmailOperation.EmailRequest request) {
		EmailOperation task = new EmailOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	public SimpleOperation startProfileUpdate(DialogManager dialogManager, Callback callback, int dialogMessageId, SimpleOperation.SimpleRequest request) {
		SimpleOperation task = new SimpleOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}

	
	/**
	 * Only stores the two values. Nothing is sent, and no start method in this class reads them.
	 */
	public void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}
	
	public ReceiptOperation startLogout(DialogManager dialogManager, Callback callback, int dialogMessageId, ReceiptOperation.ReceiptRequest request) {
		ReceiptOperation task = new ReceiptOperation(this, dialogManager, callback, dialogMessageId, request);
		task.start();
		return task;
	}
	
	public String getMobileUserId() {
		return this.mobileUserId;
	}

	/**
	 * Never returns null. While opsUser is unset, each call returns a new empty UserProfile, so
	 * changes made to that object are lost.
	 */
	public UserProfile getOPSUser() {
		return this.opsUser == null ? new UserProfile() : this.opsUser;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	
	public String getUser() {
		return this.user;
	}
	
	
	/**
	 * Its only role is to carry the filter annotation, which the constructor applies to Object and
	 * so to every class.
	 */
	@JsonFilter("filterPropertiesByName")
	class PropertyFilterMixin {
	}
	
	/**
	 * Writes "" whatever value it receives. As a non-static inner class, each instance holds a
	 * reference to the client that created it.
	 */
	public class NullToEmptySerializer extends JsonSerializer<Object> {
		@Override
		public void serialize(Object value, JsonGenerator generator, SerializerProvider provider) throws IOException {
			generator.writeString("");

		}
	}

}
