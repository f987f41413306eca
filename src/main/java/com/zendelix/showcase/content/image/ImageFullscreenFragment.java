/*
 * Shows a list of images full screen in a ViewPager, with a counter title, credits, an info
 * button, an optional edit button and an audio-guide player for images that carry valid audio.
 * newInstance converts the snippets to Image objects and stores them in the arguments with a
 * clamped start index. onCreate restores the index and the chrome offsets, and reverses the list
 * for right-to-left layouts. onCreateView binds the views and builds the audio guide, and
 * onActivityCreated loads the images through ImagesViewModel and attaches the adapter. Each page
 * change refreshes the texts and buttons, and tapping an image slides the toolbar and panels out
 * of view or back.
 */
package com.zendelix.showcase.content.image;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.content.audioguide.ui.AudioGuideView;
import com.zendelix.showcase.content.audioguide.ui.MediaSelectionListener;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.modules.EditImageFragment;
import com.zendelix.showcase.viewmodel.ImagesViewModel;
import com.zendelix.units.PlaceholderBuilder;
import com.zendelix.units.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows {@link com.zendelix.sdk.objects.ooi.snippet.ImageSnippet}s in a {@link ViewPager view pager}.
 */
public class ImageFullscreenFragment extends ModuleFragment implements ViewPager.OnPageChangeListener, MediaSelectionListener {
  /**
   * Keys for onSaveInstanceState; the translation values let the hidden or shown state of the
   * chrome survive recreation.
   */
  private static final String STATE_START_INDEX = "start_index";
  private static final String STATE_TRANSLATION_TOOLBAR = "translation_toolbar";
  private static final String STATE_TRANSLATION_META_LAYOUT = "translation_meta_layout";
  private static final String STATE_TRANSLATION_AUDIO_PLAYER_LAYOUT = "translation_audio_player_layout";
  private static final String STATE_TRANSLATION_FAB_EDIT = "translation_fab_edit";
  private static final String STATE_TRANSLATION_INFO_LABEL = "translation_info_label";

  private static final String ARG_IMAGES = "images";
  private static final String ARG_START_INDEX = "start_index";
  private static final String ARG_HIDE_INFO_BUTTON = "hide_info_button";
  private static final String ARG_HIDE_EDIT_BUTTON = "hide_edit_button";

  private ViewPager viewPager;
  private TextView titleView;
  private View editFab;
  private TextView authorView;
  private ImagePagerAdapter pagerAdapter;
  private Toolbar toolbar;
  private ViewGroup metaLayout;
  private ViewGroup audioGuideLayout;
  private AudioGuideView audioGuideController;
  private ImageView infoLabel;

  /**
   * Images in pager order, reversed in onCreate when rightToLeft is set.
   */
  private List<Image> images;
  /**
   * Pager index to show first. After onPageSelected it holds the index of the current pager page.
   */
  private int startIndex;
  /**
   * Current Y offsets, in pixels, of the toolbar and overlay views; all zero means the chrome is
   * fully shown. onAddNewClick sets them, and onCreateView applies them again.
   */
  private int toolbarTranslationY;
  private int metaLayoutTranslationY;
  private int audioGuideTranslationY;
  private int editFabTranslationY;
  private int infoLabelTranslationY;
  private ImagesViewModel viewModel;
  private boolean rightToLeft;

  /**
   * Creates a new instance of {@link ImageFullscreenFragment}.
   *
   * @param images A list of {@link ImageSnippet}s to display.
   * @param <T>    Must be a subclass of {@link ImageSnippet}.
   * @return An initialized instance of {@link ImageFullscreenFragment}.
   */
  public static <T extends ImageSnippet> ImageFullscreenFragment newInstance(List<T> images, boolean hideInfoButton) {
    return newInstance(images, 0, hideInfoButton);
  }

  /**
   * Creates a new instance of {@link ImageFullscreenFragment}.
   *
   * @param images A list of {@link ImageSnippet}s to display.
   * @param <T>    Must be a subclass of {@link ImageSnippet}.
   * @return An initialized instance of {@link ImageFullscreenFragment}.
   */
  public static <T extends ImageSnippet> ImageFullscreenFragment newInstance(List<T> images) {
    return newInstance(images, 0, false);
  }

