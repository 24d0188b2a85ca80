/*
 * Registers JavaScript-callable bridge objects on a WebView for a web fragment. attach wraps the
 * view once and builds a navigation, a profile and a file bridge that all share that wrapper. It
 * exposes each bridge under the name that bridge reports, then adds a plain object under a fixed
 * name. destroy releases nothing.
 */
package com.cylara.maj.view;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import com.cylara.mobiaudit.MainActivity;

import files.FileBridge;
import jsbridge.JavascriptBridgeBase;
import jsbridge.WebViewWrapper;
import navigation.NavigationBridge;
import profile.ProfileBridge;

import java.util.ArrayList;
import java.util.List;

class DefaultWebBridge implements WebBridge
{
	private final MainActivity appContext;
	private final WebFragment fragment;
	private final WebView webView;
	
	public DefaultWebBridge(MainActivity appContext, WebFragment fragment, WebView webView)
	{
		this.appContext = appContext;
		this.fragment = fragment;
		this.webView = webView;
	}
	
	@Override
	@SuppressLint("JavascriptInterface")
	public void attach()
	{
		WebViewWrapper wrapper = new WebViewWrapper(webView);
		
		List<JavascriptBridgeBase> bindings = new ArrayList<JavascriptBridgeBase>();
		bindings.add(new NavigationBridge(wrapper, fragment));
		// The profile bridge receives the list itself, which at this point holds only the
		// navigation bridge and gains the file bridge on the next line.
		bindings.add(new ProfileBridge(wrapper, this.appContext, bindings));
		bindings.add(new FileBridge(wrapper, webView, fragment));
		
		for (JavascriptBridgeBase binding : bindings)
		{
			webView.addJavascriptInterface(binding, binding.getInterfaceName());
		}
		
		// A plain Object has no methods of its own, so this name is registered separately from the
		// bridges with nothing of theirs behind it.
		Object windowObject = new Object();
		webView.addJavascriptInterface(windowObject,"RMAndroidNativeApp");
	}
	
	@Override
	public void destroy()
	{
		// do nothing
	}
}
