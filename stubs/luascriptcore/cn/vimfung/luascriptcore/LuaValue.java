// Stand-in for LuaScriptCore's LuaValue (not served): a value passed between Java and Lua, kept as LuaJ values.
package cn.vimfung.luascriptcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

/**
 * Unlike LuaScriptCore, which keeps values in a native Lua state, these wrap LuaJ Varargs; one
 * holding several values is a tuple, and toLua reads only its first.
 */
public class LuaValue {
    private final Varargs value;
    private final boolean tuple;

    private LuaValue(Varargs value, boolean tuple) {
        this.value = value;
        this.tuple = tuple;
    }

    /** From a String, Int, Double, Boolean, Map, List, LuaTuple or any other value (a Java object). */
    public LuaValue(Object value) {
        this(value instanceof LuaTuple ? tupleOf((LuaTuple) value) : toLua(value), value instanceof LuaTuple);
    }

    static LuaValue of(Varargs value) {
        return new LuaValue(value, value.narg() > 1);
    }

    org.luaj.vm2.LuaValue toLua() {
        return value.arg1();
    }

    Varargs toVarargs() {
        return value;
    }

    public LuaValueType valueType() {
        if (tuple) return LuaValueType.Tuple;
        switch (toLua().type()) {
            case org.luaj.vm2.LuaValue.TNIL: return LuaValueType.Nil;
            case org.luaj.vm2.LuaValue.TNUMBER: return LuaValueType.Number;
            case org.luaj.vm2.LuaValue.TBOOLEAN: return LuaValueType.Boolean;
            case org.luaj.vm2.LuaValue.TSTRING: return LuaValueType.String;
            case org.luaj.vm2.LuaValue.TTABLE: return LuaValueType.Map;
            default: return LuaValueType.Object;
        }
    }

    /** A table as a map: numbers as Double, nested tables as HashMap; null for anything else. */
    public HashMap<String, Object> toMap() {
        return toLua().istable() ? mapOf((LuaTable) toLua()) : null;
    }

    public long toInteger() {
        return toLua().isnumber() ? (long) toLua().todouble() : 0;
    }

    @Override
    public String toString() {
        if (tuple) {
            List<Object> values = new ArrayList<>();
            for (int i = 1; i <= value.narg(); i++) values.add(toJava(value.arg(i)));
            return values.toString();
        }
        return String.valueOf(toJava(toLua()));
    }

    private static Varargs tupleOf(LuaTuple tuple) {
        org.luaj.vm2.LuaValue[] values = new org.luaj.vm2.LuaValue[tuple.values.size()];
        for (int i = 0; i < values.length; i++) values[i] = toLua(tuple.values.get(i));
        return org.luaj.vm2.LuaValue.varargsOf(values);
    }

    private static org.luaj.vm2.LuaValue toLua(Object o) {
        if (o == null) return org.luaj.vm2.LuaValue.NIL;
        if (o instanceof LuaValue) return ((LuaValue) o).toLua();
        if (o instanceof String) return org.luaj.vm2.LuaValue.valueOf((String) o);
        if (o instanceof Boolean) return org.luaj.vm2.LuaValue.valueOf((Boolean) o);
        if (o instanceof Number) return org.luaj.vm2.LuaValue.valueOf(((Number) o).doubleValue());
        if (o instanceof LuaTuple) return tupleOf((LuaTuple) o).arg1();
        if (o instanceof Map) {
            LuaTable table = new LuaTable();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) table.set(toLua(e.getKey()), toLua(e.getValue()));
            return table;
        }
        if (o instanceof List) {
            LuaTable table = new LuaTable();
            for (Object item : (List<?>) o) table.set(table.length() + 1, toLua(item));
            return table;
        }
        return CoerceJavaToLua.coerce(o);
    }

    private static Object toJava(org.luaj.vm2.LuaValue v) {
        switch (v.type()) {
            case org.luaj.vm2.LuaValue.TNIL: return null;
            case org.luaj.vm2.LuaValue.TNUMBER: return v.todouble();
            case org.luaj.vm2.LuaValue.TBOOLEAN: return v.toboolean();
            case org.luaj.vm2.LuaValue.TTABLE: return mapOf((LuaTable) v);
            case org.luaj.vm2.LuaValue.TUSERDATA: return v.touserdata();
            default: return v.tojstring();
        }
    }

    private static HashMap<String, Object> mapOf(LuaTable table) {
        HashMap<String, Object> map = new HashMap<>();
        for (org.luaj.vm2.LuaValue key : table.keys()) map.put(key.tojstring(), toJava(table.get(key)));
        return map;
    }
}
