package cmr.apps.olive;

/**
 * Data Accessor for grid data.
 */
public interface GridDataAccessor extends SpaceTimeDataAccessor {
}
