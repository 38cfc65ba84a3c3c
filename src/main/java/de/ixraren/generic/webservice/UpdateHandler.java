package de.ixraren.generic.webservice;

/**
 * The flavor's library configuration update, as the base app does it.
 */
public class UpdateHandler extends de.weltevan.opacclient.webservice.UpdateHandler {
}
