/*
 * Plain holder of a contact's name, numbers, mail, company and description, with every field
 * starting as null.
 */
package com.evvevo.partnerlibrary;

public class Contact {

    public String name;
    public String number;
    public String mobile;
    public String home;
    public String mail;
    public String company;
    public String description;
    public String spare1;
    public String spare2;

}
