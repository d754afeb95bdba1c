package com.prinotix.tools.finalmail.utils;

import android.app.Application;
import android.net.Uri;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;

public class LocalStore implements Serializable{
    public static class LocalAttachmentBody  {
        private Application mApplication;
        private Uri mUri;
        private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

        public LocalAttachmentBody(Uri uri, Application application) {
            mApplication = application;
            mUri = uri;
        }

        /**
         * Content that cannot be found yields an empty stream instead of an exception, so writeTo
         * then writes no data.
         */
        public InputStream getInputStream() throws Exception {
            InputStream retval;
            try {
                retval = mApplication.getContentResolver().openInputStream(mUri);
            }
            catch (FileNotFoundException fnfe) {
                // A missing attachment yields an empty stream.
                retval = new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
            }
            return retval;
        }

        public void writeTo(OutputStream out) throws IOException, Exception {
            InputStream in = getInputStream();
            // Base64.DEFAULT breaks encoded lines. Closing base64Out writes the final padded block
            // and also closes out.
            Base64OutputStream base64Out = new Base64OutputStream(out, Base64.DEFAULT);
            IOUtils.copy(in, base64Out);
            in.close();
            base64Out.close();
        }
        
        public Uri getContentUri() {
            return mUri;
        }
    }
}
