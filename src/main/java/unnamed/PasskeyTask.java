package unnamed;

import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.sync.Mutex;

import org.json.JSONObject;

/**
 * The coroutine block of "ui:passkey:authenticate" (op 0, get a passkey) and
 * "ui:passkey:register" (op 1, create one), run on the IO dispatcher. The mutex is shared by both
 * operations of the activity, so one passkey request runs at a time. The work itself is
 * Passkeys.runPasskey (Credential Manager, androidx.credentials).
 */
public final class PasskeyTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final JSONObject payload;
    public final Mutex mutex;
    public final Activity_Main activity;
    public final Continuation<? super Unit> completion;
    public final int op;

    public PasskeyTask(JSONObject payload, Mutex mutex, Activity_Main activity, Continuation<? super Unit> completion, int op) {
        this.payload = payload;
        this.mutex = mutex;
        this.activity = activity;
        this.completion = completion;
        this.op = op;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return Passkeys.runPasskey(payload, mutex, activity, op, continuation);
    }
}
