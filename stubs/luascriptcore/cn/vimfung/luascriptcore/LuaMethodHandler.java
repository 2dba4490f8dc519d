// Stand-in for LuaScriptCore's LuaMethodHandler (not served): Java code that Lua calls under a global name.
package cn.vimfung.luascriptcore;

public interface LuaMethodHandler {
    LuaValue onExecute(LuaValue[] arguments);
}
