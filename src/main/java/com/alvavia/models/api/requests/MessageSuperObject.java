/*
 * Base for every message. The type id t is filled in during construction from the subclass's
 * setObjectType. sq and r together decide whether a message is a request, a response or a
 * notification, and rmsg with r carries an error result. The byte buffer, tag and notification
 * flag are transient, so Java serialization skips them.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

import java.io.Serializable;

public abstract class MessageSuperObject implements Cloneable, Serializable {

    private int t;
    private Integer sq;
    private Integer r;
    private String rmsg;
    private transient byte[] byteFinalMessageToSend;
    private transient String tag;

    public interface MessageSuperObjectReceiver {
        void onObjectReceived(MessageSuperObject message);
    }

    private transient boolean transformToNotification;

    /**
     * Returns this so the call can be chained right after construction.
     */
    public MessageSuperObject setSendNotificationToAll(boolean transformToNotification) {
        this.transformToNotification = transformToNotification;
        return this;
    }

    public boolean isTransformToNotification() {
        return transformToNotification;
    }

    public MessageSuperObject() {
        t = setObjectType().getId();
    }

    public MessageSuperObject(int sq) {
        this.sq = sq;
        this.t = setObjectType().getId();
    }

    /**
     * Copies only t, sq, r and rmsg; the tag, byte buffer and notification flag keep their
     * defaults.
     */
    public MessageSuperObject(MessageSuperObject other) {
        this.t = other.getT();
        this.sq = other.getSq();
        this.r = other.r;
        this.rmsg = other.rmsg;
    }

    public byte[] getByteFinalMessageToSend() {
        return byteFinalMessageToSend;
    }

    public void setByteFinalMessageToSend(byte[] byteFinalMessageToSend) {
        this.byteFinalMessageToSend = byteFinalMessageToSend;
    }

    public Integer getR() {
        return r;
    }

    public void setR(Integer r) {
        this.r = r;
    }

    public String getRmsg() {
        return rmsg;
    }

    public void setRmsg(String rmsg) {
        // A non-null message forces r to 1; a null message clears rmsg but leaves r as it was.
        if (rmsg != null) {
            this.r = 1; //apply general error
        }
        this.rmsg = rmsg;
    }

    public void setRmsg(String rmsg, int errorCode) {
        if (rmsg != null) {
            this.r = errorCode;
        }
        this.rmsg = rmsg;
    }

    /**
     * Called from the base constructors before subclass fields are initialized, so implementations
     * must return a constant without reading fields.
     */
    protected abstract JsonType setObjectType();



    public int getType() {
        return t;
    }

    public Integer getSq() {
        return sq;
    }

    public void setSq(Integer sq) {
        this.sq = sq;
    }

    public void setType(JsonType type) {
        this.t = type.getId();
    }

    public int getT() {
        return t;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * For example, sq=5 with r=null is a request, sq=5 with r=0 is a response, and both null make
     * a notification; r set without sq also counts as a request.
     */
    public boolean isResponseType() {
        return isResponseToMe() || isNotification();
    }

    public boolean isRequest() {
        return !isResponseToMe() && !isNotification();
    }

    public boolean isNotification() {
        return r == null && sq == null;
    }

    public boolean isResponseToMe() {
        return r != null && sq != null;
    }
}
