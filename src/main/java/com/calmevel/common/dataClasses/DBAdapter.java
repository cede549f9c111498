/*
 * Reads and writes three SQLite tables, SubscriberDB, Installed and Bookmarks, through one
 * SQLiteDatabase handle kept in m_dbase, which open() fills and close() clears. Installed rows
 * become InstallData objects and Bookmarks rows become Bookmark objects. Each query walks a Cursor
 * from its first row, copies columns by position, and closes the cursor before returning. The
 * InstallData methods throw an Exception that wraps a failed reopen or a validation error, while
 * the Bookmark methods turn a failed reopen into a null or -1 return. The SubscriberDB and count
 * methods use m_dbase with no reopen check.
 */
package com.calmevel.common.dataClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the database opened through DBHelper. Call open() before any other method; the isOpen()
 * checks below open it again after close().
 */
public class DBAdapter {

    private Context m_context = null;
    /**
     * Both are public so callers can reach the helper and handle directly; both are null before
     * open() and after close(), and the reopen checks rely on that.
     */
    public DBHelper m_dbHelper = null;
    public SQLiteDatabase m_dbase = null;

    public DBAdapter( Context cxt ) {
        m_context = cxt;
    }

    /**
     * Each call builds a new DBHelper. getWritableDatabase() runs DBHelper.onCreate or onUpgrade
     * when the file is new or its version differs, and throws if the database cannot be opened.
     */
    public DBAdapter open() throws SQLException {
        m_dbHelper = new DBHelper( m_context );
        m_dbase = m_dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * The handle is closed before its helper and both are nulled, so a second close() does nothing
     * and later isOpen() checks see null and reopen.
     */
    public void close() {

        if( m_dbase != null ) {
            m_dbase.close();
            m_dbase = null;
        }

        if( m_dbHelper != null ) {
            m_dbHelper.close();
            m_dbHelper = null;
        }
    }


    /**
     * Returns the issueID of every SubscriberDB row in id order; an empty table gives an empty
     * list, not null.
     */
    public List<String> getSubscribedIssueIDs() {

        List<String> idList = new ArrayList<String>();

        String sQuery = "select id,issueID from SubscriberDB order by id";

        Cursor cursor = m_dbase.rawQuery( sQuery, null );

        if( cursor != null ) {
            if( cursor.getCount() > 0 ) {
                if( cursor.moveToFirst() ) {
                    do {
                        // Column 1 is issueID; column 0, the row id, is not read.
                        String s = cursor.getString(1);
                        idList.add( s );
                    } while( cursor.moveToNext() );
                }
            }
            cursor.close();
        }
        return idList;
    }

    /**
     * Returns how many SubscriberDB rows were deleted. String.valueOf turns a null sID into the
     * text "null", so only a stored "null" would match.
     */
    public int deleteSubscribedIssue( String sID ) {

        return m_dbase.delete( "SubscriberDB", "issueID=?", new String[] { String.valueOf( sID ) } );
    }


    /**
     * The table name goes into the SQL text as given, so an unknown name makes rawQuery throw; a
     * null or empty cursor leaves the count at 0.
     */
    public int getTableRecordCount( String sTable ) {

        int iRecords = 0;

        String sQuery = "select count(*) from " + sTable;

        Cursor cursor = m_dbase.rawQuery( sQuery, null );

        if( cursor != null ) {
            if( cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                iRecords = cursor.getInt(0);
            }
            cursor.close();
        }
        return iRecords;
    }

    //InstallData methods
    public long insertInstallData( String magazineId, String issueId, String installPath )
            throws Exception {

        // The duplicate check looks up by magazine and issue ID. That lookup throws if exactly one
        // of them is null, and a found row raises its own Exception; both land in the catch below.
        try {

            //verify that the combo of magazine and issue ID doesn't already exist
            InstallData testItem = getInstallDataByIdOrMagazineAndIssueId( 0, magazineId, issueId );
            if( testItem != null ) {
                throw new Exception( "The specified magazine and issue already exists as record #" + testItem.id );
            }

        } catch( Exception testException ) {
            // Wrapping makes the thrown message the cause's toString(), for example
            // "java.lang.Exception: The specified magazine and issue already exists as record #3".
            throw new Exception( testException );
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put( "magazineId", magazineId );
        initialValues.put( "issueId", issueId );
        initialValues.put( "installPath", installPath );

        // The lookup above has already reopened a closed handle; this repeats the check right
        // before the insert.
        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception openException ) {
                throw new Exception( openException );
            }
        }

        try {
            // insert returns the new row id, or -1 when SQLite rejects the row, for example a null
            // field in the not null columns. It reports that by return value rather than by
            // exception, so the -1 reaches the caller.
            return m_dbase.insert( "Installed", null, initialValues );
        } catch( Exception e ) {
            throw new Exception( e );
        }
    }

