/*
 * Marker interface with no members, implemented by this package's resource classes.
 */
package com.jalledex.app.rest.resource;

public interface Resource {
}
