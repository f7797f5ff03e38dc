// Stand-in for LuaJava 1.1 (Kepler project), written over LuaJ 2.0.3: the internals of the bridge (LuaJava's
// C part and LuaJavaAPI). The emulated C stack, the interpreter lock, conversions between Java and Lua values,
// Java objects as userdata (fields and methods through __index/__newindex) and the luajava library.
package org.keplerproject.luajava;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

final class LuaJavaBridge {
    /** Stand-in for a compareTypes failure (null is a valid argument) */
    private static final Object NOMATCH = new Object();

    /** The interpreter lock (LuaJava did synchronized(L)); re-entrant */
    private static final ReentrantLock LOCK = new ReentrantLock();

    /** The emulated C stack of one thread: values and the base of the current frame */
    private static final class Stack {
        final ArrayList<LuaValue> values_ = new ArrayList<LuaValue>();
        int base_;
    }

    /** Per thread, shared by all LuaState instances */
    private static final ThreadLocal<Stack> STACKS = new ThreadLocal<Stack>() {
        protected Stack initialValue() {
            return new Stack();
        }
    };

    /** Public methods of each class, sorted so that the dispatch is deterministic */
    private static final Map<Class<?>, Method[]> METHODS = new ConcurrentHashMap<Class<?>, Method[]>();

    /** Metatable of every Java object pushed to Lua */
    static final LuaTable META = new LuaTable();

    static {
        META.set("__index", new TwoArgFunction() {
            public LuaValue call(LuaValue ud, LuaValue key) {
                return index(ud.touserdata(), key.tojstring());
            }
        });
        META.set("__newindex", new ThreeArgFunction() {
            public LuaValue call(LuaValue ud, LuaValue key, LuaValue value) {
                setField(ud.touserdata(), key.tojstring(), value);
                return NONE;
            }
        });
        META.set("__tostring", new OneArgFunction() {
            public LuaValue call(LuaValue ud) {
                return valueOf(String.valueOf(ud.touserdata()));
            }
        });
    }

    private LuaJavaBridge() {
    }

    // ---- lock: a coroutine thread of LuaJ runs only while its resumer (holding the lock) waits, so it passes

    static void lock() {
        if (!Thread.currentThread().getName().startsWith("Coroutine-")) {
            LOCK.lock();
        }
    }

    static void unlock() {
        if (!Thread.currentThread().getName().startsWith("Coroutine-")) {
            LOCK.unlock();
        }
    }

    // ---- the emulated stack

    /** The value at idx of the current frame, or null outside it */
    static LuaValue at(int idx) {
        Stack s = STACKS.get();
        int i = idx > 0 ? s.base_ + idx - 1 : s.values_.size() + idx;
        return idx != 0 && i >= s.base_ && i < s.values_.size() ? s.values_.get(i) : null;
    }

    static void push(LuaValue v) {
        STACKS.get().values_.add(v);
    }

    static void pop(int n) {
        Stack s = STACKS.get();
        for (int i = 0; i < n && s.values_.size() > s.base_; i++) {
            s.values_.remove(s.values_.size() - 1);
        }
    }

    /**
     * A Lua->Java call: under the lock, opens a frame holding first (if any) and the arguments, runs run(), then
     * drops the frame. Java exceptions become Lua errors.
     */
    abstract static class JavaCall extends VarArgFunction {
        LuaValue first_;

        public Varargs invoke(Varargs args) {
            lock();
            Stack s = STACKS.get();
            int base = s.base_;
            int top = s.values_.size();
            s.base_ = top;
            if (first_ != null) {
                s.values_.add(first_);
            }
            for (int i = 1; i <= args.narg(); i++) {
                s.values_.add(args.arg(i));
            }
            try {
                return run(args);
            } catch (LuaError e) {
                throw e;
            } catch (InvocationTargetException e) {
                throw new LuaError(e.getCause().toString());
            } catch (LuaException e) {
                throw new LuaError(e.getMessage());
            } catch (Exception e) {
                throw new LuaError(e.toString());
            } finally {
                while (s.values_.size() > top) {
                    s.values_.remove(s.values_.size() - 1);
                }
                s.base_ = base;
                unlock();
            }
        }

