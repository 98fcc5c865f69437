// Stand-in for the support library's android.support.v4.app.FragmentTransaction: a list of
// add/replace/remove/attach/detach steps that its FragmentManager runs in order once committed.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 1, REPLACE = 2, REMOVE = 3, DETACH = 4, ATTACH = 5;

    private static final class Op {
        final int cmd;
        final int containerId;
        final Fragment fragment;
        final String tag;

        Op(int cmd, int containerId, Fragment fragment, String tag) {
            this.cmd = cmd;
            this.containerId = containerId;
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    private FragmentTransaction op(int cmd, int containerId, Fragment fragment, String tag) {
        mOps.add(new Op(cmd, containerId, fragment, tag));
        return this;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return op(ADD, 0, fragment, tag);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return op(ADD, containerViewId, fragment, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return op(ADD, containerViewId, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return op(REPLACE, containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        return op(REPLACE, containerViewId, fragment, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return op(REMOVE, 0, fragment, null);
    }

    public FragmentTransaction detach(Fragment fragment) {
        return op(DETACH, 0, fragment, null);
    }

    public FragmentTransaction attach(Fragment fragment) {
        return op(ATTACH, 0, fragment, null);
    }

    /** Queues the transaction; it runs on the main looper's next turn, or earlier through executePendingTransactions. */
    public int commit() {
        // Unlike the library, which throws IllegalStateException when commit runs after the
        // manager's state is saved, this stub never checks saved state, so commit acts as
        // commitAllowingStateLoss.
        return commitAllowingStateLoss();
    }

    public int commitAllowingStateLoss() {
        markCommitted();
        mManager.enqueue(this);
        // Always -1 here; the library returns the back-stack index, and gives -1 only when the
        // transaction was not added to the back stack.
        return -1;
    }

    /** Runs the transaction at once. */
    public void commitNow() {
        markCommitted();
        run();
    }

    private void markCommitted() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
    }

    void run() {
        for (Op op : mOps) {
            switch (op.cmd) {
                case ADD:
                    mManager.add(op.fragment, op.containerId, op.tag);
                    break;
                case REPLACE:
                    mManager.replace(op.fragment, op.containerId, op.tag);
                    break;
                case REMOVE:
                    mManager.remove(op.fragment);
                    break;
                case DETACH:
                    mManager.detach(op.fragment);
                    break;
                default:
                    mManager.attach(op.fragment);
                    break;
            }
        }
    }
}
