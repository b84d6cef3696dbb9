// Stand-in for the R class that an Android build generates for androidx.lifecycle:lifecycle-runtime, whose AAR
// classes read this id as a View tag key at run time; Debian's aapt cannot make it from the AAR.
package androidx.lifecycle.runtime;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int view_tree_lifecycle_owner = 0x7f0b0001;

        private id() {
        }
    }
}