        /** The results of the call */
        abstract Varargs run(Varargs args) throws Exception;

        /** The top n values of the frame (nil below it) */
        static Varargs results(int n) {
            LuaValue[] r = new LuaValue[Math.max(n, 0)];
            for (int i = 0; i < r.length; i++) {
                LuaValue v = at(i - r.length);
                r[i] = v == null ? NIL : v;
            }
            return varargsOf(r);
        }
    }

    /** The error text of an exception from LuaJ */
    static String message(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    // ---- conversions

    /** pushObjectValue: null, Boolean, Number, String, JavaFunction, LuaObject, byte[], else Java object userdata */
    static LuaValue toLua(Object obj) {
        if (obj == null) {
            return LuaValue.NIL;
        } else if (obj instanceof Boolean) {
            return LuaValue.valueOf(((Boolean) obj).booleanValue());
        } else if (obj instanceof Number) {
            return LuaValue.valueOf(((Number) obj).doubleValue());
        } else if (obj instanceof String) {
            return LuaValue.valueOf((String) obj);
        } else if (obj instanceof JavaFunction) {
            final JavaFunction jf = (JavaFunction) obj;
            JavaCall f = new JavaCall() {
                Varargs run(Varargs args) throws Exception {
                    return results(jf.execute());
                }
            };
            f.first_ = new LuaUserdata(jf, META);
            return f;
        } else if (obj instanceof LuaObject) {
            return ((LuaObject) obj).value_;
        } else if (obj instanceof byte[]) {
            return LuaValue.valueOf((byte[]) obj);
        }
        return new LuaUserdata(obj, META);
    }

    /** toJavaObject: Boolean, String, LuaObject (table/function/other userdata), Double, the Java object, null */
    static Object toJava(LuaValue v) {
        switch (v.type()) {
        case LuaValue.TBOOLEAN:
            return Boolean.valueOf(v.toboolean());
        case LuaValue.TSTRING:
            return v.tojstring();
        case LuaValue.TFUNCTION:
        case LuaValue.TTABLE:
            return new LuaObject(v);
        case LuaValue.TNUMBER:
            return Double.valueOf(v.todouble());
        case LuaValue.TUSERDATA:
            return v.getmetatable() == META ? v.touserdata() : new LuaObject(v);
        default:
            return null;
        }
    }

    /** LuaJavaAPI.compareTypes: v as an argument for parameter type p, or NOMATCH */
    private static Object toParam(LuaValue v, Class<?> p) {
        switch (v.type()) {
        case LuaValue.TBOOLEAN:
            return p == boolean.class || !p.isPrimitive() && p.isAssignableFrom(Boolean.class)
                    ? Boolean.valueOf(v.toboolean()) : NOMATCH;
        case LuaValue.TSTRING:
            return p.isAssignableFrom(String.class) ? v.tojstring() : NOMATCH;
        case LuaValue.TFUNCTION:
        case LuaValue.TTABLE:
            return p.isAssignableFrom(LuaObject.class) ? new LuaObject(v) : NOMATCH;
        case LuaValue.TNUMBER:
            Object n = convertLuaNumber(v.todouble(), p);
            return n == null ? NOMATCH : n;
        case LuaValue.TUSERDATA:
            if (v.getmetatable() != META) {
                return p.isAssignableFrom(LuaObject.class) ? new LuaObject(v) : NOMATCH;
            }
            Object o = v.touserdata();
            return p.isAssignableFrom(o.getClass()) ? o : NOMATCH;
        case LuaValue.TNIL:
            return null;
        default:
            return NOMATCH;
        }
    }

    /**
     * LuaState.convertLuaNumber: primitives as expected; a non-primitive type that takes a Number (Number, Object)
     * gets an Integer (2.7 -> 2); other types (Integer, Double, ...) take no number, as in LuaJava 1.1.
     */
    private static Object convertLuaNumber(double d, Class<?> p) {
        if (p == int.class) {
            return Integer.valueOf((int) d);
        } else if (p == long.class) {
            return Long.valueOf((long) d);
        } else if (p == float.class) {
            return Float.valueOf((float) d);
        } else if (p == double.class) {
            return Double.valueOf(d);
        } else if (p == byte.class) {
            return Byte.valueOf((byte) d);
        } else if (p == short.class) {
            return Short.valueOf((short) d);
        } else if (!p.isPrimitive() && p.isAssignableFrom(Number.class)) {
            return Integer.valueOf((int) d);
        }
        return null;
    }

    /** Arguments args[from..] for the parameter types, or null if one does not fit */
    private static Object[] toParams(Class<?>[] types, Varargs args, int from) {
        Object[] params = new Object[types.length];
        for (int j = 0; j < types.length; j++) {
            params[j] = toParam(args.arg(from + j), types[j]);
            if (params[j] == NOMATCH) {
                return null;
            }
        }
        return params;
    }

    // ---- Java objects seen from Lua

    /** __index: a public field's value, else a method to be called with ':' (a Class reaches its statics) */
    private static LuaValue index(final Object obj, final String key) {
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        try {
            Field f = c.getField(key);
            accessible(f);
            return toLua(f.get(obj));
        } catch (NoSuchFieldException e) {
            // a method then
        } catch (Exception e) {
            throw new LuaError(e.toString());
        }
        return new JavaCall() {
            Varargs run(Varargs args) throws Exception {
                LuaValue self = args.arg1();
                if (!(self instanceof LuaUserdata) || self.getmetatable() != META) {
                    throw new LuaException("Not a valid OO function call.");
                }
                Object ret = callMethod(self.touserdata(), key, args);
                return ret == null ? NONE : toLua(ret);
            }
        };
    }

    /** __newindex: sets a public field */
    private static void setField(Object obj, String key, LuaValue value) {
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        try {
            Field f = c.getField(key);
            Object v = toParam(value, f.getType());
            if (v == NOMATCH) {
                throw new LuaError("Invalid type.");
            }
            accessible(f);
            f.set(obj, v);
        } catch (LuaError e) {
            throw e;
        } catch (Exception e) {
            throw new LuaError(e.toString());
        }
    }

    /** LuaJavaAPI.objectIndex: the first public method of that name and arg count whose args all fit */
    private static Object callMethod(Object obj, String methodName, Varargs args) throws Exception {
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        Method[] methods = METHODS.get(c);
        if (methods == null) {
            methods = c.getMethods();
            Arrays.sort(methods, new Comparator<Method>() {
                public int compare(Method a, Method b) {
                    return a.toString().compareTo(b.toString());
                }
            });
            METHODS.put(c, methods);
        }
        for (Method m : methods) {
            if (!m.getName().equals(methodName) || m.getParameterTypes().length != args.narg() - 1) {
                continue;
            }
            Object[] params = toParams(m.getParameterTypes(), args, 2);
            if (params != null) {
                accessible(m);
                return m.invoke(obj instanceof Class || Modifier.isStatic(m.getModifiers()) ? null : obj, params);
            }
        }
        throw new LuaException("Invalid method call. No such method.");
    }

    /** luajava.new / newInstance: the first public constructor whose args (from index 2) all fit */
    private static Object construct(Class<?> c, Varargs args) throws Exception {
        for (Constructor<?> k : c.getConstructors()) {
            if (k.getParameterTypes().length != args.narg() - 1) {
                continue;
            }
            Object[] params = toParams(k.getParameterTypes(), args, 2);
            if (params != null) {
                accessible(k);
                return k.newInstance(params);
            }
        }
        throw new LuaException("Invalid method call. No such method.");
    }

    /** Public members of non-public classes need it; refused for some JDK classes, which then stay as they are */
    private static void accessible(java.lang.reflect.AccessibleObject a) {
        try {
            a.setAccessible(true);
        } catch (RuntimeException e) {
            // keep the default access
        }
    }

    /** The luajava library: bindClass(className), newInstance(className, ...), new(class, ...) */
    static LuaTable luajavaLib() {
        LuaTable t = new LuaTable();
        t.set("bindClass", new JavaCall() {
            Varargs run(Varargs args) throws Exception {
                return new LuaUserdata(Class.forName(args.checkjstring(1)), META);
            }
        });
        t.set("newInstance", new JavaCall() {
            Varargs run(Varargs args) throws Exception {
                return new LuaUserdata(construct(Class.forName(args.checkjstring(1)), args), META);
            }
        });
        t.set("new", new JavaCall() {
            Varargs run(Varargs args) throws Exception {
                Object c = args.checkuserdata(1);
                if (!(c instanceof Class)) {
                    throw new LuaException("Argument not a valid Java Class.");
                }
                return new LuaUserdata(construct((Class<?>) c, args), META);
            }
        });
        return t;
    }

    // ---- string.format: LuaJ 2.0.3 ignores width and precision and prints %e/%f/%g with Double.toString;
    // C Lua 5.1 hands each item to sprintf

    /** string.format with sprintf's flags (-+ #0), width, precision and conversions; %q is LuaJ's own */
    static LuaValue stringFormat(final LuaValue luajFormat) {
        return new VarArgFunction() {
            public Varargs invoke(Varargs args) {
                LuaString fmt = args.checkstring(1);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n = fmt.length();
                int arg = 1;
                for (int i = 0; i < n;) {
                    int c = fmt.luaByte(i++);
                    if (c != '%') {
                        out.write(c);
                    } else if (i < n && fmt.luaByte(i) == '%') {
                        out.write('%');
                        i++;
                    } else {
                        int start = i;
                        // Any number of flags is read here; Lua 5.1 raises "invalid format
                        // (repeated flags)" past five.
                        while (i < n && "-+ #0".indexOf(fmt.luaByte(i)) >= 0) {
                            i++;
                        }
                        String flags = fmt.substring(start, i).tojstring();
                        int width = -1;
                        int precision = -1;
                        // Width and precision take any number of digits here; Lua 5.1 allows two
                        // at most and otherwise raises "invalid format (width or precision too
                        // long)".
                        for (; i < n && Character.isDigit(fmt.luaByte(i)); i++) {
                            width = Math.max(width, 0) * 10 + fmt.luaByte(i) - '0';
                        }
                        if (i < n && fmt.luaByte(i) == '.') {
                            for (precision = 0, i++; i < n && Character.isDigit(fmt.luaByte(i)); i++) {
                                precision = precision * 10 + fmt.luaByte(i) - '0';
                            }
                        }
                        char conv = (char) (i < n ? fmt.luaByte(i++) : 0);
                        arg++;
                        byte[] item;
                        if (conv == 'q') {
                            LuaString q = luajFormat.call(valueOf("%q"), args.arg(arg)).checkstring();
                            item = new byte[q.length()];
                            q.copyInto(0, item, 0, item.length);
                        } else if (conv == 's') {
                            LuaString s = args.checkstring(arg);
                            // Width still applies to strings of 100 bytes or more; Lua 5.1 adds
                            // such a string whole, unpadded, when no precision is given.
                            int len = precision >= 0 ? Math.min(precision, s.length()) : s.length();
                            item = new byte[len];
                            s.copyInto(0, item, 0, len);
                            item = pad(item, "", flags.replace("0", ""), width);
                        } else {
                            item = pad(number(conv, flags, precision, args.checkdouble(arg)), signOf(conv, flags,
                                    args.checkdouble(arg)), "diouxXc".indexOf(conv) >= 0 && precision >= 0
                                    ? flags.replace("0", "") : flags, width);
                        }
                        out.write(item, 0, item.length);
                    }
                }
                return LuaString.valueOf(out.toByteArray());
            }
        };
    }

    private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    /** The sign sprintf puts before a signed conversion */
    private static String signOf(char conv, String flags, double d) {
        if ("dieEfFgG".indexOf(conv) < 0) {
            return "";
        }
        boolean negative = "di".indexOf(conv) >= 0 ? (long) d < 0 : d < 0 || d == 0 && 1 / d < 0;
        return negative ? "-" : flags.indexOf('+') >= 0 ? "+" : flags.indexOf(' ') >= 0 ? " " : "";
    }

    /** The digits of one numeric conversion, without sign or padding */
    private static byte[] number(char conv, String flags, int precision, double d) {
        boolean alt = flags.indexOf('#') >= 0;
        String s;
        switch (conv) {
        case 'c':
            return new byte[] { (byte) (long) d };
        case 'd':
        case 'i':
        case 'o':
        case 'u':
        case 'x':
        case 'X':
            long l = (long) d;
            int radix = conv == 'o' ? 8 : conv == 'x' || conv == 'X' ? 16 : 10;
            s = "di".indexOf(conv) >= 0 ? new BigDecimal(l).abs().toString() : Long.toUnsignedString(l, radix);
            if (precision == 0 && l == 0) {
                s = "";
            }
            while (s.length() < precision) {
                s = "0" + s;
            }
            if (alt && conv == 'o' && !s.startsWith("0")) {
                s = "0" + s;
            } else if (alt && l != 0 && (conv == 'x' || conv == 'X')) {
                s = "0x" + s;
            }
            return (conv == 'X' ? s.toUpperCase() : s).getBytes(UTF8);
        case 'e':
        case 'E':
        case 'f':
        // 'F' is accepted here; Lua 5.1's string.format rejects it as an invalid option.
        case 'F':
        case 'g':
        case 'G':
            double a = Math.abs(d);
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                s = Double.isNaN(d) ? "nan" : "inf";
            } else if (conv == 'f' || conv == 'F') {
                s = fixed(a, precision < 0 ? 6 : precision, alt);
            } else if (conv == 'e' || conv == 'E') {
                s = exponent(a, precision < 0 ? 6 : precision, alt);
            } else {
                int p = precision < 0 ? 6 : precision == 0 ? 1 : precision;
                int x = a == 0 ? 0 : exponentOf(new BigDecimal(a).round(new MathContext(p, RoundingMode.HALF_EVEN)));
                s = p > x && x >= -4 ? fixed(a, p - 1 - x, alt) : exponent(a, p - 1, alt);
                if (!alt && s.indexOf('.') >= 0) {
                    int e = s.indexOf('e') >= 0 ? s.indexOf('e') : s.length();
                    String m = s.substring(0, e).replaceAll("0+$", "");
                    s = (m.endsWith(".") ? m.substring(0, m.length() - 1) : m) + s.substring(e);
                }
            }
            return (Character.isUpperCase(conv) ? s.toUpperCase() : s).getBytes(UTF8);
        default:
            throw new LuaError("invalid option '%" + conv + "' to 'format'");
        }
    }

