/*
 * Normalises line endings while reading: each bare LF from the buffered source is returned as CR
 * then LF, while an LF already preceded by CR passes unchanged.
 */
package at.brirono.android.r2mail2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CRLFInputStream extends InputStream {

    public final static int CR = 13;
    public final static int LF = 10;

    protected InputStream in;
    private int lastbyte = -1;
    private int pendingbyte = -1;

    public CRLFInputStream(InputStream in) {
        this.in = new BufferedInputStream(in, 4 * 1024);
    }

    @Override
    public int read() throws IOException {
        int thisbyte = pendingbyte;
        if (thisbyte > 0)
            pendingbyte = -1;
        else {
            thisbyte = in.read();
            // Example: 'a', LF yields 'a', CR, then LF from pendingbyte on the next call.
            if (thisbyte == LF && lastbyte != CR) {
                pendingbyte = LF;
                thisbyte = CR;
                lastbyte = -1;
                return thisbyte;
            }
        }
        lastbyte = thisbyte;
        return thisbyte;
    }
}
