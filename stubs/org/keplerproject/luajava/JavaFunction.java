// Stand-in for LuaJava 1.1 (Kepler project), written over LuaJ 2.0.3: a Java function callable from Lua.
// As in LuaJava, while execute() runs the frame is [the function itself, arguments...]: getParam(1) is the
// function, arguments start at 2, and execute() returns how many values from the top of the frame are results.
package org.keplerproject.luajava;

public abstract class JavaFunction {
    protected LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    public abstract int execute() throws LuaException;

    /** The frame slot idx as a LuaObject (nil past the top) */
    public LuaObject getParam(int idx) {
        return L.getLuaObject(idx);
    }

    /** Sets the function as the global of that name */
    public void register(String name) throws LuaException {
        L.pushObjectValue(this);
        L.setGlobal(name);
    }
}
