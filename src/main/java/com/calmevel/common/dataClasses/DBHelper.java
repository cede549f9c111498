package com.calmevel.common.dataClasses;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and versions the database file. Raising DATABASE_VERSION runs onUpgrade, which drops
 * both tables and with them every bookmark and install record.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "GHI1DBase";
    private static final int DATABASE_VERSION = 1;

    private static final String BOOKMARKS_CREATE =
            "create table Bookmarks (id integer primary key autoincrement, "
                    + "issueId text not null, issueTitle text not null, "
                    + "issueDate text not null, issueVersion text not null, "
                    + "issueVolume text not null, bookmarkPage integer not null)";
    private static final String BOOKMARKS_DROP = "drop table if exists Bookmarks";

    private static final String INSTALLED_CREATE =
            "create table Installed (id integer primary key autoincrement, "
                    + "magazineId text not null, issueId text not null, "
                    + "installPath text not null)";
    private static final String INSTALLED_DROP = "drop table if exists Installed";
    // the ids of the subscribed issues; the app that opens the clipper reader fills it
    private static final String SUBSCRIBER_CREATE =
            "create table if not exists SubscriberDB (id integer primary key autoincrement, issueID text not null)";

    Context m_context = null;

    public DBHelper( Context context ) {
        super( context, DATABASE_NAME, null, DATABASE_VERSION );

        m_context = context;
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        // If creating a table fails, the error reaches the caller, so the open fails and the
        // schema version is not committed; the next open creates the tables again.
        db.execSQL( BOOKMARKS_CREATE );
        db.execSQL( INSTALLED_CREATE );
        db.execSQL( SUBSCRIBER_CREATE );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

        //drop all existing tables and reload the schema
        try {
            db.execSQL( BOOKMARKS_DROP );
            db.execSQL( INSTALLED_DROP );
        } catch( Exception e ) {

        }

        // Runs even when a drop failed, so the schema is rebuilt from whatever tables remain.
        onCreate( db );
    }

    /**
     * Unlike onUpgrade, this lets errors reach the caller. The tables are dropped on the given
     * handle before the file itself is deleted.
     */
    public void dropDatabase( Context cxt, SQLiteDatabase db ) {
        db.execSQL( BOOKMARKS_DROP );
        db.execSQL( INSTALLED_DROP );
        cxt.deleteDatabase( DATABASE_NAME );
    }
}