    private static int exponentOf(BigDecimal b) {
        return b.precision() - b.scale() - 1;
    }

    /** %f of a non-negative value, rounded as C does (the exact binary value, ties to even) */
    private static String fixed(double a, int precision, boolean alt) {
        String s = new BigDecimal(a).setScale(precision, RoundingMode.HALF_EVEN).toPlainString();
        return alt && precision == 0 ? s + "." : s;
    }

    /** %e of a non-negative value: d.ddde+XX */
    private static String exponent(double a, int precision, boolean alt) {
        BigDecimal b = new BigDecimal(a).round(new MathContext(precision + 1, RoundingMode.HALF_EVEN));
        int x = a == 0 ? 0 : exponentOf(b);
        StringBuilder digits = new StringBuilder(a == 0 ? "0" : b.unscaledValue().toString());
        while (digits.length() < precision + 1) {
            digits.append('0');
        }
        String m = digits.substring(0, 1) + (precision > 0 || alt ? "." : "") + digits.substring(1, precision + 1);
        return m + "e" + (x < 0 ? "-" : "+") + (Math.abs(x) < 10 ? "0" : "") + Math.abs(x);
    }

    /** sign + body padded to width: '-' pads right with spaces, '0' pads with zeros after the sign, else spaces left */
    private static byte[] pad(byte[] body, String sign, String flags, int width) {
        int fill = Math.max(0, width - sign.length() - body.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean left = flags.indexOf('-') >= 0;
        boolean zeros = !left && flags.indexOf('0') >= 0;
        for (int i = 0; !left && !zeros && i < fill; i++) {
            out.write(' ');
        }
        out.write(sign.getBytes(UTF8), 0, sign.length());
        for (int i = 0; zeros && i < fill; i++) {
            out.write('0');
        }
        out.write(body, 0, body.length);
        for (int i = 0; left && i < fill; i++) {
            out.write(' ');
        }
        return out.toByteArray();
    }
}
