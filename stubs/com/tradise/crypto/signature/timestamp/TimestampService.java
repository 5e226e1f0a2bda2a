// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider). The timestamp
// authority is a service elsewhere: this plain stand-in only counts the tokens it gives each user.
package com.tradise.crypto.signature.timestamp;

import com.tradise.crypto.signature.timestamp.data.TimestampSuscriptionInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimestampService {

    private static final int MAX_TIMESTAMP_TOKENS = 1000;

    private static final Date BEGIN = new Date();

    private static Map<String, Integer> tokensGiven = new HashMap<String, Integer>();

    public static synchronized void giveToken(String user) {
        tokensGiven.put(user, Integer.valueOf(getTokensGiven(user) + 1));
    }

    private static synchronized int getTokensGiven(String user) {
        Integer given = tokensGiven.get(user);
        return given == null ? 0 : given.intValue();
    }

    /**
     * A one-year subscription, from the first use of the service in this run.
     */
    public TimestampSuscriptionInfo getSuscriptionInfo(String user, char[] password) {
        Calendar end = Calendar.getInstance();
        end.setTime(BEGIN);
        end.add(Calendar.YEAR, 1);
        return new TimestampSuscriptionInfo(user, BEGIN, end.getTime(), MAX_TIMESTAMP_TOKENS, MAX_TIMESTAMP_TOKENS - getTokensGiven(user));
    }
}
