/*
 * Mutable holder for two strings set together through setPair(); both stay null until then. It
 * also exposes a shared static Option of the DEFAULT kind.
 */
package com.gardario.android.foxshow;

import lib.core.option.Option;
import lib.core.option.OptionKind;

public class StringPair {
    public static Option DEFAULT = new Option(OptionKind.DEFAULT);


    private String first;
    private String second;

    public StringPair(){

    }

    public String getSecond(){
        return second;
    }

    public void setPair(String first,String second){
        this.first = first;
        this.second = second;
    }

    public String getFirst(){
        return first;
    }
}
