/*
 * Hosts BookmarkCategoriesFragment in a dark cockpit layout with a side rail of three section
 * buttons, import and export action buttons, and a web planner link. onSafeCreate runs the base
 * setup first. It then pads the toolbar and split container from window insets, wires the rail so
 * that a click or gaining focus picks a section, and restores the saved section. selectSection is
 * the one place that changes mCurrentSection, and it keeps the rail highlight, the title and the
 * hosted fragment in step. updateCockpitActionBar is the public hook that relabels the action
 * buttons for selection mode.
 */
package app.quadetix.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.BookmarkCategory;

public class BookmarkCategoriesActivity extends BaseBookmarksActivity {

    // Rail button view IDs, one per section.
    public final int[] mRailButtonIds = new int[] {
        R.id.rail_my_places,
        R.id.rail_my_routes,
        R.id.rail_my_tracks
    };

    /**
     * Titles share the rail's section index, so this array must be at least as long as
     * mRailButtonIds; selectSection checks bounds only against mRailButtons.
     */
    public final int[] mSectionTitles = new int[] {
        R.string.bookmarks_section_title_my_places,
        R.string.bookmarks_section_title_my_routes,
        R.string.bookmarks_section_title_my_tracks
    };

    /**
     * Filled in onSafeCreate; a slot stays null when the layout has no view with that id, and
     * every use checks for null.
     */
    public final View[] mRailButtons = new View[mRailButtonIds.length];
    public TextView mImportButton;
    public TextView mExportButton;

    /**
     * Section index in 0..2, written only by selectSection and saved across recreation.
     */
    public int mCurrentSection = 0;

