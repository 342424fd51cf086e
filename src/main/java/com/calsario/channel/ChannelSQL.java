/*
 * Wraps every read and write of the event table and the key/value table behind a content provider,
 * reached through context.getContentResolver() with a URI that Util.getUri builds per table name.
 * Events are inserted by insertEvent and marked in-flight through updateSendState. Up to 1024
 * ready events are read into Event objects by quryEventListForSending. deleteSend(context) then
 * removes the rows still marked in-flight, and updateSendToNone returns them to the unmarked
 * state. Per-key counters live in the event table as encrypted strings and are kept by addCount.
 * Most methods are static synchronized on the class, so in one process they run one at a time, and
 * most catch exceptions and return a default value instead of throwing.
 */
package com.calsario.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * @className ChannelSQL
 * 
 * @description 数据库操作类
 */
public class ChannelSQL {
    /**
     * Gives the log tag "Channel_SQL", the package prefix plus "SQL".
     */
    private final static String TAG = Constants.TAG_PREFIX + "SQL";

    /**
     * 将发送状态为“正在发送”的事件改回无状态
     * @param context
     * @return 是否修改成功
     */
    static synchronized boolean updateSendToNone(Context context) {
        // The selection is a literal sendState=1 (SQL_STATE_SEND), so selectionArgs is null. Every
        // matched row goes to SQL_STATE_NONE (0), so those rows can be picked up again.
        return updateSendState(context, Constants.EventTable.SEND_STATE + "=" + Constants.SQL_STATE_SEND, null, Constants.SQL_STATE_NONE);
    }

