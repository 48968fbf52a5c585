/*
 * Mutable holder for a username and password, both null until assigned.
 */
package app.poi.model;

public class Credentials
{
    public String username;
    public String password;

    public Credentials()
    {
    }
}
