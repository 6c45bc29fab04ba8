// Stand-in for the licence library the app names (com.google.android.rendering, not served): the licence check's
// state: the host context (a), how a refusal is shown (d), whether the licence server is asked (h), where the
// result is stored (l, m, n), the licence key (o), the allowed installers (p), the callbacks (r, s, t), the
// licence checker (x) and the refusal dialog (y). a() ends the licence checker, b(ok) passes the result on.
// Written from its callers.
package com.google.android.rendering;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.DialogFragment;

import com.google.android.os.OSChecker;
import com.google.android.rendering.enums.DecoderID;
import com.google.android.rendering.enums.Display;
import com.google.android.rendering.enums.RenderingCheckerError;

import java.util.ArrayList;

public class DecoderChecker {
    public Context a;
    public Display d = Display.DIALOG;
    public boolean h;
    public boolean i;
    public boolean j;
    public boolean k;
    public boolean l;
    public SharedPreferences m;
    public String n;
    public String o;
    public ArrayList<DecoderID> p = new ArrayList<>();
    public DecoderChecker$callback$1 r;
    public DecoderChecker$callback$2 s;
    public DecoderChecker$callback$3 t;
    public OSChecker x;
    public DialogFragment y;

    public DecoderChecker(Context context) {
        this.a = context;
    }

    public final void a() {
        OSChecker checker = x;
        if (checker != null) {
            checker.onDestroy();
        }
        x = null;
    }

    public final void b(boolean ok) {
        if (l && m != null && n != null) {
            m.edit().putBoolean(n, ok).apply();
        }
        if (ok) {
            if (r != null) {
                r.a();
            }
        } else if (s != null) {
            s.b(RenderingCheckerError.NOT_LICENSED, null);
        }
    }
}
