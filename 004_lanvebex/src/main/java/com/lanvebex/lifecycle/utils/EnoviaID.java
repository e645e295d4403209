/*
 * Checks identifier strings against two fixed formats and wraps each accepted one in a value whose
 * equality, hash and text form all come from the wrapped string. Every path in goes through parse;
 * tryParse and fromStringArray differ only in how they react to a rejected string.
 */
package com.lanvebex.lifecycle.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EnoviaID {
    private String ID;

    private EnoviaID(String ID) {
        this.ID = ID;
    }

    /**
     * Accepts either exactly 32 uppercase letters or digits, or those same 32 characters written
     * as cid:, then the 32, then a slash and one uppercase letter, 38 characters in all; anything
     * else, including lowercase, raises NumberFormatException.
     */
    public static EnoviaID parse(String ID) {
        Pattern p = Pattern.compile("^[A-Z0-9]{32}$"); //$NON-NLS-1$
        Matcher m = p.matcher(ID);

        if(m.find()) {
            return new EnoviaID(ID);
        }

        p = Pattern.compile("^(cid:)[A-Z0-9]{32}(/)[A-Z]$"); //$NON-NLS-1$
        m = p.matcher(ID);

        if(m.find()) {
            return new EnoviaID(ID);
        }

        throw new NumberFormatException();
    }

    /**
     * Turns any exception from parse into a null result, so callers must null-check instead of
     * catching.
     */
    public static EnoviaID tryParse(String ID) {
        try {
            return parse(ID);
        }
        catch(Exception e) {
            // eat it
        }

        return null;
    }

    public static List<EnoviaID> fromStringArray(String[] IDs) {
        List<EnoviaID> ids = new ArrayList<EnoviaID>();

        // The first bad entry throws out of the loop, so the caller gets every ID or none.
        for(String id : IDs) {
            ids.add(parse(id));
        }

        return ids;
    }

    @Override
    public boolean equals(Object object) {
        if(object == null) {
            return false;
        }

        if(object == this) {
            return true;
        }

        if(!(object instanceof EnoviaID)) {
            return false;
        }

        EnoviaID id = (EnoviaID)object;
        return ID.equals(id.ID);
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public String toString() {
        return ID;
    }
}
