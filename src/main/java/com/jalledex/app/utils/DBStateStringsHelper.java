/*
 * Maps a DBState to its localized progress message from the string resources, returning null for
 * any state other than DELETING, INSERTING or UPDATING.
 */
package com.jalledex.app.utils;

import android.content.Context;

import com.jalledex.app.db.DBState;
import com.thruincandroid.application.R;

public class DBStateStringsHelper {

    public static String getDataBaseStateString(Context ctx, DBState dBState) {
        String string = null;
        switch (dBState) {
            case DELETING: string  = ctx.getString(R.string.deletingDataFromDb); break;
            case INSERTING: string = ctx.getString(R.string.insertingDataFromDb); break;
            case UPDATING: string  = ctx.getString(R.string.updatingDataFromDb); break;
            default: break;
        }
        return string;
    }
}
