/*
 * Pairs a session number with a flag telling whether the next packet is the first one for that
 * session.
 */
package com.jaldetor.blelibrary.BleUtils;

public class WbirSession {

    private Integer session = 0;
    private Boolean isFirstPaquet = false;

    public WbirSession(Integer session, Boolean isFirstPaquet) {
        this.session = session;
        this.isFirstPaquet = isFirstPaquet;
    }

    public Integer getSession() {
        return session;
    }

    public void setSession(Integer session) {
        this.session = session;
    }

    public Boolean getFirstPaquet() {
        return isFirstPaquet;
    }

    public void setFirstPaquet(Boolean firstPaquet) {
        isFirstPaquet = firstPaquet;
    }
}
