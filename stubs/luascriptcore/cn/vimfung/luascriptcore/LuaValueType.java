// Stand-in for LuaScriptCore's LuaValueType (not served): the kind of a LuaValue.
package cn.vimfung.luascriptcore;

public enum LuaValueType {
    Nil, Number, Boolean, String, Map, Tuple, Object;

    public int value() {
        return ordinal();
    }
}
