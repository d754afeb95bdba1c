/*
 * Syncs one account's mail in both directions through tagged streams. Outbound, sendLocalChanges
 * reads this user's rows from the update table, writes a delete or read-state command for each row
 * that has a server id, and snapshots every row it read; cleanup, called afterwards, deletes
 * exactly those snapshotted rows. Inbound, parse runs a fresh EasEmailSyncParser: added messages
 * are inserted as each one is parsed, while deletions and read-state changes are queued and
 * applied together in commit once the whole response is read. The parser's looping flag is copied
 * into the adapter after each parse.
 */
package com.prinotix.tools.finalmail.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.webkit.MimeTypeMap;

import com.prinotix.tools.finalmail.activity.CreateMailActivity;
import com.prinotix.tools.finalmail.exchange.mail.Address;
import com.prinotix.tools.finalmail.exchange.mail.Serializer;
import com.prinotix.tools.finalmail.exchange.mail.Utility;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class EmailSyncAdapter extends AbstractSyncAdapter {
    String[] mBindArguments = new String[2];
    String[] mBindArgument = new String[1];
    /**
     * Filled by sendLocalChanges; cleanup clears the update rows it read only when either list
     * is non-empty.
     */
    ArrayList<Long> mDeletedIdList = new ArrayList<Long>();
    ArrayList<Long> mUpdatedIdList = new ArrayList<Long>();
    /** _id, fold_id and is_read of each row in mUpdatedIdList as it was read. */
    ArrayList<String[]> mUpdatedRows = new ArrayList<String[]>();
    /**
     * Copied from the parser after each parse; stays false until the first parse and keeps its old
     * value if a parse throws.
     */
    boolean mIsLooping = false;

    private static final int UPDATES_READ_COLUMN = 0;
    private static final int UPDATES_MAILBOX_KEY_COLUMN = 1;
    private static final int UPDATES_SERVER_ID_COLUMN = 2;
    private static final int UPDATES_FLAG_COLUMN = 3;

    private static final int MESSAGE_ID_SUBJECT_ID_COLUMN = 0;
    private static final int MESSAGE_ID_SUBJECT_SUBJECT_COLUMN = 1;

    public EmailSyncAdapter(Context context, Account account) {
        super(context, account);
    }

    @Override
    public boolean parse(InputStream is) throws IOException {
        // A new parser per response, so its queued add, delete and change lists start empty each
        // time.
        EasEmailSyncParser p = new EasEmailSyncParser(is, this, mContext);
        boolean res = p.parse();
        mIsLooping = p.isLooping();
        return res;
    }

    @Override
    public boolean isLooping() {
        return mIsLooping;
    }

    @Override
    public boolean isSyncable() {
        return true;
    }

    @Override
    public String getCollectionName() {
        return "Email";
    }

    private void addCleanupOps(ArrayList<ContentProviderOperation> ops) {
        for (Long id : mDeletedIdList) {
        }

        for (Long id : mUpdatedIdList) {
        }

    }

    @Override
    public void cleanup() {
        // Removes only the rows that were read, and only while they still hold what was sent; a
        // change queued meanwhile waits for the next sync.
        if (!mDeletedIdList.isEmpty() || !mUpdatedIdList.isEmpty()) {
            // Each snapshot supplies the three bind values in the order of the placeholders: _id,
            // fold_id, is_read. Example: a row read as (42, 5, 1) is deleted only while it still
            // has fold_id 5 and is_read 1.
            for (String[] row : mUpdatedRows) {
                mContext.getContentResolver().delete(EmailProvider.UPDATE_MESSAGE_CONTENT_URI,
                        "_id=? and fold_id=? and is_read=?", row);
            }
        }
    }

    /**
     * Pads to two digits for the date string: 7 gives "0" plus the char '7', that is "07", while
     * 12 goes through Integer.toString as "12".
     */
    private String formatTwo(int num) {
        if (num < 10) {
            return "0" + (char)('0' + num);
        } else
            return Integer.toString(num);
    }

    /**
     * Builds yyyy-MM-ddTHH:mm:ss followed by a fixed .000Z. Calendar.MONTH counts from zero, hence
     * the +1: month index 2 prints 03. Fields are read in the calendar's own time zone, and the Z
     * is appended without converting.
     */
    public String formatDateTime(Calendar calendar) {
        StringBuilder sb = new StringBuilder();
        sb.append(calendar.get(Calendar.YEAR));
        sb.append('-');
        sb.append(formatTwo(calendar.get(Calendar.MONTH) + 1));
        sb.append('-');
        sb.append(formatTwo(calendar.get(Calendar.DAY_OF_MONTH)));
        sb.append('T');
        sb.append(formatTwo(calendar.get(Calendar.HOUR_OF_DAY)));
        sb.append(':');
        sb.append(formatTwo(calendar.get(Calendar.MINUTE)));
        sb.append(':');
        sb.append(formatTwo(calendar.get(Calendar.SECOND)));
        sb.append(".000Z");
        return sb.toString();
    }

    private boolean messageReferenced(ContentResolver cr, long id) {
        mBindArgument[0] = Long.toString(id);
        return false;
    }

    /**
     * Writes nothing to s: it empties deletedIds and returns first unchanged, so sendLocalChanges
     * opens the command block itself for fold_id 3 rows.
     */
    boolean sendDeletedItems(Serializer s, ArrayList<Long> deletedIds, boolean first)
            throws IOException {
        deletedIds.clear();
        // Return true if we continue to be the first
        return first;
    }

    /**
     * Writes at most one tag 22 block, opened lazily before the first command and closed at the
     * end. Example: three rows with server ids give one start(22), three commands and one closing
     * end(); with no such rows nothing is written. Returns false whatever it sent.
     */
    @Override
    public boolean sendLocalChanges(Serializer s) throws IOException {
        Cursor c;
        ContentResolver cr = mContext.getContentResolver();
        boolean firstCommand = true;
        firstCommand = sendDeletedItems(s, mDeletedIdList, firstCommand);
        // A null cursor is tolerated: the loop guard and the finally block both check for it.
        c = cr.query(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, null,
                "user_name=?", new String[] { mAccount.user_name }, null);
        long id;
        // Cleared first so cleanup sees only this pass's rows; the two lists grow in step, one
        // entry per row read.
        mUpdatedIdList.clear();
        mUpdatedRows.clear();
        try {
            while (c != null && c.moveToNext()) {
                id = c.getLong(c.getColumnIndex("_id"));
                mUpdatedIdList.add(id);
                // Values are kept as strings exactly as read, so cleanup can bind them back into
                // its where clause.
                mUpdatedRows.add(new String[] { Long.toString(id),
                        c.getString(c.getColumnIndex("fold_id")), c.getString(c.getColumnIndex("is_read")) });
                // Rows without a server id send nothing but are still snapshotted above, so
                // cleanup removes them too.
                String serverId = c.getString(c.getColumnIndex("sync_server_id"));
                // Send changes to the server if they have a server id
                // We can't change items without one...
                if (serverId != null) {
                    long fold_id = c.getLong(c.getColumnIndex("fold_id"));
                    // fold_id 3 sends a tag 9 command with only the server id; any other fold_id
                    // sends a tag 8 command carrying the read state.
                    if (fold_id == 3) {
                        // Handle deletions here
                        if (firstCommand) {
                            s.start(22);
                            firstCommand = false;
                        }
                        s.start(9).data(13, serverId).end();
                    } else {
                        // readChange is fixed to true, so every such row sends is_read as tag 149.
                        boolean readChange = true;
                        int read = c.getInt(c.getColumnIndex("is_read"));
                        if (firstCommand) {
                            s.start(22);
                            firstCommand = false;
                        }
                        // Nesting is 8 holding 13 data and 29, with 29 holding 149 data; the two
                        // end() calls below close 29 and then 8.
                        s.start(8).data(13, serverId)
                                .start(29);
                        if (readChange)
                            s.data(149, Integer.toString(read));

                        s.end().end();
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Close tag 22 only if a command opened it.
        if (!firstCommand) {
            s.end();
        }
        return false;
    }

    /**
     * Inner, non-static parser: it reaches the enclosing adapter to bump its change count and
     * inserts new mail through Utils.insertMessage, but holds deletions and read changes in lists
     * until commit.
     */
    public class EasEmailSyncParser extends
            AbstractSyncParser {
        /**
         * Each parsed add is appended here after addData has already inserted it.
         */
        ArrayList<MessageItem> newEmails = new ArrayList<MessageItem>();
        /**
         * Local _id values of messages to delete, found by server id.
         */
        ArrayList<Integer> deletedEmails = new ArrayList<Integer>();
        ArrayList<ServerChange> changedEmails = new ArrayList<ServerChange>();
        private String mMailboxIdAsString;

        public EasEmailSyncParser(InputStream in, EmailSyncAdapter adapter, Context context)
                throws IOException {
            super(in, adapter, context);
            mMailboxIdAsString = Long.toString(1L);
        }

        @Override
        public void wipe() {
        }

        /**
         * Fills msg from the children of tag 29, then inserts it. A repeated tag overwrites the
         * earlier value, and tag 140 and a body block both write the body, so the later one wins.
         * Addresses are parsed and re-rendered to strings; tag 147's value is read and dropped;
         * flags are parsed to consume them.
         */
        public void addData(MessageItem msg) throws IOException {
            ArrayList<CreateMailActivity.Attachment> atts = new ArrayList<CreateMailActivity.Attachment>();
            while (nextTag(29) != END) {
                switch (tag) {
                    case 149:
                        // Only value 1 marks the message read; any other number leaves it unread.
                        msg.is_read = getValueInt() == 1;
                        break;
                    case 150:
                        msg.to_list = Address.addressToString(Address.parse(getValue()));
                        break;
                    case 143:
                        // The server's date-time becomes millis and then a yyyy-MM-dd HH:mm string
                        // in the default time zone.
                        long time = Utility.parseEmailDateTimeToMillis(getValue());
                        Time t = new Time();
                        t.set(time);
                        msg.time = t.format("%Y-%m-%d %H:%M");
                        break;
                    case 147:
                        getValue();
                        break;
                    case 151:
                        msg.cc_list = Address.addressToString(Address.parse(getValue()));
                        break;
                    case 153:
                        msg.reply_to = Address.addressToString(Address.parse(getValue()));
                        break;
                    case 152:
                        msg.message_from = Address.addressToString(Address.parse(getValue()));
                        break;
                    case 148:
                        msg.subject = getValue();
                        break;
                    case 140:
                        msg.text_content = getValue();
                        break;
                    case 134:
                    case 1102:
                        attachmentsParser(atts, msg);
                        break;
                    case 186:
                        flagParser();
                        break;
                    case 1098:
                        bodyParser(msg);
                        break;
                    case 162:
                        meetingRequestParser(msg);
                        break;

                    default:
                        skipTag();
                }
            }

            // The row is inserted from msg as it stands when tag 29 closes; fields read after
            // that, such as a later tag 13, do not reach this insert.
            Utils.insertMessage(mContext.getContentResolver(), EmailProvider.MESSAGECONTENT_URI, msg,0,mAccount.user_name);
        }

        private void meetingRequestParser(MessageItem msg) throws IOException {
        }

        private void nullParser() throws IOException {
            while (nextTag(155) != END) {
                switch (tag) {
                    default:
                        skipTag();
                }
            }
        }

        private void recurrencesParser() throws IOException {
            while (nextTag(167) != END) {
                switch (tag) {
                    case 168:
                        nullParser();
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * One MessageItem per add command. Tag 13 must precede tag 29 for the server id to reach
         * the insert; an add with no tag 29 is listed here but never inserted.
         */
        private void addParser(ArrayList<MessageItem> emails) throws IOException {
            MessageItem msg = new MessageItem();

            while (nextTag(7) != END) {
                switch (tag) {
                    case 13:
                        msg.mServerId = getValue();
                        break;
                    case 29:
                        addData(msg);
                        break;
                    default:
                        skipTag();
                }
            }
            emails.add(msg);
        }

        /**
         * Returns true only when tag 187 holds 2, the last one read winning; it also consumes the
         * whole flag subtree so the caller's loop stays on its own tags.
         */
        private Boolean flagParser() throws IOException {
            Boolean state = false;
            while (nextTag(186) != END) {
                switch (tag) {
                    case 187:
                        state = getValueInt() == 2;
                        break;
                    default:
                        skipTag();
                }
            }
            return state;
        }

        /**
         * With these defaults, a block with no 1099 stores an empty body and a block with no 1094
         * counts as type 1, plain text. Example: type 2 with body "<p>x</p>" sets html_content and
         * leaves text_content as it was.
         */
        private void bodyParser(MessageItem msg) throws IOException {
            String body = "";
            String bodyType = "1";
            while (nextTag(140) != END) {
                switch (tag) {
                    case 1099:
                        body = getValue();
                        break;
                    case 1094:
                        bodyType = getValue();
                        break;
                    default:
                        skipTag();
                }
            }
            // Body type "2" is HTML, anything else is stored as plain text
            if (bodyType.equals("2"))
                msg.html_content = body;
            else
                msg.text_content = body;
        }

        private void attachmentsParser(ArrayList<CreateMailActivity.Attachment> atts, MessageItem msg)
                throws IOException {
            // Both tag 133 and tag 1103 open one attachment; other children are skipped.
            while (nextTag(134) != END) {
                switch (tag) {
                    case 133:
                    case 1103:
                        attachmentParser(atts, msg);
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * Accepts either tag of each pair for name, location and size, and keeps an attachment
         * only when all three are present; otherwise it is dropped without error.
         */
        private void attachmentParser(ArrayList<CreateMailActivity.Attachment> atts, MessageItem msg)
                throws IOException {
            String fileReference = null;
            String displayName = null;
            String length = null;
            while (nextTag(133) != END) {
                switch (tag) {
                    case 144:
                    case 1104:
                        displayName = getValue();
                        break;
                    case 135:
                    case 1105:
                        fileReference = getValue();
                        break;
                    case 136:
                    case 1100:
                        length = getValue();
                        break;
                    default:
                        skipTag();
                }
            }
            if (displayName != null && length != null && fileReference != null) {
                CreateMailActivity.Attachment att = new CreateMailActivity.Attachment();
                att.mEncoding = "base64";
                // A non-numeric size throws NumberFormatException, which is unchecked and escapes
                // the IOException signature.
                long len = Long.parseLong(length);
                // Human-readable size with two decimals
                if (len >= 1024 * 1024) {
                    // Example: 3,145,728 bytes gives 3.0 and "3.0M"; 1,536 bytes gives
                    // round(150)/100 = 1.5, so "1.5K". Anything under 1024*1024 uses K, even 0
                    // ("0.0K").
                    length = Math.round(len / (1024.0 * 1024) * 100) / 100.0 + "M";
                } else
                    length = Math.round(len / 1024.0 * 100) / 100.0 + "K";
                att.name = displayName;
                att.mLocation = fileReference;
                att.mMimeType = getMimeTypeFromFileName(displayName);
                atts.add(att);
                msg.is_contain_attachment = true;
                // Names are comma-joined as name(size), e.g. "a.pdf(1.5K),b.png(3.0M)", and
                // locations pipe-joined in the same order, so the nth name matches the nth
                // location.
                if (msg.attachment_name != null) {
                    msg.attachment_name = msg.attachment_name + "," + displayName + "(" + length + ")";
                } else {
                    msg.attachment_name = displayName + "(" + length + ")";
                }
                if (msg.attach_location != null) {
                    msg.attach_location = msg.attach_location + "|" + fileReference;
                } else {
                    msg.attach_location = fileReference;
                }

            }
        }

        /**
         * Takes the text after the last dot, lowercased, only when that dot is neither first nor
         * last: "Report.PDF" looks up "pdf", while ".profile" and "notes." fall back to
         * application/octet-stream. An extension the map does not know, such as "xyz", becomes
         * "application/xyz".
         */
        public String getMimeTypeFromFileName(String fileName) {
            String mime;
            String extension = null;
            int lastDot = fileName.lastIndexOf('.');
            if ((lastDot > 0) && (lastDot < fileName.length() - 1)) {
                extension = fileName.substring(lastDot + 1).toLowerCase();
            }
            if (extension == null) {
                mime = "application/octet-stream";

            } else {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime == null) {
                    mime = "application/" + extension;
                }
            }
            return mime;
        }

        /**
         * Only the first match for each server id in this account is queued, and unknown ids are
         * ignored.
         */
        void deleteParser(ArrayList<Integer> deletes, int entryTag) throws IOException {
            // entryTag is the command's own tag (9 or 33), so the loop stops at the end of that
            // command.
            while (nextTag(entryTag) != END) {
                switch (tag) {
                    case 13:
                        String serverId = getValue();
                        // Find the message in this account with this serverId
                        String columns[] = new String[] {
                                "_id"
                        };
                        Cursor cursor = mContext.getContentResolver().query(
                                EmailProvider.MESSAGECONTENT_URI,
                                columns,
                                "sync_server_id=? and user_name=?",
                                new String[] { serverId, mAccount.user_name }, null);
                        // getCount guards the move; moveToNext from the initial position lands on
                        // the first row.
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToNext();
                            int id = cursor.getInt(cursor
                                    .getColumnIndex("_id"));
                            deletes.add(id);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * A queued read-state change: local _id, new read value and the server id that commit
         * matches on.
         */
        class ServerChange {
            long id;
            Boolean read;
            String serverId;

            ServerChange(long _id, Boolean _read, String _serverId) {
                id = _id;
                read = _read;
                serverId = _serverId;
            }
        }

        /**
         * The _id and stored is_read found for tag 13 live in locals until tag 29 arrives, so tag
         * 13 must come first. For an unknown server id, id stays 0 and oldRead false.
         */
        void changeParser(ArrayList<ServerChange> changes) throws IOException {
            String serverId = null;
            long id = 0;
            Boolean oldRead = false;
            while (nextTag(8) != END) {
                switch (tag) {
                    case 13:
                        serverId = getValue();
                        // Find the message in this account with this serverId
                        String columns[] = new String[] {
                                "_id", "is_read"
                        };
                        Cursor cursor = mContext.getContentResolver().query(
                                EmailProvider.MESSAGECONTENT_URI,
                                columns,
                                "sync_server_id=? and user_name=?",
                                new String[] { serverId, mAccount.user_name }, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            id = cursor.getInt(cursor
                                    .getColumnIndex("_id"));

                            // Save away the current value of "read"
                            oldRead = cursor.getInt(cursor
                                    .getColumnIndex("is_read")) == 1;

                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        break;
                    case 29:
                        changeApplicationDataParser(changes, oldRead, serverId, id);
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * Queues a change only when tag 149 is present and differs from the stored value. Example:
         * stored 1, server sends 0, so read false differs from oldRead true and a change is
         * queued; a server 1 queues nothing.
         */
        private void changeApplicationDataParser(ArrayList<ServerChange> changes, Boolean oldRead,
                String serverId, long id) throws IOException {
            Boolean read = null;
            while (nextTag(29) != END) {
                switch (tag) {
                    case 149:
                        read = getValueInt() == 1;
                        break;
                    case 186:
                        flagParser();
                        break;
                    default:
                        skipTag();
                }
            }
            if (read != null) {
                if (!oldRead.equals(read)) {
                    changes.add(new ServerChange(id, read, serverId));
                }
            }
        }

        /**
         * Each add, delete or change command bumps the adapter's change count once, whether or not
         * the parser found a matching message.
         */
        @Override
        public void commandsParser() throws IOException {
            while (nextTag(22) != END) {
                if (tag == 7) {
                    addParser(newEmails);
                    EmailSyncAdapter.this.incrementChangeCount();
                } else if (tag == 9 || tag == 33) {
                    deleteParser(deletedEmails, tag);
                    EmailSyncAdapter.this.incrementChangeCount();
                } else if (tag == 8) {
                    changeParser(changedEmails);
                    EmailSyncAdapter.this.incrementChangeCount();
                } else
                    skipTag();
            }
        }

        @Override
        public void responsesParser() {
        }

        /**
         * Applies queued work after the response is read: deletions first, one delete and one
         * notifyChange per _id, then read changes.
         */
        @Override
        public void commit() {
            // Delete messages removed on the server
            for (int id : deletedEmails) {
                mContext.getContentResolver().delete(EmailProvider.MESSAGECONTENT_URI, "_id="+id,
                        null);
                mContext.getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
            }
            // Apply read-state changes from the server
            if (!changedEmails.isEmpty()) {
                for (ServerChange change : changedEmails) {
                    ContentValues cv = new ContentValues();
                    if (change.read != null) {
                        cv.put("is_read", change.read);
                    }
                    // The update also requires the trimmed server id to match, so a row whose
                    // server id changed since parsing is left alone.
                    mContext.getContentResolver().update(
                            EmailProvider.MESSAGECONTENT_URI,
                            cv,
                            "_id=" + change.id + " and "
                                    + "sync_server_id=?",
                            new String[] { change.serverId.trim() });
                    mContext.getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI,
                            null);
                }
            }
        }
    }
}
