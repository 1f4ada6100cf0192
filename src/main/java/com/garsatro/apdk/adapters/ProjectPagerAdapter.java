/*
 * Builds the pages of one section for a support-library pager. Each page gets a ProjectPageLayout,
 * sized by the static createSinglePage according to the overflow mode and wrapped in a ScrollView
 * or HorizontalScrollView for the two scroll modes. The pager's key for a page is its page id, not
 * the view. The outermost view of each page is tagged with its position. destroyItem uses that tag
 * to look the view up, and isViewFromObject matches the key against the id held by the inner
 * layout, found through findPageLayoutInViewHierarchy.
 */
package com.garsatro.apdk.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.garsatro.apdk.models.enums.OverflowMode;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;

public class ProjectPagerAdapter extends PagerAdapter {

    private final ProjectSection mSection;

    /**
     * Each instantiateItem call reads these values, but pages that were already built keep the
     * size worked out when they were created.
     */
    private int mContainerWidth;
    private int mContainerHeight;
    private LayoutStrategy mLayoutStrategy;
    private OverflowMode mOverflowMode;

    public ProjectPagerAdapter(ProjectSection section,
                               int containerWidth,
                               int containerHeight,
                               LayoutStrategy layoutStrategy,
                               OverflowMode overflowMode) {
        this.mSection = section;
        this.mContainerWidth = containerWidth;
        this.mContainerHeight = containerHeight;
        this.mLayoutStrategy = layoutStrategy;
        this.mOverflowMode = overflowMode;
    }

    @Override
    public int getCount() {
        // A null section or a null page list counts as zero pages, so the pager shows nothing
        // instead of throwing.
        return (mSection != null && mSection.getPages() != null) ? mSection.getPages().size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pageLayout = null;

        Context context = container.getContext();
        // This assumes mSection and its page list are non-null. When they are, getCount keeps
        // position within the list's range.
        ProjectPage page = mSection.getPages().get(position);

        pageLayout = createSinglePage(context,
                isLandscape(context),
                page,
                position,
                mContainerWidth,
                mContainerHeight,
                mLayoutStrategy,
                mOverflowMode
        );
        container.addView(pageLayout);

        // The page id is the key returned here. isViewFromObject and destroyItem compare it with
        // the id reported by the layout, so the id must be stable while the page is shown.
        return page.getPageId();
    }

