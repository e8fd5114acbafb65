/*
 * Forwards a click to the favourite filters by selecting the kind fixed at construction.
 */
package tv.ralnenix.client;

/** Runs when a favourite filter is clicked. */
final class FavouriteFilterClick implements Runnable {
	private final FavouriteFilters filters;
	private final int kind;
	FavouriteFilterClick(FavouriteFilters filters,int kind){this.filters=filters;this.kind=kind;}
	@Override public void run(){filters.select(kind);}
}
