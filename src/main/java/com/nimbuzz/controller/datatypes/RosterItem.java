package com.nimbuzz.controller.datatypes;

import unnamed.RowCache;

/**
 * A contact of the roster, as the server hands it over.
 */
public class RosterItem {
    /** the contact's address, also its jid */
    public String   userName;
    /** the names of the groups the contact is in, null for none */
    public String[] groups;
    /** the network the contact is on */
    public String   protocol;
    /** the user's own account on that network */
    public String   accountName;
    /** the service whose icon the contact shows */
    public String   service;
    /** 2 while the contact waits for the user to accept the request */
    public int      subscriptionState;
    /** messages received and not read yet */
    public int      unread;

    private String   nickname;
    /** 1 online, 2 and 3 away, 4 busy, 5 offline, 0 unknown */
    private int      presence;
    private String   statusMessage;
    private String[] services;
    private RowCache cache;

    public RosterItem(String userName, String nickname, String protocol, String accountName, String service,
            int presence, String statusMessage, String[] services, String[] groups, int subscriptionState) {
        this.userName = userName;
        this.nickname = nickname;
        this.protocol = protocol;
        this.accountName = accountName;
        this.service = service;
        this.presence = presence;
        this.statusMessage = statusMessage;
        this.services = services;
        this.groups = groups;
        this.subscriptionState = subscriptionState;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDisplayName() {
        if (nickname == null || nickname.length() == 0) {
            return userName;
        }
        return nickname;
    }

    public String getJid() {
        return userName;
    }

    public int getPresence() {
        return presence;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasService(String name) {
        for (int i = 0; i < services.length; i++) {
            if (services[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUnreadMessages() {
        return unread > 0;
    }

    public RowCache getCache() {
        return cache;
    }

    public void createCache() {
        cache = new RowCache();
    }

    /**
     * A contact opens once the request is accepted; with onlineOnly, only while it is online.
     */
    public boolean canOpen(boolean onlineOnly) {
        return subscriptionState != 2 && (!onlineOnly || presence >= 1 && presence <= 4);
    }

    /**
     * @return the jid without the part from the first '/' on
     */
    public static String stripResource(String jid) {
        int slash = jid.indexOf('/');
        if (slash == -1) {
            return jid;
        }
        return jid.substring(0, slash);
    }
}
