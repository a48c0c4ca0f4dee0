package gaq.wswi.hylm;

import android.app.Activity;

/**
 * Stand-in for an outside SDK that TitlePage.onCreate calls as I.al(this). No registry serves it
 * and its name tells nothing of what it does, so this stand-in only takes the call.
 */
public class I {
	public static void al(Activity activity) {
	}
}
