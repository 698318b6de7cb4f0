package host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host set-up, not project code: Robolectric on SDK 35 can't answer the package manager's
 * getSdkSandboxPackageName, which LocalActivityManager reaches through this class.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// False for every intent, so LocalActivityManager goes on without asking the package
		// manager.
		return false;
	}
}
