/*
 * Reloads the user's profile. PasswordRequest sends the user id, and PasswordTask posts it to an
 * asset-URL endpoint. On a non-negative result code, the task installs the returned profile as the
 * client's current user.
 */
package com.sylerio.ops.operation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

import model.user.UserProfile;

public class PasswordOperation extends RestOperation {
    public PasswordOperation(OpsClient context, DialogManager dialogManager, OpsClient.Callback callback,
                             int requestId, PasswordRequest request) {
        super(context, dialogManager, callback, requestId, request);
    }

    @Override RequestTask createTask() {
        return new PasswordTask();
    }

    @Override protected String getUrl() {
        return context.assetUrl + ApiCodec.decompress(Base64Util.decode("eJwLLE0tqgwtTi3yCvb3AwAkJATw", 0));
    }

    private class PasswordTask extends RequestTask {
        @Override protected IntegerResult doRequest(String... strings) {
            PasswordResponse response = (PasswordResponse) post(this, PasswordResponse.class);
            if (response != null) {
                UserProfile profile = response.output;
                // Negative codes leave the current user untouched, but the profile is still
                // returned so the caller sees the code.
                if (profile.resultCode >= 0) {
                    context.opsUser = profile;
                    // The password fields are set after initialize(), so they end up holding the
                    // client's stored password whatever initialize() does; the confirmation is
                    // copied from it so the two match.
                    context.opsUser.initialize();
                    context.opsUser.password = context.getPassword();
                    context.opsUser.passwordConfirmation = context.opsUser.password;
                }
                return profile;
            }
            return null;
        }
    }

    public static class PasswordRequest extends RequestEnvelope {
        public PasswordRequest(String userId) {
            PasswordRequestBody body = new PasswordRequestBody();
            body.userId = userId;
            this.input = body;
        }

        /**
         * Same body shape as BonusRequest: mui, then the inherited ah field.
         */
        @JsonPropertyOrder({ "mui", "ah" })
        public static class PasswordRequestBody extends HashedRequest {
            @JsonProperty("mui")
            public String userId;
        }
    }

    public static class PasswordResponse {
        /**
         * The reply object maps straight onto UserProfile.
         */
        @JsonProperty("sylerio_out")
        public UserProfile output;
    }
}
