/*
 * Stand-in for the operator's back end, part of the replacement server: the state (users with
 * password, profile, plates, credit, points and coupons; parkings, operations, fines, free spaces,
 * pending card payments; the files it serves) in memory, seeded from stubs/server/ops-data.json
 * (times there are minutes relative to the start of the server), and one method per operation of
 * the API. Error codes as the client knows them (RestOperation.reportError).
 */
package es.valnerix.apparca.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OperatorBackEnd {

	static final File DATA_DIR = new File("stubs/server");

	/** fields holding a time: minutes from now in the seed, epoch milliseconds in the state, HHmmssddMMyy on the wire */
	static final String[] DATE_KEYS = { "start", "end", "sd", "ed", "rd", "fd", "fpd", "spc_t", "bns_t", "exp_t", "csm_t", "exd" };

	static final String[] PROFILE_KEYS = { "un", "pw", "em", "fs", "ss", "na", "nif", "mmp", "amp", "asn", "abn", "adf",
			"add", "ads", "adl", "apc", "aci", "apr" };

	static final String[] PROFILE_HASH = { "mui", "un", "pw", "em", "fs", "ss", "na", "nif", "mmp", "amp", "asn", "abn",
			"adf", "add", "ads", "adl", "apc", "aci", "apr", "val", "plates", "notifications" };

	private static final long MINUTE = 60000L;

	private final ObjectNode data;
	private final JsonNode tariffs;
	private int sequence;

	public OperatorBackEnd() throws IOException {
		data = (ObjectNode) OpsHandler.MAPPER.readTree(new File(DATA_DIR, "ops-data.json"));
		rebase(data, System.currentTimeMillis());
		tariffs = OpsHandler.MAPPER.readTree(new File(DATA_DIR, data.get("files").get("tariffs").asText()))
				.get("ops-gsl-tariffs");
		sequence = data.get("sequence").asInt();
	}

	/** a part of the state (users, operations, fines, reports, ...), for tests to look at */
	public JsonNode state(String name) {
		return data.get(name);
	}

	String hashSalt() {
		return data.get("hashSalt").asText();
	}

	long hashKey() {
		return data.get("hashKey").asLong();
	}

	/** the operations served: name, handler, hash fields in request order */
	void register(OpsHandler ops) {
		ops.bare("LoginUserJSON", this::loginUser, "un", "pw", "v", "cid", "os");
		ops.envelope("QueryUserJSON", this::queryUser, "mui");
		ops.envelope("QueryFileJSON", this::queryFile, "fid");
		ops.envelope("UpdateUserJSON", this::updateUser, PROFILE_HASH);
		ops.bare("RegisterUserJSON", this::registerUser, PROFILE_HASH);
		ops.bare("RecoverPasswordJSON", this::recoverPassword, "em", "p");
		ops.bare("QueryUserCreditJSON", this::queryUserCredit, "mui");
		ops.envelope("RechargeUserCreditJSON", this::rechargeUserCredit, "mui", "am", "cid", "os");
		ops.envelope("QueryUserOperationsJSON", this::queryUserOperations, "mui", "d", "ots");
		ops.bare("QueryUserReportJSON", this::queryUserReport, "mui", "d1", "d2", "ots", "mail", "rfmt");
		ops.envelope("QueryUserBonusJSON", this::queryUserBonus, "mui");
		ops.envelope("QueryBonusServicesJSON", this::queryBonusServices, "mui");
		ops.envelope("BuyServiceJSON", this::buyService, "mui", "pnr_id", "srv_id");
		ops.envelope("QueryParkingStatusJSON", this::queryParkingStatus, "p", "d", "mui");
		ops.envelope("QueryParkingOperationJSON", in -> quote(in, false), "p", "d", "g", "adc");
		ops.envelope("QueryParkingOperationWithTimeStepsJSON", in -> quote(in, true), "p", "d", "g", "adc");
		ops.bare("ConfirmParkingOperationJSON", this::confirmParking, "p", "d", "g", "q", "ad", "cid", "os", "mui", "lt",
				"ln", "re", "spcid");
		ops.envelope("QueryUnParkingOperationJSON", this::queryUnparking, "p", "d");
		ops.bare("ConfirmUnParkingOperationJSON", this::confirmUnparking, "p", "d", "q", "cid", "os", "mui");
		ops.envelope("QueryFreeSpacesJSON", this::queryFreeSpaces, "mui", "min", "lt", "ln");
		ops.bare("QueryFinePaymentQuantityJSON", in -> finePayment(in, null), "f", "d");
		ops.bare("ConfirmFinePaymentJSON", in -> finePayment(in, in.path("mui").asText()), "f", "d", "q", "cid", "os", "mui");
	}

	// ---- shared helpers: state lookup, credit, dates

	private ArrayNode list(String name) {
		return (ArrayNode) data.get(name);
	}

	private ObjectNode find(ArrayNode records, String key, String value) {
		for (JsonNode record : records) {
			if (record.path(key).asText().equals(value)) {
				return (ObjectNode) record;
			}
		}
		return null;
	}

	private ObjectNode user(String mobileUserId) {
		for (JsonNode user : list("users")) {
			if (user.get("profile").get("mui").asText().equals(mobileUserId)) {
				return (ObjectNode) user;
			}
		}
		return null;
	}

	/** another user than the given mobile user id whose profile field has that value */
	private ObjectNode otherUser(String key, String value, String mobileUserId) {
		for (JsonNode user : list("users")) {
			JsonNode profile = user.get("profile");
			if (profile.get(key).asText().equalsIgnoreCase(value) && !profile.get("mui").asText().equals(mobileUserId)) {
				return (ObjectNode) user;
			}
		}
		return null;
	}

	private static ObjectNode profile(ObjectNode user) {
		return (ObjectNode) user.get("profile");
	}

	private ObjectNode plate(ObjectNode profile, String number) {
		return find((ArrayNode) profile.get("plates").get("plate"), "p", number);
	}

	private static int credit(ObjectNode user) {
		return user.path("credit").asInt();
	}

	private static void addCredit(ObjectNode user, int cents) {
		user.put("credit", credit(user) + cents);
	}

	/** an entry of the operations history (type ot) of the user, numbered */
	private ObjectNode operation(String mobileUserId, String type) {
		ObjectNode operation = list("operations").addObject().put("mui", mobileUserId).put("ot", type)
				.put("on", String.valueOf(++sequence));
		return operation;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	static String date(long millis) {
		return new SimpleDateFormat("HHmmssddMMyy").format(new Date(millis));
	}

	private static long parseDate(String text) {
		try {
			return new SimpleDateFormat("HHmmssddMMyy").parse(text).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	private static int minutes(long from, long to) {
		return (int) ((to - from + MINUTE - 1) / MINUTE);
	}

	// seed times (minutes from now) to epoch milliseconds; plate expiry dates straight to the wire format
	private static void rebase(JsonNode node, long now) {
		if (node.isObject()) {
			for (String key : DATE_KEYS) {
				if (node.path(key).isNumber()) {
					long at = now + node.get(key).asLong() * MINUTE;
					if (key.equals("exd")) {
						((ObjectNode) node).put(key, date(at));
					} else {
						((ObjectNode) node).put(key, at);
					}
				}
			}
		}
		for (JsonNode child : node) {
			rebase(child, now);
		}
	}

	/** a copy of a record for the wire: internal fields dropped, times formatted, end times still to come left out */
	private static ObjectNode wire(JsonNode record) {
		ObjectNode out = record.deepCopy();
		out.remove(Arrays.asList("mui", "pk", "q", "days", "refund"));
		for (String key : DATE_KEYS) {
			if (out.path(key).isNumber()) {
				long at = out.get(key).asLong();
				if (key.equals("ed") && at > now()) {
					out.remove(key);
				} else {
					out.put(key, date(at));
				}
			}
		}
		return out;
	}

	// ---- account

	/** mobile user id, or -27 app too old, -23 login invalid, -29 account not validated */
	Object loginUser(JsonNode in) {
		for (JsonNode user : list("users")) {
			JsonNode profile = user.get("profile");
			if (profile.get("un").asText().equals(in.path("un").asText())
					&& profile.get("pw").asText().equals(in.path("pw").asText())) {
				if (in.path("v").asInt(0) < user.path("minVersionCode").asInt(data.get("minVersionCode").asInt())) {
					return -27;
				}
				if (!user.path("validated").asBoolean(true)) {
					return -29;
				}
				((ObjectNode) user).put("cid", in.path("cid").asText());
				return profile.get("mui").asInt();
			}
		}
		return -23;
	}

	/** the user's profile (plates, notifications), or -20 mobile user not found */
	Object queryUser(JsonNode in) {
		ObjectNode user = user(in.path("mui").asText());
		if (user == null) {
			return OpsHandler.result(-20);
		}
		return OpsHandler.result(1).setAll(profile(user));
	}

	/** the file as base64 in "fc", or -10 unknown file id */
	Object queryFile(JsonNode in) {
		JsonNode name = data.get("files").get(in.path("fid").asText());
		if (name == null) {
			return OpsHandler.result(-10);
		}
		try {
			byte[] content = Files.readAllBytes(new File(DATA_DIR, name.asText()).toPath());
			return OpsHandler.result(1).put("fc", Base64.getEncoder().encodeToString(content));
		} catch (IOException e) {
			return OpsHandler.result(-9);
		}
	}

	/** -21 user name or -22 e-mail of another user, else 0 */
	private int taken(JsonNode in, String mobileUserId) {
		if (otherUser("un", in.path("un").asText(), mobileUserId) != null) {
			return -21;
		}
		return otherUser("em", in.path("em").asText(), mobileUserId) != null ? -22 : 0;
	}

	/** copies the profile fields of the request; the plates arrive as numbers, known ones keep their data */
	private void fillProfile(ObjectNode profile, JsonNode in) {
		for (String key : PROFILE_KEYS) {
			if (!key.equals("pw") || in.path(key).asText().length() > 0) {
				profile.put(key, in.path(key).asText());
			}
		}
		profile.put("val", in.path("val").asInt());
		ArrayNode plates = OpsHandler.MAPPER.createArrayNode();
		for (JsonNode number : in.path("plates")) {
			ObjectNode known = profile.has("plates") ? plate(profile, number.asText()) : null;
			if (known != null) {
				plates.add(known);
			} else {
				plates.addObject().put("p", number.asText()).put("stp", "4").putObject("sectors").putArray("sp");
			}
		}
		profile.putObject("plates").set("plate", plates);
		profile.set("notifications", in.get("notifications"));
	}

	/** the profile replaced by the request (data, plates, notifications, val); -20, -21, -22 */
	Object updateUser(JsonNode in) {
		String mobileUserId = in.path("mui").asText();
		ObjectNode user = user(mobileUserId);
		if (user == null) {
			return OpsHandler.result(-20);
		}
		int taken = taken(in, mobileUserId);
		if (taken < 0) {
			return OpsHandler.result(taken);
		}
		fillProfile(profile(user), in);
		return OpsHandler.result(1).setAll(profile(user));
	}

	/** the new mobile user id (validated, no credit), or -21 user name / -22 e-mail already registered */
	Object registerUser(JsonNode in) {
		int taken = taken(in, null);
		if (taken < 0) {
			return taken;
		}
		int mobileUserId = 0;
		for (JsonNode user : list("users")) {
			mobileUserId = Math.max(mobileUserId, user.get("profile").get("mui").asInt());
		}
		ObjectNode user = list("users").addObject().put("credit", 0).put("points", 0);
		user.putArray("coupons");
		fillProfile(user.putObject("profile").put("mui", String.valueOf(++mobileUserId)), in);
		return mobileUserId;
	}

	/** password mailed to the user found by name or e-mail: -31 no such user, -32 plate not the user's */
	Object recoverPassword(JsonNode in) {
		ObjectNode user = otherUser("un", in.path("em").asText(), null);
		if (user == null) {
			user = otherUser("em", in.path("em").asText(), null);
		}
		if (user == null) {
			return -31;
		}
		if (plate(profile(user), in.path("p").asText().toUpperCase()) == null) {
			return -32;
		}
		list("mails").addObject().put("to", profile(user).get("em").asText()).put("pw", profile(user).get("pw").asText());
		return list("mails").size();
	}

	/** credit in cents, or -20 */
	Object queryUserCredit(JsonNode in) {
		ObjectNode user = user(in.path("mui").asText());
		return user == null ? -20 : credit(user);
	}

	// ---- recharge by card

	/** the Redsys form data of a new pending card payment of "am" cents; -20, -10 */
	Object rechargeUserCredit(JsonNode in) {
		int amount = in.path("am").asInt();
		if (user(in.path("mui").asText()) == null) {
			return OpsHandler.result(-20);
		}
		if (amount <= 0) {
			return OpsHandler.result(-10);
		}
		JsonNode merchant = data.get("merchant");
		String order = String.format("%012d", ++sequence);
		list("orders").addObject().put("or", order).put("mui", in.path("mui").asText()).put("am", amount);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(merchant.get("key").asText().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal((order + amount).getBytes(StandardCharsets.UTF_8)));
			return OpsHandler.result(1).put("or", order).put("mc", merchant.get("code").asText())
					.put("te", merchant.get("terminal").asText()).put("tt", "0").put("si", signature)
					.put("sv", "HMAC_SHA256_V1").put("mu", "http://127.0.0.1:" + ReplacementServer.PORT + "/tpvv/notify");
		} catch (Exception e) {
			return OpsHandler.result(-12);
		}
	}

	/** the payment gateway's notification of a paid order: credits the user; false for an unknown order or amount */
	boolean paymentNotified(String order, int amount) {
		ObjectNode pending = find(list("orders"), "or", order);
		if (pending == null || pending.get("am").asInt() != amount) {
			return false;
		}
		list("orders").remove(indexOf(list("orders"), pending));
		addCredit(user(pending.get("mui").asText()), amount);
		operation(pending.get("mui").asText(), "5").put("rd", now()).put("pa", String.valueOf(amount)).put("pm", "2")
				.put("bns", "0");
		return true;
	}

	private static int indexOf(ArrayNode records, JsonNode record) {
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i) == record) {
				return i;
			}
		}
		return -1;
	}

	// ---- history, report, fines

	private static boolean listed(JsonNode types, String type) {
		for (JsonNode listedType : types) {
			if (listedType.asText().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/** 104 cancellable (unpaid, payable, within the cancel period) else 4 */
	private boolean cancellable(JsonNode fine) {
		return !fine.has("fd") && fine.has("q")
				&& now() - fine.get("fpd").asLong() <= data.get("fineCancelHours").asLong() * 60 * MINUTE;
	}

	/** the user's operations of the listed types in the last d days, newest first: parkings, recharges, fines; -20 */
	Object queryUserOperations(JsonNode in) {
		String mobileUserId = in.path("mui").asText();
		if (user(mobileUserId) == null) {
			return OpsHandler.result(-20);
		}
		long from = now() - in.path("d").asLong() * 24 * 60 * MINUTE;
		JsonNode types = in.path("ots").path("ot");
		ObjectNode out = OpsHandler.result(1);
		ArrayNode items = out.putObject("lst").putArray("o");
		for (int i = list("operations").size() - 1; i >= 0; i--) {
			JsonNode operation = list("operations").get(i);
			if (operation.get("mui").asText().equals(mobileUserId) && listed(types, operation.get("ot").asText())
					&& Math.max(operation.path("sd").asLong(), operation.path("rd").asLong()) >= from) {
				items.add(wire(operation));
			}
		}
		for (JsonNode fine : list("fines")) {
			String type = cancellable(fine) ? "104" : "4";
			if (fine.get("mui").asText().equals(mobileUserId) && listed(types, type) && fine.get("fpd").asLong() >= from) {
				ObjectNode item = wire(fine).put("ot", type).put("fs", type.equals("104") ? "1" : "0");
				if (fine.has("q")) {
					item.put("pa", fine.get("q").asText());
				}
				items.add(item);
			}
		}
		return out;
	}

	/** records the request of a report by e-mail; the number of operations it covers; -20, -10 */
	Object queryUserReport(JsonNode in) {
		String mobileUserId = in.path("mui").asText();
		long from = parseDate(in.path("d1").asText()), to = parseDate(in.path("d2").asText());
		if (user(mobileUserId) == null) {
			return -20;
		}
		if (from < 0 || to < 0) {
			return -10;
		}
		int count = 0;
		for (JsonNode operation : list("operations")) {
			long at = Math.max(operation.path("sd").asLong(), operation.path("rd").asLong());
			if (operation.get("mui").asText().equals(mobileUserId) && listed(in.path("ots").path("ot"), operation.get("ot").asText())
					&& at >= from && at <= to) {
				count++;
			}
		}
		list("reports").add(((ObjectNode) in.deepCopy()).put("count", count));
		return count;
	}

	/** fine: -5 not found, -6 not payable, -8 already paid, -7 period over, -25 short of credit; the cancel amount, or
	 *  when paid by the given user the operation number (-20, -14 amount differs) */
	private Object finePayment(JsonNode in, String payer) {
		ObjectNode fine = find(list("fines"), "fn", in.path("f").asText());
		if (fine == null) {
			return -5;
		}
		if (!fine.has("q")) {
			return -6;
		}
		if (fine.has("fd")) {
			return -8;
		}
		if (!cancellable(fine)) {
			return -7;
		}
		int amount = fine.get("q").asInt();
		ObjectNode user = user(payer != null ? payer : fine.get("mui").asText());
		if (user == null) {
			return -20;
		}
		if (credit(user) < amount) {
			return -25;
		}
		if (payer == null) {
			return amount;
		}
		if (in.path("q").asInt() != amount) {
			return -14;
		}
		addCredit(user, -amount);
		fine.put("fd", now()).put("pm", "4").put("on", String.valueOf(++sequence));
		return sequence;
	}

	// ---- points and coupons

	private ObjectNode bonusReply(ObjectNode user) {
		ObjectNode out = OpsHandler.result(1).put("t", date(now())).put("c_bns", user.path("points").asText());
		ArrayNode coupons = out.putObject("bonuslist").putArray("bonus");
		for (JsonNode coupon : user.path("coupons")) {
			coupons.add(wire(coupon));
		}
		return out;
	}

	/** points and coupons of the user; -20 */
	Object queryUserBonus(JsonNode in) {
		ObjectNode user = user(in.path("mui").asText());
		return user == null ? OpsHandler.result(-20) : bonusReply(user);
	}

	/** the services points can buy, with the expiry a coupon bought now would have; -20 */
	Object queryBonusServices(JsonNode in) {
		ObjectNode user = user(in.path("mui").asText());
		if (user == null) {
			return OpsHandler.result(-20);
		}
		ObjectNode out = OpsHandler.result(1).put("c_bns", user.path("points").asText()).put("t", date(now()));
		ArrayNode services = out.putObject("servicelist").putArray("service");
		for (JsonNode service : list("services")) {
			services.add(wire(service).put("srv_exp", date(now() + service.get("days").asLong() * 24 * 60 * MINUTE)));
		}
		return out;
	}

	/** spends the service's points ("pa") on a new coupon; points and coupons as QueryUserBonus; -20, -10, -25 */
	Object buyService(JsonNode in) {
		ObjectNode user = user(in.path("mui").asText());
		if (user == null) {
			return OpsHandler.result(-20);
		}
		ObjectNode service = null;
		for (JsonNode candidate : list("services")) {
			if (candidate.get("pnr_id").asText().equals(in.path("pnr_id").asText())
					&& candidate.get("srv_id").asText().equals(in.path("srv_id").asText())) {
				service = (ObjectNode) candidate;
			}
		}
		if (service == null) {
			return OpsHandler.result(-10);
		}
		int points = user.path("points").asInt(), cost = service.get("pa").asInt();
		if (points < cost) {
			return OpsHandler.result(-25);
		}
		user.put("points", points - cost);
		ObjectNode coupon = service.deepCopy();
		coupon.remove("days");
		coupon.put("bns_t", now()).put("exp_t", now() + service.get("days").asLong() * 24 * 60 * MINUTE).put("csm", "0")
				.put("on", "1").put("code", String.format("%012d", ++sequence)).put("code_type", "4");
		user.withArray("coupons").add(coupon);
		return bonusReply(user);
	}

	// ---- parking

	/** tariff id of a request: the resident tariff asked for, else by tariff code (70001/70002 rotation, odd sector
	 *  ESRO resident, even ESRE) */
	private static int tariffId(String code, String residentTariff) {
		if (residentTariff.length() > 0) {
			return Integer.parseInt(residentTariff);
		}
		int zone = Integer.parseInt(code);
		return zone == 70001 ? 101 : zone == 70002 || zone % 2 == 0 ? 103 : 102;
	}

	/** the tariff list of the tariffs file a tariff id belongs to */
	private static String kind(int tariffId) {
		return tariffId == 101 ? "ESRO" : tariffId == 103 ? "ESRE" : tariffId == 102 ? "ESRO-RES" : "ESRE-RES";
	}

	private static boolean resident(int tariffId) {
		return tariffId != 101 && tariffId != 103;
	}

	/** price in cents of so many minutes of a rotation tariff: linear between the steps of the tariffs file */
	private int price(String kind, int minutes) {
		JsonNode steps = tariffs.get("tariffs").get(kind), times = data.get("tariffMinutes").get(kind);
		int lastTime = 0, lastPrice = 0;
		for (int i = 0; i < steps.size(); i++) {
			int time = times.get(i).asInt(), price = steps.get(i).get("q").asInt();
			if (minutes <= time) {
				return lastPrice + Math.round((float) (price - lastPrice) * (minutes - lastTime) / (time - lastTime));
			}
			lastTime = time;
			lastPrice = price;
		}
		return lastPrice;
	}

	/** the parking of the plate still running (end to come) of the rotation or resident kind */
	private ObjectNode activeParking(String plate, boolean resident) {
		for (JsonNode parking : list("parkings")) {
			if (parking.get("p").asText().equals(plate) && resident(parking.get("tid").asInt()) == resident
					&& parking.get("end").asLong() > now()) {
				return (ObjectNode) parking;
			}
		}
		return null;
	}

	/** rot/res of QueryParkingStatus: 1 free, 2 parked by this user, -24 parked by another */
	private ObjectNode parkingStatus(ObjectNode parking, String mobileUserId) {
		if (parking == null) {
			return OpsHandler.result(1).put("sta", 1);
		}
		if (!parking.get("mui").asText().equals(mobileUserId)) {
			return OpsHandler.result(-24);
		}
		int tariffId = parking.get("tid").asInt();
		int used = minutes(parking.get("start").asLong(), parking.get("end").asLong());
		JsonNode times = data.get("tariffMinutes").get(kind(tariffId));
		ObjectNode status = OpsHandler.result(1).put("sta", 2).put("id", String.valueOf(tariffId))
				.put("g", parking.get("g").asText()).put("re", parking.path("re").asText())
				.put("rfd", resident(tariffId) ? 0 : 1)
				.put("ex", !resident(tariffId) && used < times.get(times.size() - 1).asInt() ? 1 : -2)
				.put("df", date(parking.get("end").asLong())).put("di", date(parking.get("start").asLong()))
				.put("aq", parking.get("aq").asInt()).put("at", used).put("o", 1);
		if (parking.has("lt") && parking.has("ln")) {
			status.put("lt", parking.get("lt").asText()).put("ln", parking.get("ln").asText());
		}
		return status;
	}

	/** rotation and resident parking of the plate and the tariffs it may use (avtar) */
	Object queryParkingStatus(JsonNode in) {
		String number = in.path("p").asText(), mobileUserId = in.path("mui").asText();
		ObjectNode out = OpsHandler.MAPPER.createObjectNode();
		out.set("rot", parkingStatus(activeParking(number, false), mobileUserId));
		out.set("res", parkingStatus(activeParking(number, true), mobileUserId));
		ObjectNode user = user(mobileUserId);
		ObjectNode plate = user != null ? plate(profile(user), number) : null;
		boolean resident = plate != null && plate.path("stp").asText().equals("5");
		boolean esroSector = false, esreSector = false;
		if (resident) {
			for (JsonNode sector : plate.path("sectors").path("sp")) {
				esroSector |= sector.asInt() % 2 == 1;
				esreSector |= sector.asInt() % 2 == 0;
			}
		}
		ObjectNode available = out.putObject("avtar");
		int index = 0;
		for (String kind : new String[] { "ESRO", "ESRE", "ESRO-RES", "ESRE-RES" }) {
			if (kind.equals("ESRO-RES") && !esroSector || kind.equals("ESRE-RES") && !esreSector) {
				continue;
			}
			for (JsonNode tariff : tariffs.get("tariffs").get(kind)) {
				if (tariff.has("id")) {
					index++;
					available.put("tarid" + index, tariff.get("id").asInt()).put("tarad" + index, 0)
							.put("tardesc" + index, tariff.get("t").asText())
							.put("tarrfd" + index, resident(tariff.get("id").asInt()) ? 0 : 1);
				}
			}
		}
		return out;
	}

	/** quote of parking the plate (or extending its parking) up to the maximum time of the tariff: t/q/d 1 = shortest,
	 *  2 = longest (minutes, cents, end); "ad" names the quote for the confirmation; -2 no time left, -10 bad tariff */
	private Object quote(JsonNode in, boolean withSteps) {
		String number = in.path("p").asText(), code = in.path("g").asText();
		int tariffId;
		try {
			tariffId = tariffId(code, in.path("adc").asText());
		} catch (NumberFormatException e) {
			return OpsHandler.result(-10);
		}
		String kind = kind(tariffId);
		JsonNode entries = tariffs.get("tariffs").get(kind), times = data.get("tariffMinutes").get(kind);
		ObjectNode current = activeParking(number, resident(tariffId));
		long start = current != null ? current.get("end").asLong() : now();
		int used = current != null ? minutes(current.get("start").asLong(), start) : 0;
		int shortest, longest, shortPrice, longPrice;
		if (resident(tariffId)) {
			if (current != null) {
				return OpsHandler.result(-2);
			}
			JsonNode entry = null;
			int minutes = 0;
			for (int i = 0; i < entries.size(); i++) {
				if (entries.get(i).path("id").asInt() == tariffId) {
					entry = entries.get(i);
					minutes = times.get(i).asInt();
				}
			}
			if (entry == null) {
				return OpsHandler.result(-10);
			}
			if (minutes == 0) { // day fraction: until the end of the day
				long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
				minutes = minutes(start, midnight - 1000);
			}
			shortest = longest = minutes;
			shortPrice = longPrice = entry.get("q").asInt();
		} else {
			longest = times.get(times.size() - 1).asInt() - used;
			if (longest <= 0) {
				return OpsHandler.result(-2);
			}
			shortest = Math.min(times.get(0).asInt(), longest);
			shortPrice = price(kind, used + shortest) - price(kind, used);
			longPrice = price(kind, used + longest) - price(kind, used);
		}
		String name = "Q" + (++sequence);
		list("quotes").addObject().put("ad", name).put("p", number).put("g", code).put("tid", tariffId).put("start", start)
				.put("min", longest).put("q", longPrice);
		ObjectNode out = OpsHandler.result(1).put("t1", String.valueOf(shortest)).put("q1", String.valueOf(shortPrice))
				.put("d1", date(start + shortest * MINUTE)).put("t2", String.valueOf(longest))
				.put("q2", String.valueOf(longPrice)).put("d2", date(start + longest * MINUTE)).put("ad", name)
				.put("o", current != null ? 2 : 1).put("di", date(start))
				.put("aq", String.valueOf(current != null ? current.get("aq").asInt() : 0)).put("at", String.valueOf(used));
		if (withSteps) {
			ArrayNode steps = out.putObject("lst").putArray("st");
			for (int i = 0; i < times.size() && !resident(tariffId); i++) {
				int minutes = times.get(i).asInt() - used;
				if (minutes > 0) {
					steps.addObject().put("d", date(start + minutes * MINUTE)).put("t", minutes)
							.put("q", price(kind, used + minutes) - price(kind, used));
				}
			}
		}
		return out;
	}

	/** parks (or extends) as quoted, charged to the credit; the operation number, or -10 unknown quote, -14 amount
	 *  differs, -20, -24 plate parked by another user, -2 parking changed since the quote, -25 short of credit */
	Object confirmParking(JsonNode in) {
		ObjectNode quote = find(list("quotes"), "ad", in.path("ad").asText());
		String mobileUserId = in.path("mui").asText();
		if (quote == null || !quote.get("p").asText().equals(in.path("p").asText())) {
			return -10;
		}
		int amount = quote.get("q").asInt(), tariffId = quote.get("tid").asInt();
		if (in.path("q").asInt() != amount) {
			return -14;
		}
		ObjectNode user = user(mobileUserId);
		if (user == null) {
			return -20;
		}
		ObjectNode current = activeParking(quote.get("p").asText(), resident(tariffId));
		if (current != null && !current.get("mui").asText().equals(mobileUserId)) {
			return -24;
		}
		long start = quote.get("start").asLong(), end = start + quote.get("min").asLong() * MINUTE;
		if (current != null && current.get("end").asLong() != start) {
			return -2;
		}
		if (credit(user) < amount) {
			return -25;
		}
		list("quotes").remove(indexOf(list("quotes"), quote));
		addCredit(user, -amount);
		if (current != null) {
			current.put("end", end).put("aq", current.get("aq").asInt() + amount);
		} else {
			current = list("parkings").addObject().put("id", "P" + (++sequence)).put("p", quote.get("p").asText())
					.put("mui", mobileUserId).put("g", quote.get("g").asText()).put("tid", tariffId).put("start", start)
					.put("end", end).put("aq", amount).put("re", in.path("re").asText());
			if (in.path("lt").asText().length() > 0 && in.path("ln").asText().length() > 0) {
				current.put("lt", in.get("lt").asText()).put("ln", in.get("ln").asText());
			}
		}
		ObjectNode space = find(list("spaces"), "spcid", in.path("spcid").asText());
		if (space != null) {
			list("spaces").remove(indexOf(list("spaces"), space));
		}
		String type = resident(tariffId) ? "101" : start > current.get("start").asLong() ? "2" : "1";
		operation(mobileUserId, type).put("pk", current.get("id").asText()).put("pl", current.get("p").asText())
				.put("zo", current.get("g").asText()).put("sd", start).put("ed", end).put("pa", String.valueOf(amount));
		return sequence;
	}

	/** the plate's running rotation parking: -4 none, -28 already over */
	private Object unparkable(String number) {
		ObjectNode latest = null;
		for (JsonNode parking : list("parkings")) {
			if (parking.get("p").asText().equals(number) && !resident(parking.get("tid").asInt())
					&& (latest == null || parking.get("end").asLong() > latest.get("end").asLong())) {
				latest = (ObjectNode) parking;
			}
		}
		return latest == null ? Integer.valueOf(-4) : latest.get("end").asLong() <= now() ? Integer.valueOf(-28) : latest;
	}

	/** minutes used (t) and refund (q) of ending the plate's parking now: paid minus the price of the time used (at
	 *  least the first step); -4, -28 */
	Object queryUnparking(JsonNode in) {
		Object found = unparkable(in.path("p").asText());
		if (found instanceof Integer) {
			return OpsHandler.result((Integer) found);
		}
		ObjectNode parking = (ObjectNode) found;
		String kind = kind(parking.get("tid").asInt());
		int used = minutes(parking.get("start").asLong(), now());
		int charged = price(kind, Math.max(used, data.get("tariffMinutes").get(kind).get(0).asInt()));
		int refund = Math.max(0, parking.get("aq").asInt() - charged);
		parking.put("refund", refund);
		return OpsHandler.result(1).put("t", used).put("q", refund).put("ad", parking.get("id").asText())
				.put("d1", date(parking.get("start").asLong())).put("d2", date(now()));
	}

	/** ends the parking now with the quoted refund credited and its place reported free; the operation number, or -4,
	 *  -28, -24 parked by another user, -14 refund differs */
	Object confirmUnparking(JsonNode in) {
		Object found = unparkable(in.path("p").asText());
		if (found instanceof Integer) {
			return found;
		}
		ObjectNode parking = (ObjectNode) found;
		String mobileUserId = in.path("mui").asText();
		if (!parking.get("mui").asText().equals(mobileUserId)) {
			return -24;
		}
		if (!parking.has("refund") || parking.get("refund").asInt() != in.path("q").asInt()) {
			return -14;
		}
		int refund = parking.get("refund").asInt();
		long now = now();
		parking.put("end", now).put("aq", parking.get("aq").asInt() - refund);
		addCredit(user(mobileUserId), refund);
		for (JsonNode operation : list("operations")) {
			if (operation.path("pk").asText().equals(parking.get("id").asText()) && operation.get("ed").asLong() > now) {
				((ObjectNode) operation).put("ed", now);
			}
		}
		operation(mobileUserId, "3").put("pk", parking.get("id").asText()).put("pl", parking.get("p").asText())
				.put("zo", parking.get("g").asText()).put("sd", parking.get("start").asLong()).put("ed", now)
				.put("pa", String.valueOf(refund));
		if (parking.has("lt")) {
			list("spaces").addObject().put("spcid", String.valueOf(sequence)).put("zo", parking.get("g").asText())
					.put("lt", parking.get("lt").asText()).put("ln", parking.get("ln").asText()).put("spc_t", now);
		}
		return sequence;
	}

	// ---- free places

	/** spaces freed in the last "min" minutes within the search radius of lt/ln (anywhere when not given) */
	Object queryFreeSpaces(JsonNode in) {
		long from = now() - in.path("min").asLong() * MINUTE;
		double lat = in.path("lt").asDouble(Double.NaN), lon = in.path("ln").asDouble(Double.NaN);
		ObjectNode out = OpsHandler.result(1).put("t", date(now()));
		ArrayNode spaces = out.putObject("spaces").putArray("spc");
		for (Iterator<JsonNode> it = list("spaces").elements(); it.hasNext();) {
			JsonNode space = it.next();
			double dLat = Math.toRadians(space.get("lt").asDouble() - lat);
			double dLon = Math.toRadians(space.get("ln").asDouble() - lon) * Math.cos(Math.toRadians(lat));
			boolean near = in.path("lt").asText().isEmpty() || in.path("ln").asText().isEmpty()
					|| 6371000 * Math.hypot(dLat, dLon) <= data.get("spacesRadius").asDouble();
			if (space.get("spc_t").asLong() >= from && near) {
				spaces.add(wire(space));
			}
		}
		return out;
	}
}
