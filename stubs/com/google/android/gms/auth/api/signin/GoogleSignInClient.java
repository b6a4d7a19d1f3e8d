// Stand-in for Google Play services' GoogleSignInClient: signOut() completes at once (no account is cached here).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<Void> signOut() {
        Log.d("GoogleSignInClient", "signOut " + context.getPackageName() + " client " + options.serverClientId);
        return Task.completed();
    }
}
