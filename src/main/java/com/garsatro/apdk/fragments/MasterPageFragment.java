/*
 * Shows a master page wrapped around a content page inside a fragment, using one
 * ProjectMasterPageLayout built ahead of time instead of an inflated view. newInstance checks the
 * pair of pages, builds the layout with setPage, and returns a fragment only when the layout
 * accepted them; otherwise it logs a warning and returns null. onCreateView hands back that
 * prebuilt layout. The page lifecycle calls willLeavePage, didEnterPage and releaseMemory are
 * forwarded to the layout. During fragment transitions the view is moved to a hardware layer,
 * which is removed when the animation ends.
 */
package com.garsatro.apdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.views.ProjectMasterPageLayout;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MasterPageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MasterPageFragment extends Fragment {
    private static final String TAG = "MasterPageFragment";

    /**
     * These three fields are assigned only in newInstance, so an instance made through the empty
     * constructor keeps all of them null.
     */
    private ProjectPage mMasterPage;
    private ProjectPage mContentPage;
    private ProjectMasterPageLayout mProjectMasterPageLayout;

    public MasterPageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param masterPage Master Page to display
     * @param contentPage Content Page to display
     * @param context Context to create the View
     * @return A new instance of fragment MasterPageFragment.
     */
    @Nullable
    public static MasterPageFragment newInstance(Context context, ProjectPage masterPage, ProjectPage contentPage) {
        // The checks run in order: both pages non-null, then the first is a master page, then the
        // second is not. For example, passing two master pages fails the third check and logs
        // "Master page content cannot be a master page".
        if (masterPage != null && contentPage != null) {
            if (!masterPage.isMasterPage()) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Cannot create Master page fragment with those parameters");
                }
            } else if (contentPage.isMasterPage()) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Master page content cannot be a master page");
                }
            } else {
                ProjectMasterPageLayout masterPageLayout = new ProjectMasterPageLayout(context);
                masterPageLayout.setPage(masterPage, contentPage);
                // A null getPage right after setPage is treated as the layout refusing the pair,
                // so no fragment is made.
                if (masterPageLayout.getPage() != null) {
                    MasterPageFragment fragment = new MasterPageFragment();
                    fragment.mMasterPage = masterPage;
                    fragment.mContentPage = contentPage;
                    fragment.mProjectMasterPageLayout = masterPageLayout;
                    return fragment;
                } else if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Could not create master page layout");
                }
            }
        } else if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Master page and its content cannot be null");
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same layout object, built with the context given to newInstance, is returned on
        // every view creation; nothing is inflated.
        return mProjectMasterPageLayout;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // When the superclass supplies no animation, the nextAnim resource is loaded. A nextAnim
        // of 0 leaves the animation null, so null is returned and the layer type is never changed.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (animation != null) {
            final View view = getView();

            // getView can still be null when the animation is created before the view exists; the
            // end listener checks again on its own.
            if (view != null) {
                // Optimize the layer for the animation
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is fetched again at the end because it may have changed or gone
                    // away while the animation ran.
                    View view = getView();

                    if (view != null) {
                        // Undo the optimisation
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        return animation;
    }

    public void willLeavePage() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Will leave master page " + mMasterPage.getPageId() + " content page " + mContentPage.getPageId());
        }

        if (mProjectMasterPageLayout != null) {
            // Each lifecycle call reaches the layout only when one was built.
            mProjectMasterPageLayout.triggerWillLeavePage();
        }
    }

    public void releaseMemory() {
        if (mProjectMasterPageLayout != null) {
            mProjectMasterPageLayout.triggerReleaseMemory();
        }
    }

    public void didEnterPage() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Did enter master page " + mMasterPage.getPageId() + " content page " + mContentPage.getPageId());
        }

        if (mProjectMasterPageLayout != null) {
            mProjectMasterPageLayout.triggerDidEnterPage();
        }
    }

    public ProjectPage getMasterPage() {
        return mMasterPage;
    }

    public ProjectPage getContentPage() {
        return mContentPage;
    }

    @Nullable
    public ProjectPage getCurrentPage() {
        // Delegates to the layout and gives null when there is none.
        return mProjectMasterPageLayout == null ? null : mProjectMasterPageLayout.getCurrentPage();
    }

    @Nullable
    public ProjectMasterPageLayout getProjectMasterPageLayout() {
        return mProjectMasterPageLayout;
    }
}
