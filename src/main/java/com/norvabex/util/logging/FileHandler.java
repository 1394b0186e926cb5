package com.norvabex.util.logging;

import java.io.File;
import java.io.IOException;

/**
 * Handler for file output. Always appends to existing files and uses UTF-8 encoding.
 */
final class FileHandler extends java.util.logging.FileHandler {

    /**
     * limit is the byte size at which the file rotates; count is how many files rotation keeps.
     */
    public FileHandler(File file, final int limit, final int count) throws IOException, SecurityException {
        // append = true
        super(file.getPath(), limit, count, true);
    }

    /**
     * Reports UTF-8 whatever encoding was set on the handler.
     */
    @Override
    public String getEncoding() {
        return "UTF-8";
    }
}
