/*
 * Request holding three string fields: a location, a destination and a content URI.
 */
package com.prinotix.tools.finalmail.exchange;

public class PartRequest extends Request {
    public String mLocation;
    public String mDestination;
    public String mContentUriString;
}
