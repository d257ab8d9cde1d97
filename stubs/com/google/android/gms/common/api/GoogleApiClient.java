/*
 * Plain stand-in for Google Play services' GoogleApiClient, which no registry here serves. It lets
 * the screens build their client and does nothing else.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

	public static class Builder {

		public Builder(Context context) {
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
