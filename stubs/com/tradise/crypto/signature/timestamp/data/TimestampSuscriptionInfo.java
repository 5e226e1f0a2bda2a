// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.signature.timestamp.data;

import java.util.Date;

public class TimestampSuscriptionInfo {

    private String name;
    private Date begin;
    private Date end;
    private int maxTimestampTokens;
    private int availableTimestampTokens;

    public TimestampSuscriptionInfo(String name, Date begin, Date end, int maxTimestampTokens, int availableTimestampTokens) {
        this.name = name;
        this.begin = begin;
        this.end = end;
        this.maxTimestampTokens = maxTimestampTokens;
        this.availableTimestampTokens = availableTimestampTokens;
    }

    public String getName() {
        return name;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    public int getMaxTimestampTokens() {
        return maxTimestampTokens;
    }

    public int getAvailableTimestampTokens() {
        return availableTimestampTokens;
    }
}
