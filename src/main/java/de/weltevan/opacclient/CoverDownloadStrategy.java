package de.weltevan.opacclient;

/**
 * How a catalogue backend handles cover images: ASYNCHRONOUS leaves the cover URLs in the results
 * for the screen to load later.
 */
public enum CoverDownloadStrategy {
    ASYNCHRONOUS
}
