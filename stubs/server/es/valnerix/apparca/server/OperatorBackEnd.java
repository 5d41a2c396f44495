/*
 * Stand-in for the operator's back end, part of the replacement server: the state (users with
 * password, profile, plates and credit; the files it serves) in memory, seeded from
 * stubs/server/ops-data.json, and one method per operation of the API. Error codes as the
 * client knows them (RestOperation.reportError).
 */
package es.valnerix.apparca.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

public class OperatorBackEnd {

	static final File DATA_DIR = new File("stubs/server");

	private final JsonNode data;

	public OperatorBackEnd() throws IOException {
		data = OpsHandler.MAPPER.readTree(new File(DATA_DIR, "ops-data.json"));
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
	}

	private ObjectNode user(String mobileUserId) {
		for (JsonNode user : data.get("users")) {
			if (user.get("profile").get("mui").asText().equals(mobileUserId)) {
				return (ObjectNode) user;
			}
		}
		return null;
	}

	/** mobile user id, or -27 app too old, -23 login invalid, -29 account not validated */
	Object loginUser(JsonNode in) {
		if (in.path("v").asInt(0) < data.get("minVersionCode").asInt()) {
			return -27;
		}
		for (JsonNode user : data.get("users")) {
			JsonNode profile = user.get("profile");
			if (profile.get("un").asText().equals(in.path("un").asText())
					&& profile.get("pw").asText().equals(in.path("pw").asText())) {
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
		return OpsHandler.result(1).setAll((ObjectNode) user.get("profile"));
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
}
