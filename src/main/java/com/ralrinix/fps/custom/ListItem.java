/*
 * Row data; highlighted true selects BaseRecyclerAdapter's highlight layout.
 */
package com.ralrinix.fps.custom;

public class ListItem
{
    public int number = 0;
    public boolean highlighted = false;
    public String text = "";
}
