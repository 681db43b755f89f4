package app.feed.articles;

import androidx.fragment.app.Fragment;

/**
 * A parent fragment that pages article lists under the tab strip. Article lists hosted in it
 * leave the toolbar and title to it.
 */
public class TabPagerFragment extends Fragment {
}
