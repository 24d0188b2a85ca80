/*
 * Base class that keeps the shared WebViewWrapper for its subclasses.
 */
package jsbridge;

/**
 * A native object offered to a page's JavaScript, under its class's simple name.
 */
public abstract class JavascriptBridgeBase {
	protected final WebViewWrapper wrapper;

	public JavascriptBridgeBase(WebViewWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public String getInterfaceName() {
		// NavigationBridge gets the name "NavigationBridge", so renaming a subclass also changes
		// its name for the page.
		return getClass().getSimpleName();
	}
}
