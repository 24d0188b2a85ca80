/*
 * Supplies an int value on demand through getValue.
 */
package app.dialogs;

public interface ValueProvider
{
	int getValue();
}
