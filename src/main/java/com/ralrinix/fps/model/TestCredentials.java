/*
 * Serializable list item holding a username and a password, each preset to a fixed value.
 */
package com.ralrinix.fps.model;

import com.ralrinix.fps.custom.ListItem;

import java.io.Serializable;

public class TestCredentials extends ListItem implements Serializable {
    public String username = "Test1";
    public String password = "12345678";
}
