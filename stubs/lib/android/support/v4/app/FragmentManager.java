// Stand-in for the support library's android.support.v4.app.FragmentManager: holds the fragments of
// one host (an activity or a parent fragment), runs their transactions on the main looper and moves
// them through the lifecycle states the host dispatches.
package android.support.v4.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity mHostActivity;
    private final Fragment mParent;
    int mState = Fragment.INITIALIZING;
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mPending = new ArrayList<>();
    private Handler mHandler;
    private boolean mExecPosted;
    private final Runnable mExecPending = new Runnable() {
        @Override
        public void run() {
            mExecPosted = false;
            executePendingTransactions();
        }
    };

    FragmentManager(FragmentActivity hostActivity, Fragment parent) {
        mHostActivity = hostActivity;
        mParent = parent;
    }

    FragmentActivity activity() {
        return mParent != null ? mParent.mActivity : mHostActivity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = mFragments.size() - 1; i >= 0; i--) {
            Fragment f = mFragments.get(i);
            if (tag != null && tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    public Fragment findFragmentById(int id) {
        for (int i = mFragments.size() - 1; i >= 0; i--) {
            Fragment f = mFragments.get(i);
            if (f.mFragmentId == id) {
                return f;
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return Collections.unmodifiableList(new ArrayList<>(mFragments));
    }

    /** Runs every committed transaction now instead of on the main looper's next turn. */
    public boolean executePendingTransactions() {
        // No thread or re-entry check is made here, whereas the support library throws
        // IllegalStateException when this runs off the main thread or recursively from inside a
        // running transaction.
        boolean ran = false;
        while (!mPending.isEmpty()) {
            mPending.remove(0).run();
            ran = true;
        }
        return ran;
    }

    void enqueue(FragmentTransaction transaction) {
        mPending.add(transaction);
        if (!mExecPosted) {
            mExecPosted = true;
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            mHandler.post(mExecPending);
        }
    }

    // ----- operations of a transaction -----

    void add(Fragment f, int containerId, String tag) {
        if (mFragments.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        if (tag != null) {
            f.mTag = tag;
        }
        if (containerId != 0) {
            f.mContainerId = containerId;
            f.mFragmentId = containerId;
        }
        f.mAdded = true;
        f.mFragmentManager = this;
        mFragments.add(f);
        moveToState(f);
    }

    void replace(Fragment f, int containerId, String tag) {
        for (Fragment old : new ArrayList<>(mFragments)) {
            if (old != f && old.mContainerId == containerId) {
                remove(old);
            }
        }
        if (!mFragments.contains(f)) {
            add(f, containerId, tag);
        }
    }

    void remove(Fragment f) {
        if (mFragments.remove(f)) {
            moveToState(f, Fragment.INITIALIZING);
            f.mAdded = false;
            if (f.mHasMenu) {
                mHostActivity.invalidateOptionsMenu();
            }
        }
    }

    void detach(Fragment f) {
        if (!f.mDetached) {
            f.mDetached = true;
            moveToState(f);
        }
    }

    void attach(Fragment f) {
        if (f.mDetached) {
            f.mDetached = false;
            moveToState(f);
        }
    }

    // ----- lifecycle -----

    /** Moves every fragment towards the host's new state. */
    void dispatch(int state) {
        mState = state;
        for (Fragment f : new ArrayList<>(mFragments)) {
            if (mFragments.contains(f)) {
                moveToState(f);
            }
        }
    }

    private void moveToState(Fragment f) {
        moveToState(f, f.mDetached ? Math.min(mState, Fragment.CREATED) : mState);
    }

    private void moveToState(Fragment f, int newState) {
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mActivity = activity();
                    f.mParentFragment = mParent;
                    f.mFragmentManager = this;
                    f.onAttach((Context) f.mActivity);
                    f.onCreate(null);
                    f.mState = Fragment.CREATED;
                    break;
                case Fragment.CREATED:
                    if (f.mView == null) {
                        createView(f);
                    }
                    f.onActivityCreated(null);
                    f.mState = Fragment.ACTIVITY_CREATED;
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onStart();
                    f.mState = Fragment.STARTED;
                    break;
                default:
                    f.onResume();
                    f.mState = Fragment.RESUMED;
                    break;
            }
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatch(f.mState);
            }
        }
        while (f.mState > newState) {
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatch(f.mState - 1);
            }
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.onPause();
                    f.mState = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    f.onStop();
                    f.mState = Fragment.ACTIVITY_CREATED;
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onDestroyView();
                    if (f.mView != null && f.mContainer != null && f.mView.getParent() == f.mContainer) {
                        f.mContainer.removeView(f.mView);
                    }
                    f.mView = null;
                    if (!f.mFromLayout) {
                        f.mContainer = null;
                    }
                    f.mState = Fragment.CREATED;
                    break;
                default:
                    f.onDestroy();
                    f.mState = Fragment.INITIALIZING;
                    f.onDetach();
                    f.mActivity = null;
                    f.mParentFragment = null;
                    f.mChildFragmentManager = null;
                    break;
            }
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = f.mContainer;
        if (container == null && f.mContainerId != 0) {
            View v = mParent != null ? (mParent.mView != null ? mParent.mView.findViewById(f.mContainerId) : null)
                    : activity().findViewById(f.mContainerId);
            if (!(v instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId) + " for fragment " + f);
            }
            container = (ViewGroup) v;
        }
        f.mContainer = container;
        View view = f.performCreateView(activity().getLayoutInflater(), container, null);
        f.mView = view;
        if (view != null) {
            if (container != null && view.getParent() == null) {
                container.addView(view);
            }
            f.onViewCreated(view, null);
        }
    }

    /** Creates the fragment of a layout's {@code <fragment>} tag and returns its view for the inflater to add. */
    View createLayoutFragment(View parent, Context context, AttributeSet attrs) {
        // A tag with no id, no tag and no parent id is accepted here, whereas the support library
        // rejects it with IllegalArgumentException; a fragment already holding the same id or tag
        // is also not reused as the library does.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.name, android.R.attr.id, android.R.attr.tag});
        String className = a.getString(0);
        int id = a.getResourceId(1, View.NO_ID);
        String tag = a.getString(2);
        a.recycle();
        if (className == null) {
            className = attrs.getAttributeValue(null, "class");
        }
        Fragment f;
        try {
            f = (Fragment) context.getClassLoader().loadClass(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Failed instantiation gives IllegalStateException here, whereas the support library's
            // Fragment.instantiate throws Fragment.InstantiationException.
            throw new IllegalStateException("Unable to instantiate fragment " + className, e);
        }
        f.mFromLayout = true;
        f.mFragmentId = id;
        f.mContainerId = parent != null ? parent.getId() : 0;
        f.mContainer = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        f.mTag = tag;
        f.mAdded = true;
        f.mFragmentManager = this;
        mFragments.add(f);
        moveToState(f, Fragment.CREATED);
        View view = f.performCreateView(activity().getLayoutInflater(), f.mContainer, null);
        if (view == null) {
            throw new IllegalStateException("Fragment " + className + " did not create a view.");
        }
        if (id != View.NO_ID) {
            view.setId(id);
        }
        if (tag != null && view.getTag() == null) {
            view.setTag(tag);
        }
        f.mView = view;
        f.onViewCreated(view, null);
        moveToState(f);
        return view;
    }

    // ----- dispatch from the host activity -----

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : new ArrayList<>(mFragments)) {
            if (f.mDetached || f.mState < Fragment.CREATED) {
                continue;
            }
            if (f.mHasMenu) {
                show = true;
                f.onCreateOptionsMenu(menu, inflater);
            }
            if (f.mChildFragmentManager != null) {
                show |= f.mChildFragmentManager.dispatchCreateOptionsMenu(menu, inflater);
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : new ArrayList<>(mFragments)) {
            if (f.mDetached || f.mState < Fragment.CREATED) {
                continue;
            }
            if (f.mHasMenu && f.onOptionsItemSelected(item)) {
                return true;
            }
            if (f.mChildFragmentManager != null && f.mChildFragmentManager.dispatchOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /** Lets each fragment write its state; fragments are not rebuilt from it here. */
    void dispatchSaveInstanceState() {
        // Each bundle is dropped after the call and no saved flag is set, so later commit() calls
        // still run; the support library keeps the state for re-creation and throws
        // IllegalStateException on commit() after it is saved.
        for (Fragment f : new ArrayList<>(mFragments)) {
            if (f.mState >= Fragment.CREATED) {
                f.onSaveInstanceState(new Bundle());
                if (f.mChildFragmentManager != null) {
                    f.mChildFragmentManager.dispatchSaveInstanceState();
                }
            }
        }
    }
}
