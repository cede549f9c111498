package com.calmevel.common.dataClasses;

/**
 * magazineId, issueId and installPath must all be set for insertInstallData to add a row.
 */
public class InstallData {

    //the id stays zero unless the record is read from the database
    public int id                = 0;

    public String magazineId    = null;
    public String issueId       = null;
    public String installPath   = null;

    public InstallData() {

    }
}
