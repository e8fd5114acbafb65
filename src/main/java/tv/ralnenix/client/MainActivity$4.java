/*
 * Forwards carousel paging to the activity: move passes the direction with the current featured
 * item count, and interaction calls featureInteraction.
 */
package tv.ralnenix.client;

class MainActivity$4 implements FeaturedCarousel.Paging {
    final MainActivity activity;

    MainActivity$4(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void move(int direction) {
        activity.moveFeature(direction, activity.featureItems.size());
    }

    @Override
    public void interaction() {
        activity.featureInteraction();
    }
}
