// Stand-in for LuaJava 1.1 (Kepler project), written over LuaJ 2.0.3 (Lua 5.1 semantics).
// The C stack is emulated by LuaJavaBridge: one stack per Java thread, shared by all LuaState instances, with a
// frame per Lua->Java call; positive indices count from the frame base, negative ones from the top.
package org.keplerproject.luajava;

import java.io.ByteArrayInputStream;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

public class LuaState {
    public final static Integer LUA_TNONE = Integer.valueOf(-1);
    public final static Integer LUA_TNIL = Integer.valueOf(0);
    public final static Integer LUA_TBOOLEAN = Integer.valueOf(1);
    public final static Integer LUA_TLIGHTUSERDATA = Integer.valueOf(2);
    public final static Integer LUA_TNUMBER = Integer.valueOf(3);
    public final static Integer LUA_TSTRING = Integer.valueOf(4);
    public final static Integer LUA_TTABLE = Integer.valueOf(5);
    public final static Integer LUA_TFUNCTION = Integer.valueOf(6);
    public final static Integer LUA_TUSERDATA = Integer.valueOf(7);
    public final static Integer LUA_TTHREAD = Integer.valueOf(8);

    public final static int LUA_GCSTOP = 0;
    public final static int LUA_GCRESTART = 1;
    public final static int LUA_GCCOLLECT = 2;
    public final static int LUA_GCCOUNT = 3;
    public final static int LUA_GCCOUNTB = 4;
    public final static int LUA_GCSTEP = 5;
    public final static int LUA_GCSETPAUSE = 6;
    public final static int LUA_GCSETSTEPMUL = 7;

    public final static int LUA_GLOBALSINDEX = -10002;
    public final static int LUA_REGISTRYINDEX = -10000;
    public final static int LUA_MULTRET = -1;

    /** The globals table (_G) of this state */
    private final LuaTable globals_ = new LuaTable();

    LuaState() {
        LuaC.install();
    }

    /** The standard libraries plus luajava (bindClass/newInstance/new over the bridge); string.format as C's sprintf */
    public void openLibs() {
        globals_.load(new JseBaseLib());
        globals_.load(new PackageLib());
        globals_.load(new TableLib());
        globals_.load(new StringLib());
        // also in the table behind ("%d"):format, which LuaJ sets once for all states
        LuaValue format = LuaJavaBridge.stringFormat(globals_.get("string").get("format"));
        globals_.get("string").set("format", format);
        LuaString.s_metatable.get(LuaValue.INDEX).set("format", format);
        globals_.load(new CoroutineLib());
        globals_.load(new JseMathLib());
        globals_.load(new JseIoLib());
        globals_.load(new JseOsLib());
        globals_.set("luajava", LuaJavaBridge.luajavaLib());
        LuaThread.setGlobals(globals_);
    }

    /** LuaJ collects through the JVM: nothing to do */
    public int gc(int what, int data) {
        // Always 0, where LuaJava returns what lua_gc returns (such as the kilobytes in use for
        // LUA_GCCOUNT).
        return 0;
    }

    /** luaL_dostring: 0 if OK, else 1 with the error message left on the stack */
    public int LdoString(String str) {
        LuaJavaBridge.lock();
        try {
            // chunk name as C: the first line, "..." when cut (LuaJ adds [string "..."])
            int nl = str.indexOf('\n');
            String chunk = nl < 0 ? str : str.substring(0, nl) + "...";
            // The chunk's return values are dropped here; C's luaL_dostring leaves them on the
            // stack (LUA_MULTRET).
            LoadState.load(new ByteArrayInputStream(str.getBytes("UTF-8")), chunk, globals_).call();
            return 0;
        } catch (Exception e) {
            LuaJavaBridge.push(LuaValue.valueOf(LuaJavaBridge.message(e)));
            return 1;
        } catch (StackOverflowError e) {
            LuaJavaBridge.push(LuaValue.valueOf("stack overflow"));
            return 1;
        } finally {
            LuaJavaBridge.unlock();
        }
    }

