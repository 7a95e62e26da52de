package com.jalvivio.client.android.app.constants;

/**
 * Keys of the extras and saved-state entries that the screens share.
 */
public final class IntentExtraKeys {
	/** The signed-in loyalty service (AppUtil.sPxAPI) in a screen's saved state. */
	public static final String PXCONTEXT_EXTRA = "com.jalvivio.client.android.app.PXCONTEXT";

	private IntentExtraKeys() {
	}
}
