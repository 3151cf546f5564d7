// Stand-in for the host program that loads this module: an input stream fed by an output writer.
package org.jalrenor.common.iostreams.in;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Its bytes are what write(OutputStream) produces, written on the first read.
 */
public abstract class OutputToInputStream extends InputStream {
    private InputStream written;

    protected abstract void write(OutputStream sink) throws IOException;

    @Override
    public int read() throws IOException {
        return written().read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return written().read(buffer, offset, length);
    }

    private InputStream written() throws IOException {
        if (written == null) {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            write(sink);
            written = new ByteArrayInputStream(sink.toByteArray());
        }
        return written;
    }
}