    /**
     * 修改符合条件的事件的发送状态
     * @param context
     * @param selection
     * @param selectionArgs
     * @param newState 新的发送状态
     * @return 是否修改成功
     */
    static synchronized boolean updateSendState(Context context, String selection, String[] selectionArgs, int newState) {
        // Stays false both on an exception and when the selection matches no row, so callers
        // cannot tell the two apart.
        boolean result = false;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(Constants.EventTable.SEND_STATE, newState);
            // rows is the count the provider reports as changed; only rows > 0 turns the result to
            // true.
            int rows = context.getContentResolver().update(Util.getUri(context, Constants.EventTable.TABLE_NAME), contentValues, selection,
                    selectionArgs);
            if (Constants.sOpenLog) {
                LogUtil.i(TAG, "updateSendState rows " + rows);
            }

            if (rows > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取需要发送的事件
     * @param context
     * @param currentTime
     * @param availableNet 网络状态 
     * @return 符合条件的事件
     */
    static synchronized List<Event> quryEventListForSending(Context context, long currentTime, int availableNet) {
        // Stays null when nothing matches or on error, so callers get null, never an empty list.
        List<Event> eventList = null;
        Cursor cursor = null;
        try {
            String selection = Constants.EventTable.SHOULD_SEND_TIME + "<=" + currentTime;
            // Ready rows have no should-send time or one already reached, and a send-network level
            // at least availableNet. For currentTime 5000 and availableNet 1 this reads
            // "(shoudSendTime IS NULL OR shoudSendTime<=5000) AND net>=1".
            selection = "(" + Constants.EventTable.SHOULD_SEND_TIME + " IS NULL OR " + selection + ") AND "
                    + Constants.EventTable.SEND_NET + ">=" + availableNet;
            // The order and limit go into the selection text because the sortOrder argument of the
            // query is null. This returns the oldest dates first and at most NET_MAX_COUNT (1024)
            // rows.
            selection += " ORDER BY " + Constants.EventTable.DATE + " ASC limit 0," + Constants.NET_MAX_COUNT;
            cursor = context.getContentResolver().query(Util.getUri(context, Constants.EventTable.TABLE_NAME), null, selection, null, null);
            int count = 0;
            if (cursor != null) {
                // A null cursor leaves count at 0, which skips the loop below, so the cursor is
                // never dereferenced when null.
                count = cursor.getCount();
            }
            if (Constants.sOpenLog) {
                LogUtil.v(TAG, "getEventListCur query: " + count);
            }

            if (count != 0) {
                eventList = new ArrayList<Event>();
                while (cursor.moveToNext()) {

                    Event event = new Event();
                    event.setId(cursor.getInt(cursor.getColumnIndex(Constants.EventTable._ID)));
                    event.setType(cursor.getInt(cursor.getColumnIndex(Constants.EventTable.EVENT_TYPE)));
                    event.setDate(cursor.getLong(cursor.getColumnIndex(Constants.EventTable.DATE)));
                    event.setKey(cursor.getString(cursor.getColumnIndex(Constants.EventTable.KEY)));
                    event.setValue(cursor.getString(cursor.getColumnIndex(Constants.EventTable.VALUE)));
                    // The "time" column (SEND_TIME) fills Event's time; shoudSendTime is not
                    // copied into the Event.
                    event.setTime(cursor.getLong(cursor.getColumnIndex(Constants.EventTable.SEND_TIME)));
                    event.setNet(cursor.getInt(cursor.getColumnIndex(Constants.EventTable.SEND_NET)));
                    event.setEventNet(cursor.getInt(cursor.getColumnIndex(Constants.EventTable.EVENT_NET)));
                    eventList.add(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception drops the list being built, so callers never see a partial batch.
            eventList = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventList;
    }

    /** 
     * 插入事件
     * @param context
     * @param date
     * @param key
     * @param value
     * @param sendTime
     * @param eventType 事件类型
     * @param net 启动何种网络发送
     */
    static void insertEvent(Context context, long date, String key, String value, long sendTime, int eventType, int net) {
        // Not synchronized, so addCount's call runs under its lock while direct callers run
        // without one.
        try {

            ContentValues contentValues = new ContentValues();

            contentValues.put(Constants.EventTable.EVENT_TYPE, eventType);
            contentValues.put(Constants.EventTable.DATE, date);
            contentValues.put(Constants.EventTable.KEY, key);
            contentValues.put(Constants.EventTable.VALUE, value);
            contentValues.put(Constants.EventTable.SEND_TIME, sendTime);
            contentValues.put(Constants.EventTable.SEND_NET, net);
            // EVENT_NET records the network at insert time through Util.getNetwork, separately
            // from net, the level the row may be sent on.
            contentValues.put(Constants.EventTable.EVENT_NET, Util.getNetwork(context));

            if (Constants.sOpenLog) {
                LogUtil.v(TAG, "insertEvent: type=" + eventType + ", date=" + date + ", key=" + key + ", value=" + value + ", send_time="
                        + sendTime + ", should_send_time=" + sendTime + ", send_net=" + net + ", event_net=" + Util.getNetwork(context));
            }

            context.getContentResolver().insert(Util.getUri(context, Constants.EventTable.TABLE_NAME), contentValues);

            // A sendTime of zero or less asks for sending at once. A row is inserted on the
            // FileDataTable URI with only a "call" column holding CALL_SEND_IMMEDIATELY, with no
            // key or value. addCount passes one day, so counter rows never take this path.
            if (sendTime <= 0L) {
                ContentValues cv = new ContentValues();
                cv.put("call", Constants.CALL_SEND_IMMEDIATELY);
                
                context.getContentResolver().insert(Util.getUri(context, Constants.FileDataTable.TABLE_NAME), cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新事件数据
     * @param context
     * @param date 时间 
     * @param key 事件key
     * @param value 最新值
     */
    private static void updateEvent(Context context, long date, String key, String value) {
        // Matches key and date together, the same pair that getEventCount reads. Only the value
        // column changes, and every row with that pair is updated.
        try {
            
            ContentValues contentValues = new ContentValues();
            contentValues.put(Constants.EventTable.VALUE, value);

            context.getContentResolver().update(Util.getUri(context, Constants.EventTable.TABLE_NAME), contentValues,
                    Constants.EventTable.KEY + "=? AND " + Constants.EventTable.DATE + "=?", new String[] { key, String.valueOf(date) });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否存在事件
     * @param context
     * @param key
     * @param date
     * @return true-存在 false-不存在
     */
    private static synchronized boolean haveEventData(Context context, String key, long date) {
        // The COUNT(*) projection yields a single row whose column 0 is the number of matches. The
        // result is true for any count of 1 or more.
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Util.getUri(context, Constants.EventTable.TABLE_NAME), new String[] { "COUNT(*) AS r_count" },
                    Constants.EventTable.KEY + "=? AND " + Constants.EventTable.DATE + "=?", new String[] { key, String.valueOf(date) }, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) >= 1) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();               
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /** 
     * 自增某个事件次数
     * @param context
     * @param key
     * @param date
     */
    static synchronized void addCount(Context context, String key, long date) {
        // Read-modify-write on the counter for key+date. Because the method is synchronized, two
        // callers in this process cannot both read the same count and lose an increment. For
        // example, a stored value that decrypts to "3" becomes 4 and is encrypted and written over
        // the existing row.
        int count = getEventCount(context, key, date);
        count++;
        String newValue = Php2EncryptOperate.encryptStr(String.valueOf(count));

        // count == 1 means getEventCount returned 0, so a new row is inserted.
        if (count == 1) {
            // The sendTime is one day in milliseconds (86400000), which is positive, so
            // insertEvent does not ask for immediate sending. The row gets type EVENT_TYPE_6 and
            // send level DEFAULT_NET (9).
            insertEvent(context, date, key, newValue, 24 * 60 * 60 * 1000, Constants.EVENT_TYPE_6, Constants.DEFAULT_NET);
        } else {
            updateEvent(context, date, key, newValue);
        }
    }

    /** 
     * 获取事件次数
     * @param context
     * @param key
     * @param date
     * @return
     */
    private static synchronized int getEventCount(Context context, String key, long date) {
        // Returns 0 when the cursor is null, no row matches, the value fails to parse, or the
        // query throws; addCount treats every one of these as a first occurrence.
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Util.getUri(context, Constants.EventTable.TABLE_NAME), new String[] { Constants.EventTable.VALUE },
                    Constants.EventTable.KEY + "=? AND " + Constants.EventTable.DATE + "=?", new String[] { key, String.valueOf(date) }, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        String value = cursor.getString(cursor.getColumnIndex(Constants.EventTable.VALUE));
                        // Stored counts are encrypted, so the value is decrypted before parsing;
                        // only the first matching row is read.
                        value = Php2EncryptOperate.deencryptByte(value);
                        try {    
                            count = Util.parseInt(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 插入或更新配置文件中的数据
     * @param context 
     * @param key
     * @param value
     */
    static synchronized void setFileData(Context context, String key, String value) {
        // Updates rows with this key first and inserts only when none changed, so repeated calls
        // for one key rewrite it instead of adding rows.
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(Constants.FileDataTable.KEY, key);
            contentValues.put(Constants.FileDataTable.VALUE, value);

            Uri uri = Util.getUri(context, Constants.FileDataTable.TABLE_NAME);
            int row = context.getContentResolver().update(uri, contentValues, Constants.FileDataTable.KEY + "=?",
                    new String[] { key });
            if (Constants.sOpenLog) {
                LogUtil.v(TAG, "setFileData try to update:" + key + ", row = " + row);
            }

            if (row <= 0) {
                context.getContentResolver().insert(uri, contentValues);
                if (Constants.sOpenLog) {
                    LogUtil.v(TAG, "setFileData try to insert value:" + value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取配置文件中的数据
     * @param context
     * @param key
     * @return 该key对应的值
     */
    public synchronized static String quryKeyConfigData(Context context, String key) {
        // Returns null for a null or empty cursor and the first row's value when found. If the
        // query throws, it returns the initial empty string, not null.
        String value = "";
        Cursor cursor = null;
        try {
            // String.valueOf turns a null key into the text "null" rather than passing a null
            // argument.
            cursor = context.getContentResolver().query(Util.getUri(context, Constants.FileDataTable.TABLE_NAME),
                    new String[] { Constants.FileDataTable.VALUE }, Constants.FileDataTable.KEY + "=?", new String[] { String.valueOf(key) }, null);

            if (cursor == null || cursor.getCount() == 0) {
                value = null;
            } else if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /** 
     * 根据key删除
     * @param context
     * @param key
     * @return 删除是否成功
     */
    static synchronized boolean deleteByKey(Context context, String key) {
        // Reports success whenever delete does not throw, even if no event row had that key; it
        // works on the event table, not FileDataTable.
        boolean success = false;
        try {
            context.getContentResolver().delete(Util.getUri(context, Constants.EventTable.TABLE_NAME), Constants.EventTable.KEY + "=?",
                    new String[] { key });
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 删除事件
     * @param context
     * @param where 
     * @param selectionArgs
     * @return 删除的行数
     */
    static synchronized int deleteSend(Context context, String where, String[] selectionArgs) {
        // Returns the provider's count of deleted rows, or 0 when the delete throws.
        int delCount = 0;
        try {
            delCount = context.getContentResolver().delete(Util.getUri(context, Constants.EventTable.TABLE_NAME), where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delCount;
    }

    /** 
     * 删除将要发送状态为SQL_STATE_SEND的数据
     * @param context
     * @return 是否删除成功
     */
    static synchronized boolean deleteSend(Context context) {
        // Removes the rows updateSendState left at SQL_STATE_SEND; true even when count is 0,
        // false only on an exception.
        boolean result = false;
        try {
            int count = context.getContentResolver().delete(Util.getUri(context, Constants.EventTable.TABLE_NAME), Constants.EventTable.SEND_STATE + "=?",
                    new String[] { String.valueOf(Constants.SQL_STATE_SEND) });
            result = true;
            if (Constants.sOpenLog) {
                LogUtil.v(TAG, "deleteSend count:" + count);
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
        return result;
    }

    /**
     * 数据库数据条数
     * @param context
     * @return 数据库数据条数
     */
    static int countRecord(Context context) {
        // Not synchronized. COUNT(*) gives a single row read from column 0, and the result stays 0
        // for a null cursor or an error.
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = context.getContentResolver().query(Util.getUri(context, Constants.EventTable.TABLE_NAME), new String[] { "COUNT(*) AS r_count" }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                    if (Constants.sOpenLog) {
                        LogUtil.v(TAG, "countRecord count:" + count);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "countRecord exception:" + e.getMessage());
        } finally {            
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 删除类型为3、4、5的事件
     * @param context
     * @return 删除是否成功
     */
    static synchronized boolean deleteMoreData(Context context) {
        // Takes up to 3000 of the oldest rows of types 3, 4 and 5 and deletes them by ID in
        // batches of 500. For example, 1234 rows are deleted as 500 and 500 inside the loop, then
        // the remaining 234 after it.
        boolean result = false;
        final int BATCH_SIZE = 500;
        Cursor cursor = null;
        List<String> idList = new ArrayList<String>();

        try {
            String where = Constants.EventTable.EVENT_TYPE + "=? OR " + Constants.EventTable.EVENT_TYPE + "=? OR " + Constants.EventTable.EVENT_TYPE
                    + "=? ORDER BY " + Constants.EventTable.DATE + " ASC limit 0,3000";

            cursor = context.getContentResolver().query(Util.getUri(context, Constants.EventTable.TABLE_NAME), null, where,
                    new String[] { String.valueOf(Constants.EVENT_TYPE_3), String.valueOf(Constants.EVENT_TYPE_4), String.valueOf(Constants.EVENT_TYPE_5) }, null);

            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    // The early return still runs the finally block, which closes the cursor.
                    return false;
                }

                while (cursor.moveToNext()) {
                    idList.add(String.valueOf(cursor.getInt(cursor.getColumnIndex(Constants.EventTable._ID))));
                    if (idList.size() > 0 && (idList.size() % BATCH_SIZE == 0)) {
                        deleteByIds(context, idList.toArray(new String[idList.size()]));
                        idList.clear();
                    }
                }

                // Flushes the last partial batch, which the modulo check in the loop never
                // reaches.
                if (!idList.isEmpty()) {
                    deleteByIds(context, idList.toArray(new String[idList.size()]));
                    idList.clear();
                }
                // True only when the cursor was non-null and every batch delete returned without
                // throwing.
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds a clause like "ID IN ( 7,8,9 )" from ids taken from the integer ID column, with "ID"
     * matching EventTable._ID. It has no catch of its own, so failures reach deleteMoreData's
     * handler, its only caller, which also holds the class lock.
     */
    private static void deleteByIds(Context context, String[] ids) {
        StringBuilder sbIn = new StringBuilder();
        sbIn.append("ID").append(" IN ( ");
        for (int i = 0; i < ids.length; i++) {
            if (i != 0) {
                sbIn.append(",");
            }
            sbIn.append(ids[i]);
        }
        sbIn.append(" )");
        context.getContentResolver().delete(Util.getUri(context, Constants.EventTable.TABLE_NAME), sbIn.toString(), null);
    }
}