  /**
   * Creates a new instance of {@link ImageFullscreenFragment}.
   *
   * @param images     A list of {@link ImageSnippet}s to display.
   * @param startIndex The index of the initial image to show.
   * @param <T>        Must be a subclass of {@link ImageSnippet}.
   * @return An initialized instance of {@link ImageFullscreenFragment}.
   */
  public static <T extends ImageSnippet> ImageFullscreenFragment newInstance(List<T> images, int startIndex) {
    return newInstance(images, startIndex, false);
  }

  /**
   * The info button is shown and the edit button is allowed unless the matching flag is true.
   */
  public static <T extends ImageSnippet> ImageFullscreenFragment newInstance(List<T> images, int startIndex, boolean hideInfoButton) {
    return newInstance(images, startIndex, hideInfoButton, false);
  }

  /**
   * Each snippet is copied into a full Image through Image.Builder before it is bundled, so the
   * arguments always hold Image objects.
   */
  public static <T extends ImageSnippet> ImageFullscreenFragment newInstance(List<T> images, int startIndex, boolean hideInfoButton, boolean hideEditButton) {
    Bundle args = new Bundle();
    List<Image> snippets = new ArrayList<>();

    for (T i : images) {
      snippets.add(new Image.Builder(i).build());
    }

    // Clamps the index into the list, e.g. 5 images with index 7 gives 4, and -2 gives 0. An empty
    // list gives -1, because the upper bound images.size() - 1 is -1.
    startIndex = Math.min(Math.max(0, startIndex), images.size() - 1);

    BundleUtils.put(args, ARG_IMAGES, snippets)
        .putInt(ARG_START_INDEX, startIndex);

    args.putBoolean(ARG_HIDE_INFO_BUTTON, hideInfoButton);
    args.putBoolean(ARG_HIDE_EDIT_BUTTON, hideEditButton);

    ImageFullscreenFragment fragment = new ImageFullscreenFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read from resources, so the layout direction comes from the active configuration.
    rightToLeft = getResources().getBoolean(R.bool.is_right_to_left);

    viewModel = new ViewModelProvider(this).get(ImagesViewModel.class);

    // Fails at once when the image argument is absent, so all later code can read ARG_IMAGES
    // without a check.
    if (getArguments() == null || !getArguments().containsKey(ARG_IMAGES)) {
      throw new RuntimeException("Can't be started without images parameter");
    }

    // On recreation the saved values win over the arguments; the saved index is already a pager
    // index.
    if (savedInstanceState != null) {
      startIndex = savedInstanceState.getInt(STATE_START_INDEX);
      toolbarTranslationY = savedInstanceState.getInt(STATE_TRANSLATION_TOOLBAR, 0);
      metaLayoutTranslationY = savedInstanceState.getInt(STATE_TRANSLATION_META_LAYOUT, 0);
      editFabTranslationY = savedInstanceState.getInt(STATE_TRANSLATION_FAB_EDIT, 0);
      infoLabelTranslationY = savedInstanceState.getInt(STATE_TRANSLATION_INFO_LABEL, 0);
      audioGuideTranslationY = savedInstanceState.getInt(STATE_TRANSLATION_AUDIO_PLAYER_LAYOUT, 0);

    } else {
      startIndex = getArguments().getInt(ARG_START_INDEX, 0);
      toolbarTranslationY = 0;
      metaLayoutTranslationY = 0;
      editFabTranslationY = 0;
      infoLabelTranslationY = 0;
      audioGuideTranslationY = 0;
    }

    images = BundleUtils.getImages(getArguments(), ARG_IMAGES);

    // Right-to-left layouts show the list in reverse so that swiping follows reading direction.
    if (rightToLeft) {
      Collections.reverse(images);
      if (savedInstanceState == null) {
        // Mirrors only a fresh start index, e.g. 5 images with index 1 becomes 4. A restored index
        // came from viewPager.getCurrentItem() and is already mirrored.
        startIndex = images.size() - 1 - startIndex;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_image_fullscreen, inflater, container);

    toolbar = holder.findView(R.id.toolbar);
    // Applies the restored offsets without animation so that hidden chrome stays hidden after
    // rotation.
    toolbar.setTranslationY(toolbarTranslationY);
    toolbar.setNavigationOnClickListener(this::onNavigationClicked);

    metaLayout = holder.findView(R.id.meta_layout);
    metaLayout.setTranslationY(metaLayoutTranslationY);

    infoLabel = holder.findView(R.id.info_label);

    if (getArguments() != null && getArguments().getBoolean(ARG_HIDE_INFO_BUTTON, false)) {
      infoLabel.setVisibility(View.GONE);
    } else {
      infoLabel.setVisibility(View.VISIBLE);
    }

    infoLabel.setTranslationY(infoLabelTranslationY);

    editFab = holder.findView(R.id.fab_edit);
    // Starts hidden; onPageSelected shows it when the current image can be edited.
    editFab.setVisibility(View.GONE);
    editFab.setTranslationY(editFabTranslationY);

    titleView = holder.findView(R.id.text_title);
    authorView = holder.findView(R.id.text_author);
    viewPager = holder.findView(R.id.view_pager);
    // Keeps one page on each side of the current one alive.
    viewPager.setOffscreenPageLimit(1);
    pagerAdapter = new ImagePagerAdapter(this);
    pagerAdapter.setTapListener(this::onImageClicked);

    audioGuideLayout = holder.findView(R.id.audio_guide_layout);
    audioGuideLayout.setVisibility(View.GONE);
    // Needs images, which onCreate has already filled.
    setupAudioGuide();

    registerForContextMenu(viewPager);

    return holder.getView();
  }

  private void onNavigationClicked(View v) {
    getHostCallbacks().navigateUp();
  }

  /**
   * A tap toggles the chrome unless the image has a YouTube id and the tap did not come back from
   * full screen, in which case the video is opened instead.
   */
  private void onImageClicked(Image image, boolean backFromFullscreen) {
    String videoId = image.getVideoInfo() != null ? image.getVideoInfo().getYoutubeId() : null;

    if (backFromFullscreen || videoId == null) {
      onAddNewClick();
    } else {
      startActivity(IntentFactory.createYoutubeIntent(videoId));
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    viewModel.loadImages(images).observe(getLifecycleOwner(), this::onImagesLoaded);
  }

  /**
   * May run for each emission of the LiveData. The adapter and page listener are attached only on
   * the first one; later emissions only replace the adapter's images.
   */
  private void onImagesLoaded(List<Image> images) {
    pagerAdapter.setImages(images);

    if (viewPager.getAdapter() == null) {
      viewPager.setAdapter(pagerAdapter);
      // The page listener is not registered yet, so this call does not reach onPageSelected; the
      // manual call after layout fills in the title, credits and buttons.
      viewPager.setCurrentItem(startIndex, true);

      // Waits for layout when needed so that views are measured before onPageSelected runs. The
      // global layout listener removes itself so that it fires only once.
      if (viewPager.isLaidOut()) {
        viewPager.addOnPageChangeListener(this);
        onPageSelected(startIndex);
      } else {
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            viewPager.addOnPageChangeListener(ImageFullscreenFragment.this);
            onPageSelected(startIndex);
          }
        });
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Stores the pager index, which is mirrored in right-to-left mode; onCreate uses it without
    // mirroring it again.
    outState.putInt(STATE_START_INDEX, viewPager != null ? viewPager.getCurrentItem() : 0);
    outState.putInt(STATE_TRANSLATION_TOOLBAR, toolbarTranslationY);
    outState.putInt(STATE_TRANSLATION_META_LAYOUT, metaLayoutTranslationY);
    outState.putInt(STATE_TRANSLATION_AUDIO_PLAYER_LAYOUT, audioGuideTranslationY);
    outState.putInt(STATE_TRANSLATION_FAB_EDIT, editFabTranslationY);
    outState.putInt(STATE_TRANSLATION_INFO_LABEL, infoLabelTranslationY);

    super.onSaveInstanceState(outState);
  }

  /**
   * Toggles the chrome. When it is shown, the toolbar moves up by its height and the bottom views
   * move down below the screen. For example, with a toolbar of 56, a meta layout of 120 and an
   * audio layout of 80 pixels, the offsets are -56, 120 and 200. The edit button also adds 16dp,
   * and the info label moves above the toolbar. When the chrome is hidden, all offsets go back to
   * 0.
   */
  private void onAddNewClick() {
    if (!onSearchClosed()) {
      toolbarTranslationY = -toolbar.getMeasuredHeight();
      metaLayoutTranslationY = metaLayout.getMeasuredHeight();
      audioGuideTranslationY = audioGuideLayout.getMeasuredHeight() + metaLayoutTranslationY;
      editFabTranslationY = editFab.getMeasuredHeight() + metaLayoutTranslationY + DisplayUtils.dpToPixelSize(requireContext(), 16f);
      infoLabelTranslationY = toolbarTranslationY - infoLabel.getMeasuredHeight();

    } else {
      toolbarTranslationY = 0;
      metaLayoutTranslationY = 0;
      audioGuideTranslationY = 0;
      editFabTranslationY = 0;
      infoLabelTranslationY = 0;
    }

    toolbar.animate().translationY(toolbarTranslationY).start();
    metaLayout.animate().translationY(metaLayoutTranslationY).start();
    audioGuideLayout.animate().translationY(audioGuideTranslationY).start();
    editFab.animate().translationY(editFabTranslationY).start();
    infoLabel.animate().translationY(infoLabelTranslationY).start();
  }

  /**
   * True while the chrome is slid away; only the toolbar and meta offsets are checked, because
   * onAddNewClick sets them together.
   */
  private boolean onSearchClosed() {
    return toolbarTranslationY != 0 || metaLayoutTranslationY != 0;
  }

  /**
   * Returns early when there are no images. It collects each image with valid audio once, using
   * equals through contains. The controller is only created when the layout has the control view
   * and at least one audio image exists, so audioGuideController can stay null.
   */
  private void setupAudioGuide() {
    if (images == null || images.isEmpty()) {
      return;
    }

    List<Image> audio = new ArrayList<>();
    for (Image annotation : images) {
      if (annotation.getAudioInfo() != null && annotation.getAudioInfo().isValid() && !audio.contains(annotation)) {
        audio.add(annotation);
      }
    }

    ConstraintLayout controlLayout = audioGuideLayout.findViewById(R.id.audio_guide_control_view);
    if (controlLayout != null && audio.size() > 0) {
      audioGuideController = new AudioGuideView(
          requireContext(),
          controlLayout,
          AudioGuideView.PlayerType.LOCAL_ONLY,
          true);

      audioGuideController.setImages(audio);
      audioGuideController.setListener(this);

      audioGuideLayout.setTranslationY(audioGuideTranslationY);
    }
  }

  /**
   * The position comes in as a pager index. The image is fetched with it first, and then the
   * position is mirrored into list order for the counter. For example, in right-to-left mode with
   * 5 images, pager page 0 is shown as 5 of 5, and startIndex turns back into 0.
   */
  @Override
  public void onPageSelected(int position) {
    Image image = pagerAdapter.getImageAt(position);

    if (rightToLeft) {
      position = pagerAdapter.getCount() - position - 1;
    }

    pagerAdapter.setSelectedPosition(position);

    // Moving to another page brings hidden chrome back.
    if (onSearchClosed()) {
      onAddNewClick();
    }

    startIndex = rightToLeft ? pagerAdapter.getCount() - position - 1 : position;

    titleView.setText(PlaceholderBuilder.ofResource(requireContext(), R.string.rate_first_second)
        .putFirst(ValueFormatter.integer().format(Locale.getDefault(), (double) position + 1))
        .putSecond(ValueFormatter.integer().format(Locale.getDefault(), pagerAdapter.getCount()))
        .getText());

    // The listener is only replaced when an image exists, so a null image leaves the earlier
    // page's listener in place.
    if (image != null) {
      infoLabel.setOnClickListener(view -> openImageDetails(image, view));
    }

    // Owned content opens editImage. Without ownership, editing needs the dms__enabled resource
    // and the UPDATE permission. In every other case, and whenever the hide-edit argument is set,
    // the button is hidden.
    boolean editingDisabled = getArguments() != null && getArguments().getBoolean(ARG_HIDE_EDIT_BUTTON, false);

    if (!editingDisabled && image != null && RepositoryManager.instance(getContext()).utils().isOwnedContent(image)) {
      editFab.setVisibility(View.VISIBLE);
      editFab.setOnClickListener(view -> editImage(image, view));

    } else if (!editingDisabled
        && getResources().getBoolean(R.bool.dms__enabled)
        && image != null
        && image.getMeta() != null
        && image.getMeta().getPermissions().contains(Permission.UPDATE)) {

      editFab.setVisibility(View.VISIBLE);
      editFab.setOnClickListener(view -> editImageWithPermission(image, view));

    } else {
      editFab.setVisibility(View.GONE);
    }

    // Title
    String title = image != null ? image.getTitle() : null;

    if (title != null && !title.isEmpty()) {
      titleView.append(": " + title);
    }

    // Author
    List<String> authorList = new ArrayList<>();

    if (image != null && image.getMeta() != null && image.getMeta().getAuthor() != null) {
      authorList.add(image.getMeta().getAuthor().getName());
    }

    if (image != null && image.getMeta() != null && image.getMeta().getLicense() != null && image.getMeta().getLicense().getShort() != null) {
      authorList.add(image.getMeta().getLicense().getShort());
    }

    if (image != null && image.getMeta() != null && image.getMeta().getSource() != null) {
      authorList.add(image.getMeta().getSource().getName());
    }

    if (authorList.size() > 0) {
      String putValue = TextUtils.join(", ", authorList);

      // INVISIBLE rather than GONE is used when the text cannot be set or there are no credits, so
      // the view keeps its space in the layout.
      if (TextViewUtils.setTextWithLinksDefault(authorView, PlaceholderBuilder
          .ofResource(requireContext(), R.string.photo_credit)
          .putValue(putValue)
          .getText())) {
        authorView.setVisibility(View.VISIBLE);
      } else {
        authorView.setVisibility(View.INVISIBLE);
      }
    } else {
      authorView.setVisibility(View.INVISIBLE);
    }

    // Content description
    String accessibilityDescription = getContext().getString(R.string.image);
    accessibilityDescription += " ";
    accessibilityDescription += PlaceholderBuilder.ofResource(requireContext(), R.string.accessibility_x_outof_y)
        .putFirst(ValueFormatter.integer().format(Locale.getDefault(), (double) position + 1))
        .putSecond(ValueFormatter.integer().format(Locale.getDefault(), pagerAdapter.getCount()))
        .getText();

    if (title != null) {
      accessibilityDescription += " " + title;
    }

    if (authorList.size() > 0) {
      accessibilityDescription += " " + PlaceholderBuilder.ofResource(requireContext(), R.string.photo_credit).putValue(TextUtils.join(", ", authorList)).getText();
    }

    metaLayout.setContentDescription(accessibilityDescription);

    // Plays this image's audio in the player built by setupAudioGuide; images without valid audio
    // hide the player.
    if (image != null && image.getAudioInfo() != null && image.getAudioInfo().isValid()) {
      audioGuideLayout.setVisibility(View.VISIBLE);
      audioGuideController.playMedia(image.getId(), false);
    } else {
      audioGuideLayout.setVisibility(View.GONE);
    }
  }

  private void openImageDetails(Image image, View v) {
    showDialog((BaseDialogFragment) ImageInfoBottomSheet.newInstance(image), (String) null);
  }

  private void editImage(Image image, View v) {
    getHostCallbacks().openFragment(EditImageFragment.newInstance(image), null);
  }

  private void editImageWithPermission(Image image, View v) {
    getHostCallbacks().openFragment(EditImageFragment.newInstance(image), null);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  /**
   * Callback from the audio guide; a null id is ignored.
   */
  @Override
  public void onBuddySelected(String imageId) {
    if (imageId == null) {
      return;
    }

    scrollToImage(imageId);
  }

  /**
   * indexOfImage returns a position in argument order, which is then mirrored to a pager index in
   * right-to-left mode; -1 means the id was not found and nothing moves.
   */
  private void scrollToImage(String imageId) {
    int position = indexOfImage(imageId);
    if (position <= -1) return;

    viewPager.setCurrentItem(rightToLeft ? images.size() - 1 - position : position, true);
  }

  /**
   * Searches the image list in the arguments by id instead of the images field.
   */
  private int indexOfImage(String imageId) {
    if (getArguments() != null) {
      List<Image> images = BundleUtils.getImages(getArguments(), ARG_IMAGES);

      for (int i = 0; i < images.size(); i++) {
        if (images.get(i).getId().equals(imageId)) {
          return i;
        }
      }
    }

    return -1;
  }
}