    /**
     * The category may be null. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
     * instance of this screen in the task instead of stacking a second one.
     */
    public static void start(@NonNull Activity activity, @Nullable BookmarkCategory category)
    {
        Bundle args = new Bundle();
        args.putParcelable("bookmark_category", category);
        Intent intent = new Intent(activity, BookmarkCategoriesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtras(args);
        activity.startActivity(intent);
    }

    public static void start(@NonNull Activity activity)
    {
        BookmarkCategoriesActivity.start(activity, null);
    }

    @Override
    public int getContentLayoutResId()
    {
        return R.layout.activity_bookmarks_cockpit;
    }

    @Override
    public SystemBarStyle getStatusBarStyle()
    {
        return SystemBarStyle.dark(android.graphics.Color.TRANSPARENT);
    }

    @Override
    public Class getFragmentClass()
    {
        return BookmarkCategoriesFragment.class;
    }

    @Override
    public void onSafeCreate(@Nullable Bundle savedInstanceState)
    {
        super.onSafeCreate(savedInstanceState);

        // Cockpit uses a dark shell; keep the status/nav bar icons light.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);

        // Keep the toolbar below the system bars and display cutout: fixed content height
        // plus the top inset, which is added as padding.
        final View toolbar = getToolbar() != null ? getToolbar() : findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            // Converted once up front; at a density of 2.0 this is 112 px.
            final int toolbarContentHeight = dpToPx(56);
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) ->
            {
                // Takes the union of system bars and display cutout, so the padding clears
                // whichever inset is larger on each side.
                Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                                          | WindowInsetsCompat.Type.displayCutout());
                // The bottom padding is 0 because the toolbar sits at the top, and the bottom
                // inset is handled by the split container.
                v.setPadding(s.left, s.top, s.right, 0);

                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // For example, 112 px of content plus a 48 px status bar inset gives a 160 px
                // toolbar, with the extra 48 px taken up by the top padding.
                int targetHeight = toolbarContentHeight + s.top;
                // Layout params are written only when the height changes, so repeated inset
                // dispatches do not trigger needless relayouts.
                if (lp.height != targetHeight)
                {
                    lp.height = targetHeight;
                    v.setLayoutParams(lp);
                }
                // The insets are returned unchanged rather than consumed.
                return insets;
            });
            // Asks for a fresh dispatch so the listener runs even if insets were already applied
            // before it was set.
            ViewCompat.requestApplyInsets(toolbar);
        }

        // Pad the split container for side and bottom insets (including the cutout).
        final View centerPane = findViewById(R.id.bookmarks_split_container);
        if (centerPane != null)
        {
            ViewCompat.setOnApplyWindowInsetsListener(centerPane, (v, insets) ->
            {
                Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                                          | WindowInsetsCompat.Type.displayCutout());
                // Top padding is 0 since the toolbar above already absorbs the top inset.
                v.setPadding(s.left, 0, s.right, s.bottom);
                return insets;
            });
            ViewCompat.requestApplyInsets(centerPane);
        }

        for (int i = 0; i < mRailButtonIds.length; i++)
        {
            // A per-iteration final copy, so each lambda captures its own index instead of the
            // loop variable.
            final int sectionIndex = i;
            mRailButtons[i] = findViewById(mRailButtonIds[i]);
            if (mRailButtons[i] != null)
            {
                mRailButtons[i].setOnClickListener(v -> selectSection(sectionIndex));
                // Moving focus onto a rail button, for example with a keyboard, selects its
                // section without a click.
                mRailButtons[i].setOnFocusChangeListener((field, focused) ->
                {
                    if (focused)
                        selectSection(sectionIndex);
                });
            }
        }

        // Bottom cockpit action bar wiring.
        mImportButton = findViewById(R.id.btn_cockpit_import);
        mExportButton = findViewById(R.id.btn_cockpit_export);
        if (mImportButton != null)
            mImportButton.setOnClickListener(v -> {
                // The fragment is looked up on each click rather than cached, so the one currently
                // in the container is used; the click does nothing if that is not a
                // BookmarkCategoriesFragment.
                BookmarkCategoriesFragment f = findHubFragment();
                if (f != null)
                    f.onCockpitImportClicked();
            });
        if (mExportButton != null)
            mExportButton.setOnClickListener(v -> {
                BookmarkCategoriesFragment f = findHubFragment();
                if (f != null)
                    f.onCockpitExportClicked();
            });

        final View webPlannerButton = findViewById(R.id.btn_cockpit_web_planner);
        if (webPlannerButton != null)
        {
            webPlannerButton.setOnClickListener(v -> {
                // startActivity throws when no app can handle ACTION_VIEW for the URL; the catch
                // swallows that so the tap simply does nothing.
                try
                {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://planner.example"));
                    startActivity(intent);
                }
                catch (Throwable ignored)
                {
                    // No browser available: keep UI usable.
                }
            });
        }

        // A missing key falls back to section 0.
        if (savedInstanceState != null)
            mCurrentSection = savedInstanceState.getInt("extra_bookmarks_selected_section", 0);

        // Runs on first launch too, so the highlight, the title and the fragment all reflect the
        // section even when it is 0.
        selectSection(mCurrentSection);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onSafeCreate.
        outState.putInt("extra_bookmarks_selected_section", mCurrentSection);
    }

    public int getCurrentSection()
    {
        return mCurrentSection;
    }

    /**
     * In selection mode, import turns into cancel, and export shows selectedCount through the
     * format argument of its string and is marked selected. Leaving selection mode restores both
     * labels.
     */
    public void updateCockpitActionBar(boolean selectionMode, int selectedCount)
    {
        if (mImportButton != null)
            mImportButton.setText(selectionMode ? getString(R.string.cancel) : getString(R.string.bookmarks_action_import));
        if (mExportButton != null)
        {
            mExportButton.setText(selectionMode
                                      ? getString(R.string.bookmarks_action_export_selected, selectedCount)
                                      : getString(R.string.bookmarks_action_export));
            mExportButton.setSelected(selectionMode);
        }
    }

    private void selectSection(int section)
    {
        // An out-of-range index, for example 5 or -1, falls back to section 0 rather than throwing
        // on the array reads below.
        if (section < 0 || section >= mRailButtons.length)
            section = 0;

        mCurrentSection = section;
        // Only the chosen button ends up selected; all others are cleared.
        for (int i = 0; i < mRailButtons.length; i++)
        {
            if (mRailButtons[i] != null)
                mRailButtons[i].setSelected(i == section);
        }

        // Keep the center pane title in sync.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(mSectionTitles[section]);
        else if (getToolbar() != null)
            getToolbar().setTitle(mSectionTitles[section]);

        // The fragment is told last. If it is not attached yet it misses this call, which is why
        // the restored section is applied again from mCurrentSection.
        final BookmarkCategoriesFragment f = findHubFragment();
        if (f != null)
            f.setActiveSection(section);
    }

    public final @Nullable BookmarkCategoriesFragment findHubFragment()
    {
        // Looks in the container whose id comes from getFragmentContentResId and returns null for
        // an empty container or a different fragment type.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(getFragmentContentResId());
        return fragment instanceof BookmarkCategoriesFragment ? (BookmarkCategoriesFragment)fragment : null;
    }

    public final int dpToPx(int dp)
    {
        final float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; 56 dp at a density of 2.75 gives 154 px.
        return Math.round(dp * density);
    }
}
