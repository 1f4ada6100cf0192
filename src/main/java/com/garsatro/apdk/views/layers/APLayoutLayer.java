/*
 * Wraps one page of a section in a FrameLayout layer, either as a single directly built page view
 * or as a ViewPager backed by an adapter built from that page's section. The constructor picks the
 * mode in setLayoutFrameContent, and both modes record the visible ProjectPageLayout in a weak
 * reference. In pager mode the first page is resolved by a posted runnable, and later pages by the
 * page-change listener, which calls willLeavePage on the old page before didEnterPage on the new
 * one. didViewPage reports each shown page to the project activity and the analytics tracker, and
 * the layer's own lifecycle calls are forwarded to the recorded page while it is still reachable.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.adapters.ProjectPagerAdapter;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class APLayoutLayer extends APLayer {
    private static final String TAG = "APLayoutLayer";
    /**
     * Weak so this layer does not keep a page view alive after the pager or frame drops it; every
     * reader checks both for no reference and for a cleared referent.
     */
    private WeakReference<ProjectPageLayout> mCurrentPage;

    public APLayoutLayer(Context context, LayerDataSource lds, String analyticsPath, String sourcePageId,
                         LayoutStrategy layoutStrategy, ProjectPage contentPage) {
        super(context, lds, analyticsPath, sourcePageId, layoutStrategy);
        this.mLayerDataSource = lds;

        FrameLayout layoutFrame = new FrameLayout(context);
        // The content becomes the frame's only child, which onReleaseMemory later reads back with
        // getChildAt(0).
        View content = setLayoutFrameContent(context, contentPage);
        layoutFrame.addView(content);
        setView(layoutFrame);
    }

    private View setLayoutFrameContent(Context context, ProjectPage contentPage) {
        ProjectSection parentSection = contentPage.getSection();
        boolean singlePageMode = false;
        // Single page mode applies when the section has exactly one page or page turning is
        // disabled; for example, a three-page section with turning disabled shows only
        // contentPage.
        if (parentSection.getPages().size() == 1 ||
                parentSection.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_DISABLED) {
            singlePageMode = true;
        }

        // The page's position in its own section serves both as the view tag and as the pager's
        // first item; indexOf gives -1 when the list does not contain the page.
        final int startIndex = parentSection.getPages().indexOf(contentPage);
        // The data source size is scaled separately for each axis by the layout strategy before
        // being handed to the page builders.
        int width = mLayoutStrategy.scaleMeasure(mLayerDataSource.getWidth(), MeasureOrientation.HORIZONTAL);
        int height = mLayoutStrategy.scaleMeasure(mLayerDataSource.getHeight(), MeasureOrientation.VERTICAL);

        View content;
        if (singlePageMode) {
            content = createSinglePageContent(context, contentPage, startIndex, width, height);

            // The built page is found by its Integer tag; findViewWithTag checks the view itself
            // as well as its descendants.
            View firstView = content.findViewWithTag(startIndex);
            ProjectPageLayout pageLayout = null;
            // The page layout is either the tagged view itself or the first child of a vertical or
            // horizontal scroll view wrapping it; any other shape leaves pageLayout null.
            if (firstView instanceof ProjectPageLayout) {
                pageLayout = (ProjectPageLayout) firstView;
            } else if (firstView instanceof ScrollView ||
                       firstView instanceof HorizontalScrollView) {
                View firstChild = ((ViewGroup)firstView).getChildCount() > 0
                        ? ((ViewGroup)firstView).getChildAt(0)
                        : null;
                if (firstChild instanceof ProjectPageLayout) {
                    pageLayout = (ProjectPageLayout) firstChild;
                }
            }

            // Unlike pager mode, didEnterPage is not called here; only the current page is
            // recorded and the view is reported.
            if (pageLayout != null) {
                mCurrentPage = new WeakReference<>(pageLayout);
                didViewPage(pageLayout.getPage());
            }
        } else {
            content = createPagerContent(context, parentSection, startIndex, width, height);
        }

        return content;
    }

    private View createSinglePageContent(Context context,
                                         ProjectPage contentPage,
                                         int pageIndex,
                                         int width,
                                         int height) {
        boolean isLandscape = ProjectPagerAdapter.isLandscape(context);
        return ProjectPagerAdapter.createSinglePage(context,
                isLandscape,
                contentPage,
                pageIndex,
                width,
                height,
                mLayoutStrategy,
                mLayerDataSource.getOverflowMode());
    }

    private View createPagerContent(Context context,
                                    ProjectSection parentSection,
                                    final int pageIndex,
                                    int width,
                                    int height) {
        final ProjectPagerAdapter projectPagerAdapter = new ProjectPagerAdapter(parentSection,
                width,
                height,
                mLayoutStrategy,
                mLayerDataSource.getOverflowMode());
        final ViewPager sectionViewPager = new ViewPager(context);

        sectionViewPager.setAdapter(projectPagerAdapter);
        sectionViewPager.addOnPageChangeListener(createOnPageChangeListener(sectionViewPager));
        // At this point the pager has not yet created its page views, so the lookup of the first
        // page has to wait for the posted runnable below.
        sectionViewPager.setCurrentItem(pageIndex);
        //Post notification call to run once onPageSelected and onPageScrolled callbacks are handled in viewpager
        sectionViewPager.post(new Runnable() {
            @Override
            public void run() {
                // If no view carries the tag yet, nothing is recorded and no view is reported for
                // the first page.
                ProjectPageLayout currentPage = ProjectPagerAdapter.getPageLayoutWithTag(sectionViewPager, pageIndex);
                if (currentPage != null) {
                    currentPage.didEnterPage();
                    mCurrentPage = new WeakReference<>(currentPage);
                    didViewPage(currentPage.getPage());
                }
            }
        });

        // Only the curl style gets a custom transformer. Passing true reverses the drawing order,
        // so the page on the left is drawn over the one to its right and the outgoing page can
        // fold over the incoming one.
        if (parentSection.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_CURL) {
            sectionViewPager.setPageTransformer(true, createCurlPageTurnTransformer());
        }

        return sectionViewPager;
    }

    /**
     * After the layer registers itself, every layer of the current page is registered as well;
     * nothing more happens when no page is recorded or its view has been collected.
     */
    @Override
    public void registerListener(Context context) {
        super.registerListener(context);
        if (mCurrentPage != null) {
            ProjectPageLayout page = mCurrentPage.get();
            if (page != null) {
                HashMap<String, APLayer> layers = page.getLayers();
                if (layers != null) {
                    for (String key : layers.keySet()) {
                        APLayer layer = layers.get(key);
                        layer.registerListener(context);
                    }
                }
            }
        }
    }

    @Override
    public void willLeavePage() {
        if (mCurrentPage != null && mCurrentPage.get() != null) {
            mCurrentPage.get().willLeavePage();
        }
    }

    /**
     * Besides forwarding the entry, the current page is reported to the activity and analytics
     * again.
     */
    @Override
    public void didEnterPage() {
        if (mCurrentPage != null && mCurrentPage.get() != null) {
            mCurrentPage.get().didEnterPage();
            didViewPage(mCurrentPage.get().getPage());
        }
    }

    @Override
    protected void onReleaseMemory() {
        // mView is null when the placeholder view lives inside the current page instead of in this
        // frame.
        FrameLayout layoutFrame = (FrameLayout)mView;
        if (layoutFrame == null) {
            // In dual page layouts, we have the view placeholder as a view in the current page
            // and not in the frame itself
            if (mCurrentPage != null && mCurrentPage.get() != null) {
                mCurrentPage.get().clearLayout();
            }
            return;
        }

        View content = layoutFrame.getChildAt(0);
        // A ViewPager child means pager mode; anything else is a single built page.
        if (content instanceof ViewPager) {
            ViewPager sectionViewPager = (ViewPager) content;
            //First clear layout views inside of each individual ProjectPageLayout
            for (int i = 0; i < sectionViewPager.getChildCount(); i++) {
                View view = sectionViewPager.getChildAt(i);
                if (view instanceof ProjectPageLayout) {
                    // Single page layouts may have the ProjectPageLayout direct as a
                    // child of the ViewPager
                    ((ProjectPageLayout) view).clearLayout();
                } else if (((ViewGroup) view).getChildAt(0) instanceof ProjectPageLayout) {
                    // In dual page, we have the ScrollView encapsulating ProjectPageLayout
                    ((ProjectPageLayout) ((ViewGroup) view).getChildAt(0)).clearLayout();
                }
            }
            // Children are detached only after each page has cleared its layout, so no page is
            // dropped with its layers still in place.
            sectionViewPager.removeAllViews();
        } else {
            // In dual page layouts, we may have the view placeholder as a view in the
            // current page and not in the frame itself
            if (mCurrentPage != null && mCurrentPage.get() != null) {
                mCurrentPage.get().clearLayout();
            }
        }
    }

    /**
     * Both a page and the project activity are needed; without the activity, neither the current
     * page id nor the analytics view is recorded.
     */
    private void didViewPage(ProjectPage page) {
        if (page != null) {
            ProjectActivity activity = APDK.getInstance().getProjectActivity();
            if (activity != null) {
                activity.setCurrentPageId(page.getPageId());
                AnalyticsTracker.getInstance().trackView(page.getAnalyticsPath());
            }
        }
    }

    @NonNull
    private ViewPager.PageTransformer createCurlPageTurnTransformer() {
        return new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // alpha is the distance from one full page away; for example, position -0.25 gives
                // 0.75, so the outgoing page fades as it moves left.
                float alpha = Math.abs(Math.abs(position) - 1);
                // Each branch below sets only some properties, so all of them are reset first to
                // keep a page from keeping a transform from an earlier position.
                page.setPivotY(0.0f);
                page.setTranslationX(0);
                page.setRotationY(0);
                page.setAlpha(1);

                // The incoming page on the right is shifted left by as much as the pager slides
                // it, so it stays in place under the outgoing page; position 0.5 with width 1000
                // gives -500.
                if (position > 0 && position < 1) {
                    page.setTranslationX(position * -1 * page.getWidth());
                }
                else if (position > -1 && position < 0) {
                    page.setRotationY(35f * position);
                    page.setTranslationX(-0.75f * position * page.getWidth());
                    page.setAlpha(alpha);
                }
                else if (position != 0) {
                    page.setAlpha(0);
                }
            }
        };
    }

    @NonNull
    private ViewPager.OnPageChangeListener createOnPageChangeListener(final ViewPager sectionViewPager) {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // If the selected page's view cannot be found by its tag, nothing happens and the
                // previous page stays current.
                ProjectPageLayout newSelectedPage = ProjectPagerAdapter.getPageLayoutWithTag(sectionViewPager, position);
                if (newSelectedPage != null) {
                    ProjectPage page = newSelectedPage.getPage();
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Page selected " + (page != null ? page.getName() : "null"));
                    }
                    if (mCurrentPage != null && mCurrentPage.get() != null) {
                        // page is reused here to log the page being left rather than the one
                        // selected.
                        page = mCurrentPage.get().getPage();
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Now leaving page " + (page != null ? page.getName() : "null"));
                        }
                        mCurrentPage.get().willLeavePage();
                    }
                    newSelectedPage.didEnterPage();
                    // This must come before registerListener, which walks the layers of whatever
                    // page mCurrentPage holds.
                    mCurrentPage = new WeakReference<>(newSelectedPage);
                    // its layers may have stopped receiving broadcasts when the activity was paused
                    registerListener(sectionViewPager.getContext());
                    didViewPage(newSelectedPage.getPage());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    /**
     * Returns null when no page has been recorded or its view has been collected.
     */
    @Nullable
    public ProjectPage getCurrentPage() {
        return (mCurrentPage != null && mCurrentPage.get() != null) ?
                mCurrentPage.get().getPage() :
                null;
    }
}
