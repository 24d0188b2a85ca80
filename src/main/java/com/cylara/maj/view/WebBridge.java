/*
 * Declares the two calls a web bridge implements: attach and destroy.
 */
package com.cylara.maj.view;

public interface WebBridge
{
	void attach();
	void destroy();
}
