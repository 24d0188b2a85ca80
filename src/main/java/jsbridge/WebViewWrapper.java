/*
 * Holds one WebView, fixed at construction, for the bridges that share it.
 */
package jsbridge;

import android.webkit.WebView;

/**
 * The web view that the bridges serve.
 */
public class WebViewWrapper {
	private final WebView webView;

	public WebViewWrapper(WebView webView) {
		this.webView = webView;
	}
}
