/*
 * One method returning the menu resource id for a fragment's toolbar.
 */
package dialogs;

/**
 * Supplies the toolbar menu of a fragment; 0 for none.
 */
public interface ToolbarMenuProvider
{
	int getMenuResId();
}
