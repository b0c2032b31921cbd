/*
 * Screen for picking a geo stream, with a snapping horizontal carousel above a grid, both sized
 * from the measured view width. After the first layout pass it builds both lists and loads streams
 * through the API held by an activity-scoped view model, or it reuses a cached response. The
 * response feeds both adapters, the username header and the carousel position tabs, and it moves
 * initial focus to the stream selected before, if any. Two focus listeners steer remote-control
 * navigation. They share the canChangeFocusedItemInSlider flag, so that focus entering the
 * carousel lands on its centered card. Choosing a stream fetches its media, stores the selection
 * in the view model and removes this fragment.
 */
package com.syrelio.budka.taxitv.fragmets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.material.tabs.TabLayout;
import com.syrelio.budka.taxitv.R;
import com.syrelio.budka.taxitv.adapters.GeoStreamsCarouselAdapter;
import com.syrelio.budka.taxitv.adapters.GeoStreamsGridAdapter;
import com.syrelio.budka.taxitv.dialogs.GeoScreenAlerts;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenAPI;
import com.syrelio.budka.taxitv.models.GeoScreenAPIError;
import com.syrelio.budka.taxitv.models.GeoStream;
import com.syrelio.budka.taxitv.models.GeoStreamListResponse;
import com.syrelio.budka.taxitv.utils.Utils;
import com.syrelio.budka.taxitv.viewmodels.GeoStreamsSelectionViewModel;
import com.syrelio.budka.taxitv.views.GeoStreamsCarouselRecyclerView;
import com.syrelio.budka.taxitv.views.GridSpacingItemDecoration;
import com.syrelio.budka.taxitv.views.SnapOnScrollListener;
import com.syrelio.budka.taxitv.views.ZoomCenterCardLayoutManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class GeoStreamSelectionFragment extends Fragment {
    /**
     * Taken from the activity's ViewModelProvider, so the API, the initial selection and the
     * result are shared with the host activity.
     */
    private GeoStreamsSelectionViewModel model;
    /**
     * Holds only a non-empty list response. It lives as long as the fragment instance, so a
     * recreated view shows the cached data without a second request.
     */
    private GeoStreamListResponse apiResponse;

    /**
     * Both defaults are overwritten in setupGeoStreamsGrid before the grid is used. The scroll
     * offset in updateUIState reads the computed values.
     */
    private int geoStreamsGridColumnsCount = 4;
    private int geoStreamsGridSpacing = 45;
    /**
     * False means the next focus that enters the carousel from outside is moved to the current
     * centered card. True means the user already navigates inside the carousel and may move
     * freely.
     */
    private boolean canChangeFocusedItemInSlider = false;
    /**
     * Reset in onViewCreated because the fragment can outlive its view. The layout listener then
     * rebuilds the UI once for each new view.
     */
    private boolean isViewSet = false;

    /**
     * Created once for each fragment instance, so both adapters keep their lists across view
     * recreation. Clicks from either list go to onGeoStreamClick.
     */
    private final GeoStreamsCarouselAdapter carouselAdapter = new GeoStreamsCarouselAdapter(this::onGeoStreamClick);
    private final GeoStreamsGridAdapter gridAdapter = new GeoStreamsGridAdapter(this::onGeoStreamClick);

    public GeoStreamSelectionFragment() {
        super(R.layout.fragment_geo_stream_selection);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        model = new ViewModelProvider(requireActivity()).get(GeoStreamsSelectionViewModel.class);
        isViewSet = false;

        Typeface poppinsRegularTypeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Poppins-Regular.ttf");
        AppCompatTextView usernameTextView = view.findViewById(R.id.usernameTextView);
        usernameTextView.setTypeface(poppinsRegularTypeface);

        Typeface openSansSemiBoldTypeface = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/OpenSans-SemiBold.ttf");
        AppCompatTextView headerTextView = view.findViewById(R.id.headerTextView);
        headerTextView.setTypeface(openSansSemiBoldTypeface);
        Button closeButton = view.findViewById(R.id.closeButton);
        // The tag marks this button for onGeoStreamsCarouselContainerFocusSearch.
        closeButton.setTag("button.close");
        closeButton.setTypeface(openSansSemiBoldTypeface);
        closeButton.setOnClickListener((el) -> closeFragment());

        // Called here because getView() returns null inside onViewCreated until it returns, so
        // this call may not find the progress bar.
        setProgressBarVisible(true);

        // the UI depends on the measured view width, so it is set up after the first layout pass
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The listener is never removed. The isViewSet guard keeps setup to the first layout
            // pass of each view.
            if (!isViewSet) setupFragmentUI();
        });
    }

    private void setupFragmentUI() {
        View view = getView();
        // isViewSet is set only after this check, so a later layout pass can retry setup if the
        // view was not yet reachable.
        if (view == null) return;
        isViewSet = true;

        TabLayout tabs = view.findViewById(R.id.carouselTabs);
        tabs.setFocusable(false);

        setupGeoStreamsCarousel(view, tabs);
        setupGeoStreamsGrid(view);

        // Takes the cached response when one exists and skips the network call.
        if (apiResponse == null) {
            loadGeoStreams();
        } else {
            setProgressBarVisible(false);
            updateAdaptersData(apiResponse);
        }
    }

    /**
     * Sizes the carousel so that one card sits centered with its neighbours peeking in. Example
     * with a width of 1920 and dpToPx(2) = 4: card width 1920 / 2.194 = 875, margins 8, height
     * (867 / 1.75) + 8 = 503, and side padding (1920 − 875) / 2 = 522.
     */
    private void setupGeoStreamsCarousel(View view, TabLayout tabs) {
        Context context = view.getContext();
        int containerWidth = view.getWidth();
        float desiredHolderMarginRatio = 2.194f;
        int width = (int) (containerWidth / desiredHolderMarginRatio);
        float widthToHeightDivisor = 1.75f;
        int margins = Utils.dpToPx(context, 2) * 2;
        // The 1.75 aspect ratio applies to the card without its margins, and the margins are added
        // back afterwards.
        int height = (int) ((width - margins) / widthToHeightDivisor + margins);
        int paddingSpace = (containerWidth - width) / 2;
        carouselAdapter.setHolderSize(width, height);

        BrowseFrameLayout containerLayout = view.findViewById(R.id.geoStreamsCarouselViewContainer);
        GeoStreamsCarouselRecyclerView geoStreamsCarouselView = view.findViewById(R.id.geoStreamsCarouselView);
        containerLayout.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public void onRequestChildFocus(View child, View focused) {
                // Uses the captured carousel view rather than a new lookup, so it always checks
                // the instance built by this setup.
                GeoStreamSelectionFragment.this.onGeoStreamsCarouselRequestChildFocus(child, focused, geoStreamsCarouselView);
            }

            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                // Returning false leaves the default descendant-focus behaviour of the container
                // in place.
                return false;
            }
        });
        containerLayout.setOnFocusSearchListener(this::onGeoStreamsCarouselContainerFocusSearch);
        geoStreamsCarouselView.setNestedScrollingEnabled(false);
        geoStreamsCarouselView.setLayoutManager(new ZoomCenterCardLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        geoStreamsCarouselView.setAdapter(carouselAdapter);
        // PagerSnapHelper stops each fling on one centered card. SnapOnScrollListener reports the
        // snapped adapter position.
        SnapHelper centeredPagerSnapHelper = new PagerSnapHelper();
        centeredPagerSnapHelper.attachToRecyclerView(geoStreamsCarouselView);
        geoStreamsCarouselView.addOnScrollListener(new SnapOnScrollListener(centeredPagerSnapHelper) {
            @Override
            public void onPositionChanged(int position) {
                // The carousel position is mapped to a stream index through getItemIndex, so the
                // tab matches the stream, not the raw adapter position.
                TabLayout.Tab tab = tabs.getTabAt(carouselAdapter.getItemIndex(position));
                if (tab != null) tab.select();
                // Kept in the view so the focus handler and updateUIState can find the centered
                // card.
                geoStreamsCarouselView.setCurrentItemPosition(position);
            }
        });
        // Equal side padding leaves room for the first and last cards to snap into the center.
        geoStreamsCarouselView.setPadding(paddingSpace, 0, paddingSpace, 0);
    }

    /**
     * Runs for every focus change inside the carousel container. It keeps remote focus on the
     * centered card when focus arrives from outside, and it resets the flag when focus goes to a
     * non-card view.
     */
    private void onGeoStreamsCarouselRequestChildFocus(View child, View focused, GeoStreamsCarouselRecyclerView carouselView) {
        if (focused == carouselView) {
            // focus landed on the carousel itself: move it to the current carousel item
            RecyclerView.ViewHolder holder = carouselView.findViewHolderForAdapterPosition(carouselView.getCurrentItemPosition());
            // When the holder for the current position is not laid out yet, the call falls through
            // to the tag checks below.
            if (holder != null) {
                holder.itemView.requestFocus(View.FOCUS_RIGHT);
                carouselView.scrollToPosition(carouselView.getCurrentItemPosition());
                canChangeFocusedItemInSlider = true;
                return;
            }
        }
        // Only card buttons carry this tag, and the adapter presumably sets it, so any other
        // focused view counts as leaving the cards.
        boolean isCarouselItemFocused = Objects.equals(focused.getTag(R.id.geo_stream_rv_item_button_tag), "button.geoStreamsCarousel");
        if (!isCarouselItemFocused) {
            canChangeFocusedItemInSlider = false;
            return;
        }
        // Focus is already inside the carousel, so the user's own left and right moves are kept.
        if (canChangeFocusedItemInSlider) return;

        int currentPosition = carouselView.getCurrentItemPosition();
        Integer focusedItemPosition = (Integer) focused.getTag(R.id.geo_stream_rv_item_pos);
        // A negative current position means nothing was centered yet, and in that case focus is
        // left where it landed.
        if (focusedItemPosition != null && currentPosition >= 0 && focusedItemPosition != currentPosition) {
            // the focused item differs from the current one: move focus back to the current item
            RecyclerView.ViewHolder holder = carouselView.findViewHolderForAdapterPosition(currentPosition);
            // Skipped when the current card is the child that already holds focus, which avoids a
            // redundant request and scroll.
            if (holder != null && holder.itemView != child) {
                holder.itemView.requestFocus(View.FOCUS_RIGHT);
                carouselView.scrollToPosition(currentPosition);
            }
        }
        canChangeFocusedItemInSlider = true;
    }

    /**
     * Keeps focus on the close button for every direction except down, so down is the only way out
     * of it. Returning null lets the default focus search handle every other view.
     */
    private View onGeoStreamsCarouselContainerFocusSearch(View focused, int direction) {
        boolean isCloseBtn = Objects.equals(focused.getTag(), "button.close");
        if (isCloseBtn && direction != View.FOCUS_DOWN) {
            return focused;
        }

        return null;
    }

    /**
     * Picks as many fixed-width cards as fit in 84% of the view width, with spacing before,
     * between and after them. Example at 1920 wide with dpToPx giving 52, 4 and 460: grid 1612,
     * card 468, columns 1612 / 520 = 3. The check 1612 < 3 × 520 + 52 = 1612 fails, so it stays 3,
     * and the padding is 0.
     */
    private void setupGeoStreamsGrid(View view) {
        Context context = view.getContext();
        geoStreamsGridSpacing = Utils.dpToPx(context, 26);
        int gridWidthPercent = 84;
        int gridWidth = (int) (view.getWidth() * ((float) gridWidthPercent / 100));
        int margins = Utils.dpToPx(context, 2);
        int width = margins * 2 + Utils.dpToPx(context, 230);
        geoStreamsGridColumnsCount = gridWidth / (width + geoStreamsGridSpacing);
        // Integer division ignores the trailing spacing, so a column is dropped when that last gap
        // no longer fits.
        if (gridWidth < ((width + geoStreamsGridSpacing) * geoStreamsGridColumnsCount + geoStreamsGridSpacing)) {
            geoStreamsGridColumnsCount -= 1;
        }

        // When not even one card fits, a single card stretches to the grid width minus spacing on
        // both sides. The padding then works out to 0.
        if (geoStreamsGridColumnsCount < 1) {
            geoStreamsGridColumnsCount = 1;
            width = gridWidth - geoStreamsGridSpacing * 2;
        }
        float widthToHeightDivisor = 1.75f;
        // Here the width without margins is divided by 1.75, so the card from the example gets
        // (460 / 1.75 → 262) + 8 = 270.
        int height = (int) ((width - margins * 2) / widthToHeightDivisor) + margins * 2;
        int paddingSpace = (gridWidth - (width + geoStreamsGridSpacing) * geoStreamsGridColumnsCount - geoStreamsGridSpacing) / 2;
        gridAdapter.setHolderSize(width, height);

        BrowseFrameLayout containerLayout = view.findViewById(R.id.geoStreamsGridViewContainer);
        containerLayout.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public void onRequestChildFocus(View child, View focused) {
                // Any focus in the grid ends carousel navigation, so focus that later returns to
                // the carousel is re-centered.
                GeoStreamSelectionFragment.this.canChangeFocusedItemInSlider = false;
            }

            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                return false;
            }
        });
        containerLayout.setOnFocusSearchListener(this::onGeoStreamsGridFocusSearch);
        RecyclerView geoStreamsGridView = view.findViewById(R.id.geoStreamsGridView);
        geoStreamsGridView.setNestedScrollingEnabled(false);
        geoStreamsGridView.setLayoutManager(new GridLayoutManager(getContext(), geoStreamsGridColumnsCount));
        // The decoration gets the same column count and spacing that the size calculation used, so
        // the padding math stays consistent.
        geoStreamsGridView.addItemDecoration(new GridSpacingItemDecoration(geoStreamsGridColumnsCount, geoStreamsGridSpacing));
        geoStreamsGridView.setAdapter(gridAdapter);
        geoStreamsGridView.setPadding(paddingSpace, 0, paddingSpace, 0);
    }

    /**
     * Left and right move by adapter position, so focus wraps across rows. With 3 columns, right
     * from position 2 goes to position 3 on the next row. Up falls back to default search. Down
     * and every blocked move return the focused view itself, which keeps focus in place.
     */
    private View onGeoStreamsGridFocusSearch(View focused, int direction) {
        boolean isGridItem = Objects.equals(focused.getTag(R.id.geo_stream_rv_item_button_tag), "button.geoStreamsGrid");
        if (!isGridItem) return null;
        if (direction == View.FOCUS_UP) return null;
        if (direction == View.FOCUS_DOWN) return focused;

        Integer focusedItemPosition = (Integer) focused.getTag(R.id.geo_stream_rv_item_pos);
        if (focusedItemPosition == null) return focused;

        int candidatePosition;
        if (direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD) {
            candidatePosition = focusedItemPosition + 1;
        } else {
            candidatePosition = focusedItemPosition - 1;
        }
        // Keeps focus at the first and last grid items instead of letting it leave the grid
        // sideways.
        if (candidatePosition < 0 || candidatePosition >= gridAdapter.getItemCount()) return focused;

        View view = getView();
        if (view == null) return focused;

        RecyclerView geoStreamsGridView = view.findViewById(R.id.geoStreamsGridView);
        RecyclerView.ViewHolder holder = geoStreamsGridView.findViewHolderForAdapterPosition(candidatePosition);
        // Only bound holders can take focus. A target outside the laid-out rows leaves focus
        // unchanged.
        if (holder != null) return holder.itemView;
        return focused;
    }

    private void loadGeoStreams() {
        IGeoScreenAPI api = model.getAPI();
        if (api == null) {
            // Without an API there is nothing to load, so the error dialog removes this screen
            // when it is dismissed.
            GeoScreenAlerts.error(getContext(), getString(R.string.geo_streams_unable_to_fetch),
                            dialog -> closeFragment())
                    .show();
            return;
        }

        setProgressBarVisible(true);
        api.getGeoStreams((apiResponse, err) -> {
            // A null context means the fragment was detached before the reply arrived, so the
            // result is dropped.
            if (getContext() == null) return;
            handleGeoStreamsListResponse(apiResponse, err);
        });
    }

    /**
     * There are three outcomes. A non-empty list is cached and shown, while an empty list or a
     * null response shows an error that closes the screen on dismiss.
     */
    private void handleGeoStreamsListResponse(GeoStreamListResponse apiResponse, GeoScreenAPIError err) {
        setProgressBarVisible(false);
        if (apiResponse != null && apiResponse.streams.size() > 0) {
            this.apiResponse = apiResponse;
            updateAdaptersData(apiResponse);
        } else if (apiResponse != null) {
            GeoScreenAlerts.error(getContext(), getString(R.string.geo_streams_empty_response),
                            dialog -> closeFragment())
                    .show();
        } else {
            // A forbidden-stream error is recorded in the shared model before the dialog appears,
            // so the host can react to it after this fragment closes.
            if (err != null && err.code == GeoScreenAPIError.Code.GeoStreamForbidden) {
                model.setGeoStreamForbidden();
            }
            // A null err falls back to the default error text inside GeoScreenAlerts.error.
            GeoScreenAlerts.error(getContext(), err,
                    dialog -> {
                        closeFragment();
                    }).show();
        }
    }

    /**
     * Does nothing while the view does not exist or lacks the indicator.
     */
    private void setProgressBarVisible(boolean isVisible) {
        View v = getView();
        ProgressBar progressBar = v != null ? v.findViewById(R.id.progressIndicator) : null;
        if (progressBar != null) {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void closeFragment() {
        // Removes only this fragment through the parent manager. Any result was already written to
        // the shared model beforehand.
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * The carousel and the grid each get their own list from the response.
     */
    private void updateAdaptersData(GeoStreamListResponse apiResponse) {
        List<GeoStream> carouselGeoStreamList = apiResponse.getStreamsForSlider();
        List<GeoStream> gridGeoStreamList = apiResponse.getStreamsForList();

        carouselAdapter.submitList(carouselGeoStreamList);
        gridAdapter.submitList(gridGeoStreamList);

        View view = getView();
        // Adapter data is set even without a view, and the header and focus are then left to the
        // next setup.
        if (view != null) {
            updateUIState(view, apiResponse.username);
        }
    }

    private void updateUIState(View view, String username) {
        TextView usernameTextView = view.findViewById(R.id.usernameTextView);
        // An empty username hides the header line.
        if (username.isEmpty()) {
            usernameTextView.setVisibility(View.GONE);
        } else {
            usernameTextView.setVisibility(View.VISIBLE);
            usernameTextView.setText(getString(R.string.geo_streams_selection_title, username));
        }

        // The carousel's own list drives the visibility and tab count, so a response with no
        // carousel streams hides both the carousel and the tabs.
        List<GeoStream> geoStreamList = carouselAdapter.getGeoStreamList();

        GeoStreamsCarouselRecyclerView carouselView = view.findViewById(R.id.geoStreamsCarouselView);
        carouselView.setVisibility(geoStreamList.size() > 0 ? View.VISIBLE : View.GONE);
        TabLayout tabs = view.findViewById(R.id.carouselTabs);
        tabs.removeAllTabs();
        for (int i = 0; i < geoStreamList.size(); i++) {
            tabs.addTab(tabs.newTab());
        }
        tabs.setVisibility(carouselView.getVisibility());
        if (tabs.getVisibility() == View.VISIBLE) {
            // tabs only indicate the carousel position and must not be selectable
            LinearLayout slidingTabs = (LinearLayout) tabs.getChildAt(0);
            slidingTabs.setEnabled(false);
            for (int i = 0; i < slidingTabs.getChildCount(); i++) {
                slidingTabs.getChildAt(i).setEnabled(false);
            }
        }

        int carouselSize = geoStreamList.size();
        if (carouselSize > 0) {
            // scroll near to center position of the carousel
            int startPosition = (carouselAdapter.getItemCount() / 2 / carouselSize) * carouselSize;
            carouselView.scrollToPosition(startPosition);
            carouselView.setCurrentItemPosition(startPosition);
        }

        NestedScrollView scrollView = view.findViewById(R.id.geoStreamsScrollView);
        RecyclerView gridView = view.findViewById(R.id.geoStreamsGridView);
        // A stream that was chosen before gets focus and is scrolled into view. Otherwise the
        // first grid item gets focus.
        Integer selectedGeoStreamId = model.getInitSelectedGeoStreamId();
        int selectedGeoStreamIndex = -1;
        if (selectedGeoStreamId != null) {
            selectedGeoStreamIndex = gridAdapter.getGeoStreamIndex(selectedGeoStreamId);
        }
        if (selectedGeoStreamIndex >= 0) {
            int finalSelectedGeoStreamIndex = selectedGeoStreamIndex;
            // Posted so that it runs after layout, when holder heights and the grid's top position
            // are known.
            scrollView.post(() -> {
                // The row offset uses the fixed holder height plus spacing. Index 7 with 3 columns
                // is row 2, so with height 270 and spacing 52 the offset is 644 plus the grid's
                // top.
                int currentRowIndex = geoStreamsGridColumnsCount != 0
                        ? finalSelectedGeoStreamIndex / geoStreamsGridColumnsCount
                        : 0;
                int offset = (gridAdapter.getHolderHeight() + geoStreamsGridSpacing) * currentRowIndex + gridView.getTop();
                scrollView.scrollTo(0, offset);

                RecyclerView.ViewHolder holder = gridView.findViewHolderForAdapterPosition(finalSelectedGeoStreamIndex);
                // The holder can still be unbound if its row was not laid out, and then no focus
                // is requested.
                if (holder != null) holder.itemView.requestFocus();
            });
        } else if (gridAdapter.getItemCount() > 0) {
            gridView.post(() -> {
                RecyclerView.ViewHolder holder = gridView.findViewHolderForAdapterPosition(0);
                if (holder != null) holder.itemView.requestFocus();
            });
        }
    }

    private void onGeoStreamClick(GeoStream geoStream) {
        Integer initialGeoStreamId = model.getInitSelectedGeoStreamId();
        // Picking the stream that is already active just closes the screen, with no request.
        if (initialGeoStreamId != null && geoStream.id == initialGeoStreamId) {
            closeFragment();
            return;
        }

        // The model decides whether a confirmation dialog comes before the change.
        if (model.showConfirmationAlert()) {
            confirmGeoStreamChange(geoStream);
        } else {
            changeGeoStream(geoStream);
        }
    }

    private void confirmGeoStreamChange(GeoStream geoStream) {
        // Only the Yes button goes on with the change. Cancel just closes the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.dialog_change_geo_stream_title))
                .setMessage(getString(R.string.dialog_change_geo_stream_message, geoStream.title))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.dialog_yes), (dialogInterface, i) -> changeGeoStream(geoStream))
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .show();
    }

    private void changeGeoStream(GeoStream geoStream) {
        IGeoScreenAPI api = model.getAPI();
        Context context = getContext();
        // The request is skipped without a message when the API or context is missing.
        if (api == null || context == null) return;

        List<Integer> geoStreamIds = Collections.singletonList(geoStream.id);
        // The progress dialog blocks further input until the media reply arrives.
        ProgressDialog progressDialog = ProgressDialog.show(context, "",
                getString(R.string.dialog_progress_updating));
        api.getMediaList(geoStreamIds, "", (mediaResponse, err) -> {
            // Dismissed before the context check, so the dialog also closes when the fragment was
            // detached in the meantime.
            progressDialog.dismiss();
            Context ctx = getContext();
            if (ctx == null) return;

            if (mediaResponse != null) {
                // The stream ids are stored together with the fetched media in the shared model
                // before this fragment removes itself.
                model.setSelectedGeoStreams(new GeoStreamsSelectionViewModel.SelectedGeoStreams(geoStreamIds, mediaResponse));
                closeFragment();
            } else {
                // On failure the fragment stays open, so the user can pick another stream.
                GeoScreenAlerts.error(ctx, err).show();
            }
        });
    }
}
