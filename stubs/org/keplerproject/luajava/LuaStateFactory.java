// Stand-in for LuaJava 1.1 (Kepler project), written over LuaJ 2.0.3: creates Lua states.
package org.keplerproject.luajava;

public final class LuaStateFactory {
    private LuaStateFactory() {
    }

    /** A new, empty state (no libraries until openLibs()) */
    public static LuaState newLuaState() {
        // Not recorded for LuaStateFactory.getExistingState, unlike LuaJava.
        return new LuaState();
    }
}
