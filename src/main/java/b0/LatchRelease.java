package b0;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/** Kind 5: a tool name -> the description the verified pack gives it (its "desc"), or null to keep the built-in one. */
public final class LatchRelease implements Function1 {
    public final Object target;

    public LatchRelease(int kind, Object target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object toolName) {
        return ((JSONObject) this.target).optString((String) toolName, null);
    }
}
