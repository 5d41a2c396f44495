/*
 * Holds a user's account, identity, address, plate and notification data, bound to form views and
 * checked through the field annotations. Jackson serializes it into short keys in the order given
 * by JsonPropertyOrder, and only public fields and explicitly annotated methods take part. As a
 * RestOperation payload it is serialized through HashedRequest.serializeMessage, and setHash
 * stores the given hash in authHash, which is sent as ah. Plates arrive as a PlateList through
 * setPlates, which fills plates and platesByNumber. plateNames, built by updatePlateNames, is what
 * getPlates writes out under the same key.
 */
package model.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.ops.operation.RestOperation;
import com.mobandme.ada.annotations.SDatabinding;
import com.mobandme.ada.annotations.SMinLengthValidation;
import com.mobandme.ada.annotations.SRequiredFieldValidation;

import java.util.HashMap;

/**
 * Object to store and serialize user profile for rest operations.
 * 
 */

@JsonAutoDetect(fieldVisibility=Visibility.PUBLIC_ONLY, getterVisibility=Visibility.NONE)
@JsonPropertyOrder({
	"mui", "un", "pw", "em", "fs", "ss", "na", "nif",
	"mmp", "amp", "asn", "abn", "adf", "add", "ads", "adl",
	"apc", "aci", "apr", "val", "plates", "notifications", "ah"})
