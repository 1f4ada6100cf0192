package com.garsatro.apdk.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garsatro.apdk.R;
import com.garsatro.apdk.models.enums.OverlayAnimation;
import com.garsatro.apdk.models.enums.OverlayAnimationDirection;

/**
 * Master page shown as an overlay. It animates in when attached and can supply the mirrored
 * animation for removal.
 */
public class ProjectMasterPageOverlayLayout extends ProjectMasterPageLayout
{
    /**
     * This is kept only so the caller can fire lifecycle events for the page underneath when the
     * overlay is removed.
     */
    private String mPreviousPageId;

    public ProjectMasterPageOverlayLayout(Context context)
    {
        super(context);
    }

    /**
     * Special method for master page overlays that need
     * to know the id of the previous page so on remove
     * they can trigger the correct lifecycle events
     * @param pageId The id of the previous page
     */
    public void setPreviousPageId(String pageId)
    {
        mPreviousPageId = pageId;
    }

    /**
     * Gets the id of the underlying content page in this layout.
     *
     * @return the content page id or null if no content page is set
     */
    @Nullable
    public String getContentPageId()
    {
        return mContentPage != null ? mContentPage.getPageId() : null;
    }

    /**
     * Gets the previous page id. Used for triggering page lifecycle hooks
     * on removal of overlays.
     * @return The id of the previous page
     */
    public String getPreviousPageId()
    {
        return mPreviousPageId;
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Create the animation
        Animation animate = null;

        // Any orientation other than portrait, including an undefined one, uses the landscape
        // animation settings.
        if (isPortrait())
        {
            animate = getOverlayAnimation(mPage.getPortraitOverlayAnimation(), mPage.getPortraitOverlayAnimationDirection());

        }
        else
        {
            animate = getOverlayAnimation(mPage.getLandscapeOverlayAnimation(), mPage.getLandscapeOverlayAnimationDirection());
        }

        // The animation is started before the base attach runs, so it applies from the first frame
        // drawn.
        startAnimation(animate);

        // Call base method
        super.onAttachedToWindow();
    }

    /**
     * Get the overlay animation to run when transitioning to the master page.
     *
     * @param overlayAnimation The name of the animation, i.e. slide
     * @param overlayAnimationDirection The direction of the animation, i.e. left
     * @return The animation instance
     */
    private Animation getOverlayAnimation(OverlayAnimation overlayAnimation, OverlayAnimationDirection overlayAnimationDirection)
    {
        // Load animations as needed
        switch (overlayAnimation) {
            // The direction names the way of travel, so the view enters from the opposite edge.
            // LEFT loads slide_from_right.
            case SLIDE:
                // Slide animations
                switch (overlayAnimationDirection)
                {
                    case LEFT:
                        return AnimationUtils.loadAnimation(getContext(),
                                R.anim.slide_from_right);


                    case RIGHT:
                        return AnimationUtils.loadAnimation(getContext(),
                                R.anim.slide_from_left);


                    case TOP:
                        return AnimationUtils.loadAnimation(getContext(),
                                R.anim.slide_from_bottom);


                    case BOTTOM:
                        return AnimationUtils.loadAnimation(getContext(),
                                R.anim.slide_from_top);

                }

                // A SLIDE with no matching direction ends here and falls through to the no-op
                // animation.
                break;
            case DISSOLVE:

                return AnimationUtils.loadAnimation(getContext(),
                        R.anim.fade_in);
                // Fade in animation
        }

        // Return the no-op animation
        return AnimationUtils.loadAnimation(getContext(), R.anim.none);
    }

    /**
     * Returns null when no content page is set, so callers must check for null. The orientation is
     * read now and may differ from the one used on attach.
     */
    public Animation getRemoveAnimation()
    {
        Animation removeAnimation = null;

        if (mContentPage != null)
        {

            if (isPortrait())
            {
                removeAnimation = getReverseOverlayAnimation(mPage.getPortraitOverlayAnimation(), mPage.getPortraitOverlayAnimationDirection());

            }
            else
            {
                removeAnimation = getReverseOverlayAnimation(mPage.getLandscapeOverlayAnimation(), mPage.getLandscapeOverlayAnimationDirection());
            }
        }

        return removeAnimation;
    }

    /**
     * If a layout overlay will be removed, this method returns
     * the reverse animation of its incoming animation to be called
     * just before removing the layout overlay.
     *
     * @param overlayAnimation The name of the animation, i.e. slide
     * @param overlayAnimationDirection The direction of the animation, i.e. left
     * @return The reverse animation instance
     */
    private Animation getReverseOverlayAnimation(OverlayAnimation overlayAnimation, OverlayAnimationDirection overlayAnimationDirection)
    {
        // Load animations as needed
        switch (overlayAnimation) {
            case SLIDE:
                // Slide animations
                switch (overlayAnimationDirection) {
                    // This mirrors getOverlayAnimation: LEFT came in from the right, so it leaves
                    // to the right.
                    case LEFT:
                        return AnimationUtils.loadAnimation(getContext(),
                                R.anim.slide_to_right);

                    case RIGHT:

                        return AnimationUtils.loadAnimation(getContext(),
                                R.anim.slide_to_left);

                    case TOP:

                        return AnimationUtils.loadAnimation(getContext(),
                                R.anim.slide_to_bottom);

                    case BOTTOM:

                        return AnimationUtils.loadAnimation(getContext(),
                                R.anim.slide_to_top);
                }
                break;
            case DISSOLVE:

                return AnimationUtils.loadAnimation(getContext(),
                        R.anim.fade_out);
                // Fade out animation
        }

        // Return the no-op animation
        return AnimationUtils.loadAnimation(getContext(), R.anim.none);
    }

}
