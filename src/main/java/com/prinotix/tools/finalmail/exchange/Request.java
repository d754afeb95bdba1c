package com.prinotix.tools.finalmail.exchange;

/**
 * Request is the abstract class for PartRequests, MeetingResponseRequests
 */
public abstract class Request {
    public long mMessageId;
    /**
     * Wall-clock creation time in milliseconds, captured when any subclass is constructed.
     */
    public long mTimeStamp = System.currentTimeMillis();
}
