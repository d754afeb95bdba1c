/*
 * Reads one sync response: it requires an opening tag 5, walks the tags that follow until END,
 * hands tag 22 to commandsParser and tag 6 to responsesParser, updates the adapter's sync key,
 * then calls commit once. parse returns whether more data is available; isLooping then tells
 * whether that came without a new sync key. Subclasses supply the four abstract hooks.
 */
package com.prinotix.tools.finalmail.exchange.adapter;

import android.content.Context;

import com.prinotix.tools.finalmail.exchange.SyncManager;
import com.prinotix.tools.finalmail.model.Account;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractSyncParser extends Parser {
    /**
     * Static, so a value set by one parse carries into later parsers: status 3 sets it to 2, and a
     * sync key moves it from -2 to -3, leaving other values alone.
     */
    public static int mInterval = -2;

    protected Account mAccount;
    protected Context mContext;
    protected AbstractSyncAdapter mAdapter;
    private boolean mLooping = false;

    public AbstractSyncParser(InputStream in, AbstractSyncAdapter adapter, Context context)
            throws IOException {
        super(in);
        mAdapter = adapter;
        mAccount = mAdapter.mAccount;
        mContext = context;
    }

    public boolean isLooping() {
        return mLooping;
    }

    @Override
    public boolean parse() throws IOException {
        boolean moreAvailable = false;
        boolean newSyncKey = false;
        int interval = mInterval;
        // Assume no looping required
        mLooping = false;
        // Anything other than tag 5 first aborts before any state beyond mLooping changes.
        if (nextTag(0) != 5) {
            throw new EasParserException();
        }
        while (nextTag(0) != END) {
            if (tag == 15 || tag == 28) {
                // Container tags: keep reading their children
            } else if (tag == 14) {
                int status = getValueInt();
                if (status == 3) {
                    // Bad sync key; reset it and set interval to 2
                    mAdapter.setSyncKey("0", false);
                    mInterval = 2;
                    wipe();
                    moreAvailable = true;
                }
            } else if (tag == 22) {
                commandsParser();
            } else if (tag == 6) {
                responsesParser();
            } else if (tag == 20) {
                moreAvailable = true;
            } else if (tag == 11) {
                // With the stored key at "0", any sync-key tag counts as more data, and it loops
                // unless the server sends a different key.
                if (mAdapter.getSyncKey().equals("0")) {
                    moreAvailable = true;
                }
                String newKey = getValue();
                if (!newKey.equals(mAdapter.getSyncKey())) {
                    mAdapter.setSyncKey(newKey, true);
                    newSyncKey = true;
                }
                if (mInterval == -2) {
                    mInterval = -3;
                }
            } else {
                skipTag();
            }
        }
        // If we got more data, but no new sync key, loop
        if (moreAvailable && !newSyncKey) {
            mLooping = true;
        }
        // Runs only after the whole response is read; an exception earlier means commit never
        // runs.
        commit();
        boolean abortSyncs = false;
        if (abortSyncs) {
            SyncManager.stopAccountSyncs(-1);
        }
        return moreAvailable;
    }

    public abstract void commandsParser() throws IOException;

    public abstract void wipe();

    public abstract void responsesParser() throws IOException;

    public abstract void commit() throws IOException;
}
