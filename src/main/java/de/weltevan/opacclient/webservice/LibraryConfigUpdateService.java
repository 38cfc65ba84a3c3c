package de.weltevan.opacclient.webservice;

import java.io.IOException;

/**
 * Updates the library configurations from the config web service.
 */
public class LibraryConfigUpdateService {

    /**
     * Where the updated configurations are written.
     */
    public interface FileOutput {
        void clearFiles();

        void writeFile(String filename, String content) throws IOException;
    }
}