public class UserProfile extends RestOperation.IntegerResult
	implements RestOperation.Payload, Cloneable {

	// Required, with a minimum of 4 characters per its validation annotation; sent as un.
	@SDatabinding(ViewIdString="edit_user_username")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_username")
	@SMinLengthValidation(minLength=4,
		messageResourceIdString="error_minlength_user_username")
	@JsonProperty("un")
	public String userName;

	// Required, with a minimum of 6 characters; sent as pw.
	@SDatabinding(ViewIdString="edit_user_password")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_password")
	@SMinLengthValidation(minLength=6,
		messageResourceIdString="error_minlength_user_password")
	@JsonProperty("pw")
	public String password;

	// Validated like password, but JsonIgnore keeps it out of the serialized message.
	@SDatabinding(ViewIdString="edit_user_confirm_password")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_confirm_password")
	@SMinLengthValidation(minLength=6,
		messageResourceIdString="error_minlength_user_confirm_password")
	@JsonIgnore
	public String passwordConfirmation;

	@SDatabinding(ViewIdString="edit_user_email")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_email")
	@JsonProperty("em")
	public String email;

	@SDatabinding(ViewIdString="edit_user_first_surname")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_first_surname")
	@JsonProperty("fs")
	public String firstSurname;

	@SDatabinding(ViewIdString="edit_user_second_surname")
	@JsonProperty("ss")
	public String secondSurname;

	@SDatabinding(ViewIdString="edit_user_name")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_name")
	@JsonProperty("na")
	public String names;

	@SDatabinding(ViewIdString="edit_user_nif")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_nif")
	@JsonProperty("nif")
	public String nif;

	@SDatabinding(ViewIdString="edit_user_main_mobile_phone")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_main_mobile_phone")
	@JsonProperty("mmp")
	public String mainMobilePhone;

	@SDatabinding(ViewIdString="edit_user_alternative_mobile_phone")
	@JsonProperty("amp")
	public String alternativeMobilePhone;

	@SDatabinding(ViewIdString="edit_user_address_street_name")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_address_street_name")
	@JsonProperty("asn")
	public String addressStreetName;

	@SDatabinding(ViewIdString="edit_user_address_building_number")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_address_building_number")
	@JsonProperty("abn")
	public String addressBuildingNumber;

	// The floor, door, stair and letter fields, like secondSurname and alternativeMobilePhone,
	// carry no required rule, so they may stay null.
	@SDatabinding(ViewIdString="edit_user_address_department_floor")
	@JsonProperty("adf")
	public String addressDepartmentFloor;

	@SDatabinding(ViewIdString="edit_user_address_department_door")
	@JsonProperty("add")
	public String addressDepartmentDoor;

	@SDatabinding(ViewIdString="edit_user_address_department_stair")
	@JsonProperty("ads")
	public String addressDepartmentStair;

	@SDatabinding(ViewIdString="edit_user_address_department_letter")
	@JsonProperty("adl")
	public String addressDepartmentLetterNumber;

	@SDatabinding(ViewIdString="edit_user_address_postal_code")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_address_postal_code")
	@JsonProperty("apc")
	public String addressPostalCode;

	@SDatabinding(ViewIdString="edit_user_address_city")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_address_city")
	@JsonProperty("aci")
	public String addressCity;

	@SDatabinding(ViewIdString="edit_user_address_province")
	@SRequiredFieldValidation(messageResourceIdString="error_required_user_address_province")
	@JsonProperty("apr")
	public String addressProvince;

	// Defaults to 0, so a new profile sends val 0 unless it is set.
	@JsonProperty("val")
	public Integer validation = 0;

	// Plate numbers that getPlates writes out under plates; filled by updatePlateNames.
	@JsonIgnore
	@JsonProperty("plates")
	public String[] plateNames;

	// Full Plate objects from the last setPlates call; not serialized directly.
	@JsonIgnore
  public Plate[] plates;

	// Lookup by plateNumber built by setPlates; for duplicate numbers the later plate wins.
	@JsonIgnore
	public HashMap<String, Plate> platesByNumber;

	@JsonProperty("notifications")
	public Notifications notifications;

	@JsonProperty("mui")
	public String userId;

	@JsonProperty("ah")
	public String authHash;

	@Override
	public void setHash(String hash) {
		authHash = hash;
	}
	
	@Override
	public String serialize() {
		return RestOperation.HashedRequest.serializeMessage(this);
	}

	// A null plates array yields an empty plateNames array rather than null, so getPlates then
	// writes an empty array. Names are copied index by index, so the plates entries must be
	// non-null.
	public void updatePlateNames() {
		int len = 0;
		if (plates != null) {
			len = plates.length;
		}
		plateNames = new String[len];
		for (int i = 0; i < len; i++) {
			plateNames[i] = plates[i].plateNumber;
		}
	}

	// called after deserialization: Jackson fills plates, the readers use plateNames
	public void initialize() {
		// A missing map is created empty; it is not filled from plates.
		updatePlateNames();
		if (platesByNumber == null) {
			platesByNumber = new HashMap<String, Plate>();
		}
	}

	// Shallow copy via Object.clone: the arrays, the map and notifications are shared with the
	// original, so changing a plate through the clone changes it here too.
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@JsonProperty("plates")
	public String[] getPlates() {
    return plateNames;
	}

	// Replaces plates and rebuilds platesByNumber from scratch, but leaves plateNames as it was
	// until updatePlateNames or initialize runs. The argument must be non-null; an absent or empty
	// plate array gives an empty map. Example: {"plate":[{"p":"A1"}]} gives one Plate and the map
	// {A1 → that plate}.
	@JsonProperty("plates")
	public void setPlates(PlateList plates) {
    this.plates = plates.plates;
		platesByNumber = new HashMap<String, Plate>();
		if (this.plates != null && this.plates.length > 0) {
			for (Plate plate : this.plates) {
				platesByNumber.put(plate.plateNumber, plate);
			}
		}
	}

	// Matches the incoming JSON shape, where the plate array sits under the key plate inside
	// plates.
	public static class PlateList {
		@JsonProperty("plate")
		public Plate[] plates;
	}

	// One plate as received, with its number, type and expiration date kept as strings.
	public static class Plate {

		@JsonIgnore
		public static final String CODE_4 = "4";
		@JsonIgnore
		public static final String CODE_5 = "5";
		@JsonIgnore
		public static final String CODE_6 = "6";

		@JsonProperty("p")
		public String plateNumber;

		@JsonProperty("stp")
		public String plateType;

		@JsonProperty("sectors")
		public PlateSectors sectors;

		@JsonProperty("exd")
		public String expirationDate;

		/**
		 * Sector names arrive under sp inside sectors.
		 */
		public static class PlateSectors {
			@JsonProperty("sp")
    	public String[] sectorNames;
		}
	}
	
	// Notification data with its own key order. clone copies it shallowly, which still gives an
	// independent object because every field is a String.
	@JsonPropertyOrder({
		"fn", "unp", "t_unp", "re", "ba", "q_ba"})
	public static class Notifications implements Cloneable {
		@JsonProperty("fn")
		public String fullName;

		@JsonProperty("unp")
		public String unpNumber;
		
		@JsonProperty("t_unp")
		public String tUnpNumber;

		@JsonProperty("re")
		public String reference;

		@JsonProperty("ba")
		public String bankAccount;

		@JsonProperty("q_ba")
		public String bankAccountConfirmation;

		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
}
