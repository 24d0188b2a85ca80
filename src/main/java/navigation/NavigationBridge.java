/*
 * Offers one JavaScript method that reads a string from the fragment's arguments.
 */
package navigation;

import android.webkit.JavascriptInterface;

import com.cylara.maj.view.WebFragment;

import jsbridge.JavascriptBridgeBase;
import jsbridge.WebViewWrapper;

/**
 * Lets a page read the arguments its fragment was opened with.
 */
public class NavigationBridge extends JavascriptBridgeBase {
	private final WebFragment fragment;

	public NavigationBridge(WebViewWrapper wrapper, WebFragment fragment) {
		super(wrapper);
		this.fragment = fragment;
	}

	/**
	 * The fragment's string argument of that name, or null.
	 */
	@JavascriptInterface
	public String getArgument(String name) {
		// Runs on a thread the WebView uses for JavaScript calls; the fragment must have
		// arguments, or getArguments returns null and this throws.
		return fragment.getArguments().getString(name);
	}
}
