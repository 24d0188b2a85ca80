/*
 * Supplies a piece of text on demand through getText.
 */
package app.dialogs;

public interface TextProvider
{
	public String getText();
}
