/*
 * One method that a fragment implements to supply its title string.
 */
package dialogs;

/**
 * Supplies the title shown while a fragment is on screen.
 */
public interface TitleProvider
{
	String getTitle();
}