    /** The string at idx (numbers converted), or null */
    public String LcheckString(int idx) {
        // Gives null for a value that is neither string nor number, where luaL_checkstring raises
        // a Lua error.
        return toString(idx);
    }

    public boolean isString(int idx) {
        LuaValue v = LuaJavaBridge.at(idx);
        return v != null && v.isstring();
    }

    /** Pops the top and sets it as global name */
    public void setGlobal(String name) {
        LuaValue v = LuaJavaBridge.at(-1);
        pop(1);
        globals_.set(name, v == null ? LuaValue.NIL : v);
    }

    public void pushObjectValue(Object obj) throws LuaException {
        LuaJavaBridge.push(LuaJavaBridge.toLua(obj));
    }

    public void pushNumber(double d) {
        LuaJavaBridge.push(LuaValue.valueOf(d));
    }

    public void pushBoolean(boolean b) {
        LuaJavaBridge.push(LuaValue.valueOf(b));
    }

    public void pushNil() {
        LuaJavaBridge.push(LuaValue.NIL);
    }

    public void newTable() {
        LuaJavaBridge.push(new LuaTable());
    }

    /** A reference to the value at idx (not popped) */
    public LuaObject getLuaObject(int idx) {
        LuaValue v = LuaJavaBridge.at(idx);
        return new LuaObject(v == null ? LuaValue.NIL : v);
    }

    /** t[k] = v with t at idx, k at -2, v at -1; pops k and v */
    public void setTable(int idx) {
        LuaValue t = LuaJavaBridge.at(idx);
        LuaValue k = LuaJavaBridge.at(-2);
        LuaValue v = LuaJavaBridge.at(-1);
        (t == null ? LuaValue.NIL : t).set(k == null ? LuaValue.NIL : k, v == null ? LuaValue.NIL : v);
        pop(2);
    }

    /** lua_next: pops a key, pushes the next key and value of the table at idx; 0 at the end */
    public int next(int idx) {
        LuaValue t = LuaJavaBridge.at(idx);
        LuaValue k = LuaJavaBridge.at(-1);
        pop(1);
        Varargs kv = (t == null ? LuaValue.NIL : t).next(k == null ? LuaValue.NIL : k);
        if (kv.arg1().isnil()) {
            return 0;
        }
        LuaJavaBridge.push(kv.arg1());
        LuaJavaBridge.push(kv.arg(2));
        return 1;
    }

    /** Pops n values, never below the current frame */
    public void pop(int n) {
        LuaJavaBridge.pop(n);
    }

    /** LUA_T* of the value at idx, LUA_TNONE for an index outside the stack */
    public int type(int idx) {
        LuaValue v = LuaJavaBridge.at(idx);
        return v == null ? LUA_TNONE.intValue() : v.type();
    }

    /** lua_tonumber: the number (or numeric string) at idx, else 0 */
    public double toNumber(int idx) {
        LuaValue v = LuaJavaBridge.at(idx);
        LuaValue n = v == null ? LuaValue.NIL : v.tonumber();
        return n.isnil() ? 0 : n.todouble();
    }

    /** lua_toboolean: false only for nil, false and an index outside the stack */
    public boolean toBoolean(int idx) {
        LuaValue v = LuaJavaBridge.at(idx);
        return v != null && v.toboolean();
    }

    /** lua_tostring: strings as they are, numbers as LuaJ writes them, anything else null */
    public String toString(int idx) {
        LuaValue v = LuaJavaBridge.at(idx);
        if (v == null) {
            return null;
        } else if (v.type() == LuaValue.TSTRING) {
            return v.tojstring();
        } else if (v.type() == LuaValue.TNUMBER) {
            // The number stays a number in its slot, while C's lua_tostring converts the slot to a
            // string in place.
            return v.tojstring();
        }
        return null;
    }

    /** The value at idx as Java: Boolean, String, Double, LuaObject (table/function), the Java object, or null */
    public Object toJavaObject(int idx) throws LuaException {
        LuaValue v = LuaJavaBridge.at(idx);
        return v == null ? null : LuaJavaBridge.toJava(v);
    }
}
