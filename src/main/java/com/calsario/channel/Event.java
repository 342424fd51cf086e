/*
 * Mutable holder for one event-table row, filled setter by setter by
 * ChannelSQL.quryEventListForSending. countBytes estimates the size of the key plus the value.
 */
package com.calsario.channel;

class Event {
    private int mId;
    private int mType;
    private int mEventNet;
    /**
     * The send-network level from the "net" column, as opposed to mEventNet, the network recorded
     * at insert.
     */
    private int mNet;
    /**
     * Holds the "time" column (SEND_TIME), not shoudSendTime.
     */
    private long mTime;
    private long mDate;
    private String mKey;
    private String mValue;

    /**
     * Sums String.length() of key and value, which counts chars; a null field adds 0. For example,
     * key "ab" and value "xyz" give 5.
     */
    public int countBytes() {
        int bytes = 0;
        if (mKey != null) {
            bytes += mKey.length();
        }
        if (mValue != null) {
            bytes += mValue.length();
        }

        return bytes;
    }
    
    public void setId(int id) {
        this.mId = id;
    }

    public void setDate(long date) {
        this.mDate = date;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public int getId() {
        return mId;
    }

    public long getDate() {
        return mDate;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public long getTime() {
        return mTime;
    }
    
    public int getType() {
        return mType;
    }
    
    public void setType(int type) {
        this.mType = type;
    }
    
    public int getNet() {
        return mNet;
    }
    
    public void setNet(int net) {
        this.mNet = net;
    }
    
    public int getEventNet() {
        return mEventNet;
    }

    public void setEventNet(int net) {
        this.mEventNet = net;
    }
}
