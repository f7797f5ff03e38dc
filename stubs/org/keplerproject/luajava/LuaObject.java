// Stand-in for LuaJava 1.1 (Kepler project), written over LuaJ 2.0.3: a reference to a Lua value.
// It holds the LuaValue itself (no registry reference), so it stays valid after the state is replaced.
package org.keplerproject.luajava;

import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class LuaObject {
    final LuaValue value_;

    LuaObject(LuaValue value) {
        value_ = value;
    }

    /** Pushes the value on the calling thread's stack */
    public void push() {
        LuaJavaBridge.push(value_);
    }

    public boolean isFunction() {
        return value_.isfunction();
    }

    public boolean isTable() {
        return value_.istable();
    }

    /**
     * Calls the value with args (converted as pushObjectValue) and returns nres results (all when LUA_MULTRET),
     * converted as toJavaObject. Lua errors come out as LuaException.
     */
    public Object[] call(Object[] args, int nres) throws LuaException {
        if (!isFunction() && !isTable() && !value_.isuserdata()) {
            throw new LuaException("Invalid object. Not a function, table or userdata .");
        }
        LuaJavaBridge.lock();
        try {
            LuaValue[] a = new LuaValue[args == null ? 0 : args.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = LuaJavaBridge.toLua(args[i]);
            }
            Varargs r = value_.invoke(LuaValue.varargsOf(a));
            Object[] res = new Object[nres == LuaState.LUA_MULTRET ? r.narg() : nres];
            for (int i = 0; i < res.length; i++) {
                res[i] = LuaJavaBridge.toJava(r.arg(i + 1));
            }
            return res;
        } catch (RuntimeException e) {
            throw new LuaException("Runtime error. " + LuaJavaBridge.message(e));
        } finally {
            LuaJavaBridge.unlock();
        }
    }

    public Object call(Object[] args) throws LuaException {
        return call(args, 1)[0];
    }

    public String toString() {
        if (value_.isnil()) {
            return "nil";
        } else if (value_.isboolean()) {
            return String.valueOf(value_.toboolean());
        } else if (value_.isnumber()) {
            // as lua_isnumber: numeric strings count as numbers too
            return String.valueOf(value_.tonumber().todouble());
        } else if (value_.isstring()) {
            return value_.tojstring();
        } else if (value_.isfunction()) {
            return "Lua Function";
        } else if (value_ instanceof LuaUserdata) {
            return value_.getmetatable() == LuaJavaBridge.META ? String.valueOf(value_.touserdata()) : "Userdata";
        } else if (value_.istable()) {
            return "Lua Table";
        }
        return null;
    }
}
