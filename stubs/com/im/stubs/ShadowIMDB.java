/*
 * Stand-in for the local store of the native library "imcore" (com.im.imcore.IMDB), which is not
 * in this repository: a Robolectric shadow that keeps the user's sent and received messages and
 * the receive-state flags in a SQLite file (android.database.sqlite). Only the natives that Java
 * code calls have a body.
 */
package com.im.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.im.imcore.IMDB;
import com.im.imlogic.IMMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IMDB.class, isInAndroidSdk = false)
public class ShadowIMDB {
    static final int FAILED = 1;
    static final int SENT = 2;
    static final int RECEIVED_UNREAD = 4;
    static final int RECEIVED_READ = 5;

    private static SQLiteDatabase db;
    private static String user;
    private static final Map<Integer, Integer> storageMax = new HashMap<>();

    /** The IMDB type of an IM cmdType: 20 room, 11 group, 10 private, 30 and 40 system. */
    static int dbTypeOf(int cmdType) {
        switch (cmdType) {
            case IMMsg.IM_CMDTYPE_ROOM: return IMDB.IMDB_TYPE_ROOM;
            case IMMsg.IM_CMDTYPE_GROUP: return IMDB.IMDB_TYPE_GROUP;
            case IMMsg.IM_CMDTYPE_PRIVATE: return IMDB.IMDB_TYPE_PRIVATE;
            default: return IMDB.IMDB_TYPE_SYSTEM;
        }
    }

    static synchronized String currentUser() {
        return user;
    }

