/*
 * Keeps one SQLite row per ICCID and turns rows back into PhoneNum results. updatePhoneNum
 * replaces any row with the same ICCID and stamps it with the save time. queryPhoneNum recomputes
 * the verified flag from that time and the expire time in preferences, so an old row still returns
 * its number but unverified. One helper is shared per application context.
 */
package com.xiaomi.phonenum.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.phonenum.bean.PhoneNum;
import com.xiaomi.phonenum.utils.PrefUtils;

/**
 * Cache of numbers by ICCID. A verified entry counts as verified only for the "verifyExpireTime"
 * that the last obtain strategy gave (24 h by default) after it was saved.
 */
public class PhoneNumDBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "phone_num";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms (24 h), used when preferences hold no
     * "verifyExpireTime".
     */
    private static final long DEFAULT_VERIFY_EXPIRE_TIME = 24 * 60 * 60 * 1000;
    private static PhoneNumDBHelper sInstance;
    private final Context mContext;

    private PhoneNumDBHelper(Context context) {
        super(context, "phonenum.db", null, 1);
        mContext = context;
    }

    /**
     * Synchronized so concurrent callers share one instance. A call with a different application
     * context replaces the cached helper.
     */
    public static synchronized PhoneNumDBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new PhoneNumDBHelper(appContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // iccid is the primary key, which is what lets updatePhoneNum's CONFLICT_REPLACE overwrite
        // the existing row for a SIM.
        db.execSQL("CREATE TABLE " + TABLE + " (iccid TEXT PRIMARY KEY, number TEXT, number_hash TEXT,"
                + " token TEXT, copywriter TEXT, operator_link TEXT, verified INTEGER, save_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public PhoneNum queryPhoneNum(String iccid) {
        Cursor cursor = getReadableDatabase().query(TABLE, null, "iccid=?", new String[]{iccid},
                null, null, null);
        try {
            // Returns null when no row has this ICCID.
            if (!cursor.moveToFirst()) {
                return null;
            }
            long expireTime = PrefUtils.getLong(mContext, "verifyExpireTime", DEFAULT_VERIFY_EXPIRE_TIME);
            // A row counts as verified only if it was stored as 1 and is younger than the expire
            // time. With the 24 h default, a row saved 25 h ago comes back with isVerified false,
            // while its number and token are still returned.
            boolean verified = cursor.getInt(cursor.getColumnIndexOrThrow("verified")) == 1
                    && System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndexOrThrow("save_time")) < expireTime;
            return new PhoneNum.Builder()
                    .iccid(iccid)
                    .number(cursor.getString(cursor.getColumnIndexOrThrow("number")))
                    .numberHash(cursor.getString(cursor.getColumnIndexOrThrow("number_hash")))
                    .token(cursor.getString(cursor.getColumnIndexOrThrow("token")))
                    .copywriter(cursor.getString(cursor.getColumnIndexOrThrow("copywriter")))
                    .operatorLink(cursor.getString(cursor.getColumnIndexOrThrow("operator_link")))
                    .isVerified(verified)
                    .build();
        } finally {
            // Closed in finally, so the cursor is released on the null return and when
            // getColumnIndexOrThrow throws.
            cursor.close();
        }
    }

    /**
     * Returns true when the row was written, since insertWithOnConflict returns -1 on failure.
     * Each call resets save_time, which restarts the verification window.
     */
    public boolean updatePhoneNum(PhoneNum phoneNum) {
        ContentValues values = new ContentValues();
        values.put("iccid", phoneNum.iccid);
        values.put("number", phoneNum.number);
        values.put("number_hash", phoneNum.numberHash);
        values.put("token", phoneNum.token);
        values.put("copywriter", phoneNum.copywriter);
        values.put("operator_link", phoneNum.operatorLink);
        values.put("verified", phoneNum.isVerified ? 1 : 0);
        values.put("save_time", System.currentTimeMillis());
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * True only if a row was removed; an unknown ICCID gives false.
     */
    public boolean deletePhoneNum(String iccid) {
        return getWritableDatabase().delete(TABLE, "iccid=?", new String[]{iccid}) > 0;
    }

    /**
     * Keeps the number and token but marks the row unverified, leaving save_time as it was.
     * Returns true only when a row matched.
     */
    public boolean invalidateVerifiedToken(String iccid) {
        ContentValues values = new ContentValues();
        values.put("verified", 0);
        return getWritableDatabase().update(TABLE, values, "iccid=?", new String[]{iccid}) > 0;
    }
}
