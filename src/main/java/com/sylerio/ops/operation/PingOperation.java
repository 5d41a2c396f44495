/*
 * Sends the same user-id body as PasswordOperation to another asset-URL endpoint and returns the
 * reply as a bare IntegerResult with no fields of its own.
 */
package com.sylerio.ops.operation;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class PingOperation extends RestOperation {
    public PingOperation(OpsClient context, DialogManager dialogManager, OpsClient.Callback callback,
                         int requestId, PasswordOperation.PasswordRequest request) {
        super(context, dialogManager, callback, requestId, request);
    }

    @Override RequestTask createTask() {
        return new PingTask();
    }

    @Override protected String getUrl() {
        return context.assetUrl + ApiCodec.decompress(Base64Util.decode("eJwLLE0tqgwtTi1yLkpNySzxCvb3AwBLpgdL", 0));
    }

    private class PingTask extends RequestTask {
        @Override protected IntegerResult doRequest(String... params) {
            Object result = post(this, Integer.class);
            // A null reply passes through as null.
            return result != null ? (IntegerResult) result : null;
        }
    }
}
