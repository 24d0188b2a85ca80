/*
 * A bridge with no methods of its own; the constructor passes only the wrapper on and keeps
 * neither the web view nor the fragment.
 */
package files;

import android.webkit.WebView;

import com.cylara.maj.view.WebFragment;

import jsbridge.JavascriptBridgeBase;
import jsbridge.WebViewWrapper;

/**
 * The file bridge of a page. It offers no calls yet.
 */
public class FileBridge extends JavascriptBridgeBase {

	public FileBridge(WebViewWrapper wrapper, WebView webView, WebFragment fragment) {
		super(wrapper);
	}
}
