package com.mivalia.jinghao.w3.entity;

import com.chad.library.adapter.base.entity.JSectionEntity;

/**
 * Row of the data-management, help, option, language and EQ-file lists: a section header
 * (header, section, isFord = folded), a file (filename, section, checked) or a name/value row.
 */
public class DMEntity extends JSectionEntity {

    private final boolean isHeader;
    public String header;
    public int section;
    public boolean isFord;
    public String itemName;
    public String value;
    public String filename;
    public boolean checked;

    public DMEntity(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public DMEntity(boolean isHeader, String itemName) {
        this(isHeader);
        this.itemName = itemName;
    }

    public DMEntity(boolean isHeader, String itemName, String value) {
        this(isHeader, itemName);
        this.value = value;
    }

    public DMEntity(String filename, boolean checked) {
        this(false);
        this.filename = filename;
        this.checked = checked;
    }

    public DMEntity(boolean isHeader, String filename, int section) {
        this(isHeader);
        this.filename = filename;
        this.section = section;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }
}
