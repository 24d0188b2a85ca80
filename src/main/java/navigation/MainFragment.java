/*
 * A ListFragment that must supply text and value through the two provider interfaces; getBaseValue
 * gives 0 unless a subclass overrides it.
 */
package navigation;

import androidx.fragment.app.ListFragment;

import app.dialogs.TextProvider;
import app.dialogs.ValueProvider;

/**
 * A top-level list screen of the navigation. Its value orders it among the screens, which decides
 * the direction of the slide when one replaces another.
 */
public abstract class MainFragment extends ListFragment implements TextProvider, ValueProvider {

	public int getBaseValue() {
		return 0;
	}
}
