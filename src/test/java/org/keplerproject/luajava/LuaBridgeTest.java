package org.keplerproject.luajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lua 5.1 (LuaJ) calling a Java object pushed through the LuaJava stand-in, and the error path of LdoString. */
public class LuaBridgeTest {

    public static class Teller {
        public String bank_ = "B";
        public Object kept_;

        public String greet(String who, Object count) {
            return bank_ + ":" + who + count;
        }

        public void keep(Object value) {
            kept_ = value;
        }
    }

    @Test
    public void scriptCallsJavaObject() throws LuaException {
        LuaState L = LuaStateFactory.newLuaState();
        L.openLibs();
        Teller t = new Teller();
        L.pushObjectValue(t);
        L.setGlobal("teller");

        // a number for an Object parameter arrives as Integer (2.7 -> 2); public fields read with '.'
        assertEquals(0, L.LdoString("teller:keep(teller:greet('x', 2.7) .. teller.bank_)"));
        assertEquals("B:x2B", t.kept_);

        // a Lua function handed to Java comes back as a callable LuaObject
        assertEquals(0, L.LdoString("teller:keep(function(a) return a * 2 end)"));
        assertEquals(Double.valueOf(42), ((LuaObject) t.kept_).call(new Object[] { 21 }));
    }

    @Test
    public void errorLeavesMessageOnStack() {
        LuaState L = LuaStateFactory.newLuaState();
        L.openLibs();
        assertEquals(1, L.LdoString("local n = 1\nerror('no money')"));
        assertTrue(L.LcheckString(-1), L.LcheckString(-1).contains("no money"));
        L.pop(1);
    }
}
