// Stand-in for LuaScriptCore's exception handler (not served): gets the text of a Lua error.
package cn.vimfung.luascriptcore;

public interface LuaExceptionHandler {
    void onException(String message);
}
