/*
 * Collects name/value pairs for a protocol request in insertion order, turning ints, booleans and
 * dates into strings. getParams returns the internal list itself, and entries with a duplicate
 * name are kept as separate pairs.
 */
package com.iflytek.update.business.impl;

import com.iflytek.update.util.system.DateHelper;

import java.util.ArrayList;
import java.util.Date;

public class ProtocolParams
{
    /**
     * Non-static inner class, so each pair is created through an enclosing ProtocolParams
     * instance.
     */
    public class ProtocolParam
    {
        public String Name;

        public String Value;

        public ProtocolParam(String sName, String sValue)
        {
            Name = sName;
            Value = sValue;
        }
    }

    private ArrayList<ProtocolParam> mParams = new ArrayList<ProtocolParam>();

    public void addIntParam(String sName, int nValue)
    {
        // Example: addIntParam("x", 7) stores the string "7".
        mParams.add(new ProtocolParam(sName, "" + nValue));
    }

    public void addStringParam(String sName, String sValue)
    {
        mParams.add(new ProtocolParam(sName, sValue));
    }

    public void addBooleanParam(String sName, boolean bValue)
    {
        // Booleans become the literal strings true or false.
        mParams.add(new ProtocolParam(sName, "" + (bValue ? "true" : "false")));
    }

    public void addDateParam(String sName, Date dValue)
    {
        // Date formatting is left entirely to DateHelper.getDate.
        mParams.add(new ProtocolParam(sName, DateHelper.getDate(dValue)));
    }

    public ArrayList<ProtocolParam> getParams()
    {
        return mParams;
    }

}
