/*
 * Stand-in for ReLinker. The served ReLinker only loads the sqlite3x library that requery's AAR
 * ships for Android's processors; behind the SQLiteDatabase stand-in no native library is needed,
 * so this loads nothing.
 */
package com.getkeepsafe.relinker;

import android.content.Context;

public final class ReLinker {

    public static void loadLibrary(Context context, String library) {
    }
}
