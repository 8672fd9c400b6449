/*
 * Checked exception whose constructor accepts a flavor but keeps neither the flavor nor any
 * message.
 */
package at.brirono.android.dummy;

public class UnsupportedFlavorException extends Exception{

    private static final long serialVersionUID = 1L;

    public UnsupportedFlavorException(DataFlavor flavor) {
        super();
    }
}
