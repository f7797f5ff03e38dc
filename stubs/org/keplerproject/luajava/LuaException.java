// Stand-in for LuaJava 1.1 (Kepler project), written over LuaJ 2.0.3: the checked exception of the LuaJava API.
package org.keplerproject.luajava;

public class LuaException extends Exception {
    public LuaException(String str) {
        super(str);
    }
}
