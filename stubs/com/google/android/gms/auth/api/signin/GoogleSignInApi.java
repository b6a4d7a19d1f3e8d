// Stand-in for Google Play services' GoogleSignInApi: the sign-in goes out as an intent (action
// "com.google.android.gms.auth.stub.SIGN_IN", extras "server_client_id", "request_email"); the host's result intent
// decides the outcome: extras "id" and "id_token" (optional "display_name") make a success, otherwise a failure with
// the extra "status_code" or, without one, 12501 (no result intent: cancelled) / 12500 (sign-in failed).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN";
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (options != null) {
            intent.putExtra("server_client_id", options.serverClientId);
            intent.putExtra("request_email", options.requestEmail);
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "no result intent"));
        }
        String id = data.getStringExtra("id");
        String idToken = data.getStringExtra("id_token");
        if (id != null && idToken != null && !data.hasExtra("status_code")) {
            return new GoogleSignInResult(new GoogleSignInAccount(id, idToken, data.getStringExtra("display_name")), null);
        }
        return new GoogleSignInResult(null, new Status(data.getIntExtra("status_code", SIGN_IN_FAILED),
                data.getStringExtra("status_message")));
    }
}
