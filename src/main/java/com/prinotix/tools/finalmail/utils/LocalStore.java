/*
 * Wraps a content Uri with the Application needed to reach its content resolver, so an attachment
 * can be read as a stream or written out Base64-encoded.
 */
package com.prinotix.tools.finalmail.utils;

import android.app.Application;
import android.net.Uri;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;

public class LocalStore implements Serializable{
    public static class LocalAttachmentBody  {
        private Application mApplication;
        private Uri mUri;

        public LocalAttachmentBody(Uri uri, Application application) {
            mApplication = application;
            mUri = uri;
        }

        /**
         * Content that cannot be found throws FileNotFoundException, so a send that needs it fails.
         */
        public InputStream getInputStream() throws Exception {
            return mApplication.getContentResolver().openInputStream(mUri);
        }

        public void writeTo(OutputStream out) throws IOException, Exception {
            InputStream in = getInputStream();
            // Closing base64Out writes the final padded block and also closes out, so nothing more
            // can be written to out afterwards. With Base64.DEFAULT the encoded text is broken
            // into lines.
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
