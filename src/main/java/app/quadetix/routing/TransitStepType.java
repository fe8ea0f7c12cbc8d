/*
 * Pairs each kind of transit step with the drawable resource for its icon, which getDrawable
 * returns.
 */
package app.quadetix.routing;

import app.quadetix.R;

public enum TransitStepType {
    INTERMEDIATE_POINT(R.drawable.ic_point),
    /**
     * Pedestrian steps share the point icon with intermediate points.
     */
    PEDESTRIAN(R.drawable.ic_point),
    SUBWAY(R.drawable.ic_subway),
    TRAIN(R.drawable.ic_train),
    LIGHT_RAIL(R.drawable.ic_light_rail),
    MONORAIL(R.drawable.ic_monorail),
    RULER(R.drawable.ic_turn_route_vehicle_straight_white);

    private final int mDrawable;

    TransitStepType(int drawable) {
        this.mDrawable = drawable;
    }

    public int getDrawable() {
        return this.mDrawable;
    }
}
