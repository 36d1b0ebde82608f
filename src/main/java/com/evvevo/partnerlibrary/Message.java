/*
 * Plain holder for one message entry's identifiers, timestamps, caller, mailbox, type and state,
 * plus an answered flag.
 */
package com.evvevo.partnerlibrary;

public class Message {
    public String id;
    public String guid;
    public boolean answered;
    public String datetime;
    public String datetime2;
    public String number;
    public String name;
    public String mailbox;
    public String type;
    public String state;

}
