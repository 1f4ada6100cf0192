package com.garsatro.apdk.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A value of a project's key-value storage (the JS global storage), kept per account and project.
 */
@DatabaseTable
public class LocalStorageData {
    /**
     * Rows are looked up by account and project, hence the indexes on those two columns. The key
     * column is not indexed.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField(columnName = "accountId", index = true)
    private String mAccountId;
    @DatabaseField(columnName = "projectId", index = true)
    private String mProjectId;
    @DatabaseField(columnName = "key")
    private String mKey;
    /**
     * LONG_STRING stores the value as a long text column rather than a width-limited VARCHAR, so
     * large script values fit.
     */
    @DatabaseField(columnName = "value", dataType = DataType.LONG_STRING)
    private String mValue;

    /** Set the account that owns the value **/
    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    /** Set the project that owns the value **/
    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    /** Set the key of the value **/
    public void setKey(String key) {
        mKey = key;
    }

    /** Get the stored value **/
    public String getValue() {
        return mValue;
    }

    /** Set the stored value **/
    public void setValue(String value) {
        mValue = value;
    }
}
