/*
 * Plain stand-in for Google Play services' app indexing API, which no registry here serves. It
 * only names the API that the screens add to their GoogleApiClient.
 */
package com.google.android.gms.appindexing;

public class AppIndex {

	public static final Object API = new Object();
}
