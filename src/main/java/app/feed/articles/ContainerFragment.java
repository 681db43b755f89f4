package app.feed.articles;

import androidx.fragment.app.Fragment;

/**
 * A parent fragment that embeds an article list inside another screen; such a list does not
 * wire the app bar's search box.
 */
public class ContainerFragment extends Fragment {
}
