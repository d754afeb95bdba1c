package com.prinotix.tools.finalmail.globaltheme;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * 异步处理类<br/>
 *
 */
public class AsynProviderHandler extends AsyncQueryHandler {
    private static final String LOG_TAG = "AsynQuery";

    /**
     * Only one listener is held, and setting another replaces it. With none set, every result is
     * dropped, and a query's cursor is closed.
     */
    private OnRequestReturnListener mOnRequestReturnListener;

    /**
     * 设置监听回调类<br/>
     * @param onRequestReturnListener
     */
    public void setOnRequestReturnListener(OnRequestReturnListener onRequestReturnListener) {
        this.mOnRequestReturnListener = onRequestReturnListener;
    }

    /**
     * 构造方法
     *
     * @param resolver ContentResolver
     */
    public AsynProviderHandler(ContentResolver resolver) {
        super(resolver);
    }

    /**
     * 返回Handler<br/>
     *
     */
    @Override
    protected Handler createHandler(Looper looper) {
        // The base constructor calls this with its worker thread's looper, so every operation runs
        // inside the exception guard below.
        return new CatchingWorkerHandler(looper);
    }

    /**
     * 查询完成后返回<br/>
     *
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Callbacks run on the thread that created this handler. The listener receives the cursor
        // and is responsible for closing it; with no listener it is closed here.
        if (mOnRequestReturnListener != null) {
            mOnRequestReturnListener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 插入完成后返回<br/>
     *
     */
    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        if (mOnRequestReturnListener != null) {
            mOnRequestReturnListener.onInsertComplete(token, cookie, uri);
        }
    }

    /**
     * 更新完成后返回<br/>
     *
     */
    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (mOnRequestReturnListener != null) {
            mOnRequestReturnListener.onUpdateComplete(token, cookie, result);
        }
    }

    /**
     * 删除完成后返回<br/>
     *
     */
    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (mOnRequestReturnListener != null) {
            mOnRequestReturnListener.onDeleteComplete(token, cookie, result);
        }
    }

    /**
     * 带捕获异常功能的Handler
     *
     */
    protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
        /**
         * 构造方法
         *
         * @param looper Looper
         */
        public CatchingWorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * 处理消息<br/>
         *
         * @param msg Message
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                // Catching these three SQLite failures keeps the worker thread alive for later
                // operations. The failed operation sends no completion callback, and any other
                // exception still propagates.
                super.handleMessage(msg);
            } catch (SQLiteDiskIOException e) {
                Log.e(LOG_TAG, "进行异步查询时发生异常", e);
            } catch (SQLiteFullException e) {
                Log.e(LOG_TAG, "进行异步查询时发生异常", e);
            } catch (SQLiteDatabaseCorruptException e) {
                Log.e(LOG_TAG, "进行异步查询时发生异常", e);
            }
        }
    }

    /**
     * 查询完后执行的回调方法
     *
     */
    public interface OnRequestReturnListener {
        /**
         * 查询完后执行该方法<br/>
         *
         * @param token Token
         * @param cookie Cookie
         * @param cursor Cursor
         */
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        /**
         * 插入完后执行该方法<br/>
         *
         * @param token Token
         * @param cookie Cookie
         * @param uri Uri
         */
        void onInsertComplete(int token, Object cookie, Uri uri);

        /**
         * 更新完后执行该方法<br/>
         *
         * @param token Token
         * @param cookie Cookie
         * @param result Result
         */
        void onUpdateComplete(int token, Object cookie, int result);

        /**
         * 删除完后执行该方法<br/>
         *
         * @param token Token
         * @param cookie Cookie
         * @param result Result
         */
        void onDeleteComplete(int token, Object cookie, int result);
    }

    /**
     * 空的<code>OnRequestReturnListener</code>实现类
     *
     */
    public static class SimpleRequestReturnListener implements OnRequestReturnListener {
        /**
         * Empty implementation, so callers override only the callbacks they need.
         */
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        }

        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri) {
        }

        @Override
        public void onUpdateComplete(int token, Object cookie, int result) {
        }

        @Override
        public void onDeleteComplete(int token, Object cookie, int result) {
        }
    }
}
