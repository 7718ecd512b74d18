/*
 * Spring file resource whose getInputStream opens a counting stream over the same file, reporting
 * the running byte total to a listener after each array read. Each call opens a new stream, so
 * every stream's count starts from zero.
 */
package com.zalnero.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.FileSystemResource;

public class ListenerFileSystemResource extends FileSystemResource {
    /**
     * File resource whose input stream reports the number of bytes read to the listener.
     */
    public ListenerFileSystemResource(File file, ProgressListener listenerin){
        super(file);
        listener=listenerin;
    }

    public InputStream getInputStream() throws IOException {
        // Opens a new stream on each call; the caller owns and must close it.
        return new CountingInputStream(super.getFile(), listener);
    }

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    /**
     * Inner non-static class, so it needs an enclosing resource instance; its own listener field
     * shadows the outer one.
     */
    public class CountingInputStream extends FileInputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingInputStream(File file, ProgressListener listener) throws FileNotFoundException {
            super(file);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * Only this overload reports progress; reads through read() or read(byte[], int, int) are
         * not counted.
         */
        public int read(byte[] buffer) throws IOException {
            int bytes = super.read(buffer);
            // End of stream returns -1, which is not added, though the listener is still called
            // with the unchanged total.
            if (bytes > 0) transferred += bytes;
            if (this.listener != null) this.listener.transferred(transferred);
            return bytes;
        }
    }
}
