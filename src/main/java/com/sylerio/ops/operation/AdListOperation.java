/*
 * Asynchronous ad-list request that adds only the endpoint; posting, parsing into the stop list
 * and result delivery all come from AsyncAdOperation.
 */
package com.sylerio.ops.operation;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class AdListOperation extends AsyncAdOperation {
    public AdListOperation(OpsClient context, DialogManager dialogManager, OpsClient.Callback callback,
                           int requestId, AdRequest request) {
        super(context, dialogManager, callback, requestId, request);
    }

    @Override protected String getUrl() {
        // The path suffix is Base64-decoded, then decompressed, on each call and appended to the
        // base URL.
        return context.baseUrl + ApiCodec.decompress(Base64Util.decode("eJwLLE0tqgxILMrOzEv3L0gtSizJzM8LzyzJCMnMTQ0uSS0o9gr29wMAKyMPCA==", 0));
    }
}