    public long insertInstallData( InstallData item )
            throws Exception {

        try {

            // This wraps a second time, so a duplicate error reaching the caller sits two causes
            // deep.
            return insertInstallData( item.magazineId, item.issueId, item.installPath );

        } catch( Exception e ) {
            throw new Exception( e );
        }
    }

    public ArrayList<InstallData> getAllInstalledIssues()
            throws Exception {

        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception openException ) {
                throw new Exception( openException );
            }
        }

        ArrayList<InstallData> issueList = new ArrayList<InstallData>();
        String sQuery = "select id, magazineId, issueId, installPath from Installed order by id";

        Cursor cursor = m_dbase.rawQuery( sQuery, null );

        if( cursor != null ) {
            if( cursor.getCount() > 0 ) {
                // The getCount() check above guarantees a first row, so moveToFirst() is not
                // tested here.
                cursor.moveToFirst();
                do {
                    InstallData item = new InstallData();
                    item.id = cursor.getInt( 0 );
                    item.magazineId = cursor.getString( 1 );
                    item.issueId = cursor.getString( 2 );
                    item.installPath = cursor.getString( 3 );
                    issueList.add( item );

                } while( cursor.moveToNext() );
            }
            cursor.close();
        }
        return issueList;
    }

    public ArrayList<InstallData> getInstallDataByIssue( String strIssueId )
            throws Exception {

        // A null or empty ID is rejected before any reopen or query.
        if( strIssueId == null || strIssueId.length() == 0 ) {
            throw new Exception( "The issue ID is required and cannot be null or of zero length" );
        }

        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception openException ) {
                throw new Exception( openException );
            }
        }

        ArrayList<InstallData> issueList = new ArrayList<InstallData>();
        String sQuery = "select id, magazineId, issueId, installPath from Installed where issueId=?";

        // The issue ID is bound as a ? argument and matched literally. More than one magazine can
        // have the same issue ID, hence a list.
        Cursor cursor = m_dbase.rawQuery( sQuery, new String[] { strIssueId } );

        if( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            do {
                InstallData item = new InstallData();
                item.id = cursor.getInt( 0 );
                item.magazineId = cursor.getString( 1 );
                item.issueId = cursor.getString( 2 );
                item.installPath = cursor.getString( 3 );
                issueList.add( item );

            } while( cursor.moveToNext() );
        }
        if( cursor != null ) {
            cursor.close();
        }
        return issueList;
    }

    public ArrayList<InstallData> getInstallDataByMagazine( String strMagId )
            throws Exception {

        // Same contract as getInstallDataByIssue, filtered on magazineId, so every installed issue
        // of that magazine comes back.
        if( strMagId == null || strMagId.length() == 0 ) {
            throw new Exception( "The magazine ID is required and cannot be null or of zero length" );
        }

        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception openException ) {
                throw new Exception( openException );
            }
        }

        ArrayList<InstallData> issueList = new ArrayList<InstallData>();
        String sQuery = "select id, magazineId, issueId, installPath from Installed where magazineId=?";

        Cursor cursor = m_dbase.rawQuery( sQuery, new String[] { strMagId } );

        if( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            do {
                InstallData item = new InstallData();
                item.id = cursor.getInt( 0 );
                item.magazineId = cursor.getString( 1 );
                item.issueId = cursor.getString( 2 );
                item.installPath = cursor.getString( 3 );
                issueList.add( item );

            } while( cursor.moveToNext() );
        }
        if( cursor != null ) {
            cursor.close();
        }
        return issueList;
    }

    /**
     * Returns one Installed row, or null if none matches. For (7, null, null) the query is where
     * id=7; for (0, "m1", "i2") the id is ignored and both strings are bound.
     */
    public InstallData getInstallDataByIdOrMagazineAndIssueId( int iID, String strMagazineID, String strIssueId )
            throws Exception {

        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception openException ) {
                throw new Exception( openException );
            }
        }

        //if magazine ID and issue ID are both null, use the database record ID to get the
        //install data. otherwise get the install data by magazine/issue

        String sQuery;
        String[] args = null;
        InstallData item = new InstallData();

        if( strMagazineID == null && strIssueId == null ) {
            sQuery = "select id, magazineId, issueId, installPath from Installed where id=" + iID;
        } else {
            //if magazineID is specified, so must the issueID and vice versa
            if( strMagazineID == null && strIssueId != null ||
                    strMagazineID != null && strIssueId == null ) {
                throw new Exception( "You cannot specify a magazine ID without an issue ID or vice versa" );
            }

            sQuery = "select id, magazineId, issueId, installPath from Installed where magazineId=?";
            sQuery += " and issueId=?";
            args = new String[] { strMagazineID, strIssueId };
        }

        // args stays null on the id branch because the integer id is written straight into the
        // SQL.
        Cursor cursor = m_dbase.rawQuery( sQuery, args );
        if( cursor != null ) {
            if( cursor.getCount() > 0 ) {
                // Only the first row is read; any further matches are ignored.
                cursor.moveToFirst();
                item.id = cursor.getInt( 0 );
                item.magazineId = cursor.getString( 1 );
                item.issueId = cursor.getString( 2 );
                item.installPath = cursor.getString( 3 );
            } else {
                // item was built up front, so it must be reset to null here to signal that no row
                // matched.
                item = null;
            }
            cursor.close();
        } else {
            item = null;
        }

        return item;
    }

    /**
     * Returns the number of rows deleted, 0 when none matched. Validation runs after the reopen,
     * so a mismatched pair can open the database before throwing.
     */
    public int deleteInstallDataByIdOrMagazineAndIssueId( int iID, String strMagazineID, String strIssueId )
            throws Exception {

        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception openException ) {
                throw new Exception( openException );
            }
        }

        //verify magazine & issue ID definitions
        if( strMagazineID != null && strIssueId == null ||
                strMagazineID == null && strIssueId != null ) {
            throw new Exception( "You cannot specify a magazine ID without an issue ID or vice versa" );
        }

        //if magazine ID and issue ID are both not null, use those to delete the install data.
        //otherwise delete it by the database record ID
        int iRetval = -1;
        if( strMagazineID != null && strIssueId != null ) {
            iRetval = m_dbase.delete( "Installed",
                    "magazineId=? and issueId=?", new String[] { strMagazineID, strIssueId } );
        } else {
            // With (5, null, null) the where clause is id=5.
            iRetval = m_dbase.delete( "Installed", "id=" + iID, null );
        }

        return iRetval;
    }

    //Bookmark methods
    public Bookmark getBookmarkById( int iID ) {

        // If reopening fails, null is returned instead of an exception.
        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception e ) {
                return null;
            }
        }

        // bm is returned even when no row matches, carrying Bookmark's own defaults. Unlike
        // getAllBookmarks, dbaseID is not filled here.
        Bookmark bm = new Bookmark();

        String sQuery = "select issueId, issueTitle, issueDate, issueVersion, issueVolume, bookmarkPage from Bookmarks where id="
                + iID;

        Cursor cursor = m_dbase.rawQuery( sQuery, null );
        if( cursor != null ) {
            if( cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                bm.issue.id = cursor.getString( 0 );
                bm.issue.title = cursor.getString( 1 );
                bm.issue.issueDate = cursor.getString( 2 );
                bm.issue.version = cursor.getString( 3 );
                bm.issue.volume = cursor.getString( 4 );
                bm.page = cursor.getInt( 5 );
            }
            cursor.close();
        }
        return bm;
    }

    /**
     * Returns the record id of the first stored bookmark whose five issue fields and page all
     * equal the given ones, or -1 when none matches or the reopen fails.
     */
    public int getBookmarkID( Bookmark issueBookmark ) {

        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception e ) {
                return -1;
            }
        }

        int retVal = -1;

        // The page is an int, so it is appended to the SQL directly while the text fields are
        // bound.
        String sQuery = "select id from Bookmarks where issueTitle=? and issueId=? and issueDate=? and issueVersion=?"
                + " and issueVolume=? and bookmarkPage=" + issueBookmark.page;
        // The values follow the order of the ? placeholders, title before id. String.valueOf turns
        // a null field into the text "null", which matches only a stored "null".
        String[] args = new String[] {
                String.valueOf( issueBookmark.issue.title ),
                String.valueOf( issueBookmark.issue.id ),
                String.valueOf( issueBookmark.issue.issueDate ),
                String.valueOf( issueBookmark.issue.version ),
                String.valueOf( issueBookmark.issue.volume ) };

        Cursor cursor = m_dbase.rawQuery( sQuery, args );
        if( cursor != null ) {
            if( cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                retVal = cursor.getInt( 0 );
            }

            cursor.close();
        }

        return retVal;
    }

    /**
     * Returns every bookmark with its record id in dbaseID, in whatever order SQLite yields, since
     * there is no order by. Null means the reopen failed, and an empty list means there are no
     * bookmarks.
     */
    public ArrayList<Bookmark> getAllBookmarks() {

        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception e ) {
                return null;
            }
        }

        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();

        String sQuery = "select id, issueId, issueTitle, issueDate, issueVersion, issueVolume, bookmarkPage from Bookmarks";

        Cursor cursor = m_dbase.rawQuery( sQuery, null );
        if( cursor != null ) {
            if( cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                do {
                    Bookmark bm = new Bookmark();
                    bm.dbaseID = cursor.getInt( 0 );
                    bm.issue.id = cursor.getString( 1 );
                    bm.issue.title = cursor.getString( 2 );
                    bm.issue.issueDate = cursor.getString( 3 );
                    bm.issue.version = cursor.getString( 4 );
                    bm.issue.volume = cursor.getString( 5 );
                    bm.page = cursor.getInt( 6 );

                    bookmarks.add( bm );

                } while( cursor.moveToNext() );
            }
            cursor.close();
        }
        return bookmarks;
    }

    /**
     * Returns the number of rows deleted (0 for an unknown id), or -1 if the reopen failed.
     */
    public int deleteBookmarkById( int iID ) {

        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception e ) {
                return -1;
            }
        }

        return m_dbase.delete( "Bookmarks", "id=" + iID, null );
    }

    /**
     * Stores the bookmark's five issue fields and page as a new row and returns its id, or -1 if
     * the reopen or the insert fails.
     */
    public long insertBookmark( Bookmark bmToAdd ) {

        long retval = -1;

        ContentValues initialValues = new ContentValues();
        initialValues.put( "issueId", bmToAdd.issue.id );
        initialValues.put( "issueTitle", bmToAdd.issue.title );
        initialValues.put( "issueDate", bmToAdd.issue.issueDate );
        initialValues.put( "issueVersion", bmToAdd.issue.version );
        initialValues.put( "issueVolume", bmToAdd.issue.volume );
        initialValues.put( "bookmarkPage", bmToAdd.page );

        if( m_dbase == null || !m_dbase.isOpen() ) {
            try {
                open();
            } catch( Exception e ) {
                return retval;
            }
        }

        try {
            // Any exception from insert is dropped and retval stays -1, so callers see a failure
            // only through the return value.
            retval = m_dbase.insert( "Bookmarks", null, initialValues );
        } catch( Exception exc ) {

        }

        return retval;
    }

}
