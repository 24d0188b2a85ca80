/*
 * Exposes no JavaScript methods of its own for the profile page; the constructor only hands the
 * WebView wrapper to the base class.
 */
package profile;

import com.cylara.mobiaudit.MainActivity;

import java.util.List;

import jsbridge.JavascriptBridgeBase;
import jsbridge.WebViewWrapper;

/**
 * The profile bridge of a page. It offers no calls yet.
 */
public class ProfileBridge extends JavascriptBridgeBase {

	public ProfileBridge(WebViewWrapper wrapper, MainActivity activity, List<JavascriptBridgeBase> bridges) {
		super(wrapper);
	}
}