    public static View createSinglePage(Context context,
                                        boolean isLandscape,
                                        ProjectPage page,
                                        int index,
                                        int containerWidth,
                                        int containerHeight,
                                        LayoutStrategy layoutStrategy,
                                        OverflowMode overflowMode) {

        // These container-sized defaults are replaced by every branch below. A null overflowMode
        // would throw NullPointerException at the enum switch.
        int viewWidth = containerWidth;
        int viewHeight = containerHeight;

        switch (overflowMode) {
            case SCALE_TO_FIT:
                // view will adjust automatically
                viewWidth = containerWidth;
                viewHeight = containerHeight;

                break;

            case NO_SCALE:
                // size the view from the page's own width/height, scaled by the layout strategy
                if (isLandscape) {
                    // The layout strategy turns the page's own design measures into view sizes,
                    // and the container size is ignored, so the view can be larger or smaller than
                    // the pager.
                    viewWidth = layoutStrategy.scaleMeasure(page.getLandscapeWidth(), MeasureOrientation.HORIZONTAL);
                    viewHeight = layoutStrategy.scaleMeasure(page.getLandscapeHeight(), MeasureOrientation.VERTICAL);

                } else {
                    viewWidth = layoutStrategy.scaleMeasure(page.getPortraitWidth(), MeasureOrientation.HORIZONTAL);
                    viewHeight = layoutStrategy.scaleMeasure(page.getPortraitHeight(), MeasureOrientation.VERTICAL);
                }

                break;
            // CROP falls through to the same fit-to-width sizing as SCROLL_VERTICAL. Because it is
            // not wrapped in a ScrollView below, any height beyond the container is simply
            // clipped.
            case CROP:
                // page will be cropped if it overflows
            case SCROLL_VERTICAL:
                // view will scroll vertically
                // set width/height s.t. it's full width and scaled so the ratio of w/h is the same as the page's ratio
                float ratio;
                if (isLandscape) {
                    ratio = (float) page.getLandscapeHeight() / page.getLandscapeWidth();
                } else {
                    ratio = (float) page.getPortraitHeight() / page.getPortraitWidth();
                }
                viewWidth = containerWidth;
                // The cast truncates the height. For example, a portrait page of 800x1200 gives a
                // ratio of 1.5, and a container width of 1080 gives a height of 1620.
                viewHeight = (int) (viewWidth * ratio);
                break;

            case SCROLL_HORIZONTAL:
                // view will scroll horizontally
                // set width/height s.t. it's full height and scaled so the ratio of w/h is the same as the page's ratio
                float widthOverHeight;
                if (isLandscape) {
                    widthOverHeight = (float) page.getLandscapeWidth() / page.getLandscapeHeight();
                } else {
                    widthOverHeight = (float) page.getPortraitWidth() / page.getPortraitHeight();
                }
                viewHeight = containerHeight;
                // For example, a landscape page of 1200x800 gives 1.5, so a container height of
                // 900 gives a width of 1350.
                viewWidth = (int) (viewHeight * widthOverHeight);
                break;

        }

        View pageView;

        ProjectPageLayout projectPageLayout = new ProjectPageLayout(context);
        // The layout gets the size computed above instead of measuring itself from the page.
        projectPageLayout.overrideWidthHeight(viewWidth, viewHeight);
        projectPageLayout.setPage(page);
        // The position tag always goes on the outermost view, the one added to the container, so
        // container.findViewWithTag(position) finds it whether or not it is a scroll wrapper.
        if (overflowMode == OverflowMode.SCROLL_VERTICAL) {

            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(projectPageLayout);
            // The tag is the boxed Integer position. findViewWithTag compares tags with equals, so
            // the boxed int passed by destroyItem matches.
            scrollView.setTag(index);
            pageView = scrollView;

        } else  if (overflowMode == OverflowMode.SCROLL_HORIZONTAL) {
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
            horizontalScrollView.addView(projectPageLayout);
            horizontalScrollView.setTag(index);
            pageView = horizontalScrollView;

        } else {

            projectPageLayout.setTag(index);
            pageView = projectPageLayout;
        }

        return pageView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Use findViewWithTag to find the layout at "position" in the container
        View view = container.findViewWithTag(position);

        if (view != null) {
            // The key is the page id returned by instantiateItem. A view at this position that now
            // shows a different page is left in place, and only a matching one is cleared and
            // removed.
            String pageIdToDestroy = object.toString();
            ProjectPageLayout projectPageLayout = getPageLayoutWithTag(container, position);

            if (projectPageLayout != null && pageIdToDestroy.equals(projectPageLayout.getPageId())) {

                // The layout is cleared before its outer view, which may be a scroll wrapper, is
                // detached from the pager.
                projectPageLayout.clearLayout();
                // Remove the view
                container.removeView(view);
            }
        }
    }

    @Nullable
    public static ProjectPageLayout getPageLayoutWithTag(ViewGroup container, int tag) {
        // If no view has the tag, null is passed on, and the instanceof checks below then return
        // null.
        View view = container.findViewWithTag(tag);
        return findPageLayoutInViewHierarchy(view);
    }

    @Nullable
    private static ProjectPageLayout findPageLayoutInViewHierarchy(View view) {

        ProjectPageLayout projectPageLayout = null;

        // These three branches cover the view shapes that createSinglePage produces.
        if (view instanceof ProjectPageLayout) {
            // view passed in is already a ProjectPageLayout, just return it
            projectPageLayout = (ProjectPageLayout) view;

        } else if (view instanceof ScrollView || view instanceof HorizontalScrollView) {

            View childViewOfScrollView = null;
            // Only the first child is checked, since a scroll view holds a single child.
            if (((ViewGroup) view).getChildCount() > 0) {
                childViewOfScrollView = ((ViewGroup) view).getChildAt(0);
            }

            if (childViewOfScrollView instanceof ProjectPageLayout) {
                projectPageLayout = (ProjectPageLayout) childViewOfScrollView;
            }
        }

        return projectPageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        ProjectPageLayout projectPageLayout = findPageLayoutInViewHierarchy(view);
        // If no layout is found, the result is false, so the pager treats the view as belonging to
        // no key.
        return (projectPageLayout != null && object.equals(projectPageLayout.getPageId()));
    }

    public static boolean isLandscape(Context context) {
        // Any orientation other than landscape, including square or undefined, is treated as
        // portrait.
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
