package com.mivalia.jinghao.w3.entity;

/**
 * A saved test result in the AI setting list; placeholder marks the "no record" row.
 */
public class RecordEntity {
    public boolean placeholder;
    public boolean isSelected;
    public String filename;

    public RecordEntity(boolean placeholder, boolean isSelected, String filename) {
        this.placeholder = placeholder;
        this.isSelected = isSelected;
        this.filename = filename;
    }
}
