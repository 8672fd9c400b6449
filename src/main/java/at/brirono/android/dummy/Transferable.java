/*
 * Interface for objects that list the DataFlavor values they offer, test support for one flavor,
 * and return data for it.
 */
package at.brirono.android.dummy;

import java.io.IOException;

public interface Transferable {

    public boolean isDataFlavorSupported(DataFlavor flavor);

    public DataFlavor[] getTransferDataFlavors();

    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException;
}
