/*
 * Replaces Lua's global print with a Java function that writes each argument's string form to the
 * app console, logging rather than throwing if registration fails.
 */
package com.zalnolia.luafuction;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;

public class LuaPrint {

    public JavaFunction jf = new JavaFunction(Component.LUASTATE) {

        public int execute() {
            LuaObject temp;
            // Output starts at parameter 2 and runs at least once; it stops as soon as the next
            // parameter's string form is "nil", so a nil in the middle ends printing early.
            int n = 2;
            do {
                temp = getParam(n);
                Utils.printOutToConsole(temp.toString());
                n++;

            } while (!getParam(n).toString().equals("nil"));
            return 1;
        }
    };




    public LuaPrint(){
        try {
            jf.register("print");
        } catch (LuaException e) {
            Utils.printException(e);
        }
    }

}
