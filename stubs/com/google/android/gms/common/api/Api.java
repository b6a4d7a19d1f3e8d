// Stand-in for Google Play services' Api: the key under which a GoogleApiClient keeps an API's options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
