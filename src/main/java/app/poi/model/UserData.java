/*
 * Registration and login data for a user; every field starts non-null, with guestFlag "0" meaning
 * not a guest.
 */
package app.poi.model;

import app.destinations.AppUtils;

public class UserData
{
    public String email = "";
    public String password = "";
    public String firstName = "";
    public String lastName = "";
    public String telephone = "";
    public String lang = "";
    public String externalId = "";
    public String guestFlag = "0";


    public UserData()
    {
        // The two- and four-argument constructors chain here, so every instance gets the current
        // language code.
        this.lang = AppUtils.getLanguageCode();
    }

    public String getEmail()
    {
        return email;
    }

    public boolean isGuest()
    {
        // Only the exact string "1" counts as guest; a null guestFlag passed to the four-argument
        // constructor makes this throw NullPointerException.
        return guestFlag.compareTo("1") == 0;
    }

    public UserData(String email, String pwd)
    {
        this();
        this.email = email;
        this.password = pwd;
    }

    public UserData(String email, String pwd, String externalId, String guestFlag)
    {
        this(email, pwd);
        this.externalId = externalId;
        this.guestFlag = guestFlag;
    }
}
