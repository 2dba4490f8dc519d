// Stand-in for LuaScriptCore's LuaContext (not served): runs scripts and calls functions on a LuaJ state.
package cn.vimfung.luascriptcore;

import android.content.Context;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaContext {
    private final Globals globals = JsePlatform.standardGlobals();
    private LuaExceptionHandler exceptionHandler;

    public static LuaContext create(Context context) {
        return new LuaContext();
    }

    public synchronized void onException(LuaExceptionHandler handler) {
        exceptionHandler = handler;
    }

    public synchronized LuaValue evalScript(String script) {
        try {
            return LuaValue.of(globals.load(script, "script").invoke());
        } catch (LuaError e) {
            return raise(e);
        }
    }

    /** Calls the global function; a Lua error goes to the exception handler and gives nil. */
    public synchronized LuaValue callMethod(String methodName, LuaValue[] arguments) {
        org.luaj.vm2.LuaValue[] values = new org.luaj.vm2.LuaValue[arguments == null ? 0 : arguments.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = arguments[i] == null ? org.luaj.vm2.LuaValue.NIL : arguments[i].toLua();
        }
        try {
            return LuaValue.of(globals.get(methodName).invoke(values));
        } catch (LuaError e) {
            return raise(e);
        }
    }

    public synchronized void setGlobal(String name, LuaValue value) {
        globals.set(name, value.toLua());
    }

    /** Lua calls to the global name run the handler; its LuaValue (a tuple: several values) is what Lua gets back. */
    public synchronized void registerMethod(String methodName, LuaMethodHandler handler) {
        globals.set(methodName, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                LuaValue[] arguments = new LuaValue[args.narg()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = LuaValue.of(args.arg(i + 1));
                }
                LuaValue result = handler.onExecute(arguments);
                return result == null ? NONE : result.toVarargs();
            }
        });
    }

    public synchronized void unregisterMethod(String methodName) {
        globals.set(methodName, org.luaj.vm2.LuaValue.NIL);
    }

    private LuaValue raise(LuaError e) {
        if (exceptionHandler != null) {
            exceptionHandler.onException(e.getMessage());
        }
        return new LuaValue((Object) null);
    }
}
