/*
 * Gson-mapped inbox message; the JSON keys mesgContent, readOrNotStatus and mesgSubject land in
 * content, read and subject.
 */
package com.ralrinix.fps.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Message implements Serializable {
    @SerializedName("mesgContent")
    private String content;

    @SerializedName("createTime")
    private String createTime;

    @SerializedName("messageId")
    private int messageId;

    /**
     * A missing readOrNotStatus key leaves read false.
     */
    @SerializedName("readOrNotStatus")
    private boolean read;

    @SerializedName("mesgSubject")
    private String subject;

    public String getSubject() {
        return subject;
    }

    /**
     * The only setter, so messageId is the one field that can change after parsing.
     */
    public void setId(int messageId) {
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getMessageId() {
        return messageId;
    }

    public boolean isRead() {
        return read;
    }
}
