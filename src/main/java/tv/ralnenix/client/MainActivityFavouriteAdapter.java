/*
 * Gives an existing list adapter a readable name by subclassing it and passing the owner activity
 * and rows straight to its constructor.
 */
package tv.ralnenix.client;

import java.util.List;

/** The favourites list under the name FavouriteFilters gives it: the first commit's MainActivity$8 (Watch or Details, Remove). */
final class MainActivityFavouriteAdapter extends MainActivity$8 {
    MainActivityFavouriteAdapter(MainActivity owner, List rows) { super(owner, rows); }
}
