package app.data;

/**
 * Layout constants of the equipment screen.
 */
public final class GameData {
    /** Bag cells per grid row: EquipScreen lays the bag out four to a row. */
    public static int gridRows = 4;
}
