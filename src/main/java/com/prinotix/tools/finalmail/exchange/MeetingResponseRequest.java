/*
 * Request carrying a message id and an integer response, both set by a package-private
 * constructor.
 */
package com.prinotix.tools.finalmail.exchange;

public class MeetingResponseRequest extends Request {
    public int mResponse;

    MeetingResponseRequest(long _messageId, int _response) {
        mMessageId = _messageId;
        mResponse = _response;
    }
}
