package types;

/**
 * The number of tile columns of the start screen.
 */
public class StartScreenDimension {
    public int columns;

    public StartScreenDimension(int columns) {
        this.columns = columns;
    }
}
