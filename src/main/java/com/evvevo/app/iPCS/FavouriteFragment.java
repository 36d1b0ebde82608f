/*
 * An empty platform Fragment subclass with no members of its own.
 */
package com.evvevo.app.iPCS;

import android.app.Fragment;

public class FavouriteFragment extends Fragment {
}