    @Implementation
    protected static synchronized int initialize(String dbPath, String dbPhoneNumber) {
        release();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(new File(dbPath, "im_" + dbPhoneNumber + ".db"), null);
            db.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " db_type INTEGER, cmd_type INTEGER, sub_type INTEGER, cmsgid INTEGER, smsgid INTEGER,"
                    + " sequence INTEGER, ctime INTEGER, stime INTEGER, from_id TEXT, to_id TEXT, session_id TEXT,"
                    + " content BLOB, extend1 BLOB, extend2 BLOB, extend3 BLOB, extend4 BLOB, extend5 BLOB,"
                    + " extend6 BLOB, push_title TEXT, send_state INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS receive_state (db_type INTEGER, smsgid INTEGER,"
                    + " flags INTEGER, PRIMARY KEY (db_type, smsgid))");
        } catch (RuntimeException e) {
            e.printStackTrace();
            db = null;
            return -1;
        }
        user = dbPhoneNumber;
        storageMax.clear();
        return 0;
    }

    @Implementation
    protected static synchronized void release() {
        if (null != db) {
            db.close();
        }
        db = null;
        user = null;
    }

    /** Keeps each type within its storage cap. */
    @Implementation
    protected static synchronized void handle() {
        for (Map.Entry<Integer, Integer> cap : storageMax.entrySet()) {
            trim(cap.getKey(), cap.getValue());
        }
    }

    /**
     * Stores a message of the current user; received messages are keyed by their server id, so one
     * already stored returns -1. Returns the row id.
     */
    static synchronized long store(int cmdType, int subType, long cmsgid, long smsgid, long sequence, long ctime,
                                   long stime, String from, String to, byte[][] data, String pushTitle, int sendState) {
        if (null == db) {
            return -1;
        }
        int dbType = dbTypeOf(cmdType);
        boolean received = sendState >= RECEIVED_UNREAD;
        if (received && hasMessage(dbType, smsgid)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("db_type", dbType);
        values.put("cmd_type", cmdType);
        values.put("sub_type", subType);
        values.put("cmsgid", cmsgid);
        values.put("smsgid", smsgid);
        values.put("sequence", sequence);
        values.put("ctime", ctime);
        values.put("stime", stime);
        values.put("from_id", from);
        values.put("to_id", to);
        values.put("session_id", received && IMDB.IMDB_TYPE_PRIVATE == dbType ? from : to);
        values.put("content", data[0]);
        for (int i = 1; i <= 6; i++) {
            values.put("extend" + i, data[i]);
        }
        values.put("push_title", pushTitle);
        values.put("send_state", sendState);
        return db.insert("messages", null, values);
    }

    private static boolean hasMessage(int dbType, long smsgid) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM messages WHERE db_type = ? AND smsgid = ? AND send_state >= ?",
                args(dbType, smsgid, RECEIVED_UNREAD))) {
            return c.moveToFirst();
        }
    }

    private static String[] args(Object... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }

    @Implementation
    protected static synchronized int setReceiveMessageStateBySMsgID(int cmdType, long smsgid, int flag) {
        if (null == db) {
            return -1;
        }
        db.execSQL("INSERT OR IGNORE INTO receive_state (db_type, smsgid, flags) VALUES (?, ?, 0)", new Object[]{cmdType, smsgid});
        db.execSQL("UPDATE receive_state SET flags = flags | ? WHERE db_type = ? AND smsgid = ?", new Object[]{flag, cmdType, smsgid});
        return 0;
    }

    @Implementation
    protected static synchronized int removeReceiveMessageStateBySMsgID(int cmdType, long smsgid, int flag) {
        if (null == db) {
            return -1;
        }
        db.execSQL("UPDATE receive_state SET flags = flags & ~? WHERE db_type = ? AND smsgid = ?", new Object[]{flag, cmdType, smsgid});
        return 0;
    }

    @Implementation
    protected static synchronized int deleteLocalHistoryMessage(int origin, String userID, String toid) {
        if (null == db) {
            return -1;
        }
        return db.delete("messages", "db_type = ? AND session_id = ?", args(origin, toid));
    }

    /**
     * The newest countNumbers messages of the conversation with toid, those at or before
     * expandSequence (a server time) when it is above 0, in ascending or descending time order.
     */
    @Implementation
    protected static synchronized int queryLocalHistoryMessage(int originCmdType, String userID, String toid, long expandSequence,
                                                               int countNumbers, boolean asc, Object arrayResults) {
        if (null == db) {
            return -1;
        }
        long bound = expandSequence > 0 ? expandSequence : Long.MAX_VALUE;
        List<Object[]> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT * FROM messages WHERE db_type = ? AND session_id = ? AND stime <= ?"
                + " ORDER BY stime DESC, id DESC LIMIT ?", args(originCmdType, toid, bound, countNumbers))) {
            while (c.moveToNext()) {
                rows.add(row(c));
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            Object[] r = rows.get(asc ? rows.size() - 1 - i : i);
            IMDB.addLocalMessageToResults(arrayResults, (Long) r[0], (Integer) r[1], (Integer) r[2], (Integer) r[3], (Long) r[4],
                    (Long) r[5], (Long) r[6], (Long) r[7], (Long) r[8], (String) r[9], (String) r[10], (byte[]) r[11],
                    (byte[]) r[12], (byte[]) r[13], (byte[]) r[14], (byte[]) r[15], (byte[]) r[16], (byte[]) r[17],
                    (String) r[18], (Integer) r[19]);
        }
        return rows.size();
    }

    /** id, db_type, cmd_type, sub_type, cmsgid, smsgid, sequence, ctime, stime, from, to, content, extend1-6, push_title, send_state. */
    private static Object[] row(Cursor c) {
        return new Object[]{c.getLong(c.getColumnIndexOrThrow("id")), c.getInt(c.getColumnIndexOrThrow("db_type")),
                c.getInt(c.getColumnIndexOrThrow("cmd_type")), c.getInt(c.getColumnIndexOrThrow("sub_type")),
                c.getLong(c.getColumnIndexOrThrow("cmsgid")), c.getLong(c.getColumnIndexOrThrow("smsgid")),
                c.getLong(c.getColumnIndexOrThrow("sequence")), c.getLong(c.getColumnIndexOrThrow("ctime")),
                c.getLong(c.getColumnIndexOrThrow("stime")), c.getString(c.getColumnIndexOrThrow("from_id")),
                c.getString(c.getColumnIndexOrThrow("to_id")), c.getBlob(c.getColumnIndexOrThrow("content")),
                c.getBlob(c.getColumnIndexOrThrow("extend1")), c.getBlob(c.getColumnIndexOrThrow("extend2")),
                c.getBlob(c.getColumnIndexOrThrow("extend3")), c.getBlob(c.getColumnIndexOrThrow("extend4")),
                c.getBlob(c.getColumnIndexOrThrow("extend5")), c.getBlob(c.getColumnIndexOrThrow("extend6")),
                c.getString(c.getColumnIndexOrThrow("push_title")), c.getInt(c.getColumnIndexOrThrow("send_state"))};
    }

    @Implementation
    protected static synchronized int clearSessionUnreadMsg(int cmdType, String userID, String toid) {
        return markRead("db_type = ? AND session_id = ? AND send_state = ?", args(cmdType, toid, RECEIVED_UNREAD));
    }

    @Implementation
    protected static synchronized int clearAllUnreadMsg(int cmdType) {
        return markRead("db_type = ? AND send_state = ?", args(cmdType, RECEIVED_UNREAD));
    }

    @Implementation
    protected static synchronized int updateMsgAsReadByStime(int cmdType, String userID, String toid, long stime) {
        return markRead("db_type = ? AND session_id = ? AND send_state = ? AND stime <= ?", args(cmdType, toid, RECEIVED_UNREAD, stime));
    }

    private static int markRead(String where, String[] whereArgs) {
        if (null == db) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("send_state", RECEIVED_READ);
        return db.update("messages", values, where, whereArgs);
    }

    /** Each conversation of the type, newest first, with its last message and unread count. */
    @Implementation
    protected static synchronized int querySessionList(int originCmdType, String userID, Object arrayResults) {
        if (null == db) {
            return -1;
        }
        int count = 0;
        try (Cursor c = db.rawQuery("SELECT m.*, (SELECT COUNT(*) FROM messages u WHERE u.db_type = m.db_type"
                + " AND u.session_id = m.session_id AND u.send_state = ?) AS unread FROM messages m"
                + " WHERE m.db_type = ? AND m.id = (SELECT MAX(l.id) FROM messages l WHERE l.db_type = m.db_type"
                + " AND l.session_id = m.session_id) ORDER BY m.id DESC", args(RECEIVED_UNREAD, originCmdType))) {
            while (c.moveToNext()) {
                Object[] r = row(c);
                IMDB.addLocalSessionToResults(arrayResults, (Long) r[0], (Integer) r[1], (Integer) r[2], (Integer) r[3], (Long) r[4],
                        (Long) r[5], (Long) r[6], (Long) r[7], (Long) r[8], (String) r[9], (String) r[10], (byte[]) r[11],
                        (byte[]) r[12], (byte[]) r[13], (byte[]) r[14], (byte[]) r[15], (byte[]) r[16], (byte[]) r[17],
                        (Integer) r[19], c.getInt(c.getColumnIndexOrThrow("unread")));
                count++;
            }
        }
        return count;
    }

    /** Caps the stored messages of a type at max, dropping the oldest. */
    @Implementation
    protected static synchronized int setDBStorageMax(int cmdType, int max) {
        if (null == db) {
            return -1;
        }
        storageMax.put(cmdType, max);
        trim(cmdType, max);
        return 0;
    }

    private static int trim(int dbType, int max) {
        if (null == db) {
            return -1;
        }
        return db.delete("messages", "db_type = ? AND id NOT IN (SELECT id FROM messages WHERE db_type = ? ORDER BY id DESC LIMIT ?)",
                args(dbType, dbType, max));
    }

    /** Unread received messages of the type sent to toid. */
    @Implementation
    protected static synchronized int queryUnReadMessageNum(int cmdType, String toid) {
        if (null == db) {
            return -1;
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM messages WHERE db_type = ? AND to_id = ? AND send_state = ?",
                args(cmdType, toid, RECEIVED_UNREAD))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
